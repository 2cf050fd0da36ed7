/*
 * Draws a pause or resume button that slides in from the right screen edge while its title is
 * "expanded" and slides back out otherwise. expandProgress eases toward 1 or 0 each frame, and an
 * ease-out cubic turns it into a horizontal position. The centre image shows the action its
 * ClickerPauseAction would take for the chosen clicker.
 */
package ru.nortarex.david.cgs.menus;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.ui.OrbRenderer;
import app.util.MathUtil;
import app.war.Ui;
import app.widget.LabeledButton;
import game.country.Country;
import game.country.GameManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class ExpandingClickerPanel extends LabeledButton {

    public final int screenWidth, panelWidth;
    public final OrbRenderer icon;
    public final int clickerType;
    /**
     * Runs from 0 (fully off screen) to 1 (fully in) and is only changed in draw.
     */
    public float expandProgress = 0f;

    public ExpandingClickerPanel(int x, int y, int width, int height, Color backgroundColor, Color textColor, ClickerPauseAction action, int screenWidth, int panelWidth, OrbRenderer icon, int clickerType) {
        super(x, y, width, height, null, backgroundColor, textColor, action);
        this.screenWidth  = screenWidth;
        this.panelWidth   = panelWidth;
        this.icon         = icon;
        this.clickerType  = clickerType;
    }

    @Override
    public void draw(SpriteBatch j, int offsetX, int offsetY) {
        float dt = ScenarioHost.graphics.getDeltaTime();
        if ("expanded".equals(title)) expandProgress = MathUtil.approachUp(dt, 6f, expandProgress, 1f);
        else expandProgress = MathUtil.approachDown(dt, 6f, expandProgress, 0f);

        // The resizable flag is true once progress passes 0.05. Below 0.01 nothing is drawn and
        // posX keeps its last value.
        resizable = expandProgress > 0.05f;
        if (expandProgress <= 0.01f) return;

        GameManager gm = GameManager.getInstance();
        if (gm == null) return;
        Country ls = gm.playerCountry;
        if (ls == null) return;

        // Ease-out cubic slide in from the right screen edge
        float t = 1f - (float)Math.pow(1f - expandProgress, 3.0);
        // Slides from screenWidth to panelWidth plus dp(8) left of the edge. With screenWidth
        // 1000, panelWidth 100, dp(8) 8 and progress 0.5, t = 0.875 and posX = 1000 − 108 × 0.875
        // = 905.
        posX = (int)(screenWidth + (screenWidth - panelWidth - Ui.dp(8) - screenWidth) * t);

        int pressOff = disabled ? 2 : 0;

        if (icon != null) {
            float bright = (selected && !disabled) ? 0.5f : 0.4f;
            icon.drawOrb(j, posX + offsetX, posY + offsetY + pressOff, width, bright, bright - 0.04f, bright - 0.08f, false);
        }

        int p = Ui.dp(10);

        j.setColor(Color.WHITE);

        boolean isPaused = (clickerType == 1) ? ls.isDiploClickerPaused : (clickerType == 2) ? ls.isMilClickerPaused : ls.isAutoclickerPaused;

        // A paused clicker shows the play image, a running one the pause image.
        ImageManager.getImage(isPaused ? GameImages.playClicker : GameImages.pauseClicker)
                .drawScaled(j, posX + offsetX + p, posY + offsetY + p + pressOff, width - p*2, height - p*2);
    }
}
