/*
 * Shows a modal alliance request as a fading, popping-in panel with the requesting country's flag,
 * its name and Accept/Decline buttons. show arms the dialog and resets its timer and press flags.
 * update advances the timer, which drives the fade, the pop-in scale and a short input lockout.
 * render measures, lays out and draws everything each frame, and stores the panel and button
 * rectangles in public fields. updatePointer and onTouchUp hit-test against those stored
 * rectangles, so they match the last rendered frame; a release inside the pressed button closes
 * the dialog and runs that button's task.
 */
package app.ui;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.audio.SoundManager.SoundType;
import app.core.ScenarioHost;
import app.util.LayoutUtil;
import app.util.MathUtil;
import app.war.AllianceAcceptTask;
import app.war.AllianceDeclineTask;
import app.war.CountryTemplate;
import app.war.Ui;
import game.country.GameManager;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * A popup dialog that appears when another country requests an alliance.
 * Contains flag, message, and Accept/Decline buttons.
 */
public final class AllianceRequestDialog {
	/**
	 * Gates update, render and both input methods; onTouchUp clears it before a task runs.
	 */
	public boolean active = false;
    /**
     * Country key of the requester; show stores an empty string in place of null. It supplies the
     * displayed name and is used to find the country's flag.
     */
    public String playerId;
    /**
     * Seconds since show: the fade is full at 0.4 s, the panel reaches full size at 0.2 s, and
     * input is ignored below 0.1 s.
     */
    public float elapsed = 0f;
    
    // Callbacks
    public AllianceAcceptTask acceptAction;
    public AllianceDeclineTask declineAction; 

    // Layout
    public int dialogWidth, dialogHeight;
    /**
     * Panel rectangle, rewritten on every render with the scaled pop-in size so it matches what is
     * drawn.
     */
    public int dialogX, dialogY;
    
    /**
     * Button rectangles are set by render and read by the hit tests in updatePointer and
     * onTouchUp; edges count as inside.
     */
    public int acceptX, acceptY, acceptWidth, acceptHeight;
    public int declineX, declineY, declineWidth, declineHeight;

    // Input State
    public boolean acceptPressed = false;
    /**
     * Set by updatePointer on touch-down inside a button and cleared by onTouchUp; a pressed
     * button is drawn in state 2 and gets no hover tint.
     */
    public boolean declinePressed = false;
    /**
     * Last position passed to updatePointer; render tests it for hover.
     */
    public int pointerX = 0, pointerY = 0;
    public boolean acceptHover = false;
    public boolean declineHover = false;

    // Colors
    public final Color textColor = new Color();
    /**
     * These Color instances are refilled every frame with the current fade alpha instead of being
     * allocated per draw.
     */
    public final Color barColor = new Color();
    public final Color buttonColor = new Color();
    public final Color buttonTextColor = new Color();


    /**
     * A null id becomes an empty string, elapsed restarts the fade and pop-in, and press flags
     * left over from a previous showing are cleared. Calling it while already open replaces both
     * tasks and restarts the animation.
     */
    public final void show(String playerId, AllianceAcceptTask accept, AllianceDeclineTask decline) {
        this.active = true;
        this.playerId = playerId != null ? playerId : "";
        this.acceptAction = accept;
        this.declineAction = decline;
        this.elapsed = 0f;
        this.acceptPressed = false;
        this.declinePressed = false;
        SoundManager.getInstance().play(SoundType.SCREEN_TRANSITION);
    }

    public final void update(float delta) {
        if (!active) return;
        // Without these ticks elapsed stays 0, so the dialog draws at alpha 0 and ignores all
        // input.
        elapsed += delta;
    }

    public final void render(SpriteBatch batch) {
        if (!active) return;

        int screenWidth = ScenarioHost.graphics.getWidth();
        int screenHeight = ScenarioHost.graphics.getHeight();
        // Fade goes from 0 to 1 over 0.4 s: at elapsed 0.2 the alpha is 0.5 and the backdrop alpha
        // is 0.35.
        float fadeAlpha = Math.min(1f, elapsed / 0.4f);

        batch.setColor(0f, 0f, 0f, 0.7f * fadeAlpha);
        // Dims the whole screen by stretching the pixel image over it, behind the panel.
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, screenWidth, screenHeight);

