package app.war;

import app.audio.MenuStack;
import app.core.ScenarioHost;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.Align;
import game.country.GameSettings;

import java.util.ArrayList;

/**
 * The game's static immediate-mode UI toolkit: screen size and the UI scale ({@link #dp} and
 * {@link #scale} turn design units into screen pixels), the shared fonts and GlyphLayout, the
 * colour palette, number formatting, and the draw helpers that paint text, boxes, panels, buttons
 * and bars onto a batch.
 * <p>
 * Every screen draws with a y-down projection and flipped fonts, so a y passed to a text helper is
 * the top of the text, and a rectangle spans y..y+h downwards. Rectangles are drawn with a 1x1
 * white texture tinted through the batch colour; each helper restores the batch colour it found.
 * <p>
 * Static members only; never instantiated. {@link ScreenMetrics}, {@link UiUtil} and
 * {@link UiScale} are the same toolkit under the names some callers use.
 */
public class Ui {

    /** Only the synonym classes extend Ui; it is never instantiated. */
    protected Ui() {
    }

    // ------------------------------------------------------------------------------------------
    // Screen size and scale
    // ------------------------------------------------------------------------------------------

    /**
     * Size of the UI area in pixels. Screens store the size they get in resize(); 0 means no size
     * is known yet.
     */
    public static int screenWidth;
    public static int screenHeight;
    /** Pixels per design unit: the UI scale from the settings (1.0 on small screens). */
    public static float density = 1f;
    /** Extra factor for text sizes from the settings, on top of {@link #density}. */
    public static float fontScale = 1f;
    /** Counts the metric recalculations done by {@link #calibrate()}. */
    public static int stamp;
    /** True while the player has hidden the in-game UI (toggled from the keyboard). */
    public static boolean uiHidden;
    /** The in-game stack of open menus and panels; null outside the game screen. */
    public static MenuStack menuStack;

    /** Design units to pixels, rounded. Used for positions and sizes. */
    public static int dp(int units) {
        return Math.round(units * density);
    }

    /** Design units to pixels, rounded; the same scale as {@link #dp}. */
    public static int scale(int units) {
        return Math.round(units * density);
    }

    /** Design units to pixels without rounding. */
    public static float scaled(int units) {
        return units * density;
    }

    public static boolean isLandscape() {
        return screenWidth >= screenHeight;
    }

    public static boolean isPortrait() {
        return screenHeight > screenWidth;
    }

    /** True when the screen is too narrow for full-width labels (under 900 design units). */
    public static boolean isNarrow() {
        return screenWidth < scale(900);
    }

    // ------------------------------------------------------------------------------------------
    // Palette. One place for every named colour: parchment panels with dark ink text, olive and
    // brown frames, gold accents. Nothing may change these shared objects; copy them first.
    // ------------------------------------------------------------------------------------------

    private static final Color PARCHMENT = new Color(0.95f, 0.90f, 0.80f, 1f);
    private static final Color INK = new Color(0.15f, 0.13f, 0.10f, 1f);
    private static final Color BROWN = new Color(0.40f, 0.35f, 0.30f, 1f);
    private static final Color OLIVE = new Color(0.34f, 0.38f, 0.30f, 1f);
    private static final Color BEIGE = new Color(0.75f, 0.70f, 0.63f, 1f);
    private static final Color GOLD = new Color(0.60f, 0.43f, 0.00f, 1f);
    private static final Color GREEN = new Color(0.16f, 0.52f, 0.20f, 1f);
    private static final Color RED = new Color(0.70f, 0.15f, 0.12f, 1f);
    private static final Color GREY = new Color(0.45f, 0.42f, 0.38f, 1f);

