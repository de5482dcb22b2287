// Stand-in for androidx.media3.transformer.EncoderSelector: media3-transformer is not served by the
// registry here. Plain: the interface the app implements.
package androidx.media3.transformer;

import android.media.MediaCodecInfo;
import com.google.common.collect.ImmutableList;

/** Picks the encoders to try for a MIME type, in order. */
public interface EncoderSelector {
  ImmutableList<MediaCodecInfo> selectEncoderInfos(String mimeType);
}
