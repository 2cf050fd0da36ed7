/*
 * A modal dialog for choosing a color by dragging on a saturation/lightness square and a hue
 * strip, or by typing or pasting hex digits. Dragging writes the hex text from the HSL values.
 * Typing, pasting or deleting parses the text back into HSL, so the two inputs stay in sync.
 * render lays out and draws everything each frame and stores the rectangles of the picker, slider,
 * field and buttons in public fields, which the touch handlers then hit-test. Closing through
 * Escape, Cancel, Enter or OK clears active, hides the on-screen keyboard, restores
 * previousProcessor if this dialog is still the input processor, and calls the listener.
 */
package app.colorpicker;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import com.badlogic.gdx.math.MathUtils;
import app.core.ScenarioHost;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import app.util.MathUtil;
import app.util.LayoutUtil;
import app.war.Ui;
import app.war.UiTask;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import game.country.LanguageManager;

/**
 * A color picker dialog that combines an HSL picker area
 * with a hex text input field.
 */
public final class ColorPickerDialog extends InputAdapter {

    /**
     * Callback for closing the dialog: onConfirm gets the final text padded to seven characters,
     * as built in confirm, and onCancel is called on Escape or Cancel.
     */
    public interface Listener2 {
        void onConfirm(String hex);
        void onCancel();
    }

    /**
     * Gate for every input handler, updateTimers and render; while false they return false or do
     * nothing.
     */
    public boolean active = false;
    public String title = "";

    public boolean originTop = true; // UI is top-left anchored

    // Hex text field state
    public String hexText = "";
    /**
     * Hex field rectangle, recomputed by render each frame and read by touchDown, so hit tests use
     * the layout of the last drawn frame.
     */
    public int hexFieldX, hexFieldY, hexFieldWidth, hexFieldHeight;
    public boolean okPressed = false;
    public boolean cancelPressed = false;
    public int okX, okY, okWidth, okHeight;
    public int cancelX, cancelY, cancelWidth, cancelHeight;
    /**
     * Seconds since the last edit; render shows the text cursor during the first half of each
     * second, so resetting it to zero makes the cursor appear at once.
     */
    public float blinkTimer = 0f;
    /**
     * Seconds since show; render turns it into a 0..1 fade over the first 0.2 seconds.
     */
    public float fadeTime = 0f;

    // Backspace key repeat state
    public boolean backspaceHeld = false;
    /**
     * Time the Backspace key has been held, advanced by updateTimers while backspaceHeld is true.
     */
    public float backspaceTimer = 0f;
    /**
     * Processor put back when the dialog closes, but only if this dialog is the current input
     * processor at that moment.
     */
    public InputProcessor previousProcessor;
    public Listener2 listener;
    /**
     * Select-all state set by Ctrl+A or Ctrl+Backspace: the next digit, paste or backspace first
     * resets the text to "#", and render hides the cursor meanwhile.
     */
    public boolean replaceMode = false;
    /**
     * Dialog rectangle after the fade-in scale; render overwrites it each frame.
     */
    public int dialogX, dialogY, dialogWidth, dialogHeight;
    /**
     * Reused scratch color for tinted text and buttons, so render needs no new Color objects for
     * them.
     */
    public final Color tint = new Color();

    public Color previewColor = new Color();

    /**
     * Current color in HSL, each in 0..1, with hue 0 at the top of the slider.
     */
    public float hue = 0f, saturation = 1f, lightness = 0.5f;
    public int pickerX, pickerY, pickerWidth, pickerHeight;
    public int hueX, hueY, hueWidth, hueHeight;
    /**
     * Set by touchDown on the square or the strip and cleared by touchUp; touchDragged only moves
     * a cursor while one of them is set.
     */
    public boolean draggingSaturationLightness = false;
    public boolean draggingHue = false;

    public final boolean isActive() {
        return active;
    }

