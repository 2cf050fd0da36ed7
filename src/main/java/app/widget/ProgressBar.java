/*
 * Draws a horizontal bar whose filled part eases toward a target fraction: setTargetProgress
 * stores a clamped goal, animate() moves displayProgress toward it each frame, and draw() paints
 * from displayProgress.
 */
package app.widget;

import app.assets.GameImages;
import app.assets.ImageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class ProgressBar extends Widget {
  public float targetProgress = 0.0f;
  public float displayProgress = 0.0f;
  public Color borderColor;
  public Color fillColor;
  public final Color backgroundColor;

  public ProgressBar(int x, int y, int width, int height, Color border, Color fill, Color bg) {
    super(x, y, width, height, false, true);
    this.borderColor = border;
    this.fillColor = fill;
    this.backgroundColor = bg;
  }

  @Override
  public final void draw(SpriteBatch spriteBatch, int n, int n2) {
    if (!this.visible) {
      return;
    }
    int px = this.posX + n;
    int py = this.posY + n2;
    int w = this.width;
    int h = this.height;
    spriteBatch.setColor(this.backgroundColor);
    ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, px, py, w, h);
    spriteBatch.setColor(this.borderColor);
    // This rectangle, inset 2 pixels, covers the background except a 2-pixel frame, so
    // backgroundColor shows as the frame and borderColor as the empty track.
    ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, px + 2, py + 2, w - 4, h - 4);
    float f = Math.max(0.0f, Math.min(1.0f, this.displayProgress));
    // The fill spans the inner width: for width 104 and progress 0.5 it is 100 × 0.5 = 50 pixels.
    int fillW = (int) ((w - 4) * f);
    if (fillW > 0) {
      spriteBatch.setColor(this.fillColor);
      ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, px + 2, py + 2, fillW, h - 4);
    }
    spriteBatch.setColor(Color.WHITE);
  }

  @Override
  public final void animate(float delta) {
    if (Math.abs(this.displayProgress - this.targetProgress) > 0.001f) {
      float speed = 5.0f;
      // Closes a share min(1, delta × 5) of the gap, so from 0 toward 1 with delta 0.1 the value
      // becomes 0.5; once within 0.001 it snaps exactly. This override does not update
      // hoverAmount.
      this.displayProgress += (this.targetProgress - this.displayProgress) * Math.min(1.0f, delta * speed);
    } else {
      this.displayProgress = this.targetProgress;
    }
  }

  public final void setTargetProgress(float n) {
    this.targetProgress = Math.max(0.0f, Math.min(1.0f, n));
  }
}
