// Stand-in for androidx.media3.effect.BaseGlShaderProgram: media3-effect is not served by the
// registry here. Plain: one output texture, sized by configure() and drawn by drawFrame(); GL does
// not run on this host.
package androidx.media3.effect;

import androidx.media3.common.GlObjectsProvider;
import androidx.media3.common.GlTextureInfo;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import java.util.concurrent.Executor;

/** A {@link GlShaderProgram} whose subclass draws each input texture into an output texture. */
public abstract class BaseGlShaderProgram implements GlShaderProgram {
  private final boolean useHighPrecisionColorComponents;
  private InputListener inputListener = new InputListener() {};
  private OutputListener outputListener = new OutputListener() {};
  private ErrorListener errorListener = e -> {};
  private Executor errorListenerExecutor = Runnable::run;
  private GlTextureInfo outputTexture;
  private int inputWidth = -1;
  private int inputHeight = -1;

  /**
   * texturePoolCapacity is ignored here. This stub keeps one output texture, remade only when the
   * input size changes, where media3 keeps a pool of that many textures.
   */
  public BaseGlShaderProgram(boolean useHighPrecisionColorComponents, int texturePoolCapacity) {
    this.useHighPrecisionColorComponents = useHighPrecisionColorComponents;
  }

  public abstract Size configure(int inputWidth, int inputHeight)
      throws VideoFrameProcessingException;

  public abstract void drawFrame(int inputTexId, long presentationTimeUs)
      throws VideoFrameProcessingException;

  @Override
  public void setInputListener(InputListener inputListener) {
    this.inputListener = inputListener;
    // Signals readiness once, whereas media3 signals once for each free texture in its pool.
    inputListener.onReadyToAcceptInputFrame();
  }

  @Override
  public void setOutputListener(OutputListener outputListener) {
    this.outputListener = outputListener;
  }

  @Override
  public void setErrorListener(Executor executor, ErrorListener errorListener) {
    this.errorListenerExecutor = executor;
    this.errorListener = errorListener;
  }

  @Override
  public void queueInputFrame(
      GlObjectsProvider glObjectsProvider, GlTextureInfo inputTexture, long presentationTimeUs) {
    try {
      if (outputTexture == null
          || inputTexture.width != inputWidth
          || inputTexture.height != inputHeight) {
        inputWidth = inputTexture.width;
        inputHeight = inputTexture.height;
        Size size = configure(inputWidth, inputHeight);
        if (outputTexture != null) {
          outputTexture.release();
        }
        int texId =
            GlUtil.createTexture(
                size.getWidth(), size.getHeight(), useHighPrecisionColorComponents);
        outputTexture =
            glObjectsProvider.createBuffersForTexture(texId, size.getWidth(), size.getHeight());
      }
      GlUtil.focusFramebufferUsingCurrentContext(
          outputTexture.fboId, outputTexture.width, outputTexture.height);
      GlUtil.clearFocusedBuffers();
      drawFrame(inputTexture.texId, presentationTimeUs);
      inputListener.onInputFrameProcessed(inputTexture);
      outputListener.onOutputFrameAvailable(outputTexture, presentationTimeUs);
    } catch (VideoFrameProcessingException | GlUtil.GlException e) {
      errorListenerExecutor.execute(
          () -> errorListener.onError(VideoFrameProcessingException.from(e)));
    }
  }

  @Override
  public void releaseOutputFrame(GlTextureInfo outputTexture) {
    // Frees nothing here, whereas media3 returns the texture to its pool before signalling.
    inputListener.onReadyToAcceptInputFrame();
  }

  @Override
  public void signalEndOfCurrentInputStream() {
    outputListener.onCurrentOutputStreamEnded();
  }

  @Override
  public void flush() {
    inputListener.onFlush();
    inputListener.onReadyToAcceptInputFrame();
  }

  @Override
  public void release() throws VideoFrameProcessingException {
    if (outputTexture != null) {
      try {
        outputTexture.release();
      } catch (GlUtil.GlException e) {
        throw new VideoFrameProcessingException(e);
      }
      outputTexture = null;
    }
  }
}
