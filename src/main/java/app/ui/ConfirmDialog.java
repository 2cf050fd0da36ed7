/*
 * Shows a modal two-button confirmation panel that fades and grows in, and reports which button
 * was released on. While visible, tick adds frame time to showTime, and draw uses showTime for the
 * fade (alpha reaches 1 at 0.3 s) and the pop-in scale (full size at 0.2 s). Each draw lays the
 * panel out again and stores the button rectangles in public fields, which touchDown and touchUp
 * then hit-test, so input only lines up with what was last drawn. A press counts only if the
 * release lands on the same button; that hides the dialog, plays a click, and on button 0 runs
 * onConfirm. showTime is never set to zero here, so the fade and the input delay count from
 * whatever value it held when the dialog was shown.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.util.LayoutUtil;
import app.util.MathUtil;
import app.war.PeaceConfirmListener;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class ConfirmDialog {

    public boolean visible = false;
    public String message = "";
    public String title = "";
    public String secondaryLabel = "";
    public String primaryLabel = "";

    public float showTime = 0.0f;

    public int panelX, panelY, panelWidth, panelHeight;
    public int buttonWidth, buttonHeight;
    public int firstButtonX, firstButtonY;
    public int secondButtonX, secondButtonY;
    public PeaceConfirmListener onConfirm;

    /**
     * Index of the button held down: -1 for none, 0 for the first (right-hand, green) button, 1
     * for the second (left-hand, grey) one.
     */
    public int pressedButton = -1;
    /**
     * Compared against the same 0/1 button indices in drawButton; nothing in this class writes it.
     */
    public int hoverButton = -1;

    public final Color messageColor = new Color();
    public final Color buttonColor = new Color();

    public final void draw(SpriteBatch b) {
        if (!visible) return;

        int sw = ScenarioHost.graphics.getWidth();
        int sh = ScenarioHost.graphics.getHeight();

        // The backdrop and panel alpha ramp linearly over 0.3 s: at showTime 0.15 alpha is 0.5,
        // and from 0.3 s on it stays 1.
        float alpha = Math.min(1.0f, showTime / 0.3f);

        b.setColor(0, 0, 0, 0.75f * alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(b, 0, 0, sw, sh);

        panelWidth = MathUtil.fitWidth(40, sw, app.war.Ui.scale(550));
        // textWidth comes from the unscaled width, so the title wraps at the full-size width even
        // while the panel is still growing.
        int textWidth = panelWidth - app.war.Ui.scale(40);
        app.war.Ui.font.getData().setScale(1.0f, 1.0f);
        // The title is measured wrapped to textWidth only to get its height; the panel is 182
        // scaled units plus that height tall.
        app.war.Ui.glyphLayout.setText(app.war.Ui.font, title, Color.WHITE, textWidth, 1, true);
        int titleHeight = (int) app.war.Ui.glyphLayout.height;
        panelHeight = app.war.Ui.scale(182) + titleHeight;
        panelX = (sw - panelWidth) / 2;
        panelY = (sh - panelHeight) / 2;

        // Pop-in animation: the panel grows from 85% to full size
        float scale = 0.85f + 0.15f * Math.min(1.0f, showTime / 0.2f);
        int scaledW = (int) (panelWidth * scale);
        int scaledH = (int) (panelHeight * scale);
        panelX = (sw - scaledW) / 2;
        panelY = (sh - scaledH) / 2;
        // The scaled size replaces the stored size, so the button sizes and positions below shrink
        // with the panel during pop-in.
        panelWidth = scaledW;
        panelHeight = scaledH;

        b.setColor(1.0f, 1.0f, 1.0f, alpha);
        app.war.Ui.drawPanel(b, panelX, panelY, panelWidth, panelHeight);

        int headerH = app.war.Ui.scale(6);
        b.setColor(0.2f, 0.5f, 0.9f, alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(b, panelX + app.war.Ui.scale(4), panelY + app.war.Ui.scale(4), panelWidth - app.war.Ui.scale(8), headerH);

        b.setColor(Color.WHITE);
        int contentX = panelX + app.war.Ui.scale(20);
        int contentY = MathUtil.centerOffset(20, panelY, headerH);
        messageColor.set(app.war.Ui.accentColor.r, app.war.Ui.accentColor.g, app.war.Ui.accentColor.b, alpha);
        app.war.Ui.labelFont.getData().setScale(1.0f, 1.0f);
        // The message is measured with labelFont so its width can be passed to LayoutUtil.alignX
        // for horizontal placement.
        app.war.Ui.glyphLayout.setText(app.war.Ui.labelFont, message);
        app.war.Ui.drawText(b, message, LayoutUtil.alignX(panelWidth, (int) app.war.Ui.glyphLayout.width, 2, panelX), contentY, messageColor);

        contentY += app.war.Ui.scale(28);
        b.setColor(app.war.Ui.highlightColor.r, app.war.Ui.highlightColor.g, app.war.Ui.highlightColor.b, alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(b, contentX, contentY, textWidth, app.war.Ui.scale(1));
        contentY += app.war.Ui.scale(16);

        app.war.Ui.font.getData().setScale(1.0f, 1.0f);
        // The title is laid out again, this time with messageColor so it carries the fade alpha,
        // and drawn below the divider line.
        app.war.Ui.glyphLayout.setText(app.war.Ui.font, title, messageColor, textWidth, 1, true);
        app.war.Ui.font.draw(b, app.war.Ui.glyphLayout, contentX, contentY);

        int buttonY = MathUtil.centerOffset(32, titleHeight, contentY);
        app.war.Ui.font.setColor(Color.WHITE);

        int horzMargin = app.war.Ui.scale(20);
        // Two buttons share the width left after margins: with panelWidth 500 and scale 1, (500 -
        // 40 - 20) / 2 = 220 each.
        buttonWidth = (panelWidth - app.war.Ui.scale(40) - horzMargin) / 2;
        buttonHeight = app.war.Ui.scale(48);

        // The second button sits one margin in from the left and the first one button width plus a
        // margin to its right: panelX + 20 and panelX + 260 in the example above.
        secondButtonX = panelX + horzMargin;
        secondButtonY = buttonY;
        firstButtonX = secondButtonX + buttonWidth + horzMargin;
        firstButtonY = buttonY;

        // The left button, index 1, shows primaryLabel; the right button, index 0, shows
        // secondaryLabel and is the one that runs onConfirm in touchUp.
        drawButton(b, secondButtonX, secondButtonY, buttonWidth, buttonHeight, 1, primaryLabel, alpha);
        drawButton(b, firstButtonX, firstButtonY, buttonWidth, buttonHeight, 0, secondaryLabel, alpha);

        b.setColor(Color.WHITE);
    }

    public final void drawButton(SpriteBatch b, int x, int y, int width, int height, int index, String label, float alpha) {
        boolean hovered = (hoverButton == index);
        boolean pressed = (pressedButton == index);
        // State 2 marks a pressed button; it is passed both to Ui.drawButton and to the label
        // centring so the label follows the button's look.
        int state = pressed ? 2 : 0;

        if (index == 0) {
            buttonColor.set(0.2f, 0.6f, 0.3f, alpha);
        } else {
            buttonColor.set(0.5f, 0.5f, 0.5f, alpha);
        }

        // The hover tint, 15% toward white, is applied only while no button is held down.
        if (hovered && pressedButton == -1) {
            buttonColor.lerp(Color.WHITE, 0.15f);
        }

        app.war.Ui.drawButton(x, y, width, height, state, buttonColor, b);

        app.war.Ui.font.getData().setScale(1.0f, 1.0f);
        app.war.Ui.glyphLayout.setText(app.war.Ui.font, label);
        app.war.Ui.drawLabel(b, label, MathUtil.centerAlign(width, (int) app.war.Ui.glyphLayout.width, 2, x,
                state), MathUtil.centerAlign(height, (int) app.war.Ui.glyphLayout.height, 2, y, state),
                Color.WHITE);
    }

    public final void touchDown(int sx, int sy) {
        if (!visible) return;
        // Touches are ignored until 0.2 s, when the pop-in reaches full size, so the hit boxes
        // match the final layout.
        if (showTime < 0.2f) return;

        // Edges are inclusive, and the first button is tested before the second.
        if (sx >= firstButtonX && sx <= firstButtonX + buttonWidth && sy >= firstButtonY && sy <= firstButtonY + buttonHeight) {
            pressedButton = 0;
            return;
        }
        if (sx >= secondButtonX && sx <= secondButtonX + buttonWidth && sy >= secondButtonY && sy <= secondButtonY + buttonHeight) {
            pressedButton = 1;
        }
    }

    public final void touchUp(int sx, int sy) {
        if (!visible) return;
        if (showTime < 0.2f) return;

        // Releasing off the pressed button, or on the other button, closes nothing; pressedButton
        // is cleared afterwards in every case, which cancels the press.
        if (pressedButton != -1) {
            int pressedIndex = -1;
            if (sx >= firstButtonX && sx <= firstButtonX + buttonWidth && sy >= firstButtonY && sy <= firstButtonY + buttonHeight) {
                pressedIndex = 0;
            } else if (sx >= secondButtonX && sx <= secondButtonX + buttonWidth && sy >= secondButtonY && sy <= secondButtonY + buttonHeight) {
                pressedIndex = 1;
            }
            // Release over the same button that was pressed; button 0 confirms
            if (pressedIndex == pressedButton) {
                // Releasing on button 1 hides the dialog without running the callback.
                if (pressedIndex == 0 && this.onConfirm != null) {
                    this.onConfirm.run();
                }
                this.visible = false;
                SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            }
        }
        pressedButton = -1;
    }

    public final void tick(float delta) {
        if (!visible) return;
        // Time accumulates only while the dialog is shown.
        showTime += delta;
    }
}
