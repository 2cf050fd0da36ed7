package app.colorpicker;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.Platform;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import app.layout.ButtonLayout;
import app.util.MathUtil;
import app.util.LayoutUtil;
import app.war.Ui;
import app.war.UiTask;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

/**
 * Modal text input dialog.
 *
 * <p>Displays a title, a text field with a blinking cursor, and two buttons
 * (Cancel and OK). The user types characters via keyboard events, then taps OK
 * to confirm or Cancel to abort. When the entered text is numeric, the dialog
 * also shows four step buttons and a slider for changing the value.
 *
 * <p>On {@link #confirm} or cancellation the dialog hides the on-screen keyboard
 * and, if it is the current input processor, restores the previous one.
 */
public final class TextInputDialog extends InputAdapter
{

    /**
     * Callback notified when the user confirms or cancels the dialog.
     */
    public interface Callback
    {
        /**
         * Called when the user confirms the dialog.
         *
         * @param text the entered text
         */
        void onConfirm(String text);

        /**
         * Called when the user cancels the dialog.
         */
        void onCancel();
    }

    /** Whether the dialog is visible and accepting input. */
    public boolean active = false;
    /** Title displayed at the top of the dialog. */
    public String title = "";
    /** Current text content of the input field. */
    public String text = "";
    /** Hint text displayed when the field is empty. */
    public String hintText = "";
    /** Callback to notify on OK or Cancel. */
    public Callback callback;
    /** The input processor restored when the dialog closes. */
    public InputProcessor previousInputProcessor;

    // Layout (screen coords, y from bottom)
    /** Dialog position and size in screen coordinates. */
    public int dialogX, dialogY, dialogWidth, dialogHeight;
    /** OK button position and size. */
    public int okButtonX, okButtonY, okButtonWidth, okButtonHeight;
    /** Cancel button position and size. */
    public int cancelButtonX, cancelButtonY, cancelButtonWidth, cancelButtonHeight;
    /** Text input field position and size. */
    public int textFieldX, textFieldY, textFieldWidth, textFieldHeight;

    /** Whether touch Y coordinates already use a bottom origin; set once the dialog renders. */
    public boolean yOriginBottom = true;

    /** Whether the OK button is currently pressed (for visual feedback). */
    public boolean okPressed = false;
    /** Whether the Cancel button is currently pressed (for visual feedback). */
    public boolean cancelPressed = false;

    /** Whether the user is currently dragging the slider. */
    public boolean draggingSlider = false;
    /** Minimum value represented by the left side of the slider. */
    public double minValue = 0.0;
    /** Maximum value represented by the right side of the slider. */
    public double maxValue = 10.0;
    /** Latest X coordinate of the slider drag. */
    public int dragStartX = 0;

    /** -1 if no step button is hovered; 0..3 otherwise. */
    public int hoveredKey = -1;

    /** -1 if no step button is actively pressed; 0..3 otherwise. */
    public int pressedKey = -1;

    /** Slider dimensions. */
    public int sliderX, sliderY, sliderWidth, sliderHeight, keypadY;

    /** X-coordinates of the step buttons 0..3, filled in during rendering. */
    public final int[] keypadX = new int[4];

    /** Blinking cursor animation timer. */
    public float cursorBlinkTime = 0f;

    /** Time since the dialog was shown; drives the opening animation. */
    public float elapsedTime = 0f;

    /** Whether the backspace key is held (implements repeat). */
    public boolean backspaceHeld = false;
    /** Backspace repeat interval. */
    public float backspaceRepeatTime = 0f;

    /** 
     * True when the whole text is selected, meaning any typed
     * character should replace the whole thing instead of appending.
     */
    public boolean replaceOnType = false;

    /** Reusable color to avoid allocating one per frame. */
    public final Color fillColor = new Color();

    // ---- InputAdapter overrides ----

