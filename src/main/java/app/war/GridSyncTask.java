package app.war;

import app.core.ScenarioHost;
import java.util.HashMap;

// Copies deferred owner-grid colours into the base grid in the background, skipping cells
// whose colour takes part in a running war, and queues the affected chunks for redraw.
public final class GridSyncTask implements Runnable {

	/**
	 * Owner grid whose deferred colours are copied into baseGrid; its wars also decide which cells
	 * are skipped.
	 */
	public final WarManager grid;
	/**
	 * Only the values are read: each must be a Set of Long cell keys.
	 */
	public final HashMap chunkQueues;
	/**
	 * War colours in this set do not block a cell from being copied.
	 */
	public final java.util.HashSet excludedColors;

	public GridSyncTask(WarManager cto, HashMap htm, java.util.HashSet hs) {
		grid = cto;
		chunkQueues = htm;
		excludedColors = hs;
	}

	@Override
	public final void run() {
		// A cancelled grid is left untouched and nothing is queued.
		if (grid.cancelled) return;
		java.util.HashSet activeWarColors = new java.util.HashSet();
		try {
			for (int i = 0; i < grid.wars.size(); ++i) {
				WarManager.War war = grid.wars.get(i);
				// Both sides' colours are collected for every non-null war whose enabled flag is
				// false. An exception stops the scan but keeps the colours found so far.
				if (war != null && !war.enabled) {
					activeWarColors.add(war.from.id);
					activeWarColors.add(war.to.id);
				}
			}
		} catch (Exception ex) {
			// ignored
		}
		java.util.HashSet baseDirtyChunks = new java.util.HashSet();
		java.util.Iterator it = chunkQueues.entrySet().iterator();
		while (it.hasNext()) {
			java.util.Set chunkSet = (java.util.Set) ((java.util.Map.Entry) it.next()).getValue();
			java.util.Iterator lIt = chunkSet.iterator();
			while (lIt.hasNext()) {
				java.lang.Long l = (java.lang.Long) lIt.next();
				// cell key: x in the high 32 bits, y in the low 32 bits
				int cx = (int) (l.longValue() >> 32);
				// The mask keeps only the low 32 bits, so y is read back exactly as packed.
				int cy = (int) (l.longValue() & 4294967295L);
				int oc = grid.baseGrid[cy][cx];
				int nc = grid.ownerGrid2[cy][cx];
				// With no collected war colours, every queued cell is copied.
				if (!activeWarColors.isEmpty()) {
					boolean isWarOld = activeWarColors.contains(oc);
					boolean isPermOld = isWarOld && !excludedColors.contains(oc);
					boolean isWarNew = activeWarColors.contains(nc);
					boolean isPermNew = isWarNew && !excludedColors.contains(nc);
					// A cell is skipped if its old or its new colour is a war colour that is not
					// excluded.
					if (isPermOld || isPermNew) continue;
				}
				grid.baseGrid[cy][cx] = nc;
				// Chunks are 64 cells square, e.g. cell (130, 70) falls in chunk (2, 1).
				int cxOut = cx / 64;
				int cyOut = cy / 64;
				// Chunk keys use the same x-high, y-low packing as cell keys. The set keeps one
				// entry per chunk, however many of its cells changed.
				baseDirtyChunks.add(java.lang.Long.valueOf(
					((long) cxOut << 32) | (cyOut & 4294967295L)));
			}
		}
		grid.chunkQueue.addAll(baseDirtyChunks);
		ScenarioHost.log.log("WarManager",
			"Deferred originalGrid sync applied (bg) for " + excludedColors.size() + " colors, " + baseDirtyChunks.size() + " chunks queued");
	}
}
