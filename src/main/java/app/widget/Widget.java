/*
 * Base for on-screen elements, holding position, size and the visible, selected, disabled and
 * hover state that subclasses read when drawing; act() and draw() do nothing here. The two int
 * arguments of draw are offsets that subclasses add to posX and posY.
 */
package app.widget;

import app.util.MathUtil;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class Widget {
  public int posX;
  public int posY;
  public int width;
  public int height;
  public String title;
  public boolean resizable;
  public boolean visible;
  public boolean selected = false;
  public boolean disabled = false;
  public float hoverAmount = 0.0f;
  public String tooltip = null;

  public Widget(int posX, int posY, int width, int width2, boolean resizable, boolean visible) {
    this.posX = posX;
    this.posY = posY;
    this.width = width;
    this.height = width2;
    this.resizable = resizable;
    this.visible = visible;
  }

  public void act() {}

  public void draw(SpriteBatch spriteBatch, int n, int n2) {}

  public final int getPosX() {
    return this.posX;
  }

  public final int getPosY() {
    return this.posY;
  }

  public String getTooltip() {
    return this.tooltip;
  }

  public final boolean isVisible() {
    return this.visible;
  }

  public final int getWidth() {
    return this.width;
  }

  public final void setTooltip(String text) {
    this.tooltip = text;
  }

  /**
   * hoverAmount is pulled toward 1.0 while disabled and toward 0.0 otherwise, with rates 14 and 10
   * passed to the MathUtil helpers.
   */
  public void animate(float delta) {
    if (this.disabled) {
      this.hoverAmount = MathUtil.smoothApproach(delta, 14.0f, this.hoverAmount, 1.0f);
    } else {
      this.hoverAmount = MathUtil.smoothApproachSlow(delta, 10.0f, this.hoverAmount, 0.0f);
    }
  }
}
