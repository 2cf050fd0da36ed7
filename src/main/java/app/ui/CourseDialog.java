package app.ui;

import app.war.Ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * State of the modal confirm dialog that {@link GovernmentScreen} opens before a reform or a
 * revolution. The screen lays the box out and draws it; the rectangles it stores here are the ones
 * its touch and hover tests use. Button indices are 0 for confirm, 1 for cancel and -1 for none.
 */
public final class CourseDialog {

    /** What the confirm button starts: a reform or a revolution. */
    public enum DialogType {
        REFORM,
        REVOLUTION
    }

    public boolean active = false;
    public DialogType type = DialogType.REFORM;
    /** Runs when confirm is released on the confirm button. */
    public Runnable onConfirm;

    /**
     * Seconds since the dialog opened. It drives the fade and the open-scale, and presses are
     * ignored while it is below 0.3.
     */
    public float timer = 0.0f;
    public int pressedButton = -1;
    public int hoverButton = -1;

    // Box and button rectangles, as last drawn
    public int boxX, boxY, boxW, boxH;
    public int btnW, btnH;
    public int confirmX, confirmY;
    public int cancelX, cancelY;

    /** Scratch colour for the faded title and text tints. */
    public final Color tint = new Color();
    private final Color face = new Color();
    private final Color labelColor = new Color();

    /**
     * Draws one dialog button with its label centred. The confirm face is red for a revolution and
     * blue for a reform, cancel is grey; a hovered face is lighter and a pressed one sinks by the
     * press offset. alpha is the dialog's fade.
     */
    public final void drawButton(SpriteBatch batch, int x, int y, int w, int h, int index, String label, float alpha) {
        boolean pressed = pressedButton == index;
        boolean hovered = hoverButton == index && !pressed;
        if (index == 0) {
            if (type == DialogType.REVOLUTION) {
                face.set(0.75f, 0.15f, 0.15f, alpha);
            } else {
                face.set(0.2f, 0.45f, 0.8f, alpha);
            }
        } else {
            face.set(0.35f, 0.35f, 0.35f, alpha);
        }
        if (hovered) {
            face.r = Math.min(1.0f, face.r + 0.1f);
            face.g = Math.min(1.0f, face.g + 0.1f);
            face.b = Math.min(1.0f, face.b + 0.1f);
        }
        int press = pressed ? Ui.scale(2) : 0;
        Ui.drawButton(x, y, w, h, press, face, batch);
        if (label != null) {
            Ui.font.getData().setScale(1.0f, 1.0f);
            labelColor.set(1.0f, 1.0f, 1.0f, alpha);
            Ui.drawCenteredText(batch, label, x + w / 2 + press, y + h / 2 + press, labelColor);
        }
    }
}
