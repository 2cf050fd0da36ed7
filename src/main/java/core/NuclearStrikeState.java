package core;

import app.war.CountryTemplate;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

/**
 * The game screen's nuclear strike mode: where the missile starts ({@code origin}) and lands
 * ({@code target}), the blast {@code area}, the aiming {@code cursor}, how far the strike has run
 * ({@code timer} seconds, {@code progress} 0..1), the two countries involved with the target's
 * colour key ({@code targetId}, -1 for none), and the {@code effect} that draws it.
 */
public final class NuclearStrikeState {
    public Vector2 origin;
    public Vector2 target;
    public Rectangle area;
    public float timer;
    public float progress;
    public Vector2 cursor;
    public boolean active;
    public CountryTemplate sourceCountry;
    public CountryTemplate targetCountry;
    public int targetId = -1;
    public StrikeEffect effect;
}
