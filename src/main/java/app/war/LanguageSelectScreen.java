/*
 * Shows a full-screen language picker. The constructor loads fonts for the Chinese, Japanese,
 * Korean and Arabic scripts, picks a random background, lays out twelve flag buttons plus an Apply
 * button inside a stage, and installs an InputHandler. Each frame, render fades in the background,
 * draws the title and labels in the font for each script, highlights the current flag, and draws
 * the Chinese variant overlay while popupOpen is set. selectLanguage commits a choice: it saves
 * the index in GameSettings, reloads the LanguageManager bundle and refreshes the Apply button.
 * resize rebuilds the projection and the whole layout, and reopens the overlay so its coordinates
 * follow the new size.
 */
package app.war;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.util.MathUtil;
import app.ui.UiWidget;
import app.util.GlClear;
import app.widget.LabeledButton;
import app.widget.Widget;
import game.country.GameSettings;
import game.country.HapticRandom;
import game.country.LanguageManager;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Files;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

/**
 * Language selection screen.
 *
 * Displays a 6-column x 2-row grid of flag buttons with language names, plus an Apply button.
 * An overlay lets the user choose between simplified and traditional Chinese.
 *
 * Supported languages: RU, EN, ZH, FR, IT, ES, PT, TR, DE, JA, KR, AR (12 total)
 */
public final class LanguageSelectScreen extends ScreenAdapter {

    /**
     * Grid cell used for Chinese until the constructor finds the "ZH" code. The selection box maps
     * the traditional variant back onto this cell.
     */
    public int zhIndex = 2;
    /**
     * Stays -1 when no "ZH_TW" code is found, so comparisons against it never match a real index.
     */
    public int zhTwIndex = -1;
    /**
     * While true, render draws the simplified/traditional overlay over the grid, and resize calls
     * openPopup again.
     */
    public boolean popupOpen = false;
    /**
     * Hover flags light the overlay options. openPopup resets both to false each time it lays the
     * overlay out.
     */
    public boolean simHover = false;
    public boolean tradHover = false;

    /**
     * Clamped at FADE_DURATION in render, so it stops growing once the fade-in is complete.
     */
    public float fadeTime; // elapsed time for the fade-in
    private static final float FADE_DURATION = 0.5f;

    public final GameContext game;
    public final SpriteBatch batch;
    public final GameSettings settings;
    /**
     * Replaced by a fresh UiWidget on every layoutButtons call. Any reference taken earlier goes
     * stale after a resize.
     */
    public UiWidget stage;
    /**
     * Y-down orthographic matrix built in updateProjection. Every font here is generated with flip
     * set to match it.
     */
    public Matrix4 projection;

    /**
     * Parallel arrays indexed 0..11 in grid order. layoutButtons allocates them anew each time,
     * and render null-checks them before use.
     */
    public LabeledButton[] buttons;
    public int[] buttonX, buttonY, labelY;
    public LabeledButton applyButton;

    // Layout metrics (calculated in layoutButtons)
    public int buttonWidth, buttonHeight;
    public int titleY;

    // Fonts generated at runtime from bundled font files
    public BitmapFont chineseFont;
    /**
     * Each generator is kept alongside its fonts because the fonts are generated incrementally, so
     * the generator has to stay alive until dispose.
     */
    public FreeTypeFontGenerator chineseGenerator;
    public BitmapFont japaneseFont;
    public FreeTypeFontGenerator japaneseGenerator;
    public BitmapFont koreanFont;
    public FreeTypeFontGenerator koreanGenerator;
    public BitmapFont arabicFont;
    public FreeTypeFontGenerator arabicGenerator;
    public BitmapFont chineseTitleFont, chineseSmallFont;
    /**
     * Overlay geometry, valid only after openPopup has run for the current screen size.
     */
    public int simX, simY, tradX, tradY, popupButtonWidth, popupButtonHeight, popupTitleY, popupLabelOffset;
    public BitmapFont japaneseTitleFont, koreanTitleFont, arabicTitleFont;

    /**
     * Layout factor set by layoutButtons and clamped to 0.5..1.2. openPopup reuses it so the
     * overlay scales like the grid.
     */
    public float scale = 1f;

