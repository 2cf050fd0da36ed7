package app.ui;

import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.war.Ui;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * The outbreak centre: a movable window, shown while the player's country has an epidemic, with
 * the cure progress and three measures against the disease. The first button raises the economic
 * effort (paid in gold each day), the second the diplomatic effort (paid in diplomacy points), the
 * third the quarantine (costs production and raises revolution risk). Each press raises that
 * measure by a quarter; a press at full strength stops it. The three efforts add up to the cure
 * progress (Country.getCureProgress).
 *
 * <p>The window acts on touchDown; the game's input processor clears the three pressed flags on
 * release. Dragging the header moves it, the "-" button folds it to its header and "X" fades it
 * out. Coordinates are screen pixels, y down.
 */
public final class EventPanel {

    /** One step of a measure. Four presses reach full strength, a fifth stops it. */
    public static final float STEP = 0.25f;
    /** Seconds the window takes to fade in or out. */
    public static final float FADE_TIME = 0.25f;

    public boolean visible = false;
    /** The close button was pressed: the next update starts the fade-out. */
    public boolean closing = false;
    /** Fading out; visible turns false when fadeTime reaches 1. */
    public boolean fading = false;
    /** Folded to its header strip. */
    public boolean collapsed = false;
    /** The header is held and follows the pointer. */
    public boolean dragging = false;
    /** How far the window is faded out: 0 when fully shown, 1 when shut. */
    public float fadeTime = 1.0f;

    public boolean pressedFirst = false;
    public boolean pressedSecond = false;
    public boolean pressedThird = false;

    /** Top-left corner; negative until the first draw centres the window. */
    public int panelX = -1, panelY = -1;
    public int panelWidth, panelHeight;
    public int headerHeight;
    public int closeX, minimizeX, headerButtonY, headerButtonSize;
    /** Left edge, top and size of the three measure buttons, top to bottom. */
    public int buttonX, buttonWidth, buttonHeight;
    public final int[] buttonY = new int[3];

    public int dragOffsetX, dragOffsetY;

    public final Color tint = new Color();
    public final Color borderTint = new Color();

    /** Labels of the three measures (localized when the bundle has them). */
    public static final String[] MEASURE_KEYS = {"epi_hq_economy", "epi_hq_diplomacy", "epi_hq_quarantine"};
    public static final String[] MEASURE_FALLBACKS = {"Economic effort", "Diplomatic effort", "Quarantine"};
    public static final Color[] MEASURE_COLORS = {
            new Color(0.75f, 0.6f, 0.15f, 1f), new Color(0.2f, 0.45f, 0.8f, 1f), new Color(0.7f, 0.2f, 0.2f, 1f)};

    /**
     * Advances the fade, moves the window while its header is dragged, and starts fading out once
     * the player's country no longer has an epidemic.
     */
    public final void update(float delta) {
        if (!visible) return;
        if (closing) {
            closing = false;
            fading = true;
        }
        if (fading) {
            fadeTime += delta / FADE_TIME;
            if (fadeTime >= 1.0f) {
                fadeTime = 1.0f;
                fading = false;
                dragging = false;
                visible = false;
            }
            return;
        }
        fadeTime = Math.max(0.0f, fadeTime - delta / FADE_TIME);
        Country player = playerCountry();
        if (player == null || !player.hasEpidemic) {
            fading = true;
            return;
        }
        if (dragging) {
            if (ScenarioHost.input.isTouched()) {
                moveTo(ScenarioHost.input.getX() - dragOffsetX, ScenarioHost.input.getY() - dragOffsetY);
            } else {
                dragging = false;
            }
        }
    }

