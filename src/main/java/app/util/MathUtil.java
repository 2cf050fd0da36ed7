package app.util;

import app.war.Ui;
import game.country.Country;
import game.country.LanguageManager;
import game.country.TechTree;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;

import java.util.Random;

/**
 * Static numeric, layout, text and game-balance helpers shared by the screens, panels and the
 * simulation.
 *
 * <p>The same few formulas stand here under the names their callers give them: each group below
 * has one method that does the work and the other names return what it returns. Layout positions
 * are ints in screen pixels with y growing downwards; an argument named {@code k} is a size in
 * unscaled design units that goes through {@link Ui#dp(int)} first. Easing helpers take the frame
 * time in seconds.
 *
 * <p>Not final: {@code app.common.GameUtil} and {@code game.util.Helpers} are the same helpers
 * under other names and extend it.
 */
public class MathUtil {
    /** Shared generator for gameplay and effect randomness (libGDX's {@link MathUtils#random}). */
    public static final Random random = MathUtils.random;

    protected MathUtil() {
    }

    // ---------------------------------------------------------------------------------------
    // Clamping and interpolation
    // ---------------------------------------------------------------------------------------

    /** {@code value} kept within {@code [min, max]}. */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** {@code value} kept within {@code [min, max]}. */
    public static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** Linear interpolation from {@code from} to {@code to}: t 0 gives from, t 1 gives to. */
    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /**
     * {@code base + (a - b) * t}: moves {@code base} by the fraction {@code t} of the gap from
     * {@code b} to {@code a}. With {@code base == b} this is the lerp from b toward a; with
     * {@code b} a threshold it adds {@code t} per unit of excess.
     */
    public static float lerp(float a, float b, float t, float base) {
        return base + (a - b) * t;
    }

    /** Random point between {@code b} and {@code a}: {@code base + (a - b) * t}. */
    public static float lerpRange(float a, float b, float t, float base) {
        return lerp(a, b, t, base);
    }

    /** Eases {@code current} toward {@code target} by the fraction {@code t}. */
    public static float lerpTowards(float target, float current, float t, float base) {
        return lerp(target, current, t, base);
    }

    /**
     * Pulls {@code value} toward {@code center} by the weight {@code weight}: 1 leaves it, 0.15
     * keeps 15% of its distance from the centre. A timing fill of 4 with weight 0.15 around 1
     * gives 1.45.
     */
    public static float blend(float value, float center, float weight, float base) {
        return lerp(value, center, weight, base);
    }

    /** {@code base + (value - threshold) * rate}: a penalty or risk for each unit of excess. */
    public static float addScaledGap(float value, float threshold, float rate, float base) {
        return lerp(value, threshold, rate, base);
    }

    /** {@link #addScaledGap}: the happiness penalty for exceeding a government limit. */
    public static float addExcessPenalty(float value, float limit, float rate, float base) {
        return lerp(value, limit, rate, base);
    }

    /**
     * {@code value + (speed - pivot) * amount}: shifts an AI threshold or score by how far the
     * aggressiveness setting is above {@code pivot}.
     */
    public static float scaleBySpeed(float speed, float pivot, float amount, float value) {
        return lerp(speed, pivot, amount, value);
    }

    /** Linear interpolation from {@code from} to {@code to} by {@code t}, then scaled by {@code scale}. */
    public static float lerpScaled(float t, float from, float to, float scale) {
        return lerp(from, to, t) * scale;
    }

    /**
     * {@code (c - a * b) * d}: with {@code (t, 2, 3, t * t)} the smoothstep ease 3t² - 2t³, with
     * {@code (penalty, weight, 1, value)} the value reduced by a weighted penalty.
     */
    public static float hermite(float a, float b, float c, float d) {
        return (c - a * b) * d;
    }

    /** Smoothstep ease, called as {@code smoothStep(t, 2, 3, t * t)}. */
    public static float smoothStep(float a, float b, float c, float d) {
        return hermite(a, b, c, d);
    }

    /** Smoothstep ease, called as {@code easeInOut(t, 2, 3, t * t)}. */
    public static float easeInOut(float a, float b, float c, float d) {
        return hermite(a, b, c, d);
    }

    /** {@code value * (1 - exhaustion * weight)}: war exhaustion 1 with weight 0.2 leaves 80%. */
    public static float applyPenalty(float exhaustion, float weight, float one, float value) {
        return hermite(exhaustion, weight, one, value);
    }

