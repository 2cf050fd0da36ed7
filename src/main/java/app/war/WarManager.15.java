package app.war;

import java.util.ArrayList;
import java.util.HashSet;

public final class WarManager {

    public static final class ActionEntry {
        public int kind;
        public String tag;
        public Runnable onAccept;
        public Runnable onCancel;
        public String label;
    }
    public static final class Capture {
        public int cursor = 0;
        public final WarModel.CellBuffer node; public final int column; public final int id;
        public Capture(WarModel.CellBuffer n, int col, int id){ node=n; column=col; this.id=id; }
    }

    public static final class War {
        public int id;
        public String name;
        public CellInfo from, to;
        public float speed;
        public float minSpeed = -1f, maxSpeed = -1f;
        public float minRange= -1f, maxRange = -1f;
        public float lifeTime = 0f;
        public boolean enabled, hovered;
        public float angle, elapsed = 0f;

        public float fadeTime = 0f;
        public long startTime = 0L, endTime = 0L, lastUpdate = 0L, pauseTime = 0L;
        public final ArrayList events = new ArrayList<>();
        public final WarModel.Accumulator hitCounter  = new WarModel.Accumulator();
        public final WarModel.Accumulator missCounter = new WarModel.Accumulator();
        public final HashSet targetIds  = new HashSet<>();
        public final HashSet visitedIds = new HashSet<>();
        public boolean active=false, finished=false, paused=false, dirty=false, visible=false, selected=false;

        public float alpha=0f, scale=-1f; public String text=""; public int selectedIndex=-1;
        public int targetIndex=-1; public String tag=null;

        public War(CellInfo from, CellInfo to) { this.from = from; this.to = to; this.speed = 0f; this.enabled = false; this.hovered = false; this.angle = 0f; }
    }

    public static class ClickMarker {
        public int x, y;
        public int ownerColorKey;
        public int clicks;
        public float demolishTimer = 0f;
        public boolean planned = false;
        public int plannedClicks;
        public boolean building;
        public float buildTimer;
        public static final float DEMOLISH_DURATION = 5.0f;

        public ClickMarker() {
            this.plannedClicks = 0;
            this.building = false;
            this.buildTimer = 0f;
        }

        public ClickMarker(int x, int y, int ownerColorKey, int clicks) {
            this.building = false; this.buildTimer = 0f;
            this.x = x; this.y = y; this.ownerColorKey = ownerColorKey; this.clicks = clicks;
            // Planned clicks start equal to current clicks, so progress reads 1 as soon as
            // building is set. The no-argument constructor leaves plannedClicks at 0, so progress
            // stays 0 there.
            this.plannedClicks = clicks;
        }

        /**
         * Thresholds are inclusive lower bounds, so 9 clicks is level 0 and 10 is level 1.
         * Negative counts also give level 0.
         */
        public int getLevel() {
            if (clicks >= 1000) return 10;
            if (clicks >= 800)  return 9;
            if (clicks >= 600)  return 8;
            if (clicks >= 400)  return 7;
            if (clicks >= 250)  return 6;
            if (clicks >= 150)  return 5;
            if (clicks >= 100)  return 4;
            if (clicks >= 60)   return 3;
            if (clicks >= 30)   return 2;
            if (clicks >= 10)   return 1;
            return 0;
        }

        /**
         * This uses the same thresholds as getLevel but reads plannedClicks, so a change to one
         * ladder must be made in both.
         */
        public int getPlannedLevel() {
            if (plannedClicks >= 1000) return 10;
            if (plannedClicks >= 800)  return 9;
            if (plannedClicks >= 600)  return 8;
            if (plannedClicks >= 400)  return 7;
            if (plannedClicks >= 250)  return 6;
            if (plannedClicks >= 150)  return 5;
            if (plannedClicks >= 100)  return 4;
            if (plannedClicks >= 60)   return 3;
            if (plannedClicks >= 30)   return 2;
            if (plannedClicks >= 10)   return 1;
            return 0;
        }

        /** Progression de construction 0.0-1.0 */
        public float getBuildProgress() {
            // The guard avoids a division by zero. For example, 45 clicks out of 100 planned gives
            // 0.45, and overshooting is capped at 1.
            if (!building || plannedClicks <= 0) return 0f;
            return Math.min(1f, (float) clicks / plannedClicks);
        }

        public boolean isDemolishing() { return demolishTimer > 0f; }
        /**
         * For example, a timer of 2.5 gives 0.5. The result is capped at 1, and only isDemolishing
         * tells whether it applies.
         */
        public float getDemolishProgress() { return Math.min(demolishTimer / DEMOLISH_DURATION, 1f); }

