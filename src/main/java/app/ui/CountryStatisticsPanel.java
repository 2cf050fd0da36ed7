/*
 * Draws a slide-in panel that charts one of five per-country history series (happiness,
 * population, growth, budget, army) for the player's country, over one of three time windows, with
 * optional peer-country overlays and a hover tooltip. `setVisible` starts or reverses the open
 * animation, and `update` advances it each frame through `updateAnimation`. `updateAnimation` also
 * recomputes the panel's rectangle and every child button's position from the parent `bounds`.
 * `draw` clips to the animated rectangle, paints the header, tabs and checkbox, then delegates the
 * plot to `drawChart`. Tab and range buttons only write `selectedTab` and `selectedRange`, which
 * `draw` and `drawChart` read on the next frame.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;
import app.util.LayoutUtil;
import app.war.CountryTemplate;
import app.war.SortComparator2;
import app.war.Ui;
import app.widget.LabeledButton;
import app.widget.Widget;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Layout is held in plain public int fields and recomputed every frame, so positions set elsewhere
 * are overwritten by the next `updateAnimation`.
 */
public final class CountryStatisticsPanel extends UiWidget {
    /**
     * Parent area the panel anchors to; while it is null, `updateAnimation` skips all layout and
     * the children keep their constructor positions.
     */
    public DiplomacyPanel bounds;
    /**
     * Full width of the open panel; the visible `width` is this value scaled by `openProgress`.
     */
    public int panelWidth = 0;
    /**
     * Animation fraction kept in the range 0 to 1; 0 means fully closed and hidden, 1 means fully
     * slid in.
     */
    public float openProgress = 0f;
    /**
     * Target state of the animation; it can differ from `visible` while the panel is sliding out.
     */
    public boolean open = false;

    public int selectedTab = 0; // 0: Happiness, 1: Population, 2: Growth, 3: Budget, 4: Army
    public int selectedRange = 0; // 0: Last 30 days, 1: Last year, 2: All time
    /**
     * Toggled outside this file (the compare button only carries a FlagAction); when true,
     * `drawChart` picks up to four peer countries and overlays their histories.
     */
    public boolean showPeers = false;

    public final LabeledButton happinessTab;
    public final LabeledButton populationTab;
    public final LabeledButton growthTab;
    public final LabeledButton budgetTab;
    public final LabeledButton armyTab;

    public final LabeledButton thirtyDaysTab;
    public final LabeledButton oneYearTab;
    public final LabeledButton allTimeTab;

    public final LabeledButton closeButton;
    public final LabeledButton comparePeersButton;

    /**
     * Title, active-tab text and chart labels all share the outline colour, so they change
     * together.
     */
    public static final Color titleColor = Ui.outlineColor;
    public static final Color inactiveTabColor = Color.valueOf("57624dff");
    public static final Color activeTabColor = titleColor;
    public static final Color accentColor = Color.valueOf("af261eff");

    /**
     * Builds the buttons with dummy sizes; real positions and sizes are only assigned by
     * `updateAnimation` once `bounds` is set.
     */
    public CountryStatisticsPanel() {
        this.animated = false;
        int targetWidth = Math.min(Ui.scale(400), Ui.screenWidth - Ui.scale(60));
        // Starting width is twice the clamped target, for example 2 × 400 = 800 scaled units on a
        // wide screen; it is replaced on the first layout pass.
        this.panelWidth = targetWidth * 2;

        this.happinessTab = createTabButton(0, true);
        this.populationTab = createTabButton(1, true);
        this.growthTab = createTabButton(2, true);
        this.budgetTab = createTabButton(3, true);
        this.armyTab = createTabButton(4, true);

        this.thirtyDaysTab = createTabButton(0, false);
        this.oneYearTab = createTabButton(1, false);
        this.allTimeTab = createTabButton(2, false);

        // Close and compare buttons send codes 0 and 1 to a FlagAction bound to this panel instead
        // of using inline callbacks like the tabs.
        this.closeButton = new LabeledButton(0, 0, Ui.scale(28), Ui.scale(28), "", Color.CLEAR, titleColor, new FlagAction(this, 0));
        this.closeButton.iconIndex = GameImages.menuClose;

        this.comparePeersButton = new LabeledButton(0, 0, 10, 10, "", Color.CLEAR, Color.CLEAR, new FlagAction(this, 1));

        ArrayList<Widget> widgets = new ArrayList<>();
        widgets.add(happinessTab);
        widgets.add(populationTab);
        widgets.add(growthTab);
        widgets.add(budgetTab);
        widgets.add(armyTab);
        widgets.add(thirtyDaysTab);
        widgets.add(oneYearTab);
        widgets.add(allTimeTab);
        widgets.add(closeButton);
        widgets.add(comparePeersButton);
        // Registers all ten buttons as children in one rectangle parked one panel-width left of
        // the screen, so they start off-screen.
        setBoundsChildren(-(this.panelWidth), 0, this.panelWidth, Ui.screenHeight, widgets, false, true);

        this.selectedTab = 0;
        this.selectedRange = 0;
    }

    @Override
    public final void setVisible(boolean visible) {
        // Opening shows the widget at once and lays it out with zero delta, so children have valid
        // positions before the first draw.
        if (visible) {
            this.open = true;
            super.setVisible(true);
            this.updateAnimation(0f);
        } else {
            // Closing only clears the flag; the widget stays visible until `updateAnimation`
            // drives `openProgress` to 0, so the slide-out can still be seen.
            this.open = false;
        }
    }

