/*
 * The formable-nations screen. Its left column is a scrolling list of the nations the player's tag
 * can claim, each with a flag, a name in the current language and the share of territory held. The
 * strip across the top right compares the player's flag with the selected nation's and shows a
 * progress bar and three requirement cards (territory, government, cost) above a form button that
 * spans them. refreshEntries rebuilds the list, the selection and the button state from
 * FormableManager on open and after each tap. touchDown2 starts a list drag, isInside follows it,
 * touchUp2 ends it or treats it as a tap, and update carries on the fling.
 */
package app.ui;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.util.LayoutUtil;
import com.badlogic.gdx.math.MathUtils;
import app.util.MathUtil;
import app.war.DiplomacyHelperE;
import app.war.CloseCallback;
import app.war.ModeManager;
import app.war.OpenCallback;
import app.war.Ui;
import app.war.WarManager;
import app.widget.LabeledButton;
import app.widget.Widget;
import game.country.Country;
import game.country.Formable;
import game.country.FormableManager;
import game.country.GameManager;
import game.country.GameSettings;
import game.country.GovernmentForm;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.actions.FormNationAction;

public final class FormablesPanel extends UiWidget {
    /**
     * Run by setVisible after the list is refreshed on show; closeCallback is run on hide.
     */
    public OpenCallback openCallback;
    public CloseCallback closeCallback;

    public static FormablesPanel instance;
    /**
     * Its screen is handed the FormNationAction; while this is null the form button does nothing.
     */
    public DiplomacyHelperE actionListener;

    /**
     * One row of the list: the nation, its progress ratio from FormableManager, a flag image index
     * from CountryFlagManager and the name in the current language.
     */
    public final static class NationEntry {
        public Formable nation;
        public float strength;
        public int flag;
        public String name;
    }
    public final ArrayList<NationEntry> entries = new ArrayList<>();
    /**
     * How far the list is shifted up, kept between 0 and maxScroll by every writer.
     */
    public float scrollOffset = 0;
    public float maxScroll = 0;
    /**
     * Fling speed in list units per second; set from the last drag step and decayed in update.
     */
    public float scrollVelocity = 0;
    /**
     * True from a press inside the list column until the release.
     */
    public boolean dragging = false;
    public int dragStartY = 0;
    public int dragStartX = 0;
    public int lastDragY = 0;
    /**
     * scrollOffset at the press, truncated to int; the drag moves the list relative to this.
     */
    public int startScroll = 0;

    public final LabeledButton backButton;
    public final LabeledButton formButton;
    /**
     * Kept across hide and show, because refreshEntries only picks the first entry when this is
     * null.
     */
    public Formable selectedNation;
    /**
     * Recomputed by refreshEntries for selectedNation; null when nothing is selected.
     */
    public FormableManager.FormableProgress selectedProgress;

