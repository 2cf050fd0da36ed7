/*
 * Shows a modal event dialog with one of three layouts chosen by eventType: ally attacked,
 * capitulation, or rebel demands. show fills the texts and the onConfirm and onCancel callbacks
 * and restarts the animation. render lays out the panel and up to two buttons every frame and
 * stores their bounds and hover state. The touch handlers test those bounds, and update
 * accumulates how long each button is held. A long hold shows a tooltip for the ally event and
 * keeps the release from acting.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.util.MathUtil;
import app.util.LayoutUtil;
import app.war.Ui;
import app.audio.SoundManager;
import game.country.LanguageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class EventDialog {
    /**
     * The value 0 means an ally was attacked, 1 a capitulation, and any other value rebel demands;
     * it picks the texts, the colours, the number of buttons and the release rules.
     */
    public int eventType = 0;
    public String targetName;
    public String role;
    /**
     * onConfirm runs from button1 and onCancel from button2, each only after active has been
     * cleared.
     */
    public Runnable onConfirm, onCancel;
    
    public boolean active = false;
    
    public int panelX, panelY, panelWidth, panelHeight;
    /**
     * Both button rectangles are rewritten by render every frame, so touches are tested against
     * the last drawn layout.
     */
    public int button1X, button1Y, button1Width, button1Height;
    public int button2X, button2Y, button2Width, button2Height;
    
    public boolean button1Down = false, button2Down = false;
    /**
     * holdTime1 and holdTime2 count seconds a button has been held; past 0.4 they show the ally
     * tooltip and, for the ally event, stop the release from acting.
     */
    public float elapsed = 0f, holdTime1 = 0f, holdTime2 = 0f;
    
    /**
     * These hold the last touchDown position, not the live pointer, so the hover highlight follows
     * where the last press landed.
     */
    public int touchX = 0, touchY = 0;
    public boolean hover1 = false, hover2 = false;
    
    /**
     * Reused Color instances that render overwrites each frame with the current alpha.
     */
    public final Color titleColor = new Color(), panelColor = new Color(), buttonColor = new Color(), labelColor = new Color();

    public EventDialog() {
        new Color();
    }
    
    /**
     * All press and hold state is reset so a reused dialog starts fresh. A null target or role
     * becomes an empty string, so formatting and the "gov_" key lookup never see null.
     */
    public final void show(int type, String target, String actingRole, Runnable confirm, Runnable cancel) {
        active = true; eventType = type;
        targetName = target != null ? target : ""; role = actingRole != null ? actingRole : ""; onConfirm = confirm; onCancel = cancel; elapsed = 0f;
        button1Down = false; button2Down = false; holdTime1 = 0f; holdTime2 = 0f;
        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
    }
    
    public final void render(SpriteBatch spriteBatch) {
        if (!active) return;
        int screenWidth = ScenarioHost.graphics.getWidth();
        int screenHeight = ScenarioHost.graphics.getHeight();
        float alpha = Math.min(1f, elapsed / 0.4f);
        // The dialog fades in over 0.4 s, and the backdrop reaches 0.7 black opacity at full
        // alpha.
        spriteBatch.setColor(0f, 0f, 0f, 0.7f * alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, 0, 0, screenWidth, screenHeight);
        panelWidth = MathUtil.fitSize((int)40, screenWidth, Ui.dp(550));
        int textWidth = panelWidth - Ui.dp(40);
        String typeStr, key;
        if (eventType == 0) { typeStr = "event_ally_attacked_title"; key = "event_ally_attacked_desc"; }
        else if (eventType == 1) { typeStr = "event_capitulation_title"; key = "event_capitulation_desc"; }
        else { typeStr = "event_rebel_demands_title"; key = "gov".equals(role) ? "event_rebel_demands_desc_gov" : "event_rebel_demands_desc_release"; }
        String eventTitle = MathUtil.appendLocalized((String) typeStr, new StringBuilder("⚠ "));
        String desc;
        if (eventType == 2) {
            // For the "gov" role, targetName becomes part of a key, "gov_" + targetName, and the
            // localized string for that key fills the description.
            if ("gov".equals(role)) { String roleStr = LanguageManager.getString("gov_" + targetName); desc = LanguageManager.formatString((String) key, roleStr); }
            else desc = LanguageManager.formatString((String) key, targetName);
        }
        else desc = LanguageManager.formatString((String) key, targetName, role);
        int descHeightPx;
        { Ui.bodyFont.getData().setScale(1.0f, 1.0f); Ui.layout.setText(Ui.bodyFont, desc, Color.WHITE, textWidth, 1, true); descHeightPx = (int)Ui.layout.height; }

        // The height is the measured description plus a fixed 220 dp for the header, title,
        // divider and buttons.
        panelHeight = (Ui.dp(220) + descHeightPx);
        panelX = (screenWidth - panelWidth)/2; panelY = (screenHeight - panelHeight)/2;
        // The panel grows in from 85% to full size over 0.2 s; the bounds stored below are the
        // scaled ones.
        float animProgress = 0.85f + 0.15f * Math.min(1f, elapsed / 0.2f);
        int scaledWidth = (int)(panelWidth * animProgress), scaledHeight = (int)(panelHeight * animProgress);
        int scaledX = (screenWidth - scaledWidth)/2, scaledY = (screenHeight - scaledHeight)/2;
        panelX = scaledX; panelY = scaledY; panelWidth = scaledWidth; panelHeight = scaledHeight;
        
        { Color panC = panelColor; panC.set(0.80f, 0.15f, 0.10f, alpha); if(eventType == 1) panC.set(0.90f, 0.10f, 0.10f, alpha); }
        
        spriteBatch.setColor(1f, 1f, 1f, alpha);
        Ui.drawPanel(spriteBatch, panelX, panelY, panelWidth, panelHeight);
        // The header strip uses panelColor: red, or a brighter red for a capitulation.
        int headerHeight = Ui.dp(6);
        spriteBatch.setColor(panelColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, panelX + Ui.dp(4), panelY + Ui.dp(4), panelWidth - Ui.dp(8), headerHeight);
        
        int titleX = panelX + Ui.dp(20), titleY = MathUtil.stackBelow(20, panelY, headerHeight); 
        int titleWidth;
        { Color tc = Ui.accentColor; Color titleColorKey = titleColor; titleColorKey.set(tc.r, tc.g, tc.b, alpha); 
          { Ui.titleFont.getData().setScale(1.0f, 1.0f); Ui.layout.setText(Ui.titleFont, eventTitle); titleWidth = (int)Ui.layout.width; } 
          Ui.drawTitleText(spriteBatch, eventTitle, LayoutUtil.center(panelWidth, titleWidth, 2, panelX), titleY, titleColor); }
        int divY = titleY + Ui.dp(28);
        Color separatorColor = Ui.dividerColor;
        spriteBatch.setColor(separatorColor.r, separatorColor.g, separatorColor.b, alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, titleX, divY, textWidth, Ui.dp(1));
        int descY = divY + Ui.dp(8);
        { Ui.bodyFont.getData().setScale(1.0f, 1.0f); Ui.layout.setText(Ui.bodyFont, desc, 0, desc.length(), titleColor, textWidth, 1, true, null); Ui.bodyFont.draw(spriteBatch, Ui.layout, titleX, descY); }
        
        // A capitulation gets a single centred acknowledge button, 260 × 44 dp, 20 dp above the
        // panel's bottom.
        if (eventType == 1) {
            button1Width = Ui.dp(260); button1Height = Ui.dp(44); button1X = LayoutUtil.center(panelWidth, button1Width, 2, panelX); button1Y = panelY + panelHeight - button1Height - Ui.dp(20);
            // button2 is parked far off-screen with zero size, so no on-screen touch can match its
            // hit test.
            button2X = -9999; button2Y = -9999; button2Width = 0; button2Height = 0;
            
            hover1 = (touchX >= button1X && touchX <= button1X + button1Width && touchY >= button1Y && touchY <= button1Y + button1Height);
            hover2 = false;
            int buttonState = button1Down ? (int)2 : (int)0;
            // While hovered and not pressed, the button is brightened by 0.1 on each colour
            // channel.
            buttonColor.set(0.6f, 0.2f, 0.2f, alpha); if (hover1 && !button1Down) buttonColor.add(.1f, .1f, .1f, 0f);
            Ui.drawButton(button1X, button1Y, button1Width, button1Height, buttonState, buttonColor, spriteBatch);
            String ackText = LanguageManager.getString("event_capitulation_ack"); int clackWidth;
            { Ui.layout.setText(Ui.bodyFont, ackText); clackWidth = (int)Ui.layout.width; }
            { int clackHeight = (int)Ui.layout.height; int clackX = MathUtil.centerInButton((int)button1Width, clackWidth, (int)2, button1X, buttonState);
              int clackY = MathUtil.centerInButton((int)button1Height, clackHeight, (int)2, button1Y, buttonState);
              { Color tc = labelColor; tc.set(1f, 1f, 1f, alpha); Ui.drawLabel(spriteBatch, ackText, clackX, clackY, tc); } }
        } else {
            button1Width = Ui.dp(200); button1Height = Ui.dp(40); button2Width = Ui.dp(200); button2Height = Ui.dp(40);
            button1X = panelX + panelWidth/2 - button1Width - Ui.dp(10); button2X = panelX + panelWidth/2 + Ui.dp(10);
            // The buttons stack when they can't sit side by side. With a dp of 1 px, a 400 px
            // panel is under 40 + 2 × 200 = 440, so both are centred with button2 20 dp above the
            // bottom and button1 10 dp above it. Otherwise they sit 10 dp either side of the panel
            // centre.
            if (panelWidth < Ui.dp(40) + button1Width * 2) { button1X = button2X = LayoutUtil.center(panelWidth, button1Width, 2, panelX); button2Y = panelY + panelHeight - button2Height - Ui.dp(20); button1Y = button2Y - button1Height - Ui.dp(10); }
            else { button1Y = panelY + panelHeight - button1Height - Ui.dp(20); button2Y = panelY + panelHeight - button2Height - Ui.dp(20); }
            hover1 = (touchX >= button1X && touchX <= button1X + button1Width && touchY >= button1Y && touchY <= button1Y + button1Height);
            hover2 = (touchX >= button2X && touchX <= button2X + button2Width && touchY >= button2Y && touchY <= button2Y + button2Height);
            int buttonState = button1Down ? (int)2 : (int)0;
            { Color bc = buttonColor; bc.set(0.15f, 0.4f, 0.15f, alpha); if (hover1 && !button1Down) bc.add(.1f, .1f, .1f, 0f); }
            Ui.drawButton(button1X, button1Y, button1Width, button1Height, buttonState, buttonColor, spriteBatch);
            // Rebel demands label the buttons accept and surrender; the ally event uses join war
            // and ignore.
            String acceptText = LanguageManager.getString(eventType == 2 ? "event_rebel_demands_accept" : "event_join_war_btn");
            int clackWidth;
            { Ui.layout.setText(Ui.bodyFont, acceptText); clackWidth = (int)Ui.layout.width; }
            { int clackHeight = (int)Ui.layout.height; int clackX = MathUtil.centerInButton((int)button1Width, clackWidth, (int)2, button1X, buttonState);
              int clackY = MathUtil.centerInButton((int)button1Height, clackHeight, (int)2, button1Y, buttonState);
              { Color tc = labelColor; tc.set(1f, 1f, 1f, alpha); Ui.drawLabel(spriteBatch, acceptText, clackX, clackY, tc); } }
            buttonState = button2Down ? (int)2 : (int)0;
            { Color bc = buttonColor; bc.set(0.4f, 0.15f, 0.15f, alpha); if (hover2 && !button2Down) bc.add(.1f, .1f, .1f, 0f); }
            Ui.drawButton(button2X, button2Y, button2Width, button2Height, buttonState, buttonColor, spriteBatch);
            String refuseText = LanguageManager.getString(eventType == 2 ? "event_rebel_demands_surrender" : "event_ignore_btn");
            { Ui.layout.setText(Ui.bodyFont, refuseText); clackWidth = (int)Ui.layout.width; }
            { int clackHeight = (int)Ui.layout.height; int clackX2 = MathUtil.centerInButton((int)button2Width, clackWidth, (int)2, button2X, buttonState);
              int clackY2 = MathUtil.centerInButton((int)button2Height, clackHeight, (int)2, button2Y, buttonState);
              { Color tc = labelColor; tc.set(1f, 1f, 1f, alpha); Ui.drawLabel(spriteBatch, refuseText, clackX2, clackY2, tc); } }
        }
        spriteBatch.setColor(Color.WHITE);
        
        // The 0.4 s threshold is the same one touchUp uses, so a hold that shows a tooltip never
        // triggers the button; button1's hold is checked first.
        if (eventType == 0) {
            // Tooltips appear once a button has been held long enough
            String tooltip = null;
            if (holdTime1 > 0.4f) tooltip = LanguageManager.formatString("event_join_war_tt", targetName, role);
            else if (holdTime2 > 0.4f) tooltip = LanguageManager.formatString("event_ignore_tt", targetName, role);
            if (tooltip != null) Tooltip.showTooltip(spriteBatch, tooltip);
        }
    }
    
    public final void touchDown(int x, int y) {
        // Touches in the first 0.1 s are ignored, and the early return after button1 keeps at most
        // one button armed per press.
        if (!active) return; if (elapsed < 0.1f) return; touchX = x; touchY = y; 
        if (x >= button1X && x <= button1X + button1Width && y >= button1Y && y <= button1Y + button1Height) { button1Down = true; return; }
        if (x >= button2X && x <= button2X + button2Width && y >= button2Y && y <= button2Y + button2Height) button2Down = true;
    }
    
    public final void touchUp(int x, int y) {
        if (!active) return; if (elapsed < 0.1f) return;
        if (button1Down && x >= button1X && x <= button1X + button1Width && y >= button1Y && y <= button1Y + button1Height) {
            // A capitulation or rebel event confirms on any release inside the button, while the
            // ally event confirms only after a hold under 0.4 s. active is cleared before
            // onConfirm runs, so a callback that calls show reopens the dialog instead of being
            // closed after it.
            if (eventType == 1 || eventType == 2 || holdTime1 < 0.4f) { active = false; if (onConfirm != null) onConfirm.run(); SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK); }
        }
        if (button2Down && x >= button2X && x <= button2X + button2Width && y >= button2Y && y <= button2Y + button2Height) {
            // Rebel demands always accept the release; otherwise a hold of 0.4 s or more on
            // button2 releases without calling onCancel.
            if (eventType == 2 || holdTime2 < 0.4f) { active = false; if (onCancel != null) onCancel.run(); SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK); }
        }
        // Both buttons are disarmed after every release that passes the guards.
        button1Down = false; button2Down = false;
    }
    
    public final void update(float dt) {
        if (!active) return; elapsed += dt;
        // Each hold time restarts from zero on any frame its button is not down.
        if (button1Down) holdTime1 += dt; else holdTime1 = 0f;
        if (button2Down) holdTime2 += dt; else holdTime2 = 0f;
    }
}
