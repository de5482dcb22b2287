// Stand-in for androidx.media3.transformer.EncoderUtil: media3-transformer is not served by the
// registry here. Lists the platform's encoders for a MIME type from MediaCodecList (none on this host).
package androidx.media3.transformer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import com.google.common.collect.ImmutableList;

/** Encoder lookups. */
public final class EncoderUtil {
  private EncoderUtil() {}

  public static ImmutableList<MediaCodecInfo> getSupportedEncoders(String mimeType) {
    ImmutableList.Builder<MediaCodecInfo> encoders = ImmutableList.builder();
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
      if (!info.isEncoder()) continue;
      for (String type : info.getSupportedTypes()) {
        if (type.equalsIgnoreCase(mimeType)) {
          encoders.add(info);
          break;
        }
      }
    }
    return encoders.build();
  }
}
