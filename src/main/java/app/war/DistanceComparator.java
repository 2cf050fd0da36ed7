/*
 * Orders int[] points by squared distance from a fixed center, nearest first. With center (0,0),
 * point (1,1) scores 2 and sorts before (3,4), which scores 25.
 */
package app.war;

import java.util.Comparator;

public final class DistanceComparator implements Comparator<int[]> {
    public final double centerX;
    public final double centerY;

    public DistanceComparator(double d, double d2) {
        this.centerX = d;
        this.centerY = d2;
    }

    @Override
    public final int compare(int[] p1, int[] p2) {
        double d1 = Math.pow(((double) p1[0]) - this.centerX, 2.0d) + Math.pow(((double) p1[1]) - this.centerY, 2.0d);
        return Double.compare(d1, Math.pow(((double) p2[0]) - this.centerX, 2.0d) + Math.pow(((double) p2[1]) - this.centerY, 2.0d));
    }
}
