// Stand-in for androidx.media3.effect.DefaultGlObjectsProvider: media3-effect is not served by the
// registry here. Plain: hands each call to media3-common's GlUtil; GL does not run on this host.
package androidx.media3.effect;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import androidx.media3.common.GlObjectsProvider;
import androidx.media3.common.GlTextureInfo;
import androidx.media3.common.util.GlUtil;

/** Creates EGL contexts that share {@code sharedEglContext}, and framebuffers for textures. */
public final class DefaultGlObjectsProvider implements GlObjectsProvider {
  private final EGLContext sharedEglContext;

  public DefaultGlObjectsProvider(EGLContext sharedEglContext) {
    this.sharedEglContext = sharedEglContext == null ? EGL14.EGL_NO_CONTEXT : sharedEglContext;
  }

  @Override
  public EGLContext createEglContext(
      EGLDisplay eglDisplay, int openGlVersion, int[] configAttributes) throws GlUtil.GlException {
    return GlUtil.createEglContext(sharedEglContext, eglDisplay, openGlVersion, configAttributes);
  }

  @Override
  public EGLSurface createEglSurface(
      EGLDisplay eglDisplay, Object surface, int colorTransfer, boolean isEncoderInputSurface)
      throws GlUtil.GlException {
    return GlUtil.createEglSurface(eglDisplay, surface, colorTransfer, isEncoderInputSurface);
  }

  @Override
  public EGLSurface createFocusedPlaceholderEglSurface(
      EGLContext eglContext, EGLDisplay eglDisplay) throws GlUtil.GlException {
    return GlUtil.createFocusedPlaceholderEglSurface(eglContext, eglDisplay);
  }

  @Override
  public GlTextureInfo createBuffersForTexture(int texId, int width, int height)
      throws GlUtil.GlException {
    return new GlTextureInfo(texId, GlUtil.createFboForTexture(texId), -1, width, height);
  }

  @Override
  public void release(EGLDisplay eglDisplay) {}
}