    public int selectedIndex = -1;

    /**
     * Image id chosen once in the constructor. It does not change on resize.
     */
    public final int backgroundRegion;

    /**
     * Order matches the grid cells. Render and updateApplyButton rely on indexes 9, 10 and 11
     * being Japanese, Korean and Arabic.
     */
    public static final String[] LANGUAGE_NAMES = {
        "Русский",     "English",      "中文",         "Français",        "Italiano",
        "Español",     "Português",    "Türkçe",       "Deutsch",         "日本語",
        "한국어",      "العربية"
    };

    /**
     * The constructor finishes all setup, in order: script fonts, background, projection, layout,
     * then input. Any font whose file is missing or fails to load stays null, and the screen falls
     * back to the default text drawing.
     */
    public LanguageSelectScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        this.settings = GameSettings.getInstance();

        // Identify Chinese indices
        for (int i = 0; i < 13; i++) {
            // Scans the first 13 entries of LANGUAGE_CODES. If a code appears twice, the later
            // index wins.
            if ("ZH".equals(GameSettings.LANGUAGE_CODES[i]))
                zhIndex = i;
            if ("ZH_TW".equals(GameSettings.LANGUAGE_CODES[i]))
                zhTwIndex = i;
        }

        // selectedIndex is still at its initializer here, so this branch runs on every
        // construction. It takes the stored language and loads that bundle before any label is
        // fetched.
        if (selectedIndex == -1) {
            selectedIndex = settings.languageIndex();
            LanguageManager.getInstance().loadBundle();
        }

        // Load dynamic Chinese font
        try {
            // Each script has its own try block, so a missing or broken font file only disables
            // that one script's fonts.
            FileHandle fontFile = ScenarioHost.files.getFileHandle("msyh.ttc",
                    Files.FileType.Internal);
            if (fontFile.exists()) {
                chineseGenerator = new FreeTypeFontGenerator(
                        ScenarioHost.files.getFileHandle("msyh.ttc", Files.FileType.Internal));

                FreeTypeFontGenerator.FreeTypeFontParameter buttonParam = new FreeTypeFontGenerator.FreeTypeFontParameter();
                // Example: density 2 and fontScale 1 give round(38) = 38 px, while density 0.3
                // gives round(5.7) = 6, which is raised to the 8 px floor.
                buttonParam.size = Math
                        .max(8, Math.round(19 * ScreenMetrics.density * ScreenMetrics.fontScale));
                buttonParam.color = com.badlogic.gdx.graphics.Color.WHITE;
                buttonParam.minFilter = Texture.TextureFilter.Linear;
                buttonParam.magFilter = Texture.TextureFilter.Linear;
                buttonParam.genMipMaps = true;
                // Flipped glyphs match the y-down projection from updateProjection. Without this,
                // text would draw upside down.
                buttonParam.flip = true;
                // Incremental fonts render glyphs missing from the characters string on demand.
                // This is why the generators are kept in fields and disposed only in dispose.
                buttonParam.incremental = true;
                // Include all characters used in UI (abbreviations & translations)
                buttonParam.characters = "中文应用應用APPLY简体繁體";
                chineseFont = chineseGenerator.generateFont(buttonParam);
                chineseFont.getData().markupEnabled = true;

                // The same parameter object is reused, so only size and characters change for the
                // title font. Colour, filters and flip carry over.
                buttonParam.size = Math
                        .max(12, Math.round(26 * ScreenMetrics.density * ScreenMetrics.fontScale));
                buttonParam.characters = "选择语言選擇語";
                chineseTitleFont = chineseGenerator.generateFont(buttonParam);
                chineseTitleFont.getData().markupEnabled = true;

                // The large face is used only for the single-character marks inside the overlay
                // option boxes in drawOption.
                buttonParam.size = Math
                        .max(24, Math.round(56 * ScreenMetrics.density * ScreenMetrics.fontScale));
                buttonParam.characters = "简繁";
                chineseSmallFont = chineseGenerator.generateFont(buttonParam);
                chineseSmallFont.getData().markupEnabled = true;
            }
        } catch (Exception e) {
            ScenarioHost.log.error("LanguageSelectScreen", "Failed to load Chinese font", e);
        }

