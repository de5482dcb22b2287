// Stand-in for androidx.media3.transformer.VideoEncoderSettings: media3-transformer is not served by
// the registry here. Plain: only what the app builds.
package androidx.media3.transformer;

/** Settings requested of a video encoder. */
public final class VideoEncoderSettings {
  private VideoEncoderSettings() {}

  public static final class Builder {
    public Builder setBitrate(int bitrate) {
      return this;
    }

    public VideoEncoderSettings build() {
      return new VideoEncoderSettings();
    }
  }
}
