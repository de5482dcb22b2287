// Stand-in for androidx.media3.transformer.DefaultEncoderFactory: media3-transformer is not served by
// the registry here. Plain: the encoders it would make need the device.
package androidx.media3.transformer;

import android.content.Context;

/** Chooses and configures the device's encoders for a {@link Transformer}. */
public final class DefaultEncoderFactory {
  private DefaultEncoderFactory() {}

  public static final class Builder {
    public Builder(Context context) {}

    public Builder setEnableFormatFallback(boolean enableFallback) {
      return this;
    }

    public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
      return this;
    }

    public Builder setVideoEncoderSelector(EncoderSelector videoEncoderSelector) {
      return this;
    }

    public DefaultEncoderFactory build() {
      return new DefaultEncoderFactory();
    }
  }
}