    /**
     * Opens the dialog with the given color: a null value becomes white and a '#' is added when
     * missing. If the text cannot be parsed, the HSL values come from white. All press, drag,
     * select and repeat flags are reset so no state from an earlier session carries over.
     */
    public final void show(String title, String currentHex, Listener2 listener) {
        this.title = title;
        if (currentHex == null) {
            currentHex = "#FFFFFF";
        }
        if (!currentHex.startsWith("#")) {
            currentHex = "#" + currentHex;
        }
        this.hexText = currentHex;
        this.listener = listener;
        this.active = true;
        this.fadeTime = 0f;
        this.okPressed = false;
        this.cancelPressed = false;
        this.replaceMode = false;
        this.draggingSaturationLightness = false;
        this.draggingHue = false;
        this.backspaceHeld = false;

        Color c = Color.WHITE;
        try {
            c = Color.valueOf(currentHex.replace("#", ""));
        } catch (Exception ignored) {
        }
        // Seeds the picker cursors from the starting color, e.g. "#0000FF" gives hue 4/6 ≈ 0.667,
        // saturation 1 and lightness 0.5.
        float[] hsl = colorToHsl(c);
        this.hue = hsl[0];
        this.saturation = hsl[1];
        this.lightness = hsl[2];

        ScenarioHost.log.postRunnable(new UiTask(5, this));

        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
    }

    /**
     * Called once per frame with the frame time; it does nothing while the dialog is closed.
     */
    public final void updateTimers(float deltaTime) {
        if (!active) {
            return;
        }

        fadeTime += deltaTime;
        blinkTimer += deltaTime;

        if (backspaceHeld) {
            // Auto-repeat for a held Backspace: the first repeat fires once the timer passes 0.4
            // s. Subtracting 0.04 then leaves it just under the threshold, so later deletes come
            // every 0.04 s while the key stays down.
            backspaceTimer += deltaTime;
            // Repeat at interval after initial delay
            if (backspaceTimer > 0.4f) {
                backspaceTimer -= 0.04f; // ~25 times per second repeat
                backspace();
            }
        }
    }

    /**
     * Converts a pointer position inside the square or strip into HSL and rewrites the hex text.
     * Example: a 220-wide square with x = pickerX + 55 gives saturation 0.25. A y at the top edge
     * gives lightness 1, because y grows downward.
     */
    public final void updateFromPointer(int x, int y) {
        if (draggingSaturationLightness) {
            float sat = (float) (x - this.pickerX) / this.pickerWidth;
            float light = (float) (y - this.pickerY) / this.pickerHeight;
            this.saturation = MathUtils.clamp(sat, 0.0f, 1.0f);
            this.lightness = 1.0f - MathUtils.clamp(light, 0.0f, 1.0f);
        } else if (draggingHue) {
            this.hue = (float) (y - this.hueY) / this.hueHeight;
            this.hue = MathUtils.clamp(this.hue, 0.0f, 1.0f);
        }

        // Hue 0, saturation 1 and lightness 0.5 give red; the channels are scaled by 255 and
        // truncated, giving "#FF0000".
        Color c = hslToColor(this.hue, this.saturation, this.lightness, 1.0f);
        this.hexText = String.format("#%02X%02X%02X", (int) (c.r * 255), (int) (c.g * 255), (int) (c.b * 255));

        // Dragging ends any select-all and restarts the cursor blink so the new text shows with a
        // visible cursor.
        this.replaceMode = false;
        this.blinkTimer = 0f;
    }

    /**
     * Syncs the cursors to the typed text. If the text cannot be parsed, such as while it is still
     * being typed, the exception is swallowed and the previous HSL values stay.
     */
    public final void parseHexText() {
        try {
            Color c = Color.valueOf(hexText.replace("#", ""));
            float[] hsl = colorToHsl(c);
            this.hue = hsl[0];
            this.saturation = hsl[1];
            this.lightness = hsl[2];
        } catch (Exception ignored) {
        }
    }

    @Override
    public final boolean keyDown(int keycode) {
        if (!active) {
            return false;
        }

        // Ctrl detection for the select-all and paste shortcuts
        boolean ctrlPressed = ScenarioHost.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                || ScenarioHost.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);

