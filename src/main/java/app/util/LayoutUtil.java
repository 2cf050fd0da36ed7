package app.util;

import app.command.McpHttpServer;
import app.war.ScenarioData;
import app.war.Ui;
import game.country.LanguageManager;
import util.LogUtil;

import com.badlogic.gdx.Application;

/**
 * Static layout arithmetic and text assembly shared by the screens and panels.
 *
 * <p>The same few formulas stand here under the names their callers give them: every name in a
 * group below returns what the group's first method returns. Positions are ints in screen pixels
 * with y growing downwards. Arguments named {@code k} are unscaled sizes that go through
 * {@link Ui#scale(int)} or {@link Ui#dp(int)} first.
 *
 * <p>Not final: {@code AlignUtil}, {@code LayoutMath}, {@code AlignMath}, {@code PanelLayout},
 * {@code TextHelper}, {@code StringHelpers}, {@code TextUtil} and {@code LocalizedText} are the
 * same helpers under other names and extend it.
 */
public class LayoutUtil {
    protected LayoutUtil() {
    }

    // ---------------------------------------------------------------------------------------
    // Centring: (outer - inner) / div + start
    // ---------------------------------------------------------------------------------------

    /**
     * Start of a span {@code inner} long centred in a span {@code outer} long that begins at
     * {@code start} (div is 2 for the centre). Panel 400 at x 100 and a button 200 wide give 200.
     */
    public static int center(int outer, int inner, int div, int start) {
        return MathUtil.centeredStart(outer, inner, div, start);
    }

