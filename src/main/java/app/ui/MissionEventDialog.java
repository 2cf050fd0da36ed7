/*
 * Full-screen mission choice with three cards (economy, expansion, diplomacy), each showing a goal
 * from RewardGenerator and an epoch reward. The caller drives it: show() resets the opening
 * animation, and update(delta) advances the timer and background tint. draw(batch) lays out and
 * paints everything, and touchDown/touchUp hit-test the cards. draw recomputes the layout every
 * frame and stores panel and card bounds in fields, which the touch handlers read, so hit testing
 * follows the last drawn frame. Releasing on the card that was pressed opens a ConfirmDialog whose
 * listener applies the choice.
 */
package app.ui;

import app.colorpicker.ConfirmDialog;
import app.core.ScenarioHost;
import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.util.LayoutUtil;
import app.util.MathUtil;
import app.war.Ui;
import game.country.EpochState;
import game.country.LanguageManager;
import game.country.RewardGenerator;
import app.audio.SoundManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class MissionEventDialog {
    /**
     * Overwritten on every draw with the scaled on-screen panel rectangle.
     */
    public int panelX, panelY, panelWidth, panelHeight;
    public int cardWidth, cardHeight;
    /**
     * Card corners from the latest draw, used as inclusive hit boxes by touchDown and touchUp.
     */
    public int ecoCardX, ecoCardY, expCardX, expCardY, dipCardX, dipCardY;

    public boolean visible = false;

    // Confirmation Dialog
    public ConfirmDialog popup = new ConfirmDialog();

    // Animation timer for smooth opening
    public float showTimer = 0f;
    public int pressedIndex = -1; // -1 = none, 0 = Eco, 1 = Exp, 2 = Dip
    /**
     * Card drawn highlighted and used to tint the background. Nothing in this class sets it, and
     * show does not clear it.
     */
    public int selectedIndex = -1;

    /**
     * Scratch colors reused across draws so no Color is allocated per frame. Their values only
     * hold within a single draw call.
     */
    public final Color textColor = new Color();
    public final Color panelColor = new Color();
    public final Color cardColor = new Color();
    // Dynamic color for background category bias
    public final Color backgroundColor;
    public final Color targetColor;

    public MissionEventDialog() {
        new Color();
        // Both start at the neutral tint that update targets when no card is selected, so the
        // background does not shift on first show.
        backgroundColor = new Color(0f, 0f, 0f, 0.2f);
        targetColor = new Color(0f, 0f, 0f, 0.2f);
    }

    public void draw(SpriteBatch batch) {
        if (!visible) {
            // The popup is drawn even when the dialog is hidden, because MissionAcceptListener
            // hides the dialog from inside the popup's confirm callback.
            if (popup != null && popup.active) {
                popup.draw(batch);
            }
            return;
        }

        int w = ScenarioHost.graphics.getWidth();
        int h = ScenarioHost.graphics.getHeight();

        // 1. Darken background (animated fade-in)
        float ratio = Math.min(1f, showTimer / 0.4f);
        batch.setColor(0, 0, 0, 0.6f * ratio);
        int pixel = GameImages.pixel;
        ImageEntry pixelEntry = ImageManager.getImage(pixel);
        pixelEntry.drawScaled(batch, 0, 0, w, h);

        // Background category bias gradient (top and bottom)
        batch.setColor(backgroundColor.r, backgroundColor.g, backgroundColor.b, backgroundColor.a * ratio);
        int bgGradH = Ui.dp(300);
        int grad = GameImages.gradientVertical;
        ImageEntry gradTopEntry = ImageManager.getImage(grad);
        // The same vertical gradient is drawn at the top edge and, flipped, at the bottom, both
        // tinted by the lerped backgroundColor.
        gradTopEntry.draw(batch, 0, h - bgGradH, w, bgGradH, false);
        int grad2 = GameImages.gradientVertical;
        ImageEntry gradBottomEntry = ImageManager.getImage(grad2);
        gradBottomEntry.draw(batch, 0, 0, w, bgGradH, true);

        // 2. Panel dimensions
        int desiredW = MathUtil.fitWidth(40, w, Ui.dp(900));
        panelWidth = desiredW;
        int textWidth = desiredW - Ui.dp(40);

        String description = LanguageManager.getString("mission_event_desc");
        // Ui.font is shared, so its scale is reset before measuring. The height wrapped at
        // textWidth decides the panel height.
        Ui.font.getData().setScale(1f, 1f);
        GlyphLayout glyph = Ui.glyphLayout;
        glyph.setText(Ui.font, description, Color.WHITE, textWidth, 1, true);
        float descLayoutHeight = glyph.height;
        // Measured once at full width with plain white. This height feeds both panelHeight and the
        // card row position.
        int descHeight = (int) descLayoutHeight;

        // The panel is the fixed dp(460) plus the wrapped description, so longer translations grow
        // the dialog instead of spilling out.
        panelHeight = Ui.dp(460) + descHeight;
        panelX = (w - panelWidth) / 2;
        panelY = (h - panelHeight) / 2;

        // Scale animation for opening (smooth pop-in from center)
        float animScale = Math.min(1f, showTimer / 0.2f) * 0.15f + 0.85f;
        int dw = (int) (panelWidth * animScale);
        int dh = (int) (panelHeight * animScale);
        int dx = (w - dw) / 2;
        int dy = (h - dh) / 2;

        // Replaces the unscaled rectangle with the scaled one, so card widths and hit boxes shrink
        // during the pop-in too.
        panelX = dx;
        panelY = dy;
        panelWidth = dw;
        panelHeight = dh;

        // 3. Draw Main Panel
        panelColor.set(0.2f, 0.5f, 0.9f, ratio);
        batch.setColor(1f, 1f, 1f, ratio);
        Ui.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);
        batch.setColor(1f, 1f, 1f, ratio);

        // 3a. Accent color bar along the top
        int borderThickness = Ui.dp(6);
        batch.setColor(panelColor);
        ImageEntry accentBar = ImageManager.getImage(GameImages.pixel);
        accentBar.drawScaled(batch, Ui.dp(4) + panelX, Ui.dp(4) + panelY, panelWidth - Ui.dp(8), borderThickness);
        batch.setColor(Color.WHITE);

        // 4. Header Title
        int contentX = Ui.dp(20) + panelX;
        int titleY = MathUtil.alignPos(20, panelY, borderThickness);
        String title = MathUtil.appendText("mission_event_title", new StringBuilder("\ud83d\udcdc "));
        Color titleTextColor = Ui.titleTextColor;
        textColor.set(titleTextColor.r, titleTextColor.g, titleTextColor.b, ratio);
        Ui.titleFont.getData().setScale(1f, 1f);
        glyph.setText(Ui.titleFont, title);
        int titleW = (int) glyph.width;
        Ui.drawTitleText(batch, title, LayoutUtil.rowY(panelWidth, titleW, 2, panelX), titleY, textColor);
        int separatorY = Ui.dp(28) + titleY;

        // --- Draw separator line ---
        batch.setColor(Ui.separatorColor.r, Ui.separatorColor.g, Ui.separatorColor.b, ratio);
        ImageEntry separatorEntry = ImageManager.getImage(GameImages.pixel);
        separatorEntry.drawScaled(batch, contentX, separatorY, textWidth, Ui.dp(1));
        int descY = Ui.dp(8) + separatorY;

        // --- Draw description text ---
        Ui.font.getData().setScale(1f, 1f);
        // Laid out again with textColor so the fade alpha applies to the drawn text.
        glyph.setText(Ui.font, description, 0, description.length(),
                textColor, textWidth, 1, true, null);
        Ui.font.draw(batch, glyph, contentX, descY);

        int cardsY = MathUtil.alignPos(24, descHeight, descY);

        // 6. Cards (3 columns)
        Ui.font.setColor(Color.WHITE);

        int gap = Ui.dp(15);
        // Three equal columns inside 20-unit side margins and two gaps. For a 900-wide panel at a
        // dp factor of 1: (900 - 40 - 30) / 3 = 276. Card height is fixed and does not follow the
        // pop-in scale.
        cardWidth = (panelWidth - Ui.dp(40) - gap * 2) / 3;
        cardHeight = Ui.dp(320);

        int startX = Ui.dp(20) + panelX;

        ecoCardX = startX;
        ecoCardY = cardsY;
        expCardX = ecoCardX + cardWidth + gap;
        expCardY = cardsY;
        dipCardX = expCardX + cardWidth + gap;
        dipCardY = cardsY;

        // The type numbers 0, 1 and 2 passed here must match pressedIndex, selectedIndex and the
        // index given to MissionAcceptListener.
        drawCard(batch, ecoCardX, ecoCardY, cardWidth, cardHeight, 0,
                "mission_option_eco", ratio);
        drawCard(batch, expCardX, expCardY, cardWidth, cardHeight, 1,
                "mission_option_exp", ratio);
        drawCard(batch, dipCardX, dipCardY, cardWidth, cardHeight, 2,
                "mission_option_dip", ratio);

        batch.setColor(Color.WHITE);

        // Draw Confirmation Popup on top if active
        if (popup != null && popup.active) {
            popup.draw(batch);
        }
    }

    /**
     * Paints one card. type picks the color, icon, goal text and epoch: 0 is economy, 1 is
     * expansion and anything else is diplomacy. The shared font scale changes during the call and
     * is set back to 1 at the end.
     */
    public void drawCard(SpriteBatch batch, int x, int y, int w, int h,
                         int type, String titleKey, float ratio) {
        // Check if card is selected or pressed
        boolean selected = selectedIndex == type;
        boolean pressed = pressedIndex == type;
        // A pressed card shifts by 2 units as press feedback, and the offset is added to every
        // element drawn on it.
        int posOffsetX = pressed ? 2 : 0;
        int posOffsetY = pressed ? 2 : 0;

        // Card color based on reward type
        if (type == 0) {
            cardColor.set(0.6f, 0.45f, 0.15f, ratio);
        } else if (type == 1) {
            cardColor.set(0.65f, 0.2f, 0.2f, ratio);
        } else {
            cardColor.set(0.2f, 0.5f, 0.25f, ratio);
        }

        // Lightens a selected card 15% toward white only while no card is pressed.
        if (selected && pressedIndex == -1) {
            cardColor.lerp(Color.WHITE, 0.15f);
        }

        // Draw card background
        Ui.drawCard(x, y, w, h, posOffsetX, cardColor, batch);

        // Gradients over the top and bottom thirds of the card
        int gradH = h / 3;

        // The two branches differ only in tint: the card color for the selected card and black
        // otherwise, both at half the fade alpha.
        if (selected) {
            // Selected card: tinted with the card color
            batch.setColor(cardColor.r, cardColor.g, cardColor.b, ratio * 0.5f);
            int grad = GameImages.gradientVertical;
            ImageEntry gradTopEntry = ImageManager.getImage(grad);
            gradTopEntry.draw(batch, x + posOffsetX, y + posOffsetY,
                    w, gradH, true);
            int grad2 = GameImages.gradientVertical;
            ImageEntry gradBottom2Entry = ImageManager.getImage(grad2);
            gradBottom2Entry.draw(batch, x + posOffsetX,
                    y + h - gradH + posOffsetY, w, gradH, false);
        } else {
            // Normal card: semi-transparent black tint
            batch.setColor(0f, 0f, 0f, ratio * 0.5f);
            int grad = GameImages.gradientVertical;
            ImageEntry gradTopEntry = ImageManager.getImage(grad);
            gradTopEntry.draw(batch, x + posOffsetX, y + posOffsetY,
                    w, gradH, true);
            int grad2 = GameImages.gradientVertical;
            ImageEntry gradBottom2Entry = ImageManager.getImage(grad2);
            gradBottom2Entry.draw(batch, x + posOffsetX,
                    y + h - gradH + posOffsetY, w, gradH, false);
        }

        // Draw card icon
        int iconId = GameImages.iconGold;
        if (type == 1) iconId = GameImages.decoSwords;
        else if (type == 2) iconId = GameImages.iconHandshake;
        batch.setColor(1f, 1f, 1f, ratio);
        int imgSize = Ui.dp(48);
        ImageEntry iconEntry = ImageManager.getImage(iconId);
        int ix = MathUtil.centerX(w, imgSize, 2, x, posOffsetX);
        int iy = MathUtil.alignPos(25, y, posOffsetY);
        int iw = imgSize;
        int ih = imgSize;
        iconEntry.drawScaled(batch, ix, iy, iw, ih);

        // Draw title key
        String tk = LanguageManager.getString(titleKey);
        Ui.font.getData().setScale(1.1f, 1.1f);
        GlyphLayout glyph = Ui.glyphLayout;
        glyph.setText(Ui.font, tk);
        int titleW = (int) glyph.width;
        int titleY = MathUtil.alignPos(40, y + ih, posOffsetY);
        Ui.drawLabel(batch, tk, MathUtil.centerX(w, titleW, 2, x, posOffsetX), titleY, Color.WHITE);

        // Reward info
        int rewardY = Ui.dp(30) + titleY;

        // Calculate target values for description
        Ui.font.getData().setScale(0.9f, 0.9f);
        RewardGenerator generator = RewardGenerator.getInstance();
        float targetVal = 0f;
        // Guards the array index, so a type outside the values array shows a goal of 0.
        if (type >= 0 && type < generator.values.length) {
            targetVal = generator.values[type];
        }

        String rewardText;
        if (type == 0) {
            // The economy card's wording follows the last roll: 0 is an income goal, 1 a purchase
            // goal and anything else a click goal. The float target is truncated to a whole number
            // for display.
            switch (RewardGenerator.getInstance().lastRoll) {
                case 0:
                    rewardText = LanguageManager.getString("mission_income_goal") + Ui.formatNumber((long)targetVal);
                    break;
                case 1:
                    rewardText = LanguageManager.getString("mission_buy_goal") + Ui.formatNumber((long)targetVal) + LanguageManager.getString("mission_buy_suffix");
                    break;
                default:
                    rewardText = LanguageManager.getString("mission_click_goal") + Ui.formatNumber((long)targetVal) + LanguageManager.getString("mission_click_suffix");
                    break;
            }
        } else {
            String desc = type == 1 ? LanguageManager.formatString("mission_goal_exp", Ui.formatNumber((long)targetVal)) : LanguageManager.formatString("mission_goal_dip", Ui.formatNumber((long)targetVal));
            rewardText = desc;
        }
        textColor.set(1f, 1f, 1f, ratio);
        int align = 1;
        int textW = w - Ui.dp(20);
        glyph.setText(Ui.font, rewardText, textColor, textW, align, true);
        Ui.font.draw(batch, glyph,
                MathUtil.alignPos(10, x, posOffsetX), rewardY);
        // Moves down by the wrapped height of the block just drawn plus spacing, so each block
        // stacks under the previous one however many lines it took.
        rewardY = MathUtil.alignPos(25, (int) glyph.height, rewardY);

        // Add highlighted epoch info
        int epoch;
        // Maps the type to the epoch whose description is shown: 0 to 0, 1 to 2, anything else to
        // 3.
        if (type == 0) epoch = 0;
        else if (type == 1) epoch = 2;
        else epoch = 3;

        String epochText = LanguageManager.getString("mission_reward_epoch");
        textColor.set(1f, 0.9f, 0.3f, ratio);
        textW = w - Ui.dp(20);
        glyph.setText(Ui.font, epochText, textColor, textW, align, true);
        Ui.font.draw(batch, glyph, MathUtil.alignPos(10, x, posOffsetX), rewardY);

        rewardY = MathUtil.alignPos(15, (int) glyph.height, rewardY);

        // Add epoch description
        Ui.font.getData().setScale(0.8f, 0.8f);
        String epochDesc = EpochState.getDescription(epoch);
        textColor.set(0.7f, 1f, 0.7f, ratio);
        textW = w - Ui.dp(20);
        glyph.setText(Ui.font, epochDesc, textColor, textW, align, true);
        Ui.font.draw(batch, glyph, MathUtil.alignPos(10, x, posOffsetX), rewardY);

        // Restores the shared font scale so text drawn elsewhere is not left at 0.8.
        Ui.font.getData().setScale(1f, 1f);
    }

    public void show() {
        this.visible = true;
        showTimer = 0f; // Reset animation
        // Clears any press left over. selectedIndex and the popup keep their current state.
        pressedIndex = -1;
        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
    }

    public void touchDown(int x, int y) {
        if (!visible) return;
        ScenarioHost.log.log("MissionEventDialog", "touchDown input: x=" + x + ", y=" + y + " | showTimer=" + showTimer);
        // Ignore input briefly after showing
        if (showTimer < 0.1f) return;

        // Boxes include all their edges and are checked in the order economy, expansion,
        // diplomacy. The gaps between cards keep them apart, so at most one matches.
        if (x >= ecoCardX && x <= ecoCardX + cardWidth
                && y >= ecoCardY && y <= ecoCardY + cardHeight) {
            pressedIndex = 0;
            ScenarioHost.log.log("MissionEventDialog", "pressed Eco card");
        } else if (x >= expCardX && x <= expCardX + cardWidth
                && y >= expCardY && y <= expCardY + cardHeight) {
            pressedIndex = 1;
            ScenarioHost.log.log("MissionEventDialog", "pressed Exp card");
        } else if (x >= dipCardX && x <= dipCardX + cardWidth
                && y >= dipCardY && y <= dipCardY + cardHeight) {
            pressedIndex = 2;
            ScenarioHost.log.log("MissionEventDialog", "pressed Dip card");
        } else {
            ScenarioHost.log.log("MissionEventDialog", "pressed outside cards: EcoBounds=[" + ecoCardX + ".." + (ecoCardX + cardWidth) + ", " + ecoCardY + ".." + (ecoCardY + cardHeight) + "]");
        }
    }

    public void touchUp(int x, int y) {
        if (!visible) return;
        ScenarioHost.log.log("MissionEventDialog", "touchUp input: x=" + x + ", y=" + y + " | pressedIndex=" + pressedIndex);
        if (showTimer < 0.1f) return;

        // A release only counts if it lands on the card that was pressed. Moving off before
        // lifting cancels the choice.
        if (pressedIndex != -1) {
            int releaseIndex = -1;
            if (x >= ecoCardX && x <= ecoCardX + cardWidth
                    && y >= ecoCardY && y <= ecoCardY + cardHeight) {
                releaseIndex = 0;
            } else if (x >= expCardX && x <= expCardX + cardWidth
                    && y >= expCardY && y <= expCardY + cardHeight) {
                releaseIndex = 1;
            } else if (x >= dipCardX && x <= dipCardX + cardWidth
                    && y >= dipCardY && y <= dipCardY + cardHeight) {
                releaseIndex = 2;
            }

            ScenarioHost.log.log("MissionEventDialog", "releaseIndex=" + releaseIndex);
            if (releaseIndex == pressedIndex) {
                String confirmTitle = LanguageManager.getString("mission_confirm_title");
                if (confirmTitle == null || confirmTitle.isEmpty()) confirmTitle = "Confirm";
                String confirmText = LanguageManager.getString("mission_confirm_desc");
                if (confirmText == null || confirmText.isEmpty()) confirmText = "Are you sure you want to choose this?";

                // popup is public and may have been set to null, so it is recreated on demand.
                if (popup == null) popup = new ConfirmDialog();

                // The listener receives the release index, which it maps to the mission
                // difficulty.
                popup.show(confirmTitle, confirmText, new MissionAcceptListener(this, releaseIndex));

            }
        }
        // Clears the press after any release that reaches this point, whether or not a popup
        // opened.
        pressedIndex = -1;
    }

    public void update(float delta) {
        // The popup keeps updating even while the dialog is hidden, matching draw.
        if (popup != null && popup.active) {
            popup.update(delta);
        }

        if (!visible) return;
        // Update timer for opening animation
        showTimer += delta;

        // Update dynamic background color based on selected card type
        Color target = targetColor;
        int selected = selectedIndex;
        if (selected == 0) target.set(0.6f, 0.45f, 0.15f, 0.35f); // Tint gold
        else if (selected == 1) target.set(0.65f, 0.2f, 0.2f, 0.35f); // Tint red
        else if (selected == 2) target.set(0.2f, 0.5f, 0.25f, 0.35f); // Tint green
        else target.set(0f, 0f, 0f, 0.2f);
        // Eases toward the target at five times delta per frame. At 60 frames per second, each
        // frame covers about 8% of the remaining distance.
        backgroundColor.lerp(target, delta * 5f);
    }

}