    /**
     * Advances the slide animation and then rebuilds the whole layout; it must run every frame,
     * even while hidden, because `draw` relies on the positions it writes.
     */
    public final void updateAnimation(float delta) {
        if (this.open) {
            if (this.openProgress < 1f) {
                // Rate of 6 per second makes a full slide take about one sixth of a second; at 60
                // frames per second, delta ≈ 0.0167 adds ≈ 0.1 per frame, so about ten frames.
                this.openProgress += delta * 6f;
                if (this.openProgress > 1f) this.openProgress = 1f;
            }
        } else {
            // Closing mirrors opening at the same rate; `super.setVisible(false)` is reached only
            // when progress crosses 0, not on every call.
            if (this.openProgress > 0f) {
                this.openProgress -= delta * 6f;
                if (this.openProgress <= 0f) {
                    this.openProgress = 0f;
                    super.setVisible(false); // Fully hide when closed
                }
            }
        }

        if (this.bounds != null) {
            // True only when the parent's selected country key equals the player's country name;
            // both lookups are null-guarded so an empty game state gives false.
            boolean countrySelectorVisible = this.bounds.selectedCountry != null
                && GameManager.getInstance().playerCountry != null
                && this.bounds.selectedCountry.key.equals(GameManager.getInstance().playerCountry.getName());
            // Extra right margin (52 instead of 16 scaled units) keeps the panel clear of the
            // parent's edge controls when the player's own country is selected.
            int rightPadding = countrySelectorVisible ? Ui.scale(52) : Ui.scale(16);

            // Panel width is dynamic and clamped to the space left in the parent bounds
            int maxWidth = this.bounds.width - rightPadding - Ui.scale(16);
            // The outer `Math.max` runs last, so the scaled 320 minimum wins even when `maxWidth`
            // is smaller and the panel would overflow the parent.
            this.panelWidth = Math.max(Ui.scale(320), Math.min(MathUtil.limitScaled(60, Ui.screenWidth, Ui.scale(800)), maxWidth));

            // Truncating to int means the visible width grows in whole units; at panelWidth 500
            // and progress 0.5 it is 250.
            int openPanelWidth = (int) (this.panelWidth * openProgress);
            // Right-anchored: as the open width grows, posX moves left, so the panel slides in
            // from the parent's right edge minus the padding.
            int targetPosX = this.bounds.width - openPanelWidth - rightPadding;
            int targetPosY = this.bounds.posY;
            int targetHeight = this.bounds.getHeight();

            this.setPosition(targetPosX, targetPosY);
            this.height = targetHeight;
            this.width = openPanelWidth;

            // Rebuild layout bounds relative to the full dynamic panelWidth
            int actualWidth = this.panelWidth;
            // Children are laid out against the full `panelWidth` from the current posX, so
            // mid-animation they extend past the visible width and are cut off by the scissor in
            // `draw`.
            int curPosX = this.posX;
            int curPosY = this.posY;

            int padding = Ui.scale(16);
            int contentWidth = actualWidth - (padding * 2);
            // Integer division can leave up to four units unused at the right end of the tab row;
            // for content 368, each tab is 73 wide and the row covers 365.
            int tabWidth = contentWidth / 5;
            int tabHeight = Ui.scale(40);
            int compareTextY = curPosY + padding;
            int tabY = Ui.scale(30) + compareTextY;

            this.happinessTab.posX = curPosX + padding;
            this.happinessTab.posY = tabY;
            this.happinessTab.width = tabWidth;
            this.happinessTab.height = tabHeight;

            this.populationTab.posX = curPosX + padding + tabWidth;
            this.populationTab.posY = tabY;
            this.populationTab.width = tabWidth;
            this.populationTab.height = tabHeight;

            this.growthTab.posX = curPosX + padding + (tabWidth * 2);
            this.growthTab.posY = tabY;
            this.growthTab.width = tabWidth;
            this.growthTab.height = tabHeight;

            this.budgetTab.posX = curPosX + padding + (tabWidth * 3);
            this.budgetTab.posY = tabY;
            this.budgetTab.width = tabWidth;
            this.budgetTab.height = tabHeight;

            this.armyTab.posX = curPosX + padding + (tabWidth * 4);
            this.armyTab.posY = tabY;
            this.armyTab.width = tabWidth;
            this.armyTab.height = tabHeight;

            // Range buttons sit along the bottom edge of the panel, one padding above it, so the
            // chart area between the two rows grows with the parent height.
            int rangeY = curPosY + targetHeight - padding - tabHeight;
            // Three equal range buttons, again truncated; content 368 gives 122 each and a
            // two-unit gap at the end.
            int rangeTabWidth = contentWidth / 3;

            this.thirtyDaysTab.posX = curPosX + padding;
            this.thirtyDaysTab.posY = rangeY;
            this.thirtyDaysTab.width = rangeTabWidth;
            this.thirtyDaysTab.height = tabHeight;

            this.oneYearTab.posX = curPosX + padding + rangeTabWidth;
            this.oneYearTab.posY = rangeY;
            this.oneYearTab.width = rangeTabWidth;
            this.oneYearTab.height = tabHeight;

            this.allTimeTab.posX = curPosX + padding + (rangeTabWidth * 2);
            this.allTimeTab.posY = rangeY;
            this.allTimeTab.width = rangeTabWidth;
            this.allTimeTab.height = tabHeight;

            String compareText = LanguageManager.hasKey("stats_compare_peers") ? LanguageManager.getString("stats_compare_peers") : "Compare Peers";
            // The shared scaled font is measured at 0.9 and set back to 1.0 straight after,
            // because other drawing code reuses the same font and layout objects.
            Ui.scaledFont.getData().setScale(0.9F, 0.9F);
            Ui.layout.setText(Ui.scaledFont, compareText);
            int compareWidth = (int) Ui.layout.width;
            Ui.scaledFont.getData().setScale(1.0F, 1.0F);

            int btnSize = Ui.scale(28);
            int btnHeight = Ui.scale(22);
            int compareFullWidth = MathUtil.addScaled(8, compareWidth, btnHeight);
            // Close button is pinned to the top-right corner, and the compare control is placed to
            // its left through `subtractScaled`.
            int closeX = curPosX + actualWidth - padding - btnSize;
            int compareStartX = MathUtil.subtractScaled(16, closeX, compareFullWidth);
            // The 22-unit compare button is placed relative to the 28-unit close button's row
            // through `LayoutUtil.centered`.
            int compareBtnY = LayoutUtil.centered(btnSize, btnHeight, 2, compareTextY);
            this.closeButton.posX = closeX;
            this.closeButton.posY = compareTextY;
            this.closeButton.width = btnSize;
            this.closeButton.height = btnSize;

            this.comparePeersButton.posX = compareStartX;
            this.comparePeersButton.posY = compareBtnY;
            this.comparePeersButton.width = compareFullWidth;
            this.comparePeersButton.height = btnHeight;
        }
    }

    @Override
    public final void update(float delta) {
        // Children get input and update only while visible, but the animation is always advanced
        // so the slide-out can finish after `open` goes false.
        if (this.visible) {
            super.update(delta);
        }
        this.updateAnimation(delta);
    }