        /** Pouvoir défensif 0.0 à 0.65 */
        public float getDefensePower() {
            // A planned marker gives no defence, whatever its click count.
            if (planned) return 0f;
            switch (getLevel()) {
                case 0:  return 0.00f;
                case 1:  return 0.15f;
                case 2:  return 0.25f;
                case 3:  return 0.35f;
                case 4:  return 0.42f;
                case 5:  return 0.48f;
                case 6:  return 0.53f;
                case 7:  return 0.57f;
                case 8:  return 0.60f;
                case 9:  return 0.63f;
                default: return 0.65f; // niveau 10
            }
        }
    }

    public static class Launcher {
        public int x, y;
        public int ownerColorKey;
        public int clicks;
        public float demolishTimer = 0f;
        public float reloadTimer = 0f;
        public int launchesUsed = 0;
        public static final float RELOAD_TIME = 30f;
        public static final float DEMOLISH_DURATION = 5.0f;

        public Launcher() {}

        public Launcher(int x, int y, int ownerColorKey, int clicks) {
            this.x = x; this.y = y; this.ownerColorKey = ownerColorKey; this.clicks = clicks;
        }

        public int getLevel() {
            if (clicks >= 2500) return 10;
            if (clicks >= 2000) return 9;
            if (clicks >= 1500) return 8;
            if (clicks >= 1000) return 7;
            if (clicks >= 625)  return 6;
            if (clicks >= 375)  return 5;
            if (clicks >= 250)  return 4;
            if (clicks >= 150)  return 3;
            if (clicks >= 75)   return 2;
            if (clicks >= 25)   return 1;
            return 0;
        }

        /**
         * Level 0 still allows one launch, so a new launcher is never left with zero.
         */
        public int getMaxLaunches() { int l = getLevel(); return l <= 0 ? 1 : l; }
        /**
         * This is clamped so it never goes negative when launchesUsed exceeds the current maximum.
         */
        public int getLaunchesRemaining() { return Math.max(0, getMaxLaunches() - launchesUsed); }
        public boolean isDemolishing() { return demolishTimer > 0f; }
        public float getDemolishProgress() { return Math.min(demolishTimer / DEMOLISH_DURATION, 1f); }
        /**
         * Readiness depends only on launches remaining, not on reloadTimer.
         */
        public boolean isReady() { return getLaunchesRemaining() > 0; }
    }

    public static class Cannon {
        public int x, y;
        public int ownerColorKey;
        public int clicks;
        public float demolishTimer = 0f;
        public float reloadTimer = 0f;
        public static final float RELOAD_TIME = 45f;
        public static final float DEMOLISH_DURATION = 5.0f;

        public Cannon() {}

        public Cannon(int x, int y, int ownerColorKey, int clicks) {
            this.x = x; this.y = y; this.ownerColorKey = ownerColorKey; this.clicks = clicks;
        }

        public int getLevel() {
            if (clicks >= 3000) return 10;
            if (clicks >= 2400) return 9;
            if (clicks >= 1800) return 8;
            if (clicks >= 1200) return 7;
            if (clicks >= 750)  return 6;
            if (clicks >= 450)  return 5;
            if (clicks >= 300)  return 4;
            if (clicks >= 180)  return 3;
            if (clicks >= 90)   return 2;
            if (clicks >= 30)   return 1;
            return 0;
        }

        public float getRadius() {
            int lvl = getLevel();
            if (lvl <= 0) return 36f;
            // niveau 1 → rayon 36, niveau 10 → rayon ≈52
            return 36f + 24f * (1f - 1f / (float)Math.sqrt(lvl));
        }

        public boolean isDemolishing() { return demolishTimer > 0f; }
        public float getDemolishProgress() { return Math.min(demolishTimer / DEMOLISH_DURATION, 1f); }
        /**
         * A cannon is ready once its reload timer has run down to zero or below.
         */
        public boolean isReady() { return reloadTimer <= 0f; }
    }

    /**
     * Each thread starts with null here and must store its own grid before reading it.
     */
    public static final ThreadLocal<int[][]> INT_GRID_LOCAL = new ThreadLocal<int[][]>() {
        @Override public final int[][] initialValue() { return null; }
    };
    /**
     * Each thread gets its own value, starting at 1.
     */
    public static final ThreadLocal<Integer> ONE_LOCAL = new ThreadLocal<Integer>() {
        @Override public final Integer initialValue() { return 1; }
    };
    public int[][] y;
}
