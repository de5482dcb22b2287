// Stand-in for androidx.media3.transformer.AssetLoader: media3-transformer is not served by the
// registry here. Plain: only the types an asset loader factory is called with.
package androidx.media3.transformer;

import android.os.Looper;

/** Provides the samples or frames of an {@link EditedMediaItem} to a {@link Transformer}. */
public interface AssetLoader {
  interface Factory {
    AssetLoader createAssetLoader(
        EditedMediaItem editedMediaItem,
        Looper looper,
        Listener listener,
        CompositionSettings compositionSettings);
  }

  /** Told about the asset's tracks; the encoder pipeline that listens does not run on this host. */
  interface Listener {}

  /** The composition-wide settings an asset loader is made for. */
  final class CompositionSettings {}
}