    @Override
    public final void draw(SpriteBatch batch) {
        // Nothing is drawn once the close animation has reached 0, even if `visible` has not been
        // cleared yet.
        if (!visible || openProgress <= 0f) return;

        // Set scissor clip mask to keep panel contents from rendering outside the box boundaries
        int absX = this.posX;
        int absY = this.posY;
        int w = this.width;
        int h = this.height;

        // Flushing first makes sprites queued before this panel render without the scissor;
        // without it they would be clipped too.
        batch.flush();
        float pixelWidth = (float) Ui.screenWidth;
        float pixelHeight = (float) Ui.screenHeight;
        // Ratios convert UI units to backbuffer pixels; with a 1280-unit UI on a 2560-pixel
        // backbuffer, ratioX is 2.
        float ratioX = (float) ScenarioHost.graphics.getWidth() / pixelWidth;
        float ratioY = (float) ScenarioHost.graphics.getHeight() / pixelHeight;

        // 3089 = GL_SCISSOR_TEST
        ScenarioHost.gl.glEnable(3089);
        // GL scissor origin is the bottom-left, so the top-down UI Y is flipped with pixelHeight −
        // absY − h; a full-height panel at absY 0 gives scissor y 0.
        ScenarioHost.gl.glScissor(
            (int) (absX * ratioX),
            (int) ((pixelHeight - absY - h) * ratioY),
            (int) (w * ratioX),
            (int) (h * ratioY)
        );

        // Background is drawn at the full panel width; the scissor shows only the part that has
        // slid in.
        Ui.drawPanel(batch, absX, absY, this.panelWidth, h);

        int padding = Ui.scale(16);
        int titleStartY = absY + padding;

        String titleText = LanguageManager.hasKey("stats_title") ? LanguageManager.getString("stats_title") : "COUNTRY STATISTICS";
        Ui.drawTitleText(batch, titleText, absX + padding, titleStartY, titleColor);

        // Reads the compare button's position as laid out by `updateAnimation`, so text and
        // checkbox follow the same layout.
        int compareStartX = comparePeersButton.posX;
        int compareTextY = comparePeersButton.posY;

        int btnH = Ui.scale(22);
        String compareText = LanguageManager.hasKey("stats_compare_peers") ? LanguageManager.getString("stats_compare_peers") : "Compare Peers";
        Ui.scaledFont.getData().setScale(0.9F, 0.9F);
        Ui.layout.setText(Ui.scaledFont, compareText);
        int textH = (int) Ui.layout.height;
        // Centres the 0.9-scale label vertically inside the 22-unit button height.
        int textYOffset = compareTextY + (btnH / 2) - (textH / 2);
        Ui.drawLabel(batch, compareText, compareStartX, textYOffset, titleColor);
        Ui.scaledFont.getData().setScale(1.0F, 1.0F);

        // Checkbox is a square of button height at the right end of the compare button, so the
        // label occupies the left part.
        int checkboxX = compareStartX + comparePeersButton.width - btnH;

        Ui.drawBox(checkboxX, compareTextY, btnH, btnH, Ui.scale(1), Color.CLEAR, Ui.outlineColor, batch);

        // The check mark is the tinted image inset 3 units on each side of the box, drawn only
        // while peer overlays are on.
        if (showPeers) {
            batch.setColor(titleColor);
            ImageManager.getImage(GameImages.menuTrain).draw(batch, checkboxX + Ui.scale(3), compareTextY + Ui.scale(3), btnH - Ui.scale(6), btnH - Ui.scale(6));
            batch.setColor(Color.WHITE);
        }

        // Icon ids here pick the image shown on each data tab; range tabs below pass −1 so
        // `drawTab` draws text only.
        drawTab(batch, happinessTab.posX, happinessTab.posY, happinessTab.width, happinessTab.height, "stats_tab_happiness", "Happiness", selectedTab == 0, GameImages.statHappiness);
        drawTab(batch, populationTab.posX, populationTab.posY, populationTab.width, populationTab.height, "stats_tab_population", "Population", selectedTab == 1, GameImages.statManpower);
        drawTab(batch, growthTab.posX, growthTab.posY, growthTab.width, growthTab.height, "stats_tab_growth", "Growth", selectedTab == 2, GameImages.alertIcon);
        drawTab(batch, budgetTab.posX, budgetTab.posY, budgetTab.width, budgetTab.height, "stats_tab_budget", "Budget", selectedTab == 3, GameImages.menuAttachMoney);
        drawTab(batch, armyTab.posX, armyTab.posY, armyTab.width, armyTab.height, "stats_tab_army", "Army", selectedTab == 4, GameImages.diplomacyWar);

        drawTab(batch, thirtyDaysTab.posX, thirtyDaysTab.posY, thirtyDaysTab.width, thirtyDaysTab.height, "stats_time_0", "30 Days", selectedRange == 0, -1);
        drawTab(batch, oneYearTab.posX, oneYearTab.posY, oneYearTab.width, oneYearTab.height, "stats_time_1", "1 Year", selectedRange == 1, -1);
        drawTab(batch, allTimeTab.posX, allTimeTab.posY, allTimeTab.width, allTimeTab.height, "stats_time_2", "All Time", selectedRange == 2, -1);

        // The chart always uses the player's country, not the parent's selected country; with no
        // player country only the frame and tabs appear.
        Country activeCountry = GameManager.getInstance().playerCountry;
        if (activeCountry != null) {
            // The absY terms cancel, so this is simply the bottom edge of the data tab row.
            int chartStartY = absY + happinessTab.posY - absY + happinessTab.height;
            int chartX = absX + padding;
            // Header text row starts 16 units below the tabs, and the chart box begins 80 units
            // lower to leave room for the value line and the breakdown line.
            int chartY = Ui.scale(16) + chartStartY;
            int chartTop = Ui.scale(80) + chartY;
            int chartWidth = this.panelWidth - padding * 2;
            // Chart height runs from the chart top down to 16 units above the range buttons; the
            // absY terms again cancel to the button's own Y.
            int chartHeight = MathUtil.subtractScaled(16, absY + thirtyDaysTab.posY - absY, chartTop);

            drawChart(batch, chartX, chartY, chartWidth, chartTop, chartHeight, activeCountry);
        }

        // Children carry absolute positions, so they are drawn with zero offset after the panel
        // content and appear on top of it.
        for (Widget child : (ArrayList<Widget>) children) {
            if (child == null || !child.visible) continue;
            child.draw(batch, 0, 0);
        }
        // Second flush pushes the children's sprites while the scissor is still enabled, so they
        // are clipped as well.
        batch.flush();
        ScenarioHost.gl.glDisable(3089);
    }

    /**
     * Each button captures its index; `isTab` chooses whether a click writes the data tab (0–4) or
     * the time range (0–2).
     */
    public final LabeledButton createTabButton(final int index, final boolean isTab) {
        return new LabeledButton(0, 0, 10, 10, "", Color.CLEAR, Color.CLEAR, new Runnable() {
            @Override
            public void run() {
                if (isTab) {
                    selectedTab = index;
                } else {
                    selectedRange = index;
                }
            }
        });
    }

    /**
     * Draws one tab as an outlined box with an optional tinted icon and label centred together,
     * plus an accent bar when selected.
     */
    public static void drawTab(SpriteBatch batch, int x, int y, int w, int h, String key, String fallback, boolean selected, int iconId) {
        String label = LanguageManager.hasKey(key) ? LanguageManager.getString(key) : fallback;
        Color bg = selected ? Ui.activeFill : Ui.inactiveFill;
        Color outline = Ui.outlineColor;
        Ui.drawBox(x, y, w, h, Ui.scale(1), bg, outline, batch);
        Color textTint = selected ? activeTabColor : inactiveTabColor;
        int textWidth = 0;
        int textHeight = 0;
        // Text size stays 0 when the label or font is null, so the icon alone is centred.
        if (label != null && Ui.font != null) {
            Ui.layout.setText(Ui.font, label);
            textWidth = (int) Ui.layout.width;
            textHeight = (int) Ui.layout.height;
        }

        // Icon is 8 units shorter than the tab but never over 20; a 40-unit tab gives 20.
        int iconSize = Math.min(h - Ui.scale(8), Ui.scale(20));
        int iconSpacing = Ui.scale(6);
        boolean drawIcon = iconId >= 0;
        // Icon and text are centred as one group; text 50 and icon 20 give 50 + 20 + 6 = 76 units,
        // spacing added only when there is text.
        int itemWidth = drawIcon ? (textWidth + iconSize + (textWidth > 0 ? iconSpacing : 0)) : textWidth;

        // Integer halves can shift the group by a unit; a 73-wide tab at x 0 with item 76 starts
        // at 36 − 38 = −2, overflowing evenly both sides.
        int startX = x + (w / 2) - (itemWidth / 2);
        int centerY = y + (h / 2);
        int textY = centerY - (textHeight / 2);
        if (drawIcon) {
            int iconX = startX;
            int iconY = centerY - (iconSize / 2);
            batch.setColor(textTint);
            ImageManager.getImage(iconId).draw(batch, iconX, iconY, iconSize, iconSize);
            batch.setColor(Color.WHITE);
            startX += iconSize + (textWidth > 0 ? iconSpacing : 0);
        }
        if (label != null && Ui.font != null) {
            Ui.drawText(batch, label, startX, textY, textTint);
        }
        // Selected marker is a 3-unit accent bar, 4 units above the tab's bottom edge and 1 unit
        // in from each side.
        if (selected) {
            Ui.fillRect(batch, x + Ui.scale(1), y + h - Ui.scale(4), w - Ui.scale(2), Ui.scale(3), accentColor);
        }
    }