    @Override
    public final boolean keyDown(int keycode)
    {
        if (!active) return false;

        // 129 / 130: left / right Ctrl
        boolean isCtrl = Platform.input.isKeyPressed(129) || Platform.input.isKeyPressed(130);

        if (keycode == 67) // Backspace
        {
            // With replaceOnType set, deleteLastChar empties the whole field in one call.
            if (isCtrl) 
            {
                // Ctrl+Backspace clears the whole field
                replaceOnType = true;
                deleteLastChar();
            } 
            else 
            {
                // Backspace normal delete char by char
                backspaceHeld = true;
                // Restarts the repeat delay counted in update.
                backspaceRepeatTime = 0f;
                deleteLastChar();
            }
        } 
        else if (keycode == 66) // Enter
        {
            confirm();
        } 
        else if (keycode == 111) // Escape
        {
            active = false;
            Platform.input.setOnscreenKeyboardVisible(false);
            if (Platform.input.getInputProcessor() == this) 
            {
                Platform.input.setInputProcessor(previousInputProcessor);
            }
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            if (callback != null) callback.onCancel();
        } 
        else if (isCtrl && keycode == 29) // Ctrl+A
        {
            // signal that next typed character replaces the field
            replaceOnType = true;
            cursorBlinkTime = 0f;
        } 
        else if (isCtrl && keycode == 50) // Ctrl+V
        {
            // paste from clipboard, filter to safe chars only
            String clipContent = Platform.log.getClipboard().getContents();
            if (clipContent != null) {
                // if replaceOnType is active replace the whole field on paste
                if (replaceOnType) 
                {
                    text = "";
                    replaceOnType = false;
                }
                for (char c : clipContent.toCharArray()) 
                {
                    // Stops at 100 characters; disallowed characters are skipped without ending
                    // the loop.
                    if (text.length() >= 100) break;
                    if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.') 
                    {
                        text += c;
                    }
                }
            }
            cursorBlinkTime = 0f;
        }

        // Every key is consumed while active so screens below do not react.
        return true;
    }

    @Override
    public final boolean keyTyped(char character)
    {
        if (!active) return false;

        // avoid appending characters when ctrl modifiers are held
        if ((Platform.input.isKeyPressed(129) || Platform.input.isKeyPressed(130))) {
            return false;
        }

        // Enter confirms the dialog
        if (character == '\n' || character == '\r') 
        {
            confirm();
            return true;
        }

        // allow alphanumeric and common punctuation
        if (character >= 32 && character <= 126 || Character.isLetterOrDigit(character)
            || character == ' ' || character == '-' || character == '_' || character == '.') 
        {
            // if replaceOnType is active on first character
            // clear the field, then append
            if (replaceOnType) {
                text = "";
                replaceOnType = false;
            }
            // The same 100-character cap bounds pastes in keyDown.
            if (text.length() < 100) { // limit input length
                text += character;
                cursorBlinkTime = 0f; // reset blink phase on typing
            }
            return true;
        }
        return true;
    }

