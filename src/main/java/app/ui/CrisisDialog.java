/*
 * Shows a modal notice for one of two crises, a stagnation or an economic crisis chosen by the
 * stagnation flag, and changes the matching AiTimers fields when the player acknowledges it. Each
 * frame, render lays out and draws a dimmed backdrop, the panel, title, description, status line,
 * two penalty lines and an acknowledge button. It stores the panel and button bounds in public
 * fields. touchDown and touchUp hit-test against those stored bounds, so they act on the last
 * rendered layout. update advances elapsed, which drives the fade, the grow-in and the input
 * delay.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.util.MathUtil;
import app.util.LayoutUtil;
import app.war.Ui;
import app.audio.SoundManager;
import game.country.AiTimers;
import game.country.LanguageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class CrisisDialog {
    
    /**
     * Every method returns at once while this is false; in this class only a successful
     * acknowledge in touchUp clears it.
     */
    public boolean visible = false;
    /**
     * Picks the texts, the header colour, the penalty values and which AiTimers fields touchUp
     * changes.
     */
    public boolean stagnation = false;
    /**
     * Seconds spent visible, advanced only by update; the fade, the grow-in and the 0.1 s input
     * delay all start from whatever value it holds when the dialog becomes visible.
     */
    public float elapsed = 0f;
    
    /**
     * Rewritten by render every frame with the scaled panel and button, so the touch handlers
     * always test the last drawn frame.
     */
    public int panelX, panelY, panelWidth, panelHeight;
    public int buttonX, buttonY, buttonWidth, buttonHeight;
    /**
     * Set by a touchDown inside the button and cleared by the next touchUp that passes the guards;
     * render also draws the button in its pressed state while this is set.
     */
    public boolean pressed = false;

    /**
     * Reused Color instances that render overwrites each frame with the current alpha; titleColor
     * serves the title, the description and the status line.
     */
    public final Color titleColor = new Color();
    public final Color backgroundColor = new Color();
    public final Color penaltyColor = new Color();
    public final Color buttonColor = new Color();
    public final Color ackColor = new Color();

    public final void render(SpriteBatch spriteBatch) {
        if (!visible) return;
        int screenWidth = ScenarioHost.graphics.getWidth(), screenHeight = ScenarioHost.graphics.getHeight();
        // The dialog fades in over 0.4 s: at elapsed 0.2 alpha is 0.5, so the backdrop is black at
        // 0.6 × 0.5 = 0.3 opacity.
        float alpha = Math.min(1f, elapsed / 0.4f);
        spriteBatch.setColor(0f, 0f, 0f, 0.6f * alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, 0, 0, screenWidth, screenHeight);
        panelWidth = MathUtil.fitSize((int)40, screenWidth, Ui.dp(400));
        int textWidth = panelWidth - Ui.dp(40);
        String desc = LanguageManager.getString(stagnation ? "crisis_stagnation_desc" : "crisis_economic_desc");
        int textHeightPx;
        { Ui.bodyFont.getData().setScale(1.0f, 1.0f); Ui.layout.setText(Ui.bodyFont, desc, Color.WHITE, textWidth, 1, true); textHeightPx = (int)Ui.layout.height; }
        // The wrapped description is measured at unscaled size, and a fixed 245 dp is added for
        // the header, title, divider, status line, penalty lines and button.
        panelHeight = textHeightPx + Ui.dp(245);
        panelX = (screenWidth - panelWidth)/2;
        panelY = (screenHeight - panelHeight)/2;
        // The panel grows from 85% to full size over 0.2 s: at elapsed 0.1 the factor is 0.925, so
        // a 400 px panel is drawn 370 px wide at x = (1080 − 370) / 2 = 355 on a 1080 px screen.
        float animProgress = 0.85f + 0.15f * Math.min(1f, elapsed / 0.2f);
        int scaledWidth = (int)(panelWidth * animProgress), scaledHeight = (int)(panelHeight * animProgress);
        int scaledX = (screenWidth - scaledWidth)/2, scaledY = (screenHeight - scaledHeight)/2;
        // The public bounds now hold the scaled panel, so the button placed from them and the hit
        // tests follow the animation.
        panelX = scaledX; panelY = scaledY; panelWidth = scaledWidth; panelHeight = scaledHeight;
        // The header strip is grey for stagnation and red for an economic crisis.
        float[] bgRgb = stagnation ? new float[]{0.4f, 0.4f, 0.4f} : new float[]{0.80f, 0.15f, 0.10f};
        
        Color bgColor = backgroundColor; bgColor.set(bgRgb[0], bgRgb[1], bgRgb[2], alpha);
        spriteBatch.setColor(1f, 1f, 1f, alpha);
        Ui.drawPanel(spriteBatch, panelX, panelY, panelWidth, panelHeight);
        
        spriteBatch.setColor(1f, 1f, 1f, alpha);
        int headerHeight = Ui.dp(6);
        spriteBatch.setColor(bgColor);
        // This coloured header strip is inset 4 dp inside the panel's top and sides.
        ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, panelX + Ui.dp(4), panelY + Ui.dp(4), panelWidth - Ui.dp(8), headerHeight);
        spriteBatch.setColor(Color.WHITE);
        int titleX = panelX + Ui.dp(20), titleY = MathUtil.stackBelow((int)20, panelY, headerHeight);
        String title = MathUtil.appendLocalized(stagnation ? "crisis_stagnation_title" : "crisis_economic_title", new StringBuilder("⚠ "));
        int titleWidth;
        { Color tc = Ui.accentColor; Color titleColorKey = titleColor; titleColorKey.set(tc.r, tc.g, tc.b, alpha); 
          { Ui.titleFont.getData().setScale(1.0f, 1.0f); Ui.layout.setText(Ui.titleFont, title); titleWidth = (int)Ui.layout.width; } 
          // The title is centred from its measured width, while the divider, description and
          // penalties start at the left margin titleX.
          Ui.drawTitleText(spriteBatch, title, LayoutUtil.center(panelWidth, titleWidth, (int)2, panelX), titleY, titleColor); }
        int divY = titleY + Ui.dp(28);
        Color separatorColor = Ui.dividerColor;
        spriteBatch.setColor(separatorColor.r, separatorColor.g, separatorColor.b, alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(spriteBatch, titleX, divY, textWidth, Ui.dp(1));
        int textY = divY + Ui.dp(8);
        spriteBatch.setColor(Color.WHITE);
        spriteBatch.setColor(1f, 1f, 1f, alpha);
        { Ui.bodyFont.getData().setScale(1.0f, 1.0f); Ui.layout.setText(Ui.bodyFont, desc, 0, desc.length(), titleColor, textWidth, 1, true, null); Ui.drawLayout(spriteBatch, Ui.layout, titleX, textY, titleColor); }
        int statusY;
        { statusY = MathUtil.stackBelow((int)24, textHeightPx, textY);
          Ui.bodyFont.setColor(Color.WHITE);
          // The economic status shows 60, the same number of seconds touchUp writes into
          // countdownSeconds.
          String statusText;
          { if(stagnation) statusText = MathUtil.appendLocalized("crisis_duration_stagnation", new StringBuilder("⏱ "));
            else { AiTimers.getInstance(); statusText = "⏱ " + LanguageManager.formatString("crisis_duration_economic", String.valueOf((int)60f)); }
            { Color tc = Ui.accentColor; Color titleColorKey = titleColor; titleColorKey.set(tc.r, tc.g, tc.b, alpha); Ui.drawText(spriteBatch, statusText, titleX, statusY, titleColor); } }
          int penaltyY = statusY + Ui.dp(20);
          Color redColor = penaltyColor; redColor.set(0.7f, 0.1f, 0.1f, alpha);
          // Stagnation shows -100% and -35%, and an economic crisis shows -50% and -30%; each
          // value follows the warning sign and goes to appendLocalized with its key.
          String flag1 = "⚠ ", val1;
          { if(stagnation) val1 = "-100%"; else val1 = "-50%";
            String key1 = stagnation ? "crisis_stagnation_penalty1" : "crisis_economic_penalty1";
            StringBuilder args1 = LayoutUtil.concat((String)flag1, (String)val1, (String)" ");
            String line1 = MathUtil.appendLocalized(key1, args1);
            String val2; if(stagnation) val2 = "-35%"; else val2 = "-30%";
            String key2 = stagnation ? "crisis_stagnation_penalty2" : "crisis_economic_penalty2";
            StringBuilder args2 = LayoutUtil.concat((String)flag1, (String)val2, (String)" ");
            String line2 = MathUtil.appendLocalized(key2, args2);
            Ui.drawText(spriteBatch, line1, titleX, penaltyY, penaltyColor);
            Ui.drawText(spriteBatch, line2, titleX, penaltyY + Ui.dp(18), penaltyColor); } }
        Ui.dp(24);
        buttonWidth = Ui.dp(200); buttonHeight = Ui.dp(40);
        buttonX = LayoutUtil.center(panelWidth, buttonWidth, (int)2, panelX);
        // The button is centred horizontally and sits 20 dp above the bottom of the scaled panel.
        buttonY = panelY + panelHeight - buttonHeight - Ui.dp(20);
        // The button state is 2 while pressed and 0 otherwise; the same value goes to
        // centerInButton, so the label placement follows the button state.
        int buttonState = pressed ? (int)2 : (int)0;
        Color borderColor = Ui.buttonTint;
        buttonColor.set(borderColor.r, borderColor.g, borderColor.b, alpha);
        Ui.drawButton(buttonX, buttonY, buttonWidth, buttonHeight, (int)buttonState, buttonColor, spriteBatch);
        String ackText = LanguageManager.getString("epoch_acknowledge");
        // Ui.layout is shared by every measurement in render, so ackHeight must be read right
        // after ackText is measured and before any other setText.
        int ackWidth;
        { Ui.bodyFont.getData().setScale(1.0f, 1.0f); Ui.layout.setText(Ui.bodyFont, ackText); ackWidth = (int)Ui.layout.width; }
        { int ackHeight = (int)Ui.layout.height; 
          int ackX = MathUtil.centerInButton((int)buttonWidth, ackWidth, (int)2, buttonX, (int)buttonState);
          int ackY = MathUtil.centerInButton((int)buttonHeight, ackHeight, (int)2, buttonY, (int)buttonState);
          { Color tc = Ui.accentColor; ackColor.set(tc.r, tc.g, tc.b, alpha); Ui.drawText(spriteBatch, ackText, ackX, ackY, ackColor); } }
        // The batch tint is reset so later drawing does not keep this dialog's alpha.
        spriteBatch.setColor(Color.WHITE);
    }

    /**
     * A press only arms the button, and nothing happens until the release; touches in the first
     * 0.1 s are ignored.
     */
    public final void touchDown(int x, int y) {
        if (!visible) return;
        if (elapsed < 0.1f) return;
        if (x >= buttonX && x <= buttonX + buttonWidth && y >= buttonY && y <= buttonY + buttonHeight) pressed = true;
    }

    public final void touchUp(int x, int y) {
        if (!visible) return;
        if (elapsed < 0.1f) return;
        // The dialog acknowledges only when the press began and ended inside the button.
        // Stagnation clears timeoutReady and sets alertActive; an economic crisis clears
        // goldDepleted, sets countingDown with 60 s and zeroes goldLowSeconds.
        if (pressed && x >= buttonX && x <= buttonX + buttonWidth && y >= buttonY && y <= buttonY + buttonHeight) {
            if (stagnation) { AiTimers gt = AiTimers.getInstance(); gt.timeoutReady = false; gt.alertActive = true; }
            else { AiTimers gt = AiTimers.getInstance(); gt.goldDepleted = false; gt.countingDown = true; gt.countdownSeconds = 60f; gt.goldLowSeconds = 0f; }
            visible = false;
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        }
        // Every release that gets past the two guards disarms the button, whether it landed inside
        // or not.
        pressed = false;
    }

    public final void update(float dt) {
        if (!visible) return;
        elapsed += dt;
    }
}
