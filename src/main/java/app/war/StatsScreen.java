/*
 * Shows the player's cumulative statistics as fifteen scrollable rows inside a centered panel,
 * drawn over a slideshow of full-screen backdrops that crossfade into each other. populateStats
 * does both the layout and the data work: it sizes the panel and list from ScreenMetrics, reloads
 * Statistics, fills the parallel label/value/icon arrays, resolves the favorite-country flag and
 * rebuilds the two-button menu. The constructor, show and resize each call updateProjection and
 * then populateStats, so the layout always follows the current screen size. render only reads that
 * layout state while it advances its own timers for the fade-in, the slideshow and momentum
 * scrolling. Coordinates run top-down because of the flipped projection, so y grows toward the
 * bottom of the screen.
 */
package app.war;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.audio.Statistics;
import app.core.AppContext;
import com.badlogic.gdx.math.Rectangle;
import app.util.MathUtil;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.ui.UiWidget;
import app.util.GlClear;
import app.util.LayoutUtil;
import app.widget.LabeledButton;
import app.widget.Widget;
import game.country.LanguageManager;

import java.util.ArrayList;

/**
 * Full-screen statistics overview showing all cumulative player stats,
 * drawn over an animated backdrop in a scrollable panel.
 */
public final class StatsScreen extends ScreenAdapter {

    /**
     * Clear color painted under the backdrops; it is what shows through while contentAlpha is
     * still ramping up and the backdrops are partly transparent.
     */
    public static final Color BACKGROUND = new Color(0.04f, 0.04f, 0.10f, 1f);

    public final GameContext game;
    public final SpriteBatch batch;

    public Matrix4 projection;
    public UiWidget menu;

    // Panel layout
    public int panelX, panelY, panelWidth, panelHeight;
    /**
     * listY and listHeight are only known after the buttons are placed at the end of
     * populateStats; listTop is the unscrolled top of row 0.
     */
    public int listX, listY, listWidth, listHeight;
    public int rowHeight, rowGap;
    public int listTop;

    // Animated background
    public final int[] backgroundIds;
    /**
     * Index into backgroundIds of the image currently on screen; nextIndex is the one faded in
     * during a transition and always wraps, e.g. index 4 of 5 is followed by 0.
     */
    public int currentIndex = 0;
    public int nextIndex = 1;
    /**
     * phaseTime counts the 8 s hold on one image, transitionTime the 1.5 s crossfade, and fadeTime
     * the 0.5 s fade-in of the whole screen.
     */
    public float phaseTime = 0f;
    public float transitionTime = 0f;
    public boolean transitioning = false;
    public float fadeTime = 0f;

    // Scrolling
    public float scrollOffset = 0f;
    /**
     * Scroll range in pixels, kept in [0, maxScroll]; render only reads dragging and
     * scrollVelocity, and nothing in this class assigns them after their initial values.
     */
    public float maxScroll = 0f;
    public float scrollVelocity = 0f;
    public boolean dragging = false;
    public int pendingIndex = -1;

    // Stat data: label, value and icon per row stored as flat arrays
    public final String[] labels = new String[15];
    public final String[] values = new String[15];
    public final int[] icons = new int[15];

    // Favorite country flag
    public int flagTexture = -1;
    public int highlightRow = -1; // row that shows a flag next to its value