    @Override
    public final boolean keyUp(int keycode)
    {
        if (!active) return false;
        if (keycode == 67) // Backspace
        {
            backspaceHeld = false;
        }
        return true;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY)
    {
        if (!active) return false;
        // When false, a top-origin Y is flipped to match the bottom-origin layout.
        if (!yOriginBottom) screenY = Platform.graphics.getHeight() - screenY;

        hoveredKey = -1;

        if (isTextNumeric()) 
        {
            int maxKeyW = Ui.scale(80);
            int maxKeyH = Ui.scale(32);
            for (int i = 0; i < 4; i++) 
            {
                int kx = keypadX[i];
                // Sizes match the keys drawn in render; keypadX holds zeros until render has run
                // with numeric text.
                if (screenX >= kx && screenX <= kx + maxKeyW && screenY >= keypadY && screenY <= keypadY + maxKeyH) 
                {
                    hoveredKey = i;
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Performs one backspace action.
     * Handles both the single-tap and held-repeat cases through the same code path.
     *
     * <p>Two modes:
     * <ul>
     *   <li><b>replaceOnType</b> — the field is in "select-all" state; clear it
     *       entirely and exit this mode.</li>
     *   <li><b>normal</b> — remove the last character as usual.</li>
     * </ul>
     */
    public final void deleteLastChar() 
    {
        // With the field selected, one call empties it regardless of length. The click sounds only
        // when something changes, so backspace on an empty field is silent.
        if (replaceOnType) 
        {
            // exit replace mode, field is now empty
            text = "";
            replaceOnType = false;
            cursorBlinkTime = 0f;
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        } 
        else if (text.length() > 0) 
        {
            text = text.substring(0, text.length() - 1);
            cursorBlinkTime = 0f;
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        }
    }

    /**
     * Renders the text input dialog overlay on top of the current scene.
     *
     * <p>Draws a semi-transparent black overlay covering the entire screen,
     * then draws the centered dialog panel containing the title, the text field
     * with a blinking cursor, the step buttons and slider for numeric text, and
     * the OK/Cancel buttons. Does nothing when the dialog is inactive. Resets
     * the batch color to white after rendering.
     *
     * @param batch the batch to render with; expected to be in screen space
     */
    public final void render(com.badlogic.gdx.graphics.g2d.SpriteBatch batch)
    {
        if (!active) return;

        // Set on every render, so later touches skip the Y flip.
        yOriginBottom = true;

        int screenW = Platform.graphics.getWidth();
        int screenH = Platform.graphics.getHeight();

        float animMax = 1.0f;
        // Fades in over 0.2 s: at 0.1 s alpha is 0.5 and zoom 0.925, reaching 1.0 at 0.2 s.
        float alpha = Math.min(animMax, elapsedTime / 0.2f);

        // Full-screen dark overlay
        batch.setColor(0f, 0f, 0f, 0.6f * alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, screenW, screenH);

        // ---- Dialog panel (centered) ----
        dialogWidth = MathUtil.fitSize(40, screenW, Ui.scale(500));
        dialogHeight = Ui.scale(isTextNumeric() ? 320 : 200);
        float zoom = 0.85f + (0.15f * alpha);
        int drawW = (int)(dialogWidth * zoom);
        int drawH = (int)(dialogHeight * zoom);
        dialogX = (screenW - drawW) / 2;
        dialogY = Ui.scale(30);
        // The stored size is the zoomed one, and every later position, including the hit areas
        // read by the touch handlers, derives from it, so targets shift until the animation ends.
        dialogWidth = drawW;
        dialogHeight = drawH;

        batch.setColor(1f, 1f, 1f, alpha);
        Ui.drawPanel(batch, dialogX, dialogY, dialogWidth, dialogHeight);

        // Title
        Color titleColor = Ui.panelColor;
        fillColor.set(titleColor.r, titleColor.g, titleColor.b, alpha);
        Ui.drawCenteredText(batch, title, dialogX + dialogWidth / 2,
            dialogY + Ui.scale(25), fillColor);

        // ---- Text field ----
        int fieldPadding = Ui.scale(60);
        int fieldHeight = Ui.scale(44);
        int fieldY = dialogY + Ui.scale(45);
        textFieldWidth = dialogWidth - fieldPadding;
        textFieldHeight = fieldHeight;
        textFieldX = dialogX + Ui.scale(30);
        textFieldY = fieldY + Ui.scale(15);

        // Field background
        batch.setColor(0f, 0f, 0f, 0.4f * alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, textFieldX, textFieldY, textFieldWidth, textFieldHeight);
        Color underline = Ui.underlineColor;
        batch.setColor(underline.r, underline.g, underline.b, alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, textFieldX, textFieldY + textFieldHeight - Ui.scale(2), textFieldWidth, Ui.scale(2));

        // Text (or hint)
        String displayText = text;
        // if replaceOnType is true, text will be replaced on next character type:
        // draw a selection highlight behind the text
        if (replaceOnType && !displayText.isEmpty()) 
        {
            GlyphLayout gl = Ui.glyphLayout;
            gl.setText(Ui.font, displayText);
            batch.setColor(0.2f, 0.4f, 0.8f, 0.7f * alpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, textFieldX + Ui.scale(8), textFieldY + Ui.scale(5), (int)gl.width + Ui.scale(4), textFieldHeight - Ui.scale(10));
        }
        Ui.font.getData().setScale(1f, 1f);
        if (text.isEmpty() && !hintText.isEmpty()) 
        {
            GlyphLayout gl = Ui.glyphLayout;
            gl.setText(Ui.font, hintText);
            fillColor.set(0.85f, 0.85f, 0.85f, alpha);
            Ui.drawText(batch, hintText, textFieldX + Ui.scale(10), LayoutUtil.center(textFieldHeight, (int)gl.height, 2, textFieldY), fillColor);
        } 
        else 
        {
            fillColor.set(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, alpha);
            Ui.drawText(batch, displayText, textFieldX + Ui.scale(10),
                LayoutUtil.center(textFieldHeight, (int)Ui.glyphLayout.height, 2, textFieldY), fillColor);
        }

        // Cursor, hidden when in replaceOnType mode
        int cursorPhase = (int)(cursorBlinkTime * 2); // cursor blinks at ~1Hz
        // cursorBlinkTime * 2 floors to an even phase during the first half of each second;
        // resetting the timer to 0 on edits shows the cursor at once.
        if (cursorPhase % 2 == 0 && !replaceOnType) 
        {
            GlyphLayout gl = Ui.glyphLayout;
            gl.setText(Ui.font, displayText);
            int cursorX = textFieldX + Ui.scale(12) + (displayText.isEmpty() ? 0 : (int)gl.width);
           batch.setColor(1f, 1f, 1f, alpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, cursorX, textFieldY + Ui.scale(10), Ui.scale(2), textFieldHeight - Ui.scale(20));
        }

        // Draw special interactive keys (-10, -1, +1, +10), or decimals (-0.1, -0.01, +0.01, +0.1) if the input is a float
        if (isTextNumeric()) 
        {
            int keyW = Ui.scale(80);
            int keyH = Ui.scale(32);
            int gap = Ui.scale(10);
            // Centers four keys and three gaps within the dialog width.
            int startX = LayoutUtil.center(dialogWidth, keyW * 4 + gap * 3, 2, dialogX);
            keypadY = textFieldY + textFieldHeight + Ui.scale(15);

            // Uses the same dot test as the step arrays in touchUp, so labels and steps agree.
            final String[] keyLabels = (text != null && text.contains(".")) ? 
                new String[] { "-0.1", "-0.01", "+0.01", "+0.1" } : 
                new String[] { "-10", "-1", "+1", "+10" };

            for (int i = 0; i < 4; i++) 
            {
                keypadX[i] = MathUtil.buttonX(keyW, gap, i, startX);
                
                // state 2 if pressed
                int keyState = 0;
                if (pressedKey == i) keyState = 2;

                Color colorTheme = (hoveredKey == i) ? Ui.selectedColor : Ui.normalColor;

                // tint + alpha-tinted keyboard key
                batch.setColor(colorTheme.r, colorTheme.g, colorTheme.b, alpha);
                Ui.drawButton(keypadX[i], keypadY, keyW, keyH, keyState, colorTheme, batch);

                Ui.font.getData().setScale(1.0f, 1.0f);
                Ui.glyphLayout.setText(Ui.font, keyLabels[i]);
                fillColor.set(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, alpha);
                Ui.drawKeyLabel(batch, keyLabels[i], 
                    ButtonLayout.center(keyW, 2, keypadX[i], keyState),
                    ButtonLayout.center(keyH, 2, keypadY, keyState),
                    fillColor);
            }

            // Draw the slider bar
            sliderWidth = dialogWidth - Ui.scale(60);
            sliderHeight = Ui.scale(32);
            sliderX = dialogX + Ui.scale(30);
            sliderY = keypadY + keyH + Ui.scale(20);

            // parse text value for slider visual thumb position calculation
            double currentVal = 0.0;
            try { currentVal = Double.parseDouble(text.trim()); } catch(Exception ignored) {}

            // dynamically expand slider range if exceeded
            if (currentVal > maxValue) maxValue = Math.max(currentVal * 1.5, 10.0);
            if (currentVal < minValue) minValue = Math.min(currentVal * 1.5, -10.0);

            // Slider track (opaque background using scaled alpha)
            batch.setColor(0.1f, 0.1f, 0.1f, alpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, sliderX, sliderY + sliderHeight / 2 - Ui.scale(4), sliderWidth, Ui.scale(8));

            // Slider active fill
            double progress = 0.0;
            double range = maxValue - minValue;
            // A zero or negative range leaves the thumb at the left end instead of dividing by it.
            if (range > 0) 
            {
                progress = (currentVal - minValue) / range;
                if (progress < 0) progress = 0;
                if (progress > 1) progress = 1;
            }
            batch.setColor(Ui.panelColor.r, Ui.panelColor.g, Ui.panelColor.b, alpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, sliderX, sliderY + sliderHeight / 2 - Ui.scale(4), (int)(sliderWidth * progress), Ui.scale(8));

            // Slider thumb with a darker top and bottom edge
            int thumbW = Ui.scale(16);
            int thumbH = Ui.scale(24);
            // The thumb is centered on the fill end, so at 0 or 1 it overhangs the track by half
            // its width.
            int thumbX = sliderX + (int)(sliderWidth * progress) - thumbW / 2;
            int thumbY = sliderY + sliderHeight / 2 - thumbH / 2;
            batch.setColor(0.8f, 0.8f, 0.8f, alpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, thumbX, thumbY, thumbW, thumbH);
            batch.setColor(0.5f, 0.5f, 0.5f, alpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, thumbX, thumbY, thumbW, Ui.scale(2));
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, thumbX, thumbY + thumbH - Ui.scale(2), thumbW, Ui.scale(2));
        }

        // ---- OK / Cancel buttons ----
        cancelButtonWidth = Ui.scale(120);
        cancelButtonHeight = Ui.scale(40);
        cancelButtonX = dialogX + dialogWidth / 2 - cancelButtonWidth - Ui.scale(10);
        cancelButtonY = dialogY + dialogHeight - cancelButtonHeight - Ui.scale(20);

        okButtonWidth = Ui.scale(120);
        okButtonHeight = Ui.scale(40);
        okButtonX = dialogX + dialogWidth / 2 + Ui.scale(10);
        okButtonY = dialogY + dialogHeight - okButtonHeight - Ui.scale(20);

        int cancelHover = cancelPressed ? 2 : 0;
        int okHover = okPressed ? 2 : 0;

        // Reuse fillColor for the button tints
        fillColor.set(0.3f, 0.3f, 0.3f, alpha);
        Ui.drawButton(cancelButtonX, cancelButtonY, cancelButtonWidth, cancelButtonHeight, cancelHover, fillColor, batch);
        fillColor.set(0.2f, 0.4f, 0.2f, alpha);
        Ui.drawButton(okButtonX, okButtonY, okButtonWidth, okButtonHeight, okHover, fillColor, batch);

        // Button labels, with fallbacks when no translation exists
        String cancelLabel = (LanguageManager.getString("menu_cancel") != null) ? LanguageManager.getString("menu_cancel") : "Cancel";
        String okLabel = (LanguageManager.getString("menu_ok") != null) ? LanguageManager.getString("menu_ok") : "OK";

        // Center the cancel label on its button using the button font
        GlyphLayout gl = Ui.glyphLayout;
        gl.setText(Ui.buttonFont, cancelLabel);
        fillColor.set(1f, 1f, 1f, alpha);
        Ui.drawLabel(batch, cancelLabel,
            MathUtil.centeredOffset(cancelButtonWidth, (int)gl.width, 2, cancelButtonX, cancelHover),
            MathUtil.centeredOffset(cancelButtonHeight, (int)gl.height, 2, cancelButtonY, cancelHover),
            fillColor);

        // Center the OK label on its button using the button font
        gl.setText(Ui.buttonFont, okLabel);
        fillColor.set(1f, 1f, 1f, alpha);
        Ui.drawLabel(batch, okLabel,
            MathUtil.centeredOffset(okButtonWidth, (int)gl.width, 2, okButtonX, okHover),
            MathUtil.centeredOffset(okButtonHeight, (int)gl.height, 2, okButtonY, okHover),
            fillColor);

        batch.setColor(Color.WHITE);
    }

    /**
     * Handles touch-down (mouse click) events on the buttons, step keys, slider
     * and text field.
     *
     * <p>Converts screen Y to bottom-left origin. Consumes the event if the
     * dialog is active to prevent propagation to underlying screens.
     *
     * @param screenX the mouse X position in screen pixels
     * @param screenY the mouse Y position in screen pixels
     * @param pointer the finger or mouse button index
     * @param button  the mouse button code
     * @return true if the event was consumed (dialog is active), false otherwise
     */
    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button)
    {
        // Checks run cancel, OK, step keys, slider, then text field; the first hit wins. Every
        // touch is consumed while active, even outside the dialog.
        if (!active) return false;
        if (!yOriginBottom) screenY = Platform.graphics.getHeight() - screenY;
        if (screenX >= cancelButtonX && screenX <= cancelButtonX + cancelButtonWidth
            && screenY >= cancelButtonY && screenY <= cancelButtonY + cancelButtonHeight) {
            cancelPressed = true;
            return true;
        }
        if (screenX >= okButtonX && screenX <= okButtonX + okButtonWidth
            && screenY >= okButtonY && screenY <= okButtonY + okButtonHeight) {
            okPressed = true;
            return true;
        }
        // Keypad buttons
        if (isTextNumeric()) 
        {
            int keyW = Ui.scale(80);
            int keyH = Ui.scale(32);
            for (int i = 0; i < 4; i++) 
            {
                int kx = keypadX[i];
                if (screenX >= kx && screenX <= kx + keyW && screenY >= keypadY && screenY <= keypadY + keyH) 
                {
                    // Hide the on-screen keyboard
                    Platform.input.setOnscreenKeyboardVisible(false);
                    pressedKey = i;
                    return true;
                }
            }

            // Start dragging when the slider area (with some margin) is touched
            if (screenX >= sliderX - Ui.scale(20) && screenX <= sliderX + sliderWidth + Ui.scale(20) 
                && screenY >= sliderY - Ui.scale(10) && screenY <= sliderY + sliderHeight + Ui.scale(10)) 
                {
                // Hide the on-screen keyboard
                Platform.input.setOnscreenKeyboardVisible(false);
                draggingSlider = true;
                dragStartX = screenX;
                dragSlider(screenX, 0f);
                return true;
            }
        }

        // Summons the keyboard when text field is tapped
        if (screenX >= textFieldX && screenX <= textFieldX + textFieldWidth
            && screenY >= textFieldY && screenY <= textFieldY + textFieldHeight) {
            Platform.input.setOnscreenKeyboardVisible(true);
        }
        return true;
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer)
    {
        if (!active) return false;
        // Only X matters while dragging, so Y is not converted here.
        if (draggingSlider) 
        {
            dragStartX = screenX;
            dragSlider(screenX, 0f);
            return true;
        }
        return false;
    }

    /**
     * Handles touch-up (mouse release) events to trigger Cancel or OK actions
     * and the step buttons.
     *
     * <p>Converts screen Y to bottom-left origin. The callback's
     * {@link Callback#onConfirm(String)} is called only when the user releases
     * over the OK button; {@link Callback#onCancel()} when they release over
     * the Cancel button.
     *
     * @param screenX the mouse X position in screen pixels
     * @param screenY the mouse Y position in screen pixels
     * @param pointer the finger or mouse button index
     * @param button  the mouse button code
     * @return true if the event was consumed (dialog is active), false otherwise
     */
    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button)
    {
        if (!active) return false;
        if (!yOriginBottom) screenY = Platform.graphics.getHeight() - screenY;
        // An action needs both a press and a release on the same button; sliding off before
        // release does nothing. This cancel path matches the Escape path in keyDown.
        if (cancelPressed
            && screenX >= cancelButtonX && screenX <= cancelButtonX + cancelButtonWidth
            && screenY >= cancelButtonY && screenY <= cancelButtonY + cancelButtonHeight) 
        {
            active = false;
            Platform.input.setOnscreenKeyboardVisible(false);
            if (Platform.input.getInputProcessor() == this) 
            {
                Platform.input.setInputProcessor(previousInputProcessor);
            }
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            if (callback != null) callback.onCancel();
            cancelPressed = false;
            return true;
        }
        if (okPressed
            && screenX >= okButtonX && screenX <= okButtonX + okButtonWidth
            && screenY >= okButtonY && screenY <= okButtonY + okButtonHeight) {
            confirm();
            okPressed = false;
            return true;
        }
        // Any other release clears both press flags so a later release cannot act on a stale
        // press.
        cancelPressed = false;
        okPressed = false;

        // Release slider drag state
        if (draggingSlider) 
        {
            draggingSlider = false;
            return true;
        }

        // Process specific tap (+/- steps inside click area)
        if (pressedKey != -1) 
        {
            // The press is cleared before the hit test, so releasing outside the key drops the
            // step.
            int eventIdx = pressedKey;
            pressedKey = -1;
            
            int eventW = Ui.scale(80);
            int eventH = Ui.scale(32);
            if (screenX >= keypadX[eventIdx] && screenX <= keypadX[eventIdx] + eventW && screenY >= keypadY && screenY <= keypadY + eventH) 
            {
                SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);

                // parse text boxes content and increment
                try 
                {
                    // A parse failure leaves the text unchanged.
                    double val = Double.parseDouble(text.trim());
                    boolean isDecimal = (text != null && text.contains("."));

                    if (isDecimal) 
                    {
                        // Index order must match the labels built in render, so key i applies the
                        // step it shows.
                        double[] steps = new double[] { -0.1, -0.01, 0.01, 0.1 };
                        val += steps[eventIdx];
                        // format and chop trailing zeros
                        text = String.format(java.util.Locale.US, "%.2f", val);
                        if (text.contains(".")) 
                        {
                            while (text.endsWith("0")) text = text.substring(0, text.length() - 1);
                            if (text.endsWith(".")) text = text.substring(0, text.length() - 1);
                        }
                        if (text.isEmpty()) text = "0";
                    } 
                    else 
                    {
                        long[] steps = new long[] { -10, -1, 1, 10 };
                        val += steps[eventIdx];
                        // Parsing as a double and then casting means text such as "1e3" is
                        // accepted and written back as a plain whole number, "1010" after +10.
                        text = String.valueOf((long)val);
                    }
                    replaceOnType = false;
                    cursorBlinkTime = 0f;
                } 
                catch (Exception ex) 
                {
                   // ignoring parse errors in value
                }
            }
        }

        return true;
    }