    /**
     * Looks up the country's map colour by scanning the world's templates for a key equal to the
     * country name; gray when the manager, world or a match is missing.
     */
    public static Color getNationColor(Country country) {
        Color c = Color.GRAY;
        GameManager manager = GameManager.getInstance();
        if (manager != null && manager.world != null) {
            for (CountryTemplate tpl : (Collection<CountryTemplate>) manager.world.countries.values()) {
                if (tpl.key.equals(country.getName())) {
                    return tpl.color;
                }
            }
        }
        return c;
    }

    /**
     * Shared zero-length result for missing data; callers treat length 0 as no history.
     */
    public static final float[] emptyHistory = new float[0];

    /**
     * Returns a fresh copy of the first `size` entries of the chosen history, so callers get an
     * exact-length array independent of the backing `items` storage.
     */
    public static float[] getHistory(int selectedTab, Country country) {
        if (country == null) return emptyHistory;
        switch (selectedTab) {
            case 0:
                if (country.happinessHistory != null) {
                    // Copies only `size` elements because `items` can hold more slots than the
                    // logical length.
                    float[] copy = new float[country.happinessHistory.size];
                    for (int i = 0; i < country.happinessHistory.size; i++) copy[i] = country.happinessHistory.items[i];
                    return copy;
                }
                return emptyHistory;
            case 1:
                if (country.populationHistory != null) {
                    float[] copy = new float[country.populationHistory.size];
                    for (int i = 0; i < country.populationHistory.size; i++) {
                        copy[i] = country.populationHistory.items[i];
                    }
                    return copy;
                }
                return emptyHistory;
            case 2:
                if (country.growthHistory != null) {
                    float[] copy = new float[country.growthHistory.size];
                    // Same copy as the other cases, done with `System.arraycopy` over
                    // `copy.length` entries.
                    System.arraycopy(country.growthHistory.items, 0, copy, 0, copy.length);
                    return copy;
                }
                return emptyHistory;
            case 3:
                if (country.budgetHistory != null) {
                    float[] copy = new float[country.budgetHistory.size];
                    for (int i = 0; i < country.budgetHistory.size; i++) copy[i] = country.budgetHistory.items[i];
                    return copy;
                }
                return emptyHistory;
            case 4:
                if (country.armyStrengthHistory != null) {
                    float[] copy = new float[country.armyStrengthHistory.size];
                    for (int i = 0; i < country.armyStrengthHistory.size; i++) copy[i] = country.armyStrengthHistory.items[i];
                    return copy;
                }
                return emptyHistory;
            default:
                return emptyHistory;
        }
    }

    /**
     * Line and dot colour rule: happiness uses red under 50, amber under 85 and green otherwise;
     * growth and budget go by sign; army is red; population falls to blue.
     */
    public static Color getValueColor(int tabId, float val) {
        if (tabId == 0) {
            if (val < 50f) return Color.valueOf("ff5555ff");
            if (val < 85f) return Color.valueOf("d48c00ff");
            return Color.valueOf("55ff55ff");
        } else if (tabId == 2 || tabId == 3) {
            if (val > 0) return Color.valueOf("55cc77ff");
            if (val < 0) return Color.valueOf("ff5555ff");
            return Color.GRAY;
        } else if (tabId == 4) {
            return Color.valueOf("e74c3cff");
        }
        return Color.valueOf("3498dbff");
    }

