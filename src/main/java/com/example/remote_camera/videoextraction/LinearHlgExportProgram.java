/*
 * Runs one GL pass that rotates the frame, composites the optional watermark on the linear values,
 * and encodes each channel with an HLG-shaped curve into high-precision output textures. The
 * shorter constructors chain to the three-argument one. configure sizes the watermark to the
 * rotated output before drawing, and release frees the base textures, the program and the
 * watermark.
 */
package com.example.remote_camera.videoextraction;

import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;

/** Encodes linear input as HLG signal values, with an optional watermark. */
@androidx.annotation.OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
public final class LinearHlgExportProgram extends BaseGlShaderProgram {
  private final GlProgram program;
  private final VideoWatermarkShader watermark;
  private final int rotationDegrees;

  /**
   * Defaults are no rotation, no watermark and a watermark white level of 1.
   */
  public LinearHlgExportProgram() throws GlUtil.GlException { this(0); }

  public LinearHlgExportProgram(int rotationDegrees) throws GlUtil.GlException {
    this(rotationDegrees, null, 1f);
  }

  public LinearHlgExportProgram(
      int rotationDegrees, FrozenVideoWatermark watermark, float watermarkWhiteLevel)
      throws GlUtil.GlException {
    // Requests high-precision colour textures and an output texture pool of one.
    super(true, 1);
    this.rotationDegrees = rotationDegrees;
    // encode clamps negatives to zero, then uses a square root up to 1/12 and a logarithm above
    // it. So 1/12 gives 0.5 and 1.0 gives about 1.0. Inputs above 1 give codes above 1, since the
    // shader does not clamp the result.
    program = new GlProgram(
        ExportTextureRotation.vertexShader(true, "aPosition", rotationDegrees),
        "#version 300 es\n"
        + "precision highp float; uniform sampler2D uSource; in vec2 vCoord; out vec4 result;\n"
        + "float encode(float value){float x=max(value,0.0);"
        + "return x<=1.0/12.0?sqrt(3.0*x):0.17883277*log(12.0*x-0.28466892)+0.55991073;}\n"
        + VideoWatermarkShader.fragmentFunction(true, watermark != null)
        + "void main(){vec4 c=watermark(texture(uSource,vCoord));"
        + "result=vec4(encode(c.r),encode(c.g),encode(c.b),c.a);}");
    // The shader's watermark flag follows whether watermark is null, and the VideoWatermarkShader
    // is built from that same value. If that build fails, the program is deleted before the error
    // is rethrown.
    try {
      this.watermark = new VideoWatermarkShader(watermark, true, watermarkWhiteLevel);
    } catch (Throwable error) {
      try {
        program.delete();
      } catch (GlUtil.GlException deleteError) {
        error.addSuppressed(deleteError);
      }
      throw error;
    }
    program.setBufferAttribute("aPosition", GlUtil.getNormalizedCoordinateBounds(), 4);
  }

  @Override
  public Size configure(int inputWidth, int inputHeight) {
    Size output = ExportTextureRotation.outputSize(
        inputWidth, inputHeight, rotationDegrees);
    // The watermark is placed against the rotated output size, which may have width and height
    // swapped.
    watermark.configure(program, output.getWidth(), output.getHeight());
    return output;
  }

  @Override
  public void drawFrame(int texId, long durationUs) throws VideoFrameProcessingException {
    try {
      program.use();
      program.setSamplerTexIdUniform("uSource", texId, 0);
      watermark.bind(program);
      // Uniforms set just before, including the watermark's, are the ones this call uploads.
      program.bindAttributesAndUniforms();
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GlUtil.checkGlError();
    } catch (GlUtil.GlException error) {
      throw new VideoFrameProcessingException(error, durationUs);
    }
  }

  @Override
  public void release() throws VideoFrameProcessingException {
    // Each release step runs even if an earlier one throws, and GL errors leave as
    // VideoFrameProcessingException.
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
