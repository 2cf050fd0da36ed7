/*
 * A xorshift pseudo-random generator combined with a throttled vibration call, both using the
 * single long field state. vibrate stores the time of the last vibration in state, so after a
 * vibration the random sequence continues from that clock value. Callers get the shared object
 * from getInstance or build a seeded one.
 */
package game.country;

import app.core.ScenarioHost;

public final class HapticRandom {

    public static HapticRandom instance;
    // Состояние генератора; vibrate() хранит в нём время последней вибрации
    public long state;

    /**
     * A zero seed is replaced, since xorshift starting from 0 only yields 0.
     */
    public HapticRandom(long seed) {
        this.state = (seed != 0) ? seed : 244837814094590L;
    }

    public static HapticRandom getInstance() {
        if (instance == null) {
            instance = new HapticRandom();
        }
        return instance;
    }

    // ========== ОБЩИЙ ГЕНЕРАТОР (xorshift) ==========
    public HapticRandom() {}

    /**
     * One xorshift step, then the low 31 bits divided by Integer.MAX_VALUE, giving 0..1 with 1
     * reachable.
     */
    public float nextFloat() {
        state ^= state << 13;
        state ^= state >>> 7;
        state ^= state << 17;
        return (state & 0x7FFFFFFF) / (float) Integer.MAX_VALUE;
    }

    public int nextInt(int bound) {
        // Rejects 0 and negatives before the modulo; the result is then 0..bound-1.
        if (bound <= 0) throw new IllegalArgumentException("bound must be positive: " + bound);
        state ^= state << 13;
        state ^= state >>> 7;
        state ^= state << 17;
        return (int) ((state & 0x7FFFFFFF) % bound);
    }

    // ========== ВИБРАЦИЯ ==========
    private static final int DURATION_FRICTION_MINIMAL = 30;
    private static final int DURATION_FLOOR_COLLISION  = 100;
    private static final int DURATION_WALL_HIT         = 400;
    private static final int DURATION_MIN_INTERVAL     = 300;  // мс

    public static final int TYPE_FRICTION_MINIMAL = 4;
    public static final int TYPE_FLOOR_COLLISION  = 3;
    public static final int TYPE_WALL_HIT         = 2;

    /**
     * Type 0 and disabled haptics do nothing; otherwise calls less than 300 ms after the last
     * accepted one are dropped, e.g. a last call at 1000 and now 1200 is skipped. The time is
     * stored before the attempt, so a failed vibration still starts the interval.
     */
    public void vibrate(int vibrationType) {
        if (vibrationType == 0) return;
        if (!GameSettings.getInstance().hapticEnabled) return;
        long now = System.currentTimeMillis();
        if (now - state < DURATION_MIN_INTERVAL) return;
        state = now;
        try {
            int durationMs;
            switch (vibrationType) {
                case TYPE_FLOOR_COLLISION:  durationMs = DURATION_FLOOR_COLLISION; break;
                case TYPE_WALL_HIT:         durationMs = DURATION_WALL_HIT; break;
                case TYPE_FRICTION_MINIMAL: durationMs = DURATION_FRICTION_MINIMAL; break;
                case 1:                     durationMs = 1000; break;
                case 5:                     durationMs = 250; break;
                case 6:                     durationMs = 150; break;
                case 7:                     durationMs = 200; break;
                case 8:                     durationMs = 800; break;
                // Unknown types raise an exception here, which the catch below logs instead of
                // vibrating.
                default:                    throw null;
            }
            ScenarioHost.input.vibrate(durationMs);
        } catch (Exception e) {
            ScenarioHost.log.log("HapticManager", "Vibration failed: " + e.getMessage());
        }
    }

    /** Same as {@link #vibrate}. */
    public void play(int vibrationType) {
        vibrate(vibrationType);
    }

    // ========== ПУБЛИЧНЫЕ МЕТОДЫ ==========

    public boolean chance(float probability) {
        // A probability of 0 or below never succeeds.
        return nextFloat() < probability;
    }

    public int nextIntInRange(int min, int max) {
        if (min > max) throw new IllegalArgumentException("min > max: " + min + " > " + max);
        // Both ends are inclusive: min 3, max 5 gives nextInt(3) + 3, so 3..5.
        return nextInt(max - min + 1) + min;
    }
}