    // Text
    /** Body text; reads on panels, rows and light buttons. */
    public static final Color textColor = INK;
    public static final Color inkColor = INK;
    public static final Color labelColor = BROWN;
    public static final Color titleColor = new Color(0.30f, 0.22f, 0.08f, 1f);
    public static final Color titleTextColor = Color.WHITE;
    public static final Color headerColor = new Color(0.45f, 0.32f, 0.05f, 1f);
    public static final Color valueColor = new Color(0.20f, 0.40f, 0.55f, 1f);
    public static final Color mutedColor = GREY;
    // Accents
    public static final Color accentColor = GOLD;
    public static final Color accent = new Color(0.85f, 0.65f, 0.15f, 1f);
    public static final Color highlightColor = new Color(0.85f, 0.65f, 0.15f, 1f);
    public static final Color primaryColor = GREEN;
    public static final Color secondaryColor = OLIVE;
    public static final Color warningColor = new Color(0.80f, 0.45f, 0.10f, 1f);
    public static final Color dangerColor = RED;
    // Panels and frames
    public static final Color panelColor = PARCHMENT;
    public static final Color panelFill = PARCHMENT;
    public static final Color fillColor = PARCHMENT;
    public static final Color listBg = new Color(0.95f, 0.92f, 0.86f, 1f);
    public static final Color darkColor = new Color(0.25f, 0.22f, 0.18f, 1f);
    public static final Color borderColor = BROWN;
    public static final Color outlineColor = BROWN;
    public static final Color frameColor = BROWN;
    public static final Color border = BROWN;
    public static final Color trackBorderColor = BROWN;
    public static final Color cornerColor = GOLD;
    public static final Color dividerColor = BEIGE;
    public static final Color divider = BEIGE;
    public static final Color separatorColor = BEIGE;
    public static final Color tickColor = BEIGE;
    public static final Color underlineColor = GOLD;
    public static final Color shadowColor = new Color(0f, 0f, 0f, 0.45f);
    public static final Color expandTint = new Color(0f, 0f, 0f, 0.15f);
    /** Fill of the boxes that callers draw with it first (the government panel and its tiles). */
    public static final Color panelBorderColor = PARCHMENT;
    /** Outline and rail colour of the government panel (its rails, legends and scroll thumb). */
    public static final Color panelFillColor = darkColor;
    public static final Color colorTop = new Color(0.95f, 0.90f, 0.80f, 0.92f);
    public static final Color colorBottom = BROWN;
    // Buttons
    public static final Color buttonColor = BEIGE;
    public static final Color buttonTint = BROWN;
    public static final Color buttonFillColor = OLIVE;
    public static final Color buttonColorA = GREEN;
    public static final Color buttonColorB = OLIVE;
    public static final Color normalColor = BEIGE;
    public static final Color fieldColor = new Color(0.90f, 0.86f, 0.78f, 1f);
    public static final Color hoverColor = new Color(0.45f, 0.40f, 0.30f, 1f);
    public static final Color hoverAltColor = new Color(0.50f, 0.45f, 0.36f, 1f);
    public static final Color selectedColor = GOLD;
    public static final Color actionColor = OLIVE;
    public static final Color activeColor = GREEN;
    public static final Color activeFill = GREEN;
    public static final Color enabledColor = GREEN;
    public static final Color confirmColor = GREEN;
    public static final Color playColor = GREEN;
    public static final Color createColor = GREEN;
    public static final Color primaryButtonColor = GREEN;
    public static final Color inactiveColor = GREY;
    public static final Color inactiveFill = GREY;
    public static final Color disabledColor = new Color(0.55f, 0.55f, 0.55f, 1f);
    public static final Color dimColor = GREY;
    public static final Color neutralColor = GREY;
    public static final Color lightColor = new Color(0.90f, 0.85f, 0.75f, 1f);
    public static final Color backColor = BROWN;
    public static final Color backButtonColor = BROWN;
    public static final Color arrowColor = OLIVE;
    public static final Color scrollColor = BROWN;
    public static final Color closeColor = RED;
    public static final Color deleteColor = RED;
    public static final Color kickColor = RED;
    // Rows, bars and scroll bars
    public static final Color rowColor = new Color(0.93f, 0.89f, 0.80f, 1f);
    public static final Color evenRow = new Color(0.93f, 0.89f, 0.80f, 1f);
    public static final Color oddRow = new Color(0.89f, 0.84f, 0.74f, 1f);
    public static final Color evenRowColor = evenRow;
    public static final Color oddRowColor = oddRow;
    public static final Color barBackground = new Color(0.30f, 0.30f, 0.28f, 0.50f);
    public static final Color barColor = OLIVE;
    public static final Color barFill = new Color(0.90f, 0.86f, 0.78f, 1f);
    public static final Color trackColor = new Color(0.85f, 0.80f, 0.70f, 1f);
    public static final Color scrollTrack = new Color(0f, 0f, 0f, 0.12f);
    public static final Color scrollTrackColor = scrollTrack;
    public static final Color scrollThumb = BROWN;
    public static final Color scrollThumbColor = BROWN;
    public static final Color scrollBar = BROWN;
    public static final Color scrollbarColor = OLIVE;

    // ------------------------------------------------------------------------------------------
    // Fonts. Four sizes (small, main, large, title) generated with FreeType; the other names are
    // the roles callers use and point at one of them. Null until refresh() has run.
    // ------------------------------------------------------------------------------------------

    /** Sizes in design units, before density and the font scale. */
    private static final int SMALL_SIZE = 15;
    private static final int MAIN_SIZE = 19;
    private static final int LARGE_SIZE = 24;
    private static final int TITLE_SIZE = 26;

    public static BitmapFont font, mainFont, defaultFont, fallbackFont, bodyFont, textFont, uiFont,
            labelFont, listFont, buttonFont, scaledFont, tooltipFont;
    public static BitmapFont smallFont;
    public static BitmapFont largeFont, bigFont, valueFont;
    public static BitmapFont titleFont, headerFont;

    /** The shared GlyphLayout for measuring text; overwritten by every caller. */
    public static final GlyphLayout layout = new GlyphLayout();
    public static final GlyphLayout glyphLayout = layout;
    public static final GlyphLayout sharedLayout = layout;
    public static final GlyphLayout textLayout = layout;
    public static final GlyphLayout measure = layout;
    public static final GlyphLayout glyph = layout;

