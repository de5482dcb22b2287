// Stand-in for androidx.media3.transformer.ExportException: media3-transformer is not served by the
// registry here. Plain: the error a failed export reports.
package androidx.media3.transformer;

/** Why an export failed. */
public final class ExportException extends Exception {
  ExportException(String message) {
    super(message);
  }
}