    public FormablesPanel() {
        int w = Ui.screenWidth;
        int h = Ui.screenHeight;
        ArrayList<Widget> buttons = new ArrayList<>();

        // Centres the 56-high back button in the 96-high header strip: (96 - 56) / 2 = 20 scale
        // units from the top.
        int backY = (Ui.scale(96) - Ui.scale(56)) / 2;
        int backH = Ui.scale(56);
        int backWidth = Ui.scale(296);
        backButton = new LabeledButton(
            Ui.scale(12), backY, backWidth, backH,
            LanguageManager.getString("back") != null ? LanguageManager.getString("back") : "Back",
            Ui.hoverColor, Ui.textColor,
            new Runnable() { @Override public void run() {
                setVisible(false);
            }}
        );
        buttons.add(backButton);

        // Form button spans the three requirement cards, centered in the area right of the list
        int inset = Ui.scale(320);
        int centerX = LayoutUtil.centered(Ui.screenWidth, inset, 2, inset);
        int cardW = Ui.scale(160);
        int cardGap = Ui.scale(16);
        // Left edge of a row of three cards with two gaps, centred on centerX; with cards 160 wide
        // and gaps of 16 the row is 512 wide, so it starts 256 left of centerX.
        int actionX = centerX - (cardGap * 2 + cardW * 3) / 2;
        int actionY = Ui.scale(52);
        int actionH = Ui.scale(40);
        // Reduces to two gaps plus three card widths, the full width of the card row: (16 + 160) *
        // 2 + 160 = 512.
        int actionWidth = (cardGap + cardW) * 2 + actionX + cardW - actionX;
        // Placed actionY above the bottom edge; update recomputes all four bounds with the same
        // formulas, so both places must change together.
        int buttonY = Ui.screenHeight - actionY;
        formButton = new LabeledButton(
            actionX, buttonY, actionWidth, actionH,
            LanguageManager.getString("cgsformables_form"),
            Ui.accentColor, Color.WHITE,
            new Runnable() { @Override public void run() {
                // A click re-checks every condition itself instead of relying on the button's
                // look.
                if (selectedNation == null || selectedProgress == null) {
                    return;
                }
                Country player = GameManager.getInstance().playerCountry;
                if (player == null) {
                    return;
                }
                // Cost is an eighth of the total population, by integer division: 8,000,000 people
                // cost 1,000,000 gold. The cost card and refreshEntries use the same formula.
                long cost = player.getTotalPopulation() / 8L;
                // 0.999 rather than 1 allows for float rounding in the territory ratio; all three
                // conditions must hold.
                boolean canForm = selectedProgress.ratio >= 0.999f && selectedProgress.governmentOk && player.gold >= cost;
                if (!canForm) {
                    return;
                }
                // The panel only closes after the action has been handed on.
                if (actionListener != null) {
                    FormNationAction operation = new FormNationAction(0, player.getName(), selectedNation.tag, selectedNation.nameEN, selectedNation.nameRU, selectedNation.colorHex);
                    actionListener.screen.performAction(operation);
                    setVisible(false);
                }
            }}
        );
        buttons.add(formButton);

        setBoundsChildren(0, 0, w, h, buttons, false, true);
    }

    @Override
    public boolean touchDown2(int x, int y) {
        if (!visible) {
            return false;
        }
        int width = Ui.scale(320);
        int top = posY;
        int contentTop = Ui.scale(96) + top;
        int contentHeight = Ui.screenHeight - Ui.scale(96) - Ui.scale(16);
        int contentLeft = posX;
        // A press inside the list column (the 96-high header excluded, bottom bound exclusive)
        // starts a drag and stops any fling; it is not yet a tap, which touchUp2 decides.
        if (x >= contentLeft && x <= contentLeft + width && y >= contentTop && y < contentTop + contentHeight) {
            dragging = true;
            dragStartY = y;
            dragStartX = x;
            lastDragY = y;
            startScroll = (int) scrollOffset;
            scrollVelocity = 0.0f;
            return true;
        }

        // Presses outside the list go to UiWidget's own handling, which covers the child buttons.
        return super.touchDown2(x, y);
    }

    @Override
    public boolean touchUp2(int x, int y) {
        if (!visible) {
            return false;
        }
        // If UiWidget's own handling takes the release, any drag in progress ends without a tap
        // test.
        if (super.touchUp2(x, y)) {
            dragging = false;
            return true;
        }
        if (dragging) {
            dragging = false;
            // Movement is measured as the sum of the horizontal and vertical distance: 4 right and
            // 3 down gives 7, under 10 scale units, so it counts as a tap.
            int dragDelta = Math.abs(x - dragStartX) + Math.abs(y - dragStartY);
            // A short drag counts as a tap on a list entry
            if (dragDelta < Ui.scale(10)) {
                int listY = posY + Ui.scale(96);
                int listX = posX + Ui.scale(16);
                int cardWidth = Ui.scale(288);
                int height = Ui.screenHeight - Ui.scale(96) - Ui.scale(16);
                int entryHeight = Ui.scale(76);
                int gap = Ui.scale(8);
                for (int i = 0; i < entries.size(); i++) {
                    NationEntry entry = entries.get(i);
                    int cardY = MathUtil.rowY(entryHeight, gap, i, listY) - (int) scrollOffset;
                    // Same layout as draw: an entry counts only if part of its card lies in the
                    // visible list window and the release point falls on the card.
                    if (cardY + entryHeight < listY || cardY > listY + height || x < listX
                        || x > listX + cardWidth || y < cardY || y > cardY + entryHeight) {
                        continue;
                    }
                    SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
                    selectedNation = entry.nation;
                    // ModeManager is told of the new selection, and refreshEntries recomputes
                    // selectedProgress and the form button state.
                    ModeManager.getInstance().selectedFormable = selectedNation;
                    refreshEntries();
                    return true;
                }
            }
            // A longer drag, or a tap between cards, is still consumed so it does not reach what
            // lies under the panel.
            return true;
        }
        return false;
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        if (!visible) {
            return;
        }
        int top = posY;
        int left = posX;
        int leftPanelWidth = Ui.scale(320);
        batch.setColor(Ui.panelColor);
        // The left column and its right-edge border stripe run the full screen height.
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, left, top, leftPanelWidth, Ui.screenHeight);
        batch.setColor(Ui.borderColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, left + leftPanelWidth - Ui.scale(4), top, Ui.scale(4), Ui.screenHeight);
        batch.setColor(Color.WHITE);
        int horizonHeight = Ui.scale(165);
        int rightX = left + leftPanelWidth;
        int rightWidth = Ui.screenWidth - leftPanelWidth;
        batch.setColor(Ui.panelColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, rightX, top, rightWidth, horizonHeight);
        batch.setColor(Ui.borderColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, rightX, top + horizonHeight - Ui.scale(4), rightWidth, Ui.scale(4));
        // The x that the flag pair, the labels, the progress bar and the three cards are centred
        // on.
        int gapCenterX = LayoutUtil.centered(Ui.screenWidth, leftPanelWidth, 2, rightX);

