// Stand-in for androidx.media3.effect.SingleInputVideoGraph: media3-effect is not served by the
// registry here. Plain: ExoPlayer.setVideoEffects loads its Factory by name; the graph it makes
// fails to initialize with a VideoFrameProcessingException, since GL does not run on this host.
package androidx.media3.effect;

import android.content.Context;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.VideoFrameProcessor;
import androidx.media3.common.VideoGraph;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

/** Holder of the {@link VideoGraph.Factory} ExoPlayer loads by name for video effects. */
public final class SingleInputVideoGraph {
  private SingleInputVideoGraph() {}

  public static final class Factory implements VideoGraph.Factory {
    public Factory(VideoFrameProcessor.Factory videoFrameProcessorFactory) {}

    @Override
    public VideoGraph create(
        Context context,
        ColorInfo outputColorInfo,
        DebugViewProvider debugViewProvider,
        VideoGraph.Listener listener,
        Executor listenerExecutor,
        long initialTimestampOffsetUs,
        boolean renderFramesAutomatically) {
      // Every call that may fail (initialize, registerInput…) fails; the others do nothing.
      return (VideoGraph)
          Proxy.newProxyInstance(
              VideoGraph.class.getClassLoader(),
              new Class<?>[] {VideoGraph.class},
              (proxy, method, args) -> {
                if (method.getExceptionTypes().length > 0) {
                  throw new VideoFrameProcessingException(DefaultVideoFrameProcessor.UNAVAILABLE);
                }
                Class<?> type = method.getReturnType();
                return type == boolean.class ? false : type == int.class ? 0 : null;
              });
    }

    @Override
    public boolean supportsMultipleInputs() {
      return false;
    }
  }
}