    /** Private layout for the draw helpers, so they never overwrite what a caller measured. */
    private static final GlyphLayout helperLayout = new GlyphLayout();
    private static final ArrayList<FreeTypeFontGenerator> generators = new ArrayList<>();
    private static final ArrayList<BitmapFont> ownFonts = new ArrayList<>();
    private static Texture pixel;
    /** Working colour of the draw helpers; only valid during one helper call. */
    private static final Color scratch = new Color();

    // ------------------------------------------------------------------------------------------
    // Set-up
    // ------------------------------------------------------------------------------------------

    /** Reads the scale and screen size again and rebuilds the fonts (start-up, resume, language). */
    public static void refresh() {
        calibrate();
        reloadFonts();
    }

    /** Makes sure the drawing texture and the fonts exist. */
    public static void initialize() {
        ensurePixel();
        if (font == null) reloadFonts();
    }

    /**
     * Takes the UI and font scale from the settings and the size from the graphics, and
     * increments {@link #stamp}.
     */
    public static void calibrate() {
        readScales();
        if (ScenarioHost.graphics != null) {
            screenWidth = ScenarioHost.graphics.getWidth();
            screenHeight = ScenarioHost.graphics.getHeight();
        }
        stamp++;
    }

    /** Recomputes the metrics after the settings changed; see {@link #calibrate()}. */
    public static void resetMetrics() {
        calibrate();
    }

    /** Rebuilds the fonts at the current font scale; see {@link #reloadFonts()}. */
    public static void resetScale() {
        reloadFonts();
    }

    /** Applies changed UI-scale settings to the metrics; see {@link #calibrate()}. */
    public static void reloadSkin() {
        calibrate();
    }

    /**
     * Disposes the fonts and generates them again for the current language, density and font
     * scale. Chinese, Japanese and Korean use their own font files, every other language
     * arial.ttf; without FreeType or a font file the built-in libGDX font is used.
     */
    public static void reloadFonts() {
        readScales();
        for (BitmapFont f : ownFonts) f.dispose();
        ownFonts.clear();
        for (FreeTypeFontGenerator g : generators) g.dispose();
        generators.clear();

        String language = GameSettings.instance != null ? GameSettings.instance.language : null;
        FreeTypeFontGenerator generator = openGenerator(fontFileFor(language));
        if (generator == null) generator = openGenerator("arial.ttf");

        BitmapFont small = makeFont(generator, SMALL_SIZE);
        BitmapFont main = makeFont(generator, MAIN_SIZE);
        BitmapFont large = makeFont(generator, LARGE_SIZE);
        BitmapFont title = makeFont(generator, TITLE_SIZE);

        font = mainFont = defaultFont = fallbackFont = bodyFont = textFont = uiFont = main;
        labelFont = listFont = buttonFont = scaledFont = tooltipFont = main;
        smallFont = small;
        largeFont = bigFont = valueFont = large;
        titleFont = headerFont = title;
    }

    private static void readScales() {
        if (GameSettings.instance == null && ScenarioHost.log == null) return;
        GameSettings settings = GameSettings.getInstance();
        density = settings.uiScale > 0f ? settings.uiScale : 1f;
        fontScale = settings.fontScale > 0f ? settings.fontScale : 1f;
    }

    private static String fontFileFor(String language) {
        if ("ZH".equals(language) || "ZH_TW".equals(language)) return "msyh.ttc";
        if ("JA".equals(language)) return "msgothic.ttc";
        if ("KO".equals(language)) return "malgun.ttf";
        return "arial.ttf";
    }

    private static FreeTypeFontGenerator openGenerator(String name) {
        if (ScenarioHost.files == null) return null;
        FileHandle file = ScenarioHost.files.getFileHandle(name, Files.FileType.Internal);
        if (!file.exists()) return null;
        try {
            FreeTypeFontGenerator generator = new FreeTypeFontGenerator(file);
            generators.add(generator);
            return generator;
        } catch (RuntimeException | LinkageError e) {
            // No FreeType library on this platform: fall back to the built-in font.
            if (ScenarioHost.log != null) ScenarioHost.log.error("Ui", "Cannot load font " + name, e);
            return null;
        }
    }

    /**
     * Generates one font. Glyphs are added on demand (incremental), so any language's characters
     * work; the generator therefore stays open until the next reload.
     */
    private static BitmapFont makeFont(FreeTypeFontGenerator generator, int units) {
        int size = Math.max(8, Math.round(units * density * fontScale));
        BitmapFont f;
        if (generator != null) {
            FontParams params = new FontParams();
            params.size = size;
            params.color = Color.WHITE;
            params.minFilter = Texture.TextureFilter.Linear;
            params.magFilter = Texture.TextureFilter.Linear;
            params.flip = true;
            params.incremental = true;
            f = generator.generateFont(params);
        } else {
            f = new BitmapFont(true);
            f.setUseIntegerPositions(false);
        }
        f.getData().markupEnabled = true;
        ownFonts.add(f);
        return f;
    }

    private static void ensurePixel() {
        if (pixel != null) return;
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        pixel = new Texture(pm);
        pm.dispose();
    }

    // ------------------------------------------------------------------------------------------
    // Formatting and text fitting
    // ------------------------------------------------------------------------------------------