        // Load dynamic Japanese font
        try {
            FileHandle fontFileJa = ScenarioHost.files.getFileHandle("msgothic.ttc",
                    Files.FileType.Internal);
            if (fontFileJa.exists()) {
                // Same recipe as the Chinese block, with a button font and a title font; there is
                // no large face for this script.
                japaneseGenerator = new FreeTypeFontGenerator(
                        ScenarioHost.files.getFileHandle("msgothic.ttc", Files.FileType.Internal));

                FreeTypeFontGenerator.FreeTypeFontParameter buttonParam = new FreeTypeFontGenerator.FreeTypeFontParameter();
                buttonParam.size = Math
                        .max(8, Math.round(19 * ScreenMetrics.density * ScreenMetrics.fontScale));
                buttonParam.color = com.badlogic.gdx.graphics.Color.WHITE;
                buttonParam.minFilter = Texture.TextureFilter.Linear;
                buttonParam.magFilter = Texture.TextureFilter.Linear;
                buttonParam.genMipMaps = true;
                buttonParam.flip = true;
                buttonParam.incremental = true;
                buttonParam.characters = "日本語適用APPLY";
                japaneseFont = japaneseGenerator.generateFont(buttonParam);
                japaneseFont.getData().markupEnabled = true;

                buttonParam.size = Math
                        .max(12, Math.round(26 * ScreenMetrics.density * ScreenMetrics.fontScale));
                buttonParam.characters = "言語を選択";
                japaneseTitleFont = japaneseGenerator.generateFont(buttonParam);
                japaneseTitleFont.getData().markupEnabled = true;
            }
        } catch (Exception e) {
            ScenarioHost.log.error("LanguageSelectScreen", "Failed to load Japanese font", e);
        }

        // Load dynamic Korean font
        try {
            FileHandle fontFileKo = ScenarioHost.files.getFileHandle("malgun.ttf",
                    Files.FileType.Internal);
            if (fontFileKo.exists()) {
                // Same two-font recipe for Korean, at the same 8 and 12 px minimum sizes.
                koreanGenerator = new FreeTypeFontGenerator(
                        ScenarioHost.files.getFileHandle("malgun.ttf", Files.FileType.Internal));

                FreeTypeFontGenerator.FreeTypeFontParameter buttonParam = new FreeTypeFontGenerator.FreeTypeFontParameter();
                buttonParam.size = Math
                        .max(8, Math.round(19 * ScreenMetrics.density * ScreenMetrics.fontScale));
                buttonParam.color = com.badlogic.gdx.graphics.Color.WHITE;
                buttonParam.minFilter = Texture.TextureFilter.Linear;
                buttonParam.magFilter = Texture.TextureFilter.Linear;
                buttonParam.genMipMaps = true;
                buttonParam.flip = true;
                buttonParam.incremental = true;
                buttonParam.characters = "한국어적용APPLY";
                koreanFont = koreanGenerator.generateFont(buttonParam);
                koreanFont.getData().markupEnabled = true;

                buttonParam.size = Math
                        .max(12, Math.round(26 * ScreenMetrics.density * ScreenMetrics.fontScale));
                buttonParam.characters = "언어 선택";
                koreanTitleFont = koreanGenerator.generateFont(buttonParam);
                koreanTitleFont.getData().markupEnabled = true;
            }
        } catch (Exception e) {
            ScenarioHost.log.error("LanguageSelectScreen", "Failed to load Korean font", e);
        }

