/*
 * Draws a modal war-declaration popup. show starts it with a sound and a vibration, act advances
 * its timer, draw lays out and paints the whole dialog every frame, and touchDown/touchUp handle
 * its single button. draw recomputes the panel and button rectangles each frame and stores them in
 * fields, so hit-testing uses whatever rectangle draw last produced. The timer drives a 0.4 s
 * fade, a 0.2 s scale-up and a 0.1 s input block. Pressing and then releasing on the button closes
 * the popup, clears the war and runs the callback.
 */
package app.ui;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.audio.SoundManager.SoundType;
import app.core.AppContext;
import app.util.LayoutUtil;
import app.war.WarManager.War;
import app.war.Ui;
import app.util.MathUtil;
import game.country.GameManager;
import game.country.HapticRandom;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Modal WAR DECLARATION popup with VS layout.
 */
public final class WarDeclarationPanel {
    public War war;
    public boolean active = false;
    public float timer = 0f;
    public boolean pressed = false;
    /**
     * These fields are written by draw and read by the touch handlers.
     */
    public int buttonX, buttonY, buttonW, buttonH;
    public int panelX, panelY, panelW, panelH;
    public Runnable callback;

    /**
     * Scratch colours that draw reuses across frames.
     */
    public final Color tmpWarCol = new Color();
    public final Color tmpCta = new Color();
    public final Color tmpCtaText = new Color();

    public final void setCallback(Runnable cb) {
        this.callback = cb;
    }
	
    public final void show(War w) {
        this.war = w;
        active = true;
        timer = 0f;
        // Clears any press left over from an earlier showing.
        pressed = false;
        // A selected war plays the civil-war sound; any other war plays the war-declaration sound.
        if (w.selected) SoundManager.getInstance().play(SoundType.EVENT_CIVIL_WAR);
        else SoundManager.getInstance().play(SoundType.EVENT_WAR_DECLARATION);
        HapticRandom.getInstance().vibrate(1);
    }
	
    public final void act(float delta) {
        if (!active) return;
        // The timer only runs while the popup is active, and show resets it to 0, so every
        // animation restarts on each showing.
        timer += delta;
    }

