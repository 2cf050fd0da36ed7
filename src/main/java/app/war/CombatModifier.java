package app.war;

/**
 * One attack wave (callers also name it ProgressTracker, AttackWave or Wave): a disc centred on
 * (startX, startY) that the country {@code width} pushes into the country {@code height}. Its
 * {@code radius} starts at no more than 6 and grows by 2.8 a step up to {@code maxSpeed}, the
 * full radius; {@code coreRadiusSq} is the square of the current radius and {@code strength} the
 * wave's power at its centre. {@code time} is its age and {@code duration} its lifetime, both in
 * steps of 0.1. {@code removed} marks a finished wave for compaction, {@code used} one that has
 * already forced a battle resolution, {@code isNaval} a landing from the sea, and
 * {@code defenseSupport} the defender support that weakened it this tick.
 */
public final class CombatModifier {
    public int startX;
    public int startY;
    public int width;
    public int height;
    public float radius;
    public float coreRadiusSq;
    public float maxSpeed;
    public float strength;
    public float time;
    public float duration;
    public boolean removed = false;
    public boolean used = false;
    public boolean isNaval = false;
    public float defenseSupport = 0;

    public CombatModifier(int x, int y, int w, int h, float s, float spr, float dur) {
        this.startX = x;
        this.startY = y;
        this.width = w;
        this.height = h;
        // The starting speed is capped at 6, while maxSpeed keeps the full requested value. If s
        // is at most 6, no ramp-up happens.
        this.radius = Math.min(6, s);
        this.coreRadiusSq = this.radius * this.radius;
        this.maxSpeed = s;
        this.strength = spr;
        this.time = 0;
        this.duration = dur;
    }

    public final boolean advance() {
        time += 0.1f;      // increment time step
        if (time >= duration) return false;
        // Each step adds 2.8 up to maxSpeed. For example, from 6 toward 12 it goes 8.8, then 11.6,
        // then 12.
        radius = Math.min(2.8f + radius, maxSpeed);
        coreRadiusSq = radius * radius;
        return true;
    }
}