        // Load dynamic Arabic font
        try {
            FileHandle fontFileAr = ScenarioHost.files.getFileHandle("arial.ttf",
                    Files.FileType.Internal);
            if (fontFileAr.exists()) {
                // Same two-font recipe for Arabic. The button font also serves the Apply label
                // when index 11 is selected.
                arabicGenerator = new FreeTypeFontGenerator(
                        ScenarioHost.files.getFileHandle("arial.ttf", Files.FileType.Internal));

                FreeTypeFontGenerator.FreeTypeFontParameter buttonParam = new FreeTypeFontGenerator.FreeTypeFontParameter();
                buttonParam.size = Math
                        .max(8, Math.round(19 * ScreenMetrics.density * ScreenMetrics.fontScale));
                buttonParam.color = com.badlogic.gdx.graphics.Color.WHITE;
                buttonParam.minFilter = Texture.TextureFilter.Linear;
                buttonParam.magFilter = Texture.TextureFilter.Linear;
                buttonParam.genMipMaps = true;
                buttonParam.flip = true;
                buttonParam.incremental = true;
                buttonParam.characters = "العربيةتطبيقAPPLY";
                arabicFont = arabicGenerator.generateFont(buttonParam);
                arabicFont.getData().markupEnabled = true;

                buttonParam.size = Math
                        .max(12, Math.round(26 * ScreenMetrics.density * ScreenMetrics.fontScale));
                buttonParam.characters = "اختر اللغة";
                arabicTitleFont = arabicGenerator.generateFont(buttonParam);
                arabicTitleFont.getData().markupEnabled = true;
            }
        } catch (Exception e) {
            ScenarioHost.log.error("LanguageSelectScreen", "Failed to load Arabic font", e);
        }

        // Pick a random background image
        int[] bgOptions = {
                GameImages.background1,
                GameImages.background2,
                GameImages.background3,
                GameImages.background6,
                GameImages.background7,
                GameImages.background8
        };
        // Math.random() is below 1, so the product truncates to 0..5 and always lands inside
        // bgOptions.
        this.backgroundRegion = bgOptions[(int) (Math.random() * bgOptions.length)];

        updateProjection();
        layoutButtons();