    public final void draw(SpriteBatch batch) {
        if (!visible) return;
        Country player = playerCountry();
        int screenW = ScenarioHost.graphics.getWidth();
        int screenH = ScenarioHost.graphics.getHeight();
        float alpha = 1.0f - fadeTime;

        int pad = Ui.scale(16);
        panelWidth = Math.min(screenW - Ui.scale(40), Ui.scale(420));
        headerHeight = Ui.scale(44);
        buttonHeight = Ui.scale(44);
        int rowGap = Ui.scale(10);
        int infoHeight = Ui.scale(64);
        panelHeight = collapsed ? headerHeight
                : headerHeight + pad + infoHeight + (buttonHeight + rowGap) * 3 + pad;
        if (panelX < 0 || panelY < 0) {
            panelX = (screenW - panelWidth) / 2;
            panelY = (screenH - panelHeight) / 2;
        }
        moveTo(panelX, panelY);

        // Window and header strip
        tint.set(0.12f, 0.05f, 0.05f, 0.95f * alpha);
        borderTint.set(0.7f, 0.2f, 0.2f, alpha);
        Ui.drawGradientPanel(panelX, panelY, panelWidth, panelHeight, Ui.scale(4), tint, borderTint, batch);
        tint.set(0.45f, 0.08f, 0.08f, alpha);
        Ui.fillRect(batch, panelX + Ui.scale(4), panelY + Ui.scale(4), panelWidth - Ui.scale(8), headerHeight - Ui.scale(8), tint);

        Ui.font.getData().setScale(1.0f, 1.0f);
        tint.set(1.0f, 1.0f, 1.0f, alpha);
        Ui.drawText(batch, LanguageManager.getString("ingame_epidemic_hq"), panelX + pad, panelY + Ui.scale(12), tint);

        // Fold and close buttons at the right end of the header
        headerButtonSize = Ui.scale(28);
        headerButtonY = panelY + (headerHeight - headerButtonSize) / 2;
        closeX = panelX + panelWidth - Ui.scale(8) - headerButtonSize;
        minimizeX = closeX - Ui.scale(6) - headerButtonSize;
        tint.set(0.3f, 0.3f, 0.3f, alpha);
        Ui.drawButton(minimizeX, headerButtonY, headerButtonSize, headerButtonSize, 0, tint, batch);
        tint.set(0.6f, 0.15f, 0.15f, alpha);
        Ui.drawButton(closeX, headerButtonY, headerButtonSize, headerButtonSize, 0, tint, batch);
        tint.set(1.0f, 1.0f, 1.0f, alpha);
        Ui.drawSymbol(batch, collapsed ? "+" : "-", minimizeX + headerButtonSize / 2, headerButtonY + headerButtonSize / 2, tint);
        Ui.drawSymbol(batch, "X", closeX + headerButtonSize / 2, headerButtonY + headerButtonSize / 2, tint);

        if (collapsed || player == null) {
            batch.setColor(Color.WHITE);
            return;
        }

        // Cure progress, days left and severity
        int contentX = panelX + pad;
        int contentW = panelWidth - pad * 2;
        int y = panelY + headerHeight + pad;
        float cure = player.getCureProgress();
        tint.set(0.9f, 0.9f, 0.9f, alpha);
        Ui.drawText(batch, LanguageManager.getString("ingame_epidemic_title") + ": " + Math.round(cure * 100.0f) + "%",
                contentX, y, tint);
        Ui.drawTextRight(batch, LanguageManager.getString("ingame_epidemic_days") + " " + player.epidemicTicksLeft,
                contentX + contentW, y, tint);
        int barY = y + Ui.scale(28);
        int barH = Ui.scale(12);
        tint.set(0.25f, 0.1f, 0.1f, alpha);
        Ui.fillRect(batch, contentX, barY, contentW, barH, tint);
        tint.set(0.2f, 0.7f, 0.3f, alpha);
        Ui.fillRect(batch, contentX, barY, contentW * cure, barH, tint);
        tint.set(0.8f, 0.2f, 0.2f, alpha * 0.8f);
        // The severity marker shows how much of the bar the disease still takes.
        Ui.fillRect(batch, contentX + contentW * Math.min(1.0f, player.epidemicSeverity) - Ui.scale(1), barY - Ui.scale(3),
                Ui.scale(2), barH + Ui.scale(6), tint);

        // The three measures
        float[] levels = {player.epidemicCureEconomy, player.epidemicCureDiplomacy, player.epidemicCureQuarantine};
        boolean[] pressed = {pressedFirst, pressedSecond, pressedThird};
        buttonWidth = contentW;
        buttonX = contentX;
        int rowY = panelY + headerHeight + pad + infoHeight;
        for (int i = 0; i < 3; i++) {
            buttonY[i] = rowY;
            Color c = MEASURE_COLORS[i];
            float shade = levels[i] > 0.0f ? 1.0f : 0.55f;
            tint.set(c.r * shade, c.g * shade, c.b * shade, alpha);
            Ui.drawButton(buttonX, rowY, buttonWidth, buttonHeight, pressed[i] ? Ui.scale(2) : 0, tint, batch);
            int press = pressed[i] ? Ui.scale(2) : 0;
            tint.set(1.0f, 1.0f, 1.0f, alpha);
            Ui.drawText(batch, measureLabel(i), buttonX + pad + press, rowY + Ui.scale(12) + press, tint);
            Ui.drawTextRight(batch, Math.round(levels[i] * 100.0f) + "%", buttonX + buttonWidth - pad + press,
                    rowY + Ui.scale(12) + press, tint);
            rowY += buttonHeight + rowGap;
        }
        batch.setColor(Color.WHITE);
    }

