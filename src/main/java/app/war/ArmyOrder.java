package app.war;

import java.util.ArrayList;

/**
 * One front segment of a war: the border cells one side holds against the other, how that side
 * attacks from them and its spawn timing. Built from a cluster of border cells
 * ({@link #addTile} for each, then {@link #build}), aimed at the enemy's centroid with
 * {@link #setTarget}, and kept in the war's list of fronts. Cells are packed as
 * {@code (x << 16) | y}.
 */
public final class ArmyOrder {

    /**
     * How a front picks the cells it attacks from: PUSH any cell, THRUST the middle of the front,
     * ENCIRCLE its two ends; DEFEND spawns nothing, NAVAL_INVASION lands from the sea.
     */
    public enum OrderType {
        PUSH,
        THRUST,
        ENCIRCLE,
        DEFEND,
        NAVAL_INVASION
    }

    /** Colour key of the side holding the front. */
    public final int ownerId;
    /** Colour key of the side it faces. */
    public final int targetId;
    public OrderType type;
    /** The front's cells, packed. */
    public final ArrayList<Integer> path = new ArrayList<>();
    /** Centre of the front's cells, set by {@link #build}. */
    public float x, y;
    /** Point the front pushes toward. */
    public float targetX, targetY;
    /** Strength of the side behind the front, refreshed every tick. */
    public int strength;
    /** Time gathered toward the next wave. */
    public float progress;
    /** Seconds until the order type is chosen again. */
    public float timer;
    /** A finished order keeps its type. */
    public boolean done;
    /** The owner is a human player. */
    public boolean humanControlled;

    public ArmyOrder(int ownerId, int targetId, OrderType type) {
        this.ownerId = ownerId;
        this.targetId = targetId;
        this.type = type;
    }

    /** Adds the cell (x, y) to the front. */
    public void addTile(int x, int y) {
        path.add((x << 16) | (y & 0xFFFF));
    }

    /** Same as {@link #addTile}. */
    public void add(int x, int y) {
        addTile(x, y);
    }

    /** Same as {@link #build}: the front's cells are all added. */
    public void seal() {
        build();
    }

    /** Sets the front's centre from its cells; an empty front keeps (0, 0). */
    public void build() {
        if (path.isEmpty()) return;
        long sumX = 0, sumY = 0;
        for (int p : path) {
            sumX += p >> 16;
            sumY += p & 0xFFFF;
        }
        x = (float) sumX / path.size();
        y = (float) sumY / path.size();
    }

    public void setTarget(float tx, float ty) {
        targetX = tx;
        targetY = ty;
    }
}