    public static int centered(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int centerX(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int alignX(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int alignY(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int centerIn(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int centerOffset(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int alignCenter(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int alignPosition(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int align(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int rowY(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int verticalCenter(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int centerVertically(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int arrange(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int computeStart(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int centerRowX(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int centerStart(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    public static int leftEdge(int outer, int inner, int div, int start) {
        return center(outer, inner, div, start);
    }

    /**
     * Centred start moved on by {@code shift}, e.g. the pressed offset of a button label.
     */
    public static int centerWithOffset(int outer, int inner, int div, int start, int shift) {
        return center(outer, inner, div, start) + shift;
    }

    public static int centerLabel(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    /**
     * Like {@link #center} with an outer size {@code k} in scaled units: a row scale(32) high and
     * a bar 4 high at y 100 give 114 at scale 1.
     */
    public static int alignedStart(int k, int inner, int div, int start) {
        return center(Ui.scale(k), inner, div, start);
    }

    /** {@link #alignedStart} with the size in dp. */
    public static int centeredX(int k, int inner, int div, int start) {
        return center(Ui.dp(k), inner, div, start);
    }

    // ---------------------------------------------------------------------------------------
    // Stacking: scale(k) + a + b and (a + b) * n + start
    // ---------------------------------------------------------------------------------------

    /**
     * {@code a + b} plus a gap of {@code k} scaled units: the next row below a block.
     */
    public static int centerInRow(int k, int a, int b) {
        return Ui.scale(k) + a + b;
    }

    public static int centerOffset(int k, int a, int b) {
        return centerInRow(k, a, b);
    }

    /**
     * The sum of {@code k} scaled units and two sizes: the reserve beside the pixel canvas.
     */
    public static int clampInt(int k, int a, int b) {
        return centerInRow(k, a, b);
    }

    /** {@link #centerInRow} with the gap in dp. */
    public static int offset(int k, int a, int b) {
        return MathUtil.offsetBy(k, a, b);
    }

    /**
     * Position of item {@code index} in a run of items {@code size} long with {@code gap} between
     * them, starting at {@code start}.
     */
    public static int stepPosition(int size, int gap, int index, int start) {
        return MathUtil.rowY(size, gap, index, start);
    }

    /** Height of {@code count} rows of {@code rowHeight} plus {@code gap}, plus a header. */
    public static int stackHeight(int rowHeight, int gap, int count, int header) {
        return stepPosition(rowHeight, gap, count, header);
    }

    // ---------------------------------------------------------------------------------------
    // Widths
    // ---------------------------------------------------------------------------------------

    /**
     * The available width less a margin of {@code k} scaled units, capped at {@code max}: a
     * dialog 440 wide on a wide screen, the screen less 40 on a narrow one.
     */
    public static int clampWidth(int k, int available, int max) {
        return Math.min(available - Ui.scale(k), max);
    }

    public static int clampedWidth(int k, int available, int max) {
        return clampWidth(k, available, max);
    }

    /** {@link #clampWidth} with the margin in dp. */
    public static int limitWidth(int k, int available, int max) {
        return MathUtil.fitSize(k, available, max);
    }

    public static int panelWidth(int k, int available, int max) {
        return limitWidth(k, available, max);
    }

    /** Width of one of {@code columns} columns once {@code k} dp of margins are taken off. */
    public static int columnWidth(int k, int width, int columns) {
        return MathUtil.center(k, width, columns);
    }

    /** Centre of the right column: {@code k} dp and half a column in from the right edge. */
    public static int rightColumnCenter(int k, int right, int halfColumn) {
        return MathUtil.insetFrom(k, right, halfColumn);
    }

    // ---------------------------------------------------------------------------------------
    // Text assembly
    // ---------------------------------------------------------------------------------------

    /** A new builder holding {@code text}. */
    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    /** A new builder holding {@code a + b + c}, for callers that append more. */
    public static StringBuilder concat(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static StringBuilder concatToBuilder(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static StringBuilder startBuilder(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static StringBuilder messagePrefix(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static StringBuilder builderOf(String a, String b, String c) {
        return concat(a, b, c);
    }

    /** {@code a + b + c} as a string. */
    public static String join(String a, String b, String c) {
        return concat(a, b, c).toString();
    }

    public static String quoted(String a, String b, String c) {
        return join(a, b, c);
    }

    /** Appends {@code a} then {@code b} to {@code sb} and returns the whole text. */
    public static String join(String a, String b, StringBuilder sb) {
        return sb.append(a).append(b).toString();
    }

    public static String concat(String a, String b, StringBuilder sb) {
        return join(a, b, sb);
    }

    public static String appendPair(String a, String b, StringBuilder sb) {
        return join(a, b, sb);
    }

    public static String appendText(String a, String b, StringBuilder sb) {
        return join(a, b, sb);
    }

    public static String appendAll(String a, String b, StringBuilder sb) {
        return join(a, b, sb);
    }

    /** Appends a number and a suffix (often "%") to {@code sb} and returns the whole text. */
    public static String appendAndBuild(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static String concat(StringBuilder sb, int value, String suffix) {
        return appendAndBuild(sb, value, suffix);
    }

    public static String appendPercent(StringBuilder sb, int value, String suffix) {
        return appendAndBuild(sb, value, suffix);
    }

    public static String joinText(StringBuilder sb, int value, String suffix) {
        return appendAndBuild(sb, value, suffix);
    }

    public static String formatValue(StringBuilder sb, int value, String suffix) {
        return appendAndBuild(sb, value, suffix);
    }

    public static String appendNumber(StringBuilder sb, int value, String suffix) {
        return appendAndBuild(sb, value, suffix);
    }

    public static String concatPercent(StringBuilder sb, int value, String suffix) {
        return appendAndBuild(sb, value, suffix);
    }

    public static String appendToString(StringBuilder sb, int value, String suffix) {
        return appendAndBuild(sb, value, suffix);
    }

    public static String appendIntAndSuffix(StringBuilder sb, int value, String suffix) {
        return appendAndBuild(sb, value, suffix);
    }

    /** {@code prefix + value}: "FPS: " and 60 give "FPS: 60". */
    public static String withPrefix(int value, String prefix) {
        return prefix + value;
    }

    public static String prefixed(int value, String prefix) {
        return withPrefix(value, prefix);
    }

    public static String formatTicks(int value, String prefix) {
        return withPrefix(value, prefix);
    }

    public static String concat(int value, String prefix) {
        return withPrefix(value, prefix);
    }

    /**
     * A new builder holding {@code before + value + after}, for callers that append more:
     * "Registered ", " countries" and 5 give "Registered 5 countries".
     */
    public static StringBuilder build(String before, String after, int value) {
        return new StringBuilder(before).append(value).append(after);
    }

    public static StringBuilder sizeError(String before, String after, int value) {
        return build(before, after, value);
    }

    /** Appends the localized text of {@code key} to {@code sb} and returns the whole text. */
    public static String localizedAppend(String key, StringBuilder sb) {
        return MathUtil.appendLocalized(key, sb);
    }

    public static String appendToBuilder(String key, StringBuilder sb) {
        return localizedAppend(key, sb);
    }

    /** Appends the localized text of {@code key}, then {@code suffix}, to {@code sb}. */
    public static void appendLocalized(String key, String suffix, StringBuilder sb) {
        sb.append(LanguageManager.getString(key)).append(suffix);
    }

    /** {@link #appendLocalized} returning the whole text. */
    public static String labelWithSuffix(String key, String suffix, StringBuilder sb) {
        appendLocalized(key, suffix, sb);
        return sb.toString();
    }

    /**
     * Appends {@code suffix} to {@code sb} and logs the text under {@code tag}.
     */
    public static void appendAndLog(StringBuilder sb, String suffix, Application app, String tag) {
        LogUtil.log(sb, suffix, app, tag);
    }

    /**
     * Appends one tool descriptor of the MCP tool list, then {@code separator}.
     */
    public static void appendTool(String name, String description, String inputSchema, StringBuilder sb, String separator) {
        sb.append(McpHttpServer.toolDescriptor(name, description, inputSchema)).append(separator);
    }

    // ---------------------------------------------------------------------------------------
    // Other
    // ---------------------------------------------------------------------------------------

    /**
     * {@code base + count * step}, capped at {@code max}: 2, 2.5, 3 ... up to 5 for steps of 0.5.
     */
    public static float bonusMultiplier(int count, float step, float base, float max) {
        return MathUtil.mapRange(count, step, base, max);
    }

    /** Path of the political (country colour) map of the scenario folder {@code folder}. */
    public static String mapImagePath(String folder) {
        return ScenarioData.politicalMapPath(folder);
    }
}
