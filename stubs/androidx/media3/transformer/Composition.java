// Stand-in for androidx.media3.transformer.Composition: media3-transformer is not served by the
// registry here. Plain: only what the app builds.
package androidx.media3.transformer;

/** Sequences of {@link EditedMediaItem}s exported together. */
public final class Composition {
  public static final int HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL = 2;

  private Composition() {}

  public static final class Builder {
    public Builder(EditedMediaItemSequence... sequences) {}

    public Builder setHdrMode(int hdrMode) {
      return this;
    }

    public Composition build() {
      return new Composition();
    }
  }
}
