/*
 * A modal yes/no dialog that dims the screen, fades and grows a panel in, and reports the user's
 * choice to a ConfirmListener. show resets the state, then update advances animTime and draw lays
 * out and paints the panel each frame. draw also stores the panel and button rectangles in public
 * fields, which touchDown and touchUp then hit-test. Enter, Escape, or a press and release on the
 * same button closes the dialog. Closing hands input back to previousInput, plays a click and
 * calls onConfirm or onCancel.
 */
package app.colorpicker;

import app.audio.SoundManager;
import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.war.Ui;
import app.war.UiTask;
import app.util.MathUtil;
import game.country.LanguageManager;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class ConfirmDialog extends InputAdapter {

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

    public boolean active = false;
    public String title = "";
    public String message = "";
    public ConfirmListener listener;
    /**
     * Nothing in this class assigns this field, so whoever routes input to the dialog must set it.
     * It is restored on close only while this dialog is still the current processor.
     */
    public InputProcessor previousInput;

    /**
     * These are rewritten by draw every frame and hold the scaled, animated size, not the target
     * size. Until the first draw they are all zero, so no button can be hit.
     */
    public int panelX, panelY, panelW, panelH;
    public int okX, okY, okW, okH;
    public int cancelX, cancelY, cancelW, cancelH;

    /**
     * A press only arms a button; the action fires in touchUp when the release lands on the same
     * armed button.
     */
    public boolean okPressed = false;
    public boolean cancelPressed = false;

    public float animTime = 0f;
    /**
     * Time for the fade and scale-in to reach full size. For example, at animTime 0.1 progress is
     * 0.5, so the backdrop alpha is 0.3 and the panel scale is 0.925.
     */
    private static final float ANIM_DURATION = 0.2f;

    public final Color tmpColor = new Color();

    @Override
    public boolean keyDown(int keycode) {
        // Returning false while hidden lets the event fall through to other processors.
        if (!active) return false;

        // Enter
        if (keycode == 66) {
            // active is cleared before the listener runs, so a listener that calls show again
            // leaves the dialog open with its new content.
            active = false;
            // The processor is only put back if no one else has replaced this dialog in the
            // meantime.
            if (ScenarioHost.input.getInputProcessor() == this) {
                ScenarioHost.input.setInputProcessor(previousInput);
            }
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            if (listener != null) {
                listener.onConfirm();
            }
            return true;
        }

        // Escape
        if (keycode == 111) {
            active = false;
            if (ScenarioHost.input.getInputProcessor() == this) {
                ScenarioHost.input.setInputProcessor(previousInput);
            }
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            if (listener != null) {
                listener.onCancel();
            }
            return true;
        }

        // Every other key is swallowed while the dialog is open, which keeps it modal.
        return true;
    }

    /**
     * Clears the press flags and animTime so each showing starts faded out with no stale button
     * press. previousInput is left untouched here.
     */
    public void show(String title, String message, ConfirmListener listener) {
        this.title = title;
        this.message = message;
        this.listener = listener;
        this.active = true;
        this.animTime = 0;
        this.okPressed = false;
        this.cancelPressed = false;
        ScenarioHost.log.postRunnable(new UiTask(6, this));
        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
    }

    public void update(float delta) {
        if (!active) return;
        animTime += delta;
    }

    public void draw(SpriteBatch batch) {
        if (!active) return;
        int screenWidth = ScenarioHost.graphics.getWidth();
        int screenHeight = ScenarioHost.graphics.getHeight();
        // progress is clamped to 1, so after 0.2 seconds the dialog stays fully opaque and full
        // size.
        float progress = Math.min(1f, animTime / ANIM_DURATION);

        batch.setColor(0, 0, 0, 0.6f * progress);
        ImageEntry pixel = ImageManager.getImage(GameImages.pixel);
        pixel.drawScaled(batch, 0, 0, screenWidth, screenHeight);

        // The target width is computed first and then scaled. For example, with a target of 400 at
        // progress 0.5 the width is 370, and on a 1000-pixel-wide screen panelX is (1000 - 370) /
        // 2 = 315. The panel therefore grows around the screen center.
        panelW = MathUtil.fitWidth(40, screenWidth, Ui.dp(500));
        panelH = Ui.dp(200);
        float scale = 0.85f + 0.15f * progress;
        int animW = (int)(panelW * scale);
        int animH = (int)(panelH * scale);
        panelX = (screenWidth - animW) / 2;
        panelY = (screenHeight - animH) / 2;
        // The scaled size is written back so the hit tests in touchUp and touchDown match the
        // panel as drawn.
        panelW = animW;
        panelH = animH;

        batch.setColor(1, 1, 1, progress);
        Ui.drawPanel(batch, panelX, panelY, panelW, panelH);

        // tmpColor is not reset before the message, so the message is also drawn in the title
        // color at the current alpha.
        tmpColor.set(Ui.titleColor.r, Ui.titleColor.g, Ui.titleColor.b, progress);
        Ui.drawCenteredText(batch, title, panelX + panelW / 2, panelY + Ui.dp(25), tmpColor);

        cancelW = Ui.dp(120);
        cancelH = Ui.dp(40);
        // Cancel sits left of the center line and OK right of it, with a 10dp gap on each side.
        // Both buttons sit 20dp above the panel's bottom edge.
        cancelX = panelX + panelW / 2 - cancelW - Ui.dp(10);
        cancelY = panelY + panelH - cancelH - Ui.dp(20);

        okW = Ui.dp(120);
        okH = Ui.dp(40);
        okX = panelX + panelW / 2 + Ui.dp(10);
        okY = panelY + panelH - okH - Ui.dp(20);

        // The message area runs from 45dp below the panel top down to the top of the buttons.
        int msgTop = panelY + Ui.dp(45);
        int msgBottom = cancelY;
        int msgH = msgBottom - msgTop;

        if (message != null && !message.isEmpty()) {
            Ui.font.getData().setScale(1f, 1f);
            GlyphLayout layout = Ui.layout;
            // The text wraps at panelW minus 40dp with centered alignment (halign 1), which leaves
            // the same 20dp margin used for the x position below.
            layout.setText(Ui.font, message, tmpColor, panelW - Ui.dp(40), 1, true);
            // The text is centered vertically in the message area. For example, with msgH 100 and
            // a layout height of 40 it starts 30 below msgTop. Text taller than the area is
            // clamped to start at msgTop.
            int textY = msgTop + Math.max(0, (msgH - (int)layout.height) / 2);
            Ui.drawLayout(batch, layout, panelX + Ui.dp(20), textY, tmpColor);
        }

        // A pressed button passes state 2 and an idle one 0, to both drawButton and alignCenter,
        // so the label follows the button's pressed look.
        int cancelSt = cancelPressed ? 2 : 0;
        int okSt = okPressed ? 2 : 0;

        tmpColor.set(0.3f, 0.3f, 0.3f, progress);
        Ui.drawButton(cancelX, cancelY, cancelW, cancelH, cancelSt, tmpColor, batch);
        tmpColor.set(0.2f, 0.4f, 0.2f, progress);
        Ui.drawButton(okX, okY, okW, okH, okSt, tmpColor, batch);

        // The literal English label is used when no translation is found.
        String cancelText = LanguageManager.getString("menu_cancel") != null 
                ? LanguageManager.getString("menu_cancel") : "Cancel";
        String okText = LanguageManager.getString("menu_ok") != null 
                ? LanguageManager.getString("menu_ok") : "OK";

        // The shared layout is measured again for each label, so width and height must be read
        // right after each setText.
        GlyphLayout gl = Ui.layout;
        gl.setText(Ui.font, cancelText);
        tmpColor.set(1, 1, 1, progress);
        Ui.drawText(batch, cancelText,
                MathUtil.alignCenter(cancelW, (int)gl.width, 2, cancelX, cancelSt),
                MathUtil.alignCenter(cancelH, (int)gl.height, 2, cancelY, cancelSt), tmpColor);

        gl.setText(Ui.font, okText);
        tmpColor.set(1, 1, 1, progress);
        Ui.drawText(batch, okText,
                MathUtil.alignCenter(okW, (int)gl.width, 2, okX, okSt),
                MathUtil.alignCenter(okH, (int)gl.height, 2, okY, okSt), tmpColor);

        // Restores the batch tint so later drawing is not faded by this dialog's alpha.
        batch.setColor(Color.WHITE);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!active) return false;
        // The bounds are inclusive on all four edges. Touches outside both buttons are still
        // consumed at the end.
        if (screenX >= cancelX && screenX <= cancelX + cancelW
                && screenY >= cancelY && screenY <= cancelY + cancelH) {
            cancelPressed = true;
            return true;
        }
        if (screenX >= okX && screenX <= okX + okW
                && screenY >= okY && screenY <= okY + okH) {
            okPressed = true;
            return true;
        }
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!active) return false;
        // Cancel fires only if it was also the button pressed in touchDown; a release that started
        // elsewhere does nothing.
        if (cancelPressed
                && screenX >= cancelX && screenX <= cancelX + cancelW
                && screenY >= cancelY && screenY <= cancelY + cancelH) {
            active = false;
            if (ScenarioHost.input.getInputProcessor() == this) {
                ScenarioHost.input.setInputProcessor(previousInput);
            }
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            if (listener != null) listener.onCancel();
            cancelPressed = false;
            okPressed = false;
            return true;
        }
        if (okPressed
                && screenX >= okX && screenX <= okX + okW
                && screenY >= okY && screenY <= okY + okH) {
            active = false;
            if (ScenarioHost.input.getInputProcessor() == this) {
                ScenarioHost.input.setInputProcessor(previousInput);
            }
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            if (listener != null) listener.onConfirm();
        }
        // Any other release clears both flags, so sliding off a button before lifting cancels that
        // press.
        cancelPressed = false;
        okPressed = false;
        return true;
    }
}
