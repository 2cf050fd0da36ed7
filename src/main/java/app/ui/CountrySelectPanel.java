/*
 * Builds and runs a country-selection overlay: a scrollable column of setting buttons and
 * percentage sliders sits beside a country info panel, above a play or ready button and a back
 * button. rebuildLayout computes the panel rectangles, recreates the child widgets and pushes the
 * current slider and toggle values into the GameManager singleton. It must run before setCountry,
 * whose labels it creates, and it runs again whenever the scroll offset changes, because widget
 * positions include that offset. touchDown2, isInside and touchUp2 share the touch fields to tell
 * a tap from a slider drag or a scroll gesture, and applySlider turns a pointer x into a 0..100
 * value. draw reads the same layout fields and clips the slider rows to the scissor rectangle.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.layout.ButtonLayout;
import app.util.MathUtil;
import app.util.LayoutUtil;
import app.util.MiscUtils;
import app.war.CountryTemplate;
import app.war.Ui;
import app.widget.LabelWidget;
import app.widget.LabeledButton;
import app.widget.Widget;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.ResourceMaps;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

/**
 * Country selection overlay: game settings sliders, country info panel,
 * multiplayer player list and play/back buttons on one screen.
 */
public final class CountrySelectPanel extends UiWidget {

    /**
     * Text and accent colors used by the labels and the drawn panel text; OVERLAY is a dark tint
     * at 20% alpha drawn over the whole screen behind the panels.
     */
    public static final Color DARK_TEXT = new Color(0.15f, 0.13f, 0.10f, 1f);
    public static final Color MID_TEXT = new Color(0.35f, 0.32f, 0.28f, 1f);
    public static final Color GOLD = new Color(0.60f, 0.45f, 0.10f, 1f);
    public static final Color TEAL = new Color(0.10f, 0.45f, 0.55f, 1f);
    public static final Color BROWN = new Color(0.25f, 0.22f, 0.18f, 1f);
    public static final Color OVERLAY = new Color(0f, 0f, 0.02f, 0.20f);

    // Scissor rectangle of the scrollable settings panel, in screen pixels
    public int scissorX, scissorY, scissorW, scissorH;

    public Runnable stateListener;
    public Runnable callback;
    public Runnable onClose;

    /**
     * Country shown in the info panel. Null means none is chosen, which together with
     * observerEnabled decides in updateButtons whether play or ready looks pressable.
     */
    public CountryTemplate selectedCountry;
    /**
     * countryNames and countryIds are parallel arrays indexed by countryIndex; the id is what goes
     * to GameManager.setDifficulty and to the MathUtil multipliers in the difficulty tooltip.
     */
    public String[] countryNames;
    public int[] countryIds;
    public int countryIndex;

    /**
     * Every rebuildLayout call replaces these buttons with new instances, so a reference kept from
     * before a relayout points at a widget no longer in the child list.
     */
    public LabeledButton diffButton;
    public boolean epidemicsEnabled;
    public LabeledButton epidemicsButton;
    public boolean observerEnabled;
    public LabeledButton observerButton;
    public boolean aiDisabled;
    public LabeledButton aiButton;
    public LabelWidget nameLabel, areaLabel, strengthLabel, playersLabel, rankLabel;
    public LabeledButton playButton;
    public LabeledButton readyButton;

    /**
     * Chooses in rebuildLayout between a ready toggle and a play button; in multiplayer mode
     * playButton is set to null so updateButtons skips it.
     */
    public boolean multiplayerMode;
    public boolean ready;
    /**
     * Must be non-null before setPlayers, allPlayersReady or a multiplayer draw; setPlayers
     * replaces its contents, never the list itself.
     */
    public ArrayList<NetworkProtocol.PlayerInfo> players;
    /**
     * Maps a player's selectedColorKey to a display name, used for players that sent no
     * selectedCountryName.
     */
    public HashMap<Integer, String> colorNames;

    // Slider values (0..100)
    public int aggregateValue;
    /**
     * speedValue becomes a tick length through speedToDays, where 50 gives 5 days. For battle,
     * development, epidemic and revolt the scale is value / 25, so 25 means 1.0 (shown as 100%)
     * and 100 means 4.0.
     */
    public int speedValue;
    public int battleValue;
    public int devValue;
    public int epidemicValue;
    public int revoltValue;

    // Slider drag state
    public boolean dragAggregate;
    /**
     * isInside sets at most one of these after the slop test; while one is set, every later move
     * goes straight to applySlider for that row until touchDown2 or touchUp2 clears it.
     */
    public boolean dragSpeed;
    public boolean dragBattle;
    public boolean dragDev;
    public boolean dragEpidemic;
    public boolean dragRevolt;

    // Slider row layout
    public int panelX;
    public int panelWidth;
    public int rowHeight;
    /**
     * Top y of each slider row. Each row spans rowHeight and rows are separated by a gap, so the
     * inclusive hit tests in touchDown2 and draw never overlap. epidemicRowY keeps its last value
     * when epidemics are off, so each use of it is guarded by epidemicsEnabled.
     */
    public int aggregateRowY;
    public int speedRowY;
    public int battleRowY;
    public int devRowY;
    public int epidemicRowY;
    public int revoltRowY;

    // Scrollable settings panel
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    public int viewHeight;
    /**
     * Pixels the scrolled content is shifted up, kept within 0..maxScroll; maxScroll is
     * contentHeight minus viewHeight and is 0 when everything fits.
     */
    public float scrollOffset;
    public float maxScroll;
    /**
     * scrolling marks a scroll gesture in progress; scrollbarDrag selects the absolute track
     * mapping instead of relative dragging. canScroll records whether the press landed inside an
     * overflowing panel, and dragStartY is the last y used for relative scrolling.
     */
    public boolean scrolling;
    public boolean scrollbarDrag;
    public boolean canScroll;
    public float dragStartY;

    // Touch state
    public int touchX;
    public int touchY;
    /**
     * dragged turns true once the pointer has moved beyond the slop radius from touchX and touchY,
     * and stays true until the next press.
     */
    public boolean dragged;
    /**
     * Slider row under the press: -1 for none, 0 aggregate, 5 speed, 1 battle, 2 development, 3
     * epidemic, 4 revolt, the same codes applySlider takes.
     */
    public int hitIndex;

    // Other panels
    public int headerX, headerY, headerW, headerH;
    public int infoPanelX, infoPanelY, infoPanelW, infoPanelH;
    public int readyPanelX, readyPanelY, readyPanelW, readyPanelH;

