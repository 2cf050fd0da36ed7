/*
 * Runs the computer-controlled countries' turn. runAiTurn rebuilds the name-to-id map from the
 * WarManager, lists the countries that are neither bypassed nor the player, and walks that list,
 * spreading the work by list index. Countries whose index matches aiStartIndex modulo 30 get
 * budget targets, upgrades, income and production. Research and naval or air purchases run every
 * 10 ticks, and diplomacy, alliances and war declarations every 20. manageAlliances and
 * considerWars are called from the diplomacy step and read the same world, random and idByName
 * state, so idByName must be rebuilt before they run. War joins and declarations are queued with
 * Gdx.app.postRunnable rather than applied in place, while their relation penalties apply at once.
 */
package game.country;

import app.war.CountryTemplate;
import app.war.MapUtils;
import app.war.WarManager;
import app.util.MathUtil;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;

/**
 * Holds the per-turn AI state shared by runAiTurn, manageAlliances and considerWars: the world
 * reference, a running tick counter, the name-to-id map and one seeded random generator.
 */
public final class AiController {
	/**
	 * Optional link to the war and map state; when null, the id map stays empty, naval and air
	 * buying is skipped and considerWars returns early.
	 */
	public WarManager world;
	/**
	 * Grows by ticksSkipped on each turn; it offsets the 10- and 20-tick schedules and gates war
	 * declarations once it passes 45.
	 */
	public int tick = 0;

	/** Country name -> nation id for the current map, rebuilt every turn. */
	public final java.util.HashMap idByName = new java.util.HashMap();

	/**
	 * Reused list of the country names processed this turn. It is created unordered, which is safe
	 * because it is only cleared and appended to. Its order follows the HashMap iteration order,
	 * which decides which countries fall on which index schedule.
	 */
	public final Array<String> orderedNames = new Array<String>(false, 256);
	/**
	 * Fixed seed 42, so given the same sequence of calls the chance rolls repeat from run to run.
	 * The technology picks use Math.random instead and are not tied to this seed.
	 */
	public HapticRandom random = new HapticRandom(42L);

	/** Returns the nation id for the given country name, or -1 if not found. */
	public final int getCountryId(String name) {
		// Looks the name up in idByName, so this only resolves countries present in
		// world.countries as of the last runAiTurn.
		return (Integer) ResourceMaps.getAmountOrNegative(idByName, name);
	}

	public final void runAiTurn(java.util.HashMap countries, Country playerCountry, int aiDifficulty,
			java.util.HashSet bypassList, int ticksSkipped, int aiStartIndex) {
		// The tick is advanced before anything else, so every schedule check below already uses
		// the new value.
		tick += ticksSkipped;
		// Cleared first so that ids of nations no longer in world.countries do not linger from an
		// earlier turn.
		idByName.clear();
		if (world != null && world.countries != null) {
			for (java.util.Iterator<java.util.Map.Entry<Integer, CountryTemplate>> it = world.countries.entrySet()
					.iterator(); it.hasNext();) {
				java.util.Map.Entry<Integer, CountryTemplate> e = it.next();
				// Keyed by the template's key string, which is compared against Country names
				// throughout, so the two must match for any id lookup to succeed.
				idByName.put(e.getValue().key, e.getKey());
			}
		}
		Array<String> names = this.orderedNames;
		names.clear();

		for (java.util.Iterator it2 = countries.entrySet().iterator(); it2.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) it2.next();
			// Bypassed names are never processed here, but they still count in the tech statistics
			// and as diplomacy partners below.
			if (bypassList.contains(entry.getKey())) {
				continue;
			}
			if (playerCountry != null && ((String) entry.getKey()).equals(playerCountry.getName())) {
				continue;
			}
			names.add((String) entry.getKey());
		}

		// Average and highest number of researched technologies among countries
		int totalTechs = 0;
		int maxTechs = 0;
		int aliveNationsCount = 0;
		// Scans all countries, including bypassed ones and the player. A country with a null
		// researchedTechs list is left out of both the sum and the count, so it does not pull the
		// average down.
		for (java.util.Iterator<Country> it = countries.values().iterator(); it.hasNext();) {
			Country c = it.next();

			java.util.ArrayList
			 team = c.researchedTechs;
			if (team == null)
				continue;

			int tCount = team.size();
			totalTechs += tCount;
			if (tCount > maxTechs)
				maxTechs = tCount;
			aliveNationsCount++;
		}
		// For example, three counted countries with 4, 6 and 11 techs give an average of 7.0 and a
		// maximum of 11. With no counted countries the average is 0.
		float globalAverageTechs = aliveNationsCount > 0 ? (float) totalTechs / aliveNationsCount : 0f;

		// Passive income scales with the number of elapsed ticks
		int catchupMod = ticksSkipped * 30;

