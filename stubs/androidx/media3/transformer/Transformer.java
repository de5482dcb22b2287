// Stand-in for androidx.media3.transformer.Transformer: media3-transformer is not served by the
// registry here. Plain: an export needs the device's encoder pipeline (MediaCodec, GL), which does
// not run on this host, so start() reports an ExportException to the listeners, as a device
// without a usable encoder would.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.VideoFrameProcessor;
import java.util.ArrayList;
import java.util.List;

/** Exports an {@link EditedMediaItem} or a {@link Composition} to a file. */
public final class Transformer {
  static final String UNAVAILABLE =
      "media3-transformer stand-in: no device encoder pipeline on this host";

  /** Told when an export completes or fails, on the looper the transformer was built on. */
  public interface Listener {
    default void onCompleted(Composition composition, ExportResult exportResult) {}

    default void onError(
        Composition composition, ExportResult exportResult, ExportException exportException) {}
  }

  public static final class Builder {
    private final List<Listener> listeners = new ArrayList<>();

    public Builder(Context context) {}

    public Builder setPortraitEncodingEnabled(boolean enabled) {
      return this;
    }

    public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
      return this;
    }

    public Builder setVideoMimeType(String videoMimeType) {
      return this;
    }

    public Builder setVideoFrameProcessorFactory(VideoFrameProcessor.Factory factory) {
      return this;
    }

    public Builder setAssetLoaderFactory(AssetLoader.Factory assetLoaderFactory) {
      return this;
    }

    public Builder addListener(Listener listener) {
      listeners.add(listener);
      return this;
    }

    public Transformer build() {
      Looper looper = Looper.myLooper();
      return new Transformer(listeners, new Handler(looper != null ? looper : Looper.getMainLooper()));
    }
  }

  private final List<Listener> listeners;
  private final Handler handler;
  private boolean cancelled;

  private Transformer(List<Listener> listeners, Handler handler) {
    this.listeners = new ArrayList<>(listeners);
    this.handler = handler;
  }

  public void start(EditedMediaItem editedMediaItem, String path) {
    start(new Composition.Builder(EditedMediaItemSequence.withVideoFrom(List.of(editedMediaItem))).build(), path);
  }

  public void start(Composition composition, String path) {
    handler.post(
        () -> {
          if (cancelled) return;
          ExportException error = new ExportException(UNAVAILABLE);
          for (Listener listener : listeners) {
            listener.onError(composition, new ExportResult(null), error);
          }
        });
  }

  /** A cancelled export tells its listeners nothing more. */
  public void cancel() {
    cancelled = true;
  }
}