    /**
     * Handles a press. The close, fold and measure buttons act at once; a press elsewhere on the
     * header starts a drag. Presses during the fade-in or the fade-out are ignored.
     */
    public final void touchDown(int x, int y) {
        if (!visible || closing || fading || fadeTime > 0.0f) return;
        if (inside(x, y, closeX, headerButtonY, headerButtonSize, headerButtonSize)) {
            closing = true;
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            return;
        }
        if (inside(x, y, minimizeX, headerButtonY, headerButtonSize, headerButtonSize)) {
            collapsed = !collapsed;
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            return;
        }
        if (inside(x, y, panelX, panelY, panelWidth, headerHeight)) {
            dragging = true;
            dragOffsetX = x - panelX;
            dragOffsetY = y - panelY;
            return;
        }
        if (collapsed) return;
        for (int i = 0; i < 3; i++) {
            if (inside(x, y, buttonX, buttonY[i], buttonWidth, buttonHeight)) {
                if (i == 0) pressedFirst = true;
                else if (i == 1) pressedSecond = true;
                else pressedThird = true;
                raiseMeasure(i);
                return;
            }
        }
    }

    /** Raises measure i (0 economy, 1 diplomacy, 2 quarantine) of the player's country by STEP. */
    public final void raiseMeasure(int i) {
        Country player = playerCountry();
        if (player == null || !player.hasEpidemic) {
            SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
            return;
        }
        if (i == 0) player.epidemicCureEconomy = nextLevel(player.epidemicCureEconomy);
        else if (i == 1) player.epidemicCureDiplomacy = nextLevel(player.epidemicCureDiplomacy);
        else player.epidemicCureQuarantine = nextLevel(player.epidemicCureQuarantine);
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
    }

    /** The level after one press: a step up, or back to 0 from full strength. */
    public static float nextLevel(float level) {
        if (level >= 1.0f - 0.001f) return 0.0f;
        return Math.min(1.0f, level + STEP);
    }

    public static String measureLabel(int i) {
        String key = MEASURE_KEYS[i];
        return LanguageManager.hasKey(key) ? LanguageManager.getString(key) : MEASURE_FALLBACKS[i];
    }

    /** Moves the window, keeping its header on screen. */
    private void moveTo(int x, int y) {
        int screenW = ScenarioHost.graphics.getWidth();
        int screenH = ScenarioHost.graphics.getHeight();
        panelX = Math.max(0, Math.min(screenW - panelWidth, x));
        panelY = Math.max(0, Math.min(screenH - headerHeight, y));
    }

    private static Country playerCountry() {
        GameManager manager = GameManager.getInstance();
        return manager != null ? manager.playerCountry : null;
    }

    private static boolean inside(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && x <= rx + rw && y >= ry && y <= ry + rh;
    }
}