        // Ctrl+Backspace clears the whole field in one step through replaceMode; plain Backspace
        // deletes one character and arms the auto-repeat that updateTimers drives until keyUp.
        if (keycode == Input.Keys.DEL) {
            if (ctrlPressed) {
                replaceMode = true;
                backspace();
            } else {
                backspaceHeld = true;
                backspaceTimer = 0f;
                backspace();
            }
        } else if (keycode == Input.Keys.ENTER) {
            confirm();
        } else if (keycode == Input.Keys.ESCAPE) {
            // Escape cancels. Here the text is neither checked nor sent, only onCancel is called.
            active = false;
            ScenarioHost.input.setOnscreenKeyboardVisible(false); // Dismiss Android keyboard
            if (ScenarioHost.input.getInputProcessor() == this) {
                ScenarioHost.input.setInputProcessor(previousProcessor);
            }
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            if (listener != null) {
                listener.onCancel();
            }
        } else if (ctrlPressed && keycode == Input.Keys.A) {
            replaceMode = true;
            blinkTimer = 0f;
        } else if (ctrlPressed && keycode == Input.Keys.V) {
            // Paste keeps only hex digits, uppercases them and stops adding once the text reaches
            // seven characters, '#' included. Example: "#1a2b3c" becomes "#1A2B3C", since the
            // pasted '#' is not a hex digit. With select-all active, the old text is replaced
            // instead of appended to.
            String rawClipboard = ScenarioHost.log.getClipboard().getContents();
            if (rawClipboard != null) {
                if (replaceMode) {
                    hexText = "#";
                    replaceMode = false;
                }
                for (char cc : rawClipboard.toCharArray()) {
                    if (hexText.length() < 7
                            && ((cc >= '0' && cc <= '9') || (cc >= 'a' && cc <= 'f') || (cc >= 'A' && cc <= 'F'))) {
                        hexText += String.valueOf(cc).toUpperCase();
                    }
                }
            }
            blinkTimer = 0f;
            parseHexText();
        }
        return true;
    }

    @Override
    public final boolean keyTyped(char character) {
        if (!active) {
            return false;
        }

        // Typed characters are ignored while Ctrl is held
        if (ScenarioHost.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                || ScenarioHost.input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) {
            // Returning false leaves the character unhandled, so Ctrl+A and Ctrl+V do not also
            // insert 'a' or 'v' as text.
            return false;
        }

        // Allowed Hex characters: 0-9, a-f, A-F
        if ((character >= '0' && character <= '9') || (character >= 'a' && character <= 'f')
                || (character >= 'A' && character <= 'F')) {
            if (replaceMode) {
                hexText = "#";
                replaceMode = false;
            }
            // The seven-character cap is "#" plus six hex digits; extra digits are dropped without
            // a sound.
            if (hexText.length() < 7) {
                hexText += String.valueOf(character).toUpperCase();
                blinkTimer = 0f;
            }
        }
        // Runs for every typed character, including rejected ones, so the cursors always reflect
        // the current text.
        parseHexText();
        return true;
    }

    @Override
    public final boolean keyUp(int keycode) {
        if (!active) {
            return false;
        }
        if (keycode == Input.Keys.DEL) {
            backspaceHeld = false;
        }
        return true;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        return true;
    }

    /**
     * Deletes the last character but never the leading '#', because the length must be above 1.
     * With select-all active it clears to "#" instead, and a click plays only when something
     * changed.
     */
    public final void backspace() {
        SoundManager.SoundType click = SoundManager.SoundType.BUTTON_CLICK;

        if (replaceMode) {
            hexText = "#";
            replaceMode = false;
            blinkTimer = 0f;
            SoundManager.getInstance().play(click);
        } else if (hexText.length() > 1) {
            hexText = hexText.substring(0, hexText.length() - 1);
            blinkTimer = 0f;
            SoundManager.getInstance().play(click);
        }
        parseHexText();
    }

    /**
     * Draws the whole dialog and also computes the layout that the touch handlers use, so hit
     * tests are only right after at least one render. Every drawn alpha is multiplied by fT, so
     * the dialog fades in together with a scale from 0.85 to 1.
     */
    public final void render(SpriteBatch batchIn) {
        if (!active) {
            return;
        }

        this.originTop = true;
        int sw = ScenarioHost.graphics.getWidth();
        int sh = ScenarioHost.graphics.getHeight();
        // Example: after 0.1 s, fT is 0.5, the backdrop alpha is 0.3 and the dialog scale is
        // 0.925.
        float fT = Math.min(1f, fadeTime / 0.2f);

        // Dim background
        batchIn.setColor(0f, 0f, 0f, 0.6f * fT);
        ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, 0, 0, sw, sh);

        dialogWidth = MathUtil.fitWidth(40, sw, Ui.dp(360));
        int baseDialogHeight = Ui.dp(325);
        float scale = 0.85f + (0.15f * fT);
        int sDialogWidth = (int) (dialogWidth * scale);
        int sDialogHeight = (int) (baseDialogHeight * scale);
        dialogX = (sw - sDialogWidth) / 2;
        dialogY = (sh - sDialogHeight) / 2;
        // The stored size is the scaled one, so the OK and Cancel rectangles slide with the
        // fade-in animation.
        dialogWidth = sDialogWidth;
        dialogHeight = sDialogHeight;

        batchIn.setColor(1f, 1f, 1f, fT);
        Ui.drawPanel(batchIn, dialogX, dialogY, dialogWidth, dialogHeight);

        // Title
        int ty = dialogY + Ui.dp(22);
        Ui.titleFont.getData().setScale(0.95f, 0.95f);
        Ui.layout.setText(Ui.titleFont, title);
        int tx = LayoutUtil.center(dialogWidth, (int) Ui.layout.width, 2,
                dialogX);
        tint.set(Ui.titleColor.r, Ui.titleColor.g, Ui.titleColor.b, fT);
        Ui.drawTitleText(batchIn, title, tx, ty, tint);

        // --- Color Picker Area ---
        pickerWidth = Ui.dp(220);
        pickerHeight = Ui.dp(140);
        hueWidth = Ui.dp(24);
        hueHeight = pickerHeight;

        int totalPickerW = pickerWidth + Ui.dp(15) + hueWidth;
        pickerX = LayoutUtil.center(dialogWidth, totalPickerW, 2,
                dialogX);
        pickerY = ty + Ui.dp(15);

        hueX = pickerX + pickerWidth + Ui.dp(15);
        hueY = pickerY;

        // Draw Saturation/Lightness Canvas
        int gridRes = 25;
        float dw = (float) pickerWidth / gridRes;
        float dh = (float) pickerHeight / (gridRes - 5);
        for (int sx = 0; sx < gridRes; sx++) {
            for (int sy = 0; sy < (gridRes - 5); sy++) {
                float satSample = (float) sx / (gridRes - 1);
                float lightSample = 1.0f - ((float) sy / ((gridRes - 5) - 1));
                batchIn.setColor(hslToColor(hue, satSample, lightSample, fT));
                // Each cell's width is the difference of two truncated edges, so neighbouring
                // cells share an edge and leave no gaps when the size does not divide evenly.
                ImageManager.getImage(GameImages.pixel).drawScaled(batchIn,
                        pickerX + (int) (sx * dw), pickerY + (int) (sy * dh), (int) ((sx + 1) * dw) - (int) (sx * dw),
                        (int) ((sy + 1) * dh) - (int) (sy * dh));
            }
        }
        batchIn.setColor(Color.WHITE);
        Ui.drawBorder(pickerX, pickerY, pickerWidth, pickerHeight,
                Ui.dp(2), Ui.borderColor, batchIn);

        // Draw Hue Slider
        float hh = (float) hueHeight / 24;
        for (int hy = 0; hy < 24; hy++) {
            float hueVal = (float) hy / (24 - 1);
            batchIn.setColor(hslToColor(hueVal, 1.0f, 0.5f, fT));
            ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, hueX, hueY + (int) (hy * hh), hueWidth,
                    (int) ((hy + 1) * hh) - (int) (hy * hh));
        }
        batchIn.setColor(Color.WHITE);
        Ui.drawBorder(hueX, hueY, hueWidth, hueHeight, Ui.dp(2), Ui.borderColor,
                batchIn);

        // --- Draw Cursors ---
        int cursorSlX = pickerX + (int) (saturation * pickerWidth);
        int cursorSlY = pickerY + (int) ((1f - lightness) * pickerHeight);
        batchIn.setColor(Color.BLACK);
        ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, cursorSlX - Ui.dp(5), cursorSlY,
                Ui.dp(11), Ui.dp(1));
        ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, cursorSlX, cursorSlY - Ui.dp(5),
                Ui.dp(1), Ui.dp(11));
        batchIn.setColor(Color.WHITE);
        ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, cursorSlX - Ui.dp(4), cursorSlY,
                Ui.dp(9), Ui.dp(1));
        ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, cursorSlX, cursorSlY - Ui.dp(4),
                Ui.dp(1), Ui.dp(9));

        // The hue marker is a white bar inside a black bar, both a little wider than the strip.
        int cursorHY = hueY + (int) (hue * hueHeight);
        batchIn.setColor(Color.BLACK);
        ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, hueX - Ui.dp(2), cursorHY - Ui.dp(2),
                hueWidth + Ui.dp(4), Ui.dp(5));
        batchIn.setColor(Color.WHITE);
        ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, hueX - Ui.dp(1), cursorHY - Ui.dp(1),
                hueWidth + Ui.dp(2), Ui.dp(3));
        batchIn.setColor(Color.WHITE);

        // --- Hex Text Input area ---
        hexFieldY = pickerY + pickerHeight + Ui.dp(15);
        int previewBoxWidth = Ui.dp(45);
        int previewBoxHeight = Ui.dp(36);
        // The field takes the width left after the preview box and its 15 dp gap.
        int availWidth = MathUtil.spaceLeft(60, dialogWidth,
                previewBoxWidth) - Ui.dp(15);
        hexFieldWidth = availWidth;
        hexFieldHeight = Ui.dp(36);
        hexFieldX = dialogX + Ui.dp(30);

        // Draw preview box next to Hex field
        int previewX = hexFieldX + hexFieldWidth + Ui.dp(15);
        int previewY = LayoutUtil.center(hexFieldHeight, previewBoxHeight,
                2, hexFieldY);

        batchIn.setColor(0f, 0f, 0f, fT * 0.4f);
        ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, hexFieldX, hexFieldY, hexFieldWidth, hexFieldHeight);

        batchIn.setColor(Ui.accentColor.r, Ui.accentColor.g, Ui.accentColor.b, fT);
        ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, hexFieldX, hexFieldY + hexFieldHeight - Ui.dp(2),
                hexFieldWidth, Ui.dp(2));

        // Draw actual color rectangle
        try {
            previewColor = Color.valueOf(hexText.replace("#", ""));
        } catch (Exception e) {
            previewColor = Color.GRAY;
        }
        batchIn.setColor(previewColor.r, previewColor.g, previewColor.b, fT);
        ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, previewX, previewY, previewBoxWidth,
                previewBoxHeight);
        Ui.drawBorder(previewX, previewY, previewBoxWidth,
                previewBoxHeight, Ui.dp(2), Ui.borderColor, batchIn);

        Ui.textFont.getData().setScale(0.9f, 0.9f);
        tint.set(1f, 1f, 1f, fT);
        Ui.drawText(batchIn, hexText, hexFieldX + Ui.dp(10),
                LayoutUtil.center(hexFieldHeight, (int) Ui.layout.height, 2,
                        hexFieldY),
                tint);

        // Blinking cursor
        if ((int) (blinkTimer * 2) % 2 == 0 && !replaceMode) {
            Ui.layout.setText(Ui.textFont, hexText);
            int cursorX = hexFieldX + Ui.dp(12) + (hexText.isEmpty() ? 0 : (int) Ui.layout.width);
            batchIn.setColor(1f, 1f, 1f, fT);
            ImageManager.getImage(GameImages.pixel).drawScaled(batchIn, cursorX, hexFieldY + Ui.dp(8),
                    Ui.dp(2), hexFieldHeight - Ui.dp(16));
        }

        // --- OK / Cancel Buttons ---
        int btnW = Ui.dp(120);
        int btnH = Ui.dp(36);
        cancelWidth = btnW;
        cancelHeight = btnH;
        cancelX = dialogX + (dialogWidth / 2) - cancelWidth - Ui.dp(10);
        cancelY = dialogY + dialogHeight - cancelHeight - Ui.dp(15);

        okWidth = btnW;
        okHeight = btnH;
        okX = dialogX + (dialogWidth / 2) + Ui.dp(10);
        okY = dialogY + dialogHeight - okHeight - Ui.dp(15);

        // A pressed button is drawn shifted by 2, and its label gets the same offset below.
        int cs = cancelPressed ? 2 : 0;
        int os = okPressed ? 2 : 0;

        tint.set(0.3f, 0.3f, 0.3f, fT);
        Ui.drawButton(cancelX, cancelY, cancelWidth, cancelHeight,
                cs, tint, batchIn);
        tint.set(0.2f, 0.4f, 0.2f, fT);
        Ui.drawButton(okX, okY, okWidth, okHeight, os,
                tint, batchIn);

        // Falls back to English labels when no translation is found.
        String cancelStr = LanguageManager.getString("menu_cancel") != null
                ? LanguageManager.getString("menu_cancel")
                : "Cancel";
        String okStr = LanguageManager.getString("menu_ok") != null
                ? LanguageManager.getString("menu_ok")
                : "OK";

        // Center the labels in the buttons, offset while pressed
        Ui.layout.setText(Ui.textFont, cancelStr);
        tint.set(1f, 1f, 1f, fT);
        Ui.drawLabel(batchIn, cancelStr,
                MathUtil.centerWithOffset(cancelWidth, (int) Ui.layout.width, 2,
                        cancelX, cs),
                MathUtil.centerWithOffset(cancelHeight, (int) Ui.layout.height, 2,
                        cancelY, cs),
                tint);

        Ui.layout.setText(Ui.textFont, okStr);
        tint.set(1f, 1f, 1f, fT);
        Ui.drawLabel(batchIn, okStr, MathUtil.centerWithOffset(okWidth, (int) Ui.layout.width,
                2, okX, os),
                MathUtil.centerWithOffset(okHeight, (int) Ui.layout.height, 2,
                        okY, os),
                tint);

        batchIn.setColor(Color.WHITE);
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!active) {
            return false;
        }

        // render always sets originTop, so after a frame appY equals screenY; the flip is used
        // only when originTop is false.
        int appY = originTop ? screenY : ScenarioHost.graphics.getHeight() - screenY;

        if (screenX >= cancelX && screenX <= cancelX + cancelWidth && appY >= cancelY && appY <= cancelY + cancelHeight) {
            cancelPressed = true;
            return true;
        }
        if (screenX >= okX && screenX <= okX + okWidth && appY >= okY && appY <= okY + okHeight) {
            okPressed = true;
            return true;
        }

        // Saturation/lightness area and hue slider
        if (screenX >= pickerX && screenX < pickerX + pickerWidth && appY >= pickerY && appY < pickerY + pickerHeight) {
            ScenarioHost.input.setOnscreenKeyboardVisible(false);
            draggingSaturationLightness = true;
            updateFromPointer(screenX, appY);
            return true;
        }
        if (screenX >= hueX && screenX < hueX + hueWidth && appY >= hueY && appY < hueY + hueHeight) {
            ScenarioHost.input.setOnscreenKeyboardVisible(false);
            draggingHue = true;
            updateFromPointer(screenX, appY);
            return true;
        }

        // Text field interaction
        if (screenX >= hexFieldX && screenX <= hexFieldX + hexFieldWidth && appY >= hexFieldY
                && appY <= hexFieldY + hexFieldHeight) {
            // Tapping the field only shows the on-screen keyboard; typed characters then come
            // through keyTyped.
            ScenarioHost.input.setOnscreenKeyboardVisible(true);
        }
        return true;
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!active) {
            return false;
        }
        if (draggingSaturationLightness || draggingHue) {
            int appY = originTop ? screenY : ScenarioHost.graphics.getHeight() - screenY;
            updateFromPointer(screenX, appY);
        }
        return true;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!active) {
            return false;
        }

        int appY = originTop ? screenY : ScenarioHost.graphics.getHeight() - screenY;
        draggingSaturationLightness = false;
        draggingHue = false;

        if (cancelPressed && screenX >= cancelX && screenX <= cancelX + cancelWidth && appY >= cancelY
                && appY <= cancelY + cancelHeight) {
            active = false;
            ScenarioHost.input.setOnscreenKeyboardVisible(false);
            if (ScenarioHost.input.getInputProcessor() == this) {
                ScenarioHost.input.setInputProcessor(previousProcessor);
            }
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            if (listener != null) {
                listener.onCancel();
            }
            cancelPressed = false;
            return true;
        }
        if (okPressed && screenX >= okX && screenX <= okX + okWidth && appY >= okY && appY <= okY + okHeight) {
            confirm();
            okPressed = false;
            return true;
        }

        cancelPressed = false;
        okPressed = false;
        return true;
    }

    /**
     * Closes the dialog and reports the text, padded with trailing zeros to seven characters.
     * Example: "#1A2" becomes "#1A2000" and "#" becomes "#000000".
     */
    public final void confirm() {
        active = false;
        ScenarioHost.input.setOnscreenKeyboardVisible(false); // Dismiss Android keyboard
        if (ScenarioHost.input.getInputProcessor() == this) {
            ScenarioHost.input.setInputProcessor(previousProcessor);
        }
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        if (listener != null) {
            String finalHex = hexText;
            if (!finalHex.startsWith("#")) {
                finalHex = "#" + finalHex;
            }
            while (finalHex.length() < 7) {
                finalHex += "0";
            }
            listener.onConfirm(finalHex);
        }
    }

    /**
     * Standard HSL to RGB conversion: q and p are the upper and lower channel bounds for the
     * lightness. Each channel samples hueToChannel at a hue shifted by a third of the circle. Zero
     * saturation gives a gray equal to the lightness.
     */
    public static Color hslToColor(float h, float s, float l, float a) {
        float r, g, b;
        if (s == 0f) {
            r = g = b = l;
        } else {
            float q = l < 0.5f ? l * (1f + s) : l + s - l * s;
            float p = 2f * l - q;
            r = hueToChannel(p, q, h + 0.33333334f);
            g = hueToChannel(p, q, h);
            b = hueToChannel(p, q, h - 0.33333334f);
        }
        return new Color(r, g, b, a);
    }

    /**
     * Wraps t by one turn when it falls below 0 or above 1, which covers the ±1/3 shifts for hue
     * in 0..1. It then reads a piecewise linear ramp: rising from p to q over the first sixth,
     * flat at q until one half, falling back to p by two thirds, and p after that.
     */
    public static float hueToChannel(float p, float q, float t) {
        if (t < 0) {
            t += 1f;
        }
        if (t > 1) {
            t -= 1f;
        }
        if (t < 1f / 6f) {
            return p + (q - p) * 6f * t;
        }
        if (t < 1f / 2f) {
            return q;
        }
        if (t < 2f / 3f) {
            return p + (q - p) * (2f / 3f - t) * 6f;
        }
        return p;
    }

    /**
     * Inverse of hslToColor, with hue in sixths of the circle divided by 6. Example: pure red
     * gives lightness 0.5, saturation 1 and hue 0. Grays, where max equals min, get hue and
     * saturation 0.
     */
    public static float[] colorToHsl(Color c) {
        float r = c.r;
        float g = c.g;
        float b = c.b;
        float maxV = Math.max(r, Math.max(g, b));
        float minV = Math.min(r, Math.min(g, b));
        float h = 0f, s, l;
        l = (maxV + minV) / 2f;
        if (maxV == minV) {
            h = s = 0f;
        } else {
            float d = maxV - minV;
            s = l > 0.5f ? d / (2f - maxV - minV) : d / (maxV + minV);
            if (maxV == r) {
                // Adding 6 when g < b keeps hues in the red sector from going negative before the
                // divide by 6.
                h = (g - b) / d + (g < b ? 6f : 0f);
            } else if (maxV == g) {
                h = (b - r) / d + 2f;
            } else if (maxV == b) {
                h = (r - g) / d + 4f;
            }
            h /= 6f;
        }
        return new float[] { h, s, l };
    }
}