        // Wire touch input
        ScenarioHost.input.setInputProcessor(new InputHandler(this, 3));
    }

    @Override
    public void show() {
        // Reinstalls the handler each time the screen is shown again, because another screen may
        // have replaced the input processor since construction.
        ScenarioHost.input.setInputProcessor(new InputHandler(this, 3));
    }

    @Override
    public void dispose() {
        // Fonts are disposed before the generators that feed them incrementally. Nulling each
        // field makes a repeated dispose call skip what is already released.
        if (chineseFont != null) {
            chineseFont.dispose();
            chineseFont = null;
        }
        if (japaneseFont != null) {
            japaneseFont.dispose();
            japaneseFont = null;
        }
        if (koreanFont != null) {
            koreanFont.dispose();
            koreanFont = null;
        }
        if (arabicFont != null) {
            arabicFont.dispose();
            arabicFont = null;
        }
        if (chineseTitleFont != null) {
            chineseTitleFont.dispose();
            chineseTitleFont = null;
        }
        if (chineseSmallFont != null) {
            chineseSmallFont.dispose();
            chineseSmallFont = null;
        }
        if (japaneseTitleFont != null) {
            japaneseTitleFont.dispose();
            japaneseTitleFont = null;
        }
        if (koreanTitleFont != null) {
            koreanTitleFont.dispose();
            koreanTitleFont = null;
        }
        if (arabicTitleFont != null) {
            arabicTitleFont.dispose();
            arabicTitleFont = null;
        }
        // Generators go last, after every font built from them is gone.
        if (chineseGenerator != null) {
            chineseGenerator.dispose();
            chineseGenerator = null;
        }
        if (japaneseGenerator != null) {
            japaneseGenerator.dispose();
            japaneseGenerator = null;
        }
        if (koreanGenerator != null) {
            koreanGenerator.dispose();
            koreanGenerator = null;
        }
        if (arabicGenerator != null) {
            arabicGenerator.dispose();
            arabicGenerator = null;
        }
    }

    // ---- Render ----

    @Override
    public void render(float deltaTime) {
        // 1. Update time & compute fade alpha
        fadeTime += deltaTime;
        // Example: after 0.25 s, fade is 0.5, so the background draws at alpha 0.175 and the dark
        // overlay at 0.425. From 0.5 s on, fade stays at 1.
        if (fadeTime > FADE_DURATION)
            fadeTime = FADE_DURATION;
        float fade = fadeTime / FADE_DURATION;

        // Stage is null only before the first layoutButtons call.
        if (stage != null) {
            stage.update(deltaTime);
        }

        // 2. Clear background to pitch black / deep blue
        GlClear.clear(new com.badlogic.gdx.graphics.Color(0.02f, 0.02f, 0.05f, 1f));

        // The projection must be set before begin, because the batch applies it when the batch
        // starts.
        batch.setProjectionMatrix(projection);
        batch.begin();
        int screenWidth = ScreenMetrics.screenWidth;
        int screenHeight = ScreenMetrics.screenHeight;

        // 3. Draw background image scaled to fit screen with 0.35 alpha (faded in)
        batch.setColor(1f, 1f, 1f, 0.35f * fade);
        ImageManager.getImage(backgroundRegion).drawScaled(batch, 0, 0, screenWidth,
                screenHeight);

        // 4. Draw semi-transparent dark overlay to focus on the active UI buttons
        batch.setColor(0f, 0f, 0.01f, 0.85f * fade);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, screenWidth,
                screenHeight);

        // From here, flags and labels draw at full alpha except the selection tint, so only the
        // background layers and this colour follow the fade.
        batch.setColor(1f, 1f, 1f, 1f * fade);

        // Draw title in the font of the currently selected language
        int titleZh = zhIndex;
        int titleZhT = zhTwIndex;
        if (selectedIndex >= 0) {
            String titleText = LanguageManager.getString("select_language_title");
            BitmapFont font = null;
            // Both Chinese variants share one title font. Japanese, Korean and Arabic are matched
            // by fixed index, and every other language takes the default text path.
            if (selectedIndex == titleZh || selectedIndex == titleZhT) {
                font = chineseTitleFont;
            } else if (selectedIndex == 9) {
                font = japaneseTitleFont;
            } else if (selectedIndex == 10) {
                font = koreanTitleFont;
            } else if (selectedIndex == 11) {
                font = arabicTitleFont;
            }

            // Measuring into the shared glyph layout first gives the width needed to centre the
            // text on screenWidth / 2.
            if (font != null) {
                ScreenMetrics.glyph.setText(font, titleText);
                font.draw(batch, titleText, (screenWidth / 2) - ScreenMetrics.glyph.width / 2,
                        titleY);
            } else if (ScreenMetrics.defaultFont != null) {
                ScreenMetrics.drawDefaultText(batch, titleText, screenWidth / 2, titleY,
                        Color.WHITE);
            }
        }

        // Draw selection box under currently active language if it is within grid bounds
        int renderIdx = selectedIndex == titleZhT ? titleZh : selectedIndex;
        // The traditional variant has no cell of its own, so renderIdx moves it onto the Chinese
        // cell. Indexes outside 0..11 draw no box.
        if (renderIdx >= 0 && renderIdx < 12 && buttonX != null && buttonY != null) {
            batch.setColor(ScreenMetrics.accentColor);
            // The accent rectangle extends 6 px past the flag on each side (2 + 4), so it shows as
            // a frame behind the flag drawn next.
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, buttonX[renderIdx] - 2 - 4,
                    buttonY[renderIdx] - 2 - 4, buttonWidth + 4 + 8, buttonHeight + 4 + 8);
        }

        // Draw flag buttons (Clean / Borderless)
        for (int i = 0; i < 12; i++) {
            if (buttonX == null || buttonY == null || buttons == null)
                continue;
            // Language code for this index, used to look up its flag
            String lang = GameSettings.LANGUAGE_ABBREVIATIONS[i];
            // The abbreviation at the same index picks the flag, so LANGUAGE_ABBREVIATIONS must
            // follow the grid order of LANGUAGE_NAMES.
            int flagRegion = CountryFlagManager.getInstance().getFlagIndex(lang, null);

            // Draw the flag
            batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
            ImageManager.getImage(flagRegion).drawScaled(batch, buttonX[i], buttonY[i], buttonWidth,
                    buttonHeight);

            // Translucent overlay on the selected button
            if (buttons != null && buttons[i] != null && buttons[i].selected) {
                // The highlight fades in with the screen, reaching 0.15 alpha once the fade is
                // done.
                batch.setColor(1f, 1f, 1f, 0.15f * fade);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, buttonX[i], buttonY[i],
                        buttonWidth, buttonHeight);
            }

            // Reset tint to default white for next iteration or next UI parts
            batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);

            // Draw language name label under the flag button
            com.badlogic.gdx.graphics.Color textColor = com.badlogic.gdx.graphics.Color.WHITE;
            // Each script's name uses its own font when that font loaded. Otherwise the name goes
            // through the fallback text path, centred on the same x.
            if (i == 2 && chineseFont != null) {
                ScreenMetrics.glyph.setText(chineseFont, LANGUAGE_NAMES[i]);
                chineseFont.draw(batch, LANGUAGE_NAMES[i], buttonX[i] + buttonWidth / 2
                        - ScreenMetrics.glyph.width / 2, labelY[i]);
            } else if (i == 9 && japaneseFont != null) {
                ScreenMetrics.glyph.setText(japaneseFont, LANGUAGE_NAMES[i]);
                japaneseFont.draw(batch, LANGUAGE_NAMES[i], buttonX[i] + buttonWidth / 2
                        - ScreenMetrics.glyph.width / 2, labelY[i]);
            } else if (i == 10 && koreanFont != null) {
                ScreenMetrics.glyph.setText(koreanFont, LANGUAGE_NAMES[i]);
                koreanFont.draw(batch, LANGUAGE_NAMES[i], buttonX[i] + buttonWidth / 2
                        - ScreenMetrics.glyph.width / 2, labelY[i]);
            } else if (i == 11 && arabicFont != null) {
                ScreenMetrics.glyph.setText(arabicFont, LANGUAGE_NAMES[i]);
                arabicFont.draw(batch, LANGUAGE_NAMES[i], buttonX[i] + buttonWidth / 2
                        - ScreenMetrics.glyph.width / 2, labelY[i]);
            } else if (ScreenMetrics.fallbackFont != null && labelY != null) {
                ScreenMetrics.drawFallbackText(batch, LANGUAGE_NAMES[i], buttonX[i] + buttonWidth / 2,
                        labelY[i], textColor);
            }
        }

        // Draw stage components (e.g. Apply button)
        if (stage != null && stage.visible) {
            // Only the stage's direct children are drawn, at offset 0,0. The flag buttons are
            // built with CLEAR colours, so in practice this draws the Apply button over the flags.
            for (Widget child : stage.children) {
                if (child != null && child.visible) {
                    child.draw(batch, 0, 0);
                }
            }
        }

        // Draw simplified/traditional Chinese selection overlay if open
        if (popupOpen) {
            // The overlay dim is not scaled by fade, so opening the popup during the fade-in still
            // covers the grid fully.
            batch.setColor(0f, 0f, 0.01f, 0.82f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, screenWidth,
                    screenHeight);
            batch.setColor(Color.WHITE);
            if (chineseTitleFont != null) {
                String title = LanguageManager.getString("select_language_title");
                ScreenMetrics.glyph.setText(chineseTitleFont, title);
                chineseTitleFont.draw(batch, title, (screenWidth / 2) - ScreenMetrics.glyph.width / 2,
                        popupTitleY);
            }
            // An option is highlighted when hovered or when it is the current selection. Example:
            // with Chinese already selected, the simplified box stays accented even without hover.
            drawOption(simX, simY, popupButtonWidth, popupButtonHeight, "简", "简体中文",
                    simHover || selectedIndex == zhIndex);
            drawOption(tradX, tradY, popupButtonWidth, popupButtonHeight, "繁", "繁體中文",
                    tradHover || selectedIndex == zhTwIndex);
            batch.setColor(Color.WHITE);
        }

        // The tint is reset before end so the next user of the shared batch starts from white.
        batch.setColor(Color.WHITE);
        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        // Non-positive sizes are ignored. A zero height would put an infinite value into the
        // projection, and a zero width would give a degenerate layout.
        if (width <= 0 || height <= 0)
            return;
        ScreenMetrics.screenWidth = width;
        ScreenMetrics.screenHeight = height;
        updateProjection();
        layoutButtons();
        // Calling openPopup again recomputes the overlay positions from the new scale. It also
        // clears the hover flags.
        if (popupOpen)
            openPopup();
    }

    // ---- Touch handling ----

    public static boolean hitTest(int x, int y, int w, int h, int tx, int ty) {
        // Half-open rectangle test. Example: with x = 10 and w = 5, tx from 10 to 14 hits and 15
        // does not, so adjacent cells never both claim a point.
        return tx >= x && tx < x + w && ty >= y && ty < y + h;
    }

    // ---- Layout ----

    public void layoutButtons() {
        int screenWidth = ScreenMetrics.screenWidth;
        int screenHeight = ScreenMetrics.screenHeight;

        // 1. Calculate a responsive scale factor
        float s = 1f;
        // Only screens narrower than 905 px or shorter than 455 px shrink the layout. The smaller
        // factor wins, and the result is clamped to 0.5..1.2.
        if (screenWidth < 840 + 65) {
            // Example: an 800 x 400 screen gives 740 / 845 ≈ 0.876 from the width and 400 / 455 ≈
            // 0.879 from the height, so s ≈ 0.876.
            s = (float) (screenWidth - 60) / 845;
        }
        if (screenHeight < 410 + 45) {
            s = Math.min(s, (float) screenHeight / (410 + 45));
        }
        s = Math.max(0.5f, Math.min(1.20f, s));
        this.scale = s;

        // 2. Flag button dimensions
        buttonWidth = Math.round(120 * s);
        buttonHeight = Math.round(80 * s);

        int padX = Math.round(25 * s);
        int padY = Math.round(45 * s);

        // Continuing that example: buttons are 105 x 70 with padX 22 and padY 39. totalWidth = 630
        // + 110 = 740, so startX = 30; totalHeight = 179, so startY = 200 - 89 = 111.
        int totalWidth = buttonWidth * 6 + padX * 5;
        int startX = (screenWidth - totalWidth) / 2;

        int totalHeight = buttonHeight * 2 + padY;
        int startY = (screenHeight / 2) - (totalHeight / 2);

        // Title vertical positioning
        titleY = startY - Math.round(70 * s);

        // Vertical offset between flag buttons and dynamic captions
        int labelOffset = Math.round(20 * s);

        buttonX = new int[12];
        buttonY = new int[12];
        labelY = new int[12];
        buttons = new LabeledButton[12];

        java.util.ArrayList<Widget> children = new java.util.ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Column i % 6 and row i / 6 put indexes 0..5 on the first row and 6..11 on the
            // second.
            int col = i % 6;
            int row = i / 6;
            buttonX[i] = MathUtil.gridPosition(buttonWidth, padX, col, startX);
            buttonY[i] = MathUtil.gridPosition(buttonHeight, padY, row, startY);
            labelY[i] = buttonY[i] + buttonHeight + labelOffset;

            // Each flag button gets empty text and CLEAR colours, so only the flag and label drawn
            // in render are visible. It carries a ValueApplier built with this screen and its
            // index.
            LabeledButton b = new LabeledButton(buttonX[i], buttonY[i], buttonWidth, buttonHeight,
                    "", com.badlogic.gdx.graphics.Color.CLEAR, com.badlogic.gdx.graphics.Color.CLEAR,
                    new ValueApplier(this, i, 0));
            buttons[i] = b;
            children.add(b);
        }

        // Apply button centered below grid
        int applyW = 240;
        int applyH = 50;

        int applyY = startY + totalHeight + Math.round(50 * s);
        int applyX = (screenWidth - applyW) / 2;
        applyButton = new LabeledButton(applyX, applyY, applyW, applyH,
                LanguageManager.getString("apply_btn"), ScreenMetrics.accentColor,
                Color.WHITE, new TaskRunnable(2, this));
        children.add(applyButton);

        // Initialize the stage
        stage = new UiWidget();
        stage.setBounds(0, 0, screenWidth, screenHeight, children);
        stage.setVisible(true);

        // Runs last, after applyButton has been replaced, so the new button gets the label and
        // font for the current selection.
        updateApplyButton();
    }

    /**
     * Draws one overlay option: a 4 px frame (accent when active, 35% white otherwise), a dark
     * fill, the mark centred inside, and the full name below the box.
     */
    public void drawOption(int x, int y, int w, int h, String code, String name,
            boolean active) {
        SpriteBatch batchInst = this.batch;
        if (active) {
            batchInst.setColor(ScreenMetrics.accentColor);
        } else {
            batchInst.setColor(1f, 1f, 1f, 0.35f);
        }
        ImageManager.getImage(GameImages.pixel).drawScaled(batchInst, x - 4, y - 4, w + 8, h + 8);
        batchInst.setColor(0.13f, 0.12f, 0.16f, 1f);
        ImageManager.getImage(GameImages.pixel).drawScaled(batchInst, x, y, w, h);
        batchInst.setColor(Color.WHITE);
        if (chineseSmallFont != null) {
            ScreenMetrics.glyph.setText(chineseSmallFont, code);
            float cx = x + w / 2f - ScreenMetrics.glyph.width / 2f;
            // Centring subtracts half the glyph height because the projection is y-down and the
            // font is flipped.
            float cy = y + h / 2f - ScreenMetrics.glyph.height / 2f;
            chineseSmallFont.draw(batchInst, code, cx, cy);
        }
        if (chineseFont != null) {
            ScreenMetrics.glyph.setText(chineseFont, name);
            float lx = x + w / 2f - ScreenMetrics.glyph.width / 2f;
            // The name sits popupLabelOffset below the box's bottom edge, so openPopup must have
            // run to set that offset.
            float ly = y + h + popupLabelOffset;

            chineseFont.draw(batchInst, name, lx, ly);
        }
    }

    /**
     * Lays out two square option boxes side by side, centred on screen. Example at scale 1 on 800
     * x 480: boxes are 120 px with a 50 px gap, so simX = 255, simY = 180, tradX = 425, and
     * popupTitleY = 132.
     */
    public void openPopup() {
        int screenWidth = ScreenMetrics.screenWidth;
        int screenHeight = ScreenMetrics.screenHeight;

        popupButtonWidth = Math.round(scale * 120);
        popupButtonHeight = Math.round(scale * 120);
        int gap = Math.round(scale * 50);
        int totalW = popupButtonWidth * 2 + gap;
        simX = (screenWidth - totalW) / 2;
        simY = (screenHeight / 2) - (popupButtonHeight / 2);
        tradX = simX + popupButtonWidth + gap;
        tradY = simY;
        popupTitleY = simY - Math.round(scale * 48);
        popupLabelOffset = Math.round(scale * 30);
        simHover = false;
        tradHover = false;
        popupOpen = true;
    }

    public void updateApplyButton() {
        if (applyButton != null) {
            // Reads the label from whatever bundle is loaded, so it must run after loadBundle to
            // show the new language.
            applyButton.label = LanguageManager.getString("apply_btn");
            // Matching the selection to a script font mirrors the title choice in render. A null
            // font leaves the button to its own default.
            if (selectedIndex == zhIndex || selectedIndex == zhTwIndex) {
                applyButton.font = chineseFont;
            } else if (selectedIndex == 9) {
                applyButton.font = japaneseFont;
            } else if (selectedIndex == 10) {
                applyButton.font = koreanFont;
            } else if (selectedIndex == 11) {
                applyButton.font = arabicFont;
            } else {
                applyButton.font = null; // Default font
            }
        }

    }

    // ---- Projection ----

    public void updateProjection() {
        // Built from the graphics size, not ScreenMetrics. resize stores the same values into
        // ScreenMetrics before calling this, so both agree.
        int w = ScenarioHost.graphics.getWidth();
        int h = ScenarioHost.graphics.getHeight();
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, w, (float) h);
        // Flip the y axis so the origin is at the top-left
        projection.val[5] = -2f / h;
        projection.val[13] = 1f;
    }

    /**
     * Static entry point taking the target screen. Feedback plays first, then the index is stored
     * in memory and in settings.
     */
    public static void selectLanguage(
            LanguageSelectScreen screen, int i) {
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        HapticRandom.getInstance().vibrate(4);
        screen.selectedIndex = i;
        screen.settings.setLanguageIndex(i);
        // The bundle is reloaded before updateApplyButton so the Apply label is fetched in the
        // newly chosen language. The title in render then follows on the next frame.
        LanguageManager.getInstance().loadBundle();
        screen.updateApplyButton();
        // Closing the overlay here means picking either Chinese variant also dismisses the popup.
        screen.popupOpen = false;
    }
}
