/*
 * Shows a modal window at the end of an epidemic event that reports the stored severity,
 * casualties and gold, and closes when its one button is clicked. open stores the figures and
 * restarts a clock that update advances each frame. draw derives the fade and pop-in from that
 * clock, lays out and paints the overlay, panel, header, text and button, and writes the panel and
 * button rectangles into public fields. touchDown and touchUp hit-test against the rectangles from
 * the most recent draw, and a press followed by a release inside the button clears active.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.util.MathUtil;
import app.util.LayoutUtil;
import app.war.Ui;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import game.country.LanguageManager;

/**
 * Modal window shown when an Epidemic event ends.
 */
public final class EpidemicEndPanel {

    /**
     * Gates update, draw and both touch handlers; only open sets it and only a completed button
     * click in touchUp clears it.
     */
    public boolean active = false;
    /**
     * Seconds since open; it drives the fade, the pop-in and the input delay, so it keeps growing
     * and every use clamps or compares it.
     */
    public float elapsed = 0f;

    /**
     * Recomputed on every draw; after draw these hold the scaled, centred rectangle rather than
     * the base size.
     */
    public int panelX, panelY, panelWidth, panelHeight;
    /**
     * True from a touchDown on the button until the next touchUp; draw uses it to shift the button
     * down and choose the darker colour.
     */
    public boolean pressed = false;
    public int buttonX, buttonY, buttonWidth, buttonHeight;

    /**
     * Overwritten on every draw with the current alpha; barColor tints the top bar first and is
     * then reset for the title text.
     */
    public final Color barColor = new Color();
    public final Color buttonColor = new Color();
    public final Color textColor = new Color();
    public final Color statusColor = new Color();

    public long gold = 0L;
    public long casualties = 0L;
    public float severity = 0f;

    /**
     * Resetting elapsed and pressed makes a reopened panel replay its fade and drop a press left
     * over from before; severity is a fraction, shown as a percentage in draw.
     */
    public final void open(long gold, long casualties, float severity) {
        this.gold = gold;
        this.casualties = casualties;
        this.severity = severity;
        this.active = true;
        this.elapsed = 0f;
        this.pressed = false;
        SoundManager.getInstance().play(SoundManager.SoundType.SELECT);
    }

    public final void update(float deltaTime) {
        if (!active) return;
        this.elapsed += deltaTime;
    }

