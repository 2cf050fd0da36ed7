/*
 * Modal popup that, once shown for a Country, darkens the screen and draws a framed warning. The
 * warning names the epidemic source and the displayed infection chance and has one confirm button.
 * The caller drives it every frame: update advances elapsed for the fade and scale-in animation,
 * draw lays out the dialog and stores the button rectangle, and touchDown/touchUp test presses
 * against that stored rectangle. A completed press rolls against actualInfectionChance. A hit
 * fills in the country's epidemic fields, a miss runs the callback, and either way the dialog
 * hides.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.audio.SoundManager.SoundType;
import app.core.ScenarioHost;
import app.util.AlignUtil;
import app.util.LayoutUtil;
import app.util.MathUtil;
import app.war.Ui;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

/**
 * Dialog warning the player about an epidemic source and showing the
 * chance of infection.
 *
 * <p>
 * Confirming the dialog rolls whether the country gets infected.
 * </p>
 */
public final class EpidemicWarningDialog
{

    // ---- Constants ----
    private static final int TEXT_PADDING = 30;
    private static final int BUTTON_BOTTOM_MARGIN = 20;

    /**
     * Both touch handlers ignore input during the first 0.1 seconds after show.
     */
    private static final float ACTIVATION_DELAY = 0.1f;

    /**
     * These rectangles are recomputed on every draw, and the touch handlers read whatever the most
     * recent draw stored, so hit testing follows the animated size.
     */
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int buttonX;
    public int buttonY;
    public int buttonWidth;
    public int buttonHeight;

    public boolean visible = false;
    /**
     * Seconds since show; update advances it only while the dialog is visible.
     */
    public float elapsed = 0f;
    /**
     * Set by touchDown on the button and cleared by touchUp. While it is set, the button is drawn
     * 2 px lower and without the hover color.
     */
    public boolean pressed = false;
    public Runnable callback;

    // Reusable colors
    public final Color textColor = new Color();
    public final Color buttonColor = new Color();
    public final Color buttonTextColor = new Color();
    public Country nation;

    public final void draw(SpriteBatch batch)
    {
        if (!visible || nation == null)
            return;

        int screenWidth = ScenarioHost.graphics.getWidth();
        int screenHeight = ScenarioHost.graphics.getHeight();

        // Alpha ramps linearly over 0.4 seconds: elapsed 0.1 gives 0.25, and it stays at 1 from
        // 0.4 on.
        float fade = Math.min(1f, elapsed / 0.4f);

        // Dark overlay
        batch.setColor(0, 0, 0, 0.75f * fade);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, screenWidth, screenHeight);

        // Unscaled width; the animated width overwrites it a few steps below.
        dialogWidth = LayoutUtil.clampWidth(40, screenWidth, Ui.scale(440));

        int textAreaWidth = dialogWidth - Ui.scale(TEXT_PADDING * 2);
        String title = LanguageManager.getString("epi_warn_title");
        String sourceCode = nation.epidemicSourceCountry;
        // A null source falls back to the localized unknown label, and that label is passed
        // through LanguageManager.getString a second time when the text is built.
        String sourceCountry = sourceCode != null ? sourceCode : LanguageManager.getString("epi_warn_unknown");
        String distanceStr = nation.isEpidemicSourceNeighbor 
                ? LanguageManager.getString("epi_warn_neighbor") 
                : LanguageManager.getString("epi_warn_distant");

        String fullText = LanguageManager.getString("epi_warn_text_prefix") + distanceStr
                + LanguageManager.getString("epi_warn_text_country") + LanguageManager.getString(sourceCountry) + "!\n\n"
                + LanguageManager.getString("epi_warn_text_body");
        
        // The shown percentage comes from displayInfectionChance truncated to an int, while
        // touchUp rolls against the separate actualInfectionChance.
        String chanceStr = LanguageManager.getString("epi_warn_chance") + (int)nation.displayInfectionChance + "%";

        Ui.font.getData().setScale(1.0f, 1.0f);
        // This first layout only measures the wrapped body height, so the dialog can be sized
        // before anything is drawn.
        Ui.layout.setText(Ui.font, fullText, Color.WHITE, textAreaWidth, Align.center, true);

        int textHeight = (int) Ui.layout.height;
        dialogHeight = Ui.scale(220) + textHeight;

