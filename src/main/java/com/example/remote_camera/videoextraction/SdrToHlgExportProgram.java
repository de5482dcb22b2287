/*
 * A GL effect stage that turns an SDR frame into HLG-encoded output carrying a watermark. Per
 * pixel, the fragment shader decodes sRGB and converts it to BT.2020 primaries with the matrix in
 * MAIN. It lifts brighter pixels towards uHeadroom, mixes in the watermark in linear light and
 * applies the HLG curve. The constructor builds the program and the watermark texture. configure
 * sets the rotated output size and places the logo, drawFrame draws one quad, and release frees
 * the base stage, the program and the texture in turn.
 */
package com.example.remote_camera.videoextraction;

import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;

import com.example.remote_camera.videoextraction.watermark.WatermarkRenderPolicy;

/**
 * Light enhancement of an SDR source: decodes it to a BT.2020 linear master (1.0 is SDR white),
 * lifts its highlights towards the target headroom, composites the watermark, then encodes HLG.
 */
@androidx.annotation.OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
public final class SdrToHlgExportProgram extends BaseGlShaderProgram {
  /**
   * enhanceSdrMaster leaves luminance at or below 0.02 unchanged and maps luminance 0.02 to 1.0
   * onto position 0 to 1, eased by smoothstep. It then scales by up to target, capped so the
   * largest channel never exceeds target. For example, with target 4 and luminance 0.2, position
   * is about 0.589 and weight about 0.632, so scale is about 2.90. hlgCode is sqrt(3x) up to 1/12
   * and logarithmic above that, and the encoded result is clamped to [0, 1].
   */
  private static final String FRAGMENT_HEAD = "#version 300 es\n"
      + "precision highp float; uniform sampler2D uSource; uniform float uHeadroom; in vec2 vCoord; out vec4 result;\n"
      + "vec3 srgbDecode(vec3 rgb){return mix(rgb/12.92,pow((rgb+0.055)/1.055,vec3(2.4)),step(vec3(0.04045),rgb));}\n"
      + "vec3 enhanceSdrMaster(vec3 rgb,float target){float luminance=dot(rgb,vec3(0.2627,0.6780,0.0593));if(luminance<=0.02)return rgb;float position=clamp(log(luminance/0.02)/log(50.0),0.0,1.0);float weight=position*position*(3.0-2.0*position);float scale=1.0+(target-1.0)*weight;float peak=max(max(rgb.r,rgb.g),rgb.b);if(peak>0.0)scale=min(scale,target/peak);return rgb*scale;}\n"
      + "float hlgCode(float x){return x<=1.0/12.0?sqrt(3.0*x):0.17883277*log(12.0*x-0.28466892)+0.55991073;}\n"
      + "vec3 encodeCoreImageHlg(vec3 rgb){rgb=max(rgb,vec3(0.0));float y=dot(rgb,vec3(0.2627,0.6780,0.0593));float level=(y+max(max(rgb.r,rgb.g),rgb.b))*0.5;if(level<=0.0)return vec3(0.0);rgb*=pow(0.203,1.0/1.2)*pow(level,1.0/1.2-1.0);return clamp(vec3(hlgCode(rgb.r),hlgCode(rgb.g),hlgCode(rgb.b)),0.0,1.0); }\n";
  /**
   * The source alpha is carried through the enhancement and the watermark unchanged, and the
   * watermark receives linear values in which SDR white is 1.0.
   */
  private static final String MAIN = "void main(){vec4 c=texture(uSource,vCoord);"
      + "vec3 s=srgbDecode(clamp(c.rgb,0.0,1.0));"
      + "vec3 master=vec3(dot(s,vec3(0.627404,0.329283,0.043313)),dot(s,vec3(0.069097,0.919540,0.011362)),"
      + "dot(s,vec3(0.016391,0.088013,0.895595)));"
      + "vec4 mixed=watermark(vec4(enhanceSdrMaster(master,uHeadroom),c.a));"
      + "result=vec4(encodeCoreImageHlg(mixed.rgb),mixed.a);}";
  private final GlProgram program;
  private final VideoWatermarkShader watermark;
  private final int rotationDegrees;

  public SdrToHlgExportProgram(int rotationDegrees, float headroom, FrozenVideoWatermark watermark)
      throws GlUtil.GlException {
    // Float output keeps the lifted master until it is encoded.
    super(true, 1);
    this.rotationDegrees = rotationDegrees;
    // The vertex shader applies the rotation. The fragment source puts the head, then the
    // watermark function (a passthrough without a logo), then main, because main calls the
    // functions declared before it.
    program = new GlProgram(
        ExportTextureRotation.vertexShader(true, "aPosition", rotationDegrees),
        FRAGMENT_HEAD + VideoWatermarkShader.fragmentFunction(true, watermark != null) + MAIN);
    // If the logo upload throws, the program built above is deleted, and any delete failure is
    // attached as suppressed so the caller sees the first error.
    try {
      // The output is HDR, so the logo's white sits above SDR white.
      this.watermark = new VideoWatermarkShader(watermark, true,
          WatermarkRenderPolicy.INSTANCE.whiteLevel(true, WatermarkRenderPolicy.SDR_WHITE_NITS, true));
    } catch (Throwable error) {
      try {
        program.delete();
      } catch (GlUtil.GlException deleteError) {
        error.addSuppressed(deleteError);
      }
      throw error;
    }
    // Four normalized corners, drawn as a triangle strip in drawFrame.
    program.setBufferAttribute("aPosition", GlUtil.getNormalizedCoordinateBounds(), 4);
    program.setFloatUniform("uHeadroom", headroom);
  }

  @Override
  public Size configure(int inputWidth, int inputHeight) {
    // The logo is laid out on the rotated size returned here, not on the input size.
    Size output = ExportTextureRotation.outputSize(inputWidth, inputHeight, rotationDegrees);
    watermark.configure(program, output.getWidth(), output.getHeight());
    return output;
  }

  @Override
  public void drawFrame(int texId, long durationUs) throws VideoFrameProcessingException {
    try {
      program.use();
      // The source uses unit 0, and watermark.bind puts the logo on unit 1, so the two samplers
      // stay apart.
      program.setSamplerTexIdUniform("uSource", texId, 0);
      watermark.bind(program);
      program.bindAttributesAndUniforms();
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      // A GL error from the draw is rethrown as VideoFrameProcessingException carrying the value
      // passed as durationUs.
      GlUtil.checkGlError();
    } catch (GlUtil.GlException error) {
      throw new VideoFrameProcessingException(error, durationUs);
    }
  }

  @Override
  public void release() throws VideoFrameProcessingException {
    try {
      // The nested finally blocks run program deletion and texture release even when an earlier
      // step throws, and a GlException from any of them is wrapped as
      // VideoFrameProcessingException.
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
