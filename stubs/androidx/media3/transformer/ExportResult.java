// Stand-in for androidx.media3.transformer.ExportResult: media3-transformer is not served by the
// registry here. Plain: the encoder name is all the app reads.
package androidx.media3.transformer;

/** What an export produced. */
public final class ExportResult {
  /** The video encoder used, or null when none was. */
  public final String videoEncoderName;

  ExportResult(String videoEncoderName) {
    this.videoEncoderName = videoEncoderName;
  }
}