    /**
     * Maps a 0..100 speed slider to a tick length in days. The lower half is linear from 1 to 5
     * days (0 gives 1, 25 gives 3, 50 gives 5). The upper half is the percentage shown in draw
     * divided by ten, so 51 gives round(5.9) = 6 and 100 gives 50.
     */
    public static int speedToDays(int kspStep) {
        if (kspStep <= 50) {
            return Math.round(kspStep / 12.5f + 1f);
        }
        return Math.round(((kspStep - 50) * 9 + 50) / 10f);
    }

    /**
     * Draws a track box, then a fill proportional to the value clamped to 0..100, colored by
     * blending startColor towards endColor, then a knob centered on the fill's end. With width 320
     * and value 50 the fill is 160 wide, and the knob's left edge sits at x + 160 minus half a
     * knob width.
     */
    public static void drawBar(int x, int y, int width, int height, int value, Color startColor, Color endColor, SpriteBatch batch) {
        Color trackC = Ui.trackColor;
        Color outlineC = Ui.outlineColor;
        Ui.drawBox(x, y, width, height, Ui.dp(1), trackC, outlineC, batch);
        int fillWidth = (int) (Math.max(0, Math.min(100, value)) / 100f * width);
        Color blended = new Color(startColor).lerp(endColor, value / 100f);
        batch.setColor(blended);
        // Nothing is filled at value 0; the fill is inset by 1dp on each side inside the outline.
        if (fillWidth > 0) {
            ImageManager.getImage(GameImages.pixel).draw(batch, x + Ui.dp(1), y + Ui.dp(1), fillWidth - Ui.dp(2), height - Ui.dp(2));
        }
        batch.setColor(Color.WHITE);
        int knobW = Ui.dp(14);
        int knobH = height + Ui.dp(8);
        int knobX = x + fillWidth - knobW / 2;
        int knobY = y - (knobH - height) / 2;
        // Keeps the knob's center within the bar's two ends, so at 0 and at 100 half of the knob
        // overhangs the track.
        knobX = Math.max(x - knobW / 2, Math.min(x + width - knobW / 2, knobX));
        Color knobC = Color.valueOf("e6dbd1ff");
        Ui.drawBox(knobX, knobY, knobW, knobH, Ui.dp(1), knobC, outlineC, batch);
    }

    public static void drawTicks(SpriteBatch batch, int x, int y, int width) {
        batch.setColor(Ui.tickColor);
        int tw = Ui.dp(8);
        int tg = Ui.dp(6);
        int runW = 0;
        while (runW < width) {
            int w = Math.min(tw, width - runW);
            ImageManager.getImage(GameImages.pixel).draw(batch, x + runW, y, w, Ui.dp(2));
            runW += tw + tg;
        }
        batch.setColor(Color.WHITE);
    }

    /**
     * Rounds to two decimals and drops trailing zeros but keeps at least one decimal: 1.50 gives
     * 1.5, 2 gives 2.0, 1.234 gives 1.23 and 100 gives 100.0. Locale.US fixes the decimal point so
     * BigDecimal can parse the formatted string.
     */
    public static String formatNumber(float value) {
        String s = String.format(Locale.US, "%.2f", value);
        BigDecimal stripped = new BigDecimal(s);
        // Zero is rebuilt with scale 0 rather than stripped, so the scale step below turns it into
        // 0.0.
        if (stripped.signum() == 0) {
            stripped = new BigDecimal(BigInteger.ZERO, 0);
        } else {
            stripped = stripped.stripTrailingZeros();
        }

        // Always keep at least one decimal place
        if (stripped.scale() < 1) {
            // stripTrailingZeros can leave a negative scale (100.00 becomes 1E+2); setScale(1)
            // followed by toPlainString turns that into 100.0 with no exponent.
            stripped = stripped.setScale(1);
        }

        return stripped.toPlainString();
    }

    /**
     * Adds 100 to an offset, so -100 becomes 0% and 0 becomes 100%, wraps the number in color
     * markup chosen from four bands (below 100, exactly 100, 101 to 200, above 200), and fills the
     * localized template named by key.
     */
    public static String formatPercent(int pct, String key) {
        int v = pct + 100;
        String color = v == 100 ? "[#26211A]" : (v > 100 && v <= 200 ? "[#994D1A]" : (v > 200 ? "[#991A1A]" : "[#338033]"));
        return LanguageManager.formatString(key, color + v + "%" + "[]");
    }

    /**
     * Recomputes all layout, recreates every child widget and pushes all settings to GameManager.
     * The touch and tick handlers call it after every scroll change, so everything in it may run
     * many times during one gesture.
     */
    public final void rebuildLayout() {
        int screenW = Ui.screenWidth;
        int screenH = Ui.screenHeight;
        ArrayList<Widget> wlist = new ArrayList<Widget>();
        int pad = Ui.dp(24);
        int rw = Ui.dp(320);
        int bh = Ui.dp(44);
        int gap = Ui.dp(12);
        int sh = Ui.dp(30);
        int shGap = Ui.dp(8);

        // Header panel (top)
        headerW = MathUtil.percentWidth(40, screenW, Ui.dp(400));
        headerH = Ui.dp(52);
        headerX = (screenW - headerW) / 2;
        headerY = Ui.dp(10);

        rowHeight = Ui.dp(56);
        int labelBlock = sh + shGap;
        int rowBlock = rowHeight + gap;
        // Height of everything that scrolls: four slider rows, the difficulty button with the
        // title band above it, the epidemics button, the optional epidemic row, the revolt row,
        // and the observer and AI buttons, each followed by a gap. Turning epidemics on adds one
        // rowBlock of 56dp + 12dp.
        int sliderTotalHeight = rowBlock * 4 + (labelBlock + bh + gap) + bh + gap + (epidemicsEnabled ? rowBlock : 0) + rowBlock + bh + gap + bh + gap;
        contentWidth = rw + pad * 2;
        contentHeight = sliderTotalHeight + pad * 2;
        // contentX is a fixed 30 units, not dp-scaled; the info panel sits the same 30 units from
        // the right edge.
        contentX = 30;
        int minContentY = Ui.dp(20) + headerY + headerH;
        int panelHeight = MathUtil.availableSpace(130, screenH, minContentY);
        // The panel shows at most its whole content; when the available height is smaller,
        // maxScroll holds the hidden remainder.
        viewHeight = Math.min(contentHeight, panelHeight);
        maxScroll = Math.max(0f, contentHeight - viewHeight);

        // A layout change such as turning epidemics off can shrink maxScroll below the current
        // offset, so the offset is clamped again here.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        if (scrollOffset < 0f) {
            scrollOffset = 0f;
        }

        // Places the panel 30% of the way down the spare height below the header, and never above
        // minContentY.
        contentY = (int) ((panelHeight - viewHeight) * 0.3f) + minContentY;
        if (contentY < minContentY) {
            contentY = minContentY;
        }

