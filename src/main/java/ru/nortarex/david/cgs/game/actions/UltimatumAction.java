/*
 * Handles a diplomatic ultimatum from the acting player's country to a named target country.
 * execute resolves both countries, charges diplomacy points, and finds each country's integer
 * colour key in the WarManager with getColorKey. If the target accepted, each flagged demand is
 * applied in a fixed order: alliance, puppet, gold, then annexation. If the target refused, the
 * source leaves any shared alliance and declares war unless a war between them is already active.
 * For a full annexation, annexCountry repaints the map grids, updates the centroid and tile
 * counts, clears borders and effects, and finally releases the annexed country from puppet and
 * alliance ties.
 */
package ru.nortarex.david.cgs.game.actions;

import app.war.CellInfo;
import app.war.CollectionFactory;
import app.war.CountryTemplate;
import war.CountryEvent;
import war.Iterables;
import app.war.WarManager;

import game.country.Country;
import game.country.GameManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/**
 * Ultimatum diplomatic action — application of demands to a target country.
 *
 * Types of actions:
 *   1. Annexation (full or partial)  → warManager.transferTiles() / annexCountry()
 *   2. Installation of a puppet        → target.setPuppet(true, source name)
 *   3. Alliance rupture                 → target.setAlly(false)
 *   4. Gold demand                      → subtract half of gold, add to a source
 *   5. Refusal of ultimatum             → warManager.declareWar()
 */
public class UltimatumAction extends InputAction {

    /**
     * Used as the lookup key in GameManager.countries and compared with CountryTemplate.key in
     * getColorKey; an unknown name makes execute return before any cost is taken.
     */
    public String targetCountryName; // target country key
    public boolean demandAnnex;
    public boolean demandPuppet;
    public boolean demandLeaveAlliance;
    public boolean demandGold;
    public int armyThreatPercent;
    /**
     * Chooses the branch in execute: true applies every demand flag that is set, false ignores all
     * demand flags and takes the war path.
     */
    public boolean acceptedByAI; // whether the target accepted the demands
    /**
     * Holds tiles packed with x in the high 32 bits and y in the low 32 bits; when null or empty,
     * an annex demand becomes a full annexation instead of a partial transfer.
     */
    public Set<Long> demandedPixels; // Pixels demanded for annexation

    public UltimatumAction() {
    }

