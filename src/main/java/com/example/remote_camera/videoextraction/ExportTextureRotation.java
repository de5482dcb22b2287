/*
 * Generates GLSL vertex shader source that turns a full-screen quad's clip-space position into a
 * texture coordinate rotated by a clockwise quarter turn. It also gives the output size of the
 * rotated frame. External input textures get GLSL ES 3.00 `in`/`out` syntax, and other textures
 * get `attribute`/`varying`.
 */
package com.example.remote_camera.videoextraction;

import androidx.media3.common.util.Size;

/** Builds vertex shaders and output sizes for clockwise quarter-turn texture rotation. */
final class ExportTextureRotation {
  private ExportTextureRotation() {}

  static String vertexShader(boolean isInputTextureExternal, String aFramePositionVariableName,
      int rotationDegrees) {
    String coordinateExpression;
    switch (rotationDegrees) {
      case 0 -> coordinateExpression = "p";
      // For 90 degrees the bottom-left corner p=(0,0) samples texel (1,0), and the top-left corner
      // p=(0,1) samples (0,0).
      case 90 -> coordinateExpression = "vec2(1.0-p.y,p.x)";
      case 180 -> coordinateExpression = "vec2(1.0-p.x,1.0-p.y)";
      case 270 -> coordinateExpression = "vec2(p.y,1.0-p.x)";
      // Any angle other than 0, 90, 180 or 270 is rejected, including equivalent values such as
      // -90 or 360.
      default ->
          throw new IllegalArgumentException("Rotation must be a clockwise quarter turn");
    }
    return (isInputTextureExternal ? "#version 300 es\nin" : "attribute")
        + " vec4 "
        + aFramePositionVariableName
        + ";"
        + (isInputTextureExternal ? "out" : "varying")
        + " vec2 vCoord;"
        + "void main(){gl_Position="
        + aFramePositionVariableName
        + ";"
        + "vec2 p=" + aFramePositionVariableName + ".xy*0.5+0.5;"
        + "vCoord=" + coordinateExpression + ";}";
  }

  static Size outputSize(int width, int height, int rotationDegrees) {
    // Only 90 and 270 swap the axes, so 1920x1080 at 90 gives 1080x1920. Unlike vertexShader, any
    // other value keeps the size without an error.
    return rotationDegrees == 90 || rotationDegrees == 270
        ? new Size(height, width)
        : new Size(width, height);
  }
}
