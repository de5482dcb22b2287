// Stand-in for androidx.media3.transformer.EditedMediaItem: media3-transformer is not served by the
// registry here. Plain: only what the app builds.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

/** A {@link MediaItem} with the edits to apply to it. */
public final class EditedMediaItem {
  private EditedMediaItem() {}

  public static final class Builder {
    public Builder(MediaItem mediaItem) {}

    public Builder setDurationUs(long durationUs) {
      return this;
    }

    public Builder setFrameRate(int frameRate) {
      return this;
    }

    public Builder setRemoveAudio(boolean removeAudio) {
      return this;
    }

    public Builder setEffects(Effects effects) {
      return this;
    }

    public EditedMediaItem build() {
      return new EditedMediaItem();
    }
  }
}