    /**
     * Leaves demandedPixels null, so an annex demand built with this constructor takes the
     * full-annexation path.
     */
    public UltimatumAction(int playerId, String targetCountryName,
            boolean demandAnnex, boolean demandPuppet,
            boolean demandLeaveAlliance, boolean demandGold,
            int armyThreatPercent, boolean acceptedByAI) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.demandAnnex = demandAnnex;
        this.demandPuppet = demandPuppet;
        this.demandLeaveAlliance = demandLeaveAlliance;
        this.demandGold = demandGold;
        this.armyThreatPercent = armyThreatPercent;
        this.acceptedByAI = acceptedByAI;
    }

    public UltimatumAction(int playerId, String targetCountryName,
            boolean demandAnnex, boolean demandPuppet,
            boolean demandLeaveAlliance, boolean demandGold,
            int armyThreatPercent, boolean acceptedByAI,
            java.util.Set<Long> demandedPixels) {
        this(playerId, targetCountryName, demandAnnex, demandPuppet,
                demandLeaveAlliance, demandGold, armyThreatPercent, acceptedByAI);
        this.demandedPixels = demandedPixels;
    }

    @Override
    public void execute(GameManager gm) {
        Country source = resolveSourceCountry(gm);
        Country target = gm.countries.get(targetCountryName);
        if (source == null || target == null)
            return;

        // ── Diplomacy cost ───────────────────────────────────────────────────
        long cost = Math.round(75 * source.getDiplomacyCostMultiplier());
        if (source.diplomacyPoints < cost)
            return; // Insufficient DP — action does not process
        // Points are deducted before the world check below, so a null world still uses them up.
        source.diplomacyPoints -= cost;

        WarManager warManager = gm.world;
        if (warManager == null)
            return;

        // Either key is -1 when no template carries the name; annexCountry and the war branch
        // return early on -1, while transferTiles receives the keys as they are.
        int sourceKey = getColorKey(warManager, source.getName());
        int targetKey = getColorKey(warManager, targetCountryName);
        ConcurrentHashMap<String, Country> allCountries = gm.countries;

        if (acceptedByAI) {
            // ── AI accepted the demands → apply ─────────────────────────────

            // 1. Alliance termination
            if (demandLeaveAlliance) {
                // The leader name is read before the target's flags are cleared, so the leader
                // test still reflects the alliance being left.
                String oldLeader = target.getAllianceLeaderName();
                boolean wasLeader = target.getName().equals(oldLeader);
                target.setAlly(false);
                target.setAllyOfCountryName(null);
                // When the leader leaves, the whole alliance dissolves: every other ally whose
                // leader name is the target is released as well.
                if (wasLeader) {
                    for (Country other : allCountries.values()) {
                        if (other != target && other.isAlly()
                                && target.getName().equals(other.getAllianceLeaderName())) {
                            other.setAlly(false);
                            other.setAllyOfCountryName(null);
                        }
                    }
                }
            }

            // 2. Puppet installation
            if (demandPuppet) {
                target.setPuppet(true, source.getName());
            }

            // 3. Gold demand
            if (demandGold) {
                // A 730-game-day cooldown applies per target: after a gold demand on day 100, the
                // next one works from day 830. An earlier demand takes nothing and leaves the day
                // stamp unchanged.
                if (gm.gameDays - target.lastGoldUltimatumDay >= 730) {
                    // Halving rounds down: 101 gold moves 50 and leaves 51, and 1 gold moves 0.
                    long half = target.getGold() / 2;
                    target.addGold(-half);
                    source.addGold(half);
                    target.lastGoldUltimatumDay = gm.gameDays;
                }
            }

            // 4. Territory annexation
            if (demandAnnex) {
                // Because annexation runs last, a full annexation's release step clears the puppet
                // status and alliance ties that the earlier steps may have just set on the target.
                if (demandedPixels != null && !demandedPixels.isEmpty()) {
                    // Partial transfer (demanded directly by ultimatum)
                    warManager.transferTiles(sourceKey, targetKey, demandedPixels);
                } else {
                    // Full annexation
                    annexCountry(warManager, sourceKey, targetKey);
                }
            }

        } else {
            // ── AI REJECTED → declare war via WarManager ────────────────────────
            if (sourceKey != -1 && targetKey != -1) {
                // Skipped when a war between the pair is already active, so a repeated refusal
                // neither declares war again nor breaks alliances.
                if (!warManager.isActiveAt(sourceKey, targetKey)) {
                    // Sever alliance before declaring war
                    if (source.isInSameAlliance(target.getName(), allCountries)) {
                        // Only the source leaves the alliance; if it was the leader, the members
                        // it led are released too, mirroring the target-side handling above.
                        boolean wasLeader = source.getName().equals(source.getAllianceLeaderName());
                        source.setAlly(false);
                        source.setAllyOfCountryName(null);
                        if (wasLeader) {
                            for (Country ally : allCountries.values()) {
                                if (ally != source && ally.isAlly()
                                        && source.getName().equals(ally.getAllianceLeaderName())) {
                                    ally.setAlly(false);
                                    ally.setAllyOfCountryName(null);
                                }
                            }
                        }
                    }
                    warManager.declareWar(sourceKey, targetKey, "Ultimatum Refusal");
                }
            }
        }
    }

    @Override
    public String describe() {
        return "UltimatumAction(target=" + targetCountryName + " accepted=" + acceptedByAI + ")";
    }

    // ── Auxiliary methods ────────────────────────────────────────────────────────

    /**
     * Absorbs the target into the source (mass transfer of all pixels) and
     * releases the absorbed country from its puppet and alliance ties.
     */
    private void annexCountry(WarManager warManager, int newOwnerKey, int oldOwnerKey) {
        // Returning here also skips the release step, so an unresolved key leaves the target's
        // puppet and alliance flags untouched.
        if (newOwnerKey == -1 || oldOwnerKey == -1)
            return;

        // This is the live set of tiles owned by the old key; it is copied into pixelList so the
        // loop works on a snapshot and the set can be cleared afterwards.
        Set<Long> pixelsToTransfer = (Set<Long>) warManager.cellsByColor.get(oldOwnerKey);
        if (pixelsToTransfer != null && !pixelsToTransfer.isEmpty()) {
            ArrayList<Long> pixelList = new ArrayList<>(pixelsToTransfer);
            // Created on demand, so an owner with no tiles yet still gets a set to add to.
            Set<Long> newOwnerPixels = (Set<Long>) warManager.cellsByColor.computeIfAbsent(newOwnerKey, new CollectionFactory(7));
            Map<Integer, float[]> center = warManager.centroids;

            // previous centre of mass of the new owner, weighted by its tile count
            float[] oldPC = center.get(newOwnerKey);
            // The tile count is read only when a previous centroid exists; otherwise the new
            // centroid comes from the transferred tiles alone.
            CellInfo oldInfo = oldPC != null ? warManager.countries.get(newOwnerKey) : null;

            long sumX = 0, sumY = 0, count = 0;
            if (oldInfo != null) {
                count = oldInfo.pixels;
                // Worked weighting: a centroid of (10, 20) over 100 tiles gives sums of 1000 and
                // 2000; adding tile (30, 40) yields (1030/101, 2040/101) ≈ (10.2, 20.2).
                sumX = (long) (oldPC[0] * (float) count);
                sumY = (long) (oldPC[1] * (float) count);
            }
            int minCX = Integer.MAX_VALUE, minCY = Integer.MAX_VALUE, maxCX = 0, maxCY = 0;

            // PHASE 1: Re-paint pixels
            for (long coord : pixelList) {
                // Example: coord (5L << 32) | 7 unpacks to tx 5 and ty 7.
                int tx = (int) (coord >> 32);
                int ty = (int) (coord & 0xFFFFFFFFL);

                // Tiles no longer owned by the old key are skipped, so they change neither the
                // grids nor the centroid sums.
                if (warManager.ownerGrid2[ty][tx] == oldOwnerKey) {
                    warManager.ownerGrid2[ty][tx] = newOwnerKey;
                    warManager.baseGrid[ty][tx] = newOwnerKey;
                    warManager.strengths[ty][tx] = 0f;
                    warManager.claimGrid[ty][tx] = -1;
                    warManager.contested[ty][tx] = 0;
                    // Unless deltas are suppressed, each repainted tile is queued as a
                    // TerritoryDelta and counted.
                    if (!warManager.suppressDeltas) {
                        warManager.pendingDeltas.add(new WorldStateSnapshot.TerritoryDelta(tx, ty, newOwnerKey));
                        warManager.pendingDeltaCount.incrementAndGet();
                    }
                    newOwnerPixels.add(coord);

                    // Tiles are grouped into 64×64 chunks, so tx 130 falls in chunk column 2; the
                    // min/max chunk bounds set the area refreshed by xform.
                    int cx = tx / 64;
                    int cy = ty / 64;
                    if (cx < minCX)
                        minCX = cx;
                    if (cx > maxCX)
                        maxCX = cx;
                    if (cy < minCY)
                        minCY = cy;
                    if (cy > maxCY)
                        maxCY = cy;

                    sumX += tx;
                    sumY += ty;
                    count++;
                }
            }

            // PHASE 2: Refresh the touched chunks and the centroid
            ConcurrentLinkedDeque<Long> dirtyQueue = warManager.chunkQueue;
            // If no tile was repainted, the bounds still hold their starting values, so the
            // refresh and the centroid update are both skipped.
            if (count > 0) {
                warManager.xform(minCX, minCY, maxCX, maxCY, dirtyQueue);

                // Weighted mean of the previous centroid and the transferred pixels
                float centroidX = (float) sumX / count;
                float centroidY = (float) sumY / count;
                center.put(newOwnerKey, new float[] { centroidX, centroidY });
            }

            // Cleanup: this country no longer exists
            center.remove(oldOwnerKey);

            // PHASE 3: Updating statistics and state
            int transferredCount = pixelList.size();
            pixelsToTransfer.clear();

            CellInfo targetInfo = warManager.countries.get(oldOwnerKey);
            CellInfo sourceInfo = warManager.countries.get(newOwnerKey);
            if (targetInfo != null)
                targetInfo.pixels = Math.max(0, targetInfo.pixels - transferredCount);
            if (sourceInfo != null)
                sourceInfo.pixels += transferredCount;

            // Both keys are flagged as active and changed, so later processing revisits both the
            // winner and the emptied loser.
            warManager.activeCountries.add(newOwnerKey);
            warManager.activeCountries.add(oldOwnerKey);
            warManager.changedColors.add(newOwnerKey);
            warManager.changedColors.add(oldOwnerKey);

            // Requesting a neighbour cache rebuild
            warManager.scheduleNeighborCacheBuild();

            // Clearing the border cells of the conquered country
            Set<Long> borderSet = (Set<Long>) warManager.borderCells.get(oldOwnerKey);
            if (borderSet != null) {
                ArrayList<Long> borderList = new ArrayList<>(borderSet);
                for (long coord : borderList) {
                    int tx = (int) (coord >> 32);
                    int ty = (int) (coord & 0xFFFFFFFFL);
                    warManager.setTileColor(tx, ty, -1);
                    // Chunk keys are packed like tile coordinates, with chunk x in the high 32
                    // bits and chunk y in the low 32 bits; tile (130, 70) queues chunk (2, 1).
                    dirtyQueue.add((((long) (tx / 64)) << 32) | ((ty / 64) & 0xFFFFFFFFL));
                }
            }

            // Cleaning up active fronts and waves belonging to the conquered country
            Iterables.removeMatchingEffects(warManager.effects, new CountryEvent(oldOwnerKey, 0));
            Iterables.removeMatchingWaves(warManager.waves, new CountryEvent(oldOwnerKey, 1));

            // Marking for rendering
            warManager.dirtyColors.add(newOwnerKey);
            warManager.dirtyColors.add(oldOwnerKey);
            warManager.markOwnerDirty(newOwnerKey);
            warManager.markOwnerDirty(oldOwnerKey);
        }

        // Releasing the conquered country from puppet status and its alliance
        CellInfo annexedInfo = warManager.countries.get(oldOwnerKey);
        if (annexedInfo != null) {
            Country annexed = GameManager.getInstance().countries.get(annexedInfo.key);
            if (annexed != null) {
                annexed.setPuppet(false, null);
                annexed.isAlly = false;
                annexed.allyOfCountryName = null;
                // Countries led by the annexed country also lose their ally status, which
                // dissolves any alliance it headed.
                for (Country other : GameManager.getInstance().countries.values()) {
                    if (other != annexed && other.isAlly()
                            && annexedInfo.key.equals(other.getAllianceLeaderName())) {
                        other.setAlly(false);
                        other.setAllyOfCountryName(null);
                    }
                }
            }
        }
    }

    /**
     * Finds an RGB key by country name.
     */
    private int getColorKey(WarManager warManager, String countryName) {
        // Scans every template in turn; the first one whose key equals the name wins, and -1 means
        // no match was found.
        for (Map.Entry<Integer, CountryTemplate> entry : warManager.countries.entrySet()) {
            if (entry.getValue().key.equals(countryName))
                return entry.getKey();
        }
        return -1;
    }
}
