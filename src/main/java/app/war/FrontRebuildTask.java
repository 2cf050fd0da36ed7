/*
 * Rebuilds the army orders along each warring pair's front in the background and publishes them
 * through a runnable posted to ScenarioHost.log. For each pair it gathers the cells of each side
 * that touch the other, clusters them with WarManager.clusterRegions, splits the clusters into
 * ArmyOrders aimed at the enemy centroid, and keeps existing naval invasions. The posted runnable
 * swaps these lists into the matching war entries. It copies type and strength from the nearest
 * previous order and then removes orders matched by EmptyListPredicate. war.rebuilding is cleared
 * at the end of that runnable, or directly on cancel or failure.
 */
package app.war;

import app.core.ScenarioHost;
import app.util.MathUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Async front rebuild (incremental scan — no O(w*h) full scan).
 * <p>
 * Only checks cells owned by each country on the border with the other.
 * Each cluster of border cells is split into orders of about 100 cells.
 */
public final class FrontRebuildTask implements Runnable {
    public final WarManager war;
    /**
     * Each element is read as an int[] whose first two entries are the two color ids of one pair.
     */
    public final ArrayList pairs;
    /**
     * Holds previous order lists keyed by packCoords. It is read for naval invasions during the
     * scan and again for the nearest-order copy in the posted runnable.
     */
    public final HashMap existingFronts;

    public FrontRebuildTask(WarManager war, ArrayList pairs, HashMap existingFronts) {
        this.war = war;
        this.pairs = pairs;
        this.existingFronts = existingFronts;
    }

