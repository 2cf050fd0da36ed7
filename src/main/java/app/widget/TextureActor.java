/*
 * Draws one image from ImageManager, tinted, scaled to fit inside the widget's box with its aspect
 * ratio kept and centred in it; clicks do nothing.
 */
package app.widget;

import app.assets.ImageEntry;
import app.assets.ImageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class TextureActor extends Widget {
  public int textureIndex;
  public final Color tint;

  public TextureActor(int posx, int posy, int width, int height, int idx) {
    this(posx, posy, width, height, idx, Color.WHITE, 0);
  }

  public TextureActor(int posx, int posy, int width, int height, int textureIndex, Color color, int ignored) {
    super(posx, posy, width, height, false, true);
    this.textureIndex = textureIndex;
    // A null tint falls back to white.
    this.tint = color != null ? color : Color.WHITE;
  }

  @Override
  public final void act() {}

  @Override
  public final void draw(SpriteBatch spriteBatch, int n, int n2) {
    if (!this.visible) {
      return;
    }
    int px = this.posX + n;
    int py = this.posY + n2;
    spriteBatch.setColor(this.tint);
    ImageEntry entry = ImageManager.getImage(this.textureIndex);
    float imgW = entry.width;
    float imgH = entry.height;
    // Images with zero width or height are skipped, which avoids dividing by zero.
    if (imgW > 0.0f && imgH > 0.0f) {
      // The smaller scale makes both sides fit: a 200×200 image in a 100×50 box uses 0.25, giving
      // 50×50 drawn 25 pixels in from the left.
      float scaleFactor = Math.min(this.width / imgW, this.height / imgH);
      float nW = imgW * scaleFactor;
      float nH = imgH * scaleFactor;
      int drawX = (int) ((this.width - nW) / 2.0f + px);
      int drawY = (int) ((this.height - nH) / 2.0f + py);
      entry.drawScaled(spriteBatch, drawX, drawY, (int) nW, (int) nH);
    }
    spriteBatch.setColor(Color.WHITE);
  }
}