    public StatsScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        this.backgroundIds = new int[] {
            GameImages.background0, GameImages.background1, GameImages.background2,
            GameImages.background3, GameImages.background4
        };
        // Random starting image in 0..4, so the slideshow does not always begin on the same
        // backdrop.
        currentIndex = (int)(Math.random() * backgroundIds.length);
        nextIndex = (currentIndex + 1) % backgroundIds.length;
        updateProjection();
        populateStats();
    }

    @Override
    public void show() {
        // A new InputHandler bound to this screen is installed every time the screen is shown.
        AppContext.input.setInputProcessor(new InputHandler(this, 6));
        updateProjection();
        // Rerunning populateStats here reloads Statistics, so the values are fresh each time the
        // screen is opened, and it also replaces the menu.
        populateStats();
    }

    @Override
    public void render(float delta) {
        // contentAlpha ramps from 0 to 1 over half a second, e.g. 0.25 s after the first frame it
        // is 0.5; backdrops, overlay and buttons are all multiplied by it.
        fadeTime = Math.min(fadeTime + delta, 0.5f);
        float contentAlpha = fadeTime / 0.5f;

        if (menu != null) menu.update(delta);

        // Momentum scrolling
        if (!dragging && Math.abs(scrollVelocity) > 0.5f) {
            // Coasting only happens when not dragging; the velocity decays by 0.92 per frame, so a
            // speed of 10 falls below the 0.5 cutoff after 36 frames, and the offset is clamped
            // afterwards so it never leaves the list.
            scrollOffset = MathUtil.spring(scrollVelocity, delta, 60f, scrollOffset);
            scrollVelocity *= 0.92f;
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
        }

        // Background slideshow
        if (!transitioning) {
            phaseTime += delta;
            // After an 8 s hold a 1.5 s crossfade starts, so each image takes 9.5 s in total.
            if (phaseTime >= 8f) {
                phaseTime = 0f;
                transitioning = true;
                transitionTime = 0f;
                nextIndex = (currentIndex + 1) % backgroundIds.length;
            }
        } else {
            transitionTime += delta;
            if (transitionTime >= 1.5f) {
                transitioning = false;
                transitionTime = 0f;
                // At the end of the fade the incoming image becomes current, so the images cycle
                // in array order.
                currentIndex = nextIndex;
                nextIndex = (currentIndex + 1) % backgroundIds.length;
            }
        }

        GlClear.clear(BACKGROUND);
        batch.setProjectionMatrix(projection);
        batch.begin();

        // Background slideshow with crossfade
        if (transitioning) {
            // Both images are drawn with complementary alphas from the same eased progress, so
            // their opacities add up to the current contentAlpha.
            float progress = transitionTime / 1.5f;
            float fade = MathUtil.easeInOut(progress, 2.0f, 3.0f, progress * progress);
            drawBackdrop(backgroundIds[currentIndex], (1f - fade) * contentAlpha);
            drawBackdrop(backgroundIds[nextIndex], fade * contentAlpha);
        } else {
            drawBackdrop(backgroundIds[currentIndex], contentAlpha);
        }

        // Slight dark overlay for readability
        batch.setColor(0.0f, 0.0f, 0.02f, 0.7f * contentAlpha);
        // With the top-down projection this darkens the lower two-thirds of the screen, from y =
        // h/3 down to h.
        ImageManager.getImage(GameImages.gradientVerticalFull).drawScaled(batch,
            0, ScreenMetrics.screenHeight / 3, ScreenMetrics.screenWidth, 2 * ScreenMetrics.screenHeight / 3);

        // Panel background
        ScreenMetrics.drawPanel(batch,
            panelX - ScreenMetrics.scale(6),
            panelY - ScreenMetrics.scale(6),
            panelWidth + ScreenMetrics.scale(12),
            panelHeight + ScreenMetrics.scale(12));

        // Title and divider
        ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("menu_statistics"),
            panelX + panelWidth / 2, panelY + ScreenMetrics.scale(32), ScreenMetrics.accentColor);
        ScreenMetrics.drawDivider(batch, listX, panelY + ScreenMetrics.scale(56), listWidth, ScreenMetrics.highlightColor);

        // Flushing before the scissor is pushed keeps the backdrop, panel and title from being
        // clipped to the list area.
        batch.flush();

        // Scrollable stats list
        Rectangle scissors = new Rectangle(listX, ScreenMetrics.screenHeight - (listY + listHeight), listWidth, listHeight);
        ScissorStack.pushScissors(scissors);

        int iconSize = ScreenMetrics.scale(18);
        int flagSize = ScreenMetrics.scale(28);
        int flagHeight = ScreenMetrics.scale(18);
        for (int i = 0; i < 15; i++) {
            // Rows are laid out by rowY and moved up by the scroll offset; a row lying entirely
            // above or below the visible list is skipped.
            int y = MathUtil.rowY(rowHeight, rowGap, i, listTop) - (int)scrollOffset;
            if (y + rowHeight < listY || y > listY + listHeight) continue;

            // Alternating row background
            Color base = i % 2 == 0 ? ScreenMetrics.evenRowColor : ScreenMetrics.oddRowColor;
            // The row colors are copied with alpha 0.5 so the backdrop shows through the stripes.
            Color rowBg = new Color(base.r, base.g, base.b, 0.5f);
            ScreenMetrics.fillRect(batch, listX, y, listWidth, rowHeight, rowBg);

            // Row separator
            batch.setColor(ScreenMetrics.highlightColor.r, ScreenMetrics.highlightColor.g, ScreenMetrics.highlightColor.b, 0.4f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX, y + rowHeight - 1, listWidth, 1);
            // The batch color tints every later draw, so it is reset to white after each tinted
            // image.
            batch.setColor(Color.WHITE);

            // Stat icon
            int iconX = listX + ScreenMetrics.scale(6);
            int iconY = LayoutUtil.alignCenter(rowHeight, iconSize, 2, y);
            batch.setColor(ScreenMetrics.textColor);
            ImageManager.getImage(icons[i]).drawScaled(batch, iconX, iconY, iconSize, iconSize);
            batch.setColor(Color.WHITE);

            // Label text
            int textX = iconX + iconSize + ScreenMetrics.scale(8);
            int textY = y + rowHeight / 2 - ScreenMetrics.scale(5);
            ScreenMetrics.drawText(batch, labels[i], textX, textY, ScreenMetrics.textColor);

            // Value text (aligned to right), with a flag beside it on the highlighted row
            int valueRight = listX + listWidth - ScreenMetrics.scale(8);
            // The flag is drawn only on highlightRow, only with a valid flag index and only when a
            // font exists, since the value text must be measured to place the flag.
            if (i == highlightRow && flagTexture >= 0 && ScreenMetrics.font != null) {
                // Measure value width, then draw flag to its left
                ScreenMetrics.glyphLayout.setText(ScreenMetrics.font, values[i]);
                int valW = (int)ScreenMetrics.glyphLayout.width;
                ImageEntry flagImg = ImageManager.getImage(flagTexture);
                // If the flag image is missing, the slot size is used instead, which gives a scale
                // of 1: the border is still drawn, but the image itself is skipped.
                float fw = flagImg != null ? flagImg.width : flagSize;
                float fh = flagImg != null ? flagImg.height : flagHeight;
                // The flag is fitted into the slot while keeping its aspect ratio, e.g. a 300x200
                // flag in a 28x18 slot takes min(0.093, 0.09) = 0.09 and becomes 27x18.
                float scale = Math.min(flagSize / fw, flagHeight / fh);
                int fw2 = Math.round(fw * scale);
                int fh2 = Math.round(fh * scale);
                // Center the flag in a slot just left of the value text
                int flagX = LayoutUtil.alignCenter(flagSize, fw2, 2, valueRight - valW - flagSize)
                    - ScreenMetrics.scale(5);
                int flagY = LayoutUtil.alignCenter(rowHeight, fh2, 2, y);
                // Border is 1px on each side of the flag
                batch.setColor(ScreenMetrics.accentColor);
                // The accent-colored pixel rectangle is 1 px larger on every side and is drawn
                // first, so the flag covers all of it except a frame.
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, flagX - 1, flagY - 1, fw2 + 2, fh2 + 2);
                batch.setColor(Color.WHITE);
                if (flagImg != null) flagImg.drawScaled(batch, flagX, flagY, fw2, fh2);
            }
            // The value is drawn in every row, with its right edge fixed at valueRight, whether or
            // not a flag was placed beside it.
            ScreenMetrics.drawTextRight(batch, values[i], valueRight, textY, ScreenMetrics.valueColor);
        }

        batch.flush();
        ScissorStack.popScissors();

        // Scroll indicator
        if (maxScroll > 0) {
            int barX = panelX + panelWidth - ScreenMetrics.scale(8);
            // The thumb height is the visible share of the content, with a minimum of 20 scaled
            // px. With listHeight 400 and maxScroll 246 that share is 0.62, giving 247 px, and at
            // scrollOffset 123 the thumb sits 76 px below listY.
            float ratio = scrollOffset / maxScroll;
            float visibleRatio = listHeight / (float)(maxScroll + listHeight);
            int barHeight = Math.max(ScreenMetrics.scale(20), (int)(listHeight * visibleRatio));
            int barY = listY + (int)((listHeight - barHeight) * ratio);
            ScreenMetrics.drawBar(batch, barX, listY, ScreenMetrics.scale(4), listHeight, ScreenMetrics.highlightColor);
            ScreenMetrics.drawBar(batch, barX, barY, ScreenMetrics.scale(4), barHeight, ScreenMetrics.secondaryColor);
        }

        // Buttons
        batch.setColor(1f, 1f, 1f, contentAlpha);
        if (menu != null && menu.visible) {
            for (Widget widget : (ArrayList<Widget>) menu.children) {
                if (widget != null && widget.visible) widget.draw(batch, 0, 0);
            }
        }

        // The batch is left white so the next frame does not start tinted.
        batch.setColor(Color.WHITE);
        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        // The new size is stored in ScreenMetrics before the layout is rebuilt, because
        // populateStats reads its dimensions from there.
        ScreenMetrics.screenWidth = width;
        ScreenMetrics.screenHeight = height;
        updateProjection();
        populateStats();
    }

    /**
     * Each call creates a new menu and new buttons and replaces the old ones; it also clamps the
     * current scroll offset to the new range.
     */
    public void populateStats() {
        int w = ScreenMetrics.screenWidth;
        int h = ScreenMetrics.screenHeight;
        rowHeight = ScreenMetrics.scale(34);
        rowGap = ScreenMetrics.scale(4);

        panelWidth = MathUtil.clamp(30, w, ScreenMetrics.scale(500));
        // Content height is the position just past the last of the 15 rows when the first row
        // starts at scale(80).
        int contentH = MathUtil.rowY(rowHeight, rowGap, 15, ScreenMetrics.scale(80));
        panelHeight = MathUtil.clamp(40, h, contentH + ScreenMetrics.scale(70));
        panelX = (w - panelWidth) / 2;
        panelY = (h - panelHeight) / 2;

        listX = panelX + ScreenMetrics.scale(20);
        listWidth = panelWidth - ScreenMetrics.scale(40);
        listTop = panelY + ScreenMetrics.scale(72);

        Statistics stats = Statistics.load();

        // Populate data: labels, values and icons per row
        labels[0] = LanguageManager.getString("stat_play_time");
        values[0] = stats.formatPlayTime();
        icons[0] = GameImages.statWeariness;

        labels[1] = LanguageManager.getString("stat_games_started");
        values[1] = ScreenMetrics.formatValue(stats.gamesStarted);
        icons[1] = GameImages.menuPlay;

        // Favorite country: resolve display name, load flag
        String mostPlayed = stats.getMostPlayed();
        String mostPlayedDisplay = LanguageManager.lookupCountryName(
            mostPlayed, stats.lastScenarioPath);
        labels[2] = LanguageManager.getString("stat_favorite_country");
        values[2] = mostPlayedDisplay;
        icons[2] = GameImages.diplomacyHeart;
        // The flag always goes beside the favorite-country value.
        highlightRow = 2;
        // Load flag
        if (!mostPlayed.equals("Unknown")) {
            CountryFlagManager fm = CountryFlagManager.getInstance();
            Integer texIdx = (Integer) fm.flagsByCode.get(mostPlayed.toUpperCase());
            if (texIdx == null || fm.colorFlags.containsValue(texIdx)) {
                if (stats.lastScenarioPath != null) {
                    CountryFlagManager.getInstance().loadScenarioFlags(stats.lastScenarioPath + "flags");
                }
            }
        }
        if (!mostPlayed.equals("Unknown")) {
            flagTexture = CountryFlagManager.getInstance().getFlagIndex(mostPlayed, null);
        } else {
            flagTexture = -1;
        }

        labels[3] = LanguageManager.getString("stat_wars_won");
        values[3] = ScreenMetrics.formatValue(stats.warsWon);
        icons[3] = GameImages.decoSwords;

        labels[4] = LanguageManager.getString("stat_wars_lost");
        values[4] = ScreenMetrics.formatValue(stats.warsLost);
        icons[4] = GameImages.statWarExhaustion;

        int totalWars = stats.warsWon + stats.warsLost;
        // The win rate is rounded to a whole percent, e.g. 3 won and 4 lost gives 300/7 = 42.86,
        // shown as 43%; with no wars an em dash is shown instead of dividing by zero.
        String winRate = totalWars > 0 ? Math.round(stats.warsWon * 100f / totalWars) + "%" : "\u2014";
        labels[5] = LanguageManager.getString("stat_win_rate");
        values[5] = winRate;
        icons[5] = GameImages.achievementIcon;

        labels[6] = LanguageManager.getString("stat_provinces_conquered");
        values[6] = ScreenMetrics.formatValue(stats.provincesConquered);
        icons[6] = GameImages.iconMap;

        labels[7] = LanguageManager.getString("stat_countries_capitulated");
        values[7] = ScreenMetrics.formatValue(stats.countriesCapitulated);
        icons[7] = GameImages.statSkull;

        labels[8] = LanguageManager.getString("stat_casualties_inflicted");
        values[8] = ScreenMetrics.formatValue(stats.casualtiesInflicted);
        icons[8] = GameImages.iconStrength;

        labels[9] = LanguageManager.getString("stat_max_provinces_held");
        values[9] = ScreenMetrics.formatValue(stats.maxProvincesHeld);
        icons[9] = GameImages.menuMultiplayer;

        labels[10] = LanguageManager.getString("stat_friends_made");
        values[10] = ScreenMetrics.formatValue(stats.friendsMade);
        icons[10] = GameImages.diplomacyHeart;

        labels[11] = LanguageManager.getString("stat_enemies_made");
        values[11] = ScreenMetrics.formatValue(stats.enemiesMade);
        icons[11] = GameImages.decoSwords;

        labels[12] = LanguageManager.getString("stat_upgrades_purchased");
        values[12] = ScreenMetrics.formatValue(stats.upgradesPurchased);
        icons[12] = GameImages.statWorker;

        labels[13] = LanguageManager.getString("stat_max_population");
        values[13] = ScreenMetrics.formatValue(stats.maxPopulation);
        icons[13] = GameImages.statManpower;

        labels[14] = LanguageManager.getString("stat_revolutions_suppressed");
        values[14] = ScreenMetrics.formatValue(stats.revolutionsSuppressed);
        icons[14] = GameImages.statWarExhaustion;

        // Buttons
        java.util.ArrayList<Widget> buttons = new java.util.ArrayList<>();
        // The width is capped at half of the list width minus 16 scaled px so both buttons fit
        // side by side, one flush left and one flush right.
        int buttonWidth = Math.min(ScreenMetrics.scale(170), (listWidth - ScreenMetrics.scale(16)) / 2);
        int buttonHeight = ScreenMetrics.scale(42);
        int buttonY = MathUtil.anchorY(18, panelY + panelHeight, buttonHeight);

        // Recap button (left)
        buttons.add(new LabeledButton(listX, buttonY, buttonWidth, buttonHeight,
            LanguageManager.getString("stat_recap_btn"), ScreenMetrics.buttonFillColor, Color.WHITE, 
                new LaunchRecapRunnable(this, 0)));

        // Back button (right)
        buttons.add(new LabeledButton(listX + listWidth - buttonWidth, buttonY, buttonWidth, buttonHeight,
            LanguageManager.getString("menu_back"), ScreenMetrics.secondaryColor, Color.WHITE, 
                new LaunchRecapRunnable(this, 1)));

        // The menu spans the whole panel and owns both buttons; render draws its children
        // directly.
        menu = new UiWidget();
        menu.setBounds(panelX, panelY, panelWidth, panelHeight, buttons);
        menu.setVisible(true);

        // The list ends 10 scaled px above the buttons. Because of that, listHeight and maxScroll
        // can only be computed once buttonY is known.
        listY = panelY + ScreenMetrics.scale(60);
        listHeight = buttonY - listY - ScreenMetrics.scale(10);
        // Scroll range is total row height minus the visible height, e.g. 15 rows of 34 + 4 = 570
        // in a 400 px list gives 170; it is 0 when everything fits.
        maxScroll = Math.max(0, (rowHeight + rowGap) * 15 - listHeight);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
    }

    /**
     * Stretches the image over the whole screen with the given opacity and leaves the batch tinted
     * for the caller to reset.
     */
    public void drawBackdrop(int imageId, float alpha) {
        batch.setColor(1f, 1f, 1f, alpha);
        ImageEntry image = ImageManager.getImage(imageId);
        image.drawScaled(batch, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
    }

    public void updateProjection() {
        // The standard ortho matrix is flipped vertically: y' = 1 - 2y/h maps y 0 to the top edge
        // and y h to the bottom, which makes every layout value in this class top-down.
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, AppContext.graphics.getWidth(), AppContext.graphics.getHeight());
        projection.val[5] = -2f / AppContext.graphics.getHeight();
        projection.val[13] = 1f;
    }
}
