// Stand-in for androidx.media3.transformer.RawAssetLoader: media3-transformer is not served by the
// registry here. Plain: it would hand raw textures to the device's encoder pipeline, which does not
// run on this host, so queuing input fails.
package androidx.media3.transformer;

import androidx.media3.common.Format;
import androidx.media3.common.OnInputFrameProcessedListener;

/** An {@link AssetLoader} fed with raw video textures by the app. */
public final class RawAssetLoader implements AssetLoader {
  public RawAssetLoader(
      EditedMediaItem editedMediaItem,
      AssetLoader.Listener assetLoaderListener,
      Format audioFormat,
      Format videoFormat,
      OnInputFrameProcessedListener frameProcessedListener) {}

  public boolean queueInputTexture(int texId, long presentationTimeUs) {
    throw new IllegalStateException(Transformer.UNAVAILABLE);
  }

  public void signalEndOfVideoInput() {
    throw new IllegalStateException(Transformer.UNAVAILABLE);
  }
}