    @Override
    public void run() {
        // On cancel no runnable is posted, so the rebuilding flag has to be cleared here.
        if (war.cancelled) {
            war.rebuilding = false;
            return;
        }
        try {
            HashMap results = new HashMap();
            for (int[] pair : (ArrayList<int[]>) pairs) {
                int a = pair[0];
                int b = pair[1];
                // The posted runnable repeats this packCoords call with warEntry.from.id and
                // warEntry.to.id, which is how each result list is matched to its war.
                long key = WarManager.packCoords(a, b);

                // Collect the cells of each side that border the other (from cellsByColor)
                ArrayList cellsA = new ArrayList();
                ArrayList cellsB = new ArrayList();

                try {
                    for (Long cellObj : (Set<Long>) war.cellsByColor.getOrDefault(a, Collections.emptySet())) {
                        long packed = cellObj.longValue();
                        // A cell is packed with x in the high 32 bits and y in the low 32 bits.
                        // For example, (5L << 32) | 7 unpacks to x 5, y 7.
                        int px = (int) (packed >> 32);
                        int py = (int) (packed & 0xFFFFFFFFL);
                        // A stored cell outside the current width and height is skipped before
                        // isAdjacentTo sees it.
                        if (px >= 0 && px < war.width && py >= 0 && py < war.height) {
                            if (war.isAdjacentTo(px, py, b)) {
                                cellsA.add(new int[] { px, py });
                            }
                        }
                    }

                    for (Long cellObj : (Set<Long>) war.cellsByColor.getOrDefault(b, Collections.emptySet())) {
                        long packed = cellObj.longValue();
                        int px = (int) (packed >> 32);
                        int py = (int) (packed & 0xFFFFFFFFL);
                        if (px >= 0 && px < war.width && py >= 0 && py < war.height) {
                            if (war.isAdjacentTo(px, py, a)) {
                                cellsB.add(new int[] { px, py });
                            }
                        }
                    }
                } catch (Exception regionFault) {
                    ScenarioHost.log.error("WarManager",
                            "Front rebuild pixel scan failed: " + regionFault.getMessage());
                    // A failed scan only skips this pair. The pair gets no entry in results, so
                    // the posted runnable leaves that war's existing orders in place.
                    continue;
                }

                // Cluster frontier cells into separate front groups
                ArrayList<List<int[]>> clustersA = WarManager.clusterRegions(cellsA);
                ArrayList<List<int[]>> clustersB = WarManager.clusterRegions(cellsB);

                // Centroid for each country (target)
                float[] centroidA = (float[]) war.centroids.getOrDefault(a,
                        new float[] { war.width / 2.0f, war.height / 2.0f });
                float[] centroidB = (float[]) war.centroids.getOrDefault(b,
                        new float[] { war.width / 2.0f, war.height / 2.0f });

                ArrayList faNew = new ArrayList();

                // Split each cluster into orders of about 100 cells
                int macIdx = 0;
                // Successive chunks cycle through PUSH, THRUST and ENCIRCLE. The counter runs
                // across all clusters of one side and restarts at zero for the other side.
                ArmyOrder.OrderType[] types = {
                        ArmyOrder.OrderType.PUSH,
                        ArmyOrder.OrderType.THRUST,
                        ArmyOrder.OrderType.ENCIRCLE
                };
                for (List<int[]> cluster : clustersA) {
                    if (cluster.size() >= 1) {
                        // A cluster is cut into size/100 parts, at least one, and the last part
                        // takes the remainder. For 250 cells that gives 2 parts of 125 each (0-125
                        // and 125-250). For 199 cells it gives a single order of 199, and for 40
                        // cells a single order of 40.
                        int parts = Math.max(1, cluster.size() / 100);
                        int chunkSize = cluster.size() / parts;
                        for (int p = 0; p < parts; p++) {
                            int start = p * chunkSize;
                            int end = (p == parts - 1) ? cluster.size() : start + chunkSize;
                            ArmyOrder.OrderType type = types[macIdx % 3];
                            macIdx++;
                            ArmyOrder ma = new ArmyOrder(a, b, type);
                            for (int i = start; i < end; i++) {
                                int[] cell = cluster.get(i);
                                ma.add(cell[0], cell[1]);
                            }
                            ma.seal();
                            // Orders owned by a are aimed at b's centroid. The loop below mirrors
                            // this with owner and target swapped.
                            ma.setTarget(centroidB[0], centroidB[1]);
                            faNew.add(ma);
                        }
                    }
                }

                macIdx = 0;
                for (List<int[]> cluster : clustersB) {
                    if (cluster.size() >= 1) {
                        int parts = Math.max(1, cluster.size() / 100);
                        int chunkSize = cluster.size() / parts;
                        for (int p = 0; p < parts; p++) {
                            int start = p * chunkSize;
                            int end = (p == parts - 1) ? cluster.size() : start + chunkSize;
                            ArmyOrder.OrderType type = types[macIdx % 3];
                            macIdx++;
                            ArmyOrder mb = new ArmyOrder(b, a, type);
                            for (int i = start; i < end; i++) {
                                int[] cell = cluster.get(i);
                                mb.add(cell[0], cell[1]);
                            }
                            mb.seal();
                            mb.setTarget(centroidA[0], centroidA[1]);
                            faNew.add(mb);
                        }
                    }
                }

                // Preserve naval invasions from existing fronts
                List naval = (List) existingFronts.get(key);
                if (naval != null) {
                    for (ArmyOrder mo : (List<ArmyOrder>) naval) {
                        if (mo.type == ArmyOrder.OrderType.NAVAL_INVASION) {
                            faNew.add(mo);
                        }
                    }
                }
                results.put(key, faNew);
            }

            // Apply on main thread
            ScenarioHost.log.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // A war entry whose enabled flag is set is skipped and keeps its current
                    // events.
                    for (WarManager.War warEntry : (ArrayList<WarManager.War>) war.wars) {
                        if (warEntry.enabled)
                            continue;
                        long key = WarManager.packCoords(warEntry.from.id, warEntry.to.id);
                        List faNew = (List) results.get(key);
                        if (faNew == null)
                            continue;

                        // With no previous list, no order finds a nearest match, and each keeps
                        // the round-robin type it was given.
                        List existing = (List) existingFronts.getOrDefault(key, Collections.emptyList());
                        warEntry.events.clear();
                        warEntry.events.addAll(faNew);

                        // Copy type and strength from the nearest existing order
                        for (ArmyOrder mo : (ArrayList<ArmyOrder>) warEntry.events) {
                            // The nearest order is found by squared distance among previous orders
                            // with the same owner and target. For example, candidates at squared
                            // distances 4 and 25 give the one at 4.
                            ArmyOrder best = null;
                            float bestDist = Float.MAX_VALUE;
                            for (ArmyOrder ex : (List<ArmyOrder>) existing) {
                                if (ex.ownerId == mo.ownerId && ex.targetId == mo.targetId) {
                                    float dx = ex.x - mo.x;
                                    float dy = ex.y - mo.y;
                                    float dist = dx * dx + dy * dy;
                                    if (dist < bestDist) {
                                        bestDist = dist;
                                        best = ex;
                                    }
                                }
                            }
                            if (best != null) {
                                mo.type = best.type;
                                mo.strength = best.strength;
                            }
                        }

                        // This removal runs only after type and strength have been copied onto
                        // every new order.
                        RemoveUtils.removeMatchingN(warEntry.events, new EmptyListPredicate());
                    }

                    // The flag is cleared only once every war entry has been updated, inside the
                    // same posted runnable.
                    war.rebuilding = false;
                }
            });
        } catch (Exception e) {
            MathUtil.logError(e, new StringBuilder("Background front rebuild failed: "), ScenarioHost.log, "WarManager");
            // An exception outside the per-pair scan ends the task before anything is posted, so
            // the flag is cleared here.
            war.rebuilding = false;
        }
    }
}