    /**
     * Checks if the current text input field can be parsed as a number.
     * @return true if the text is a valid number (integer or decimal).
     */
    public final boolean isTextNumeric() 
    {
        // Accepts anything Double.parseDouble accepts after trimming, such as "1e3" or "Infinity";
        // blank text is not numeric.
        if (text == null) return false;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return false;
        try 
        {
            Double.parseDouble(trimmed);
            return true;
        } 
        catch (NumberFormatException e) 
        {
            return false;
        }
    }

    /**
     * Returns whether the dialog is currently visible.
     *
     * @return true if the dialog is active and accepting input
     */
    public final boolean isActive() { return active; }

    /**
     * Shows the text input dialog.
     *
     * <p>Activates the dialog, resets button, key and slider state, sets the
     * slider range from a numeric initial value, posts a UI task for this
     * dialog and plays the transition sound.
     *
     * @param dialogTitle the title displayed at the top of the dialog
     * @param initValue   the initial text in the input field (null becomes empty)
     * @param placeholder the hint text shown when the field is empty
     * @param cb          the callback to receive the entered text or cancellation
     */
    public final void show(String dialogTitle, String initValue, String placeholder, Callback cb) {
        this.title = dialogTitle;
        // A null initial value becomes empty, so text is non-null after show.
        this.text = initValue != null ? initValue : "";
        this.hintText = placeholder;
        this.callback = cb;

        this.active = true;
        // Restarts the fade-in and zoom computed in render.
        this.elapsedTime = 0f;

        this.okPressed = false;
        this.cancelPressed = false;
        this.draggingSlider = false;
        this.dragStartX = 0;
        this.hoveredKey = -1;
        this.pressedKey = -1;
        this.backspaceHeld = false;
        this.backspaceRepeatTime = 0f;

        try 
        {
            if (isTextNumeric()) 
            {
                double initialNum = Double.parseDouble(this.text.trim());
                // The initial range spans twice the value's magnitude with at least 10 on top: 25
                // gives 0..50, -4 gives -8..10. Non-numeric text keeps the previous range.
                this.maxValue = Math.max(10.0, Math.abs(initialNum) * 2.0);
                this.minValue = (initialNum < 0) ? initialNum * 2.0 : 0.0;
            }
        } 
        catch (Exception ignored) 
        {
            // keep the previous slider range
        }

        // Post a UI task for this dialog
        Platform.log.postRunnable(new UiTask(9, this));

        // Play dialog opening sound
        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
    }

