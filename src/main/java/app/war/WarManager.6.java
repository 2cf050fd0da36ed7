package app.war;

import core.AppContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

//světový správce válek
public final class WarManager {

    //centrální seznam aktivních válek
    public final ArrayList wars = new ArrayList<>();

    public final Set<Integer> dirtyColors = ConcurrentHashMap.newKeySet();

    //odkazy na mapu a ekonomiku
    public int width, height;
    public int[][] ownerGrid2, baseGrid, claimGrid, contested, layerGrid;
    public float[][] strengths;
    public HashMap countries;

    public int lastTouchY;

    public final Set<Integer> activeCountries;
    public final Set<Integer> changedColors;
    public final ConcurrentLinkedDeque<Long> chunkQueue;
    public final HashMap cellsByColor;
    public boolean decayPhase;

    //převede pixely poražené země (fromId) na vítěze (toId) a zapíše je do války
    public final void transferPixels(final War w, final int toId, final int fromId) {

        final Set fromSet = (Set) cellsByColor.get(fromId);
        if (fromSet == null || fromSet.isEmpty()) {
            return;
        }

        //země zapojené do jiných neukončených válek
        final Set<Integer> blockedColors = new HashSet<>();
        for (int a = 0; a < wars.size(); a++) {
            final War other = (War) wars.get(a);
            // Both sides of every other war whose enabled flag is false are collected, and cells
            // whose base color is one of them are not transferred.
            if (other != null && !other.enabled && other != w) {
                blockedColors.add(other.from.node);
                blockedColors.add(other.to.node);
            }
        }
        // This war's own two parties are removed so they never block their own transfer, even if
        // they also take part in another such war.
        blockedColors.remove(toId);
        blockedColors.remove(fromId);

        // Looping over a copy lets the second pass remove entries from fromSet without a
        // ConcurrentModificationException.
        final ArrayList cells = new ArrayList<>(fromSet);
        final Set toSet = (Set) cellsByColor.computeIfAbsent(toId, k -> new HashSet<>());
        int minRX = Integer.MAX_VALUE, minRY = Integer.MAX_VALUE;
        int maxRX = 0, maxRY = 0;
        int transferred = 0;

        for (Iterator it = cells.iterator(); it.hasNext();) {
            //x v horních 32 bitech, y v dolních
            final long c = ((Long) it.next()).longValue();
            final int x = (int) (c >> 32);
            final int y = (int) (c & 0xffffffffL);
            // Entries no longer owned by the loser are skipped and not counted.
            if (ownerGrid2[y][x] != fromId) {
                continue;
            }
            if (!blockedColors.isEmpty() && blockedColors.contains(baseGrid[y][x])) {
                continue;
            }

            ownerGrid2[y][x] = toId;
            strengths[y][x] = 0;
            claimGrid[y][x] = -1;
            contested[y][x] = 0;

            w.targetIds.add(c);
            toSet.add(c);
            transferred++;

            // Chunks are 64 pixels wide, so x=130 falls in chunk 2. The bounds cover every chunk
            // that was touched.
            final int _cx = x / 64;
            final int _cy = y / 64;
            if (_cx < minRX) {
                minRX = _cx;
            }
            if (_cx > maxRX) {
                maxRX = _cx;
            }
            if (_cy < minRY) {
                minRY = _cy;
            }
            if (_cy > maxRY) {
                maxRY = _cy;
            }
        }

        // If nothing moved, the bounds are still MAX_VALUE and 0, so no rectangle is marked.
        if (transferred > 0) {
            markRectDirty(minRX, minRY, maxRX, maxRY, chunkQueue);
        }

        // Only cells now owned by the winner leave fromSet, so blocked cells stay with the loser.
        for (Iterator it2 = cells.iterator(); it2.hasNext();) {
            final long c2 = ((Long) it2.next()).longValue();
            final int x2 = (int) (c2 >> 32);
            final int y2 = (int) (c2 & 0xffffffffL);
            if (ownerGrid2[y2][x2] == toId) {
                fromSet.remove(Long.valueOf(c2));
            }
        }

        final CountryTemplate fromCT = (CountryTemplate) countries.get(fromId);
        final CountryTemplate toCT = (CountryTemplate) countries.get(toId);
        if (fromCT != null) {
            // The count is clamped so it never goes below zero.
            fromCT.tileCount = Math.max(0, fromCT.tileCount - transferred);
        }
        if (toCT != null) {
            toCT.tileCount += transferred;
        }
        activeCountries.add(toId);
        activeCountries.add(fromId);
        changedColors.add(toId);
        changedColors.add(fromId);

        // This runs once per war and scans the whole grid. It reads baseGrid, so it records the
        // loser's original pixels rather than its current ones.
        if (w.visitedIds.isEmpty()) {
            for (int oy = 0; oy < height; oy++) {
                for (int ox = 0; ox < width; ox++) {
                    if (baseGrid[oy][ox] == fromId) {
                        w.visitedIds.add(packCell(ox, oy));
                    }
                }
            }
            AppContext.log.debug("WarManager", "Pre-populated demandedPixels with " + w.visitedIds.size() + " original loser pixels for paint mode");
        }
    }

}