    /** Whole number with its digits grouped by threes: 1234567 gives "1 234 567". */
    public static String formatNumber(long value) {
        String digits = Long.toString(Math.abs(value));
        StringBuilder sb = new StringBuilder(digits.length() + 8);
        if (value < 0) sb.append('-');
        int lead = digits.length() % 3;
        if (lead == 0) lead = 3;
        sb.append(digits, 0, lead);
        for (int i = lead; i < digits.length(); i += 3) sb.append(' ').append(digits, i, i + 3);
        return sb.toString();
    }

    /** Statistic values: the whole number grouped as in {@link #formatNumber(long)}. */
    public static String formatValue(long value) {
        return formatNumber(value);
    }

    /** Fractional values: grouped whole part and one decimal, dropped when it is 0 (2.5, 1 200). */
    public static String formatValue(double value) {
        long tenths = Math.round(value * 10.0);
        String whole = formatNumber(tenths / 10);
        long frac = Math.abs(tenths % 10);
        if (tenths < 0 && tenths / 10 == 0) whole = "-" + whole;
        return frac == 0 ? whole : whole + "." + frac;
    }

    /**
     * Short form for amounts: below 10 000 the grouped number, then K, M and B with one
     * decimal where it is not 0 (15 300 gives "15.3K", 2 000 000 gives "2M").
     */
    public static String formatAmount(long value) {
        if (Math.abs(value) < 10_000L) return formatNumber(value);
        String[] suffixes = {"K", "M", "B"};
        double scaledValue = value / 1_000.0;
        int unit = 0;
        // Moves to the next unit when rounding would show 1000 or more (999 999 gives "1M").
        while (unit < suffixes.length - 1 && Math.abs(Math.round(scaledValue * 10.0)) >= 10_000L) {
            scaledValue /= 1_000.0;
            unit++;
        }
        long tenths = Math.round(scaledValue * 10.0);
        String text = tenths % 10 == 0 ? Long.toString(tenths / 10) : Double.toString(tenths / 10.0);
        return text + suffixes[unit];
    }

    /** Costs are shown in the short form of {@link #formatAmount(long)}. */
    public static String formatCost(long value) {
        return formatAmount(value);
    }

    /**
     * Cuts text to fit maxWidth at the font's current scale, ending it with "..." when it was
     * shortened.
     */
    public static String ellipsize(BitmapFont f, String text, int maxWidth) {
        if (f == null || text == null) return text;
        helperLayout.setText(f, text);
        if (helperLayout.width <= maxWidth) return text;
        String dots = "...";
        int end = text.length();
        while (end > 0) {
            end--;
            helperLayout.setText(f, text.substring(0, end) + dots);
            if (helperLayout.width <= maxWidth) break;
        }
        return end > 0 ? text.substring(0, end).trim() + dots : dots;
    }

    /** Same as {@link #ellipsize(BitmapFont, String, int)}. */
    public static String truncate(BitmapFont f, String text, int maxWidth) {
        return ellipsize(f, text, maxWidth);
    }

