package app.war;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.ui.UiWidget;
import app.util.GlClear;
import app.widget.LabelWidget;
import app.widget.LabeledButton;
import app.widget.Widget;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import game.country.GameSettings;
import game.country.LanguageManager;

import java.util.ArrayList;

/**
 * The settings screen of the main menu (the game object keeps it as mainMenuScreen). Two tabs: the
 * general one (audio, language, interface scale, orientation, cutout, frame rate, notifications,
 * autosave, vibration, privacy options) and the graphics one (the border, SDF, glow and gradient
 * sliders). The rows live in {@link #scrollPane} and scroll by moving its children; the tabs and
 * the Apply/Back footer stay in place.
 *
 * Input is {@link InputHandler} kind 4. The buttons run {@link SettingsAction} codes (Apply 8 saves
 * and closes, Back 9 restores), the tabs {@link ValueApplier} mode 1 (activeTab, then rebuildUi),
 * the sliders the static update methods. The settings are stashed whenever the screen is shown, so
 * Back can restore them.
 */
public final class SettingsScreen extends ScreenAdapter {

    public static final Color BACKGROUND = new Color(0.04f, 0.04f, 0.10f, 1f);
    /** Fill of a switched-on toggle; switched-off toggles use Ui.inactiveColor. */
    public static final Color onColor = new Color(0.20f, 0.55f, 0.30f, 0.95f);

    public final GameContext game;
    public final SpriteBatch batch;
    public final GameSettings settings;
    public Matrix4 projection;
    public final int backgroundImage;
    public float fadeTime = 0f;

    // Layout (screen pixels, y down). The rows are visible between contentTop and contentBottom.
    public int panelX, panelY, panelWidth, panelHeight;
    public int contentTop, contentBottom;

    public int activeTab = 0;
    public LabeledButton[] tabButtons;
    public LabeledButton applyButton;
    public LabeledButton backButton;
    public UiWidget scrollPane;
    /** posY of the first row as built, before any scrolling; render keeps the rows at this minus scrollOffset. */
    public int firstRowY;

    // Scrolling: the offset, its range and the fling speed (pixels per 60th of a second).
    public float scrollOffset = 0f;
    public float maxScroll = 0f;
    public float scrollVelocity = 0f;
    /** A press in the panel that drags the rows; selectedIndex holds the last pointer y of it. */
    public boolean scrolling = false;
    public int selectedIndex = -1;
    /** Last pointer x and y of a background (parallax) drag, -1 when none. */
    public int pressedIndex = -1;
    public int hoveredIndex = -1;
    /** Where the background is heading (set by the pointer) and where it is. */
    public float targetOffsetX = 0f;
    public float targetOffsetY = 0f;
    public float offsetX = 0f;
    public float offsetY = 0f;

    // Graphics tab sliders and the drag each one is in: border thickness, SDF thickness, glow
    // size, gradient alpha.
    public Slider thicknessSlider;
    public Slider sdfSlider;
    public Slider glowSlider;
    public Slider alphaSlider;
    public boolean autoRefresh = false;
    public boolean gradientModeFlag = false;
    public boolean shaderFlag = false;
    public boolean dirtyFlag = false;

    // Value labels and toggles of the rows built for the current tab (null on the other tab).
    public LabelWidget musicLabel, soundLabel, languageLabel, uiScaleLabel, orientationLabel;
    public LabelWidget targetFpsLabel, autosaveLabel;
    public LabelWidget thicknessLabel, sdfLabel, glowLabel, alphaLabel;
    public LabeledButton cutoutToggle, showFpsToggle, notificationsToggle, vibrationToggle;

