package app.feedback;

import java.util.ArrayList;

/**
 * The satellite laser strikes being shown: each {@link #fire} starts a beam onto a map cell that
 * lasts {@link #DURATION} seconds; {@link #update} ages them and drops the finished ones, and the
 * renderer draws {@link #active}.
 */
public final class LaserEffects {
    /** Seconds a beam is shown. */
    public static final float DURATION = 1.2f;

    public static LaserEffects instance;

    /** One beam: the target cell, the firing and the hit country's colour keys, its age. */
    public static final class Laser {
        public final int x, y;
        public final int ownerColorKey, targetColorKey;
        public float age;

        public Laser(int x, int y, int ownerColorKey, int targetColorKey) {
            this.x = x;
            this.y = y;
            this.ownerColorKey = ownerColorKey;
            this.targetColorKey = targetColorKey;
        }

        /** 0 when fired, 1 when it ends. */
        public float progress() {
            return Math.min(1f, age / DURATION);
        }
    }

    public final ArrayList<Laser> active = new ArrayList<>();

    /** Starts a beam onto cell (x, y), fired by {@code ownerColorKey} at {@code targetColorKey}. */
    public final void fire(int x, int y, int ownerColorKey, int targetColorKey) {
        synchronized (active) {
            active.add(new Laser(x, y, ownerColorKey, targetColorKey));
        }
    }

    /** Ages every beam by {@code delta} seconds and removes those past their duration. */
    public final void update(float delta) {
        synchronized (active) {
            for (int i = active.size() - 1; i >= 0; i--) {
                Laser laser = active.get(i);
                laser.age += delta;
                if (laser.age >= DURATION) active.remove(i);
            }
        }
    }
}