        // Scissor rectangle for the settings panel content:
        float renderScaleX = (float) ScenarioHost.graphics.getWidth() / screenW;
        float renderScaleY = (float) ScenarioHost.graphics.getHeight() / screenH;
        scissorX = (int) (contentX * renderScaleX);
        scissorY = (int) ((screenH - contentY - viewHeight) * renderScaleY);
        scissorW = (int) (contentWidth * renderScaleX);
        scissorH = (int) ((viewHeight - (pad + sh + shGap)) * renderScaleY);
        int cx = contentX + pad;
        // Subtracting scrollOffset moves every scrolled widget up, which is why each scroll change
        // must call rebuildLayout.
        int cy = contentY + pad + sh + shGap - (int) scrollOffset;

        panelX = cx;
        panelWidth = rw;

        StringBuilder nameBuilder = new StringBuilder().append(countryNames[countryIndex]);
        // Picks one of four difficulty label strings by countryIndex, so countryIndex must be 0..3
        // here. It passes that label, "[]" and the name from countryNames to LayoutUtil.concat
        // before formatting.
        String diffText = LanguageManager.formatString("country_sel_diff", LayoutUtil.concat(new String[]{LanguageManager.getString("country_sel_diff_vlow"), LanguageManager.getString("country_sel_diff_low"), LanguageManager.getString("country_sel_diff_med"), LanguageManager.getString("country_sel_diff_high")}[countryIndex], "[]", nameBuilder));
        diffButton = new LabeledButton(cx, cy, rw, bh, diffText, Ui.buttonColor, Ui.outlineColor, new CountrySelectAction(this, 0)) {
            @Override
            public final String getTooltip() {
                // Reports the multipliers for the current id. diffPct compares the difficulty
                // multiplier with the baseline one, so 1.5 against 1.0 shows 50.
                int diffId = countryIds[countryIndex];
                float eps = MathUtil.difficultyMultiplier(diffId);
                float pop = MathUtil.baselineMultiplier(diffId);
                int diffPct = Math.round((eps / pop - 1) * 100);
                String diffStr = LanguageManager.formatString("country_sel_tt_diff_dynamic", CountrySelectPanel.formatNumber(MathUtil.difficultyMultiplier(diffId)), String.valueOf(diffPct), CountrySelectPanel.formatNumber(pop), CountrySelectPanel.formatNumber(MathUtil.secondaryMultiplier(diffId)), CountrySelectPanel.formatNumber(MathUtil.tertiaryMultiplier(diffId)), CountrySelectPanel.formatNumber(MathUtil.quaternaryMultiplier(diffId)), CountrySelectPanel.formatNumber(MathUtil.quinaryMultiplier(diffId)), CountrySelectPanel.formatNumber(MathUtil.senaryMultiplier(diffId)));
                // Id 4 also wraps the text into the hard-difficulty note.
                if (diffId == 4) {
                    return MathUtil.formatWithKey("country_sel_tt_diff_hard_note", ButtonLayout.wrapText(diffStr));
                }
                return diffStr;
            }
        };
        wlist.add(diffButton);

        // Slider rows:
        aggregateRowY = cy + bh + gap;
        speedRowY = aggregateRowY + rowHeight + gap;
        battleRowY = speedRowY + rowHeight + gap;
        devRowY = battleRowY + rowHeight + gap;
        int epidemicsY = devRowY + rowHeight + gap;

        String epidemicsText = new StringBuilder().append(LanguageManager.getString("country_sel_epidemics")).append(epidemicsEnabled ? LanguageManager.getString("country_sel_on") : LanguageManager.getString("country_sel_off")).toString();
        epidemicsButton = new LabeledButton(cx, epidemicsY, rw, bh, epidemicsText, Ui.buttonColor, Ui.outlineColor, new CountrySelectAction(this, 1));
        epidemicsButton.tooltip = LanguageManager.getString("country_sel_epidemics_tt");
        wlist.add(epidemicsButton);
        // With epidemics off no epidemic row is laid out, and the revolt row moves up to follow
        // the epidemics button directly; epidemicRowY is left unchanged.
        if (epidemicsEnabled) {
            epidemicRowY = epidemicsY + bh + gap;
            revoltRowY = epidemicRowY + rowHeight + gap;
        } else {
            revoltRowY = epidemicsY + bh + gap;
        }
        int ifY = revoltRowY + rowHeight + gap;
        String observerText = new StringBuilder().append(LanguageManager.getString("country_sel_observer")).append(observerEnabled ? LanguageManager.getString("country_sel_on") : LanguageManager.getString("country_sel_off")).toString();
        observerButton = new LabeledButton(cx, ifY, rw, bh, observerText, Ui.buttonColor, Ui.outlineColor, new CountrySelectAction(this, 2));
        observerButton.tooltip = LanguageManager.getString("country_sel_observer_tt");
        wlist.add(observerButton);
        int aiY = ifY + bh + gap;
        StringBuilder aiBuilder = new StringBuilder();
        MathUtil.appendLocalized("country_sel_ai_disable", " ", aiBuilder);
        String aiText = aiBuilder.append(aiDisabled ? LanguageManager.getString("country_sel_on") : LanguageManager.getString("country_sel_off")).toString();
        aiButton = new LabeledButton(cx, aiY, rw, bh, aiText, Ui.buttonColor, Ui.outlineColor, new CountrySelectAction(this, 3));
        aiButton.tooltip = LanguageManager.getString("country_sel_ai_disable_tt");
        wlist.add(aiButton);

        // Info panel (right side)
        int infoRowStep = sh + 4;
        // The info panel matches the settings panel's width and top. It holds a title band and
        // five label rows spaced sh + 4 apart; the name row is 6dp taller.
        infoPanelW = contentWidth;
        infoPanelH = infoRowStep * 5 + labelBlock + pad * 2;
        infoPanelX = screenW - infoPanelW - 30;
        infoPanelY = contentY;
        int infoTextX = infoPanelX + pad;
        int infoTextY = infoPanelY + pad + sh + shGap;

        // Each rebuild recreates these labels with the prompt texts; setCountry fills them in with
        // a country's data.
        nameLabel = new LabelWidget(infoTextX, infoTextY, rw, Ui.dp(6) + sh, LanguageManager.getString("country_sel_click_1"), GOLD);
        wlist.add(nameLabel);

        areaLabel = new LabelWidget(infoTextX, Ui.dp(8) + (infoTextY + sh), rw, sh, LanguageManager.getString("country_sel_click_2"), MID_TEXT);
        wlist.add(areaLabel);

        strengthLabel = new LabelWidget(infoTextX, infoRowStep * 2 + infoTextY, rw, sh, "", DARK_TEXT);
        wlist.add(strengthLabel);