		for (int i = 0; i < names.size; i++) {
			Country country = (Country) countries.get(names.get(i));
			if (country == null) {
				continue;
			}
			if (country.getTerritorySize() <= 0) {
				continue;
			}
			// Only indices equal to aiStartIndex modulo 30 run this block. For instance, with
			// aiStartIndex 3 that means indices 3, 33, 63 and so on. A value outside 0..29 never
			// matches.
			if (i % 30 == aiStartIndex) {
				if (!country.isPlayerCountry()) {
					// Scales the upgrade buy chance further down.
					float varianceMult = GameManager.getInstance().aiIncomeScale;
					// Weighted army size: infantry count once, artillery times 10, tanks times 5,
					// aircraft times 2, ships times 200. For example, 100 infantry and 2 ships
					// give 500.
					long milStr = country.getInfantry() + (country.getArtillery() * 10L)
							+ (country.getTanks() * 5L) + (country.getAircraft() * 2L) + (country.getShips() * 200L);
					// Territory times 25 minus total casualties. When casualties exceed that, the
					// max with 1 below keeps the division from reaching zero or going negative.
					long neededCap = country.territorySize * 25L
							- country.totalCasualties;
					long divisor = Math.max(1L, neededCap);
					double ratio = (double) milStr / divisor;
					// For example, a strength of 5000 over a needed capacity of 2500 gives a ratio
					// of 2.0 and a base of 200. The caps below then bring it down.
					int baseCons = (int) Math.ceil(ratio * 100.0);
					if (country.activeEnemies.size > 0) {
						baseCons += 5;
						// The cast applies to 7.0F alone, so this is 7 + 10 = 17.
						int minCons = (int) 7.0F + 10;
						// The inner assignment stores max(base, 17), and the outer one then caps
						// it at 50. For example, a base of 205 ends at 50, and a base of 8 ends at
						// 17.
						country.targetConscription = Math.min(50,
								country.targetConscription = Math.max(baseCons, minCons));
						// Taxation drops in steps as exhaustion rises: above 0.8 gives 0, above
						// 0.5 gives 20, above 0.2 gives 40, otherwise 50.
						float war = country.getWarExhaustion();
						if (war > 0.8F) {
							country.targetTaxation = 0;
						} else if (war > 0.5F) {
							country.targetTaxation = 20;
						} else if (war > 0.2F) {
							country.targetTaxation = 40;
						} else {
							country.targetTaxation = 50;
						}
					} else {
						// A manpower pool above 5% of the population keeps the floor at 5.
						// Otherwise the target gets one extra point, and both cases are then
						// capped at 25.
						if (country.getManpower() > country.getTotalPopulation() * 0.05F) {
							country.targetConscription = Math.max(5, baseCons);
						} else {
							country.targetConscription = Math.max(5, baseCons + 1);
						}
						country.targetConscription = Math.min(25, country.targetConscription);
						if (country.getWarExhaustion() > 0.05F) {
							country.targetTaxation = 25;
						} else {
							country.targetTaxation = 50;
						}
					}

					// Science funding relative to the average and leading tech counts
					java.util.ArrayList
					 aiTechs = country.researchedTechs;
					int aiCount = aiTechs != null ? aiTechs.size() : 0;

					int baseScience = country.activeEnemies.size > 0 ? 10 : 30;
					int dependsInvested;

					// For example, with a peacetime base of 30, an average of 10 and 6 own techs,
					// the deficit of 4 adds 4 × 3.5 = 14, giving 44.
					if (aiCount < globalAverageTechs) {
						float deficit = globalAverageTechs - aiCount;
						dependsInvested = baseScience + (int)(deficit * 3.5f);
					} else if (aiCount >= maxTechs - 1) {
						dependsInvested = Math.max(15, baseScience - 10);
					} else {
						// This is the gap to the leading country. For example, 9 techs against a
						// maximum of 12 adds (int)(3 × 1.5) = 4 to the base.
						float lead = maxTechs - aiCount;
						dependsInvested = baseScience + (int)(lead * 1.5f);
					}

					// Cap research when gold is low
					if (country.getGold() < 300) {
						dependsInvested = Math.min(dependsInvested, 5);
					} else if (country.getGold() < 1000) {
						dependsInvested = Math.min(dependsInvested, 15);
					}

					country.targetScienceFunding = country.activeEnemies.size > 0
							? Math.max(5, Math.min(45, dependsInvested)) // Cap at 45% during war
							: Math.max(15, Math.min(75, dependsInvested)); // Up to 75% in peace

					// Military spending
					long grossEconomy = country.getLastGrossGold();
					long dailyArmyCost = (long) country.getArmyMaintenanceCost();
					if (country.activeEnemies.size > 0) {
						// Calculate current holdings
						long currentStr = country.getInfantry() + (country.getArtillery() * 10L)
								+ (country.getTanks() * 5L) + (country.getAircraft() * 2L)
								+ (country.getShips() * 200L);

						// Track the strongest army and the territory size since the war started
						if (country.peakMilitaryStrength <= 0) {
							// Both war markers are seeded on the first war turn after they were
							// reset in peace, and never below 1, so the divisions below stay
							// defined.
							country.peakMilitaryStrength = Math.max(1, currentStr);
						}
						if (country.warStartTerritorySize <= 0) {
							country.warStartTerritorySize = Math.max(1, country.territorySize);
						}
						country.peakMilitaryStrength = Math.max(country.peakMilitaryStrength, currentStr);
						// For example, a peak of 1000 with 700 now gives 0.3.
						float attritionFactor = 1.0f - ((float) currentStr / country.peakMilitaryStrength);

						// Share of territory lost since the war started
						float territoryFactor = country.warStartTerritorySize > 0
								? Math.max(0.0f, 1.0f - ((float) country.territorySize / country.warStartTerritorySize))
								: 0.0f;

						// Combine combat losses and weighted territorial losses, clamped to 0..1
						attritionFactor = Math.max(0.0f, Math.min(1.0f, Math.max(attritionFactor, territoryFactor * 0.8f)));

						float combinedEnemyPower = 0;
						// Enemy names missing from the map add nothing. With no own strength the
						// ratio falls back to 1.0, which skips the two power-based branches below.
						for (ObjectSet.ObjectSetIterator<String> it3 = country.activeEnemies.iterator(); it3.hasNext();) {
							Object nObj = countries.get((String) it3.next());
							if (nObj != null) {
								Country c = (Country) nObj;
								combinedEnemyPower += (float) c.calculateTotalStrength();
							}
						}
						float myPower = country.calculateTotalStrength();
						float totalPowerRatio = myPower > 0 ? (combinedEnemyPower / myPower) : 1.0f;

						// Spending rises with enemy power and losses
						int dynamicBase;
						// The first two branches need both a weak enemy and low losses. After that
						// only attrition decides. For example, 0.3 attrition lands on 75 + 0 = 75,
						// and 0.45 gives 75 + (int)(0.5 × 15) = 82.
						if (totalPowerRatio < 0.2f && attritionFactor < 0.1f) {
							dynamicBase = 35; // Winning comfortably
						} else if (totalPowerRatio < 0.5f && attritionFactor < 0.15f) {
							dynamicBase = 50;
						} else if (attritionFactor < 0.1f) {
							dynamicBase = 60;
						} else if (attritionFactor < 0.3f) {
							dynamicBase = 60 + (int)((attritionFactor - 0.1f) / 0.2f * 15f); // 60 to 75
						} else if (attritionFactor < 0.6f) {
							dynamicBase = 75 + (int)((attritionFactor - 0.3f) / 0.3f * 15f); // 75 to 90
						} else {
							dynamicBase = 100;
						}
						country.targetMilitarySpending = Math.min(100, dynamicBase);
					} else {
						// Peace resets the war tracking; spending follows the upkeep share of gross income
						country.peakMilitaryStrength = 0;
						country.warStartTerritorySize = 0;
						// Army upkeep as a share of the last gross gold. For example, 400 upkeep
						// on 1000 gross is 0.4, which sets spending to 20. A non-positive gross
						// counts as 0.
						float fiscalRatio = grossEconomy > 0 ? ((float) dailyArmyCost / (float) grossEconomy)
								: 0.0f;

						if (fiscalRatio > 0.35f) {
							country.targetMilitarySpending = 20;
						} else if (fiscalRatio > 0.25f) {
							country.targetMilitarySpending = 25;
						} else {
							// The cast applies to 7.0f alone, so this is 32.
							country.targetMilitarySpending = (int) 7.0f + 25;
						}
					}
					// This ends up as 15 on every branch here. Only difficulty 4 with more than
					// 10000 gold raises it, to 30.
					int upgradeTries;
					if (country.nuclearReactorLevel > 0) {
						if (country.activeEnemies.size > 0) {
							float currentStrength = country.getInfantry() + (country.getArtillery() * 10L)
									+ (country.getTanks() * 5L) + (country.getAircraft() * 2L)
									+ (country.getShips() * 200L);
							// Uses the peak already raised above in this same war branch, so panic
							// is the share of that peak that has been lost.
							float invadedBase = country.peakMilitaryStrength;
							float panic = Math.max(0.0f,
									Math.min(1.0f, invadedBase > 0 ? 1.0f - (currentStrength / invadedBase) : 0.0f));

							if (panic < 0.1f) {
								country.targetNuclearSpending = 40;
							} else if (panic < 0.3f) {
								// For example, a panic of 0.2 gives (0.1 / 0.2) × 30 + 40 = 55. A
								// panic of 1.0 reaches 95.
								country.targetNuclearSpending = (int) (((panic - 0.1f) / 0.2f) * 30f) + 40; // 40 to 70
							} else {
								country.targetNuclearSpending = (int) (((panic - 0.3f) / 0.7f) * 25f) + 70; // 70 to 95
							}
							country.targetNuclearSpending = Math.min(95, country.targetNuclearSpending);
							upgradeTries = 15;
						} else {
							if (country.nuclearWeapons > 50) {
								upgradeTries = 15;
								// The casts make these 3 + 15 = 18 with more than 50 weapons, and
								// 7 + 20 = 27 otherwise.
								country.targetNuclearSpending = (int) 3.5f + 15;
							} else {
								upgradeTries = 15;
								country.targetNuclearSpending = (int) 7.0f + 20;
							}
						}
					} else {
						upgradeTries = 15;
						country.targetNuclearSpending = 0;
					}
					// AI upgrades
					float buyChance = MathUtil.economyMultiplier(aiDifficulty) * 0.65f * varianceMult;
					if (aiDifficulty != 4) {
						// One attempt per 5000 gold plus one, up to 10. For example, 12000 gold
						// allows 3. The loop stops at the first failed roll or failed purchase.
						int maxSpend = Math.min(10, (int)(country.getGold() / 5000) + 1);
						
						for (int i2 = 0; i2 < maxSpend; i2++) {
							if (random.chance(buyChance)) {
								// Each successful roll then splits between a military and an
								// economy upgrade, and only a purchase that succeeds raises the
								// matching AI level.
								boolean buyMil = random.chance(0.68f); // 68% military, 32% economy
								if (country.tryBuyUpgrade(buyMil)) {
									if (buyMil) country.incrementAiMilitaryLevel();
									else country.incrementAiEconomyLevel();
								} else break;
							} else break;
						}
					} else {
						// Difficulty 4 tries more upgrades when it has surplus gold
						if (country.getGold() > 10000) {
							upgradeTries = 30;
						}
						// Unlike the loop above, a failed chance roll only skips that attempt.
						// Only a failed purchase ends the loop.
						for (int i2 = 0; i2 < upgradeTries; i2++) {
							if (random.chance(buyChance)) {
								boolean buyMil = random.chance(0.68f);
								if (country.tryBuyUpgrade(buyMil)) {
									if (buyMil) country.incrementAiMilitaryLevel();
									else country.incrementAiEconomyLevel();
								} else break;
							}
						}
					}

					// Passive gold and resource income for AI countries
					float baseClicks = MathUtil.economyMultiplier(aiDifficulty) * 5.0f * catchupMod;

					// Click power, multiplied by the epoch speed while it is active
					long simulatedAiClickPower = (long) (country.getClickGoldPower() * (EpochState.getInstance().active ? EpochState.getInstance().speedMultiplier : 1.0f));

					// Click power times worker efficiency, truncated to a whole number.
					long basePassiveAiClicks = (long) (simulatedAiClickPower * country.getWorkerEfficiency());
					
					// Income runs when either the click base or the scaled multiplier is positive.
					// When catchupMod is 0, baseClicks is 0, so the gold added below is also 0.
					if ((basePassiveAiClicks > 0) || !(baseClicks <= 0)) {
						// rateMean is computed once and shared by every resource gain below, each
						// of which scales its own income by the production bonus times worker
						// efficiency.
						float rMean = MathUtil.rateMean(basePassiveAiClicks, 0.048f, 0.5f, baseClicks);
						float bonus = (country.getProductionSpeedBonus() * country.getWorkerEfficiency());
						long iGain = (long) MathUtil.resourceGain(country, "iron", country.getIronIncome() * bonus, rMean);
						long cGain = (long) MathUtil.resourceGain(country, "coal", country.getCoalIncome() * bonus,
								rMean);
						long oGain = (long) MathUtil.resourceGain(country, "oil", country.getOilIncome() * bonus, rMean);
						long tGain = (long) MathUtil.resourceGain(country, "wood", country.getTimberIncome() * bonus,
								rMean);

						long rGain = (long) MathUtil.resourceGain(country, "rubber", country.getRubberIncome() * bonus,
								rMean);
						long aGain = (long) MathUtil.resourceGain(country, "aluminum",
								country.getAluminumIncome() * bonus, rMean);
						long uGain = (long) MathUtil.resourceGain(country, "uranium", country.getUraniumIncome() * bonus,
								rMean);
						long crGain = (long) MathUtil.resourceGain(country, "copper", country.getCopperIncome() * bonus,
								rMean);

						// Gold scales linearly with territory up to 30000. For example, a
						// territory of 15000 receives half of clicks × multiplier.
						country.addGold((long) (basePassiveAiClicks * baseClicks * Math.min(1f, country.getTerritorySize() / 30000f))); // Full gold from 30000 territory
						country.addIron(iGain);
						country.addCoal(cGain);
						country.addOil(oGain);
						country.addTimber(tGain);
						country.addRubber(rGain);
						country.addAluminum(aGain);
						country.addUranium(uGain);
						// Copper goes through the generic resource adder by name instead of a
						// dedicated add method.
						country.addResourceAmount("copper", crGain);
					}
				}

				// Industry and unit production
				if (!country.isPlayerCountry()) {
					// Production shares the aiStartIndex schedule with the economy block above, so
					// both run on the same turns for a given country.
					float prodMult = MathUtil.productionMultiplier(aiDifficulty);
					
					// At peace, production pauses while army upkeep exceeds 80% of a positive gross income.
					// During a war it always runs.
					if (country.activeEnemies.size == 0) {
						long grossEconomy = country.getLastGrossGold();
						long dailyArmyCost = (long) country.getArmyMaintenanceCost();
						
						// A non-positive gross income never blocks production. For example, with
						// 1000 gross, upkeep up to 800 still runs the tick.
						if (grossEconomy <= 0 || dailyArmyCost <= grossEconomy * 0.8f) {
							country.runProductionTick(prodMult, catchupMod);
						} 
					} else {
						country.runProductionTick(prodMult, catchupMod);
					}
				}
			}
			// Adding the index spreads this work out: on a given tick only the countries whose
			// tick + index is a multiple of 10 act.
			if ((tick + i) % 10 == 0) {
				// Research: queue available technologies from the lowest epoch
				if (!country.isPlayerCountry()) {
					// The lists are created lazily so the research code and hasTech checks below
					// can use them without null checks.
					if (country.researchQueue == null) {
						country.researchQueue = new java.util.ArrayList<String>();
					}
					if (country.researchedTechs == null) {
						country.researchedTechs = new java.util.ArrayList<String>();
					}
					boolean needsFill;
					if (aiDifficulty == 4) {
						// Difficulty 4 keeps up to five technologies queued; queued ones count as prerequisites
						while (country.researchQueue.size() < 5) {
							java.util.ArrayList available = new java.util.ArrayList();
							int currentEra = GameManager.getInstance().getGameYear();
							for (Technology t : Technology.ALL_TECHNOLOGIES) {
								// A technology qualifies only when it is not owned or queued, is
								// available for this country's tag in the current game year, and
								// every prerequisite and any virtual parent is owned or queued.
								if (country.hasTech(t.id) || country.researchQueue.contains(t.id)
										|| !t.isAvailable(country.getTag(), currentEra))
									continue;
								boolean prereqsOk = true;
								if (t.prerequisites != null) {
									for (String pre : t.prerequisites) {
										if (!country.hasTech(pre) && !country.researchQueue.contains(pre)) {
											prereqsOk = false;
											break;
										}
									}
								}
								if (prereqsOk) {
									Technology virtual_parent = Technology.getVirtualParent(t);
									if (virtual_parent != null && !country.hasTech(virtual_parent.id)
											&& !country.researchQueue.contains(virtual_parent.id)) {
										prereqsOk = false;
									}
								}
								if (prereqsOk) {
									available.add(t);
								}
							}
							if (!available.isEmpty()) {
								// Only the lowest available epoch is considered
								int minEpoch = Integer.MAX_VALUE;
								for (Object obj : available) {
									Technology aT = (Technology) obj;
									if (aT.epoch < minEpoch)
										minEpoch = aT.epoch;
								}
								// Pick a random technology of that epoch
								java.util.ArrayList tierList = new java.util.ArrayList();
								for (Object obj : available) {
									Technology aT = (Technology) obj;
									if (aT.epoch == minEpoch)
										tierList.add(aT);
								}
								if (!tierList.isEmpty()) {
									// Draws from Math.random, so the choice within the lowest
									// epoch is uniform and independent of the seeded random field.
									int pick = (int) (Math.random() * tierList.size());
									country.researchQueue.add(((Technology) tierList.get(pick)).id);
								} else {
									break;
								}
							} else {
								break;
							}
						}
					} else {
						// Other difficulties add at most one technology, and only when the queue
						// is empty. Here prerequisites must already be owned, not merely queued.
						needsFill = country.researchQueue.isEmpty();
						if (needsFill) {
							java.util.ArrayList
							 available = new java.util.ArrayList();
							int currentEra = GameManager.getInstance().getGameYear();
							for (Technology t : Technology.ALL_TECHNOLOGIES) {
								if (country.hasTech(t.id) || !t.isAvailable(country.getTag(), currentEra))
									continue;
								boolean prereqsOk = true;
								if (t.prerequisites != null) {
									for (String pre : t.prerequisites) {
										if (!country.hasTech(pre)) {
											prereqsOk = false;
											break;
										}
									}
								}
								if (prereqsOk) {
									Technology virtual_parent = Technology.getVirtualParent(t);
									if (virtual_parent != null && !country.hasTech(virtual_parent.id)) {
										prereqsOk = false;
									}
								}
								if (prereqsOk) {
									available.add(t);
								}
							}
							if (!available.isEmpty()) {
								int minEpoch = Integer.MAX_VALUE;
								for (Object obj : available) {
									Technology aT = (Technology) obj;
									if (aT.epoch < minEpoch)
										minEpoch = aT.epoch;
								}
								java.util.ArrayList tierList = new java.util.ArrayList();
								for (Object obj : available) {
									Technology aT = (Technology) obj;
									if (aT.epoch == minEpoch)
										tierList.add(aT);
								}
								if (!tierList.isEmpty()) {
									int pick = (int) (Math.random() * tierList.size());
									country.researchQueue.add(((Technology) tierList.get(pick)).id);
								}
							}
						}
					}
				}

				// Naval and air unit purchases
				if (!country.isPlayerCountry() && world != null) {
					// Read once, so the later gold thresholds in this block compare against the
					// value from before any purchase made here.
					long currentGold = country.getGold();
					int aiId = getCountryId(country.getName());
					// atWar here only means the id is a key of world.adjacentRegions.
					boolean atWar = aiId != -1 && world.adjacentRegions.containsKey(aiId);
					boolean nearOcean = false;

					if (atWar) {
						// Rebuild the cache once per tick
						java.util.concurrent.ConcurrentHashMap<Integer, Boolean> cache = world.sharedCache;
						// world.focusIndex records the tick of the last rebuild, so the first
						// country reaching this on a tick rebuilds the shared cache and later ones
						// reuse it.
						if (tick != world.focusIndex) {
							cache.clear();
							for (java.util.Iterator<WarManager.War>
							 itw = world.wars.iterator(); itw.hasNext();) {
								WarManager.War w = itw.next();
								if (!w.enabled) {
									// Only wars whose enabled flag is false are considered, and
									// both sides go into the cache when they share an ally.
									if (world.sharesAlly(w.from.id, w.to.id)) {
										cache.put(((Integer) w.from.id).intValue(), Boolean.TRUE);
										cache.put(((Integer) w.to.id).intValue(), Boolean.TRUE);
									}
								}
							}
							world.focusIndex = tick;
						}
						nearOcean = (Boolean) MapUtils.getBoolOrDefault(cache, aiId);
					}

					ResourceEconomy engEco = ResourceEconomy.getInstance();

					// With no ships, a country gets a 20% chance to buy one above 300 gold, and
					// the shipyard upgrade is bought whenever its level is 0, regardless of gold.
					if (nearOcean && country.getShips() == 0) {
						if (currentGold > 300) {
							if (random.chance(0.2f)) {
								engEco.purchase(country, "ships", 1);
							}
						}

						int mod = country.getNavalShipyardLevel();

						if (mod == 0) {
							country.buySpecificUpgrade("navalshipyard");
						}
					}

					// Each purchase below rolls its own chance and carries its own gold and
					// unit-count limits. Tanks and aircraft also need the matching technology.
					if (currentGold >= 1500) {
						if (atWar && country.getShips() < 5 && random.chance(0.05f)) {
							engEco.purchase(country, "ships", 1);
						}
						if (country.getTanks() < 50 && random.chance(0.1f) && currentGold > 2000) {
							if (country.hasTech("tech_armor"))
								engEco.purchase(country, "tanks", 5);
						}
						if (country.getAircraft() < 50 && random.chance(0.1f)
								&& currentGold > 2500) {

							if (country.hasTech("tech_aviation"))
								engEco.purchase(country, "aircraft", 2);
						}
					}
				}
			}
			// The same staggering as above, on a 20-tick cycle, so diplomacy, alliances and war
			// checks for one country run half as often as research.
			if ((tick + i) % 20 == 0) {
				// Diplomacy and relations
				if (!country.isPlayerCountry()) {
					// The GameManager addCountry factor scales this chance and the random drift
					// below, and in considerWars it also sets the war limits.
					float clamp = GameManager.getInstance().addCountry;
					float dipChance = MathUtil.diplomacyMultiplier(aiDifficulty) * clamp;

					for (java.util.Iterator<java.util.Map.Entry<String, Country>> it4 = countries.entrySet().iterator(); it4.hasNext();) {
						java.util.Map.Entry<String, Country> entry2 = it4.next();
						Country otherCountry = entry2.getValue();
						if (otherCountry != country) {
							String otherName = entry2.getKey();
							// Each other country, player and bypassed ones included, gets an
							// independent roll. Only when it succeeds is a relation change built
							// up step by step in relDelta.
							if (random.chance(dipChance * 0.2f)) {
								int relDelta = 0;
								int base = country.getAiRelation(otherName);
								float myPower = country.calculatePotentialStrength();
								float theirPower = otherCountry.calculatePotentialStrength();
								// For example, with my power at 100 and theirs at 250, a positive
								// relation may gain 1 with a 10% chance, while a non-positive one
								// loses between 1 and 2.
								if (theirPower > myPower * 2.0f) {
									if (base > 0) {
										if (random.chance(0.1f)) {
											relDelta++;
										}
									} else {
										relDelta -= random.nextIntInRange(1, 2);
									}
								} else if (myPower > theirPower * 2.0f) {
									if (random.chance(0.3f)) {
										relDelta--;
									}
								}
								int myEcoTier = country.getAiEconomyLevel();
								int theirEcoTier = otherCountry.getAiEconomyLevel();
								// Countries of similar economy tier, both above tier 3, may lose a
								// point, with a 30% chance.
								if (Math.abs(myEcoTier - theirEcoTier) <= 2 && myEcoTier > 3) {
									if (random.chance(0.3f)) {
										relDelta--;
									}
								}
								relDelta += random.nextIntInRange(-1, 1);
								if (random.chance(0.21000001f * clamp)) {
									relDelta--;
								}
								// A rare swing: 5% of the time, the relation gets either a large
								// drop or a large rise, split roughly evenly.
								if (random.chance(0.05f)) {
									if (random.chance(0.51f)) {
										relDelta -= random.nextIntInRange(4, 10);
									} else {
										relDelta += random.nextIntInRange(3, 8);
									}
								}
								if (random.chance(0.1f)) {
									// A shared enemy or an enemy's friend settles it; otherwise a shared friend may help
									boolean enemyLinked = false;
									for (ObjectSet.ObjectSetIterator<String>
									 it5 = country.activeEnemies.iterator(); it5.hasNext();) {
										Object eObj = it5.next();
										String eName = (String) eObj;
										// Loop over own enemies other than the target, skipping
										// missing or landless ones. A shared enemy with at least
										// 1000 territory raises the relation, and the target being
										// friends with one of them lowers it. The first match ends
										// the search.
										if (eName.equals(otherName)) {
											continue;
										}
										Object eNationObj = countries.get(eName);
										if (eNationObj == null) {
											continue;
										}
										Country eNation = (Country) eNationObj;
										if (eNation.getTerritorySize() <= 0) {
											continue;
										}
										boolean eMatch = otherCountry.activeEnemies.contains(eName);
										if (eMatch) {
											if (eNation.getTerritorySize() < 1000) {
												continue;
											}
											relDelta += random.nextIntInRange(2, 4);
											enemyLinked = true;
											break;
										}
										boolean fMatch = otherCountry.activeFriends.contains(eName);
										if (fMatch) {
											relDelta -= random.nextIntInRange(1, 3);
											enemyLinked = true;
											break;
										}
									}
									// Reached only when no enemy link was found. A friend shared
									// with the target, with at least 1000 territory, adds one
									// point.
									if (!enemyLinked) {
										for (ObjectSet.ObjectSetIterator<String>
										 it6 = country.activeFriends.iterator(); it6.hasNext();) {
											Object fObj = it6.next();
											String fName = (String) fObj;
											if (fName.equals(otherName)) {
												continue;
											}
											Object fNationObj = countries.get(fName);
											if (fNationObj == null) {
												continue;
											}
											Country fNation = (Country) fNationObj;
											if (fNation.getTerritorySize() <= 0) {
												continue;
											}
											boolean fMatch = otherCountry.activeFriends.contains(fName);
											if (fMatch) {
												if (fNation.getTerritorySize() < 1000) {
													continue;
												}
												relDelta++;
												break;
											}
										}
									}
								}
								boolean alliedWithAsset = country.isAlly();
								boolean majorFaction = bypassList.contains(otherName);
								boolean isPlayer = otherCountry == playerCountry;
								// When this country is in an alliance, a change towards a bypassed
								// country or the player is floored at 0 here. The steps after it
								// can still lower relDelta again.
								if ((majorFaction || isPlayer) && alliedWithAsset) {
									relDelta = Math.max(relDelta, 0);
								}

								boolean friendlyAlly = country.isInSameAlliance(otherName, countries);

								// Two countries that are both strong, not allied and not puppets
								// lose a point with a 35% chance.
								if (myPower >= 80 && theirPower >= 80
										&& !friendlyAlly
										&& !country.isPuppet()
										&& !otherCountry.isPuppet()) {
									if (random.chance(0.35f)) {
										relDelta--;
									}
								}
								int aiId = getCountryId(country.getName());
								int otherId = getCountryId(otherName);
								boolean atWar = aiId != -1 && otherId != -1 && world != null
										&& world.isActiveAt(aiId, otherId);
								boolean isMyPuppet = country.isPuppet() && otherName.equals(country.getPuppetMasterName());
								boolean isOtherMyPuppet = otherCountry.isPuppet()
										&& country.getName().equals(otherCountry.getPuppetMasterName());

								// Relations drift back towards zero
								if (!friendlyAlly && !atWar && !isMyPuppet && !isOtherMyPuppet) {
									if (base > 0) {
										relDelta -= random.nextIntInRange(1, 2);
									} else if (base < 0) {
										relDelta += random.nextIntInRange(1, 2);
									}
								}

								country.modifyAiRelation(otherName, relDelta);
								if (relDelta != 0) {
									// The other side gets half of the change, truncated towards
									// zero. For example, −5 gives −2, while ±1 gives 0 and skips
									// the second update.
									int reciprocity = (int) (relDelta * 0.5f);
									if (reciprocity != 0) {
										otherCountry.modifyAiRelation(country.getName(), reciprocity);
									}
								}
							}
						}
					}
					if (random.chance(dipChance * 0.3f)) {
						// For example, a diplomat level of 3 gives (long) 2.5 = 2 points.
						long gain = (long) (country.getDiplomatLevel() * 0.5f + 1.0f);
						country.addDiplomacyPoints(gain);
					}
				}
				// Alliance management
				manageAlliances(country, countries, aiDifficulty);

				// Alliance subsidies and loyalty
				if (!country.isPlayerCountry() && country.isAlly()) {
					// Only the alliance leader's subsidy setting matters here. Members' relations
					// towards the leader drift up with positive subsidies, at 5% per member, and
					// down with negative ones, at 10%.
					String leaderName = country.getAllianceLeaderName();
					if (leaderName != null && leaderName.equals(country.getName())) {
						int subsidiesPercent = country.getAllianceSubsidiesPercent();
						if (subsidiesPercent != 0) {
							for (java.util.Iterator<java.util.Map.Entry<String, Country>> it7 = countries.entrySet().iterator(); it7.hasNext();) {
								java.util.Map.Entry<String, Country> entry3 = it7.next();
								Country other = entry3.getValue();
								if (other != country && country.isInSameAlliance(other.getName(), countries)) {
									if (subsidiesPercent > 0) {
										if (random.chance(0.05f)) {
											other.modifyAiRelation(country.getName(), 1);
										}
									} else {
										if (random.chance(0.1f)) {
											other.modifyAiRelation(country.getName(), -1);
										}
									}
								}
							}
						}
					}
				}

				// War declarations
				if (tick > 45) {
					considerWars(country, countries, aiDifficulty);
				}
			}
		}
	}

	public final void manageAlliances(Country country, java.util.HashMap countries, int aiDifficulty) {
		if (country.isPlayerCountry())
			return;

		// This base chance is shared by leaving and joining: 5% of it to leave, 2% of it to look
		// for an alliance.
		float chance = (MathUtil.diplomacyMultiplier(aiDifficulty) * GameManager.getInstance().addCountry);

		if (country.isAlly()) {
			String leaderName = country.getAllianceLeaderName();
			if (leaderName == null || leaderName.equals(country.getName()))
				return; // Leaders don't leave their own alliance

			// A leader name that is no longer in the map dissolves the membership at once.
			Country leader = (Country) countries.get(leaderName);
			if (leader == null) {
				country.setAlly(false);
				country.setAllyOfCountryName(null);
				return;
			}

			// Leave the alliance if relations are bad
			int leaderRelation = country.getAiRelation(leaderName);
			int territoryRelation = leader.getAiRelation(country.getName());
			int subsidies = leader.getAllianceSubsidiesPercent();
			// For example, subsidies of −20 give a penalty of 10.
			int stinginessPenalty = subsidies < 0 ? -subsidies / 2 : 0;

			// Tolerance is -20, lowered further by negative subsidies
			int effectiveRelation = (leaderRelation * 2 + territoryRelation) / 3 - stinginessPenalty;

			if (effectiveRelation < -20 && !country.isPuppet && random.chance(chance * 0.05f)) {
				country.setAlly(false);
				country.setAllyOfCountryName(null);
				Gdx.app.log("Diplomacy",
						country.getName() + " left the alliance led by " + leaderName);
			}
			return;
		}

		// Logic for joining alliances
		if (random.chance(chance * 0.02f)) {
			String bestLeaderName = null;
			// Starting at 59 means a candidate must beat it strictly. With equal relations, the
			// first one in map iteration order wins.
			int highestRelation = 59;
			boolean joinExisting = false;

			for (java.util.Iterator<java.util.Map.Entry<String, Country>> it = countries.entrySet().iterator(); it.hasNext();) {
				java.util.Map.Entry<String, Country> entry = it.next();
				Country possibleAlly = entry.getValue();
				if (possibleAlly == country)
					continue;

				// Skip countries at war with each other
				int currAId = getCountryId(country.getName());
				int pAID = getCountryId(possibleAlly.getName());
				boolean atWar = currAId != -1 && pAID != -1 && world != null && world.isActiveAt(currAId, pAID);
				if (atWar)
					continue;

				int relationToCandidate = country.getAiRelation(possibleAlly.getName());
				int candidateRelationToMe = possibleAlly.getAiRelation(country.getName());

				// Both directions must be friendly: at least 60 from this side and 50 back.
				// Joining an existing alliance also needs at least 40 towards its leader.
				if (relationToCandidate >= 60 && candidateRelationToMe >= 50) {
					if (possibleAlly.isAlly()) {
						// Try to join their alliance
						String l = possibleAlly.getAllianceLeaderName();
						if (l != null && countries.get(l) != null && // Ensure leader exists
								country.getAiRelation(l) >= 40) {
							if (relationToCandidate > highestRelation) {
								highestRelation = relationToCandidate;
								bestLeaderName = l;
								joinExisting = true; // we are joining an existing alliance
							}
						}
					} else {
						// They are not an ally, form a NEW alliance with them
						if (relationToCandidate > highestRelation) {
							highestRelation = relationToCandidate;
							bestLeaderName = possibleAlly.getName();
							joinExisting = false; // we are forming a new alliance with them
						}
					}
				}
			}

			if (bestLeaderName != null) {
				Country leader = (Country) countries.get(bestLeaderName);
				if (leader != null) {
					GameManager gm = GameManager.getInstance();
					String playerCountryName = gm.playerCountry != null ? gm.playerCountry.getName() : null;

					// The player may be the leader found directly or, for a new alliance, the
					// candidate itself.
					boolean involvesPlayer = joinExisting ? bestLeaderName.equals(playerCountryName)
							: leader.getName().equals(playerCountryName);

					if (involvesPlayer) {
						// Alliances with the player are offered through a selection instead of formed directly
						if (gm.hostOnly) {
							return;
						}
						if (gm.gameDays < country.allianceCooldownTargetTick) {
							return; // Cooldown not expired yet
						}
						if (gm.selection == null) {
							GameManager.Selection selection = new GameManager.Selection();
							selection.countryName = country.getName();
							gm.selection = selection;
						}
						return;
					}

					if (joinExisting) {
						country.setAlly(true);
						country.setAllyOfCountryName(bestLeaderName);
						Gdx.app.log("Diplomacy",
								country.getName() + " joined the alliance led by " + bestLeaderName);
					} else {
						// New alliance: the stronger country leads
						String newLeader = ((float) country.calculateTotalStrength() >= leader.calculateTotalStrength())
								? country.getName()
								: leader.getName();

						country.setAlly(true);
						country.setAllyOfCountryName(newLeader);

						leader.setAlly(true);
						leader.setAllyOfCountryName(newLeader);

						Gdx.app.log("Diplomacy", country.getName() + " and " + leader.getName()
								+ " formed a new alliance (Leader: " + newLeader + ")");
					}
				}
			}
		}
	}

	public final void considerWars(Country country, java.util.HashMap countries, int aiDifficulty) {
		if (country.isPlayerCountry()) return;
		if (GameManager.getInstance().hostOnly) return;
		if (world == null)
			return;

		float speedLevel = GameManager.getInstance().addCountry;
		float aggressionFactor = 1.0f;
		// The regime sets two things: the aggression multiplier on the declaration chance, and,
		// further down, the adjustment to the relation thresholds.
		GovernmentForm gov = country.currentForm;
		if (gov != null && gov.regime != null) {
			switch (gov.regime) {
				case COMMUNISM:
					aggressionFactor = 1.6f;
					break;
				case AUTHORITARIANISM:
					aggressionFactor = 1.2f;
					break;
				case DEMOCRACY:
					aggressionFactor = 0.5f;
					break;
				case TOTALITARIANISM:
					aggressionFactor = 2.2f;
					break;
			}
		}

		// For example, with a multiplier of 1, addCountry 1 and communism, the chance is 0.044 ×
		// 1.6 = 0.0704 per call.
		float warDecChance = MathUtil.warMultiplier(aiDifficulty) * 0.044f * speedLevel
				* aggressionFactor;

		if (!random.chance(warDecChance))
			return;

		if (country.calculatePotentialStrength() < 12)
			return;

		int aiId = getCountryId(country.getName());
		if (aiId == -1)
			return;

		if (aiDifficulty == 4) {
			// Allies join ongoing wars of their alliance members
			if (country.isAlly() && random.chance(0.2f * speedLevel)) {
				String l = country.getAllianceLeaderName();
				// If the leader name or leader country is missing, joining counts as mandatory.
				boolean mandatoryWar = l != null && countries.get(l) != null
						? ((Country) countries.get(l)).isAllianceMandatoryWar()
						: true;

				if (mandatoryWar || random.chance(0.1f)) {
					// Iterates over a copy of world.wars, so the loop does not depend on the live
					// list.
					java.util.ArrayList snapshot = new java.util.ArrayList(world.wars);
					for (java.util.Iterator<WarManager.War>
					 it = snapshot.iterator(); it.hasNext();) {
						WarManager.War war = (WarManager.War) it.next();
						if (war.enabled)
							continue;
						CountryTemplate wFrom = world.getNation(war.from.id);
						CountryTemplate wTo = world.getNation(war.to.id);
						if (wFrom == null || wTo == null)
							continue;
						if (wFrom.key.equals(country.getName()) || wTo.key.equals(country.getName()))
							continue;

						// Join the side of an ally against the other side
						if (country.isInSameAlliance(wTo.key, countries) && !world.isActiveAt(aiId, war.from.id)) {
							Object tObj = countries.get(wFrom.key);
							if (tObj != null && country.calculatePotentialStrength() > ((Country) tObj)
									.calculatePotentialStrength() * 0.4f) {
								Gdx.app.postRunnable(
										new WarJoinTask(this, aiId, war.from.id, country.getName(), wTo.key, wFrom.key, 0));
								country.modifyAiRelation(wFrom.key, -50);
							}
						}
						// Joining against the defending side needs more than 50% of its potential
						// strength.
						if (country.isInSameAlliance(wFrom.key, countries) && !world.isActiveAt(aiId, war.to.id)) {
							Object tObj = countries.get(wTo.key);
							if (tObj != null && country.calculatePotentialStrength() > ((Country) tObj)
									.calculatePotentialStrength() * 0.5f) {
								Gdx.app.postRunnable(
										new WarJoinTask(this, aiId, war.to.id, country.getName(), wFrom.key, wTo.key, 1));
								country.modifyAiRelation(wTo.key, -50);
							}
						}
					}
				}
			}

			// Limit the number of simultaneous wars
			int activeWars = 0;
			java.util.ArrayList snapshot2 = new java.util.ArrayList(world.wars);
			for (java.util.Iterator<WarManager.War>
			 it = snapshot2.iterator(); it.hasNext();) {
				WarManager.War war = (WarManager.War) it.next();
				if (war.enabled)
					continue;
				// Counts the wars involving this country whose enabled flag is false, the same
				// test used when joining.
				if (war.from.id == aiId || war.to.id == aiId)
					activeWars++;
			}
			// 3 wars above 4x speed, 2 above 2x, otherwise 1
			int warLimit = speedLevel > 4.0f ? 3 : (speedLevel > 2.0f ? 2 : 1);
			if (activeWars >= warLimit)
				return;
		} else {
			// Allies join ongoing wars of their alliance members
			if (country.isAlly() && random.chance(0.1f)) {
				String l = country.getAllianceLeaderName();
				boolean mandatoryWar = l != null && countries.get(l) != null
						? ((Country) countries.get(l)).isAllianceMandatoryWar()
						: true;

				if (mandatoryWar || random.chance(0.1f)) {
					java.util.ArrayList snapshot = new java.util.ArrayList(world.wars);
					for (java.util.Iterator<WarManager.War>
					 it = snapshot.iterator(); it.hasNext();) {
						WarManager.War war = (WarManager.War) it.next();
						if (war.enabled)
							continue;
						CountryTemplate wFrom = world.getNation(war.from.id);
						CountryTemplate wTo = world.getNation(war.to.id);
						if (wFrom == null || wTo == null)
							continue;
						if (wFrom.key.equals(country.getName()) || wTo.key.equals(country.getName()))
							continue;

						// The same joining rules as the difficulty-4 branch, with a lower 10% roll
						// to consider joining.
						if (country.isInSameAlliance(wTo.key, countries) && !world.isActiveAt(aiId, war.from.id)) {
							Object tObj = countries.get(wFrom.key);
							if (tObj != null && country.calculatePotentialStrength() > ((Country) tObj)
									.calculatePotentialStrength() * 0.4f) {
								Gdx.app.postRunnable(
										new WarJoinTask(this, aiId, war.from.id, country.getName(), wTo.key, wFrom.key, 2));
								country.modifyAiRelation(wFrom.key, -50);
							}
						}
						if (country.isInSameAlliance(wFrom.key, countries) && !world.isActiveAt(aiId, war.to.id)) {
							Object tObj = countries.get(wTo.key);
							if (tObj != null && country.calculatePotentialStrength() > ((Country) tObj)
									.calculatePotentialStrength() * 0.5f) {
								Gdx.app.postRunnable(
										new WarJoinTask(this, aiId, war.to.id, country.getName(), wFrom.key, wTo.key, 3));
								country.modifyAiRelation(wTo.key, -50);
							}
						}
					}
				}
			}

			// Only one war at a time
			java.util.ArrayList
			 snapshot = new java.util.ArrayList(world.wars);
			for (java.util.Iterator<WarManager.War>
			 it = snapshot.iterator(); it.hasNext();) {
				WarManager.War war = (WarManager.War) it.next();
				if (war.enabled)
					continue;

				// Any such war involving this country ends the call before a target is looked for.
				if (war.from.id == aiId || war.to.id == aiId) {
					return;
				}
			}
		}

		// Only bordering nations from the world's border set are candidates, so a country without
		// neighbours never declares.
		java.util.Set neighbors = world.getBorderSet(aiId);
		if (neighbors.isEmpty())
			return;

		String bestTargetName = null;
		int bestRelation = 0;
		int bestTargetId = -1;
		// Starting at the lowest double means the first neighbour that passes every filter is
		// always taken as the best so far.
		double bestScore = -java.lang.Double.MAX_VALUE;

		for (java.util.Iterator
		it2 = neighbors.iterator(); it2.hasNext();) {
			Object nIdObj = it2.next();
			int nId = (Integer) nIdObj;

			CountryTemplate nAt = world.getNation(nId);
			if (nAt == null)
				continue;

			// Allies never target allies
			if (country.isInSameAlliance(nAt.key, countries))
				continue;

			Object nationObj = countries.get(nAt.key);
			if (nationObj == null)
				continue;
			Country enemyNation = (Country) nationObj;
			if (enemyNation.getTerritorySize() <= 0) {
				continue;
			}

			int relation = country.getAiRelation(nAt.key);
			float myStrength = country.calculatePotentialStrength();
			float enemyStrength = enemyNation.calculatePotentialStrength();

			// Government form shifts the relation thresholds
			float baseWeakThresholdAdjustment = 0f;

			if (gov != null && gov.regime != null) {
				switch (gov.regime) {
					case COMMUNISM:
						baseWeakThresholdAdjustment = 20f;
						break;
					case AUTHORITARIANISM:
						baseWeakThresholdAdjustment = 10f;
						break;
					case DEMOCRACY:
						baseWeakThresholdAdjustment = -20f;
						break;
					case TOTALITARIANISM:
						baseWeakThresholdAdjustment = 30f;
						break;
				}
			}

			// For example, communism gives −39.5 + 20 = −19.5 before any speed scaling, and a
			// neighbour then needs a relation below that.
			float relLimit = -39.5f + baseWeakThresholdAdjustment;
			if (speedLevel > 1.5f) {
				relLimit = MathUtil.scaleBySpeed(speedLevel, 1.5f, 20, relLimit);
			}

			// Strong nations become more aggressive towards weaker ones
			if (myStrength > enemyStrength * 3.0f) {
				relLimit += 30.0f;
			}
			if (myStrength > enemyStrength * 5.0f) {
				relLimit += 50.0f;
			}

			// A second, looser ceiling that applies regardless of strength. For example, under
			// democracy, at speed 4 or below, relations above 10 are never targeted.
			if (relation > (speedLevel > 4.0f ? 80.0f : 30.0f) + baseWeakThresholdAdjustment)
				continue;

			if (relation >= relLimit)
				continue; // Too friendly to start wars normally

			float deathLevel = 0.78999996f;
			if (speedLevel > 2.0f)
				deathLevel = 0.553f;
			// Above 4 the factor is 0.553 × 0.5 = 0.2765 of the enemy's strength.
			if (speedLevel > 4.0f)
				deathLevel *= 0.5f;

			// Don't attack if they are significantly stronger
			if (myStrength < enemyStrength * deathLevel)
				continue;

			long weakThreshold = 1000;

			// For example, a relation of −50 with strength 300 against 100 and a target territory
			// of 400 scores 50 + 3 × 15 + 600 × 0.1 = 155 before speed scaling.
			float domainScore = -relation; // Lower relation = higher score
			if (myStrength > enemyStrength) {
				domainScore += (myStrength / Math.max(1f, enemyStrength)) * 15f;
				// Bonus for small targets
				if (enemyNation.getTerritorySize() < weakThreshold) {
					domainScore += (weakThreshold - enemyNation.getTerritorySize()) * 0.1f;
				}
			} else {
				// A stronger enemy lowers the score. For example, 150 against 100 subtracts 1.5 ×
				// 25 = 37.5.
				domainScore -= (enemyStrength / Math.max(1f, myStrength)) * 25f;
			}

			domainScore = (float) MathUtil.scaleBySpeed(speedLevel, 1.0f, 15f, domainScore);

			// Pick the best neighbor
			if (domainScore > bestScore) {
				bestScore = domainScore;
				bestTargetName = nAt.key;
				bestTargetId = nId;
				bestRelation = relation;
			}
		}

		if (bestTargetId != -1 && bestTargetName != null) {
			Object nObj = countries.get(bestTargetName);
			if (nObj == null)
				return;
			Country targetNation = (Country) nObj;

			float myStr = country.calculatePotentialStrength();
			float thStr = targetNation.calculatePotentialStrength();

			// The declaration is posted for later and its last argument depends on the difficulty,
			// while both sides lose 40 relation immediately.
			Gdx.app.postRunnable(
					new WarDeclarationLogger(this, aiId, bestTargetId, country.getName(),
							bestTargetName, bestRelation, myStr, thStr, aiDifficulty == 4 ? 0 : 1));

			country.modifyAiRelation(bestTargetName, -40);
			targetNation.modifyAiRelation(country.getName(), -40);
		}
	}

}