        Ui.drawHeaderBar(batch, left, MathUtil.drawDivider(batch, Color.WHITE, 96, top), leftPanelWidth, Ui.borderColor);

        if (selectedNation != null) {
            GameManager gameManager = GameManager.getInstance();
            Country player = gameManager != null ? gameManager.playerCountry : null;
            WarManager world = gameManager != null ? gameManager.world : null;
            if (player != null && world != null) {
                int flagW = Ui.scale(90);
                int flagH = Ui.scale(60);
                int flagX = gapCenterX;
                int flagY = top + Ui.scale(18);
                int flagMid = flagH / 2 + flagY;

                // The two flags sit 100 scale units either side of flagX, with an arrow drawn at
                // flagX between them.
                int leftFlagX = flagX - Ui.scale(100) - flagW / 2;
                Color playerFlagColor = null;
                if (player.getColorHex() != null) {
                    // A player colour that fails to parse is left null and passed on to
                    // getFlagIndex as it is.
                    try { playerFlagColor = Color.valueOf(player.getColorHex()); } catch (Exception ignored) {}
                }
                CountryFlagManager flagManager = CountryFlagManager.getInstance();
                String playerTag = player.getTag();
                int playerFlagIndex = flagManager.getFlagIndex(playerTag, playerFlagColor);
                ImageManager.getImage(playerFlagIndex).drawScaled(batch, leftFlagX, flagY, flagW, flagH);
                Ui.drawBox(leftFlagX, flagY, flagW, flagH, Ui.scale(2), Color.CLEAR, Ui.borderColor, batch);

                Ui.drawText(batch, "\u2192", flagX, flagMid, Ui.textColor);

                int rightFlagX = flagX + Ui.scale(100) - flagW / 2;
                String selectedTag = selectedNation.tag;
                CountryFlagManager flagManager2 = CountryFlagManager.getInstance();
                String enemyHex = selectedNation.colorHex;
                Color enemyFlagColor = Color.valueOf(enemyHex);
                int enemyFlagIndex = flagManager2.getFlagIndex(selectedTag, enemyFlagColor);
                ImageManager.getImage(enemyFlagIndex).drawScaled(batch, rightFlagX, flagY, flagW, flagH);
                Ui.drawBox(rightFlagX, flagY, flagW, flagH, Ui.scale(2), Color.CLEAR, Ui.borderColor, batch);

                Ui.drawTextCentered(batch, player.getName(), flagX - Ui.scale(100), top + Ui.scale(98), Ui.textColor);
                // A language setting of "RU", in any case, shows the Russian name; every other
                // language shows the English one.
                String enemyName = "RU".equalsIgnoreCase(GameSettings.getInstance().language) ? selectedNation.nameRU : selectedNation.nameEN;
                Ui.drawTextCentered(batch, enemyName, flagX + Ui.scale(100), top + Ui.scale(98), Ui.textColor);

                if (selectedProgress != null) {
                    int barWidth = Ui.scale(240);
                    int barHeight = Ui.scale(12);
                    int barX = flagX - barWidth / 2;
                    int barY = top + Ui.scale(138);
                    // Truncated, not rounded: a ratio of 0.996 shows as 99%.
                    int percent = (int)(selectedProgress.ratio * 100);
                    String remaining = LanguageManager.getString("cgsformables_remaining");
                    // Clamped at 0 so holding more than the total never shows a negative count.
                    int missing = Math.max(0, selectedProgress.totalCount - selectedProgress.ownedCount);
                    String missingText = percent + "% (" + remaining + ": " + Ui.formatAmount(missing) + " px)";
                    Ui.drawLabel(batch, missingText, flagX, top + Ui.scale(122), Ui.textColor);
                    Ui.drawBox(barX, barY, barWidth, barHeight, Ui.scale(2), Ui.barBackground, Ui.borderColor, batch);
                    // The fill is inset by 2 on every side, hence the width filled - 4; it is
                    // drawn only when at least one unit is filled.
                    int filled = (int)(barWidth * selectedProgress.ratio);
                    if (filled > 0) {
                        batch.setColor(Ui.accentColor);
                        ImageManager.getImage(GameImages.pixel).drawScaled(batch, barX + Ui.scale(2), barY + Ui.scale(2), filled - Ui.scale(4), barHeight - Ui.scale(4));
                        batch.setColor(Color.WHITE);
                    }

                    int cardW2 = Ui.scale(160);
                    int cardH2 = Ui.scale(56);
                    // Same row formula as the form button's actionX, so the three cards line up
                    // above the button.
                    int card2X = flagX - (Ui.scale(16) * 2 + cardW2 * 3) / 2;
                    int card2Y = MathUtil.bottomY(8, Ui.screenHeight - Ui.scale(52), cardH2);

                    // Card 1: Territory
                    {
                        int cx = card2X;
                        int cy = card2Y;
                        int cw = cardW2;
                        int ch = cardH2;
                        // Highlighted only when the territory test of the form button passes.
                        Color bg = selectedProgress.ratio >= 0.999f ? Ui.accentColor : Ui.dimColor;
                        batch.setColor(bg);
                        ImageManager.getImage(GameImages.pixel).drawScaled(batch, cx, cy, cw, ch);
                        batch.setColor(1f, 1f, 1f, 0.18f);
                        ImageManager.getImage(GameImages.gradientVertical).drawScaled(batch, cx, cy, cw, ch / 2);
                        Ui.drawOutline(cx, cy, cw, ch, Ui.scale(2), Ui.borderColor, batch);
                        batch.setColor(Color.WHITE);
                        String title = LanguageManager.getString("cgsformables_territory") != null ? LanguageManager.getString("cgsformables_territory") : "Territory";
                        String percentTxt = (int)(selectedProgress.ratio * 100) + "%";
                        int titleY = cy + ch / 4;
                        int valueY = cy + ch * 3 / 4;
                        Ui.drawCenteredText(batch, title, cx + cw / 2, titleY, Color.WHITE);
                        Ui.layout.setText(Ui.font, percentTxt);
                        float fitW = cw - Ui.scale(16);
                        // Text wider than the card less 16 is shrunk to 90% of the fitting scale,
                        // but no lower than 0.6: fitW 144 and text 200 wide gives 144 * 0.9 / 200
                        // = 0.648, text 300 wide would give 0.432 and is held at 0.6. Text that
                        // fits is drawn at 0.9.
                        float scale = Ui.layout.width > fitW ? Math.max(0.6f, fitW * 0.9f / Ui.layout.width) : 0.9f;
                        Ui.font.getData().setScale(scale, scale);
                        Ui.drawTextCentered(batch, percentTxt, cx + cw / 2, valueY, Color.WHITE);
                        // Reset so later text is drawn and measured at scale 1.
                        Ui.font.getData().setScale(1f, 1f);
                    }

                    // Card 2: Government
                    {
                        int cx = card2X + cardW2 + Ui.scale(16);
                        int cy = card2Y;
                        int cw = cardW2;
                        int ch = cardH2;
                        Color bg = selectedProgress.governmentOk ? Ui.accentColor : Ui.dimColor;
                        batch.setColor(bg);
                        ImageManager.getImage(GameImages.pixel).drawScaled(batch, cx, cy, cw, ch);
                        batch.setColor(1f, 1f, 1f, 0.18f);
                        ImageManager.getImage(GameImages.gradientVertical).drawScaled(batch, cx, cy, cw, ch / 2);
                        Ui.drawOutline(cx, cy, cw, ch, Ui.scale(2), Ui.borderColor, batch);
                        batch.setColor(Color.WHITE);
                        String title = LanguageManager.getString("cgsformables_gov") != null ? LanguageManager.getString("cgsformables_gov") : "Government";
                        String govDisplay;
                        // A null or empty list of required governments is shown as "Any".
                        if (selectedNation.requiredGovernments != null && !selectedNation.requiredGovernments.isEmpty()) {
                            String first = selectedNation.requiredGovernments.get(0);
                            // A name that is not a GovernmentForm constant once upper-cased is
                            // shown as written.
                            try { govDisplay = GovernmentForm.valueOf(first.toUpperCase()).displayName; }
                            catch (Exception ignored) { govDisplay = first; }
                            // Only the first required form is named; "..." marks that there are
                            // more.
                            if (selectedNation.requiredGovernments.size() > 1) govDisplay += "...";
                        } else {
                            govDisplay = LanguageManager.getString("cgsformables_any") != null ? LanguageManager.getString("cgsformables_any") : "Any";
                        }
                        int titleY = cy + ch / 4;
                        int valueY = cy + ch * 3 / 4;
                        Ui.drawCenteredText(batch, title, cx + cw / 2, titleY, Color.WHITE);
                        Ui.layout.setText(Ui.font, govDisplay);
                        float fitW = cw - Ui.scale(16);
                        float scale = Ui.layout.width > fitW ? Math.max(0.6f, fitW * 0.9f / Ui.layout.width) : 0.9f;
                        Ui.font.getData().setScale(scale, scale);
                        Ui.drawTextCentered(batch, govDisplay, cx + cw / 2, valueY, Color.WHITE);
                        Ui.font.getData().setScale(1f, 1f);
                    }

                    // Card 3: Cost
                    {
                        int cx = card2X + (cardW2 + Ui.scale(16)) * 2;
                        int cy = card2Y;
                        int cw = cardW2;
                        int ch = cardH2;
                        // Same cost test as the form button, so this card lights exactly when the
                        // gold condition passes.
                        long cost = player.getTotalPopulation() / 8L;
                        boolean canAfford = player.gold >= cost;
                        Color bg = canAfford ? Ui.accentColor : Ui.dimColor;
                        batch.setColor(bg);
                        ImageManager.getImage(GameImages.pixel).drawScaled(batch, cx, cy, cw, ch);
                        batch.setColor(1f, 1f, 1f, 0.18f);
                        ImageManager.getImage(GameImages.gradientVertical).drawScaled(batch, cx, cy, cw, ch / 2);
                        Ui.drawOutline(cx, cy, cw, ch, Ui.scale(2), Ui.borderColor, batch);
                        batch.setColor(Color.WHITE);
                        String title = LanguageManager.getString("cgsformables_cost") != null ? LanguageManager.getString("cgsformables_cost") : "Cost";
                        String costTxt = Ui.formatAmount(cost);
                        int titleY = cy + ch / 4;
                        int valueY = cy + ch * 3 / 4;
                        Ui.drawCenteredText(batch, title, cx + cw / 2, titleY, Color.WHITE);
                        Ui.layout.setText(Ui.font, costTxt);
                        float fitW = cw - Ui.scale(16);
                        float scale = Ui.layout.width > fitW ? Math.max(0.6f, fitW * 0.9f / Ui.layout.width) : 0.9f;
                        Ui.font.getData().setScale(scale, scale);
                        Ui.drawTextCentered(batch, costTxt, cx + cw / 2, valueY, Color.WHITE);
                        Ui.font.getData().setScale(1f, 1f);
                    }
                }
            }
        }