        playersLabel = new LabelWidget(infoTextX, infoRowStep * 3 + infoTextY, rw, sh, "", DARK_TEXT);
        wlist.add(playersLabel);

        rankLabel = new LabelWidget(infoTextX, infoRowStep * 4 + infoTextY, rw, sh, "", TEAL);
        wlist.add(rankLabel);

        int btnW = Ui.dp(240);
        int playBtnH = Ui.dp(56);
        int backBtnW = Ui.dp(180);
        int backBtnH = Ui.dp(44);
        int btnGap = Ui.dp(10);

        // The button panel is centered at the bottom, 16dp above the screen edge, and sized for
        // the main button with the back button below it.
        int totalW = btnW + pad * 2;
        int totalH = playBtnH + btnGap + backBtnH + pad * 2;
        readyPanelW = totalW;
        readyPanelH = totalH;
        readyPanelX = (screenW - totalW) / 2;
        readyPanelY = screenH - totalH - Ui.dp(16);
        int btnX = LayoutUtil.center(readyPanelW, btnW, 2, readyPanelX);
        int pby = readyPanelY + pad;
        if (multiplayerMode) {
            // The ready toggle's label and green or red fill follow the ready flag; updateButtons
            // restyles it again right after.
            readyButton = new LabeledButton(btnX, pby, btnW, playBtnH, LanguageManager.getString(ready ? "country_sel_ready" : "country_sel_not_ready"), ready ? new Color(0.2f, 0.55f, 0.25f, 1f) : new Color(0.65f, 0.3f, 0.2f, 1f), Color.WHITE, new CountrySelectAction(this, 4));
            readyButton.iconOnRight = true;
            wlist.add(readyButton);
            playButton = null;
        } else {
            playButton = new LabeledButton(btnX, pby, btnW, playBtnH, LanguageManager.getString("country_sel_play"), Ui.playColor, Color.WHITE, new CountrySelectAction(this, 5));
            playButton.iconOnRight = true;
            playButton.iconIndex = GameImages.menuPlay;
            wlist.add(playButton);
        }

        int backBtnX = LayoutUtil.center(readyPanelW, backBtnW, 2, readyPanelX);
        LabeledButton backButton = new LabeledButton(backBtnX, pby + playBtnH + btnGap, backBtnW, backBtnH, LanguageManager.getString("country_sel_back"), Ui.backColor, Color.WHITE, new CountrySelectAction(this, 6));
        backButton.iconOnRight = true;
        backButton.iconIndex = GameImages.menuExit;
        wlist.add(backButton);