    public final void draw(SpriteBatch batch) {
        if (!active) return;

        final int width = ScenarioHost.graphics.getWidth();
        final int height = ScenarioHost.graphics.getHeight();

        // Fade from 0 to 1 over 0.4 seconds; at elapsed 0.2, alpha is 0.5 and the overlay is drawn
        // at 0.375 opacity.
        float alpha = Math.min(1.0f, elapsed / 0.4f);
        batch.setColor(0, 0, 0, 0.75f * alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, width, height);

        final int maxWidth = Ui.scale(420);
        panelWidth = MathUtil.fitPanelX(40, width, maxWidth);

        // Wrap width keeps a 30-unit margin on each side, taken from the unscaled width so the
        // text wraps the same way throughout the pop-in.
        final int contentWidth = panelWidth - Ui.scale(60);
        final int padding = Ui.scale(30);

        String title = MathUtil.appendText("epidemic_end_title", new StringBuilder("\u2623 "));
        String flavor = LanguageManager.getString("epidemic_desc_end_flavor");

        if (flavor == null || flavor.equals("epidemic_desc_end_flavor")) {
            flavor = LanguageManager.getString("epidemic_desc_end_flavor");
        }

        // Scale is reset before measuring so this height matches the later draw of the same text.
        Ui.font.getData().setScale(1.0f, 1.0f);
        Ui.layout.setText(Ui.font, flavor, Color.WHITE, contentWidth, 1, true);
        // Captured now because Ui.layout is shared and is overwritten by the title and button
        // measurements below.
        final float flavorHeight = Ui.layout.height;

        // Base height is 260 scaled units of fixed content plus the wrapped flavor text, before
        // the pop-in scale is applied.
        panelHeight = Ui.scale(260) + (int) flavorHeight;

        // Pop-in scale over the first 0.2 seconds
        float entryScale = Math.min(1.0f, elapsed / 0.2f);
        // Grows from 0.85 to 1 over 0.2 seconds; at elapsed 0.1 the factor is 0.925, so a 400-wide
        // panel is drawn 370 wide and re-centred.
        float scale = 0.85f + entryScale * 0.15f;

        int currentWidth = (int) (panelWidth * scale);
        int currentHeight = (int) (panelHeight * scale);

        panelX = (width - currentWidth) / 2;
        panelY = (height - currentHeight) / 2;
        // The fields take the scaled size so the layout below and the hit tests use what is
        // actually on screen.
        panelWidth = currentWidth;
        panelHeight = currentHeight;

        batch.setColor(1, 1, 1, alpha);
        Color bgColor = new Color(0.12f, 0.05f, 0.05f, 1.0f);
        Color borderColor = new Color(0.7f, 0.2f, 0.2f, 1.0f);

        Ui.drawGradientPanel(panelX, panelY, panelWidth, panelHeight, Ui.scale(6), bgColor, borderColor, batch);
        batch.setColor(0.4f, 0f, 0f, alpha * 0.5f);
        // Dark red wash inset by the 6-unit border on every side, at half the current fade alpha.
        ImageManager.getImage(GameImages.gradientFull3).drawScaled(batch, panelX + Ui.scale(6), panelY + Ui.scale(6), panelWidth - Ui.scale(12), panelHeight - Ui.scale(12));

        final int topBarHeight = Ui.scale(6);
        barColor.set(0.8f, 0.1f, 0.1f, alpha);
        batch.setColor(barColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, panelX + Ui.scale(6), panelY + Ui.scale(6), panelWidth - Ui.scale(12), topBarHeight);
        batch.setColor(Color.WHITE);

        int contentX = panelX + padding;
        int contentY = MathUtil.computeTopY(30, panelY, topBarHeight);

        // The bar has already been drawn, so barColor can be reused as the brighter title colour.
        barColor.set(0.9f, 0.2f, 0.2f, alpha);

        Ui.smallFont.getData().setScale(1.0f, 1.0f);
        Ui.layout.setText(Ui.smallFont, title);
        // Measured with smallFont so that the icon, the gap and the title are centred together as
        // one group.
        final int titleWidth = (int) Ui.layout.width;

        final int iconSize = Ui.scale(36);
        final int spaceSize = Ui.scale(12);
        int totalHeaderWidth = titleWidth + iconSize + spaceSize;
        int headerStartX = LayoutUtil.centerX(panelWidth, totalHeaderWidth, 2, panelX);

        batch.setColor(1, 1, 1, alpha);
        // The icon sits 2 units above the title's y so the two line up in the header row.
        ImageManager.getImage(GameImages.statSkull).drawScaled(batch, headerStartX, contentY - Ui.scale(2), iconSize, iconSize);

        Ui.drawText(batch, title, headerStartX + iconSize + spaceSize, contentY, barColor);

        int dividerY = contentY + Ui.scale(40);
        batch.setColor(0.5f, 0.1f, 0.1f, alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, contentX, dividerY, contentWidth, Ui.scale(2));

        int flavorTextY = dividerY + Ui.scale(16);

        Ui.font.getData().setScale(1.0f, 1.0f);
        // Laid out again at the same width because the title measurement replaced the layout; the
        // result matches flavorHeight.
        Ui.layout.setText(Ui.font, flavor, 0, flavor.length(), Color.WHITE, contentWidth, 1, true, null);

        Ui.font.draw(batch, Ui.layout, contentX, flavorTextY);

        // Stats go below the flavor block with a 24-unit gap, placed by computeTopY from the
        // measured text height.
        int statsStartY = MathUtil.computeTopY(24, (int) flavorHeight, flavorTextY);

        float sevPercent = severity * 100f;
        // Thresholds are strict: 0.125 is heavy and shows as 12 after truncating 12.5, exactly
        // 0.15 is heavy, and 0.10 or less, including negatives, is medium.
        String sevKey = (severity > 0.15f) ? "epi_event_severity_critical" : (severity > 0.10f) ? "epi_event_severity_heavy" : "epi_event_severity_medium";
        String sevStr = LanguageManager.getString(sevKey);

        String statsStr = LanguageManager.getString("epi_event_difficulty") + sevStr + " (" + (int) sevPercent + LanguageManager.getString("epi_event_casualties") + Ui.formatNumber(casualties) + LanguageManager.getString("epi_event_gold_loss") + Ui.formatNumber(gold);

        statusColor.set(0.9f, 0.4f, 0.2f, alpha);
        Ui.layout.setText(Ui.font, statsStr, statusColor, contentWidth, 1, true);
        Ui.font.draw(batch, Ui.layout, contentX, statsStartY);

        Ui.scale(32);
        // The button keeps its base size during the pop-in; only its position follows the scaled
        // panel.
        buttonWidth = Ui.scale(200);
        buttonHeight = Ui.scale(44);

        buttonX = LayoutUtil.centerX(panelWidth, buttonWidth, 2, panelX);

        // The button is anchored to the panel's bottom edge with a 20-unit margin.
        buttonY = panelY + panelHeight - buttonHeight - Ui.scale(20);

        // An unscaled 2-pixel downward shift while pressed, applied to both the button and its
        // label.
        int pressOffset = pressed ? 2 : 0;

        // The pointer is polled here only for hover colouring; the touch handlers use the
        // coordinates passed to them.
        int mouseX = ScenarioHost.input.getX();
        int mouseY = ScenarioHost.input.getY();

        // Lighter only when hovering without a press; a pressed or unhovered button uses the base
        // red.
        if (mouseX >= buttonX && mouseX <= buttonX + buttonWidth && mouseY >= buttonY && mouseY <= buttonY + buttonHeight) {
            if (pressed) {
                buttonColor.set(0.8f, 0.15f, 0.15f, alpha);
            } else {
                buttonColor.set(0.9f, 0.25f, 0.25f, alpha);
            }
        } else {
            buttonColor.set(0.8f, 0.15f, 0.15f, alpha);
        }

        Ui.drawGradientPanel(buttonX, buttonY + pressOffset, buttonWidth, buttonHeight, Ui.scale(4), buttonColor, new Color(0.4f, 0.1f, 0.1f, alpha), batch);

        String buttonText = LanguageManager.getString("time_to_rebuild");
        if (buttonText == null || buttonText.equals("time_to_rebuild")) {
            buttonText = LanguageManager.getString("time_to_rebuild");
        }

        Ui.font.getData().setScale(1.0f, 1.0f);
        Ui.layout.setText(Ui.font, buttonText);
        int textWidth = (int) Ui.layout.width;
        int textHeight = (int) Ui.layout.height;

        int textX = LayoutUtil.centerX(buttonWidth, textWidth, 2, buttonX);
        int textY = MathUtil.computeButtonY(buttonHeight, textHeight, 2, buttonY, pressOffset);

        textColor.set(1.0f, 1.0f, 1.0f, alpha);
        Ui.drawButtonText(batch, buttonText, textX, textY, textColor);

        // Resets the batch tint so later draws are neither reddened nor faded by this panel.
        batch.setColor(Color.WHITE);
    }

    public final void touchDown(int screenX, int screenY) {
        if (!active) return;
        // Touches in the first 0.1 seconds are ignored, while the panel is still scaling in.
        if (elapsed < 0.1f) return;
        // A press outside the button leaves pressed unchanged.
        if (screenX >= buttonX && screenX <= buttonX + buttonWidth && screenY >= buttonY && screenY <= buttonY + buttonHeight) {
            pressed = true;
        }
    }

    public final void touchUp(int screenX, int screenY) {
        if (!active) return;
        if (elapsed < 0.1f) return;

        // Closes only when the press began on the button and the release is also inside it;
        // releasing elsewhere just cancels the press.
        if (pressed) {
            if (screenX >= buttonX && screenX <= buttonX + buttonWidth && screenY >= buttonY && screenY <= buttonY + buttonHeight) {
                active = false;
                SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            }
        }
        // Cleared on every touchUp that passes the guards, so the next frame draws the button
        // unpressed.
        pressed = false;
    }
}