        int listY = posY + Ui.scale(96);
        int listX = posX + Ui.scale(16);
        int cardWidth = Ui.scale(288);
        int height = Ui.screenHeight - Ui.scale(96) - Ui.scale(16);
        int entryHeight = Ui.scale(76);
        int gap = Ui.scale(8);

        // Pointer pixels are converted to Ui units by the window-to-Ui ratio: a 1920-wide window
        // over 1280 Ui units gives 1.5, so pointer x 960 becomes 640.
        float zoomX = ScenarioHost.graphics.getWidth() / (float) Ui.screenWidth;
        float zoomY = ScenarioHost.graphics.getHeight() / (float) Ui.screenHeight;
        int mouseX = (int)(ScenarioHost.input.getX() / zoomX);
        int mouseY = (int)(ScenarioHost.input.getY() / zoomY);

        // Flushing first keeps sprites queued earlier from being clipped by the scissor.
        batch.flush();
        // GL_SCISSOR_TEST
        ScenarioHost.gl.glEnable(3089);
        // The scissor's y is counted from the bottom, so the list top listY is flipped to
        // screenHeight - listY - height.
        ScenarioHost.setScissor(listX, Ui.screenHeight - listY - height, cardWidth, height);

        for (int i = 0; i < entries.size(); i++) {
            NationEntry entry = entries.get(i);
            int cardY = MathUtil.rowY(entryHeight, gap, i, listY) - (int) scrollOffset;
            // Cards wholly above or below the list window are skipped; partly visible ones are
            // drawn and clipped.
            if (cardY + entryHeight < listY || cardY > listY + height) {
                continue;
            }
            // No hover highlight while dragging, so scrolling does not flash the cards.
            boolean hover = !dragging && mouseX >= listX && mouseX <= listX + cardWidth
                && mouseY >= cardY && mouseY <= cardY + entryHeight;
            Color bg = Ui.panelColor;
            // The selected entry takes a fixed light colour ahead of any hover colour.
            if (selectedNation == entry.nation) {
                bg = new Color(0.9f, 0.85f, 0.7f, 1f);
            } else if (hover) {
                bg = Ui.hoverColor;
            }
            Ui.drawCard(listX, cardY, cardWidth, entryHeight, Ui.scale(2), bg, Ui.borderColor, batch);

            int flagW = Ui.scale(56);
            int flagH = Ui.scale(36);
            int flagX = listX + Ui.scale(8);
            int flagY = LayoutUtil.centered(entryHeight, flagH, 2, cardY);
            ImageManager.getImage(entry.flag).drawScaled(batch, flagX, flagY, flagW, flagH);
            Ui.drawBox(flagX, flagY, flagW, flagH, Ui.scale(1), Color.CLEAR, Ui.borderColor, batch);

            int textX = listX + Ui.scale(72);
            // Names of nations at 90% territory or more are drawn in green.
            Color labelColor = entry.strength >= 0.9f ? new Color(0.2f, 0.6f, 0.2f, 1f) : Ui.textColor;
            com.badlogic.gdx.graphics.g2d.GlyphLayout nameLayout = Ui.layout;
            nameLayout.setText(Ui.font, entry.name);
            int nameH = (int) nameLayout.height;
            // The name is centred on a third of the card height and the percent line below on two
            // thirds.
            int bigTextY = cardY + (int) (entryHeight * 0.33f) - nameH / 2;
            Ui.drawLeftText(batch, entry.name, textX, bigTextY, labelColor);

            String percentLabel = (int)(entry.strength * 100) + "%";
            nameLayout.setText(Ui.smallFont, percentLabel);
            int percentH = (int) nameLayout.height;
            int labelW = (int) nameLayout.width;
            int percentY = cardY + (int) (entryHeight * 0.67f);
            int percentTextY = percentY - percentH / 2;
            Ui.drawSmallText(batch, percentLabel, textX, percentTextY, Ui.textColor);

            // The bar starts 8 units after the percent label, so its width depends on the label,
            // and ends 12 units short of the card's right edge.
            int barX = textX + labelW + Ui.scale(8);
            int barHeight = Ui.scale(8);
            int barY = percentY - barHeight / 2;
            int barMax = cardWidth - (barX - listX) - Ui.scale(12);
            Ui.drawBox(barX, barY, barMax, barHeight, Ui.scale(1), Ui.barBackground, Ui.borderColor, batch);
            int filled = (int)(barMax * entry.strength);
            if (filled > 0) {
                batch.setColor(Ui.accentColor);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, barX + Ui.scale(1), barY + Ui.scale(1), filled - Ui.scale(2), barHeight - Ui.scale(2));
                batch.setColor(Color.WHITE);
            }
        }

        // Flushed again so the queued cards are drawn while the scissor is still on.
        batch.flush();
        ScenarioHost.gl.glDisable(3089);

        // No scrollbar when the list fits; this also keeps the division by maxScroll below from
        // dividing by zero.
        if (maxScroll > 0) {
            int scrollX = posX + Ui.scale(320) - Ui.scale(8);
            int trackHeight = height - Ui.scale(4);
            // The knob takes the visible share of the track: height 600 and maxScroll 300 give 600
            // / 900, two thirds of the track, never under 20 units.
            int knobHeight = Math.max(Ui.scale(20), (int) (trackHeight * (height / (float)(height + maxScroll))));
            // The knob moves through the free track in proportion to scrollOffset / maxScroll.
            int knobY = listY + Ui.scale(2) + (int) ((trackHeight - knobHeight) * (scrollOffset / maxScroll));
            batch.setColor(Ui.scrollTrackColor);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, scrollX, listY + Ui.scale(2), Ui.scale(4), trackHeight);
            batch.setColor(Ui.borderColor);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, scrollX, knobY, Ui.scale(4), knobHeight);
            batch.setColor(Color.WHITE);
        }

        // Child buttons are drawn last, above the list and the cards.
        for (Widget child : children) {
            if (child != null && child.visible) {
                child.draw(batch, left, top);
            }
        }
    }

    @Override
    public boolean tick(float delta) {
        if (!visible) {
            return false;
        }
        float zoomX = ScenarioHost.graphics.getWidth() / (float) Ui.screenWidth;
        float zoomY = ScenarioHost.graphics.getHeight() / (float) Ui.screenHeight;
        int mouseX = (int)(ScenarioHost.input.getX() / zoomX);
        int mouseY = (int)(ScenarioHost.input.getY() / zoomY);
        int width = Ui.scale(320);
        // While the pointer is anywhere over the left column the list moves down 120 units per
        // second up to maxScroll, and any fling is dropped.
        if (mouseX >= posX && mouseX <= posX + width && mouseY >= posY && mouseY <= posY + Ui.screenHeight) {
            scrollOffset += delta * 120.0f;
            scrollOffset = MathUtils.clamp(scrollOffset, 0, maxScroll);
            scrollVelocity = 0.0f;
            return true;
        }
        return false;
    }

    @Override
    public boolean isInside(int x, int y) {
        if (!visible) {
            return false;
        }
        if (dragging) {
            // Follows the pointer: moving it up 50 units from the press scrolls the list 50
            // further, clamped to 0..maxScroll.
            scrollOffset = Math.max(0, Math.min(maxScroll, startScroll + (dragStartY - y)));
            // Ten times the last step, so a step of 30 units leaves a fling of 300 units per
            // second when the drag ends.
            scrollVelocity = (lastDragY - y) * 10.0f;
            lastDragY = y;
            return true;
        }
        return false;
    }

    @Override
    public boolean contains2(int x, int y) {
        if (!visible) {
            return false;
        }
        int leftPanelWidth = Ui.scale(320);
        int leftPanelX = posX;
        // The panel covers the whole left column, the top strip to its right and the form button.
        if (x >= leftPanelX && x <= leftPanelX + leftPanelWidth && y >= posY && y <= posY + Ui.screenHeight) {
            return true;
        }
        int horizonHeight = Ui.scale(165);
        // The strip is tested from x = leftPanelWidth, not offset by posX as the column is.
        int rightX = leftPanelWidth;
        int rightWidth = Ui.screenWidth - leftPanelWidth;
        if (x > rightX && x <= rightX + rightWidth && y >= posY && y <= posY + horizonHeight) {
            return true;
        }
        // The form button lies below the strip, so it is tested on its own bounds.
        if (formButton != null) {
            int buttonX = formButton.posX;
            int buttonY = formButton.posY;
            int buttonWidth = formButton.width;
            int buttonHeight = formButton.height;
            if (x >= buttonX && x <= buttonX + buttonWidth && y >= buttonY && y <= buttonY + buttonHeight) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setVisible(boolean state) {
        // UiWidget's own handling comes first, then the refresh and the callbacks.
        super.setVisible(state);
        if (state) {
            refreshEntries();
            if (openCallback != null) {
                openCallback.run();
            }
        } else {
            // Hiding clears only ModeManager's selection; selectedNation stays for the next show.
            ModeManager.getInstance().selectedFormable = null;
            if (closeCallback != null) {
                closeCallback.run();
            }
        }
    }

    public void refreshEntries() {
        GameManager gameManager = GameManager.getInstance();
        // With no game, player or world the old entries and selection stay as they were.
        if (gameManager == null) {
            return;
        }
        Country player = gameManager.playerCountry;
        if (player == null) {
            return;
        }
        WarManager world = gameManager.world;
        if (world == null) {
            return;
        }
        String tag = player.getTag();
        int selected = world.selected;
        ArrayList<Formable> available = FormableManager.getInstance().findByClaimant(tag);
        entries.clear();
        for (Formable formable : available) {
            // Each entry's progress is computed against the world's current selected value, the
            // same call used for selectedProgress.
            FormableManager.FormableProgress progress = FormableManager.getInstance().computeProgress(formable, world, selected);
            NationEntry entry = new NationEntry();
            entry.nation = formable;
            entry.strength = progress.ratio;
            entry.flag = CountryFlagManager.getInstance().getFlagIndex(formable.tag, Color.valueOf(formable.colorHex));
            boolean russian = "RU".equalsIgnoreCase(GameSettings.getInstance().language);
            entry.name = russian ? formable.nameRU : formable.nameEN;
            entries.add(entry);
        }
        // Picks the first listed nation only when nothing is selected; an earlier selection is
        // kept as it is.
        if (selectedNation == null && !entries.isEmpty()) {
            selectedNation = entries.get(0).nation;
        }
        if (selectedNation != null) {
            selectedProgress = FormableManager.getInstance().computeProgress(selectedNation, world, selected);
            ModeManager.getInstance().selectedFormable = selectedNation;
        } else {
            selectedProgress = null;
            ModeManager.getInstance().selectedFormable = null;
        }
        // Update Form button state/colors
        long cost = player.getTotalPopulation() / 8L;
        // Same three conditions as the form button's click, plus non-null selection and progress;
        // the result sets both the button's resizable flag and its colour.
        boolean canForm = selectedNation != null && selectedProgress != null && selectedProgress.ratio >= 0.999f && selectedProgress.governmentOk && player.gold >= cost;
        formButton.resizable = canForm;
        formButton.fillColor = canForm ? Ui.accentColor : Ui.inactiveColor;
        int height = Ui.screenHeight - Ui.scale(96) - Ui.scale(16);
        // n cards of 76 with gaps of 8 and no gap after the last: 10 entries give 10 * 84 - 8 =
        // 832 units; maxScroll is what exceeds the visible height, never negative.
        int contentHeight = entries.isEmpty() ? 0 : entries.size() * (Ui.scale(76) + Ui.scale(8)) - Ui.scale(8);
        maxScroll = Math.max(0, contentHeight - height);
    }

    @Override
    public void update(float delta) {
        super.update(delta);

        int bottomBarSize = Ui.scale(56);

        // Back button
        int topBarH = Ui.scale(96);
        // The back and form button bounds are recomputed each update with the constructor's
        // formulas, so they follow changes of Ui.screenWidth and Ui.screenHeight.
        backButton.posX = Ui.scale(12);
        backButton.posY = (topBarH - bottomBarSize) / 2;
        backButton.width = Ui.scale(296);
        backButton.height = bottomBarSize;

        // Form button spans the three requirement cards
        int inset = Ui.scale(320);
        int centerX = LayoutUtil.centered(Ui.screenWidth, inset, 2, inset);
        int cardW = Ui.scale(160);
        int cardGap = Ui.scale(16);
        int actionX = centerX - (cardGap * 2 + cardW * 3) / 2;
        int actionH = Ui.scale(40);
        int actionY = Ui.scale(52);
        {
            // Same formulas as in the constructor; both places must change together.
            int row3Y = Ui.screenHeight - actionY;
            formButton.posX = actionX;
            formButton.posY = row3Y;
            formButton.width = (cardGap + cardW) * 2 + actionX + cardW - actionX;
            formButton.height = actionH;
        }

        // A fling only runs after the drag ends, since isInside sets the offset directly while
        // dragging.
        if (!dragging) {
            if (Math.abs(scrollVelocity) > 0.5f) {
                scrollOffset += scrollVelocity * delta;
                scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
                // The speed decays by 8% each update and stops under 0.5: 300 units per second
                // moves 5 units in a sixtieth of a second, then drops to 276.
                scrollVelocity *= 0.92f;
            } else {
                scrollVelocity = 0.0f;
            }
        }
    }
}