    /** {@code (a * weight + b) * scale}: a weighted term added to {@code b}, then scaled. */
    public static float addWeighted(float a, float weight, float b, float scale) {
        return (a * weight + b) * scale;
    }

    /** A pulse in [0, 1] mapped to {@code base ± amplitude}, times {@code alpha}. */
    public static float pulseAlpha(float pulse, float amplitude, float base, float alpha) {
        return addWeighted(pulse, amplitude, base, alpha);
    }

    /** A pulse in [0, 1] mapped to {@code base .. base + amplitude}, times {@code alpha}. */
    public static float mixAlpha(float pulse, float amplitude, float base, float alpha) {
        return addWeighted(pulse, amplitude, base, alpha);
    }

    /** {@code a * b * c + d}: a rate times a time times a factor, added to {@code d}. */
    public static float mulAdd(float a, float b, float c, float d) {
        return a * b * c + d;
    }

    /** Fling: {@code offset + velocity * delta * 60} (velocity in pixels per 60 Hz frame). */
    public static float friction(float velocity, float delta, float fps, float offset) {
        return mulAdd(velocity, delta, fps, offset);
    }

    /** Fling: {@code offset + velocity * delta * 60} (velocity in pixels per 60 Hz frame). */
    public static float spring(float velocity, float delta, float fps, float offset) {
        return mulAdd(velocity, delta, fps, offset);
    }

    /** {@code value + jitter * frames * strength}. */
    public static float addJitter(float jitter, float frames, float strength, float value) {
        return mulAdd(jitter, frames, strength, value);
    }

    /** {@code value + a * b * c}. */
    public static float addScaled(float a, float b, float c, float value) {
        return mulAdd(a, b, c, value);
    }

    /** {@code value + a * rate * days}. */
    public static float addProduct(float a, float rate, float days, float value) {
        return mulAdd(a, rate, days, value);
    }

    /** {@code value + a * b * c}: an army size term weighted by a factor and a synergy bonus. */
    public static float combineFactors(float a, float b, float c, float value) {
        return mulAdd(a, b, c, value);
    }

    /** Cursor position after one step: {@code position + speed * direction * dt}. */
    public static float advanceBounce(float speed, int direction, float dt, float position) {
        return mulAdd(speed, direction, dt, position);
    }

    /**
     * Moves {@code current} a rate-times-time fraction of the way to {@code target}:
     * {@code base + (target - current) * min(1, rate * dt)}. The fraction is capped at 1 so a long
     * frame lands on the target instead of overshooting it.
     */
    public static float approach(float target, float current, float rate, float dt, float base) {
        return base + (target - current) * Math.min(1f, rate * dt);
    }

    public static float damp(float target, float current, float rate, float dt, float base) {
        return approach(target, current, rate, dt, base);
    }

    public static float smooth(float target, float current, float rate, float dt, float base) {
        return approach(target, current, rate, dt, base);
    }

    public static float smoothTo(float target, float current, float rate, float dt, float base) {
        return approach(target, current, rate, dt, base);
    }

    /**
     * {@code base + (value - threshold) * rate * days}: war exhaustion grows with each point of
     * tax above the safe level, for each elapsed day.
     */
    public static float addScaledGapOverTime(float value, float threshold, float rate, float days, float base) {
        return base + (value - threshold) * rate * days;
    }

    /**
     * Raises {@code value} by {@code dt * rate} without passing {@code max}:
     * {@code min(value + dt * rate, max)}.
     */
    public static float rise(float dt, float rate, float value, float max) {
        return Math.min(value + dt * rate, max);
    }

    public static float approach(float dt, float rate, float value, float max) {
        return rise(dt, rate, value, max);
    }

    public static float damp(float dt, float rate, float value, float max) {
        return rise(dt, rate, value, max);
    }

    public static float stepUp(float dt, float rate, float value, float max) {
        return rise(dt, rate, value, max);
    }

    public static float approachUp(float dt, float rate, float value, float max) {
        return rise(dt, rate, value, max);
    }

    public static float smoothApproach(float dt, float rate, float value, float max) {
        return rise(dt, rate, value, max);
    }

    /** A policy value climbing toward its target by {@code rate} per day. */
    public static float riseTowards(float days, float rate, float value, float target) {
        return rise(days, rate, value, target);
    }

