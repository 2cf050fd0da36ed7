/*
 * A LabeledButton for the age screen that recomputes its fill on every draw. It is the active
 * color once the owner's hasInitialAge is set and gray before, which mirrors when
 * AgeScreenAction's confirm does anything.
 */
package app.war;

import app.widget.LabeledButton;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class DisableableButton extends LabeledButton {

  public final AgeScreen owner;

  public DisableableButton(AgeScreen owner, int x, int y, int width, int height, String label,
      Color color, Color textColor, AgeScreenAction action) {
    super(x, y, width, height, label, color, textColor, action);
    this.owner = owner;
  }

  @Override
  public final void draw(SpriteBatch batch, int mouseX, int mouseY) {
    fillColor = owner.hasInitialAge ? UiUtil.activeColor : Color.GRAY;
    super.draw(batch, mouseX, mouseY);
  }
}