        // Visibility is captured before setBounds and restored after it, so a rebuild keeps the
        // panel shown or hidden as it was.
        boolean wasVisible = this.visible;
        setBounds(0, 0, screenW, screenH, wlist);
        setVisible(wasVisible);
        // Writes every setting to the GameManager singleton with the same formulas as applySlider,
        // so the game state matches the panel after each rebuild.
        GameManager.getInstance().setDifficulty(countryIds[countryIndex]);
        // Aggregate factor: slider 0..25 maps linearly to 0..1.0 and 25..100 to 1.0..6.0, so 40
        // gives (round(15 * 500 / 75) + 100) / 100 = 2.0.
        GameManager.getInstance().addCountry = ((aggregateValue <= 25 ? aggregateValue * 4 - 100 : Math.round((aggregateValue - 25) * 500f / 75f)) + 100) / 100f;
        GameManager.getInstance().tributeTickSize = speedToDays(speedValue);
        GameManager.getInstance().playerMilScale = battleValue / 25f;
        GameManager.getInstance().aiIncomeScale = devValue / 25f;
        GameManager.getInstance().epidemicsEnabled = epidemicsEnabled;
        GameManager.getInstance().epidemicSeverityScale = epidemicValue / 25f;
        GameManager.getInstance().rebellionScale = revoltValue / 25f;
        GameManager.getInstance().aiOnlyMode = observerEnabled;
        // gameOver is set from the AI-disable toggle.
        GameManager.getInstance().gameOver = aiDisabled;
        // Restyles the newly built play or ready button for the current selection.
        updateButtons();
    }

    /**
     * Shows a country's name, area, strength, capacity and tier in the info labels, or the prompts
     * and blank rows for null, then refreshes button styling. The labels come from rebuildLayout,
     * which must have run first.
     */
    public final void setCountry(CountryTemplate c) {
        selectedCountry = c;
        if (c != null) {
            nameLabel.setText(c.getName());
            // Levels 1..5 from the quality score pick a localized tier name; any other level shows
            // "-" and is still passed as the number.
            int level = CountryTemplate.levelForScore(c.qualityPixels);
            String levelKey = switch (level) {
                case 1 -> LanguageManager.getString("country_sel_tier_1");
                case 2 -> LanguageManager.getString("country_sel_tier_2");
                case 3 -> LanguageManager.getString("country_sel_tier_3");
                case 4 -> LanguageManager.getString("country_sel_tier_4");
                case 5 -> LanguageManager.getString("country_sel_tier_5");
                default -> "-";
            };
            areaLabel.setText(LanguageManager.formatString("country_sel_stat_area", Ui.formatValue(c.pixels)));
            strengthLabel.setText(LanguageManager.formatString("country_sel_stat_str", Ui.formatValue(c.strength)));
            playersLabel.setText(LanguageManager.formatString("country_sel_stat_mp", Ui.formatValue(c.capacity)));
            rankLabel.setText(LanguageManager.formatString("country_sel_stat_rank", levelKey, level));
        } else {
            nameLabel.setText(LanguageManager.getString("country_sel_click_1"));
            areaLabel.setText(LanguageManager.getString("country_sel_click_2"));
            strengthLabel.setText("");
            playersLabel.setText("");
            rankLabel.setText("");
        }
        updateButtons();
    }

    public final void runOnClose() {
        // The field is read once, so the null check and the call use the same value.
        Runnable close = onClose;
        if (close != null) {
            close.run();
        }
    }

    public final void setPlayers(ArrayList<NetworkProtocol.PlayerInfo> p) {
        // Copies the given entries into the existing list, so later changes to the caller's list
        // do not reach it; null just empties it.
        players.clear();
        if (p != null) {
            players.addAll(p);
        }
    }

    public final void updateButtons() {
        // Startable means a country is chosen or observer mode is on. When not startable the
        // button is greyed and its resizable flag cleared; the ready button's label and color
        // follow the ready flag only while startable.
        boolean canStart = selectedCountry != null || observerEnabled;
        if (playButton != null) {
            if (canStart) {
                playButton.resizable = true;
                playButton.fillColor = Ui.playColor;
                playButton.textColor = Color.WHITE;
            } else {
                playButton.resizable = false;
                playButton.fillColor = Color.GRAY;
                playButton.textColor = Color.LIGHT_GRAY;
            }
        }
        if (readyButton != null) {
            if (canStart) {
                readyButton.resizable = true;
                readyButton.label = LanguageManager.getString(ready ? "country_sel_ready" : "country_sel_not_ready");
                readyButton.fillColor = ready ? new Color(0.2f, 0.55f, 0.25f, 1f) : new Color(0.65f, 0.3f, 0.2f, 1f);
                readyButton.textColor = Color.WHITE;
            } else {
                readyButton.resizable = false;
                readyButton.fillColor = Color.GRAY;
                readyButton.textColor = Color.LIGHT_GRAY;
            }
        }
    }

    public final void applySlider(int mx, int which) {
        // Converts a pointer x into a 0..100 slider value, then stores it and its derived
        // GameManager setting; which uses the hitIndex codes. With panelX 100, panelWidth 320 and
        // mx 260 the ratio is 0.5, the value 50 and the scale 2.0. A pointer left or right of the
        // bar clamps to 0 or 100.
        float pct = Math.max(0, Math.min(1f, (mx - panelX) / (float) panelWidth));
        int rounded = Math.round(pct * 100f);
        float value = rounded / 25f;
        if (which == 0) {
            aggregateValue = rounded;
            // Same aggregate factor formula as in rebuildLayout: 25 gives 1.0 and 100 gives 6.0.
            GameManager.getInstance().addCountry = ((rounded <= 25 ? rounded * 4 - 100 : Math.round((rounded - 25) * 500f / 75f)) + 100) / 100f;
        } else if (which == 5) {
            speedValue = rounded;
            GameManager.getInstance().tributeTickSize = speedToDays(rounded);
        } else if (which == 1) {
            battleValue = rounded;
            GameManager.getInstance().playerMilScale = value;
        } else if (which == 2) {
            devValue = rounded;
            GameManager.getInstance().aiIncomeScale = value;
        } else if (which == 3) {
            epidemicValue = rounded;
            GameManager.getInstance().epidemicSeverityScale = value;
        } else if (which == 4) {
            revoltValue = rounded;
            GameManager.getInstance().rebellionScale = value;
        }
    }

    @Override
    public final boolean isInside(int x, int y) {
        if (!visible) {
            return false;
        }
        if (dragAggregate) {
            applySlider(x, 0);
            return true;
        }
        if (dragSpeed) {
            applySlider(x, 5);
            return true;
        }
        if (dragBattle) {
            applySlider(x, 1);
            return true;
        }
        if (dragDev) {
            applySlider(x, 2);
            return true;
        }
        if (dragEpidemic) {
            applySlider(x, 3);
            return true;
        }
        if (dragRevolt) {
            applySlider(x, 4);
            return true;
        }
        if (scrolling) {
            if (scrollbarDrag) {
                // Maps the pointer's y along the scrollbar track to an absolute offset. The track
                // starts 62dp below the panel top and stops 8dp short of its bottom, as drawn; a
                // pointer 100 into a 400 track gives 0.25 of maxScroll.
                int barTop = contentY + Ui.dp(62);
                int barH = viewHeight - Ui.dp(62) - Ui.dp(8);
                // A track of zero or negative height, on a very short panel, leaves the offset
                // unchanged.
                if (barH > 0) {
                    float ratio = Math.max(0, Math.min(1f, (y - barTop) / (float) barH));
                    scrollOffset = ratio * maxScroll;
                    rebuildLayout();
                }
            } else {
                // Relative scrolling: moving the pointer down by deltaY lowers the offset by the
                // same amount, so the content follows the pointer; dragStartY then advances to the
                // current y.
                float deltaY = y - dragStartY;
                scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - deltaY));
                dragStartY = y;
                rebuildLayout();
            }
            return true;
        }
        if (!dragged) {
            float dx = x - touchX;
            float dy = y - touchY;
            float slop = Ui.dp(8);
            // The slop is checked on squared distances: a move of 6dp by 6dp gives 72 against 64
            // and counts as a drag.
            if (dx * dx + dy * dy > slop * slop) {
                dragged = true;
                // Mostly vertical moves scroll: dy = 9 with dx = 10 passes since 9 > 8. Highlights
                // are cleared so the widget under the pointer is not left marked.
                if (Math.abs(dy) > Math.abs(dx) * 0.8f && canScroll) {
                    scrolling = true;
                    dragStartY = y;
                    clearHighlights();
                    return true;
                }
                // Otherwise a drag that started on a slider row locks onto that row for the rest
                // of the gesture, even when the pointer leaves it.
                if (hitIndex != -1) {
                    if (hitIndex == 0) {
                        dragAggregate = true;
                    } else if (hitIndex == 5) {
                        dragSpeed = true;
                    } else if (hitIndex == 1) {
                        dragBattle = true;
                    } else if (hitIndex == 2) {
                        dragDev = true;
                    } else if (hitIndex == 3) {
                        dragEpidemic = true;
                    } else if (hitIndex == 4) {
                        dragRevolt = true;
                    }
                    applySlider(x, hitIndex);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean touchDown2(int mx, int my) {
        if (!visible) {
            return false;
        }
        touchX = mx;
        touchY = my;
        dragged = false;
        hitIndex = -1;
        // Finds the slider row under the press; the epidemic row counts only while it is laid out.
        if (mx >= panelX && mx <= panelX + panelWidth) {
            if (my >= aggregateRowY && my <= aggregateRowY + rowHeight) {
                hitIndex = 0;
            } else if (my >= speedRowY && my <= speedRowY + rowHeight) {
                hitIndex = 5;
            } else if (my >= battleRowY && my <= battleRowY + rowHeight) {
                hitIndex = 1;
            } else if (my >= devRowY && my <= devRowY + rowHeight) {
                hitIndex = 2;
            } else if (epidemicsEnabled && my >= epidemicRowY && my <= epidemicRowY + rowHeight) {
                hitIndex = 3;
            } else if (my >= revoltRowY && my <= revoltRowY + rowHeight) {
                hitIndex = 4;
            }
        }
        // Scrolling by dragging is possible only when the panel overflows and the press is inside
        // it.
        canScroll = maxScroll > 0 && mx >= contentX && mx <= contentX + contentWidth && my >= contentY && my <= contentY + viewHeight;
        scrolling = false;
        scrollbarDrag = false;
        dragAggregate = false;
        dragSpeed = false;
        dragBattle = false;
        dragDev = false;
        dragEpidemic = false;
        dragRevolt = false;
        // The rightmost 24dp of the panel act as the scrollbar: a press there moves the offset at
        // once to the matching position, with the same mapping as isInside.
        if (maxScroll > 0 && mx >= contentX + contentWidth - Ui.dp(24) && mx <= contentX + contentWidth && my >= contentY && my <= contentY + viewHeight) {
            scrolling = true;
            scrollbarDrag = true;
            int barTop = contentY + Ui.dp(62);
            int barH = viewHeight - Ui.dp(62) - Ui.dp(8);
            if (barH > 0) {
                float ratio = Math.max(0, Math.min(1f, (my - barTop) / (float) barH));
                scrollOffset = ratio * maxScroll;
                rebuildLayout();
            }
            return true;
        }
        // A press on a slider row sets that slider at once, so a tap positions it without any
        // drag.
        if (hitIndex != -1) {
            applySlider(mx, hitIndex);
            return true;
        }
        if (canScroll) {
            // Starting point for relative scrolling if this press turns into a vertical drag.
            dragStartY = my;
        }
        return super.touchDown2(mx, my);
    }

    @Override
    public final boolean touchUp2(int x, int y) {
        boolean wasDragging = dragAggregate || dragSpeed || dragBattle || dragDev || dragEpidemic || dragRevolt;
        dragAggregate = false;
        dragSpeed = false;
        dragBattle = false;
        dragDev = false;
        dragEpidemic = false;
        dragRevolt = false;
        boolean hadScrolling = scrolling;
        scrolling = false;
        scrollbarDrag = false;
        if (!visible) {
            return false;
        }

        // A release on a slider row that never passed the slop applies the release x, which can
        // differ from the press x by up to the slop radius.
        if (!dragged && hitIndex != -1) {
            applySlider(x, hitIndex);
            return true;
        }

        // A scroll gesture is consumed here and the base class gets no release from it.
        if (hadScrolling) {
            clearHighlights();
            return true;
        }

        if (wasDragging) {
            return true;
        }

        return super.touchUp2(x, y);
    }

    @Override
    public final void draw(SpriteBatch batch) {
        if (!visible) {
            return;
        }
        int screenW = Ui.screenWidth;
        int screenH = Ui.screenHeight;
        batch.setColor(OVERLAY);
        ImageManager.getImage(GameImages.pixel).draw(batch, 0, 0, screenW, screenH);
        int border = Ui.dp(6);
        int border2 = border * 2;

        // Title
        Ui.drawPanel(batch, headerX - border, headerY - border, headerW + border2, headerH + border2);
        batch.setColor(Color.WHITE);
        if (Ui.titleFont != null) {
            Ui.drawTitle(batch, LanguageManager.getString("country_sel_title"), screenW / 2, headerH / 2 + headerY, DARK_TEXT);
        }
        if (Ui.smallFont != null) {
            String t = LanguageManager.getString("country_sel_hint");
            GlyphLayout gl = Ui.measure;
            gl.setText(Ui.smallFont, t);
            int tpw = (int) gl.width;
            Ui.drawSmallText(batch, t, (screenW - tpw) / 2, Ui.dp(14) + (headerH / 2 + headerY), MID_TEXT);
        }

        // Central settings slider panel
        Ui.drawPanel(batch, contentX - border, contentY - border, contentWidth + border2, viewHeight + border2);
        batch.setColor(Color.WHITE);
        int pad = Ui.dp(24);
        if (Ui.bodyFont != null) Ui.drawText(batch, LanguageManager.getString("country_sel_party"), contentX + pad, contentY + pad, BROWN);
        drawTicks(batch, contentX + pad, Ui.dp(18) + (contentY + pad), contentWidth - pad * 2);
        // Flushes the queued sprites so the panel frame and title are not clipped by the scissor
        // enabled next.
        batch.flush();

        // Scissor start for inner settings rows:
        ScenarioHost.gl.glEnable(3089); // GL_SCISSOR_TEST
        ScenarioHost.gl.glScissor(scissorX, scissorY, scissorW, scissorH);

        // Aggregate level row
        int aggPct = aggregateValue <= 25 ? aggregateValue * 4 - 100 : Math.round((aggregateValue - 25) * 500f / 75f);
        Ui.drawText(batch, formatPercent(aggPct, "country_sel_agg"), panelX, aggregateRowY, DARK_TEXT);
        drawBar(panelX, aggregateRowY + Ui.dp(24), panelWidth, Ui.dp(22), aggregateValue, Color.valueOf("e6c27aff"), Color.valueOf("d44646ff"), batch);

        // Speed row
        int kspPct = speedValue <= 50 ? speedValue : (speedValue - 50) * 9 + 50;
        int gameDays = speedToDays(speedValue);
        int dMod10 = gameDays % 10;
        int dMod100 = gameDays % 100;
        // Picks the day word from the last digits: 11..14 take the time_day_5 form, a last digit
        // of 1 the time_day_1 form, 2..4 the time_day_2_4 form, and anything else time_day_5. 21
        // gives time_day_1, 12 gives time_day_5 and 3 gives time_day_2_4.
        String dSuffix = dMod100 >= 11 && dMod100 <= 14 ? LanguageManager.getString("time_day_5") : dMod10 == 1 ? LanguageManager.getString("time_day_1") : (dMod10 >= 2 && dMod10 <= 4) ? LanguageManager.getString("time_day_2_4") : LanguageManager.getString("time_day_5");
        String daysText = gameDays + " " + dSuffix;
        // Four color bands for the speed percent: 0, 1..50, 51..100 and above 100.
        String speedColor = kspPct > 50 && kspPct <= 100 ? "[#994D1A]" : kspPct > 100 ? "[#991A1A]" : kspPct == 0 ? "[#338033]" : "[#26211A]";
        String timeSpeedText = LanguageManager.formatString("country_sel_time_speed", speedColor + kspPct + "% (" + daysText + ")[]");
        Ui.drawText(batch, timeSpeedText, panelX, speedRowY, DARK_TEXT);
        drawBar(panelX, speedRowY + Ui.dp(24), panelWidth, Ui.dp(22), speedValue, Color.valueOf("e2e8f0ff"), Color.valueOf("475569ff"), batch);

        // Battle row
        Ui.drawText(batch, formatPercent(battleValue * 4 - 100, "country_sel_buff_battle"), panelX, battleRowY, DARK_TEXT);
        drawBar(panelX, battleRowY + Ui.dp(24), panelWidth, Ui.dp(22), battleValue, Color.valueOf("8cb8d9ff"), Color.valueOf("1e3a8aff"), batch);

        // Development row
        Ui.drawText(batch, formatPercent(devValue * 4 - 100, "country_sel_buff_dev"), panelX, devRowY, DARK_TEXT);
        drawBar(panelX, devRowY + Ui.dp(24), panelWidth, Ui.dp(22), devValue, Color.valueOf("91c068ff"), Color.valueOf("f1c40fff"), batch);

        // Epidemic severity slider
        if (epidemicsEnabled) {
            // The shown percent is four times the slider, so 25 shows 100%; the color bands are
            // the same as in formatPercent.
            int epiPct = epidemicValue * 4;
            String epiColor = epiPct < 100 ? "[#338033]" : epiPct == 100 ? "[#26211A]" : epiPct <= 200 ? "[#994D1A]" : "[#991A1A]";
            Ui.drawText(batch, LanguageManager.getString("country_sel_epidemic_str") + epiColor + epiPct + "%[]", panelX, epidemicRowY, DARK_TEXT);
            drawBar(panelX, epidemicRowY + Ui.dp(24), panelWidth, Ui.dp(22), epidemicValue, Color.valueOf("66c2a5ff"), Color.valueOf("4a1c40ff"), batch);
        }

        // Revolt slider
        int revPct = revoltValue * 4;
        String revoltColor = revPct < 100 ? "[#338033]" : revPct == 100 ? "[#26211A]" : revPct <= 200 ? "[#994D1A]" : "[#991A1A]";
        Ui.drawText(batch, LanguageManager.getString("country_sel_revolt_str") + revoltColor + revPct + "%[]", panelX, revoltRowY, DARK_TEXT);
        drawBar(panelX, revoltRowY + Ui.dp(24), panelWidth, Ui.dp(22), revoltValue, Color.valueOf("e6a8a8ff"), Color.valueOf("8b0000ff"), batch);

        // The batch is flushed again while the scissor is still on, so the queued rows are
        // clipped.
        batch.flush();
        ScenarioHost.gl.glDisable(3089); // End of scissor region

        // Scrollbar of the settings panel
        if (maxScroll > 0) {
            int vbw = Ui.dp(6);
            int vbx = contentX + contentWidth - vbw - Ui.dp(4);
            int barOffset = Ui.dp(62);
            int sbph = viewHeight - barOffset - Ui.dp(8);
            int vby = contentY + barOffset;
            batch.setColor(0f, 0f, 0f, 0.15f);
            ImageManager.getImage(GameImages.pixel).draw(batch, vbx, vby, vbw, sbph);
            float scrollRatio = (float) (viewHeight - barOffset) / contentHeight;
            int thumb_h = Math.max(Ui.dp(28), (int) (sbph * scrollRatio));
            int thumb_y = vby + (int) ((sbph - thumb_h) * (maxScroll > 0 ? scrollOffset / maxScroll : 0f));
            batch.setColor(0.45f, 0.40f, 0.35f, 0.75f);
            ImageManager.getImage(GameImages.pixel).draw(batch, vbx, thumb_y, vbw, thumb_h);
            batch.setColor(Color.WHITE);
        }

        // Country info panel
        Ui.drawPanel(batch, infoPanelX - border, infoPanelY - border, infoPanelW + border2, infoPanelH + border2);
        batch.setColor(Color.WHITE);
        if (Ui.bodyFont != null) Ui.drawText(batch, LanguageManager.getString("country_sel_info"), infoPanelX + pad, infoPanelY + pad, BROWN);
        drawTicks(batch, infoPanelX + pad, Ui.dp(18) + (infoPanelY + pad), infoPanelW - pad * 2);

        // Color swatch of the selected country
        if (selectedCountry != null) {
            int fs = Ui.dp(20);
            int fx = infoPanelX + infoPanelW - pad - fs;
            int fy = infoPanelY + Ui.dp(20);
            batch.setColor(Ui.outlineColor);
            ImageManager.getImage(GameImages.pixel).draw(batch, fx - Ui.dp(2), fy - Ui.dp(2), fs + Ui.dp(4), fs + Ui.dp(4));
            batch.setColor(selectedCountry.color);
            ImageManager.getImage(GameImages.pixel).draw(batch, fx, fy, fs, fs);
        }

        // Button panel
        Ui.drawPanel(batch, readyPanelX - border, readyPanelY - border, readyPanelW + border2, readyPanelH + border2);

        // Multiplayer players panel
        if (multiplayerMode && !players.isEmpty()) {
            // The player list sits 12dp below the info panel. It has a title band, one 34dp step
            // per player and a status line saying whether everyone is ready.
            int pad2 = Ui.dp(24);
            int rowH = Ui.dp(30);
            int rowGap = Ui.dp(4);
            // This local rowHeight (28dp) is the height of the list's title band, and within this
            // block it hides the field of the same name.
            int rowHeight = Ui.dp(28);
            int totalRows = rowH + rowGap;
            int mpW = infoPanelW;
            int mpH = players.size() * totalRows + rowHeight + pad2;
            int mpX = infoPanelX;
            int mpY = Ui.dp(12) + (infoPanelY + infoPanelH);
            Ui.drawPanel(batch, mpX - border, mpY - border, mpW + border2, mpH + border2);
            batch.setColor(Color.WHITE);
            if (Ui.bodyFont != null) Ui.drawText(batch, LanguageManager.getString("country_sel_mp_players"), mpX + pad2, Ui.dp(6) + mpY, BROWN);
            int textX = mpX + pad2;
            int headerY = mpY + rowHeight;
            drawTicks(batch, textX, headerY - Ui.dp(4), mpW - pad2 * 2);
            for (int i = 0; i < players.size(); i++) {
                NetworkProtocol.PlayerInfo pi = players.get(i);
                int rowY = i * totalRows + headerY;
                batch.setColor(0.85f, 0.8f, 0.72f, 0.6f);
                ImageManager.getImage(GameImages.pixel).draw(batch, pad2 / 2 + mpX, rowY, mpW - pad2, rowH);
                batch.setColor(Color.WHITE);
                String nm = pi.playerName != null ? pi.playerName : "???";
                Ui.drawText(batch, nm, textX, Ui.dp(7) + rowY, DARK_TEXT);
                if (Ui.smallFont != null) {
                    // The country text prefers the name the player sent, then the colorNames entry
                    // for a chosen color key, then "-"; a chosen color key also turns the text
                    // gold.
                    String country = pi.selectedCountryName != null ? pi.selectedCountryName : (pi.selectedColorKey != -1 ? (String) ResourceMaps.getAmountOrUnknown(colorNames, pi.selectedColorKey) : "-");
                    GlyphLayout gl = Ui.measure;
                    gl.setText(Ui.smallFont, country);
                    int cpw = (int) gl.width;
                    Color countryColor = pi.selectedColorKey != -1 ? GOLD : MID_TEXT;
                    Ui.drawSmallText(batch, country, mpX + mpW - pad2 - cpw - Ui.dp(24), Ui.dp(9) + rowY, countryColor);
                }
                boolean isReady = pi.ready;
                String icon = isReady ? "\u2713" : "\u2717";
                Color rc = isReady ? new Color(0.2f, 0.7f, 0.3f, 1f) : new Color(0.75f, 0.25f, 0.2f, 1f);
                Ui.drawText(batch, icon, mpX + mpW - pad2 - Ui.dp(12), Ui.dp(7) + rowY, rc);
                // The host tag goes right after the name, measured with the body font the name was
                // drawn in.
                if (pi.isHost && Ui.smallFont != null) {
                    GlyphLayout gl = Ui.measure;
                    gl.setText(Ui.bodyFont, nm);
                    int nw = (int) gl.width + textX;
                    Ui.drawSmallText(batch, "(HOST)", Ui.dp(6) + nw, Ui.dp(9) + rowY, new Color(0.85f, 0.65f, 0.15f, 1f));
                }
            }
            if (Ui.smallFont != null) {
                String status = allPlayersReady() ? LanguageManager.getString("country_sel_all_ready") : LanguageManager.getString("country_sel_waiting_all");
                Color sc = allPlayersReady() ? new Color(0.2f, 0.7f, 0.3f, 1f) : MID_TEXT;
                Ui.drawSmallText(batch, status, textX, Ui.dp(4) + (players.size() * totalRows + headerY), sc);
            }
            batch.setColor(Color.WHITE);
        }

        // Version label
        if (Ui.smallFont != null) {
            batch.setColor(1f, 1f, 1f, 0.3f);
            Ui.drawSmallText(batch, LanguageManager.formatString("app_version", "0.43"), Ui.dp(8), screenH - Ui.dp(16), MID_TEXT);
        }
        batch.setColor(Color.WHITE);

        // Children; those inside the scrollable panel are clipped to it
        boolean childScissorOn = false;
        for (Widget ch : children) {
            if (ch == null || !ch.visible) {
                continue;
            }
            boolean inside = maxScroll > 0 && ch.posX >= contentX && ch.posX < contentX + contentWidth;
            if (inside && !childScissorOn) {
                batch.flush();
                ScenarioHost.gl.glEnable(3089);
                ScenarioHost.gl.glScissor(scissorX, scissorY, scissorW, scissorH);
                childScissorOn = true;
            } else if (!inside && childScissorOn) {
                batch.flush();
                ScenarioHost.gl.glDisable(3089);
                childScissorOn = false;
            }
            ch.draw(batch, 0, 0);
        }
        if (childScissorOn) {
            batch.flush();
            ScenarioHost.gl.glDisable(3089);
        }

        // Tooltip of the slider row under the pointer
        float contentScaleX = (float) ScenarioHost.graphics.getWidth() / Ui.screenWidth;
        float contentScaleY = (float) ScenarioHost.graphics.getHeight() / Ui.screenHeight;
        int localX = (int) (ScenarioHost.input.getX() / contentScaleX);
        int localY = (int) (ScenarioHost.input.getY() / contentScaleY);
        String tipText = null;

        if (localX >= panelX && localX <= panelX + panelWidth && localY >= aggregateRowY && localY <= aggregateRowY + rowHeight) {
            tipText = LanguageManager.getString("country_sel_tt_agg");
        } else if (localX >= panelX && localX <= panelX + panelWidth && localY >= speedRowY && localY <= speedRowY + rowHeight) {
            tipText = LanguageManager.getString("country_sel_tt_time_speed");
        } else if (localX >= panelX && localX <= panelX + panelWidth && localY >= battleRowY && localY <= battleRowY + rowHeight) {
            tipText = LanguageManager.getString("country_sel_tt_battle");
        } else if (localX >= panelX && localX <= panelX + panelWidth && localY >= devRowY && localY <= devRowY + rowHeight) {
            tipText = LanguageManager.getString("country_sel_tt_dev");
        } else if (epidemicsEnabled && localX >= panelX && localX <= panelX + panelWidth && localY >= epidemicRowY && localY <= epidemicRowY + rowHeight) {
            tipText = LanguageManager.getString("country_sel_epidemic_str_tt");
        } else if (localX >= panelX && localX <= panelX + panelWidth && localY >= revoltRowY && localY <= revoltRowY + rowHeight) {
            tipText = LanguageManager.getString("country_sel_revolt_str_tt");
        }

        if (tipText != null) {
            Tooltip.showTooltip(batch, tipText);
        }
    }

    @Override
    public final boolean contains2(int x, int y) {
        if (!visible) {
            return false;
        }
        int pad = Ui.dp(6);
        if (x >= contentX - pad && x <= contentX + contentWidth + pad && y >= contentY - pad && y <= contentY + viewHeight + pad) {
            return true;
        }
        if (x >= infoPanelX - pad && x <= infoPanelX + infoPanelW + pad && y >= infoPanelY - pad && y <= infoPanelY + infoPanelH + pad) {
            return true;
        }
        if (x >= headerX - pad && x <= headerX + headerW + pad && y >= headerY - pad && y <= headerY + headerH + pad) {
            return true;
        }
        if (x >= readyPanelX - pad && x <= readyPanelX + readyPanelW + pad && y >= readyPanelY - pad && y <= readyPanelY + readyPanelH + pad) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean tick(float dt) {
        if (!visible) {
            return false;
        }

        // scroll wheel support
        int mx = MiscUtils.count;
        int my = MiscUtils.limit;
        boolean inside = mx >= contentX && mx <= contentX + contentWidth && my >= contentY && my <= contentY + viewHeight;
        if (maxScroll > 0 && inside) {
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + dt * Ui.dp(28)));
            rebuildLayout();
            return true;
        }
        return false;
    }

    /**
     * True only for a non-empty list in which every player is ready; an empty list gives false.
     */
    public final boolean allPlayersReady() {
        if (players.isEmpty()) {
            return false;
        }
        for (NetworkProtocol.PlayerInfo p : players) {
            if (!p.ready) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the disabled flag on the pressed child and on every child, and forgets the pressed
     * child, so a drag that began on a button ends without leaving that button marked.
     */
    public final void clearHighlights() {
        if (pressedChild != null) {
            pressedChild.disabled = false;
            pressedChild = null;
        }
        for (Widget ch : children) {
            if (ch != null) {
                ch.disabled = false;
            }
        }
    }

    /**
     * Returns true exactly in multiplayer mode.
     */
    public final boolean canStart() {
        return multiplayerMode;
    }

    /** Same as {@link #setVisible}: the name the loading screen uses. */
    public final void setShown(boolean shown) {
        setVisible(shown);
    }
}