    /**
     * Lowers {@code value} by {@code dt * rate} without passing {@code min}:
     * {@code max(value - dt * rate, min)}.
     */
    public static float decay(float dt, float rate, float value, float min) {
        return Math.max(value - dt * rate, min);
    }

    public static float stepDown(float dt, float rate, float value, float min) {
        return decay(dt, rate, value, min);
    }

    public static float approachDown(float dt, float rate, float value, float min) {
        return decay(dt, rate, value, min);
    }

    public static float smoothApproachSlow(float dt, float rate, float value, float min) {
        return decay(dt, rate, value, min);
    }

    /** A policy value falling toward its target by {@code rate} per day. */
    public static float fallTowards(float days, float rate, float value, float target) {
        return decay(days, rate, value, target);
    }

    public static float decayTowards(float dt, float rate, float value, int target) {
        return decay(dt, rate, value, target);
    }

    /**
     * {@code min(base + count * step, max)}: a multiplier that grows with a count up to a cap.
     * A combo of 3 with step 0.05 from 0.45 gives 0.6.
     */
    public static float mapRange(int count, float step, float base, float max) {
        return Math.min(base + count * step, max);
    }

    /** {@link #mapRange}: the epoch speed, 1.5 the first time, 0.3 more each repeat, at most 3. */
    public static float stepped(int count, float step, float base, float max) {
        return mapRange(count, step, base, max);
    }

    /**
     * A raw multiplier squeezed toward 1 and capped: {@code min(base + value * weight, max)}.
     * A raw 1 with weight 0.2 on base 0.8 stays 1.
     */
    public static float softClamp(float value, float weight, float base, float max) {
        return Math.min(base + value * weight, max);
    }

    /** {@code (count * step + base) * scale}. */
    public static float linearScale(int count, float step, float base, float scale) {
        return (count * step + base) * scale;
    }

    /** Click yield factor {@code clickValue * step + base} for {@code clicks} simulated clicks. */
    public static float rateMean(long clickValue, float step, float base, float clicks) {
        return (clickValue * step + base) * clicks;
    }

    /**
     * {@code value} times the combo bonus {@code combo * step}, which is at least 1 and at most
     * {@code max}: the first perfect hit of a combo gives 1.5 with step 1.5, later ones 2.
     */
    public static float comboMultiply(int combo, float step, float max, float value) {
        return value * Math.max(1f, Math.min(combo * step, max));
    }

    /** {@code value} rounded to the nearest multiple of {@code step} (returned as step units times {@code unit}). */
    public static int quantize(int value, float step, int unit) {
        return Math.round(value / step) * unit;
    }

    public static int snapToStep(int value, float step, int unit) {
        return quantize(value, step, unit);
    }

    // ---------------------------------------------------------------------------------------
    // Random numbers
    // ---------------------------------------------------------------------------------------

    /** Random int from {@code min} to {@code max}, both included. */
    public static int randomRange(int min, int max) {
        return MathUtils.random(min, max);
    }

    /** Random float from {@code min} to {@code max}. */
    public static float randomRange(float min, float max) {
        return MathUtils.random(min, max);
    }

    /** Random int from 0 to {@code max}, both included (0 when max is not positive). */
    public static int randomInt(int max) {
        return max <= 0 ? 0 : MathUtils.random(max);
    }

    /** Random int from {@code min} to {@code max}, both included. */
    public static int randomInt(int min, int max) {
        return randomRange(min, max);
    }

    /** Random index from 0 to {@code last}, both included. */
    public static int randomIndex(int last) {
        return randomInt(last);
    }

    /** Random float from 0 (included) to {@code max} (excluded). */
    public static float randomFloat(float max) {
        return MathUtils.random(max);
    }

    /** Random float from {@code min} to {@code max}. */
    public static float randomFloat(float min, float max) {
        return MathUtils.random(min, max);
    }

    /** True with probability {@code p}. */
    public static boolean chance(float p) {
        return random.nextFloat() < p;
    }

    /** Random offset {@code span * r - half} for r in [0, 1): 0.4 and 0.2 give -0.2 to 0.2. */
    public static float randomOffset(double span, double half) {
        return (float) (random.nextDouble() * span - half);
    }

    public static float randomAround(double span, double half) {
        return randomOffset(span, half);
    }

    // ---------------------------------------------------------------------------------------
    // Layout: fitting a size to the space available
    // ---------------------------------------------------------------------------------------

