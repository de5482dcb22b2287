/*
 * Runs one GL pass that rotates the frame, composites the optional watermark on linear values, and
 * encodes them with the PQ curve into high-precision output textures. Linear values are first
 * scaled by the reference luminance over 10000, held in the uReferenceNits uniform. That uniform
 * is set once at construction and re-uploaded on every draw. configure sizes the watermark to the
 * rotated output, and release frees the base textures, the program and the watermark.
 */
package com.example.remote_camera.videoextraction;

import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;

/**
 * Encodes linear input as PQ relative to the given reference luminance, with an
 * optional watermark.
 */
@androidx.annotation.OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
public final class LinearPqExportProgram extends BaseGlShaderProgram {
  /**
   * pq scales by uReferenceNits/10000 and clamps to 0..1 before the curve. With 203 nits, linear
   * 1.0 becomes 0.0203 and encodes to about 0.58. Any linear value at or above 10000/203 ≈ 49.3
   * clamps and encodes to 1.0.
   */
  private static final String FRAGMENT = "#version 300 es\n"
      + "precision highp float;\n"
      + "uniform sampler2D uSource; uniform float uReferenceNits;\n"
      + "in vec2 vCoord; out vec4 outColor;\n"
      + "vec3 pq(vec3 linear){\n"
      + "  vec3 normalized=clamp(linear*(uReferenceNits/10000.0),0.0,1.0);\n"
      + "  vec3 p=pow(normalized,vec3(2610.0/16384.0));\n"
      + "  vec3 ratio=(3424.0/4096.0+(2413.0/128.0)*p)/(1.0+(2392.0/128.0)*p);\n"
      + "  return pow(ratio,vec3(2523.0/32.0));\n"
      + "}\n";

  private final GlProgram program;
  private final VideoWatermarkShader watermark;
  private final int rotationDegrees;

  public LinearPqExportProgram(float referenceNits) throws GlUtil.GlException {
    this(referenceNits, 0);
  }

  public LinearPqExportProgram(float referenceNits, int rotationDegrees)
      throws GlUtil.GlException {
    // Defaults are no watermark and a watermark white level of 1.
    this(referenceNits, rotationDegrees, null, 1f);
  }

  public LinearPqExportProgram(float referenceNits, int rotationDegrees,
      FrozenVideoWatermark watermark, float watermarkWhiteLevel)
      throws GlUtil.GlException {
    super(true, 1);
    // Zero, negative, NaN and infinite references are rejected before any GL object exists, so
    // nothing needs deleting.
    if (!Float.isFinite(referenceNits) || referenceNits <= 0f) {
      throw new IllegalArgumentException("A positive finite linear reference is required");
    }
    this.rotationDegrees = rotationDegrees;
    // The vertex attribute here is named aFramePosition, and setBufferAttribute below must use the
    // same name.
    program = new GlProgram(
        ExportTextureRotation.vertexShader(
            true, "aFramePosition", rotationDegrees),
        FRAGMENT
            + VideoWatermarkShader.fragmentFunction(true, watermark != null)
            + "void main(){vec4 color=watermark(texture(uSource,vCoord));"
            + "outColor=vec4(pq(color.rgb),color.a);}");
    try {
      // If the watermark shader fails to build, the linked program is deleted and any delete error
      // is added as suppressed before the original is rethrown.
      this.watermark = new VideoWatermarkShader(watermark, true, watermarkWhiteLevel);
    } catch (Throwable error) {
      try {
        program.delete();
      } catch (GlUtil.GlException deleteError) {
        error.addSuppressed(deleteError);
      }
      throw error;
    }
    program.setBufferAttribute(
        "aFramePosition", GlUtil.getNormalizedCoordinateBounds(), 4);
    // The reference is stored on the program once, and bindAttributesAndUniforms in drawFrame
    // uploads it again with each frame.
    program.setFloatUniform("uReferenceNits", referenceNits);
  }

  @Override
  public Size configure(int inputWidth, int inputHeight) {
    Size output = ExportTextureRotation.outputSize(
        inputWidth, inputHeight, rotationDegrees);
    // The watermark is laid out against the rotated output size, not the input size.
    watermark.configure(program, output.getWidth(), output.getHeight());
    return output;
  }

  @Override
  public void drawFrame(int texId, long durationUs) throws VideoFrameProcessingException {
    try {
      program.use();
      program.setSamplerTexIdUniform("uSource", texId, 0);
      watermark.bind(program);
      // The sampler and watermark uniforms must be set before this call so that it uploads them
      // for this draw.
      program.bindAttributesAndUniforms();
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GlUtil.checkGlError();
    } catch (GlUtil.GlException error) {
      throw new VideoFrameProcessingException(error, durationUs);
    }
  }

  @Override
  public void release() throws VideoFrameProcessingException {
    // The nested finally blocks run every release step even when an earlier one throws, and GL
    // errors are wrapped.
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
