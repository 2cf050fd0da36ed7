package app.war;

import core.AppContext;
import diag.ErrorLog;
import game.country.Country;
import game.country.GameManager;
import game.country.PathAgent;
import map.MapData;
import math.MathUtil;
import app.util.CellBuffer;
import app.util.KeyedSet;
import app.util.PolygonRebuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class WarManager {
	// ── Inner types ─────────────────────────────────────

	public static final class Capture {
		public int cursor = 0;
		public final CellBuffer node;
		public final int fromId, column;
		public Capture(CellBuffer n, int f, int c) { node = n;
			fromId = f;
			column = c; }
	}

	public final ArrayList<War> wars = new ArrayList<>();
	public final KeyedSet<War> warIndex = new KeyedSet<>();
	public int selected = -1;
	public final HashSet<Integer> humanColors = new HashSet<>();

	public volatile boolean paused = false;

	public boolean suppressDeltas = false;

	public float accumulatedTime = 0;
	public final Set<Integer> dirtyColors = ConcurrentHashMap.newKeySet();

	// ── Executor ───────────────────────────────────────────────────────────
	public final ExecutorService executor;
	public volatile boolean cancelled;

	// ── Shared frontier ─────────────────────────────────────
	public Terrain cells;
	public float[][] strengths;
	public int[][] claimGrid, ownerGrid, waterOwner, landMask;
	public MapData mapData;
	public int width, height;
	public int tickCount;
	public int generation;

	// ── Country metadata (host only) ──────────────────
	public HashMap countries;

	// ── War peripherals ───────────────────────────────────────
	public final ArrayList<CombatModifier> waves;
	public final ArrayList<CombatModifier> cells2;
	public final HashSet<Long> blockedColors;
	public final ArrayList<PathAgent> effects;   // Path agents (effects)
	public float aiTimer;
	public float battleTimer;
	public float chunkRefreshTimer;
	public float logTimer;
	public int pendingAiRequests, captureCount;
	public float alpha, elapsed, combatTick;
	private static final float COMBAT_TICK = 0.1f; // Fixed 10Hz combat rate
	public float animTime;

	// ── Accumulation buffers ──────────────────────────────────────────────
	public final HashMap lastSignifPrint;
	public final HashMap baselineStrength;

	public volatile boolean busy, battleRunning, rebuilding; // background tick / async task guards

	public final CellBuffer buffer;
	public final PolygonRebuilder random;
	public final AtomicInteger deltaCount;

	// ── Full-country view ─────────────────────────────────
	public boolean animating;
	public final Set<Integer> changedColors;
	public final Set<Integer> changedNations;
	public final Set<Long> chunkChanges;
	public final ConcurrentLinkedDeque<Long> chunkQueue;
	public final Set<Long> dirtyChunks;

	public final CopyOnWriteArrayList armies;
	public final CopyOnWriteArrayList<Launcher> launchers;
	public final CopyOnWriteArrayList<Cannon> cannons;

	// ── Pending captures ────────────────────────────────────────────────
	public final ConcurrentLinkedQueue<Capture> encirclementQueue;

	public boolean dirty;

	// ── ThreadLocals ──────────────────────────────────────────────────
	public static final ThreadLocal<int[][]> INT_GRID_LOCAL =
			new ThreadLocal<int[][]>() {
				@Override public final int[][] initialValue() { return null; }
			};
	public static final ThreadLocal<Integer> ONE_LOCAL =
			new ThreadLocal<Integer>() {
				@Override public final Integer initialValue() { return 1; }
			};

	public final void update(float dt) {
		if (cancelled) return;
		alpha += dt;
		// Reset the rebuilder before re-adding the cells of pending captures
		if (random.count != 0) {
			random.count = 0;
			Arrays.fill(random.marks, 0);
			random.built = false;
		}
		if (!encirclementQueue.isEmpty()) {
			for (Capture ec : encirclementQueue) {
				CellBuffer nl = ec.node;
				for (int i = ec.cursor; i < nl.size; i++)
					random.add(nl.get(i));
			}
		}

		boolean changed = false;
		// The loop walks backwards so that remove(i) does not skip the next war.
		for (int i = wars.size() - 1; i >= 0; i--) {
			War war = wars.get(i);
			if (war.visible) {
				war.alpha += dt;
				if (war.scale >= 0) war.scale -= dt;
			}
			// A scale of -1 means the war never expires. When a war is removed, its warIndex
			// entry, keyed by the from/to pair, is removed too so the two stay consistent.
			if (war.enabled && war.scale != -1 && war.scale <= 0) {
				warIndex.remove(packCoords(war.from.id, war.to.id));
				wars.remove(i);
			} else if (!war.enabled) {
				if (changed || (selected != -1 &&
						(war.from.id == selected || war.to.id == selected)))
					changed = true;
			}
		}
		// Dirty is only rewritten while a country is selected. It becomes true when a disabled war
		// involves the selected id.
		if (selected != -1) dirty = changed;

		// Drain chunkQueue into chunkChanges
		ConcurrentLinkedDeque<Long> cq = chunkQueue;
		if (!cq.isEmpty()) {
			int drained = 0;
			// At most 40 chunk keys are moved per update to bound frame work. The rest wait for
			// later frames.
			while (drained < 40 && !cq.isEmpty()) {
				Long key = cq.poll();
				if (key != null) { chunkChanges.add(key); drained++; }
			}
		}
		animTime += dt;
		// Every 5 s this rechecks whether any country holds nuclear weapons. On an exception,
		// animating stays false.
		if (animTime >= 5f) {
			animTime = 0;
			animating = false;
			try {
				ConcurrentHashMap countryMap = GameManager.getInstance().countries;
				if (countryMap != null) {
					for (Object o : countryMap.values()) {
						Country cd = (Country)o;
						if (cd != null && cd.nuclearWeapons > 0) { animating = true; break; }
					}
				}
			} catch (Exception ignored) {}
		}

		processEncirclement();

		// ── Local visual simulation (suppressDeltas == true) ──
		if (suppressDeltas) {
			combatTick += dt;
			// The modulo keeps the leftover time so the 10 Hz cadence does not drift. At most one
			// combat tick runs per update, however large dt is.
			if (combatTick >= 0.1f && !busy) {
				combatTick %= 0.1f;
				if (!wars.isEmpty()) {
					// Pairs of wars that are active, visible or enabled are rebuilt every tick.
					// Waves of those pairs stay in the list but apply no effect.
					blockedColors.clear();
					for (War war : wars) {
						if (war.active || war.visible || war.enabled) {
							int fId = war.from.id;
							int tId = war.to.id;
							blockedColors.add(packCoords(fId, tId));
						}
					}

					cells2.clear();

					for (CombatModifier wave : waves) {
						if (!wave.isAlive()) {
							cells2.add(wave);
							continue;
						}
						int fId5 = wave.attackerId;
						int tId5 = wave.defenderId;
						if (blockedColors.contains(packCoords(fId5, tId5))) {
							continue; // Skip waves whose war pair is blocked
						}
						float r5 = wave.radius;
						int c = (int)Math.ceil(r5);
						int x0 = Math.max(0, wave.x - c);
						int x1 = Math.min(width - 1, wave.x + c);
						int y0 = Math.max(0, wave.y - c);
						int y1 = Math.min(height - 1, wave.y + c);
						float r5sq = r5 * r5;
						float b5sc = wave.strength;
						for (int y = y0; y <= y1; y++) {
							for (int x = x0; x <= x1; x++) {
								int t = waterOwner[y][x];
								float dx5 = x - wave.x, dy5 = y - wave.y;
								float d2;
								if ((d2 = dx5 * dx5 + dy5 * dy5) <= r5sq) {
									// Falloff: full strength at the centre, zero beyond the core radius
									float floll;
									// Falloff is quadratic inside the core radius and zero between
									// the core and the outer radius. With coreRadiusSq 16 and d2
									// 4, the factor is (1 - 0.25)^2 = 0.5625 times the wave
									// strength.
									if (d2 > wave.coreRadiusSq) floll = 0;
									else {
										float soll1 = 1.0f - d2 / wave.coreRadiusSq;
										floll = soll1 * (b5sc * soll1);
									}
									if (floll < 0.001f) continue;

									if (wave.onLand) {
										// ── LAND targets ──
										if (landMask[y][x] != 0) {
											int ow = ownerGrid[y][x];
											if (ow != fId5) {
												if (touchesOwner(x, y, fId5)) {
													float o = strengths[y][x];
													int cl = claimGrid[y][x];
													if (cl == fId5) {
														strengths[y][x] = Math.min(1.0f, o + floll * 0.1f * 5.0f);
													} else if (cl == -1) {
														claimGrid[y][x] = fId5;
														strengths[y][x] = Math.min(1.0f, floll * 0.1f * 5.0f);
													} else {
														// In a contested tile the attacker's gain first
														// wears down the other claim. When it crosses zero,
														// the claim flips and the overshoot becomes the new
														// strength. For example, 0.1 minus a gain of 0.3
														// flips to the attacker at 0.2.
														strengths[y][x] -= floll * 0.1f * 5.0f;
														if (strengths[y][x] <= 0) {
															claimGrid[y][x] = fId5;
															strengths[y][x] = Math.abs(strengths[y][x]);
														}
													}
													// A tile is only marked dirty when its strength
													// moves by more than 0.02, so small per-tick changes
													// do not trigger refreshes.
													if (Math.abs(strengths[y][x] - o) > 0.02f) {
														markTileDirty(x, y);
													}
												}
											} else if (ow == fId5 && claimGrid[y][x] == tId5) {
												float o = strengths[y][x];
												if (o > 0.01f) {
													// Fast drain of the enemy's claim
													strengths[y][x] = Math.max(0, o - floll * 0.1f * 15.0f);
													if (strengths[y][x] < 0.01f) {
														strengths[y][x] = 0;
														claimGrid[y][x] = -1;
													}
													if (Math.abs(strengths[y][x] - o) > 0.02f) {
														markTileDirty(x, y);
													}
												}
											}
										}
									} else {
										// ── WATER filling ──
										if (t == tId5) {
											// Enemy water target
											int claim = claimGrid[y][x];
											// Enemy water can only be entered from a tile the
											// attacker already claims or one that touches the
											// attacker's territory.
											if (claim != fId5 && !touchesOwner(x, y, fId5)) continue;
											float o = strengths[y][x];
											
											// The water rate is scaled by the map's speed factor,
											// and stays unscaled when no map data is loaded.
											float bMod = mapData != null ? mapData.speedFactor(x, y) : 1.0f;
											if (claim == fId5) {
												strengths[y][x] = Math.min(1.0f, strengths[y][x] + floll * 0.1f * 8.0f * bMod);
											} else if (claim == -1) {
												claimGrid[y][x] = fId5;
												strengths[y][x] = Math.min(1.0f, floll * 0.1f * 8.0f * bMod);
											} else {
												strengths[y][x] -= floll * 0.1f * 8.0f * bMod;
												if (strengths[y][x] <= 0) {
													claimGrid[y][x] = fId5;
													strengths[y][x] = Math.abs(strengths[y][x]);
												}
											}
											if (Math.abs(strengths[y][x] - o) > 0.02f) {
												markTileDirty(x, y);
											}
										} else if (t == fId5 && claimGrid[y][x] == tId5) {
											float o = strengths[y][x];
											if (o > 0.01f) {
												// Fast water drain
												strengths[y][x] = Math.max(0, o - floll * 0.1f * 15.0f);
												if (strengths[y][x] < 0.01f) {
													strengths[y][x] = 0;
													claimGrid[y][x] = -1;
												}
												if (Math.abs(strengths[y][x] - o) > 0.02f) {
													markTileDirty(x, y);
												}
											}
										}
									}
								}
							}
						}
					}
					// In-place compaction removes dead waves in one pass and keeps the survivors
					// in order.
					if (!cells2.isEmpty()) {
						for (CombatModifier wave : cells2) wave.removed = true;
						int w = 0;
						for (int w1 = 0; w1 < waves.size(); w1++) {
							if (!waves.get(w1).removed) {
								if (w != w1) waves.set(w, waves.get(w1));
								w++;
							}
						}
						while (waves.size() > w) waves.remove(waves.size() - 1);
					}

					// ── Natural decay of control in dirty chunks ──
					for (Long chunkKey : dirtyChunks) {
						// A chunk key packs the chunk column in the upper 32 bits and the chunk
						// row in the lower 32. Each chunk covers 64x64 tiles, so the key (2 << 32)
						// | 3 spans x 128..191 and y 192..255, clipped to the map edge.
						int ddX15 = (int) (chunkKey >> 32); // Upper 32 bits
						int ddY15 = (int) (chunkKey & 0xffffffffL); // Lower 32 bits
						int sx = ddX15 * 64, sy = ddY15 * 64;
						int ex5 = Math.min(sx + 64, width);
						int ey5 = Math.min(sy + 64, height);

						for (int y = sy; y < ey5; y++) {
							for (int x = sx; x < ex5; x++) {
								float s = strengths[y][x];
								// Each 0.1 s combat tick scales control by 0.985, and anything
								// under 0.01 becomes unclaimed. A tile at 0.5 drops below 0.01
								// after about 259 ticks, roughly 26 s. Tiles at or below 0.001 are
								// left untouched.
								if (s > 0.001f && (strengths[y][x] = s * 0.985f) < 0.01f) {
									strengths[y][x] = 0;
									claimGrid[y][x] = -1;
								}
							}
						}
					}
				}
			}
			// Here the result of advance is ignored and agents are never removed.
			for (PathAgent agent : effects) {
				agent.advance(dt, this, width, height);
			}

			// ── Dirty chunk change detection ──
			chunkRefreshTimer += dt;
			if (chunkRefreshTimer >= 0.3f) {
				chunkRefreshTimer = 0;
				refreshChunkStates();
			}

			// Periodic diagnostic logging
			int metricsSuppress = ScreenMetrics.stamp;
			logTimer += dt;
			if (logTimer >= 2.0f) {
				logTimer = 0;
				AppContext.log.m("WarManager", "[CLIENT] active wars: " + wars.size() + ", active waves: " + waves.size() + ", chunks with control: " + dirtyChunks.size());
			}
			return;
		}
		// ── Normal host-side simulation (suppressDeltas == false) ──
		int metricsStats8 = ScreenMetrics.stamp;
		long currentTime1 = System.nanoTime();
		for (int i2 = 0; i2 < wars.size(); i2++) {
			War war = wars.get(i2);
			if (war.enabled) continue;
			war.angle += dt;
			if (war.active) {
				int fId3 = war.from.id;
				int tId3 = war.to.id;
				ListPruner.pruneWaves(waves, new CountryChangeEvent(fId3, tId3, 2));
			} else {
				// Update army orders
				for (ArmyOrder event : war.events) {
					if (event.done) continue;
					if ((event.timer -= dt) > 0) continue;
					int engaged = event.units.size();
					float rng = MathUtil.random.nextFloat();
					// With 5 or more units the odds are PUSH 5%, THRUST 30%, ENCIRCLE 60% and
					// DEFEND 5%. With fewer units they are PUSH 5%, THRUST 35% and ENCIRCLE 60%.
					ArmyOrder.OrderType t = engaged >= 5 ?
							(rng < 0.05f ? ArmyOrder.OrderType.PUSH : rng < 0.35f ? ArmyOrder.OrderType.THRUST
									: rng < 0.95f ? ArmyOrder.OrderType.ENCIRCLE : ArmyOrder.OrderType.DEFEND)
							: (rng < 0.05f ? ArmyOrder.OrderType.PUSH : rng < 0.4f ? ArmyOrder.OrderType.THRUST : ArmyOrder.OrderType.ENCIRCLE);
					event.order = t;
					// The next order change comes 8 to 16 s later.
					event.timer = 12 + MathUtil.randomRange(-4.0f, 4.0f);
				}
				// Advance wave fronts only if not paused
				boolean peaceDeal = GameManager.getInstance() != null ? GameManager.getInstance().hostOnly : false;
				// The hostOnly flag stops front retargeting and wave generation for both sides.
				if (!war.from.passive && !peaceDeal) {
					retargetFront(war, war.from.id, true, dt);
					generateWaves(war, war.from.id, war.to.id, dt);
				}
				if (!war.to.passive && !peaceDeal) {
					retargetFront(war, war.to.id, false, dt);
					generateWaves(war, war.to.id, war.from.id, dt);
				}
			}
		}
		int metricsStats81 = ScreenMetrics.stamp;
		long metricsStart12 = System.nanoTime();
		// AI pipeline — runs on a fixed 2-second cycle
		aiTimer += dt;
		if (aiTimer >= 2.0f) {
			aiTimer = 0;
			// The background task gets copied pair and event lists, not the live war objects'
			// lists. Requests counted while a rebuild is running are cleared without starting a
			// task.
			if (pendingAiRequests > 0 && !rebuilding) {
				rebuilding = true;
				ArrayList<int[]> localWarPairs = new ArrayList<>();
				HashMap<Long, ArrayList<ArmyOrder>> localWarEvents = new HashMap<>();
				for (War war : wars) {
					if (war.enabled) continue;
					int rfId = war.from.id, rtId = war.to.id;
					localWarPairs.add(new int[]{rfId, rtId});
					localWarEvents.put(packCoords(rfId, rtId), new ArrayList<>(war.events));
				}
				executor.execute(new AiTask(this, localWarPairs, localWarEvents));
			}
			pendingAiRequests = 0;
		}
		// Battle simulation tick
		combatTick += dt;
		if (combatTick >= COMBAT_TICK && !busy) {
			combatTick %= COMBAT_TICK;
			captureCount = 0;
			tick();
		}

		// Diagnostic: Measure tick execution time
		int metricsStats144 = ScreenMetrics.stamp;
		long metricsTick = System.nanoTime();
		// Async battles
		battleTimer += dt;
		// Integer division sets the interval: 1 to 3 steps of 1.5 s. For example, 7 wars gives 7 /
		// 3 = 2, so the interval is 3.0 s.
		float battleInterval = Math.min(3, Math.max(1, wars.size() / 3)) * 1.5f;
		if (battleTimer >= battleInterval) {
			battleTimer = 0;
			// The battleRunning flag keeps battle tasks from overlapping. Only wars that are
			// neither enabled, active nor visible are sent.
			if (!battleRunning) {
				ArrayList<int[]> embedded = new ArrayList<>();
				for (War war : wars)
					if (!war.enabled && !war.active && !war.visible)
						embedded.add(new int[]{war.from.id, war.to.id});
				if (!embedded.isEmpty()) {
					battleRunning = true;
					executor.execute(new BattleTask(this, 0, embedded));
				}
			}
		}
		// Naval routes, interval scales with war count
		int navInterval = 30 + (wars.size() * 5);
		if (tickCount % navInterval == 0) {
			computeNavalRoutes();
		}
		{
			// Path agents tick
			Iterator<PathAgent> agentIt = effects.iterator();
			while (agentIt.hasNext()) {
				PathAgent agent = agentIt.next();
				if (!agent.advance(dt, this, width, height)) {
					agentIt.remove();
					continue;
				}
				// Agent reached its target: spawn a wave there
				int lX = (int) agent.x;
				int lY = (int) agent.y;
					int ht = getTileOwner(lX, lY);
				// An agent that arrives on a tile not owned by its target stays in the list and
				// advances again next update.
				if (ht == agent.targetId) {
					CellInfo attStats = (CellInfo) countries.get(agent.attackerId);
				float aSc = 1.0f; // scale
				float rSc = 1.0f; // range
				if (attStats != null) {
					Country attD = (Country) GameManager.getInstance().countries.get(attStats.tag);
					if (attD != null) {
						aSc = attD.getCombatPowerMultiplier();
						rSc = attD.getWaveRadiusMultiplier();
					}
				}
				// Scale is the power multiplier times 0.1288, and range is the radius multiplier
				// times 1.955. Both are divided by resistance / 10, floored at 0.5. Resistance 20
				// halves them, and resistance below 5 doubles them at most.
				float scale = aSc * 0.092f * 1.4f;
				float range = rSc * 1.955f;
				if (mapData != null) {
					float fm = mapData.tileAt(lX, lY).resistance / 10f;
					scale /= Math.max(0.5f, fm);
					range /= Math.max(0.5f, fm);
				}
				waves.add(new CombatModifier(lX, lY, agent.attackerId, agent.targetId, range, scale, 5.0f));
				agentIt.remove();
				}
			}
		}
		// Periodic recompute every 3 seconds
			if ((elapsed += dt) >= 3) {
			elapsed = 0;
			captureEncircled();
			ListPruner.pruneArmies(armies, new WarCallback(this, 0));
			WeaponPruner.pruneLaunchers(launchers, new WarCallback(this, 1));
			WeaponPruner.pruneCannons(cannons, new WarCallback(this, 2));
		}
		// Simple launcher timers
		for (int i2 = 0; i2 < launchers.size(); i2++) {
			Launcher l = launchers.get(i2);
			// One used launch is restored per 30 s, with leftover time carried over. An idle
			// launcher's timer stays at 0, so its next use waits a full 30 s.
			if (l.launchesUsed > 0) {
				l.reloadTimer += dt;
				if (l.reloadTimer >= 30f) {
					l.reloadTimer -= 30f;
					l.launchesUsed--;
				}
			} else {
				l.reloadTimer = 0;
			}
		}
		for (int i2 = 0; i2 < cannons.size(); i2++) {
			Cannon cnn = cannons.get(i2);
			if (cnn.reloadTimer > 0) {
				cnn.reloadTimer -= dt;
				if (cnn.reloadTimer < 0f) cnn.reloadTimer = 0f;
			}
		}

		// ── Dirty chunk change detection ──
		chunkRefreshTimer += dt;
		if (chunkRefreshTimer >= 0.3f) {
			chunkRefreshTimer = 0;
			refreshChunkStates();
		}

		// Diagnostic: Measure total update time
		int metricsStats233 = ScreenMetrics.stamp;
		long metricsEnd = System.nanoTime();
		long updateMs = (metricsEnd - currentTime1) / 1_000_000;
		long aiMs = (metricsStart12 - currentTime1) / 1_000_000;
		long battleMs = (metricsTick - metricsStart12) / 1_000_000;
		long moveMs = (metricsEnd - metricsTick) / 1_000_000;

		// Periodic diagnostic logging
		logTimer += dt;
		if (logTimer >= 2.0f) {
			logTimer = 0;
			Terrain front = cells;
			int frontSize;
			// The front's size is read while holding its monitor.
			synchronized (front) {
				frontSize = front.size;
			}
			AppContext.log.m("WarManager", "Active front: " + frontSize + ", waves: " + waves.size() + ", captures last tick: " + captureCount + ", deltas pending: " + deltaCount.get() + ", active wars: " + wars.size() + ", chunks: " + dirtyChunks.size() + " [HOST]");
		}
		if (updateMs >= 4) {
			AppContext.log.m("WarManager", "SLOW update: " + updateMs + "ms (AI=" + aiMs + "ms, battles=" + battleMs + "ms, rest=" + moveMs + "ms) waves=" + waves.size() + " chunks=" + dirtyChunks.size());
		}

		// ── Win condition / auto-peace ─────────────────
		if (busy) return;
		try {
			for (int i2 = 0; i2 < wars.size(); i2++) {
				War war = wars.get(i2);
				if (war.enabled || war.active) continue;
				// Areas are floored at 1 to avoid division by zero.
				int toReg = Math.max(1, war.to.area);
				int fromReg = Math.max(1, war.from.area);
				// Progress is the captured share of the defender minus the lost share of the
				// attacker. With 30 hits on area 50 and 10 misses on area 100, progress is 0.6 -
				// 0.1 = 0.5.
				float progress = (float) war.hitCounter.count / toReg
						- (float) war.missCounter.count / fromReg;
				war.speed = progress;
				war.focus = progress > 0;
				// Wars younger than 15 s, measured by angle, are never auto-resolved.
				if (war.angle < 15f) continue;

				// If either country is player-controlled, do NOT auto-resolve
				if (humanColors.contains(war.from.id) || humanColors.contains(war.to.id)) continue;
				// Require a 60% advantage to trigger auto-resolution
				if (progress >= 0.6f || progress <= -0.6f) {
					signPeace(war, 0);
					CellInfo winning = war.speed > 0 ? war.from : war.to;
					CellInfo losing = war.speed > 0 ? war.to : war.from;
					AppContext.log.m("WarManager", winning.tag + " WINS vs " + losing.tag);
				}
			}
			if ((accumulatedTime += dt) >= 2f) {
				accumulatedTime = 0;
				updateWars();
			}
		} catch (Exception e) {
			ErrorLog.report(e, new StringBuilder("Win condition / auto-peace check failed: "), AppContext.log, "WarManager");
		}
	}

	/**
	 * Returns a snapshot of all dirty nations since last drain, and resets the tracker.
	 */
	public final HashSet<Integer> drainEnds() {
		// The set is copied before clearing. Nations missing from countries keep their old
		// baseline.
		HashSet<Integer> dirty = new HashSet<>(changedNations);
		changedNations.clear();
		// Record the current values as the new baseline
		for (Integer nid : dirty) {
			CellInfo d = (CellInfo) countries.get(nid);
			if (d != null) baselineStrength.put(nid, d.strength);
		}
		return dirty;
	}

}