        // Scale grows from 0.85 to 1 over 0.2 seconds. At elapsed 0.1 it is 0.925, so a width of
        // 440 becomes 407.
        float scale = Math.min(1f, elapsed / 0.2f) * 0.15f + 0.85f;
        int scaledWidth = (int) (dialogWidth * scale);
        int scaledHeight = (int) (dialogHeight * scale);

        // Centering uses the scaled size, which is then written back so that the button placement
        // and touch tests use the animated rectangle.
        dialogX = (screenWidth - scaledWidth) / 2;
        dialogY = (screenHeight - scaledHeight) / 2;
        dialogWidth = scaledWidth;
        dialogHeight = scaledHeight;

        batch.setColor(1f, 1f, 1f, fade);
        Ui.drawFrame(dialogX, dialogY, dialogWidth, dialogHeight, Ui.scale(6), new Color(0.12f, 0.08f, 0.05f, 1f), new Color(0.7f, 0.5f, 0.2f, 1f), batch);

        batch.setColor(0.4f, 0.2f, 0, 0.5f * fade);
        ImageManager.getImage(GameImages.gradientFull3).drawScaled(batch, dialogX + Ui.scale(6), dialogY + Ui.scale(6), dialogWidth - Ui.scale(12),
                dialogHeight - Ui.scale(12));

        int lineHeight = Ui.scale(6);
        textColor.set(0.8f, 0.6f, 0.1f, fade);
        batch.setColor(textColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, dialogX + Ui.scale(6), dialogY + Ui.scale(6), dialogWidth - Ui.scale(12), lineHeight);
        batch.setColor(Color.WHITE);

        int y = dialogY;
        y = LayoutUtil.centerInRow(30, y, lineHeight);
        textColor.set(0.9f, 0.7f, 0.2f, fade);
        Ui.smallFont.getData().setScale(1.0f, 1.0f);
        Ui.layout.setText(Ui.smallFont, title);
        int titleWidth = (int) Ui.layout.width;
        int iconSize = Ui.scale(36);
        int totalWidth = iconSize + Ui.scale(12) + titleWidth;
        int startX = AlignUtil.alignX(dialogWidth, totalWidth, 2, dialogX);
        
        batch.setColor(1, 1, 1, fade);
        ImageManager.getImage(GameImages.statSkull).drawScaled(batch, startX, y - Ui.scale(2), iconSize, iconSize);
        Ui.drawText(batch, title, startX + iconSize + Ui.scale(12), y, textColor);