    public SettingsScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        this.settings = GameSettings.getInstance();
        int[] backgrounds = {GameImages.background2, GameImages.background4, GameImages.background5, GameImages.background9};
        backgroundImage = backgrounds[(int) (Math.random() * backgrounds.length)];
        updateProjection();
    }

    @Override
    public final void show() {
        // Back (code 9) restores from this copy, so it must be taken before anything changes.
        settings.stashSettings();
        fadeTime = 0f;
        scrollOffset = 0f;
        scrollVelocity = 0f;
        scrolling = false;
        pressedIndex = -1;
        hoveredIndex = -1;
        selectedIndex = -1;
        updateProjection();
        rebuildUi();
        ScenarioHost.input.setInputProcessor(new InputHandler(this, 4));
    }

    @Override
    public final void resize(int width, int height) {
        updateProjection();
        rebuildUi();
    }

    /** Sized from the back buffer, with y pointing down (y 0 is the top edge). */
    public final void updateProjection() {
        int w = ScenarioHost.graphics.getWidth(), h = ScenarioHost.graphics.getHeight();
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, w, h);
        projection.val[Matrix4.M11] = -2f / h;
        projection.val[Matrix4.M13] = 1f;
    }

    /**
     * Tabs, footer and the edges are separate from the scroll pane, so they are hit-tested by their
     * rectangle (edges included) on the screen that owns them.
     */
    public static boolean hitTest(SettingsScreen screen, int x, int y, LabeledButton button) {
        return button != null && button.visible
                && x >= button.posX && x <= button.posX + button.width
                && y >= button.posY && y <= button.posY + button.height;
    }

    /** The slider value for a pointer x, 0..max in steps of 5 (the middle of a 0..300 slider is 150). */
    public static int sliderValue(int x, int sliderX, int sliderWidth, int max) {
        float f = sliderWidth > 0 ? (x - sliderX) / (float) sliderWidth : 0f;
        f = Math.max(0f, Math.min(1f, f));
        return Math.round(f * max / 5f) * 5;
    }

    public static void updateBorderThickness(SettingsScreen s, int x, int sliderX, int sliderWidth) {
        s.settings.borderModifier = sliderValue(x, sliderX, sliderWidth, 300) / 100f;
        // A hand-set border value no longer matches any preset.
        s.settings.graphicsQuality = 99;
        s.refreshLabels();
    }

    public static void updateSdfThickness(SettingsScreen s, int x, int sliderX, int sliderWidth) {
        s.settings.sdfModifier = sliderValue(x, sliderX, sliderWidth, 300) / 100f;
        s.settings.graphicsQuality = 99;
        s.refreshLabels();
    }

    public static void updateGlowSize(SettingsScreen s, int x, int sliderX, int sliderWidth) {
        s.settings.glowModifier = Math.min(3f, sliderValue(x, sliderX, sliderWidth, 300) / 100f);
        s.settings.graphicsQuality = 99;
        s.refreshLabels();
    }

    /** 0..100 percent; unlike the border sliders this one leaves the quality preset alone. */
    public static void updateGradientAlpha(SettingsScreen s, int x, int sliderX, int sliderWidth) {
        s.settings.gradientAlpha = Math.min(1f, sliderValue(x, sliderX, sliderWidth, 100) / 100f);
        s.refreshLabels();
    }

    /**
     * Builds the tabs, the footer and the rows of the active tab for the current screen size. The
     * scroll position is kept (clamped to the new range); a tab change resets it before calling.
     */
    public final void rebuildUi() {
        musicLabel = soundLabel = languageLabel = uiScaleLabel = orientationLabel = null;
        targetFpsLabel = autosaveLabel = null;
        thicknessLabel = sdfLabel = glowLabel = alphaLabel = null;
        cutoutToggle = showFpsToggle = notificationsToggle = vibrationToggle = null;
        thicknessSlider = sdfSlider = glowSlider = alphaSlider = null;

        int w = ScenarioHost.graphics.getWidth();
        int h = ScenarioHost.graphics.getHeight();
        int pad = Ui.scale(18);
        panelWidth = Math.min(w - Ui.scale(24), Ui.scale(640));
        panelHeight = Math.min(h - Ui.scale(24), Ui.scale(760));
        panelX = (w - panelWidth) / 2;
        panelY = (h - panelHeight) / 2;
        int titleH = Ui.scale(44);
        int tabH = Ui.scale(38);
        int tabsY = panelY + pad + titleH;
        contentTop = tabsY + tabH + Ui.scale(14);
        int footerH = Ui.scale(46);
        int footerY = panelY + panelHeight - pad - footerH;
        contentBottom = footerY - Ui.scale(14);

        String[] tabNames = {LanguageManager.getString("settings_tab_general"), LanguageManager.getString("settings_tab_graphics")};
        int tabGap = Ui.scale(8);
        int tabW = (panelWidth - pad * 2 - tabGap) / tabNames.length;
        tabButtons = new LabeledButton[tabNames.length];
        for (int i = 0; i < tabNames.length; i++) {
            boolean active = i == activeTab;
            tabButtons[i] = new LabeledButton(panelX + pad + i * (tabW + tabGap), tabsY, tabW, tabH, tabNames[i],
                    active ? Ui.highlightColor : Ui.buttonColor, active ? Color.WHITE : Ui.textColor, new ValueApplier(this, i, 1));
        }

        int footerW = Math.min(Ui.scale(200), (panelWidth - pad * 2 - Ui.scale(12)) / 2);
        int centerX = panelX + panelWidth / 2;
        applyButton = new LabeledButton(centerX - Ui.scale(6) - footerW, footerY, footerW, footerH,
                LanguageManager.getString("settings_apply"), Ui.primaryColor, Color.WHITE, new SettingsAction(this, 8));
        backButton = new LabeledButton(centerX + Ui.scale(6), footerY, footerW, footerH,
                LanguageManager.getString("settings_back"), Ui.backButtonColor, Color.WHITE, new SettingsAction(this, 9));

        Rows rows = new Rows(this, panelX + pad, panelX + panelWidth - pad - Ui.scale(12), contentTop);
        if (activeTab == 0) {
            musicLabel = rows.stepper("settings_music", 15, 16);
            soundLabel = rows.stepper("settings_sounds", 17, 18);
            languageLabel = rows.stepper("settings_language", 6, 7);
            uiScaleLabel = rows.stepper("settings_ui_scale", 10, 11);
            orientationLabel = rows.stepper("settings_orientation", 12, 13);
            cutoutToggle = rows.toggle("settings_cutout", 14);
            targetFpsLabel = rows.stepper("settings_target_fps", 0, 1);
            // Any code past 18 is the FPS counter toggle.
            showFpsToggle = rows.toggle("settings_show_fps", 19);
            notificationsToggle = rows.toggle("settings_notifications", 2);
            autosaveLabel = rows.autosave("settings_autosave");
            vibrationToggle = rows.toggle("settings_vibration", 5);
            rows.wideButton("settings_privacy", new PrivacyFormOpener(this));
        } else {
            thicknessLabel = rows.caption("settings_border_thick");
            thicknessSlider = rows.slider(0);
            sdfLabel = rows.caption("settings_sdf_thick");
            sdfSlider = rows.slider(1);
            glowLabel = rows.caption("settings_glow_size");
            glowSlider = rows.slider(2);
            alphaLabel = rows.caption("settings_gradient_alpha");
            alphaSlider = rows.slider(3);
        }

        int visibleHeight = contentBottom - contentTop;
        maxScroll = Math.max(0, rows.y - contentTop - visibleHeight);
        scrollOffset = Math.max(0f, Math.min(maxScroll, scrollOffset));
        firstRowY = contentTop;
        scrollPane = new UiWidget();
        scrollPane.animated = false;
        scrollPane.setBoundsChildren(panelX, contentTop, panelWidth, visibleHeight, rows.widgets, true, false);
        syncRows();
        refreshLabels();
    }

    /**
     * Puts the rows where scrollOffset says (the input handler moves them by truncated steps, so
     * they can drift by a pixel) and hides the rows scrolled out of the visible band, so that a
     * press above or below it cannot reach them.
     */
    public final void syncRows() {
        UiWidget pane = scrollPane;
        if (pane == null || pane.children == null || pane.children.isEmpty()) {
            return;
        }
        Widget first = (Widget) pane.children.get(0);
        int shift = (first.posY - firstRowY) + (int) scrollOffset;
        if (shift != 0) {
            pane.moveChildren(0, -shift);
        }
        for (Widget row : (ArrayList<Widget>) pane.children) {
            row.visible = row.posY + row.height > contentTop && row.posY < contentBottom;
        }
    }

    /** Writes the current settings into the value labels and toggles of the active tab. */
    public final void refreshLabels() {
        if (musicLabel != null) musicLabel.setText(Math.round(settings.musicVolume * 100f) + "%");
        if (soundLabel != null) soundLabel.setText(Math.round(settings.soundVolume * 100f) + "%");
        if (languageLabel != null) languageLabel.setText(LanguageManager.getString("lang_" + settings.language.toLowerCase()));
        if (uiScaleLabel != null) uiScaleLabel.setText(settings.uiScaleLabel());
        if (orientationLabel != null) orientationLabel.setText(settings.orientationLabel());
        if (targetFpsLabel != null) targetFpsLabel.setText(settings.targetFpsLabel());
        if (autosaveLabel != null) autosaveLabel.setText(settings.autosaveLabel());
        setToggle(cutoutToggle, settings.cutoutMode);
        setToggle(showFpsToggle, settings.showFps);
        setToggle(notificationsToggle, settings.notifications);
        setToggle(vibrationToggle, settings.hapticEnabled);
        if (thicknessLabel != null) thicknessLabel.setText(captionWithValue("settings_border_thick", Math.round(settings.borderModifier * 100f)));
        if (sdfLabel != null) sdfLabel.setText(captionWithValue("settings_sdf_thick", Math.round(settings.sdfModifier * 100f)));
        if (glowLabel != null) glowLabel.setText(captionWithValue("settings_glow_size", Math.round(settings.glowModifier * 100f)));
        if (alphaLabel != null) alphaLabel.setText(captionWithValue("settings_gradient_alpha", Math.round(settings.gradientAlpha * 100f)));
    }

    public static String captionWithValue(String key, int percent) {
        return LanguageManager.getString(key) + ": " + percent + "%";
    }

    public static void setToggle(LabeledButton toggle, boolean on) {
        if (toggle != null) {
            toggle.label = LanguageManager.getString(on ? "settings_on" : "settings_off");
            toggle.fillColor = on ? onColor : Ui.inactiveColor;
        }
    }

    @Override
    public final void render(float delta) {
        fadeTime = Math.min(fadeTime + delta, 0.4f);
        float alpha = fadeTime / 0.4f;
        // The background eases toward the pointer target, about a quarter of the way per 60th of
        // a second.
        float ease = Math.min(1f, delta * 15f);
        offsetX += (targetOffsetX - offsetX) * ease;
        offsetY += (targetOffsetY - offsetY) * ease;
        // Fling after a drag: the speed decays by 0.92 per 60th of a second until it is below 0.5.
        if (!scrolling && Math.abs(scrollVelocity) > 0.5f) {
            scrollOffset = Math.max(0f, Math.min(maxScroll, scrollOffset + scrollVelocity * delta * 60f));
            scrollVelocity *= (float) Math.pow(0.92, delta * 60f);
        }
        syncRows();
        if (scrollPane != null) scrollPane.update(delta);
        if (tabButtons != null) {
            for (LabeledButton tab : tabButtons) {
                if (tab != null) tab.animate(delta);
            }
        }
        if (applyButton != null) applyButton.animate(delta);
        if (backButton != null) backButton.animate(delta);

        int w = ScenarioHost.graphics.getWidth();
        int h = ScenarioHost.graphics.getHeight();
        GlClear.clear(BACKGROUND);
        batch.setProjectionMatrix(projection);
        batch.begin();
        // The image is 80 px wider and 40 px taller than the screen, so the offset (at most 40 and
        // 20 either way) never uncovers an edge.
        batch.setColor(1f, 1f, 1f, 0.45f * alpha);
        ImageManager.getImage(backgroundImage).drawScaled(batch, (int) (offsetX - 40f), (int) (offsetY - 20f), w + 80, h + 40);
        batch.setColor(0f, 0f, 0.02f, 0.55f * alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, w, h);
        batch.setColor(Color.WHITE);

        int pad = Ui.scale(18);
        Ui.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);
        Ui.drawCenteredLarge(batch, LanguageManager.getString("settings_title"), panelX + panelWidth / 2f, panelY + pad + Ui.scale(22), Ui.textColor);
        if (tabButtons != null) {
            for (LabeledButton tab : tabButtons) {
                if (tab != null) tab.draw(batch, 0, 0);
            }
        }
        int line = Math.max(1, Ui.scale(2));
        Ui.fillRect(batch, panelX + pad, contentTop - Ui.scale(8), panelWidth - pad * 2, line, Ui.dividerColor);
        Ui.fillRect(batch, panelX + pad, contentBottom + Ui.scale(7), panelWidth - pad * 2, line, Ui.dividerColor);

        int bandHeight = contentBottom - contentTop;
        if (scrollPane != null && bandHeight > 0) {
            batch.flush();
            // GL counts the scissor box from the bottom edge.
            ScenarioHost.gl.glEnable(GL20.GL_SCISSOR_TEST);
            ScenarioHost.setScissor(panelX, h - contentBottom, panelWidth, bandHeight);
            for (Widget row : (ArrayList<Widget>) scrollPane.children) {
                if (row != null && row.visible) row.draw(batch, 0, 0);
            }
            batch.flush();
            ScenarioHost.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }
        if (maxScroll > 0f && bandHeight > 0) {
            // The thumb is the visible share of the content, at least scale(20) long.
            int barX = panelX + panelWidth - pad - Ui.scale(4);
            int thumbH = Math.max(Ui.scale(20), (int) (bandHeight * (bandHeight / (maxScroll + bandHeight))));
            int thumbY = contentTop + (int) ((bandHeight - thumbH) * (scrollOffset / maxScroll));
            Ui.fillRect(batch, barX, contentTop, Ui.scale(4), bandHeight, Ui.scrollTrackColor);
            Ui.fillRect(batch, barX, thumbY, Ui.scale(4), thumbH, Ui.scrollThumbColor);
        }
        if (applyButton != null) applyButton.draw(batch, 0, 0);
        if (backButton != null) backButton.draw(batch, 0, 0);
        if (alpha < 1f) {
            batch.setColor(0f, 0f, 0f, 1f - alpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, w, h);
        }
        batch.setColor(Color.WHITE);
        batch.end();
    }

    /**
     * Lays the rows out from top to bottom: a caption on the left and its control on the right.
     * The widgets get absolute positions; the scroll pane holds them.
     */
    public static final class Rows {
        public final SettingsScreen screen;
        public final ArrayList<Widget> widgets = new ArrayList<>();
        public final int left;
        public final int right;
        public final int rowHeight = Ui.scale(40);
        public final int step = Ui.scale(48);
        public final int buttonWidth = Ui.scale(40);
        public final int valueWidth;
        public int y;

        public Rows(SettingsScreen screen, int left, int right, int top) {
            this.screen = screen;
            this.left = left;
            this.right = right;
            this.y = top;
            this.valueWidth = Math.min(Ui.scale(170), (right - left) / 3);
        }

        public final LabelWidget label(int x, int width, String text, Color color) {
            LabelWidget label = new LabelWidget(x, y, width, rowHeight, text, color);
            widgets.add(label);
            return label;
        }

        /** Caption, "<", value, ">"; the buttons run the two SettingsAction codes. Returns the value label. */
        public final LabelWidget stepper(String key, int decCode, int incCode) {
            int incX = right - buttonWidth;
            int valueX = incX - Ui.scale(6) - valueWidth;
            int decX = valueX - Ui.scale(6) - buttonWidth;
            label(left, decX - left - Ui.scale(8), LanguageManager.getString(key), Ui.labelColor);
            widgets.add(new LabeledButton(decX, y, buttonWidth, rowHeight, "<", Ui.buttonColor, Ui.textColor, new SettingsAction(screen, decCode)));
            LabelWidget value = label(valueX, valueWidth, "", Ui.valueColor);
            widgets.add(new LabeledButton(incX, y, buttonWidth, rowHeight, ">", Ui.buttonColor, Ui.textColor, new SettingsAction(screen, incCode)));
            y += step;
            return value;
        }

        /** The autosave stepper: its buttons keep stepping while held (RepeatButton). */
        public final LabelWidget autosave(String key) {
            int incX = right - buttonWidth;
            int valueX = incX - Ui.scale(6) - valueWidth;
            int decX = valueX - Ui.scale(6) - buttonWidth;
            label(left, decX - left - Ui.scale(8), LanguageManager.getString(key), Ui.labelColor);
            widgets.add(new RepeatButton(screen, decX, y, buttonWidth, rowHeight, Ui.buttonColor, Ui.textColor, new SettingsAction(screen, 3)));
            LabelWidget value = label(valueX, valueWidth, "", Ui.valueColor);
            widgets.add(new RepeatButton(screen, incX, y, buttonWidth, rowHeight, Ui.buttonColor, Ui.textColor, new SettingsAction(screen, 4), (byte) 0));
            y += step;
            return value;
        }

        /** Caption and an on/off button; refreshLabels gives it its text and colour. */
        public final LabeledButton toggle(String key, int code) {
            int toggleW = Ui.scale(100);
            label(left, right - toggleW - left - Ui.scale(8), LanguageManager.getString(key), Ui.labelColor);
            LabeledButton toggle = new LabeledButton(right - toggleW, y, toggleW, rowHeight, "", Ui.inactiveColor, Color.WHITE, new SettingsAction(screen, code));
            widgets.add(toggle);
            y += step;
            return toggle;
        }

        public final void wideButton(String key, Runnable action) {
            widgets.add(new LabeledButton(left, y, right - left, rowHeight, LanguageManager.getString(key), Ui.secondaryColor, Color.WHITE, action));
            y += step;
        }

        /** A caption over the whole width (refreshLabels adds the value). */
        public final LabelWidget caption(String key) {
            LabelWidget caption = label(left, right - left, LanguageManager.getString(key), Ui.labelColor);
            y += rowHeight;
            return caption;
        }

        public final Slider slider(int mode) {
            Slider slider = new Slider(screen, left + Ui.scale(8), y, right - left - Ui.scale(16), rowHeight, mode);
            widgets.add(slider);
            y += step;
            return slider;
        }
    }

    /**
     * A graphics slider: 0 border thickness, 1 SDF thickness, 2 glow size (0..300 percent each), 3
     * gradient alpha (0..100 percent). The input handler presses it through the scroll pane
     * (disabled marks the press) and drags it through the static update methods.
     */
    public static final class Slider extends Widget {
        public final SettingsScreen screen;
        public final int mode;

        public Slider(SettingsScreen screen, int x, int y, int width, int height, int mode) {
            super(x, y, width, height, true, true);
            this.screen = screen;
            this.mode = mode;
        }

        public final int max() {
            return mode == 3 ? 100 : 300;
        }

        public final float percent() {
            GameSettings s = screen.settings;
            switch (mode) {
            case 0:
                return s.borderModifier * 100f;
            case 1:
                return s.sdfModifier * 100f;
            case 2:
                return s.glowModifier * 100f;
            default:
                return s.gradientAlpha * 100f;
            }
        }

        @Override
        public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
            if (!visible) {
                return;
            }
            int x = posX + offsetX;
            int y = posY + offsetY;
            int trackH = Math.max(2, Ui.scale(10));
            int trackY = y + (height - trackH) / 2;
            float fraction = Math.max(0f, Math.min(1f, percent() / max()));
            int border = Math.max(1, Ui.scale(1));
            Ui.drawBox(x, trackY, width, trackH, border, Ui.trackColor, Ui.trackBorderColor, batch);
            Ui.fillRect(batch, x + border, trackY + border, (width - border * 2) * fraction, trackH - border * 2, disabled ? Ui.highlightColor : Ui.accent);
            // The handle is centred on the end of the fill and grows a little while held.
            int handleW = Ui.scale(14) + (int) (Ui.scale(4) * hoverAmount);
            int handleH = height - Ui.scale(10);
            int handleX = x + (int) (width * fraction) - handleW / 2;
            Ui.drawBox(handleX, y + (height - handleH) / 2, handleW, handleH, border, Ui.lightColor, Ui.trackBorderColor, batch);
        }
    }
}
