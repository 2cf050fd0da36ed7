package game.country;

import app.gfx.DebugRenderer;

public final class TextureAsset implements app.util.Disposable {
  public DebugRenderer texture;
  public float opacity;
  public Placeholder resourceMap;

  @Override
  public final void dispose() {
    // The texture is nulled after disposal, so a second dispose call does nothing.
    if (this.texture != null) {
      this.texture.dispose();
      this.texture = null;
    }
  }

  public static final class Placeholder {}
}
