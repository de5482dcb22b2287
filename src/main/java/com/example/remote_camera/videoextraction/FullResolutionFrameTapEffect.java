/*
 * A pass-through Media3 GL effect that forwards every input texture unchanged. A frame is first
 * read back into a shared direct buffer when two conditions hold: GopPreviewController hands out a
 * final-frame token for its timestamp, and the tap controller has a matching capture request. A
 * failed readback revokes the token and fails the request, but the frame is still forwarded. Any
 * other exception also goes to the error listener.
 */
package com.example.remote_camera.videoextraction;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import androidx.media3.common.GlObjectsProvider;
import androidx.media3.common.GlTextureInfo;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlUtil;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Pass-through effect that reads back the final output frame when a matching
 * exact-frame capture has been requested.
 */
public final class FullResolutionFrameTapEffect implements GlEffect {
  /**
   * Static, so every program created by any instance of this effect fills the same storage and
   * each capture overwrites the previous pixels.
   */
  private static final FullResolutionReadbackBuffer PROCESS_READBACK_BUFFER =
      new FullResolutionReadbackBuffer();

  private final FullResolutionFrameTapController captureController;
  private final GopPreviewController finalFrameController;

  public FullResolutionFrameTapEffect(
      FullResolutionFrameTapController captureController,
      GopPreviewController finalFrameController) {
    this.captureController = captureController;
    this.finalFrameController = finalFrameController;
  }

  @Override
  public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
    return new Program(
        captureController, finalFrameController, PROCESS_READBACK_BUFFER, useHdr);
  }

  private static final class Program implements GlShaderProgram {
    private final FullResolutionFrameTapController captureController;
    private final GopPreviewController finalFrameController;
    private final FullResolutionReadbackBuffer readbackBuffer;
    private final boolean useHdr;
    /**
     * No-op defaults keep callbacks harmless before the pipeline installs its listeners.
     */
    private InputListener inputListener = new InputListener() { };
    private OutputListener outputListener = new OutputListener() { };
    private ErrorListener errorListener = error -> { };
    private Executor errorExecutor = Runnable::run;

    Program(
        FullResolutionFrameTapController captureController,
        GopPreviewController finalFrameController,
        FullResolutionReadbackBuffer readbackBuffer,
        boolean useHdr) {
      this.captureController = captureController;
      this.finalFrameController = finalFrameController;
      this.readbackBuffer = readbackBuffer;
      this.useHdr = useHdr;
    }

    @Override
    public void setInputListener(InputListener inputListener) {
      this.inputListener = inputListener;
      // Readiness is signalled at once because the input texture is passed through as output. It
      // is signalled again on each releaseOutputFrame.
      inputListener.onReadyToAcceptInputFrame();
    }

    @Override
    public void setOutputListener(OutputListener outputListener) {
      this.outputListener = outputListener;
    }

    @Override
    public void setErrorListener(Executor executor, ErrorListener errorListener) {
      this.errorExecutor = executor;
      this.errorListener = errorListener;
    }

    @Override
    public void queueInputFrame(
        GlObjectsProvider glObjectsProvider, GlTextureInfo inputTexture, long presentationTimeUs) {
      GopPreviewController.FinalFrameToken token = null;
      FullResolutionFrameTapController.CaptureRequest request = null;
      try {
        // When no token is handed out, consumeCaptureRequest receives null and returns null, so no
        // readback happens.
        token = finalFrameController.claimFinalOutputForTap(presentationTimeUs);
        request = captureController.consumeCaptureRequest(token);
        FullResolutionFrameTapController.CapturedLinearFrame captured = null;
        if (request != null) {
          try {
            // Capture errors are caught here so the frame is still forwarded downstream.
            captured = capture(request, inputTexture, token);
          } catch (OutOfMemoryError error) {
            finalFrameController.revokeFinalOutput(token);
            captureController.failCapture(request, new IllegalStateException(
                "exact-frame readback memory is unavailable", error));
          } catch (Exception error) {
            finalFrameController.revokeFinalOutput(token);
            captureController.failCapture(request, error);
          }
        }
        // Forwarding happens before completeCapture, so a waiter wakes only after the frame has
        // gone downstream.
        outputListener.onOutputFrameAvailable(inputTexture, presentationTimeUs);
        if (request != null && captured != null) {
          // If the token was revoked after the readback, this fails the request instead of
          // completing it.
          captureController.completeCapture(request, captured);
        }
      } catch (Exception error) {
        // Also reached when the claim or consumption itself threw, in which case token may still
        // be null.
        finalFrameController.revokeFinalOutput(token);
        if (request != null) {
          captureController.failCapture(request, error);
        }
        VideoFrameProcessingException exception =
            VideoFrameProcessingException.from(error);
        errorExecutor.execute(() -> errorListener.onError(exception));
      }
    }

    private FullResolutionFrameTapController.CapturedLinearFrame capture(
        FullResolutionFrameTapController.CaptureRequest request,
        GlTextureInfo inputTexture,
        GopPreviewController.FinalFrameToken token) throws Exception {
      // RGBA half-float uses 4 channels of 2 bytes, which is 8 bytes; RGBA8 uses 4.
      int bytesPerPixel = useHdr ? 8 : 4;
      // Computed in long to detect overflow: a 3840-wide HDR frame needs 3840 × 8 = 30,720 bytes
      // per row.
      long packedRowLong = (long) inputTexture.width * bytesPerPixel;
      if (inputTexture.width <= 0 || inputTexture.height <= 0 || packedRowLong > Integer.MAX_VALUE) {
        throw new IllegalStateException("exact-frame dimensions overflow readback buffer");
      }
      int packedRow = (int) packedRowLong;
      ByteBuffer buffer = readbackBuffer.acquire(
          inputTexture.width, inputTexture.height, bytesPerPixel);
      GlUtil.focusFramebufferUsingCurrentContext(
          inputTexture.fboId, inputTexture.width, inputTexture.height);
      // A pack alignment of 1 keeps rows tightly packed, so packedRow is the true row stride.
      GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
      GLES30.glReadPixels(
          0,
          0,
          inputTexture.width,
          inputTexture.height,
          GLES20.GL_RGBA,
          useHdr ? GLES30.GL_HALF_FLOAT : GLES20.GL_UNSIGNED_BYTE,
          buffer);
      GlUtil.checkGlError();
      ((Buffer) buffer).rewind();
      return new FullResolutionFrameTapController.CapturedLinearFrame(
          buffer,
          inputTexture.width,
          inputTexture.height,
          packedRow,
          useHdr,
          !useHdr,
          true,
          request.linearReferenceNits(),
          token.codedPtsUs,
          token);
    }

    @Override
    public void releaseOutputFrame(GlTextureInfo outputTexture) {
      // Returns the texture to upstream and reopens the single input slot.
      inputListener.onInputFrameProcessed(outputTexture);
      inputListener.onReadyToAcceptInputFrame();
    }

    @Override
    public void signalEndOfCurrentInputStream() {
      outputListener.onCurrentOutputStreamEnded();
    }

    @Override
    public void flush() {
      // The final-frame controller is told about the flush before upstream is.
      finalFrameController.onPipelineFlushed();
      inputListener.onFlush();
      inputListener.onReadyToAcceptInputFrame();
    }

    @Override
    public void release() {
    }
  }
}
