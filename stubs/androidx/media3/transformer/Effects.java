// Stand-in for androidx.media3.transformer.Effects: media3-transformer is not served by the registry
// here. Plain: only what the app builds.
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;
import java.util.List;

/** The audio processors and video effects applied to an {@link EditedMediaItem}. */
public final class Effects {
  public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {}
}
