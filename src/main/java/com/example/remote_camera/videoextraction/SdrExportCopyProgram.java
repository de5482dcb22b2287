/*
 * Copies an already encoded SDR frame through one GL pass that applies the export rotation and,
 * when given a watermark, composites it directly onto the encoded values with no transfer-curve
 * conversion. Unlike the other export programs it writes a shader without a version line, using
 * varying, texture2D and gl_FragColor, and asks the base for standard-precision textures.
 */
package com.example.remote_camera.videoextraction;

import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;

/** Applies the export rotation and watermark stages to an already encoded SDR buffer. */
@androidx.annotation.OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
public final class SdrExportCopyProgram extends BaseGlShaderProgram {
  private final GlProgram program;
  private final VideoWatermarkShader watermark;
  private final int rotationDegrees;

  public SdrExportCopyProgram() throws GlUtil.GlException { this(0); }

  public SdrExportCopyProgram(int rotationDegrees) throws GlUtil.GlException {
    this(rotationDegrees, null);
  }

  public SdrExportCopyProgram(int rotationDegrees, FrozenVideoWatermark watermark)
      throws GlUtil.GlException {
    // false turns off high-precision colour textures, and the pool holds one output texture.
    super(false, 1);
    this.rotationDegrees = rotationDegrees;
    // The vertex shader is requested with the same false flag as the watermark fragment function.
    // The fragment shader only samples, optionally watermarks and writes.
    program = new GlProgram(
        ExportTextureRotation.vertexShader(false, "aPosition", rotationDegrees),
        "precision highp float; uniform sampler2D uSource; varying vec2 vCoord;"
            + VideoWatermarkShader.fragmentFunction(false, watermark != null)
            + "void main(){gl_FragColor=watermark(texture2D(uSource,vCoord));}");
    try {
      // The white level is fixed at 1 on this path, as for any SDR output.
      this.watermark = new VideoWatermarkShader(watermark, false, 1f);
    } catch (Throwable error) {
      try {
        program.delete();
      } catch (GlUtil.GlException deleteError) {
        error.addSuppressed(deleteError);
      }
      throw error;
    }
    // The quad's four-component vertices are drawn as a four-vertex triangle strip in drawFrame.
    program.setBufferAttribute("aPosition", GlUtil.getNormalizedCoordinateBounds(), 4);
  }

  @Override
  public Size configure(int inputWidth, int inputHeight) {
    Size output = ExportTextureRotation.outputSize(
        inputWidth, inputHeight, rotationDegrees);
    // Rotation may swap width and height, and the watermark is placed against that rotated size.
    watermark.configure(program, output.getWidth(), output.getHeight());
    return output;
  }

  @Override
  public void drawFrame(int texId, long durationUs) throws VideoFrameProcessingException {
    try {
      program.use();
      program.setSamplerTexIdUniform("uSource", texId, /* texUnitIndex= */ 0);
      watermark.bind(program);
      // The watermark uniforms set just before are the ones this call uploads.
      program.bindAttributesAndUniforms();
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GlUtil.checkGlError();
    } catch (GlUtil.GlException error) {
      throw new VideoFrameProcessingException(error, durationUs);
    }
  }

  @Override
  public void release() throws VideoFrameProcessingException {
    // Each of the three releases runs even if an earlier one throws, and a GlUtil.GlException is
    // rethrown as VideoFrameProcessingException.
    try {
      try {
        super.release();
      } finally {
        try {
          program.delete();
        } finally {
          watermark.release();
        }
      }
    } catch (GlUtil.GlException releaseError) {
      throw new VideoFrameProcessingException(releaseError);
    }
  }
}
