// Stand-in for androidx.media3.transformer.EditedMediaItemSequence: media3-transformer is not served
// by the registry here. Plain: only what the app builds.
package androidx.media3.transformer;

import java.util.List;

/** {@link EditedMediaItem}s played one after another. */
public final class EditedMediaItemSequence {
  private EditedMediaItemSequence() {}

  /** A sequence of video items. */
  public static EditedMediaItemSequence withVideoFrom(List<EditedMediaItem> editedMediaItems) {
    return new EditedMediaItemSequence();
  }
}