        this.dialogWidth = MathUtil.fitWidth(40, screenWidth, Ui.dp(550));
        int padding = Ui.dp(20);
        // Text column width: the dialog width minus 20 dp of padding on each side.
        int innerWidth = dialogWidth - Ui.dp(40);
        
        // 1. Content Measurement
        String title = "\uD83E\uDD1D " + (LanguageManager.hasKey("event_alliance_request") ? LanguageManager.getString("event_alliance_request") : "Alliance Request"); // Handshake emoji
        String messageTemplate = LanguageManager.hasKey("event_alliance_request_desc") ? LanguageManager.getString("event_alliance_request_desc") : "%s wants to join your alliance!";
        String playerName = LanguageManager.getCountryName(playerId);
        // Both {0} and %s placeholders are replaced, so a translated template may use either form.
        String message = messageTemplate.replace("{0}", playerName).replace("%s", playerName);

        Ui.bodyFont.getData().setScale(1f, 1f);
        
        // Measure Description using shared message layout calculator
        Ui.layout.setText(Ui.bodyFont, message, Color.WHITE, innerWidth, 1, true); // Center aligned
        // Read at once, because Ui.layout is shared and the title measurement below overwrites it.
        // The height is taken before any drawing so the panel can be sized to the wrapped message.
        float descHeight = Ui.layout.height;

        // Flag, name and button area heights
        Ui.dp(90);
        int nameHeight = Ui.dp(60);
        int flagGap = Ui.dp(45) + nameHeight;
        int btnHeight = Ui.dp(220);
        int descHeightPx = (int) descHeight;

        // The height is the sum of the button area, the message and the flag-plus-name gap. With
        // dp(n) = n and a 50 px message: 220 + 50 + 105 = 375.
        this.dialogHeight = btnHeight + descHeightPx + flagGap;
        this.dialogX = (screenWidth - dialogWidth) / 2;
        this.dialogY = (screenHeight - dialogHeight) / 2;

        // Pop-in animation
        float scaleProgress = Math.min(1f, elapsed / 0.2f);
        // Pop-in grows from 85% to full size over 0.2 s. At elapsed 0.1 the scale is 0.925, so a
        // panel 500 wide draws 462 wide.
        float scale = 0.85f + (0.15f * scaleProgress);
        int drawW = (int) (dialogWidth * scale);
        int drawH = (int) (dialogHeight * scale);
        
        // Adjust logic coordinates to match drawn position for consistency
        dialogX = (screenWidth - drawW) / 2;
        dialogY = (screenHeight - drawH) / 2;
        dialogWidth = drawW;
        dialogHeight = drawH;

        // 2. Background
        barColor.set(0.1f, 0.4f, 0.8f, fadeAlpha); // Blueish accent
        batch.setColor(1f, 1f, 1f, fadeAlpha);
        Ui.drawPanel(batch, dialogX, dialogY, dialogWidth, dialogHeight);

