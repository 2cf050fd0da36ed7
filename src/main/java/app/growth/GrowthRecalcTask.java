/*
 * Runs GrowthMapManager.computeGrowthModifiers as a Runnable and hands the result to the main
 * thread through the application's postRunnable, where each modifier is applied to the matching
 * Country. The manager's recalculating flag is cleared on every exit path: in the posted runnable,
 * when the manager is already disposed, or after an exception. disposed is checked before posting
 * and again when the posted code runs, since dispose can happen in between.
 */
package app.growth;

import app.core.ScenarioHost;

import game.country.Country;
import game.country.CapturedSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class GrowthRecalcTask implements Runnable {
	public final GrowthMapManager manager;
	public final HashMap values;
	public final int[][] grid;
	public final HashSet dirty;
	public final CapturedSet owner;

	public GrowthRecalcTask(GrowthMapManager manager, HashMap values, int[][] grid, HashSet dirty, CapturedSet owner) {
		this.manager = manager;
		this.values = values;
		this.grid = grid;
		this.dirty = dirty;
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			long l = System.currentTimeMillis();
			HashMap modifiers = this.manager.computeGrowthModifiers(this.values, grid, dirty);
			long dt = System.currentTimeMillis() - l;
			// Only runs that take more than 5 ms are logged.
			if (dt > 5) {
				StringBuilder sb = new StringBuilder("Async growth recalc done in ");
				sb.append(dt);
				sb.append("ms");
				sb.append(dirty != null ? " (dirty: " + dirty.size() + " countries)" : " (full)");
				ScenarioHost.log.log("GrowthMapManager", sb.toString());
			}
			if (!this.manager.disposed) {
				// Apply the results on the main thread
				ScenarioHost.log.postRunnable(new Runnable() {
					@Override
					public final void run() {
						manager.recalculating = false;
						if (!manager.disposed) {
							CapturedSet cs = owner;
							HashMap map = modifiers;
							Iterator iterator = ((Set) map.entrySet()).iterator();
							while (iterator.hasNext()) {
								Map.Entry entry = (Map.Entry) iterator.next();
								// Modifiers are keyed by template key, and keys with no country in
								// owner's map are skipped.
								Country country = (Country) cs.owner.countries.get(entry.getKey());
								if (country != null) {
									country.setGrowthModifier(((Float) entry.getValue()).floatValue());
								}
							}
							com.badlogic.gdx.backends.android.AndroidApplication gameLog = ScenarioHost.log;
							StringBuilder sb2 = new StringBuilder("Recalculated growth modifiers for ");
							sb2.append(map.size());
							sb2.append(" countries");
							// The dirty count here comes from owner's set, not from the dirty
							// field used for the computation.
							sb2.append(cs.set != null ? " (dirty: " + cs.set.size() + ")" : " (full)");
							gameLog.log("GameManager", sb2.toString());
						}

					}
				});
			} else {
				this.manager.recalculating = false;
			}
		} catch (Exception e) {
			com.badlogic.gdx.backends.android.AndroidApplication gameLog = ScenarioHost.log;
			StringBuilder sb2 = new StringBuilder("Async growth computation failed: ");
			sb2.append(e.getMessage());
			gameLog.error("GrowthMapManager", sb2.toString());
			this.manager.recalculating = false;
		}
	}
}