        y += Ui.scale(40);
        batch.setColor(0.5f, 0.3f, 0.1f, fade);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, dialogX + Ui.scale(TEXT_PADDING), y, textAreaWidth, Ui.scale(2));

        y += Ui.scale(16);
        Ui.font.getData().setScale(1.0f, 1.0f);
        // Laid out again because measuring the title replaced the contents of the shared
        // Ui.layout.
        Ui.layout.setText(Ui.font, fullText, 0, fullText.length(), Color.WHITE, textAreaWidth, Align.center, true, null);
        Ui.font.draw(batch, Ui.layout, dialogX + Ui.scale(TEXT_PADDING), y);
        
        y = LayoutUtil.centerInRow(20, textHeight, y);
        Ui.font.getData().setScale(1.1f, 1.1f);
        Ui.layout.setText(Ui.font, chanceStr);
        Ui.drawTextCentered(batch, chanceStr, dialogX + (dialogWidth / 2), y, new Color(1f, 0.4f, 0.4f, fade));

        // Button
        Ui.font.getData().setScale(1.0f, 1.0f);
        buttonWidth = Ui.scale(280);
        buttonHeight = Ui.scale(44);
        buttonX = AlignUtil.alignX(dialogWidth, buttonWidth, 2, dialogX);
        // The button sits BUTTON_BOTTOM_MARGIN above the bottom edge of the scaled dialog,
        // centered horizontally.
        buttonY = dialogY + dialogHeight - buttonHeight - Ui.scale(BUTTON_BOTTOM_MARGIN);

        int btnOffset = pressed ? 2 : 0;
        int mx = ScenarioHost.input.getX();
        int my = ScenarioHost.input.getY();
        // The hover tint compares the current input position with the rectangle just computed and
        // is suppressed while the button is pressed.
        if (mx >= buttonX && mx <= buttonX + buttonWidth && my >= buttonY && my <= buttonY + buttonHeight
                && !pressed)
        {
            buttonColor.set(0.9f, 0.6f, 0.25f, fade);
        } else
        {
            buttonColor.set(0.8f, 0.5f, 0.15f, fade);
        }

        Ui.drawFrame(buttonX, buttonY + btnOffset, buttonWidth, buttonHeight, Ui.scale(4), buttonColor, new Color(0.4f, 0.2f, 0.1f, fade), batch);

        String btnText = LanguageManager.getString("epi_warn_button");
        Ui.font.getData().setScale(1.0f, 1.0f);
        Ui.layout.setText(Ui.font, btnText);

        Ui.drawButtonText(batch, btnText,
                AlignUtil.alignX(buttonWidth, (int) Ui.layout.width, 2, buttonX),
                LayoutUtil.centerWithOffset(buttonHeight, (int) Ui.layout.height, 2, buttonY, btnOffset),
                buttonTextColor.set(1f, 1f, 1f, fade));
        batch.setColor(Color.WHITE);
    }

    public final void setCallback(Runnable callback)
    {
        this.callback = callback;
    }

    /**
     * Resets elapsed and pressed, so every show replays the fade and ignores touches again for
     * ACTIVATION_DELAY.
     */
    public final void show(Country nation)
    {
        this.nation = nation;
        visible = true;
        elapsed = 0f;
        pressed = false;
        SoundManager.getInstance().play(SoundType.SELECT);
    }

    public final void touchDown(int screenX, int screenY)
    {
        if (!visible) return;
        if (elapsed < ACTIVATION_DELAY)
            return;

        if (screenX >= buttonX && screenX <= buttonX + buttonWidth && screenY >= buttonY && screenY <= buttonY + buttonHeight)
        {
            this.pressed = true;
        }
    }

    public final void touchUp(int screenX, int screenY)
    {
        if (!visible) return;

        if (elapsed < ACTIVATION_DELAY)
            return;

        // Counts only if the press began on the button and the release is also on it. Any other
        // release just clears pressed below.
        if (this.pressed && screenX >= buttonX && screenX <= buttonX + buttonWidth && screenY >= buttonY && screenY <= buttonY + buttonHeight)
        {
            // Check if they avoid infection
            if (MathUtil.random.nextFloat() < (nation.actualInfectionChance / 100f))
            {
                // Infection not avoided: infect the country.
                nation.hasEpidemic = true;
                nation.epidemicStartPending = true;
                nation.epidemicEventNotified = false;
                
                // Duration of 40 to 144 ticks, scaled by the epidemic severity setting
                nation.epidemicTicksLeft = Math.max(1, (int)(MathUtil.randomRange(40, 144) * GameManager.getInstance().epidemicSeverityScale));

                // Total severity scales with the epidemic severity setting
                nation.totalEpidemicSeverity = (0.025f + MathUtil.random.nextFloat() * 0.075f) * GameManager.getInstance().epidemicSeverityScale;
                // Spreads the total evenly over the ticks: a total of 0.05 over 50 ticks gives
                // 0.001 per tick. The max(1, ...) on the tick count keeps this divisor at least 1.
                nation.epidemicSeverity = nation.totalEpidemicSeverity / nation.epidemicTicksLeft;
                // The manpower cap is the population fraction given by the total severity; for
                // example, 1,000,000 people at 0.05 gives 50,000.
                nation.maxManpowerDrained = (long)(nation.getTotalPopulation() * nation.totalEpidemicSeverity);
                nation.currentManpowerDrained = 0;
                nation.totalGoldLostToEpidemic = 0;
                ScenarioHost.log.log("EpidemicWarningDialog", "Player FAILED to avoid infection!");
            } else {
                ScenarioHost.log.log("EpidemicWarningDialog", "Player AVOIDED infection!");
                // Only run the callback if the infection was avoided
                if (callback != null) {
                    callback.run();
                }
            }
            
            // The dialog hides after either outcome.
            visible = false;
            SoundManager.getInstance().play(SoundType.BUTTON_CLICK);
        }
        // Runs for every release that passes the visibility and delay checks, whether or not it
        // hit the button.
        this.pressed = false;
    }

    /**
     * Must be called each frame for the fade, the scale animation and the activation delay to
     * progress.
     */
    public final void update(float delta)
    {
        if (!visible) return;
        elapsed += delta;
    }
}