    public final void draw(SpriteBatch batch) {
        if (!active || war == null) return;
        int screenW = AppContext.graphics.getWidth();
        int screenH = AppContext.graphics.getHeight();

        // Fade factor: timer 0.2 gives 0.5, and it reaches 1 at 0.4 s. Every colour below
        // multiplies its alpha by this value.
        float dialogAnimAlpha = Math.min(1f, timer / 0.4f);
		// Fade in overlay
        batch.setColor(0, 0, 0, 0.8f * dialogAnimAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, screenW, screenH);

		// Dialog panel
        panelW = MathUtil.clamp(40, screenW, Ui.scale(550));
        // Leaves a 20 scaled-unit margin on each side of the message.
        int textMaxWidth = panelW - Ui.scale(40);

        // Compute message text for panel height measurement
        String panelPlayerName = GameManager.getInstance().playerCountry != null
				? GameManager.getInstance().playerCountry.getName() : "";
        String msgText;
        // The player-side message is chosen when the attacker's key equals the player country's
        // name; otherwise the attacker is named in the message.
        if (war.from.key.equals(panelPlayerName)) {
            msgText = LanguageManager.formatString("war_declaration_player", war.to.getName());
            // If the lookup returns the key unchanged, an English sentence is built instead. The
            // same check is made for the other message.
            if (msgText.equals("war_declaration_player")) msgText = LayoutUtil.appendText(war.to.getName(), "!", new StringBuilder("We declared war on "));
        } else {
            msgText = LanguageManager.formatString("war_declaration_desc", war.from.getName());
            if (msgText.equals("war_declaration_desc")) msgText = LayoutUtil.appendText(war.from.getName(), " declared war on us!", new StringBuilder());
        }
        // The trigger text is appended after a blank line, but only when its label translates to
        // something other than the label itself.
        if (war.label != null && !war.label.isEmpty()) {
            String trigMsg = LanguageManager.getString(war.label);
            if (!trigMsg.equals(war.label)) msgText = msgText + "\n\n" + trigMsg;
        }

		// Measure message layout for panel height
        Ui.font.getData().setScale(1.1f, 1.1f);
        GlyphLayout mLayout = Ui.layout;
        // The message is measured at scale 1.1 and with the same wrap width used when it is drawn,
        // so the panel height fits the drawn text.
        mLayout.setText(Ui.font, msgText, Ui.textColor, textMaxWidth, 1, true);
        float mH = mLayout.height;
        Ui.font.getData().setScale(1.0f, 1.0f);

        int headerH = Ui.scale(100);
        int ctaH = Ui.scale(90);
        // Example at UI scale 1 with a 60-pixel message: 100 + 60 + 90 + 140 = 390.
        panelH = headerH + (int) mH + ctaH + Ui.scale(140);
        panelX = (screenW - panelW) / 2;
        panelY = (screenH - panelH) / 2;

		// Scale animation
        float dialogScaleAnim = 0.85f + 0.15f * Math.min(1f, timer / 0.2f);
        int savedPW = (int) (panelW * dialogScaleAnim);
        int savedPH = (int) (panelH * dialogScaleAnim);
        panelX = (screenW - savedPW) / 2; panelY = (screenH - savedPH) / 2;
        // From here on, panelW and panelH hold the scaled size, so the button position also
        // follows the animation.
        panelW = savedPW; panelH = savedPH;

		// -- Draw --
        batch.setColor(1, 1, 1, dialogAnimAlpha);
        Ui.drawPanel(batch, panelX, panelY, panelW, panelH);

        int py = panelY;
        Color fromCol = war.from.color, toCol = war.to.color;

		// Red gradient header band
		// Dark red background
        batch.setColor(0.15f, 0.04f, 0.04f, 0.95f * dialogAnimAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch,(panelX + Ui.scale(4)), py + Ui.scale(4),
				panelW - Ui.scale(8), headerH);

		// From-flag side gradient (desaturated)
        batch.setColor(fromCol.r * 0.6f, fromCol.g * 0.4f, fromCol.b * 0.4f, 0.55f * dialogAnimAlpha);
        ImageManager.getImage(GameImages.gradientHorizontalLeftRight).drawScaled(batch, panelX + Ui.scale(4), py+Ui.scale(4),
				panelW / 2, headerH);

		// To-flag side gradient (desaturated)
        batch.setColor(toCol.r * 0.6f, toCol.g * 0.4f, toCol.b * 0.4f, 0.55f * dialogAnimAlpha);
        // The right-hand gradient starts at the middle of the panel and runs in the opposite
        // direction.
        ImageManager.getImage(GameImages.gradientHorizontalRightLeft).drawScaled(batch, panelX + panelW / 2+ (Ui.scale(4)), py + Ui.scale(4),
				panelW / 2 - Ui.scale(8), headerH);

		// Red accent bar
        batch.setColor(0.7f, 0.08f, 0.08f, dialogAnimAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, panelX + Ui.scale(4),
				MathUtil.inset(4, py, headerH), panelW - Ui.scale(8), Ui.scale(3));

        batch.setColor(1, 1, 1, dialogAnimAlpha);

		// Flags + VS
        int flagSize = Ui.scale(72);
        int flagArea = Ui.scale(48);
        int flagY = LayoutUtil.center(headerH, flagArea, 2, py + Ui.scale(4));
        // leftCX and rightCX are the left edges of a flag box centred in each half. Example:
        // panelW 550 and flagSize 72 give panelX + 101 and panelX + 376.
        int leftCX = panelX + (panelW / 2 - flagSize) / 2;
        int rightCX = panelX + panelW / 2 + (panelW / 2 - flagSize) / 2;

		// Actual adaptive sizing for war declaration
        int fromIdx = CountryFlagManager.getInstance().getFlagIndex(war.from.tag, fromCol);
        int toIdx = CountryFlagManager.getInstance().getFlagIndex(war.to.tag, toCol);
        ImageEntry fromI = ImageManager.getImage(fromIdx), toI = ImageManager.getImage(toIdx);
        // A missing image falls back to the box size, which gives a scale of 1. Its border is
        // still drawn, but no flag or glow is.
        float fNw = fromI != null ? fromI.width : flagSize, fNh = fromI != null ? fromI.height : flagArea;
        float tNw = toI != null ? toI.width : flagSize, tNh = toI != null ? toI.height : flagArea;
        // Each flag is fitted inside a 72 x 48 box while keeping its aspect ratio. Example:
        // 300x200 scales by 0.24 to 72x48, and 100x100 scales by 0.48 to 48x48.
        float fS = Math.min((float) flagSize / fNw, (float) flagArea / fNh);
        float tS = Math.min((float) flagSize / tNw, (float) flagArea / tNh);
        int fw = Math.round(fNw * fS), fh = Math.round(fNh * fS);
        int tw = Math.round(tNw * tS), th = Math.round(tNh * tS);
        int fX = LayoutUtil.center(flagSize, fw, 2, leftCX), fY = LayoutUtil.center(flagArea, fh, 2, flagY);
        int tX = LayoutUtil.center(flagSize, tw, 2, rightCX), tY = LayoutUtil.center(flagArea, th, 2, flagY);

		// Glow — use actual flag bounds
        batch.setColor(fromCol.r, fromCol.g, fromCol.b, dialogAnimAlpha * 0.3f);
        // The glow extends 12 scaled units beyond the flag on every side.
        if (fromI != null) ImageManager.getImage(GameImages.gradientFull).drawScaled(batch, fX - Ui.scale(12), fY - Ui.scale(12), fw + Ui.scale(24), fh + Ui.scale(24));
        batch.setColor(toCol.r, toCol.g, toCol.b, dialogAnimAlpha * 0.3f);
        if (toI != null) ImageManager.getImage(GameImages.gradientFull).drawScaled(batch, tX - Ui.scale(12), tY - Ui.scale(12), tw + Ui.scale(24), th + Ui.scale(24));

		// Accent borders — use actual flag bounds
        batch.setColor(1, 1, 1, dialogAnimAlpha);
        batch.setColor(Ui.accentColor.r, Ui.accentColor.g, Ui.accentColor.b, dialogAnimAlpha);
        // The accent border is a solid rectangle 2 pixels larger on each side. The flag drawn
        // afterwards covers its centre, so this must come first.
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, fX - 2, fY - 2, fw + 4, fh + 4);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, tX - 2, tY - 2, tw + 4, th + 4);

		// Flag images — use actual bounds
        batch.setColor(1, 1, 1, dialogAnimAlpha);
        if (fromI != null) fromI.drawScaled(batch, fX, fY, fw, fh);
        if (toI != null) toI.drawScaled(batch, tX, tY, tw, th);

		// VS text — centered
        Ui.titleFont.getData().setScale(1.3f, 1.3f);
        // "VS" is measured with the same 1.3 title scale it is drawn at, so the centring matches.
        mLayout.setText(Ui.titleFont, "VS");
        int vsX = LayoutUtil.center(panelW, (int) mLayout.width, 2, panelX);
        int vsY = LayoutUtil.center(headerH, (int) mLayout.height, 2, py + Ui.scale(4));
        Ui.drawTitleText(batch, "VS", vsX, vsY, new Color(1f, 0.9f, 0.7f, dialogAnimAlpha));
        Ui.titleFont.getData().setScale(1.0f, 1.0f);

		// Declaration title text
        int declY = py + headerH + Ui.scale(34);
        int declX = panelX + Ui.scale(20);
        String dtop = LanguageManager.getString("diplo_war");
        // If the key has no translation, "WAR DECLARED" is shown between the sword symbols.
        String declTxt = LayoutUtil.join("\u2694 ", dtop.equals("diplo_war") ? "WAR DECLARED" : dtop, " \u2694");
        tmpWarCol.set(0.7f, 0.1f, 0.1f, dialogAnimAlpha);
        Ui.titleFont.getData().setScale(1.1f, 1.1f);
        mLayout.setText(Ui.titleFont, declTxt);
        int declW = (int) mLayout.width;
        Ui.drawHeading(batch, declTxt, LayoutUtil.center(panelW, declW, 2, panelX), declY, tmpWarCol);
        Ui.titleFont.getData().setScale(1.0f, 1.0f);

        int divY = declY + Ui.scale(40);
        batch.setColor(Ui.highlightColor.r, Ui.highlightColor.g, Ui.highlightColor.b, dialogAnimAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, declX, divY, textMaxWidth, Ui.scale(1));

		// Message text
        int msgY = divY + Ui.scale(24);
        tmpWarCol.set(Ui.textColor.r, Ui.textColor.g, Ui.textColor.b, dialogAnimAlpha);
        Ui.font.getData().setScale(1.1f, 1.1f);
        // The message is laid out again with the faded text colour, using the same wrap width as
        // the measurement.
        mLayout.setText(Ui.font, msgText, 0, msgText.length(), tmpWarCol, textMaxWidth, 1, true, null);
        Ui.font.draw(batch, mLayout, declX, msgY);
        Ui.font.getData().setScale(1.0f, 1.0f);

		// TO WAR! button
        buttonW = Ui.scale(260); buttonH = Ui.scale(55);
        buttonX = LayoutUtil.center(panelW, buttonW, 2, panelX);
        // The button is anchored 24 scaled units above the bottom of the scaled panel.
        buttonY = panelY + panelH - buttonH - Ui.scale(24);
        // The same press state is passed to both the button and its text alignment, so they react
        // to a press together.
        int pressProg = pressed ? 2 : 0;
        tmpCta.set(0.7f, 0.15f, 0.15f, dialogAnimAlpha);
        Ui.drawButton(buttonX, buttonY, buttonW, buttonH, pressProg, tmpCta, batch);

        String ctaText = LanguageManager.getString("war_to_war");
        // If the key has no translation, the English label is used.
        if (ctaText.equals("war_to_war")) ctaText = "\u2694 TO WAR! \u2694";
        Ui.font.getData().setScale(1.1f, 1.1f);
        mLayout.setText(Ui.font, ctaText);
        int ctaTX = MathUtil.align(buttonW, (int) mLayout.width, 2, buttonX, pressProg);
        int ctaTY = MathUtil.align(buttonH, (int) mLayout.height, 2, buttonY, pressProg);
        tmpCtaText.set(1f, 1f, 1f, dialogAnimAlpha);
        Ui.drawText(batch, ctaText, ctaTX, ctaTY, tmpCtaText);
        Ui.font.getData().setScale(1.0f, 1.0f);
		// Resets the batch tint for later drawing.
		batch.setColor(Color.WHITE);
    }

    public final void touchDown(int x, int y) {
        if (!active) return;
		// Block interaction during show animation (0.1s)
        if (timer < 0.1f) return;
        // The bounds check is inclusive on all edges.
        if (x >= buttonX && x <= buttonX + buttonW && y >= buttonY && y <= buttonY + buttonH) {
            pressed = true;
        }
    }

    public final void touchUp(int x, int y) {
        if (!active) return;
        if (timer < 0.1f) return;
        // A click needs both the press and the release to land on the button; releasing elsewhere
        // cancels it.
        if (pressed && x >= buttonX && x <= buttonX + buttonW && y >= buttonY && y <= buttonY + buttonH) {
            active = false;
            war = null;
            if (callback != null) callback.run();
            // The click sound plays after the callback has run.
            SoundManager.getInstance().play(SoundType.BUTTON_CLICK);
        }
        // Every release after the early returns clears the press, whether or not it landed on the
        // button.
        pressed = false;
    }
}
