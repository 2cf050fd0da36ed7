/*
 * Draws and runs a clickable button: a filled panel, an optional icon and an optional label
 * centred as one group, with a pressed-in offset and a selection highlight. The constructor fixes
 * the click callback, act() plays feedback and runs it, and draw() reads the visible, selected,
 * disabled and hoverAmount state kept by Widget, whose animate() changes hoverAmount between
 * frames. In grayscale mode a static shader, built on first use, draws the icon as a flat white
 * silhouette.
 */
package app.widget;

import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import app.war.Ui;
import game.country.HapticRandom;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class LabeledButton extends app.widget.Widget {
  public static ShaderProgram shader;
  public BitmapFont font;
  public String label;
  public Color fillColor;
  public Color textColor;
  public final Runnable action;
  /**
   * A negative value means no icon; draw() only reserves icon space and looks up an image when
   * this is 0 or more.
   */
  public int iconIndex = -1;
  public boolean grayscale = false;
  public boolean iconOnRight = false;

  /**
   * The fourth argument becomes the height, and the widget is always created resizable and
   * visible.
   */
  public LabeledButton(
      int posX, int posY, int width, int width2, String label, Color color, Color textColor, Runnable runnable) {
    super(posX, posY, width, width2, true, true);
    this.label = label;
    this.fillColor = color;
    this.textColor = textColor;
    this.action = runnable;
  }

  /**
   * Compares only red, green and blue, ignoring alpha, and each channel must differ by less than
   * 0.08: (0.50, 0.50, 0.50) against (0.55, 0.45, 0.57) gives 0.05, 0.05 and 0.07, so they count
   * as close. A null on either side gives false.
   */
  public static boolean colorsClose(Color color, Color color2) {
    if (color == null || color2 == null) {
      return false;
    }
    float float1 = Math.abs(color.r - color2.r);
    float float2 = Math.abs(color.g - color2.g);
    float float3 = Math.abs(color.b - color2.b);
    return float1 < 0.08f && float2 < 0.08f && float3 < 0.08f;
  }

  @Override
  public final void act() {
    // With no callback a click does nothing, not even sound or vibration.
    Runnable runnable = this.action;
    if (runnable != null) {
      SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
      HapticRandom.getInstance().vibrate(4);
      runnable.run();
    }
  }

  @Override
  public void draw(SpriteBatch spriteBatch, int n, int n2) {
    if (!this.visible) {
      return;
    }
    int px = this.posX + n;
    int py = this.posY + n2;
    int w = this.width;
    int h = this.height;
    boolean sel = this.selected;
    float hov = this.hoverAmount;
    int pad = Ui.dp(3);
    // Offset that shifts panel, highlight, icon and text together; it grows with hoverAmount, and
    // grayscale forces the full amount. If Ui.dp(3) gave 6 and hoverAmount were 0.5, the offset
    // would be 3.
    int n7 = (int) (pad * Math.max(hov, this.grayscale ? 1.0f : 0.0f));
    boolean isClear = Color.CLEAR.equals(this.fillColor);
    if (!isClear) {
      Ui.drawPanel(px,py,w,h,n7,this.fillColor,spriteBatch);
    }
    // Selection marks only appear while hoverAmount is near zero and the fill is not CLEAR.
    if (sel && hov < 0.1f && !isClear) {
      spriteBatch.setColor(0.0f, 0.0f, 0.0f, 0.15f);
      ImageEntry entry = ImageManager.getImage(GameImages.pixel);
      int shadowX = px + 4 + n7;
      int shadowY = py + 4 + n7;
      entry.drawScaled(spriteBatch, shadowX, shadowY, w - 8, h - 8);
      boolean isDarkish = colorsClose(this.fillColor, Ui.darkColor) || colorsClose(this.fillColor, Color.WHITE) || colorsClose(this.fillColor, Ui.lightColor);
      boolean isLightish = colorsClose(this.fillColor, Ui.outlineColor) || colorsClose(this.fillColor, Ui.accentColor);

      // Fills close to the dark, white, light, outline or accent theme colors use the outline
      // color for the bottom strip; any other fill is brightened by 1.4 per channel and clamped,
      // so a red of 0.5 becomes 0.7 and 0.8 becomes 1.0.
      Color c = isDarkish || isLightish ? Ui.outlineColor : new Color(
              Math.min(this.fillColor.r * 1.4f, 1.0f), Math.min(this.fillColor.g * 1.4f, 1.0f), Math.min(this.fillColor.b * 1.4f, 1.0f),
              1.0f);
      spriteBatch.setColor(c.r, c.g, c.b, 1.0f);
      int d2 = py + h - 3 + n7;
      ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, shadowX, d2, w - 8, 2);
      spriteBatch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }
    BitmapFont f = this.font != null ? this.font : Ui.defaultFont;
    int textW = 0;
    int textH = 0;
    if (this.label != null && f != null) {
      Ui.glyphLayout.setText(f, this.label);
      textW = (int) Ui.glyphLayout.width;
      textH = (int) Ui.glyphLayout.height;
    }
    int iconDim = Math.min(h - Ui.dp(8), Ui.dp(24));
    int gap = Ui.dp(8);
    // Icon and text width, with the gap only when both exist: text 60 wide and a 24 icon give 60 +
    // 24 + 8 = 92, which is halved below to centre the group.
    int totalW = textW + (this.iconIndex >= 0 ? iconDim + (textW > 0 ? gap : 0) : 0);
    Color color = !this.grayscale && !this.disabled ? this.textColor : Color.WHITE;
    int cx = this.iconOnRight ? MathUtil.scaleOffset(16, px, n7) : px + w / 2 - totalW / 2 + n7;
    int cy = py + h / 2 - textH / 2 + n7;
    if (this.iconIndex >= 0) {
      int iy = py + h / 2 - iconDim / 2 + n7;
      ImageEntry entry2 = ImageManager.getImage(this.iconIndex);
      if (!this.grayscale) {
        spriteBatch.setColor(color);
        entry2.drawScaled(spriteBatch, cx, iy, iconDim, iconDim);
      } else {
        // The fragment program ignores the texture's color and outputs white with the texture
        // alpha times the batch alpha, giving a silhouette.
        if (shader == null) {
          shader =
              new ShaderProgram(
                  "attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\nuniform mat4 u_projTrans;\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\nvoid"
                      + " main() {\n   v_color = a_color;\n   v_texCoords = a_texCoord0;\n   gl_Position ="
                      + " u_projTrans * a_position;\n}\n",
                  "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec4 v_color;\nvarying vec2"
                      + " v_texCoords;\nuniform sampler2D u_texture;\nvoid main() {\n   vec4 texColor = texture2D(u_texture,"
                      + " v_texCoords);\n   gl_FragColor = vec4(1.0, 1.0, 1.0, texColor.a * v_color.a);\n}\n");
        }
        spriteBatch.setColor(color);
        spriteBatch.setShader(shader);
        entry2.drawScaled(spriteBatch, cx, iy, iconDim, iconDim);
        spriteBatch.setShader(null);
      }
      spriteBatch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
      cx += iconDim + (textW > 0 ? gap : 0);
    }
    if (this.label != null && f != null) {
      // The font may be the shared default, so its color is saved here and restored after the
      // label is drawn.
      float origR = f.getColor().r;
      float origG = f.getColor().g;
      float origB = f.getColor().b;
      float origA = f.getColor().a;

      f.setColor(color);
      f.draw(spriteBatch, this.label, cx, cy);

      f.setColor(origR, origG, origB, origA);
    }
  }

  public final void setGrayscale(boolean n) {
    this.grayscale = n;
  }

  public void setIconIndex(int iconIndex) {
    this.iconIndex = iconIndex;
  }
}