        // Glowing top accent bar
        int glowBarHeight = Ui.dp(6);
        batch.setColor(barColor);
        // The accent bar is inset 4 dp in x and y and is 8 dp narrower than the panel.
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, dialogX + Ui.dp(4), dialogY + Ui.dp(4), dialogWidth - Ui.dp(8), glowBarHeight);

        int currentY = MathUtil.stackBelow(20, dialogY, glowBarHeight);

        // 3. Render Title
        textColor.set(Ui.accentColor.r, Ui.accentColor.g, Ui.accentColor.b, fadeAlpha);
        Ui.titleFont.getData().setScale(1f, 1f);
        Ui.layout.setText(Ui.titleFont, title);
        int titleX = LayoutUtil.center(dialogWidth, (int)Ui.layout.width, 2, dialogX);
        Ui.drawTitleText(batch, title, titleX, currentY, textColor);
        currentY += Ui.dp(28);

		// Separator
        Color borderColor = Ui.separatorColor;
        batch.setColor(borderColor.r, borderColor.g, borderColor.b, fadeAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, dialogX + padding, currentY, innerWidth, Ui.dp(1));
        currentY += Ui.dp(8);

        // 4. Render Message
        Ui.bodyFont.getData().setScale(1f, 1f);
        // The message is laid out again because the title measurement replaced the shared layout.
        // This pass uses the faded textColor, with the same width and centered wrapping used for
        // sizing.
        Ui.layout.setText(Ui.bodyFont, message, 0, message.length(), textColor, innerWidth, 1, true, null);
        Ui.bodyFont.draw(batch, Ui.layout, dialogX + padding, currentY);
        currentY = MathUtil.stackBelow(20, descHeightPx, currentY);

        // 5. Render Flag & Name from World Data
        CountryTemplate countryTemplate = null;
        // Linear search of the world's countries for a key equal to playerId. If the game manager
        // or world is missing, or no key matches, the template stays null.
        if (GameManager.getInstance() != null && GameManager.getInstance().world != null) {
            for (CountryTemplate tmpl : GameManager.getInstance().world.countries.values()) {
                if (tmpl.key != null && tmpl.key.equals(this.playerId)) {
                    countryTemplate = tmpl;
                    break;
                }
            }
        }

        String flagKey = this.playerId;
        Color flagColor = null;
        if (countryTemplate != null) {
            // A non-empty tag is preferred over the key as the flag key. Without a template the
            // raw playerId is used and no color is passed.
            flagKey = (countryTemplate.tag != null && !countryTemplate.tag.isEmpty()) ? countryTemplate.tag : countryTemplate.key;
            flagColor = countryTemplate.color;
        }
            
        ImageEntry flagImg = ImageManager.getImage(CountryFlagManager.getInstance().getFlagIndex(flagKey, flagColor));
        
        // Target dimensions
        int targetW = Ui.dp(90);
        int targetH = Ui.dp(60);
        
        // Original aspect ratio
        float origW = flagImg != null ? flagImg.width : targetW;
        float origH = flagImg != null ? flagImg.height : targetH;
        
        // Calculate the scale that fits inside the target box while maintaining aspect ratio
        float scaleW = (float)targetW / origW;
        float scaleH = (float)targetH / origH;
        // Fits the flag inside a 90x60 dp box while keeping its aspect ratio. A 120x60 image gives
        // scales 0.75 and 1, so 0.75 is used and the result is 90x45. With no image the original
        // size equals the box, so the scale is 1.
        float finalScale = Math.min(scaleW, scaleH);
        
        int scaledW = Math.round(origW * finalScale);
        int scaledH = Math.round(origH * finalScale);
        
        int flagX = LayoutUtil.center(dialogWidth, scaledW, 2, dialogX);
        int borderBox = Ui.dp(2);
        
        batch.setColor(Ui.accentColor.r, Ui.accentColor.g, Ui.accentColor.b, fadeAlpha);
        // An accent rectangle 2 dp larger on every side is drawn first, so the flag covers its
        // middle and leaves a frame. The rectangle is drawn even when the flag image is missing.
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, flagX - borderBox, currentY - borderBox, scaledW + (borderBox * 2), scaledH + (borderBox * 2));
        
        batch.setColor(1f, 1f, 1f, fadeAlpha);
        if (flagImg != null) flagImg.drawScaled(batch, flagX, currentY, scaledW, scaledH);

        currentY = MathUtil.stackBelow(10, scaledH, currentY);
        
        Ui.bodyFont.getData().setScale(1f, 1f);
        Ui.layout.setText(Ui.bodyFont, playerName);
        int nameX = LayoutUtil.center(dialogWidth, (int)Ui.layout.width, 2, dialogX);
        // buttonTextColor is set here with this frame's alpha before the name is drawn.
        buttonTextColor.set(1f, 1f, 1f, fadeAlpha);
        Ui.drawText(batch, playerName, nameX, currentY, buttonTextColor);

        // 6. Buttons
        int btnW = Ui.dp(200);
        int btnH = Ui.dp(40);
        acceptWidth = btnW;
        acceptHeight = btnH;
        declineWidth = btnW;
        declineHeight = btnH;

        // Position buttons: attempt to place them side-by-side by default
        acceptX = dialogX + (dialogWidth / 2) - acceptWidth - Ui.dp(10);
        // Side by side and centered with a 20 dp gap: accept ends 10 dp left of the panel's
        // center, and decline starts 10 dp right of it.
        declineX = dialogX + (dialogWidth / 2) + Ui.dp(10);
        
        // If dialog is too narrow, stack them vertically
        if (dialogWidth < (acceptWidth * 2 + Ui.dp(40))) {
            acceptX = declineX = LayoutUtil.center(dialogWidth, acceptWidth, 2, dialogX);
            declineY = dialogY + dialogHeight - declineHeight - padding;
            acceptY = declineY - acceptHeight - Ui.dp(10);
        } else {
            acceptY = dialogY + dialogHeight - acceptHeight - padding;
            declineY = dialogY + dialogHeight - declineHeight - padding;
        }

        // Update Hover
        acceptHover = pointerX >= acceptX && pointerX <= acceptX + acceptWidth && pointerY >= acceptY && pointerY <= acceptY + acceptHeight;
        declineHover = pointerX >= declineX && pointerX <= declineX + declineWidth && pointerY >= declineY && pointerY <= declineY + declineHeight;

        int aState = acceptPressed ? 2 : 0;
        buttonColor.set(0.15f, 0.4f, 0.15f, fadeAlpha); // Green
        // Hover brightens each RGB channel by 0.1 unless the button is pressed; alpha keeps the
        // fade value.
        if(acceptHover && !acceptPressed) buttonColor.add(0.1f, 0.1f, 0.1f, 0f);
        Ui.drawButton(acceptX, acceptY, acceptWidth, acceptHeight, aState, buttonColor, batch);
        
        String acceptText = LanguageManager.hasKey("menu_btn_accept") ? LanguageManager.getString("menu_btn_accept") : "Accept";
        Ui.layout.setText(Ui.bodyFont, acceptText);
        int atx = MathUtil.centerPressed(acceptWidth, (int)Ui.layout.width, 2, acceptX, aState);
        int aty = MathUtil.centerPressed(acceptHeight, (int)Ui.layout.height, 2, acceptY, aState);
        // Reset to white with the fade alpha; the decline label below reuses this color.
        buttonTextColor.set(1f, 1f, 1f, fadeAlpha);
        Ui.drawText(batch, acceptText, atx, aty, buttonTextColor);

        int dState = declinePressed ? 2 : 0;
        buttonColor.set(0.4f, 0.15f, 0.15f, fadeAlpha); // Red
        if(declineHover && !declinePressed) buttonColor.add(0.1f, 0.1f, 0.1f, 0f);
        Ui.drawButton(declineX, declineY, declineWidth, declineHeight, dState, buttonColor, batch);

        String declineText = LanguageManager.hasKey("menu_btn_decline") ? LanguageManager.getString("menu_btn_decline") : "Decline";
        Ui.layout.setText(Ui.bodyFont, declineText);
        int dtx = MathUtil.centerPressed(declineWidth, (int)Ui.layout.width, 2, declineX, dState);
        int dty = MathUtil.centerPressed(declineHeight, (int)Ui.layout.height, 2, declineY, dState);
        Ui.drawText(batch, declineText, dtx, dty, buttonTextColor);

        // Restores the batch tint so later drawing is not left faded or colored.
        batch.setColor(Color.WHITE);
    }

    public final void updatePointer(int x, int y) {
        if(!active) return;
        // Input in the first 0.1 s after show is ignored, so a touch arriving as the dialog opens
        // cannot press a button.
        if(elapsed < 0.1f) return;
        pointerX = x;
        pointerY = y;
        // Marks at most one button per call, checking accept first. The flag stays set until
        // onTouchUp, even if the pointer leaves the button.
        if(x >= acceptX && x <= acceptX + acceptWidth && y >= acceptY && y <= acceptY + acceptHeight) {
            acceptPressed = true;
        } else if(x >= declineX && x <= declineX + declineWidth && y >= declineY && y <= declineY + declineHeight) {
            declinePressed = true;
        }
    }

    public final void onTouchUp(int x, int y) {
        if(!active) return;
        if(elapsed < 0.1f) return;
        // A task runs only if its button was pressed and the release lands inside that same
        // button. active is cleared before the task runs, so a task that calls show reopens the
        // dialog rather than having it closed afterwards.
        if(acceptPressed && x >= acceptX && x <= acceptX + acceptWidth && y >= acceptY && y <= acceptY + acceptHeight) {
            active = false;
            if(acceptAction != null) acceptAction.run();
            SoundManager.getInstance().play(SoundType.BUTTON_CLICK);
        }
        if(declinePressed && x >= declineX && x <= declineX + declineWidth && y >= declineY && y <= declineY + declineHeight) {
            active = false;
            if(declineAction != null) declineAction.run();
            SoundManager.getInstance().play(SoundType.BUTTON_CLICK);
        }
        // Press flags are cleared on every release past the lockout, so releasing outside a button
        // cancels the press.
        acceptPressed = false;
        declinePressed = false;
    }
}