    /**
     * Draws a straight line of the given thickness by stretching the one-pixel texture to the
     * segment length and rotating it about its left-middle point.
     */
    public static void drawLine(float p1x, float p1y, float p2x, float p2y, float width, Color color, SpriteBatch batch) {
        float dx = p2x - p1x;
        float dy = p2y - p1y;
        float distance = (float) Math.sqrt(dy * dy + dx * dx);
        // From (0,0) to (3,4) the length is 5 and the angle atan2(4,3) ≈ 53.13 degrees.
        float rotation = (float) Math.toDegrees((float) Math.atan2(dy, dx));

        batch.setColor(color);
        Texture texRegion = ImageManager.getImage(GameImages.pixel).texture;
        float halfWidth = width / 2f;
        // Origin (0, halfWidth) with y shifted by −halfWidth keeps the strip centred on the line
        // through p1 while it rotates.
        batch.draw(texRegion, p1x, p1y - halfWidth, 0.0F, halfWidth, distance, width, 1.0F, 1.0F, rotation, 0, 0, texRegion.getTextureData().getWidth(), texRegion.getTextureData().getHeight(), false, false);
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws the header value for the active tab, filters the history to the selected range,
     * optionally picks peers, then paints grid, axes, curves and the hover tooltip; `y` is the
     * header row and `chartY` the chart box top.
     */
    public final void drawChart(SpriteBatch batch, int x, int y, int w, int chartY, int chartHeight, Country country) {
        float[] data = null;
        boolean isPercent = false;
        boolean minZero = false;
        float minVal = 0f;
        float maxVal = 100f;

        if (selectedTab == 0) {
            // Happiness combines low tax, low conscription and social security, minus the politics
            // penalty; tax 25, conscription 10, welfare 25 and no penalty give 0.5 + 0.25 + 0.5 =
            // 1.25.
            float tax = Math.max(0, 50.0f - country.actualTaxation) / 50.0f;
            float cons = Math.max(0, 20.0f - country.actualConscription) / 20.0f * 0.5f;
            float welfare = country.actualSocialSecurity / 50.0f;
            float rawHap = cons + tax + welfare - country.getPoliticsHappinessPenalty();
            // Raw score is floored at 0, divided by 1.5 and clamped to 0–100; 1.25 / 1.5 × 100
            // rounds to 83, shown in amber since it is under 85.
            int pctHap = Math.min(100, Math.max(0, Math.round(Math.max(0.0f, rawHap) / 1.5f * 100.0f)));

            Color hColor = pctHap < 50 ? Color.valueOf("ff5555ff") : (pctHap < 85 ? Color.valueOf("d48c00ff") : Color.valueOf("55ff55ff"));
            String hapName = LanguageManager.hasKey("stats_citizen_hap") ? LanguageManager.getString("stats_citizen_hap") : "Citizen Happiness: ";
            Ui.drawText(batch, hapName, x, y, titleColor);
            Ui.layout.setText(Ui.font, hapName);
            Ui.drawText(batch, pctHap + "%", x + (int) Ui.layout.width + Ui.scale(4), y, hColor);
            data = getHistory(selectedTab, country);
            // Happiness uses a fixed 0–100 axis, so its range ignores the data and peer values.
            minZero = true;
            isPercent = true;
        } else if (selectedTab == 1) {
            String popName = LanguageManager.hasKey("stats_total_pop") ? LanguageManager.getString("stats_total_pop") : "Total Population: ";
            Ui.drawText(batch, popName, x, y, titleColor);
            Ui.layout.setText(Ui.font, popName);
            Ui.drawText(batch, Ui.formatNumber(country.getTotalPopulation()), x + (int) Ui.layout.width + Ui.scale(4), y, Color.valueOf("3498dbff"));
            data = getHistory(selectedTab, country);
        } else if (selectedTab == 2) {
            String growthName = LanguageManager.hasKey("stats_nat_growth") ? LanguageManager.getString("stats_nat_growth") : "Natural Growth Rate: ";
            Ui.drawText(batch, growthName, x, y, titleColor);
            Ui.layout.setText(Ui.font, growthName);
            // Only positive growth gets a plus sign; zero shows bare in gray, and negative values
            // are assumed to carry their own sign from `formatNumber`.
            String growthStr = (country.lastNaturalGrowth > 0 ? "+" : "") + Ui.formatNumber(country.lastNaturalGrowth);
            Color gColor = country.lastNaturalGrowth > 0 ? Color.valueOf("55cc77ff") : (country.lastNaturalGrowth < 0 ? Color.valueOf("ff5555ff") : Color.GRAY);
            Ui.drawText(batch, growthStr, x + (int) Ui.layout.width + Ui.scale(4), y, gColor);
            data = getHistory(selectedTab, country);
        } else if (selectedTab == 3) {
            String goldName = LanguageManager.hasKey("stats_budget_balance") ? LanguageManager.getString("stats_budget_balance") : "Budget Balance: ";
            Ui.drawText(batch, goldName, x, y, titleColor);
            Ui.layout.setText(Ui.font, goldName);
            long gold = country.lastNetGoldIncome;
            // Unlike growth, zero counts as positive here, so a balance of 0 shows as +0/s in
            // green.
            String goldStr = (gold >= 0 ? "+" : "") + Ui.formatNumber(gold) + "/s";
            Color goldColor = gold >= 0 ? Color.valueOf("55cc77ff") : Color.valueOf("ff5555ff");
            Ui.drawText(batch, goldStr, x + (int) Ui.layout.width + Ui.scale(4), y, goldColor);

            // Breakdown labels come straight from `getString` with no fallback, unlike the header
            // keys, and are drawn smaller 22 units below.
            Ui.scaledFont.getData().setScale(0.85F, 0.85F);
            String govText = LanguageManager.getString("cgsstatisticspanel_txtgov");
            String milText = LanguageManager.getString("cgsstatisticspanel_txtmil");
            String ssText = LanguageManager.getString("cgsstatisticspanel_txtss");
            String sciText = LanguageManager.getString("cgsstatisticspanel_txtsci");

            String costGov = Ui.formatNumber(country.lastMgmtCost);
            String costMil = Ui.formatNumber(country.lastArmyCost);
            String costSS = Ui.formatNumber(country.lastSocialSecurityCost);
            String costSci = Ui.formatNumber(country.lastScienceCost);

            StringBuilder statsStr = new StringBuilder();
            statsStr.append(govText).append("-").append(costGov).append("  |  ");
            statsStr.append(milText).append("-").append(costMil).append("  |  ");
            statsStr.append(ssText).append("-").append(costSS).append("  |  ");
            statsStr.append(sciText).append("-").append(costSci);

            Ui.drawLabel(batch, statsStr.toString(), x, y + Ui.scale(22), titleColor);
            Ui.scaledFont.getData().setScale(1.0F, 1.0F);
            data = getHistory(selectedTab, country);
        } else if (selectedTab == 4) {
            String armyName = LanguageManager.hasKey("stats_army_strength") ? LanguageManager.getString("stats_army_strength") : "Army Strength: ";
            Ui.drawText(batch, armyName, x, y, titleColor);
            Ui.layout.setText(Ui.font, armyName);
            // Strength is computed on each draw; the same call ranks peers further down.
            int strength = country.calculateTotalStrength();
            Ui.drawText(batch, Ui.formatNumber(strength), x + (int) Ui.layout.width + Ui.scale(4), y, Color.valueOf("e74c3cff"));

            Ui.scaledFont.getData().setScale(0.85F, 0.85F);
            String infText = LanguageManager.getString("cgsstatisticspanel_txtinf");
            String artText = LanguageManager.getString("cgsstatisticspanel_txtart");
            String tnkText = LanguageManager.getString("cgsstatisticspanel_txttnk");
            String airText = LanguageManager.getString("cgsstatisticspanel_txtair");
            String nukText = LanguageManager.getString("cgsstatisticspanel_txtnuk");

            StringBuilder unitsStr = new StringBuilder();
            unitsStr.append(infText).append(Ui.formatNumber(country.infantry)).append("  |  ");
            unitsStr.append(artText).append(Ui.formatNumber(country.artillery)).append("  |  ");
            unitsStr.append(tnkText).append(Ui.formatNumber(country.tanks)).append("  |  ");
            unitsStr.append(airText).append(Ui.formatNumber(country.aircraft)).append("  |  ");
            unitsStr.append(nukText).append(Ui.formatNumber(country.nuclearWeapons));

            Ui.drawLabel(batch, unitsStr.toString(), x, y + Ui.scale(22), titleColor);
            Ui.scaledFont.getData().setScale(1.0F, 1.0F);
            data = getHistory(selectedTab, country);
            isPercent = false;
        }

        // Window sizes of 30 and 365 samples; any other range keeps the whole history.
        int rangeLimit = Integer.MAX_VALUE;
        if (selectedRange == 0) rangeLimit = 30;
        else if (selectedRange == 1) rangeLimit = 365;

        List<Float> filteredData = new ArrayList<>();
        if (data != null && data.length > 0) {
            // Keeps the newest samples only; 100 entries with range 0 start at index 70 and keep
            // indices 70–99.
            int startIndex = Math.max(0, data.length - rangeLimit);
            for (int i = startIndex; i < data.length; i++) {
                filteredData.add(data[i]);
            }
        }

        // Peer selection is redone on every frame while the overlay is on, so it follows strength
        // changes live.
        List<Country> peerCountries = null;
        if (showPeers) {
            GameManager manager = GameManager.getInstance();
            List<Country> activeList = new ArrayList<>();
            for (Country c : (Collection<Country>) manager.countries.values()) {
                // Candidates need territory, a three-character tag and a name different from the
                // player's country.
                if (c != null && c.territorySize > 0 && c.getTag() != null && c.getTag().length() == 3 && !c.getName().equals(country.getName())) {
                    activeList.add(c);
                }
            }
            activeList.sort(new SortComparator2(6));
            int playerStrength = country.calculateTotalStrength();

            // Find our insertion rank within others
            int rank = 0;
            // Rank is the first index whose strength the player matches or beats; if the player
            // beats none, rank equals the list size, and an empty list leaves it at 0.
            boolean inserted = false;
            for (int i = 0; i < activeList.size(); i++) {
                if (playerStrength >= activeList.get(i).calculateTotalStrength()) {
                    rank = i;
                    inserted = true;
                    break;
                }
                if (i == activeList.size() - 1) {
                    rank = activeList.size();
                    inserted = true;
                }
            }
            if (!inserted) rank = 0;

            peerCountries = new ArrayList<>();
            if (!activeList.isEmpty()) {
                // At most four peers, fewer when there are fewer candidates.
                int maxPeers = Math.min(4, activeList.size());
                int step = 1;
                while (peerCountries.size() < maxPeers) {
                    boolean foundAtStep = false;

                    // Step backward in the sorted list
                    int below = rank - step;
                    // Peers alternate around the rank: with rank 3 in a list of 10, step 1 adds
                    // indices 2 and 3, step 2 adds 1 and 4.
                    if (below >= 0) {
                        peerCountries.add(activeList.get(below));
                        foundAtStep = true;
                    }
                    if (peerCountries.size() >= maxPeers) break;

                    // Step forward in the sorted list
                    int above = rank + step - 1;
                    if (above < activeList.size() && above >= 0) {
                        Country superior = activeList.get(above);
                        // Duplicate guard keeps a country from being added twice.
                        if (!peerCountries.contains(superior)) {
                            peerCountries.add(superior);
                            foundAtStep = true;
                        }
                    }

                    // Stops once neither side yields a country, so a rank at either end of a short
                    // list cannot loop forever.
                    if (!foundAtStep) break;
                    step++;
                }
            }
        }
        List<Country> relPeerCountries = peerCountries;

        int activeTabIndex = this.selectedTab;

        // Chart background
        Color bgColor = Color.CLEAR;
        Color outColor = Ui.outlineColor;
        Ui.drawBox(x, chartY, w, chartHeight, Ui.scale(1), bgColor, outColor, batch);

        // `n` counts the range-filtered samples and decides below between the placeholder,
        // straight segments and the spline.
        int n = filteredData.size();
        // Left margin of 60 units leaves room for the Y-axis labels, and the bottom margin of 22
        // sits under the X axis.
        int chartLeft = Ui.scale(60);
        int chartRight = Ui.scale(12);
        int chartTop = Ui.scale(12);
        int chartBottom = Ui.scale(22);
        int plotX = x + chartLeft;
        int plotY = chartY + chartTop;
        int plotW = w - chartLeft - chartRight;
        int plotH = chartHeight - chartTop - chartBottom;

        // Draw grid lines
        for (int i = 0; i <= 4; i++) {
            // Five faint lines split the plot into quarters; integer arithmetic puts a 201-unit
            // plot at offsets 0, 50, 100, 150 and 201.
            int gy = plotY + (plotH * i / 4);
            Ui.fillRect(batch, plotX, gy, plotW, Ui.scale(1), new Color(0, 0, 0, 0.1f));
        }

        for (int i = 0; i <= 4; i++) {
            int gx = plotX + (plotW * i / 4);
            Ui.fillRect(batch, gx, plotY, Ui.scale(1), plotH, new Color(0, 0, 0, 0.1f));
        }

        // X and Y axes lines
        Color axisColor = Ui.outlineColor;
        Ui.fillRect(batch, plotX, plotY, Ui.scale(1), plotH, axisColor);
        Ui.fillRect(batch, plotX, plotY + plotH, plotW, Ui.scale(1), axisColor);

        // With fewer than two samples no line can be drawn, so a placeholder is shown and the
        // method returns before the curves and the tooltip.
        if (n < 2) {
            String colText = LanguageManager.hasKey("stats_collecting") ? LanguageManager.getString("stats_collecting") : "COLLECTING DATA...";
            Ui.layout.setText(Ui.font, colText);
            Ui.drawText(batch, colText, plotX + plotW / 2 - (int) Ui.layout.width / 2, plotY + plotH / 2, Color.GRAY);
            return;
        }

        // Calculate minY and maxY
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        // Fixed 0–100 range for happiness; other tabs take their range from the data.
        if (minZero) {
            min = minVal;
            max = maxVal;
        } else {
            // Autoscaled range covers the player's windowed data and, when overlaid, the same
            // window of every peer, so all lines fit on one axis.
            for (float val : filteredData) {
                if (val < min) min = val;
                if (val > max) max = val;
            }
            if (showPeers && relPeerCountries != null) {
                int peerRangeLimit = Integer.MAX_VALUE;
                if (selectedRange == 0) peerRangeLimit = 30;
                else if (selectedRange == 1) peerRangeLimit = 365;
                for (Country peer : relPeerCountries) {
                    float[] peerHistory = getHistory(activeTabIndex, peer);
                    if (peerHistory != null && peerHistory.length > 0) {
                        int startIndex = Math.max(0, peerHistory.length - peerRangeLimit);
                        for (int i = startIndex; i < peerHistory.length; i++) {
                            float val = peerHistory[i];
                            if (val < min) min = val;
                            if (val > max) max = val;
                        }
                    }
                }
            }
            // Range is widened by 10% on each side, so 100–200 becomes 90–210; a flat series is
            // widened by ±1 instead to avoid a zero span.
            float padding = max - min;
            if (padding == 0) {
                min -= 1;
                max += 1;
            } else {
                min -= padding * 0.1f;
                max += padding * 0.1f;
            }
        }
        // Spread guard keeps the divisions below from dividing by zero.
        float valSpread = max - min;
        if (valSpread <= 0) valSpread = 1;

        if (min < 0 && max > 0) {
            // Zero line is drawn only when the range crosses 0; with min −50, max 50 and plotH 200
            // it sits 100 units above the plot bottom.
            int zeroY = (int) (plotY + plotH - (0 - min) / valSpread * plotH);
            Ui.fillRect(batch, plotX, zeroY, plotW, Ui.scale(2), Color.valueOf("555555ff"));
        }

        // Labels show max at the top, the midpoint in the middle and min at the bottom, matching
        // the inverted screen Y.
        float[] yLabels = {max, 0.5f * valSpread + min, min};
        int[] labelYPoints = {plotY, plotY + plotH / 2, plotY + plotH};

        for (int i = 0; i < 3; i++) {
            String labelText;
            if (isPercent) {
                labelText = Math.round(yLabels[i]) + "%";
            } else {
                // Non-percent labels are cast to long, so fractional values are truncated toward
                // zero before formatting.
                labelText = "" + Ui.formatNumber((long) yLabels[i]);
            }
            Ui.scaledFont.getData().setScale(0.85F, 0.85F);
            Ui.layout.setText(Ui.scaledFont, labelText);
            Ui.drawLabel(batch, labelText, plotX - (int) Ui.layout.width - Ui.scale(6), labelYPoints[i] - (int) Ui.layout.height / 2, titleColor);
            Ui.scaledFont.getData().setScale(1.0F, 1.0F);
        }

        // Peers are drawn before the player's line so the player's curve stays on top.
        if (showPeers && relPeerCountries != null) {
            int peerRangeLimit = Integer.MAX_VALUE;
            if (selectedRange == 0) peerRangeLimit = 30;
            else if (selectedRange == 1) peerRangeLimit = 365;

            for (Country peer : relPeerCountries) {
                List<Float> peerFiltered = new ArrayList<>();
                float[] peerHistory = getHistory(activeTabIndex, peer);
                if (peerHistory != null && peerHistory.length > 0) {
                    int startIndex = Math.max(0, peerHistory.length - peerRangeLimit);
                    for (int i = startIndex; i < peerHistory.length; i++) {
                        peerFiltered.add(peerHistory[i]);
                    }
                }
                int pn = peerFiltered.size();
                // A peer with fewer than two samples in the window gets no line.
                if (pn < 2) continue;

                int maxSamples = 60;
                // Each line is reduced to at most 60 evenly spread samples so drawing cost stays
                // bounded for long histories.
                int pSampleCount = Math.min(pn, maxSamples);
                float pStepX = (float) plotW / Math.max(1, pSampleCount - 1);

                Vector2[] pPoints = new Vector2[pSampleCount];
                for (int i = 0; i < pSampleCount; i++) {
                    float xPercentage = (float) i / Math.max(1, pSampleCount - 1);
                    // Maps sample i onto the full history; for 365 entries, i 30 of 60 gives 30/59
                    // × 364 ≈ 185.08, truncated to 185.
                    int origIndex = (int) (xPercentage * (pn - 1));
                    float val = peerFiltered.get(origIndex);

                    // Clamping only matters for the fixed happiness range; autoscaled values
                    // already fall inside min and max.
                    float clampedVal = Math.max(min, Math.min(max, val));
                    float valPercentage = (clampedVal - min) / valSpread;

                    // Screen Y grows downward, so larger values are placed higher by subtracting
                    // from the plot bottom.
                    float pPy = plotY + plotH - valPercentage * plotH;
                    float pPx = plotX + i * pStepX;

                    pPoints[i] = new Vector2(pPx, pPy);
                }

                Color nationColor = getNationColor(peer);
                // Peer lines use the nation colour at 55% alpha and 2-unit width, so they read as
                // secondary to the player's 3-unit line.
                Color peerLineColor = new Color(nationColor.r, nationColor.g, nationColor.b, 0.55f);

                // The spline needs at least four samples; shorter series are joined with straight
                // segments.
                if (pSampleCount >= 4) {
                    // Mirrored end points are added so the Catmull-Rom curve passes through the
                    // first and last real sample instead of stopping one span short.
                    Vector2[] paddedPts = new Vector2[pSampleCount + 2];
                    paddedPts[0] = new Vector2(
                        pPoints[0].x - (pPoints[1].x - pPoints[0].x),
                        pPoints[0].y - (pPoints[1].y - pPoints[0].y)
                    );
                    for (int i = 0; i < pSampleCount; i++) {
                        paddedPts[i + 1] = pPoints[i];
                    }
                    paddedPts[pSampleCount + 1] = new Vector2(
                        pPoints[pSampleCount - 1].x + (pPoints[pSampleCount - 1].x - pPoints[pSampleCount - 2].x),
                        pPoints[pSampleCount - 1].y + (pPoints[pSampleCount - 1].y - pPoints[pSampleCount - 2].y)
                    );

                    CatmullRomSpline<Vector2> spline = new CatmullRomSpline<>(paddedPts, false);
                    int pixelsWidth = plotW;
                    // The curve is sampled in at most 120 segments, or fewer when the plot is
                    // narrower than 120 units.
                    int subSeg = Math.min(pixelsWidth, 120);
                    Vector2 prevSplinePt = new Vector2();
                    Vector2 currSplinePt = new Vector2();
                    spline.valueAt(prevSplinePt, 0.0f);
                    for (int j = 1; j <= subSeg; j++) {
                        spline.valueAt(currSplinePt, j / (float) subSeg);
                        drawLine(prevSplinePt.x, prevSplinePt.y, currSplinePt.x, currSplinePt.y, Ui.scale(2), peerLineColor, batch);
                        prevSplinePt.x = currSplinePt.x;
                        prevSplinePt.y = currSplinePt.y;
                    }
                } else {
                    for (int i = 1; i < pSampleCount; i++) {
                        drawLine(pPoints[i - 1].x, pPoints[i - 1].y, pPoints[i].x, pPoints[i].y, Ui.scale(2), peerLineColor, batch);
                    }
                }
            }
        }

        // Player's line uses the same 60-sample reduction and point mapping as the peer lines.
        int maxSamples = 60;
        int sampleCount = Math.min(n, maxSamples);
        float stepX = (float) plotW / Math.max(1, sampleCount - 1);

        Vector2[] points = new Vector2[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            float xPercentage = (float) i / Math.max(1, sampleCount - 1);
            int origIndex = (int) (xPercentage * (n - 1));
            float val = filteredData.get(origIndex);

            float clampedVal = Math.max(min, Math.min(max, val));
            float valPercentage = (clampedVal - min) / valSpread;

            float py = plotY + plotH - valPercentage * plotH;
            float px = plotX + i * stepX;

            points[i] = new Vector2(px, py);
        }

        // Same end padding and spline sampling as for peers, but each segment gets its own colour.
        if (sampleCount >= 4) {
            Vector2[] paddedPoints = new Vector2[sampleCount + 2];
            paddedPoints[0] = new Vector2(
                points[0].x - (points[1].x - points[0].x),
                points[0].y - (points[1].y - points[0].y)
            );
            for (int i = 0; i < sampleCount; i++) {
                paddedPoints[i + 1] = points[i];
            }
            paddedPoints[sampleCount + 1] = new Vector2(
                points[sampleCount - 1].x + (points[sampleCount - 1].x - points[sampleCount - 2].x),
                points[sampleCount - 1].y + (points[sampleCount - 1].y - points[sampleCount - 2].y)
            );

            CatmullRomSpline<Vector2> spline = new CatmullRomSpline<>(paddedPoints, false);
            int pixelsWidth = plotW;
            int segments = Math.min(pixelsWidth, 120);
            Vector2 prevPoint = new Vector2();
            Vector2 currPoint = new Vector2();
            spline.valueAt(prevPoint, 0.0f);
            for (int j = 1; j <= segments; j++) {
                spline.valueAt(currPoint, j / (float) segments);
                // Turns the segment's midpoint Y back into a data value for colouring; with plotY
                // 100, plotH 200, min 0, spread 100 and midpoint 200 it gives 50.
                float segValue = (plotY + plotH - (prevPoint.y + currPoint.y) / 2.0f) * valSpread / plotH + min;
                Color segColor = getValueColor(activeTabIndex, segValue);
                drawLine(prevPoint.x, prevPoint.y, currPoint.x, currPoint.y, Ui.scale(3), segColor, batch);
                prevPoint.x = currPoint.x;
                prevPoint.y = currPoint.y;
            }
        } else {
            // With two or three samples each straight segment is coloured by its midpoint value
            // the same way.
            for (int i = 1; i < sampleCount; i++) {
                float segValue = (plotY + plotH - (points[i - 1].y + points[i].y) / 2.0f) * valSpread / plotH + min;
                Color segColor = getValueColor(activeTabIndex, segValue);
                drawLine(points[i - 1].x, points[i - 1].y, points[i].x, points[i].y, Ui.scale(3), segColor, batch);
            }
        }

        // Pointer coordinates are divided by the same ratios used for the scissor to bring them
        // back into UI units; no Y flip is applied.
        float scaleFactorX = (float) ScenarioHost.graphics.getWidth() / Ui.screenWidth;
        float scaleFactorY = (float) ScenarioHost.graphics.getHeight() / Ui.screenHeight;
        int mouseX = (int) (ScenarioHost.input.getX() / scaleFactorX);
        int mouseY = (int) (ScenarioHost.input.getY() / scaleFactorY);

        // Tooltip only appears while the pointer is inside the plot rectangle.
        if (mouseX >= plotX && mouseX <= plotX + plotW && mouseY >= plotY && mouseY <= plotY + plotH) {
            // Hover uses all n windowed samples, not the 60-sample reduction, so it can pick any
            // single entry; plotW 300 and n 31 give a step of 10.
            float hoverStep = (float) plotW / Math.max(1, n - 1);
            int hoverIndex = Math.round((mouseX - plotX) / hoverStep);
            // Rounding picks the nearest sample, so pointer offset 47 with step 10 selects index
            // 5; the clamp guards the edges.
            hoverIndex = Math.max(0, Math.min(n - 1, hoverIndex));
            float exactPlotX = hoverIndex * hoverStep + plotX;
            float hoverVal = filteredData.get(hoverIndex);

            float clampedHoverVal = Math.max(min, Math.min(max, hoverVal));
            float hoverValPerc = (clampedHoverVal - min) / valSpread;
            float hoverPy = plotY + plotH - hoverValPerc * plotH;

            // Dot colour follows the same rule as `getValueColor`, applied to the raw unclamped
            // value.
            Color dotColor = Color.GRAY;
            if (activeTabIndex == 0) {
                if (hoverVal < 50f) dotColor = Color.valueOf("ff5555ff");
                else if (hoverVal < 85f) dotColor = Color.valueOf("d48c00ff");
                else dotColor = Color.valueOf("55ff55ff");
            } else if (activeTabIndex == 2 || activeTabIndex == 3) {
                if (hoverVal > 0) dotColor = Color.valueOf("55cc77ff");
                else if (hoverVal < 0) dotColor = Color.valueOf("ff5555ff");
                else dotColor = Color.GRAY;
            } else if (activeTabIndex == 4) {
                dotColor = Color.valueOf("e74c3cff");
            } else {
                dotColor = Color.valueOf("3498dbff");
            }

            int lineX = (int) exactPlotX;
            // Thin vertical guide through the hovered sample; the marker box sits at the sample's
            // clamped Y.
            Ui.fillRect(batch, lineX, plotY, Ui.scale(1), plotH, new Color(0.12f, 0.11f, 0.08f, 0.25f));

            int boxSize = Ui.scale(8);
            int boxOffset = boxSize / 2;
            Color lineHighlight = Ui.outlineColor;
            Ui.drawBox(lineX - boxOffset, (int) hoverPy - boxOffset, boxSize, boxSize, Ui.scale(1), dotColor, lineHighlight, batch);

            // Tooltip values follow the axis format: rounded percent for happiness, truncated long
            // otherwise.
            String valStr = isPercent ? Math.round(hoverVal) + "%" : "" + Ui.formatNumber((long) hoverVal);
            // Counts back from the newest entry; the last sample is labelled with the today text.
            int daysAgo = (n - 1) - hoverIndex;
            String daysAgoStr;
            if (daysAgo == 0) {
                daysAgoStr = LanguageManager.hasKey("stats_today") ? LanguageManager.getString("stats_today") : "Today";
            } else {
                daysAgoStr = daysAgo + " " + (LanguageManager.hasKey("stats_days_ago") ? LanguageManager.getString("stats_days_ago") : "days ago");
            }

            List<String> lines = new ArrayList<>();
            List<Color> lineColors = new ArrayList<>();
            lines.add(country.getLocalizedName() + ": " + valStr);
            lineColors.add(dotColor);

            if (showPeers && relPeerCountries != null) {
                for (Country peer : relPeerCountries) {
                    float[] peerData = getHistory(activeTabIndex, peer);
                    if (peerData != null && peerData.length > 0) {
                        // Converts the hover position to a game day on the player's tracking
                        // clock, then finds how far that day lies behind the peer's last tracked
                        // day: player day 100 with daysAgo 5 gives day 95, and a peer at day 98
                        // uses index length − 4.
                        int playerDaysSince = country.lastTrackedGameDay - daysAgo;
                        int peerDaysSince = peer.lastTrackedGameDay - playerDaysSince;
                        int peerHistIndex = (peerData.length - 1) - peerDaysSince;
                        // Peers whose history does not reach the hovered day are left out of the
                        // tooltip.
                        if (peerHistIndex >= 0 && peerHistIndex < peerData.length) {
                            float peerVal = peerData[peerHistIndex];
                            String peerStr = isPercent ? Math.round(peerVal) + "%" : Ui.formatNumber((long) peerVal) + "";
                            lines.add(peer.getLocalizedName() + ": " + peerStr);
                            lineColors.add(getNationColor(peer));
                        }
                    }
                }
            }

            // Tooltip width is the widest of the days line and all value lines, measured at 0.9
            // scale.
            Ui.scaledFont.getData().setScale(0.9F, 0.9F);
            Ui.layout.setText(Ui.scaledFont, daysAgoStr);
            int textWidth = (int) Ui.layout.width;
            for (String l : lines) {
                Ui.layout.setText(Ui.scaledFont, l);
                int lw = (int) Ui.layout.width;
                if (lw > textWidth) textWidth = lw;
            }
            // Row height reuses the last measured line, so all rows are assumed to share one
            // height.
            int boxHeight = (int) Ui.layout.height;
            // Rows for the days line plus every value line, with spacing between and around them;
            // three value lines of height 12 give 4 × 12 + 5 × 6 = 78.
            int totalH = (lines.size() + 1) * boxHeight + (lines.size() + 2) * Ui.scale(6);
            int labelX = lineX + Ui.scale(10);
            // Tooltip flips to the left of the guide line when it would overflow the plot's right
            // edge.
            if (labelX + textWidth > plotX + plotW) {
                labelX = lineX - textWidth - Ui.scale(10);
            }
            // The box grows upward from just above the pointer, so its bottom edge follows the
            // cursor.
            int labelY = mouseY - Ui.scale(10);

            Ui.drawBox(labelX - Ui.scale(6), labelY - totalH - Ui.scale(4), textWidth + Ui.scale(12), totalH + Ui.scale(8), Ui.scale(1), Color.valueOf("1a1a1aff"), Ui.outlineColor, batch);
            Ui.drawLabel(batch, daysAgoStr, labelX, labelY - Ui.scale(14), Color.valueOf("ccccccff"));

            // Value lines start below the days line and step down by one row plus spacing each.
            int startY = MathUtil.subtractScaled(14, labelY, boxHeight) - Ui.scale(6);
            for (int i = 0; i < lines.size(); i++) {
                Ui.drawLabel(batch, lines.get(i), labelX, startY, lineColors.get(i));
                startY -= (boxHeight + Ui.scale(6));
            }
            // Font scale is restored so later text drawn with the shared font is not shrunk.
            Ui.scaledFont.getData().setScale(1.0F, 1.0F);
        }
    }

}
