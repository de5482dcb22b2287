/*
 * Builds one GL pass that turns each frame into a linear master, composites the watermark onto it,
 * and writes HLG code values to high-precision output textures. The master comes either from
 * linear input scaled by 1000/203 or from the sampled values run through
 * hlgSceneToCoreImageMaster, chosen once in the constructor by linearSource. configure sizes the
 * watermark to the rotated output before frames are drawn, and release frees the base textures,
 * the program and the watermark in that order.
 */
package com.example.remote_camera.videoextraction;

import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;

/** Brings the source to a linear master, composites the watermark upright, then encodes HLG. */
@androidx.annotation.OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
public final class HdrWatermarkExportProgram extends BaseGlShaderProgram {
  /**
   * FRAGMENT stops mid-statement at "vec3 master=", and the constructor appends the master
   * expression and then MAIN_END, so the pieces only compile together. encodeCoreImageHlg is the
   * exact inverse of hlgSceneToCoreImageMaster for the same colour. For grey 1.0: level 1, the
   * scale takes it to about 0.265, and hlgCode gives about 0.75. Decoding grey 0.265 gives
   * level^0.2 ≈ 0.767, and 0.265·0.767/0.203 ≈ 1.0.
   */
  private static final String FRAGMENT = "#version 300 es\n"
      + "precision highp float; uniform sampler2D uSource; in vec2 vCoord; out vec4 result;\n"
      + "vec3 srgbDecode(vec3 rgb){return mix(rgb/12.92,pow((rgb+0.055)/1.055,vec3(2.4)),step(vec3(0.04045),rgb));}\n"
      + "vec3 normalizeStaticMaster(vec3 rgb){vec3 s=vec3(dot(rgb,vec3(1.660491,-0.587641,-0.072850)),dot(rgb,vec3(-0.124550,1.132900,-0.008349)),dot(rgb,vec3(-0.018151,-0.100579,1.118730)));s=clamp(s,0.0,1.0);s=mix(12.92*s,1.055*pow(s,vec3(1.0/2.4))-0.055,step(vec3(0.0031308),s));s=srgbDecode(floor(s*255.0+0.5)/255.0);return vec3(dot(s,vec3(0.627404,0.329283,0.043313)),dot(s,vec3(0.069097,0.919540,0.011362)),dot(s,vec3(0.016391,0.088013,0.895595)));}\n"
      + "vec3 enhanceHdrMaster(vec3 rgb,float strength){float luminance=dot(rgb,vec3(0.2627,0.6780,0.0593));if(luminance<=0.02)return rgb;float position=clamp(log(luminance/0.02)/log(50.0),0.0,1.0);float weight=position*position*(3.0-2.0*position);return rgb*(1.0+strength*weight);}\n"
      + "vec3 enhanceSdrMaster(vec3 rgb,float target){float luminance=dot(rgb,vec3(0.2627,0.6780,0.0593));if(luminance<=0.02)return rgb;float position=clamp(log(luminance/0.02)/log(50.0),0.0,1.0);float weight=position*position*(3.0-2.0*position);float scale=1.0+(target-1.0)*weight;float peak=max(max(rgb.r,rgb.g),rgb.b);if(peak>0.0)scale=min(scale,target/peak);return rgb*scale;}\n"
      + "vec3 displayMasterToHlgScene(vec3 rgb){float luminance=dot(rgb,vec3(0.2627,0.6780,0.0593));if(luminance<=0.000001)return rgb;return rgb*pow(luminance,1.0/1.2-1.0); }\n"
      + "float hlgCode(float x){return x<=1.0/12.0?sqrt(3.0*x):0.17883277*log(12.0*x-0.28466892)+0.55991073;}\n"
      + "float hlgScene(float x){return x<=0.5?x*x/3.0:(exp((x-0.55991073)/0.17883277)+0.28466892)/12.0;}\n"
      + "vec3 hlgSceneToCoreImageMaster(vec3 scene){scene=max(scene,vec3(0.0));float level=(dot(scene,vec3(0.2627,0.6780,0.0593))+max(max(scene.r,scene.g),scene.b))*0.5;return scene*pow(max(level,0.0),0.2)/0.203;}\n"
      + "vec3 decodeCoreImageHlg(vec3 code){return hlgSceneToCoreImageMaster(vec3(hlgScene(code.r),hlgScene(code.g),hlgScene(code.b)));}\n"
      + "vec3 encodeCoreImageHlg(vec3 rgb){rgb=max(rgb,vec3(0.0));float y=dot(rgb,vec3(0.2627,0.6780,0.0593));float level=(y+max(max(rgb.r,rgb.g),rgb.b))*0.5;if(level<=0.0)return vec3(0.0);rgb*=pow(0.203,1.0/1.2)*pow(level,1.0/1.2-1.0);return clamp(vec3(hlgCode(rgb.r),hlgCode(rgb.g),hlgCode(rgb.b)),0.0,1.0); }\n"
      + VideoWatermarkShader.fragmentFunction(true, true, true) + "void main(){vec4 c=texture(uSource,vCoord);"
      + "vec3 master=";
  /**
   * The watermark is blended into the master before HLG encoding, and the source alpha is carried
   * through to the output.
   */
  private static final String MAIN_END = "vec4 mixed=watermark(vec4(master,c.a));"
      + "result=vec4(encodeCoreImageHlg(mixed.rgb),mixed.a);}";
  private final GlProgram program;
  private final VideoWatermarkShader watermark;
  private final int rotationDegrees;

