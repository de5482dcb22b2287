// Stand-in for androidx.media3.effect.GlEffect: media3-effect is not served by the registry here.
// Plain: only what the app's effects implement; GL does not run on this host.
package androidx.media3.effect;

import android.content.Context;
import androidx.media3.common.Effect;
import androidx.media3.common.VideoFrameProcessingException;

/** A video effect that is applied by a {@link GlShaderProgram}. */
public interface GlEffect extends Effect {
  GlShaderProgram toGlShaderProgram(Context context, boolean useHdr)
      throws VideoFrameProcessingException;
}