    /**
     * Confirms the dialog with the current text, hides the dialog, restores the
     * previous input processor, and invokes the callback.
     */
    public final void confirm()
    {
        // Deactivates and restores input before the callback, so a callback that calls show again
        // leaves the dialog open with the new state.
        active = false;
        Platform.input.setOnscreenKeyboardVisible(false);
        if (Platform.input.getInputProcessor() == this) {
            Platform.input.setInputProcessor(previousInputProcessor);
        }
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        if (callback != null) callback.onConfirm(text);
    }

    /**
     * Updates the text input dialog state and handles dragging slider and hold-repeat buttons.
     *
     * @param delta the time since the last frame in seconds
     */
    public final void update(float delta) {
        if (!active) return;
        elapsedTime += delta;
        cursorBlinkTime += delta;
        if (draggingSlider) 
        {
            // Runs every frame, not only on pointer movement, so holding past a slider end keeps
            // widening the range.
            dragSlider(dragStartX, delta);
        }

        if (backspaceHeld) 
        {
            backspaceRepeatTime += delta;
            // Initial delay (0.4s), then repeats every 0.04s
            if (backspaceRepeatTime > 0.4f) 
            {
                // Subtracting the interval instead of resetting keeps the rhythm. At most one
                // character is deleted per frame, so below 25 frames per second the repeat runs at
                // the frame rate.
                backspaceRepeatTime -= 0.04f;
                deleteLastChar();
            }
        }
    }

