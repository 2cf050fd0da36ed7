package app.war;

public final class CombatModifier {
    public int startX;
    public int startY;
    public int width;
    public int height;
    public float speed;
    public float speedSquared;
    public float maxSpeed;
    public float spread;
    public float time;
    public float duration;
    public boolean active = false;
    public boolean paused = false;
    public boolean locked = false;
    public float bonus = 0;

    public CombatModifier(int x, int y, int w, int h, float s, float spr, float dur) {
        this.startX = x;
        this.startY = y;
        this.width = w;
        this.height = h;
        // The starting speed is capped at 6, while maxSpeed keeps the full requested value. If s
        // is at most 6, no ramp-up happens.
        this.speed = Math.min(6, s);
        this.speedSquared = this.speed * this.speed;
        this.maxSpeed = s;
        this.spread = spr;
        this.time = 0;
        this.duration = dur;
    }

    public final boolean advance() {
        time += 0.1f;      // increment time step
        if (time >= duration) return false;
        // Each step adds 2.8 up to maxSpeed. For example, from 6 toward 12 it goes 8.8, then 11.6,
        // then 12.
        speed = Math.min(2.8f + speed, maxSpeed);
        speedSquared = speed * speed;
        return true;
    }
}