    /**
     * Breaks text at spaces into lines no wider than maxWidth, joined with '\n'. At most two lines
     * are kept; a longer text ends the second line with "...".
     */
    public static String wrapText(BitmapFont f, String text, int maxWidth) {
        if (f == null || text == null) return text == null ? "" : text;
        String[] words = text.split(" ");
        ArrayList<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            helperLayout.setText(f, candidate);
            if (helperLayout.width <= maxWidth || line.length() == 0) {
                line.setLength(0);
                line.append(candidate);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        if (lines.size() > 2) {
            StringBuilder rest = new StringBuilder(lines.get(1));
            for (int i = 2; i < lines.size(); i++) rest.append(' ').append(lines.get(i));
            String second = ellipsize(f, rest.toString(), maxWidth);
            return lines.get(0) + "\n" + second;
        }
        return String.join("\n", lines);
    }

    // ------------------------------------------------------------------------------------------
    // Text. x is the left edge, the centre or the right edge as each name says; y is the top of
    // the text, or its vertical centre for the centred helpers.
    // ------------------------------------------------------------------------------------------

    private static final int LEFT = 0, CENTER = 1, RIGHT = 2;

    /**
     * Draws one string with f in color. hAlign anchors x at the left edge, centre or right edge;
     * vCenter puts the middle of the capitals at y instead of their top.
     */
    private static void text(Batch batch, BitmapFont f, CharSequence s, float x, float y, Color color, int hAlign, boolean vCenter) {
        if (batch == null || f == null || s == null) return;
        helperLayout.setText(f, s, color != null ? color : Color.WHITE, 0f, Align.left, false);
        float dx = hAlign == CENTER ? -helperLayout.width / 2f : hAlign == RIGHT ? -helperLayout.width : 0f;
        float dy = vCenter ? -helperLayout.height / 2f : 0f;
        f.draw(batch, helperLayout, Math.round(x + dx), Math.round(y + dy));
    }

    /** Main font, top-left at (x, y). */
    public static void drawText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, LEFT, false);
    }

    /** Main font, top-left at (x, y). */
    public static void drawLabel(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, LEFT, false);
    }

    /** Main font, top-left at (x, y). */
    public static void drawLeftText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, LEFT, false);
    }

    /** Main font, top-left at (x, y). */
    public static void drawTextLeft(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, LEFT, false);
    }

    /** Main font, top-left at (x, y). */
    public static void drawButtonText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, buttonFont, s, x, y, color, LEFT, false);
    }

    /** Main font, centred on (x, y); callers draw the shadow copy themselves, offset. */
    public static void drawShadowText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, CENTER, true);
    }

    /** Main font, section header, top-left at (x, y). */
    public static void drawHeader(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, LEFT, false);
    }

    /** Main font, right edge at x, top at y. */
    public static void drawRightText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, RIGHT, false);
    }

    /** Main font, right edge at x, top at y. */
    public static void drawTextRight(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, RIGHT, false);
    }

    /** Main font, centred on (x, y). */
    public static void drawCenteredText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, CENTER, true);
    }

    /** Main font, centred on (x, y), over a one-unit drop shadow (the wide-screen button look). */
    public static void drawCenteredTextAlt(Batch batch, CharSequence s, float x, float y, Color color) {
        int off = Math.max(1, dp(1));
        text(batch, font, s, x + off, y + off, shadowColor, CENTER, true);
        text(batch, font, s, x, y, color, CENTER, true);
    }

    /** Main font, centred on (x, y). */
    public static void drawTextCentered(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, CENTER, true);
    }

    /** Title font, centred on (x, y). */
    public static void drawCentered(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, titleFont, s, x, y, color, CENTER, true);
    }

    /** Main font, centred on (x, y); used for single symbols such as a close cross or a tick. */
    public static void drawSymbol(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, CENTER, true);
    }

    /** Main font, centred on (x, y); the centre of a keypad key. */
    public static void drawKeyLabel(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, CENTER, true);
    }

    /** Button font, centred on (x, y). */
    public static void drawButtonLabel(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, buttonFont, s, x, y, color, CENTER, true);
    }

    /** Main font, centred on (x, y); a caption above a value. */
    public static void drawLabelText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, font, s, x, y, color, CENTER, true);
    }

    /**
     * Main font, centred on (x, y), scaled down when wider than the screen minus a margin of 16
     * units on each side.
     */
    public static void drawTextCenteredFit(Batch batch, CharSequence s, float x, float y, Color color) {
        BitmapFont f = font;
        if (f == null || s == null) return;
        float oldX = f.getData().scaleX, oldY = f.getData().scaleY;
        helperLayout.setText(f, s);
        float room = screenWidth - 2f * dp(16);
        if (room > 0f && helperLayout.width > room) {
            float k = room / helperLayout.width;
            f.getData().setScale(oldX * k, oldY * k);
        }
        text(batch, f, s, x, y, color, CENTER, true);
        f.getData().setScale(oldX, oldY);
    }

    /** Small font, top-left at (x, y). */
    public static void drawSmallText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, smallFont, s, x, y, color, LEFT, false);
    }

    /** Small font, top-left at (x, y). */
    public static void drawTextSmall(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, smallFont, s, x, y, color, LEFT, false);
    }

    /** Small font, centred on (x, y). */
    public static void drawTextCenteredSmall(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, smallFont, s, x, y, color, CENTER, true);
    }

    /** Small font, centred on (x, y); hints such as "tap to continue". */
    public static void drawHintText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, smallFont, s, x, y, color, CENTER, true);
    }

    /** Body font, top-left at (x, y). */
    public static void drawBody(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, bodyFont, s, x, y, color, LEFT, false);
    }

    /** Body font, centred horizontally on x, top at y. */
    public static void drawBodyText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, bodyFont, s, x, y, color, CENTER, false);
    }

    /** Title font, centred on (x, y). */
    public static void drawTitle(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, titleFont, s, x, y, color, CENTER, true);
    }

    /** Draws s with the given font (white), centred on (x, y). */
    public static void drawTitle(Batch batch, CharSequence s, float x, float y, BitmapFont f) {
        text(batch, f, s, x, y, Color.WHITE, CENTER, true);
    }

    /** Title font, top-left at (x, y). */
    public static void drawTitleText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, titleFont, s, x, y, color, LEFT, false);
    }

    /** Title font, top-left at (x, y). */
    public static void drawHeading(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, titleFont, s, x, y, color, LEFT, false);
    }

    /** Large font, top-left at (x, y). */
    public static void drawBigText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, bigFont, s, x, y, color, LEFT, false);
    }

    /** Large font, top-left at (x, y). */
    public static void drawLargeText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, largeFont, s, x, y, color, LEFT, false);
    }

    /** Large font, centred on (x, y). */
    public static void drawCenteredLarge(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, largeFont, s, x, y, color, CENTER, true);
    }

    /** Large font, centred on (x, y); the big number under a caption. */
    public static void drawValueText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, valueFont, s, x, y, color, CENTER, true);
    }

    /** Default font, centred horizontally on x, top at y. */
    public static void drawDefaultText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, defaultFont, s, x, y, color, CENTER, false);
    }

    /** Fallback font, centred horizontally on x, top at y. */
    public static void drawFallbackText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, fallbackFont, s, x, y, color, CENTER, false);
    }

    /** Fallback font, centred on (x, y). */
    public static void drawCenteredFallbackText(Batch batch, CharSequence s, float x, float y, Color color) {
        text(batch, fallbackFont, s, x, y, color, CENTER, true);
    }

    /**
     * Draws a layout that the caller set up with the body font, top-left at (x, y), its colours
     * tinted by color.
     */
    public static void drawLayout(Batch batch, GlyphLayout glyphs, float x, float y, Color color) {
        if (batch == null || bodyFont == null || glyphs == null) return;
        BitmapFontCache cache = bodyFont.getCache();
        cache.clear();
        cache.addText(glyphs, Math.round(x), Math.round(y));
        if (color != null) cache.tint(color);
        cache.draw(batch);
    }

    // ------------------------------------------------------------------------------------------
    // Rectangles
    // ------------------------------------------------------------------------------------------

    /** Fills a rectangle with the batch's current colour. */
    private static void rect(Batch batch, float x, float y, float w, float h) {
        if (w <= 0f || h <= 0f) return;
        ensurePixel();
        batch.draw(pixel, x, y, w, h);
    }

    /** Fills a rectangle in color and restores the batch colour. */
    private static void fill(Batch batch, float x, float y, float w, float h, Color color) {
        if (batch == null || color == null) return;
        float old = batch.getPackedColor();
        batch.setColor(color);
        rect(batch, x, y, w, h);
        batch.setPackedColor(old);
    }

    /** Outline of thickness t inside the rectangle, without its corners when cut is true. */
    private static void outline(Batch batch, float x, float y, float w, float h, float t, Color color, boolean cut) {
        if (batch == null || color == null || t <= 0f) return;
        t = Math.min(t, Math.min(w, h) / 2f);
        float old = batch.getPackedColor();
        batch.setColor(color);
        float inset = cut ? t : 0f;
        rect(batch, x + inset, y, w - 2f * inset, t);
        rect(batch, x + inset, y + h - t, w - 2f * inset, t);
        rect(batch, x, y + t, t, h - 2f * t);
        rect(batch, x + w - t, y + t, t, h - 2f * t);
        batch.setPackedColor(old);
    }

    /** Filled box with a border of thickness t drawn inside its edge. */
    private static void box(Batch batch, float x, float y, float w, float h, float t, Color fill, Color border) {
        if (batch == null) return;
        t = Math.max(0f, Math.min(t, Math.min(w, h) / 2f));
        fill(batch, x + t, y + t, w - 2f * t, h - 2f * t, fill);
        outline(batch, x, y, w, h, t, border, false);
    }

    /**
     * Box with rounded corners: each corner is cut along a quarter circle of radius r (at least
     * twice the border), row by row, and the border follows it.
     */
    private static void roundBox(Batch batch, float x, float y, float w, float h, float t, Color fill, Color border) {
        if (batch == null) return;
        if (fill == null) {
            // Without a fill only the ring is drawn; its corners are left open.
            outline(batch, x, y, w, h, t, border, true);
            return;
        }
        float r = Math.min(Math.max(2f * t, dp(3)), Math.min(w, h) / 2f);
        int rows = Math.max(1, Math.round(r));
        float old = batch.getPackedColor();
        // Outer shape in the border colour, then the inner shape, t smaller, in the fill.
        if (border != null && t > 0f) {
            batch.setColor(border);
            roundShape(batch, x, y, w, h, r, rows);
        }
        if (fill != null) {
            batch.setColor(fill);
            float ti = border != null ? t : 0f;
            float ri = Math.max(0f, r - ti);
            roundShape(batch, x + ti, y + ti, w - 2f * ti, h - 2f * ti, ri, Math.max(1, Math.round(ri)));
        }
        batch.setPackedColor(old);
    }

    private static void roundShape(Batch batch, float x, float y, float w, float h, float r, int rows) {
        if (w <= 0f || h <= 0f) return;
        if (r <= 0.5f) {
            rect(batch, x, y, w, h);
            return;
        }
        float step = r / rows;
        for (int i = 0; i < rows; i++) {
            // Inset of the corner curve at the middle of this row.
            float dy = r - (i + 0.5f) * step;
            float inset = r - (float) Math.sqrt(Math.max(0f, r * r - dy * dy));
            rect(batch, x + inset, y + i * step, w - 2f * inset, step);
            rect(batch, x + inset, y + h - (i + 1) * step, w - 2f * inset, step);
        }
        rect(batch, x, y + r, w, h - 2f * r);
    }

    /** Soft edge: rings of color whose alpha falls off over r pixels outside the rectangle. */
    private static void soft(Batch batch, float x, float y, float w, float h, float r, Color color) {
        if (batch == null || color == null) return;
        int steps = Math.max(1, Math.min(8, Math.round(r)));
        float old = batch.getPackedColor();
        float ring = r / steps;
        for (int i = steps; i >= 1; i--) {
            float a = color.a * 0.6f * (1f - (i - 0.5f) / steps);
            batch.setColor(color.r, color.g, color.b, a);
            float e = i * ring;
            rect(batch, x - e, y - e, w + 2f * e, ring);
            rect(batch, x - e, y + h + e - ring, w + 2f * e, ring);
            rect(batch, x - e, y - e + ring, ring, h + 2f * e - 2f * ring);
            rect(batch, x + w + e - ring, y - e + ring, ring, h + 2f * e - 2f * ring);
        }
        batch.setPackedColor(old);
    }

    /**
     * Raised button: a shadow dp(3) down and right, and the face moved by the press offset, so a
     * fully pressed face (offset dp(3)) covers its shadow.
     */
    private static void button(Batch batch, float x, float y, float w, float h, float press, Color color) {
        if (batch == null || color == null) return;
        float depth = dp(3);
        fill(batch, x + depth, y + depth, w, h, shadowColor);
        float fx = x + press, fy = y + press;
        float t = Math.max(1, dp(1));
        box(batch, fx, fy, w, h, t, color, scratch.set(color.r * 0.6f, color.g * 0.6f, color.b * 0.6f, color.a));
        fill(batch, fx + t, fy + t, w - 2f * t, t, scratch.set(1f, 1f, 1f, 0.18f * color.a));
    }

    /** The standard panel: a soft shadow, parchment fill and a brown border of dp(2). */
    private static void panel(Batch batch, float x, float y, float w, float h) {
        soft(batch, x + dp(2), y + dp(3), w, h, dp(6), shadowColor);
        box(batch, x, y, w, h, Math.max(1, dp(2)), panelColor, borderColor);
    }

    /** Fills a rectangle in color. */
    public static void fillRect(Batch batch, float x, float y, float w, float h, Color color) {
        fill(batch, x, y, w, h, color);
    }

    /** Fills a rectangle in color (scroll tracks and thumbs). */
    public static void fillBar(Batch batch, float x, float y, float w, float h, Color color) {
        fill(batch, x, y, w, h, color);
    }

    /** Fills a rectangle in color (bars and scroll thumbs). */
    public static void drawBar(Batch batch, float x, float y, float w, float h, Color color) {
        fill(batch, x, y, w, h, color);
    }

    /** Fills a list row in color. */
    public static void drawRow(Batch batch, float x, float y, float w, float h, Color color) {
        fill(batch, x, y, w, h, color);
    }

    /** Fills a rectangle in color. */
    public static void drawRect(Batch batch, float x, float y, float w, float h, Color color) {
        fill(batch, x, y, w, h, color);
    }

    /** Fills a rectangle with the colour the batch already has. */
    public static void drawRect(Batch batch, float x, float y, float w, float h) {
        if (batch != null) rect(batch, x, y, w, h);
    }

    /** Header band of height h filled with color. */
    public static void drawHeader(Batch batch, float x, float y, float w, float h, Color color) {
        fill(batch, x, y, w, h, color);
    }

    /** Header band of height h filled with color, with a darker line under it. */
    public static void drawHeaderBar(Batch batch, float x, float y, float w, float h, Color color) {
        fill(batch, x, y, w, h, color);
        fill(batch, x, y + h - Math.max(1, dp(2)), w, Math.max(1, dp(2)), darkColor);
    }

    /** Horizontal rule of width w and thickness dp(2) at y. */
    public static void drawHeaderBar(Batch batch, float x, float y, float w, Color color) {
        fill(batch, x, y, w, Math.max(1, dp(2)), color);
    }

    /** Horizontal divider line of width w and thickness scale(2) at y. */
    public static void drawDivider(Batch batch, float x, float y, float w, Color color) {
        fill(batch, x, y, w, Math.max(1, scale(2)), color);
    }

    /** Horizontal divider under a section title; see {@link #drawDivider}. */
    public static void drawSectionBar(Batch batch, float x, float y, float w, Color color) {
        drawDivider(batch, x, y, w, color);
    }

    /** Outline of thickness t. */
    public static void drawBorder(float x, float y, float w, float h, float t, Color color, Batch batch) {
        outline(batch, x, y, w, h, t, color, false);
    }

    /** Outline of thickness t. */
    public static void drawOutline(float x, float y, float w, float h, float t, Color color, Batch batch) {
        outline(batch, x, y, w, h, t, color, false);
    }

    /** Outline of thickness t (frames around flags, swatches and pickers). */
    public static void drawFrame(float x, float y, float w, float h, float t, Color color, Batch batch) {
        outline(batch, x, y, w, h, t, color, false);
    }

    /** Box filled with fill and bordered with border, t thick. */
    public static void drawBox(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Box filled with fill and bordered with border, t thick. */
    public static void drawFrame(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Box filled with fill and bordered with border, t thick. */
    public static void drawPanel(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Box filled with fill and bordered with border, t thick. */
    public static void drawBorderedRect(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Box filled with fill and bordered with border, t thick. */
    public static void drawInsetBox(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Box filled with fill and bordered with border, t thick. */
    public static void drawFramedRect(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Box filled with fill and bordered with border, t thick. */
    public static void drawGradientPanel(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Box filled with fill and bordered with border, t thick. */
    public static void drawGradientRect(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Box filled with fill and bordered with border, t thick. */
    public static void drawCard(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Box filled with fill and bordered with border, t thick (slider rails). */
    public static void drawBar(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Box filled with fill and bordered with border, t thick (value fields, toggles). */
    public static void drawButton(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        box(batch, x, y, w, h, t, fill, border);
    }

    /** Rounded box filled with fill and bordered with border, t thick. */
    public static void drawRoundRect(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        roundBox(batch, x, y, w, h, t, fill, border);
    }

    /** Rounded box filled with fill and bordered with border, t thick. */
    public static void drawRoundedRect(float x, float y, float w, float h, float t, Color fill, Color border, Batch batch) {
        roundBox(batch, x, y, w, h, t, fill, border);
    }

    /** Raised button in color, its face moved by press pixels. */
    public static void drawButton(float x, float y, float w, float h, float press, Color color, Batch batch) {
        button(batch, x, y, w, h, press, color);
    }

    /** Raised button in color, its face moved by press pixels. */
    public static void drawButtonFill(float x, float y, float w, float h, float press, Color color, Batch batch) {
        button(batch, x, y, w, h, press, color);
    }

    /** Raised card in color, its face moved by press pixels. */
    public static void drawCard(float x, float y, float w, float h, float press, Color color, Batch batch) {
        button(batch, x, y, w, h, press, color);
    }

    /** Raised panel in color (a button face), moved by press pixels. */
    public static void drawPanel(float x, float y, float w, float h, float press, Color color, Batch batch) {
        button(batch, x, y, w, h, press, color);
    }

    /** The standard panel: soft shadow, parchment fill, brown border. */
    public static void drawPanel(Batch batch, float x, float y, float w, float h) {
        panel(batch, x, y, w, h);
    }

    /** The standard panel behind a window's content; see {@link #drawPanel(Batch, float, float, float, float)}. */
    public static void drawPanelBackground(Batch batch, float x, float y, float w, float h) {
        panel(batch, x, y, w, h);
    }

    /** The standard panel; see {@link #drawPanel(Batch, float, float, float, float)}. */
    public static void drawPanelFrame(Batch batch, float x, float y, float w, float h) {
        panel(batch, x, y, w, h);
    }

    /** The standard panel; see {@link #drawPanel(Batch, float, float, float, float)}. */
    public static void drawFrame(Batch batch, float x, float y, float w, float h) {
        panel(batch, x, y, w, h);
    }

    /** The standard panel; see {@link #drawPanel(Batch, float, float, float, float)}. */
    public static void drawBackground(Batch batch, float x, float y, float w, float h) {
        panel(batch, x, y, w, h);
    }

    /** The standard panel with a dark title band of 44 units along its top. */
    public static void drawWindowFrame(Batch batch, float x, float y, float w, float h) {
        panel(batch, x, y, w, h);
        float t = Math.max(1, dp(2));
        fill(batch, x + t, y + t, w - 2f * t, Math.min(h - 2f * t, dp(44)), darkColor);
    }

    /** Inner decorative frame: a rounded outline of radius r in the divider colour. */
    public static void drawPanelFrame(Batch batch, float x, float y, float w, float h, float r) {
        roundBox(batch, x, y, w, h, Math.max(1, dp(1)) + r / 8f, null, dividerColor);
    }

    /** Recessed content box with rounded corners of radius r: a row-coloured fill and a divider-coloured edge. */
    public static void drawInsetBox(Batch batch, float x, float y, float w, float h, float r) {
        roundBox(batch, x, y, w, h, Math.max(1f, r / 8f), rowColor, dividerColor);
    }

    /** Soft drop shadow of the rectangle, spreading r pixels. */
    public static void drawShade(Batch batch, float x, float y, float w, float h, float r) {
        fill(batch, x, y, w, h, scratch.set(0f, 0f, 0f, 0.25f));
        soft(batch, x, y, w, h, r, shadowColor);
    }

    /**
     * Darkens an area behind text and panels: a light veil over all of it and a darker band of
     * width r along its edges (a vignette).
     */
    public static void drawBackground(Batch batch, float x, float y, float w, float h, float r) {
        if (batch == null) return;
        fill(batch, x, y, w, h, scratch.set(0f, 0f, 0f, 0.2f));
        r = Math.min(r, Math.min(w, h) / 2f);
        int steps = Math.max(1, Math.min(8, Math.round(r)));
        float ring = r / steps;
        float old = batch.getPackedColor();
        for (int i = 0; i < steps; i++) {
            // Band i lies i rings in from the edge and fades towards the middle.
            float e = i * ring;
            batch.setColor(0f, 0f, 0f, shadowColor.a * 0.5f * (1f - (float) i / steps));
            rect(batch, x + e, y + e, w - 2f * e, ring);
            rect(batch, x + e, y + h - e - ring, w - 2f * e, ring);
            rect(batch, x + e, y + e + ring, ring, h - 2f * e - 2f * ring);
            rect(batch, x + w - e - ring, y + e + ring, ring, h - 2f * e - 2f * ring);
        }
        batch.setPackedColor(old);
    }

    /** The same veil as {@link #drawBackground(Batch, float, float, float, float, float)}. */
    public static void drawHeader(Batch batch, float x, float y, float w, float h, float r) {
        drawBackground(batch, x, y, w, h, r);
    }
}
