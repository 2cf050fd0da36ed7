/*
 * Owns a ShapeRenderer and releases it on dispose; nulling the field makes a second dispose call
 * do nothing.
 */
package game.country;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public final class TextureAsset implements app.util.Disposable {
  public ShapeRenderer texture;
  public float opacity;
  public Placeholder resourceMap;

  @Override
  public final void dispose() {
    if (this.texture != null) {
      this.texture.dispose();
      this.texture = null;
    }
  }

  public static final class Placeholder {}
}
