package com.example.remote_camera.videoextraction;

import android.opengl.GLES20;

import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;

import com.example.remote_camera.videoextraction.watermark.WatermarkLayoutPolicy;

/**
 * The watermark stage of the export programs: the frozen logo as a texture, drawn upright on the
 * rotated output by the GLSL function {@code vec4 watermark(vec4)}. Without a watermark the
 * function returns its colour unchanged and every method here does nothing.
 */
@androidx.annotation.OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
final class VideoWatermarkShader {
  private final FrozenVideoWatermark watermark;
  private final float whiteLevel;
  private int texId;

  /** The logo is mixed in linear light for GLSL ES 3.00 programs, as it is. */
  static String fragmentFunction(boolean es3, boolean hasWatermark) {
    return fragmentFunction(es3, hasWatermark, es3);
  }

  /**
   * When {@code linear}, the colour passed to watermark() is linear light: the logo's sRGB values
   * are decoded before they are scaled to the white level. Otherwise they are mixed as they are.
   */
  static String fragmentFunction(boolean es3, boolean hasWatermark, boolean linear) {
    if (!hasWatermark) {
      return "vec4 watermark(vec4 color){return color;}\n";
    }
    return "uniform sampler2D uWatermark;uniform vec2 uOutputSize;uniform vec4 uWatermarkRect;"
        + "uniform vec2 uWatermarkTurn;uniform float uWatermarkOpacity;uniform float uWatermarkWhite;\n"
        + "vec4 watermark(vec4 color){"
        // The output pixel from the logo's centre, y down the upright frame (GL rows run bottom-up).
        + "vec2 d=vec2(gl_FragCoord.x,uOutputSize.y-gl_FragCoord.y)-uWatermarkRect.xy-0.5*uWatermarkRect.zw;"
        // Undoes the logo's clockwise turn (cos, sin) about its centre.
        + "vec2 uv=vec2(uWatermarkTurn.x*d.x+uWatermarkTurn.y*d.y,uWatermarkTurn.x*d.y-uWatermarkTurn.y*d.x)"
        + "/uWatermarkRect.zw+0.5;"
        + "if(uv.x<0.0||uv.y<0.0||uv.x>1.0||uv.y>1.0)return color;"
        + "vec4 logo=" + (es3 ? "texture" : "texture2D") + "(uWatermark,uv);"
        + "vec3 rgb=" + (linear
            ? "mix(logo.rgb/12.92,pow((logo.rgb+0.055)/1.055,vec3(2.4)),step(vec3(0.04045),logo.rgb))"
            : "logo.rgb")
        + "*uWatermarkWhite;"
        // The logo's pixels are not premultiplied.
        + "return vec4(mix(color.rgb,rgb,logo.a*uWatermarkOpacity),color.a);}\n";
  }

  /**
   * Uploads the logo. {@code whiteLevel} is where the logo's white lands in the program's working
   * values: 1 for SDR output.
   */
  VideoWatermarkShader(FrozenVideoWatermark watermark, boolean linear, float whiteLevel)
      throws GlUtil.GlException {
    this.watermark = watermark;
    this.whiteLevel = whiteLevel;
    if (watermark == null) {
      return;
    }
    texId = GlUtil.generateTexture();
    GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, texId, GLES20.GL_LINEAR);
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, watermark.getWidth(),
        watermark.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, watermark.uploadPixels());
    GlUtil.checkGlError();
  }

  /** Places the logo on an output of the given size. */
  void configure(GlProgram program, int outputWidth, int outputHeight) {
    if (watermark == null) {
      return;
    }
    WatermarkLayoutPolicy.Rect rect = watermark.layout(outputWidth, outputHeight);
    double turn = Math.toRadians(watermark.getRotationDegrees());
    program.setFloatsUniform("uOutputSize", new float[] {outputWidth, outputHeight});
    program.setFloatsUniform("uWatermarkRect",
        new float[] {rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight()});
    program.setFloatsUniform("uWatermarkTurn",
        new float[] {(float) Math.cos(turn), (float) Math.sin(turn)});
    program.setFloatUniform("uWatermarkOpacity", watermark.getOpacity());
    program.setFloatUniform("uWatermarkWhite", whiteLevel);
  }

  /** Binds the logo to texture unit 1; the source stays on unit 0. */
  void bind(GlProgram program) {
    if (watermark != null) {
      program.setSamplerTexIdUniform("uWatermark", texId, 1);
    }
  }

  void release() throws GlUtil.GlException {
    if (texId != 0) {
      GlUtil.deleteTexture(texId);
      texId = 0;
    }
  }
}