    /**
     * Sets the text from the slider position at the given X coordinate. While
     * held past an end of the slider, the range grows with the elapsed time.
     */
    public final void dragSlider(int screenX, float delta) 
    {
        // Progress is the pointer's fraction along the track, 0 at sliderX and 1 at sliderX +
        // sliderWidth. Touch events pass delta 0, so only update, which passes the frame time, can
        // grow the range while the pointer rests past an end.
        double progress = (double)(screenX - sliderX) / sliderWidth;
        if (progress > 1.0)
        {
            progress = 1.0; 
            // Expand maximum value when dragging past the right edge
            if (delta > 0)
            {
                // Growth per second is the larger of 10 and 1.5 times the current magnitude, so
                // wide ranges grow in proportion. With maxValue 10 and a 0.016 s frame, max(0.16,
                // 0.24) adds 0.24.
                maxValue += Math.max(10.0 * delta, Math.abs(maxValue) * 1.5 * delta);
            }
        }
        else if (progress < 0.0)
        {
            progress = 0.0;
            // Expand minimum boundary when dragging past the left edge
            if (delta > 0)
            {
                // Mirrors the right edge: with minValue -20 and a 0.016 s frame, max(0.16, 0.48)
                // subtracts 0.48.
                minValue -= Math.max(10.0 * delta, Math.abs(minValue) * 1.5 * delta);
            }
        }

        double resultValue = minValue + (maxValue - minValue) * progress;

        // Sync resultant value back into text field
        boolean isDecimal = (text != null && text.contains("."));
        if (isDecimal) 
        {
            // Locale.US keeps the dot as separator, which the dot test and Double.parseDouble
            // depend on. Trimming turns 1.50 into "1.5" and 2.00 into "2"; a whole result loses
            // its dot, so later drags, steps and key labels use whole-number mode.
            text = String.format(java.util.Locale.US, "%.2f", resultValue);
            if (text.contains(".")) 
            {
                while (text.endsWith("0")) text = text.substring(0, text.length() - 1);
                if (text.endsWith(".")) text = text.substring(0, text.length() - 1);
            }
            if (text.isEmpty()) text = "0";
        } 
        else 
        {
            // The cast truncates toward zero, so 7.9 becomes "7" and -7.9 becomes "-7".
            text = String.valueOf((long)resultValue);
        }
        replaceOnType = false;
        cursorBlinkTime = 0f;
    }
}
