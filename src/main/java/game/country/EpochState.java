/*
 * Tracks four epoch types, indexed 0 to 3 as production, trade, military and diplomacy. addPoints
 * feeds each type's score. update decays scores, ends the running epoch and marks the first type
 * over its threshold as pending, and activatePending must then be called to start it. Each frame,
 * the palette colour for epochIndex is eased into displayR, displayG and displayB.
 */
package game.country;

import app.util.MathUtil;

public final class EpochState {
    // ── Epoch points ──
    public final float[] epochPoints = new float[4];

    // ── Epoch counting (how many times each epoch has fired) ──
    public final int[] epochCounts = new int[4];

    // ── Active epoch ──
    public boolean active = false;
    /**
     * Holds -1 whenever no epoch is running; active and activeEpoch are set and cleared together.
     */
    public int activeEpoch = -1;
    public float durationLeft = 0;
    public float duration = 0;
    public float speedMultiplier = 1.0f;

    // ── Pending (triggered but not yet activated) ──
    public boolean pending = false;
    /**
     * update sets this once a type reaches its threshold, and activatePending consumes it; while
     * pending is true no further trigger is checked.
     */
    public int pendingEpoch = -1;

    // ── Visual theme ──
    public int epochIndex = 0;
    public float colorR, colorG, colorB;
    public static final float[][] palette = {
            {0.9f, 0.5f, 0.1f},   // production: orange
            {0.2f, 0.5f, 0.9f},   // trade: blue
            {0.8f, 0.15f, 0.1f},  // military: red
            {0.2f, 0.7f, 0.3f},   // diplomacy: green
    };

    public static EpochState getInstance() {
        if (instance == null) instance = new EpochState();
        return instance;
    }

    public static EpochState instance;

    public EpochState() {
        // Display colours start equal to the production palette entry, so the first frames show no
        // fade.
        setEpoch(0);
        this.displayR = this.colorR;
        this.displayG = this.colorG;
        this.displayB = this.colorB;
    }

    public static String getName(final int epoch) {
        switch (epoch) {
            case 0:
                return LanguageManager.getString("epoch_production");
            case 1:
                return LanguageManager.getString("epoch_trade");
            case 2:
                return LanguageManager.getString("epoch_military");
            case 3:
                return LanguageManager.getString("epoch_diplomacy");
        }
        return "???";
    }

    public static String getDescription(final int epoch) {
        switch (epoch) {
            case 0:
                return LanguageManager.getString("epoch_desc_prod");
            case 1:
                return LanguageManager.getString("epoch_desc_trade");
            case 2:
                return LanguageManager.getString("epoch_desc_mil");
            case 3:
                return LanguageManager.getString("epoch_desc_diplo");
        }
        return "";
    }

    public final int getPendingEpoch() {
        return pendingEpoch;
    }

    /** Add points to an epoch type.
     *  When an epoch IS active, other epochs get reduced points. */
    public final void addPoints(final int epoch, final float amount) {
        // Indexes outside 0 to 3 are ignored. For example, while the trade epoch runs, adding 100
        // production points adds only 80.
        if (epoch < 0 || epoch >= 4) return;
        // Other epochs get reduced points during active epoch (80% of normal)
        float finalAmount = amount;
        if (active && epoch != activeEpoch) {
            finalAmount *= 0.8f;
        }
        epochPoints[epoch] += finalAmount;
    }

    public final void activatePending() {
        if (!pending) return;
        final int epoch = pendingEpoch;
        pending = false;
        pendingEpoch = -1;

        active = true;
        activeEpoch = epoch;
        epochCounts[epoch]++;
        // The duration is drawn uniformly from 30 up to just under 45 seconds of speed-scaled
        // time.
        duration = 30 + (float)(Math.random() * 15);
        durationLeft = duration;
        // Multiplier depends on how often this epoch has fired; only the diplomacy epoch applies it
        speedMultiplier = MathUtil.stepped(epochCounts[epoch] - 1, 0.3f, 1.5f, 3.0f);
        // Only the activated type's points are cleared; the other types keep theirs.
        epochPoints[epoch] = 0; // Reset points
    }

    /** Speed multiplier of the active diplomacy epoch, 1 otherwise. */
    public final float getSpeedMultiplier() {
        if (active && activeEpoch == 3) {
            return speedMultiplier;
        }
        return 1f;
    }

    public final float getThreshold(final int epochType) {
        // Each firing of a type raises its next threshold by 30 percent: 800 points the first
        // time, 1040 the second, 1352 the third.
        return 800f * (float) Math.pow(1.3f, epochCounts[epochType]);
    }

    public final void setEpoch(int type) {
        // Out-of-range types fall back to production rather than indexing past the palette.
        if (type < 0 || type >= 4) type = 0;
        this.epochIndex = type;
        this.colorR = palette[type][0];
        this.colorG = palette[type][1];
        this.colorB = palette[type][2];
    }

    // ── Smooth display colors for tween transitions ──
      public float displayR, displayG, displayB;

    public final void update(final float delta) {
        // Game logic runs when no GameManager exists, or when it is unpaused, at nonzero speed and
        // not in host-only mode. The colour easing after this block runs regardless.
        if (GameManager.getInstance() == null || (!GameManager.getInstance().paused && GameManager.getInstance().gameSpeed != 0) && !GameManager.getInstance().hostOnly) {
            final int _sp = Math.max(1, GameManager.getInstance() != null ? GameManager.getInstance().gameSpeed : 1);
            // Time is scaled by game speed, with a minimum of 1, so at speed 3 a 0.016-second
            // frame counts as 0.048 seconds.
            final float realDelta = delta * _sp;
            // Fade points toward 0
            for (int i = 0; i < 4; i++) {
                if (epochPoints[i] > 0) epochPoints[i] = MathUtil.decayTowards(realDelta, 0.03f, epochPoints[i], 0);
            }

            if (active) {
                durationLeft -= realDelta;
                if (durationLeft <= 0) {
                    active = false;
                    activeEpoch = -1;
                    durationLeft = 0;
                    speedMultiplier = 1f;
                }
            }

            // Check for new epoch trigger
            if (!active && !pending) {
                // Types are scanned from 0 upward, so when several cross their thresholds on the
                // same frame, the lowest index becomes pending.
                for (int i = 0; i < 4; i++) {
                    final float threshold = getThreshold(i);
                    if (epochPoints[i] >= threshold) {
                        pending = true;
                        pendingEpoch = i;
                        break;
                    }
                }
            }
        }

        // Smoothly interpolate display colors toward target
        final float lerpSpeed = Math.min(1f, delta * 3f);
        displayR = MathUtil.lerpTowards(colorR, displayR, lerpSpeed, displayR);
        displayG = MathUtil.lerpTowards(colorG, displayG, lerpSpeed, displayG);
        displayB = MathUtil.lerpTowards(colorB, displayB, lerpSpeed, displayB);
    }
}