    /**
     * {@code desired}, but no more than {@code available} less a margin of {@code k} dp: a panel
     * 550 wide on a wide screen, the screen less 40 on a narrow one.
     */
    public static int fitSize(int k, int available, int desired) {
        return Math.min(available - Ui.dp(k), desired);
    }

    public static int clamp(int k, int available, int desired) {
        return fitSize(k, available, desired);
    }

    public static int fitWidth(int k, int available, int desired) {
        return fitSize(k, available, desired);
    }

    public static int fitWithin(int k, int available, int desired) {
        return fitSize(k, available, desired);
    }

    public static int fitPanelX(int k, int available, int desired) {
        return fitSize(k, available, desired);
    }

    public static int clampSize(int k, int available, int desired) {
        return fitSize(k, available, desired);
    }

    public static int clampWidth(int k, int available, int desired) {
        return fitSize(k, available, desired);
    }

    public static int percentWidth(int k, int available, int desired) {
        return fitSize(k, available, desired);
    }

    public static int percentCapped(int k, int available, int desired) {
        return fitSize(k, available, desired);
    }

    public static int limitScaled(int k, int available, int desired) {
        return fitSize(k, available, desired);
    }

    /** Width of a fill inside a bar: {@code fill}, but no wider than the bar less its border. */
    public static int fillWidth(int k, int barWidth, int fill) {
        return fitSize(k, barWidth, fill);
    }

    /**
     * One of {@code parts} equal parts of {@code total} once {@code k} dp of gaps and margins are
     * taken off: two cards 8 apart in 300 are 146 wide each at one pixel per dp.
     */
    public static int center(int k, int total, int parts) {
        return (total - Ui.dp(k)) / parts;
    }

    public static int splitWidth(int k, int total, int parts) {
        return center(k, total, parts);
    }

    public static int tabWidth(int k, int total, int parts) {
        return center(k, total, parts);
    }

    public static int columnWidth(int k, int total, int parts) {
        return center(k, total, parts);
    }

    public static int columnCount(int k, int total, int parts) {
        return center(k, total, parts);
    }

    // ---------------------------------------------------------------------------------------
    // Layout: stacking with a gap of k dp
    // ---------------------------------------------------------------------------------------

    /** {@code a + b} plus a gap of {@code k} dp: the next row below a block, or the end of a span. */
    public static int offsetBy(int k, int a, int b) {
        return Ui.dp(k) + a + b;
    }

