// Stand-in for androidx.media3.effect.DefaultVideoFrameProcessor: media3-effect is not served by
// the registry here. Plain: its Factory (also what ExoPlayer loads by name for video effects)
// builds no processor; GL does not run on this host, so create() reports that as a
// VideoFrameProcessingException and the player shows it on its own error path.
package androidx.media3.effect;

import android.content.Context;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.GlObjectsProvider;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.VideoFrameProcessor;
import java.util.concurrent.Executor;

/** Holder of the {@link VideoFrameProcessor.Factory} the app and ExoPlayer ask for. */
public final class DefaultVideoFrameProcessor {
  static final String UNAVAILABLE = "media3-effect stand-in: GL frame processing does not run here";

  private DefaultVideoFrameProcessor() {}

  public static final class Factory implements VideoFrameProcessor.Factory {
    private Factory() {}

    @Override
    public VideoFrameProcessor create(
        Context context,
        DebugViewProvider debugViewProvider,
        ColorInfo outputColorInfo,
        boolean renderFramesAutomatically,
        Executor listenerExecutor,
        VideoFrameProcessor.Listener listener)
        throws VideoFrameProcessingException {
      throw new VideoFrameProcessingException(UNAVAILABLE);
    }

    public static final class Builder {
      public Builder() {}

      public Builder setGlObjectsProvider(GlObjectsProvider glObjectsProvider) {
        return this;
      }

      /** Called by name from ExoPlayer's video-effects path. */
      public Builder setEnableReplayableCache(boolean enableReplayableCache) {
        return this;
      }

      public Factory build() {
        return new Factory();
      }
    }
  }
}