  public HdrWatermarkExportProgram(
      boolean linearSource, int rotationDegrees, FrozenVideoWatermark watermark)
      throws GlUtil.GlException {
    // Asks the base for high-precision colour textures and an output texture pool of one.
    super(true, 1);
    // The null check runs before any GL object is created, so a rejected call leaves nothing to
    // delete.
    if (watermark == null) {
      throw new IllegalArgumentException("HDR watermark stage requires a frozen logo");
    }
    this.rotationDegrees = rotationDegrees;
    // For linearSource, negatives clamp to zero and 1.0 becomes 1000/203 ≈ 4.93, so input 0.203
    // gives master 1.0. Otherwise the sampled values are passed straight to
    // hlgSceneToCoreImageMaster.
    program = new GlProgram(
        ExportTextureRotation.vertexShader(true, "aPosition", rotationDegrees),
        FRAGMENT
            + (linearSource
                ? "max(c.rgb,vec3(0.0))*(1000.0/203.0);"
                : "hlgSceneToCoreImageMaster(c.rgb);")
            + MAIN_END);
    // The watermark uses a white level of 8 on this path. If its shader fails to build, the
    // program already linked is deleted, any delete failure is attached to the original error as
    // suppressed, and that error is rethrown.
    try {
      this.watermark = new VideoWatermarkShader(watermark, true, 8.0f);
    } catch (Throwable error) {
      try {
        program.delete();
      } catch (GlUtil.GlException deleteError) {
        error.addSuppressed(deleteError);
      }
      throw error;
    }
    // The quad's vertices have four components each and are drawn as a four-vertex triangle strip
    // in drawFrame.
    program.setBufferAttribute("aPosition", GlUtil.getNormalizedCoordinateBounds(), 4);
  }

  @Override
  public Size configure(int inputWidth, int inputHeight) {
    // A rotation can swap width and height, so the watermark is laid out against the rotated
    // output size, not the input size.
    Size output = ExportTextureRotation.outputSize(inputWidth, inputHeight, rotationDegrees);
    watermark.configure(program, output.getWidth(), output.getHeight());
    return output;
  }

  @Override
  public void drawFrame(int texId, long durationUs) throws VideoFrameProcessingException {
    try {
      program.use();
      program.setSamplerTexIdUniform("uSource", texId, 0);
      watermark.bind(program);
      // Sampler and watermark uniforms are set first so that this call uploads them for the draw.
      program.bindAttributesAndUniforms();
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GlUtil.checkGlError();
    } catch (GlUtil.GlException error) {
      throw new VideoFrameProcessingException(error, durationUs);
    }
  }

  @Override
  public void release() throws VideoFrameProcessingException {
    // The nested finally blocks make each of the three releases run even when an earlier one
    // throws, and a GlUtil.GlException from any of them is rethrown wrapped.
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