    public static int stackY(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int stackBelow(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int offsetBelow(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int offsetAfter(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int offsetDp(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int advance(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int alignPos(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int computeTopY(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int centerOffset(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int centerInSlot(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int scaledOffset(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int scaleOffset(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int addScaled(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    public static int inset(int k, int a, int b) {
        return offsetBy(k, a, b);
    }

    /**
     * Start of a block {@code size} long that ends {@code k} dp before {@code end}:
     * {@code end - size - dp(k)}. A close button 28 wide at the right edge 400 with a 3 border
     * starts at 369 at one pixel per dp.
     */
    public static int insetFrom(int k, int end, int size) {
        return end - Ui.dp(k) - size;
    }

    public static int alignRight(int k, int end, int size) {
        return insetFrom(k, end, size);
    }

    public static int alignEnd(int k, int end, int size) {
        return insetFrom(k, end, size);
    }

    public static int rightAlignX(int k, int end, int size) {
        return insetFrom(k, end, size);
    }

    public static int alignBottom(int k, int end, int size) {
        return insetFrom(k, end, size);
    }

    public static int anchorY(int k, int end, int size) {
        return insetFrom(k, end, size);
    }

    public static int bottomY(int k, int end, int size) {
        return insetFrom(k, end, size);
    }

    public static int centerWithin(int k, int end, int size) {
        return insetFrom(k, end, size);
    }

    public static int offsetAbove(int k, int end, int size) {
        return insetFrom(k, end, size);
    }

    public static int subtractScaled(int k, int end, int size) {
        return insetFrom(k, end, size);
    }

    /** Space left between {@code start} and {@code end} less a gap of {@code k} dp. */
    public static int available(int k, int end, int start) {
        return insetFrom(k, end, start);
    }

    public static int availableSpace(int k, int end, int start) {
        return insetFrom(k, end, start);
    }

    public static int spaceLeft(int k, int end, int start) {
        return insetFrom(k, end, start);
    }

    public static int thumbHeight(int k, int end, int start) {
        return insetFrom(k, end, start);
    }

    // ---------------------------------------------------------------------------------------
    // Layout: rows and columns
    // ---------------------------------------------------------------------------------------

    /**
     * Position of item {@code index} in a run of items {@code size} long with {@code gap} between
     * them, starting at {@code start}: {@code start + index * (size + gap)}.
     */
    public static int rowY(int size, int gap, int index, int start) {
        return (size + gap) * index + start;
    }

    public static int rowX(int size, int gap, int index, int start) {
        return rowY(size, gap, index, start);
    }

    public static int rowTop(int size, int gap, int index, int start) {
        return rowY(size, gap, index, start);
    }

    public static int columnX(int size, int gap, int index, int start) {
        return rowY(size, gap, index, start);
    }

    public static int itemY(int size, int gap, int index, int start) {
        return rowY(size, gap, index, start);
    }

    public static int slotX(int size, int gap, int index, int start) {
        return rowY(size, gap, index, start);
    }

    public static int buttonX(int size, int gap, int index, int start) {
        return rowY(size, gap, index, start);
    }

    public static int gridPosition(int size, int gap, int index, int start) {
        return rowY(size, gap, index, start);
    }

    public static int stackOffset(int size, int gap, int index, int start) {
        return rowY(size, gap, index, start);
    }

    public static int stepOffset(int size, int gap, int index, int start) {
        return rowY(size, gap, index, start);
    }

    /** Height of {@code count} rows of {@code size} plus {@code gap}, plus {@code extra}. */
    public static int computeListHeight(int size, int gap, int count, int extra) {
        return rowY(size, gap, count, extra);
    }

    /**
     * {@link #rowY} with the gap in dp: {@code start + index * (size + dp(k))}. Rows 56 high with
     * a 12 gap put row 2 at start + 136 at one pixel per dp.
     */
    public static int rowOffset(int k, int size, int index, int start) {
        return (size + Ui.dp(k)) * index + start;
    }

    public static int rowStart(int k, int size, int index, int start) {
        return rowOffset(k, size, index, start);
    }

    public static int layout(int k, int size, int index, int start) {
        return rowOffset(k, size, index, start);
    }

    public static int distribute(int k, int size, int index, int start) {
        return rowOffset(k, size, index, start);
    }

    public static int tabX(int k, int size, int index, int start) {
        return rowOffset(k, size, index, start);
    }

    // ---------------------------------------------------------------------------------------
    // Layout: centring
    // ---------------------------------------------------------------------------------------

    /** Start of a span {@code inner} long centred ({@code div} 2) in {@code outer} from {@code start}. */
    public static int centeredStart(int outer, int inner, int div, int start) {
        return (outer - inner) / div + start;
    }

    /**
     * {@link #centeredStart} shifted by {@code shift} pixels: a label centred on a button that is
     * drawn {@code shift} (2 while pressed) lower and to the right.
     */
    public static int centerWithOffset(int outer, int inner, int div, int start, int shift) {
        return centeredStart(outer, inner, div, start) + shift;
    }

    public static int centerPressed(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    public static int centerInButton(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    public static int centeredOffset(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    public static int centerOffset(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    public static int centerAlign(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    public static int alignCenter(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    public static int alignOffset(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    public static int align(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    public static int centerX(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    public static int computeButtonY(int outer, int inner, int div, int start, int shift) {
        return centerWithOffset(outer, inner, div, start, shift);
    }

    /**
     * {@link #centeredStart} in a bar {@code k} dp long: a button 28 high in a 44 header at y 3
     * starts at 11 at one pixel per dp.
     */
    public static int centerInBar(int k, int inner, int div, int start) {
        return centeredStart(Ui.dp(k), inner, div, start);
    }

    public static int alignVertical(int k, int inner, int div, int start) {
        return centerInBar(k, inner, div, start);
    }

    public static int centerVertically(int k, int inner, int div, int start) {
        return centerInBar(k, inner, div, start);
    }

    public static int centerInRow(int k, int inner, int div, int start) {
        return centerInBar(k, inner, div, start);
    }

    public static int centeredY(int k, int inner, int div, int start) {
        return centerInBar(k, inner, div, start);
    }

    /** {@link #centeredStart} of a block {@code k} dp long in {@code outer}. */
    public static int gridY(int k, int outer, int div, int start) {
        return centeredStart(outer, Ui.dp(k), div, start);
    }

    public static int offsetFromEnd(int k, int outer, int div, int start) {
        return gridY(k, outer, div, start);
    }

    // ---------------------------------------------------------------------------------------
    // Drawing: set the batch colour, then step down by k dp
    // ---------------------------------------------------------------------------------------

    /**
     * Sets the batch colour for what follows and returns {@code y + dp(k)}, the position of the
     * next element below a divider or header.
     */
    public static int drawHeader(Batch batch, Color color, int k, int y) {
        batch.setColor(color);
        return Ui.dp(k) + y;
    }

    public static int drawDivider(Batch batch, Color color, int k, int y) {
        return drawHeader(batch, color, k, y);
    }

    public static int drawSideStrip(Batch batch, Color color, int k, int y) {
        return drawHeader(batch, color, k, y);
    }

    public static int drawLeadingIcon(Batch batch, Color color, int k, int y) {
        return drawHeader(batch, color, k, y);
    }

    public static int setColorAndOffset(Batch batch, Color color, int k, int y) {
        return drawHeader(batch, color, k, y);
    }

    public static int applyColorOffset(Batch batch, Color color, int k, int y) {
        return drawHeader(batch, color, k, y);
    }

    public static int pickColor(Batch batch, Color color, int k, int y) {
        return drawHeader(batch, color, k, y);
    }

    public static int nextRowY(Batch batch, Color color, int k, int y) {
        return drawHeader(batch, color, k, y);
    }

    // ---------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------

    /** Appends the localized text of {@code key} to {@code sb} and returns the whole text. */
    public static String appendLocalized(String key, StringBuilder sb) {
        return sb.append(LanguageManager.getString(key)).toString();
    }

    public static String appendText(String key, StringBuilder sb) {
        return appendLocalized(key, sb);
    }

    public static String formatTemplate(String key, StringBuilder sb) {
        return appendLocalized(key, sb);
    }

    public static String formatWithKey(String key, StringBuilder sb) {
        return appendLocalized(key, sb);
    }

    /**
     * Appends the localized text of {@code key}, then {@code suffix}, to {@code sb} and returns
     * the whole text; callers that go on appending ignore the result.
     */
    public static String appendLocalized(String key, String suffix, StringBuilder sb) {
        return sb.append(LanguageManager.getString(key)).append(suffix).toString();
    }

    public static String appendLabel(String key, String suffix, StringBuilder sb) {
        return appendLocalized(key, suffix, sb);
    }

    public static String appendWithSeparator(String key, String suffix, StringBuilder sb) {
        return appendLocalized(key, suffix, sb);
    }

    public static String appendString(String key, String suffix, StringBuilder sb) {
        return appendLocalized(key, suffix, sb);
    }

    public static String concatLabel(String key, String suffix, StringBuilder sb) {
        return appendLocalized(key, suffix, sb);
    }

    public static String buildLabel(String key, String suffix, StringBuilder sb) {
        return appendLocalized(key, suffix, sb);
    }

    // ---------------------------------------------------------------------------------------
    // Logging
    // ---------------------------------------------------------------------------------------

    /** Logs {@code message + e.getMessage()} as an error under {@code tag}, with the stack trace. */
    public static void logError(Exception e, StringBuilder message, Application log, String tag) {
        log.error(tag, message.append(e.getMessage()).toString(), e);
    }

    public static void logFailure(Exception e, StringBuilder message, Application log, String tag) {
        logError(e, message, log, tag);
    }

    public static void logException(Exception e, StringBuilder message, Application log, String tag) {
        logError(e, message, log, tag);
    }

    // ---------------------------------------------------------------------------------------
    // Game formulas
    // ---------------------------------------------------------------------------------------

    /** An upgrade costing {@code baseCost} at level 1, growing by {@code growthRate} per level. */
    public static TechTree.Upgrade newUpgrade(int baseCost, double growthRate, String category) {
        return new TechTree.Upgrade(baseCost, growthRate).category(category);
    }

    /**
     * Output of one resource: {@code income * factor} times the country's terrain multiplier for
     * it (timber is looked up as "wood"). {@code factor} is elapsed days for production or the
     * click yield for clicks.
     */
    public static float adjustResourceOutput(Country country, String resource, float income, float factor) {
        return income * factor * country.getTerrainResourceMul(resource);
    }

    /** {@link #adjustResourceOutput} in whole units. */
    public static long resourceGain(Country country, String resource, float income, float factor) {
        return (long) adjustResourceOutput(country, resource, income, factor);
    }

    // ---------------------------------------------------------------------------------------
    // Difficulty (levels 1 very easy, 2 easy, 3 normal, 4 hard; 0 = not set)
    // ---------------------------------------------------------------------------------------

    private static final String[] DIFFICULTY_NAMES = {"NONE", "VERY_EASY", "EASY", "NORMAL", "HARD"};

    /** Rows by level 1..4. Multipliers grow with the level, except the player's income. */
    private static final float[] AI_INCOME = {0.6f, 0.8f, 1.0f, 1.5f};
    private static final float[] PLAYER_INCOME = {1.5f, 1.25f, 1.0f, 0.85f};
    private static final float[] AI_UPGRADE_SPEED = {0.6f, 0.8f, 1.0f, 1.3f};
    private static final float[] AI_WAR_AGGRESSION = {0.5f, 0.75f, 1.0f, 1.4f};
    private static final float[] AI_DIPLOMACY = {0.7f, 0.85f, 1.0f, 1.2f};
    private static final float[] AI_ARMY_GROWTH = {0.6f, 0.8f, 1.0f, 1.3f};
    /** Weight of the timing bar on attack power: raw on hard, damped to 15% / 8% below. */
    private static final float[] AIM_WEIGHT = {0.08f, 0.08f, 0.15f, 1.0f};

    /** The row for {@code level}; a level that is not 1..4 reads as normal. */
    private static float difficultyValue(float[] row, int level) {
        return level >= 1 && level <= row.length ? row[level - 1] : row[2];
    }

    /** Name of a difficulty level: "VERY_EASY", "EASY", "NORMAL", "HARD" ("NONE" for 0). */
    public static String difficultyName(int level) {
        return level >= 0 && level < DIFFICULTY_NAMES.length ? DIFFICULTY_NAMES[level] : String.valueOf(level);
    }

    public static String getDifficultyName(int level) {
        return difficultyName(level);
    }

    /**
     * Level of a difficulty name as {@link #difficultyName} gives it.
     *
     * @throws IllegalArgumentException for any other name
     */
    public static int difficultyValueOf(String name) {
        for (int level = 1; level < DIFFICULTY_NAMES.length; level++) {
            if (DIFFICULTY_NAMES[level].equals(name)) return level;
        }
        throw new IllegalArgumentException("No difficulty named " + name);
    }

    /** AI income (passive income and simulated clicks). */
    public static float difficultyMultiplier(int level) {
        return difficultyValue(AI_INCOME, level);
    }

    public static float economyMultiplier(int level) {
        return difficultyMultiplier(level);
    }

    public static float getAiIncomeMultiplier(int level) {
        return difficultyMultiplier(level);
    }

    public static float difficultyPassive(int level) {
        return difficultyMultiplier(level);
    }

    /** The human player's income speed. */
    public static float baselineMultiplier(int level) {
        return difficultyValue(PLAYER_INCOME, level);
    }

    public static float difficultyFactor(int level) {
        return baselineMultiplier(level);
    }

    /** AI upgrade speed. */
    public static float secondaryMultiplier(int level) {
        return difficultyValue(AI_UPGRADE_SPEED, level);
    }

    public static float getAiUpgradeSpeed(int level) {
        return secondaryMultiplier(level);
    }

    /** AI war declaration chance. */
    public static float tertiaryMultiplier(int level) {
        return difficultyValue(AI_WAR_AGGRESSION, level);
    }

    public static float warMultiplier(int level) {
        return tertiaryMultiplier(level);
    }

    public static float getAiWarAggression(int level) {
        return tertiaryMultiplier(level);
    }

    /** AI diplomacy and alliance activity. */
    public static float quaternaryMultiplier(int level) {
        return difficultyValue(AI_DIPLOMACY, level);
    }

    public static float diplomacyMultiplier(int level) {
        return quaternaryMultiplier(level);
    }

    public static float getAiDiplomacyActivity(int level) {
        return quaternaryMultiplier(level);
    }

    /** AI industry and unit production. */
    public static float quinaryMultiplier(int level) {
        return difficultyValue(AI_ARMY_GROWTH, level);
    }

    public static float productionMultiplier(int level) {
        return quinaryMultiplier(level);
    }

    public static float getAiArmyGrowthRate(int level) {
        return quinaryMultiplier(level);
    }

    /** Weight of the timing bar on a manual attack (see {@link #blend}). */
    public static float senaryMultiplier(int level) {
        return difficultyValue(AIM_WEIGHT, level);
    }
}
