// Stand-in for androidx.media3.effect.GlShaderProgram: media3-effect is not served by the registry
// here. Plain: the interface the app's shader programs implement and call; GL does not run on this host.
package androidx.media3.effect;

import androidx.media3.common.GlObjectsProvider;
import androidx.media3.common.GlTextureInfo;
import androidx.media3.common.VideoFrameProcessingException;
import java.util.concurrent.Executor;

/** Processes input textures into output textures, one frame at a time. */
public interface GlShaderProgram {

  interface InputListener {
    default void onReadyToAcceptInputFrame() {}

    default void onInputFrameProcessed(GlTextureInfo inputTexture) {}

    default void onFlush() {}
  }

  interface OutputListener {
    default void onOutputFrameAvailable(GlTextureInfo outputTexture, long presentationTimeUs) {}

    default void onCurrentOutputStreamEnded() {}
  }

  interface ErrorListener {
    void onError(VideoFrameProcessingException e);
  }

  void setInputListener(InputListener inputListener);

  void setOutputListener(OutputListener outputListener);

  void setErrorListener(Executor executor, ErrorListener errorListener);

  void queueInputFrame(
      GlObjectsProvider glObjectsProvider, GlTextureInfo inputTexture, long presentationTimeUs);

  void releaseOutputFrame(GlTextureInfo outputTexture);

  void signalEndOfCurrentInputStream();

  void flush();

  void release() throws VideoFrameProcessingException;
}
