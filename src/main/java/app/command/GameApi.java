/*
 * Static helpers expose game state as hand-built JSON strings and run state-changing commands. The
 * read methods pull countries, wars and borders from the GameManager singleton and its WarManager.
 * Commands implementing the nested interface are posted to the main thread through
 * runOnMainThread, which blocks the caller until the command answers or five seconds pass. Replies
 * are either objects built field by field or a success/error envelope, with country names, war
 * sides and messages passed through escapeJson. buyUpgradeWithPrerequisites is a recursive
 * purchase helper that shares one spending budget across all its nested calls.
 */
package app.command;

import app.core.ScenarioHost;
import app.util.MathUtil;
import app.war.CellInfo;
import app.war.WarManager;
import app.war.WarManager.War;
import game.country.Country;
import game.country.GameManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class GameApi {
   /**
    * Unit of work for runOnMainThread: execute returns the finished JSON reply, and any exception
    * it throws is turned into an error reply by runOnMainThread.
    */
   public interface Command {
      String execute();
   }

   /**
    * Builds one summary object: player name (empty when no player country is set), difficulty
    * name, country count, a compact record per country and, only while a WarManager exists, the
    * activeWars array; without a world the activeWars key is absent rather than empty.
    */
   public static String getStateJson() {
      GameManager manager = GameManager.getInstance();
      ConcurrentHashMap<String, Country> countries = manager.countries;
      WarManager world = manager.world;
      Country player = manager.playerCountry;
      StringBuilder json = new StringBuilder("{\"playerCountry\":\"");
      json.append(escapeJson(player != null ? player.getName() : ""));
      json.append("\",\"difficulty\":\"");
      json.append(MathUtil.getDifficultyName(manager.difficulty));
      json.append("\",\"countryCount\":");
      json.append(countries.size());
      json.append(",\"countries\":[");
      // The first flag puts a comma before every element but the first, so an empty map yields
      // "countries":[].
      boolean first = true;

      // Entries appear in the ConcurrentHashMap's iteration order, which is unspecified and can
      // change as countries are added.
      for(Map.Entry<String, Country> entry : countries.entrySet()) {
         if (!first) {
            json.append(",");
         }

         Country country = (Country)entry.getValue();
         // Numbers are appended unquoted, and isPlayer compares references, so it is true only for
         // the very object held as the player country.
         json.append("{\"name\":\"").append(escapeJson(country.getName())).append("\",\"gold\":").append(country.getGold()).append(",\"manpower\":").append(country.getManpower()).append(",\"infantry\":").append(country.getInfantry()).append(",\"tanks\":").append(country.getTanks()).append(",\"artillery\":").append(country.getArtillery()).append(",\"aircraft\":").append(country.getAircraft()).append(",\"ships\":").append(country.getShips()).append(",\"nuclearWeapons\":").append(country.getNuclearWeapons()).append(",\"powerTier\":").append(country.getPowerTier()).append(",\"totalStrength\":").append(country.calculateTotalStrength()).append(",\"isPlayer\":").append(country == player).append("}");
         first = false;
      }

      json.append("]");
      if (world != null) {
         json.append(",\"activeWars\":[");
         boolean firstWar = true;

         for(War war : (ArrayList<War>)world.wars) {
            // Only wars whose enabled flag is false are listed here; getWarsJson reports that same
            // flag as finished.
            if (!war.enabled) {
               if (!firstWar) {
                  json.append(",");
               }

               // Locale.US keeps a dot as decimal separator whatever the default locale, so a
               // speed of 0.5 prints as 0.500 and the output stays valid JSON.
               json.append("{\"attacker\":\"").append(escapeJson(war.from.key)).append("\",\"defender\":\"").append(escapeJson(war.to.key)).append("\",\"progress\":").append(String.format(Locale.US, "%.3f", war.speed)).append("}");
               firstWar = false;
            }
         }

         json.append("]");
      }

      json.append("}");
      return json.toString();
   }

   /**
    * Builds a detailed object for the country under the given key, grouped into resources,
    * processed goods, military, income, upgrade levels, multipliers, diplomacy and the AI relation
    * map, followed by strength figures; an unknown key yields the error envelope.
    */
   public static String getCountryJson(String name) {
      GameManager manager = GameManager.getInstance();
      Country country = (Country)manager.countries.get(name);
      // The name must be the exact map key; no case folding is done.
      if (country == null) {
         return errorJson("Country not found: " + name);
      } else {
         StringBuilder json = new StringBuilder("{");
         // Only the name and relation tags are escaped and quoted; every other value is a number
         // or boolean appended unquoted.
         json.append("\"name\":\"").append(escapeJson(country.getName())).append("\"");
         json.append(",\"resources\":{");
         json.append("\"gold\":").append(country.getGold());
         json.append(",\"iron\":").append(country.getIron());
         json.append(",\"coal\":").append(country.getCoal());
         json.append(",\"oil\":").append(country.getOil());
         json.append(",\"timber\":").append(country.getTimber());
         json.append(",\"rubber\":").append(country.getRubber());
         json.append(",\"aluminum\":").append(country.getAluminum());
         json.append(",\"uranium\":").append(country.getUranium());
         json.append(",\"manpower\":").append(country.getManpower());
         json.append("}");
         json.append(",\"processed\":{");
         json.append("\"steel\":").append(country.getSteel());
         json.append(",\"fuel\":").append(country.getFuel());
         json.append(",\"ammo\":").append(country.getAmmo());
         json.append(",\"mechParts\":").append(country.getMechParts());
         json.append("}");
         json.append(",\"military\":{");
         json.append("\"infantry\":").append(country.getInfantry());
         json.append(",\"artillery\":").append(country.getArtillery());
         json.append(",\"tanks\":").append(country.getTanks());
         json.append(",\"aircraft\":").append(country.getAircraft());
         json.append(",\"ships\":").append(country.getShips());
         json.append(",\"nuclearWeapons\":").append(country.getNuclearWeapons());
         json.append("}");
         json.append(",\"income\":{");
         json.append("\"gold\":").append(country.getGoldIncome());
         json.append(",\"iron\":").append(country.getIronIncome());
         json.append(",\"coal\":").append(country.getCoalIncome());
         json.append(",\"oil\":").append(country.getOilIncome());
         json.append(",\"timber\":").append(country.getTimberIncome());
         json.append(",\"rubber\":").append(country.getRubberIncome());
         json.append(",\"aluminum\":").append(country.getAluminumIncome());
         json.append(",\"uranium\":").append(country.getUraniumIncome());
         json.append(",\"manpower\":").append(country.getBaseManpowerIncome());
         json.append(",\"trade\":").append(country.getTradeGoldIncome());
         json.append("}");
         json.append(",\"upgrades\":{");
         json.append("\"clickPower\":").append(country.getClickPowerLevel());
         json.append(",\"autoIncome\":").append(country.getAutoIncomeLevel());
         json.append(",\"finance\":").append(country.getFinanceLevel());
         json.append(",\"taxOffice\":").append(country.getTaxOfficeLevel());
         json.append(",\"tradePost\":").append(country.getTradePostLevel());
         json.append(",\"ironMine\":").append(country.getIronMineLevel());
         json.append(",\"coalMine\":").append(country.getCoalMineLevel());
         json.append(",\"oilWell\":").append(country.getOilWellLevel());
         json.append(",\"sawmill\":").append(country.getSawmillLevel());
         json.append(",\"rubberPlantation\":").append(country.getRubberPlantationLevel());
         json.append(",\"aluminumMine\":").append(country.getAluminumMineLevel());
         json.append(",\"uraniumMine\":").append(country.getUraniumMineLevel());
         json.append(",\"steelMill\":").append(country.getSteelMillLevel());
         json.append(",\"oilRefinery\":").append(country.getOilRefineryLevel());
         json.append(",\"munitionsFactory\":").append(country.getMunitionsFactoryLevel());
         json.append(",\"partsWorkshop\":").append(country.getPartsWorkshopLevel());
         json.append(",\"railroad\":").append(country.getRailroadLevel());
         json.append(",\"university\":").append(country.getUniversityLevel());
         json.append(",\"barracks\":").append(country.getBarracksLevel());
         json.append(",\"weaponsFactory\":").append(country.getWeaponsFactoryLevel());
         json.append(",\"artilleryFactory\":").append(country.getArtilleryFactoryLevel());
         json.append(",\"tankFactory\":").append(country.getTankFactoryLevel());
         json.append(",\"aircraftFactory\":").append(country.getAircraftFactoryLevel());
         json.append(",\"navalShipyard\":").append(country.getNavalShipyardLevel());
         json.append(",\"nuclearReactor\":").append(country.getNuclearReactorLevel());
         json.append(",\"fortification\":").append(country.getFortificationLevel());
         json.append(",\"diplomat\":").append(country.getDiplomatLevel());
         json.append("}");
         json.append(",\"multipliers\":{");
         // Multipliers are rounded to two decimals with a dot separator, so a stored 1.237 is
         // shown as 1.24.
         json.append("\"combatPower\":").append(String.format(Locale.US, "%.2f", country.getCombatPowerMultiplier()));
         json.append(",\"waveRadius\":").append(String.format(Locale.US, "%.2f", country.getWaveRadiusMultiplier()));
         json.append(",\"defense\":").append(String.format(Locale.US, "%.2f", country.getDefenseMultiplier()));
         json.append(",\"productionSpeed\":").append(String.format(Locale.US, "%.2f", country.getProductionSpeedBonus()));
         json.append(",\"taxMultiplier\":").append(String.format(Locale.US, "%.2f", country.getTaxMultiplier()));
         json.append(",\"upgradeCostDiscount\":").append(String.format(Locale.US, "%.2f", country.getUpgradeCostDiscount()));
         json.append("}");
         json.append(",\"diplomacy\":{");
         json.append("\"points\":").append(country.getDiplomacyPoints());
         json.append(",\"playerRelation\":");
         // The relation is read from the entry found again by the country's own getName(), so it
         // falls back to 0 when that name differs from the map key or when no player tag is set;
         // otherwise it is what this country's getAiRelation returns for the player's tag.
         GameManager current = GameManager.getInstance();
         Country related = (Country)current.countries.get(country.getName());
         String playerTag;
         int playerRelation;
         if (related != null && (playerTag = current.playerCountryTag) != null) {
            playerRelation = related.getAiRelation(playerTag);
         } else {
            playerRelation = 0;
         }
         json.append(playerRelation);
         json.append(",\"justificationProgress\":").append(country.getJustificationProgress());
         json.append(",\"hasCasusBelli\":").append(country.hasCasusBelli());
         json.append(",\"isPuppet\":").append(country.isPuppet());
         json.append(",\"isAlly\":").append(country.isAlly());
         json.append("}");
         json.append(",\"aiRelations\":{");
         boolean first = true;

         // Each entry of the relation map becomes a pair keyed by the escaped tag; an empty map
         // gives {}.
         for(Map.Entry<String, Integer> relation : country.getAiRelations().entrySet()) {
            if (!first) {
               json.append(",");
            }

            json.append("\"").append(escapeJson((String)relation.getKey())).append("\":").append((Integer)relation.getValue());
            first = false;
         }

         json.append("}");
         json.append(",\"powerTier\":").append(country.getPowerTier());
         json.append(",\"totalStrength\":").append(country.calculateTotalStrength());
         json.append(",\"baseStrength\":").append(country.getBaseStrength());
         json.append(",\"clickGoldPower\":").append(country.getClickGoldPower());
         json.append("}");
         return json.toString();
      }
   }

   /**
    * Lists the cells bordering the named country with a war flag for each pair. The name is
    * matched against cell keys by findCountry rather than against the GameManager map, and the
    * reply echoes the name as given.
    */
   public static String getNeighborsJson(String name) {
      GameManager manager = GameManager.getInstance();
      WarManager world = manager.world;
      if (world == null) {
         return errorJson("WarManager not initialized");
      } else {
         CellInfo cell = findCountry(world, name);
         if (cell == null) {
            return errorJson("Country not found: " + name);
         } else {
            int cellId = cell.id;
            // The border set holds cell ids, which are resolved through the WarManager's own
            // id-keyed map.
            Set neighbors = world.getBorderSet(cellId);
            HashMap cells = world.countries;
            StringBuilder json = new StringBuilder("{");
            json.append("\"country\":\"").append(escapeJson(name)).append("\"");
            json.append(",\"neighbors\":[");
            boolean first = true;

            // Neighbours appear in the border set's iteration order.
            for(Iterator neighborIterator = neighbors.iterator(); neighborIterator.hasNext(); ) {
               int neighborId = (Integer)neighborIterator.next();
               CellInfo neighbor = (CellInfo)cells.get(neighborId);
               // Ids with no cell in that map are skipped without touching the comma flag, so the
               // array stays well-formed.
               if (neighbor != null) {
                  if (!first) {
                     json.append(",");
                  }

                  boolean atWar = world.isActiveAt(cellId, neighborId);
                  json.append("{\"name\":\"").append(escapeJson(neighbor.key)).append("\",\"atWar\":").append(atWar).append("}");
                  first = false;
               }
            }

            json.append("]}");
            return json.toString();
         }
      }
   }

   /**
    * Reports the difficulty name and the five AI tuning values MathUtil derives from the stored
    * difficulty level, then three modifier values copied straight from GameManager fields. All of
    * these values are joined with default string conversion and left unquoted, unlike the
    * difficulty name.
    */
   public static String getDifficultyJson() {
      GameManager manager = GameManager.getInstance();
      int difficulty = manager.difficulty;
      return "{\"difficulty\":\""
         + MathUtil.getDifficultyName(difficulty)
         + "\",\"aiIncomeMultiplier\":"
         + MathUtil.getAiIncomeMultiplier(difficulty)
         + ",\"aiUpgradeSpeed\":"
         + MathUtil.getAiUpgradeSpeed(difficulty)
         + ",\"aiWarAggression\":"
         + MathUtil.getAiWarAggression(difficulty)
         + ",\"aiDiplomacyActivity\":"
         + MathUtil.getAiDiplomacyActivity(difficulty)
         + ",\"aiArmyGrowthRate\":"
         + MathUtil.getAiArmyGrowthRate(difficulty)
         + ",\"aiAggressivenessModifier\":"
         + manager.addCountry
         + ",\"aiBattleBuffModifier\":"
         + manager.playerMilScale
         + ",\"aiDevelopmentBuffModifier\":"
         + manager.aiIncomeScale
         + "}";
   }

   /**
    * Returns what each upgrade's cost getter reports, under the same keys as the upgrades block of
    * getCountryJson; weaponsFactory is read from getFactoryUpgradeCost.
    */
   public static String getUpgradeCostsJson(String name) {
      GameManager manager = GameManager.getInstance();
      Country country = (Country)manager.countries.get(name);
      // An unknown key returns the error envelope before any cost getter is called.
      return country == null
         ? errorJson("Country not found: " + name)
         : "{\"country\":\""
            + escapeJson(name)
            + "\",\"costs\":{\"clickPower\":"
            + country.getClickUpgradeCost()
            + ",\"autoIncome\":"
            + country.getIncomeUpgradeCost()
            + ",\"finance\":"
            + country.getFinanceUpgradeCost()
            + ",\"taxOffice\":"
            + country.getTaxOfficeUpgradeCost()
            + ",\"tradePost\":"
            + country.getTradePostUpgradeCost()
            + ",\"ironMine\":"
            + country.getIronUpgradeCost()
            + ",\"coalMine\":"
            + country.getCoalUpgradeCost()
            + ",\"oilWell\":"
            + country.getOilUpgradeCost()
            + ",\"sawmill\":"
            + country.getSawmillUpgradeCost()
            + ",\"rubberPlantation\":"
            + country.getRubberUpgradeCost()
            + ",\"aluminumMine\":"
            + country.getAluminumUpgradeCost()
            + ",\"uraniumMine\":"
            + country.getUraniumUpgradeCost()
            + ",\"steelMill\":"
            + country.getSteelMillUpgradeCost()
            + ",\"oilRefinery\":"
            + country.getOilRefineryUpgradeCost()
            + ",\"munitionsFactory\":"
            + country.getMunitionsUpgradeCost()
            + ",\"partsWorkshop\":"
            + country.getPartsWorkshopUpgradeCost()
            + ",\"railroad\":"
            + country.getRailroadUpgradeCost()
            + ",\"university\":"
            + country.getUniversityUpgradeCost()
            + ",\"barracks\":"
            + country.getBarracksUpgradeCost()
            + ",\"weaponsFactory\":"
            + country.getFactoryUpgradeCost()
            + ",\"artilleryFactory\":"
            + country.getArtilleryFactoryUpgradeCost()
            + ",\"tankFactory\":"
            + country.getTankFactoryUpgradeCost()
            + ",\"aircraftFactory\":"
            + country.getAircraftFactoryUpgradeCost()
            + ",\"navalShipyard\":"
            + country.getNavalShipyardUpgradeCost()
            + ",\"nuclearReactor\":"
            + country.getNuclearReactorUpgradeCost()
            + ",\"fortification\":"
            + country.getFortificationUpgradeCost()
            + ",\"diplomat\":"
            + country.getDiplomatUpgradeCost()
            + "}}";
   }

   /**
    * Lists every war held by the WarManager, finished or not, reporting enabled as finished,
    * hovered as attackerWon and the size of the war's event list as battleFronts; with no
    * WarManager it answers with the error envelope.
    */
   public static String getWarsJson() {
      WarManager world = GameManager.getInstance().world;
      if (world == null) {
         return errorJson("WarManager not initialized (no active game)");
      } else {
         ArrayList<War> wars = world.wars;
         StringBuilder json = new StringBuilder("{");
         json.append("\"wars\":[");
         boolean first = true;

         for(War war : wars) {
            if (!first) {
               json.append(",");
            }

            json.append("{");
            json.append("\"attacker\":\"").append(escapeJson(war.from.key)).append("\"");
            json.append(",\"defender\":\"").append(escapeJson(war.to.key)).append("\"");
            // As in getStateJson, the speed is printed with three decimals and a dot separator.
            json.append(",\"progress\":").append(String.format(Locale.US, "%.3f", war.speed));
            json.append(",\"finished\":").append(war.enabled);
            json.append(",\"attackerWon\":").append(war.hovered);
            json.append(",\"ceasefireActive\":").append(war.ceasefireActive);
            json.append(",\"battleFronts\":").append(war.events.size());
            json.append("}");
            first = false;
         }

         json.append("]}");
         return json.toString();
      }
   }

   // Runs the command on the main thread and waits up to five seconds for its result.
   public static String runOnMainThread(Command command) {
      // A null ScenarioHost.log is treated as no running game, so nothing is posted and the caller
      // gets an error at once.
      if (ScenarioHost.log == null) {
         return errorJson("Game is not running");
      } else {
         // A single-count latch paired with an AtomicReference lets the reply written on the main
         // thread be seen by this waiting thread.
         CountDownLatch done = new CountDownLatch(1);
         AtomicReference result = new AtomicReference();
         // The runnable stores either the command's reply or an error carrying the exception
         // message, and the latch is released in finally so the waiter wakes even when execute
         // throws.
         ScenarioHost.log.postRunnable(() -> {
            try {
               result.set(command.execute());
            } catch (Exception e) {
               result.set(errorJson("Exception: " + e.getMessage()));
            } finally {
               done.countDown();
            }
         });

         try {
            // Timing out does not cancel the posted runnable, which may still run and change game
            // state later; its reply is then discarded.
            if (!done.await(5L, TimeUnit.SECONDS)) {
               return errorJson("Timeout waiting for main thread");
            }
         } catch (InterruptedException e) {
            return errorJson("Interrupted waiting for main thread");
         }

         // Once the latch is released the result is already set, because set happens before
         // countDown in the same runnable.
         return (String)result.get();
      }
   }

   /**
    * Both envelopes escape the message, so quotes or backslashes in it cannot break the JSON; a
    * null message becomes an empty string.
    */
   public static String successJson(String message) {
      return "{\"success\":true,\"message\":\"" + escapeJson(message) + "\"}";
   }

   public static String errorJson(String message) {
      return "{\"error\":true,\"message\":\"" + escapeJson(message) + "\"}";
   }

   // Re-applies the country only if it is the current player country.
   public static void setPlayerCountry(GameApi api, Country country) {
      GameManager manager = GameManager.getInstance();
      if (country == manager.playerCountry) {
         manager.setPlayerCountry(country);
      }
   }

   /**
    * Backslashes are doubled first so the backslashes added for quotes are not doubled again;
    * quotes and newlines then get backslash escapes, carriage returns are dropped and null becomes
    * empty. For example, He said "hi" becomes He said \"hi\".
    */
   public static String escapeJson(String text) {
      if (text == null) {
         return "";
      } else {
         return text.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "");
      }
   }

   /**
    * Scans the WarManager's cells linearly and returns the first whose key equals the name exactly
    * (case-sensitive), or null when none does.
    */
   public static CellInfo findCountry(WarManager world, String name) {
      for(CellInfo cell : (Collection<? extends CellInfo>)world.countries.values()) {
         if (cell.key.equals(name)) {
            return cell;
         }
      }

      return null;
   }

   // Buys the upgrade; if that fails, buys its missing prerequisites first and retries.
   // Spent amounts are deducted from budget[0].
   public static boolean buyUpgradeWithPrerequisites(Country country, String upgrade, long[] budget) {
      // The one-element array lets every recursive call deduct from the same budget. It is checked
      // only for being positive before an attempt, not against the cost, so one purchase can drive
      // it below zero and stop later ones.
      if (budget[0] <= 0L) {
         return false;
      } else {
         // A negative return from buySpecificUpgrade is read as a failed purchase; zero or more is
         // the amount spent.
         long cost = country.buySpecificUpgrade(upgrade);
         if (cost >= 0L) {
            // The cost comes off the shared budget at once, so sibling prerequisite calls see the
            // reduced amount.
            budget[0] -= cost;
            return true;
         } else {
            boolean boughtPrerequisite = false;
            boolean boughtSecond;
            // Matching uses the lowercased name while recursive calls pass camelCase names, which
            // this switch lowercases again. A name with no case here buys no prerequisite and so
            // returns false after one failed attempt.
            switch (upgrade.toLowerCase()) {
               case "steelmill":
                  // Each prerequisite is tried only when its level is 0, and both are tried even
                  // if the first fails. Example: with a budget of 100 the steel mill fails, the
                  // iron mine costs 60 leaving 40, and the coal mine costs 50 leaving -10; a
                  // prerequisite was bought but the budget is no longer positive, so there is no
                  // retry and false is returned.
                  boughtPrerequisite = country.getIronMineLevel() == 0 && buyUpgradeWithPrerequisites(country, "ironMine", budget);
                  boughtSecond = country.getCoalMineLevel() == 0 && buyUpgradeWithPrerequisites(country, "coalMine", budget);
                  boughtPrerequisite = boughtPrerequisite || boughtSecond;
                  break;
               case "munitionsfactory":
                  boughtPrerequisite = country.getSteelMillLevel() == 0 && buyUpgradeWithPrerequisites(country, "steelMill", budget);
                  break;
               case "weaponsfactory":
                  boughtPrerequisite = country.getSteelMillLevel() == 0 && buyUpgradeWithPrerequisites(country, "steelMill", budget);
                  boughtSecond = country.getMunitionsFactoryLevel() == 0 && buyUpgradeWithPrerequisites(country, "munitionsFactory", budget);
                  boughtPrerequisite = boughtPrerequisite || boughtSecond;
                  break;
               case "barracks":
                  boughtPrerequisite = country.getMunitionsFactoryLevel() == 0 && buyUpgradeWithPrerequisites(country, "munitionsFactory", budget);
                  break;
               case "partsworkshop":
                  boughtPrerequisite = country.getSteelMillLevel() == 0 && buyUpgradeWithPrerequisites(country, "steelMill", budget);
                  boughtSecond = country.getAluminumMineLevel() == 0 && buyUpgradeWithPrerequisites(country, "aluminumMine", budget);
                  boughtPrerequisite = boughtPrerequisite || boughtSecond;
                  break;
               case "tankfactory":
                  boughtPrerequisite = country.getPartsWorkshopLevel() == 0 && buyUpgradeWithPrerequisites(country, "partsWorkshop", budget);
                  boughtSecond = country.getOilRefineryLevel() == 0 && buyUpgradeWithPrerequisites(country, "oilRefinery", budget);
                  boughtPrerequisite = boughtPrerequisite || boughtSecond;
                  break;
               case "oilrefinery":
                  boughtPrerequisite = country.getOilWellLevel() == 0 && buyUpgradeWithPrerequisites(country, "oilWell", budget);
                  break;
               case "artilleryfactory":
                  boughtPrerequisite = country.getSteelMillLevel() == 0 && buyUpgradeWithPrerequisites(country, "steelMill", budget);
                  break;
               case "aircraftfactory":
                  boughtPrerequisite = country.getPartsWorkshopLevel() == 0 && buyUpgradeWithPrerequisites(country, "partsWorkshop", budget);
                  boughtSecond = country.getAluminumMineLevel() == 0 && buyUpgradeWithPrerequisites(country, "aluminumMine", budget);
                  boughtPrerequisite = boughtPrerequisite || boughtSecond;
                  break;
               case "navalshipyard":
                  boughtPrerequisite = country.getSteelMillLevel() == 0 && buyUpgradeWithPrerequisites(country, "steelMill", budget);
                  boughtSecond = country.getSawmillLevel() == 0 && buyUpgradeWithPrerequisites(country, "sawmill", budget);
                  boughtPrerequisite = boughtPrerequisite || boughtSecond;
                  break;
               case "nuclearreactor":
                  boughtPrerequisite = country.getUraniumMineLevel() == 0 && buyUpgradeWithPrerequisites(country, "uraniumMine", budget);
                  boughtSecond = country.getSteelMillLevel() == 0 && buyUpgradeWithPrerequisites(country, "steelMill", budget);
                  boughtPrerequisite = boughtPrerequisite || boughtSecond;
            }

            // There is only one retry, made just when some prerequisite was bought and budget
            // remains; a second failure returns false while the bought prerequisites stay paid
            // for.
            if (boughtPrerequisite && budget[0] > 0L) {
               cost = country.buySpecificUpgrade(upgrade);
               if (cost >= 0L) {
                  budget[0] -= cost;
                  return true;
               }
            }

            return false;
         }
      }
   }
}
