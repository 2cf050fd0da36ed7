/*
 * Holds a full copy of the game world as public fields so it can be serialized with Kryo and sent
 * in a WorldStateSyncMessage. The top-level object carries the tick number, day and AI tick
 * counters, and lists of nested snapshots for countries, wars, waves, ships, buildings and
 * territory changes. The nested classes are flat field holders with no logic, and each one is
 * registered separately in NetworkProtocol. Because Kryo's default field serializer writes fields
 * without names or tags, adding, removing or retyping a field changes the wire format, and both
 * sides must run the same class.
 */
package ru.nortarex.david.cgs.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;

public class WorldStateSnapshot {

    /**
     * tickNumber is separate from the counters in gameDays and aiBrainGameTick, which sit at the
     * end of the field list.
     */
    public int tickNumber;

    /**
     * Every list and map here starts empty rather than null, so code that builds a snapshot can
     * add to it without checks; on receipt, Kryo replaces them with the sender's values.
     */
    public HashMap<String, String> renamedCountries = new HashMap<>();
    public ArrayList<CountrySnapshot> countries = new ArrayList<>();
    public ArrayList<WarSnapshot> wars = new ArrayList<>();
    public ArrayList<WaveSnapshot> activeWaves = new ArrayList<>();
    public ArrayList<ShipSnapshot> ships = new ArrayList<>();
    public ArrayList<FortificationSnapshot> fortifications = new ArrayList<>();
    public ArrayList<SiloSnapshot> missileSilos = new ArrayList<>();
    public ArrayList<AirDefenseSnapshot> airDefenses = new ArrayList<>();
    public ArrayList<TerritoryDelta> territoryDeltas = new ArrayList<>();
    /**
     * Uses the same TerritoryDelta record as territoryDeltas but keeps naval changes in their own
     * list.
     */
    public ArrayList<TerritoryDelta> navalTerritoryDeltas = new ArrayList<>();
    /**
     * Stored as boxed Integer values inside an ArrayList, unlike the primitive color-key fields
     * elsewhere.
     */
    public ArrayList<Integer> humanPlayerColors = new ArrayList<>();
    public ArrayList<NewCountryInfo> newCountries = new ArrayList<>();
    public int gameDays;
    public int aiBrainGameTick;

    public WorldStateSnapshot() {
    }

    /**
     * Pairs a color key with RGB floats, a name, a strength value and a tag, all sent as one
     * record.
     */
    public static class NewCountryInfo {
        public int colorKey;
        public float r, g, b;
        public String name;
        public int strength;
        public String tag;

        public NewCountryInfo() {
        }

        /**
         * Assigns each argument to the field of the same name; the no-arg constructor above stays
         * for Kryo.
         */
        public NewCountryInfo(int colorKey, float r, float g, float b, String name, int strength, String tag) {
            this.colorKey = colorKey;
            this.r = r;
            this.g = g;
            this.b = b;
            this.name = name;
            this.strength = strength;
            this.tag = tag;
        }
    }

    /**
     * No constructor is declared, so the implicit public no-arg one lets Kryo create instances;
     * field initializers below still run at that point.
     */
    public static class CountrySnapshot {
        public String name;
        public String tag;
        public int baseStrength;
        public int aiEconomyLevel;
        public int aiMilitaryLevel;
        public int originalPixels;
        public int currentPixels;
        /**
         * aiRelations and influenceMap have no initializer and stay null unless the builder sets
         * them, unlike the maps declared later in this class.
         */
        public HashMap<String, Integer> aiRelations;
        public HashMap<String, Integer> influenceMap;
        /**
         * allyOfCountryName and puppetMasterName point to other countries by name string, not by
         * color key.
         */
        public String allyOfCountryName;
        public int allianceCooldownTargetTick;
        public boolean allianceMandatoryWar;
        public int allianceSubsidiesPercent;
        public boolean isPuppet;
        public int goldTributePercent;
        public int resourceTributePercent;
        public String puppetMasterName;
        public boolean isAlly;
        public boolean hasCasusBelli;
        public int justificationProgress;

        public int powerTier;
        /**
         * Stockpiles, unit counts and incomes are longs, while levels and percentages are ints.
         */
        public long gold;
        public long manpower;
        public long maxManpowerDrained;
        public long currentManpowerDrained;
        public long lastNaturalGrowth;
        public long infantry;
        public long tanks;
        public long artillery;
        public long aircraft;
        public long ships;
        public long trucks;
        public long mechParts;
        public long ammo;
        public long fuel;
        public float warExhaustion;
        public float libertyDesire;
        public int playerRelation;
        public boolean holdCourse;
        public long totalCasualties;
        public long peakMilitaryStrength;
        public long baseGoldIncome;
        public long baseManpowerIncome;
        public long baseTimberIncome;
        public long baseCoalIncome;
        public long baseCopperIncome;
        public long baseAluminumIncome;
        public long baseIronIncome;
        public long baseOilIncome;
        public long baseRubberIncome;
        public long baseUraniumIncome;
        public long tradeGoldIncome;
        public int autoIncomeLevel;
        public int clickPowerLevel;

        /**
         * Each target value is an int and its matching actual value is a float, so the two sets
         * are stored in parallel.
         */
        public int targetMilitarySpending;
        public int targetSocialSecurity;
        public int targetTaxation;
        public int targetConscription;
        public int targetScienceFunding;
        public int targetNuclearSpending;
        public float actualMilitarySpending;
        public float actualSocialSecurity;
        public float actualTaxation;
        public float actualConscription;
        public float actualScienceFunding;
        public float actualNuclearSpending;
        public float revolutionRisk;
        public int rebellionStage;

        /**
         * Each of the three clicker groups (auto, military, diplomatic) has a paused flag,
         * active-end and cooldown-end values, and a paused-remaining value.
         */
        public boolean isAutoclickerPaused;
        public long autoclickerActiveEnd;
        public long autoclickerCooldownEnd;
        public long autoclickerPausedRemainingMs;
        /**
         * Starts at 1, so a snapshot built without setting it sends a multiplier of 1 rather than
         * 0.
         */
        public int autoclickerMultiplier = 1;

        public boolean isMilClickerPaused;
        public long milClickerActiveEnd;
        public long milClickerCooldownEnd;
        public boolean isDiploClickerPaused;
        public long diploClickerActiveEnd;
        public long diploClickerCooldownEnd;
        public long diplomacyPoints;

        /**
         * supportForms is a string-to-float map and starts empty; the four support* float fields
         * below are sent alongside it.
         */
        public HashMap<String, Float> supportForms = new HashMap<>();

        public long milClickerPausedRemainingMs;

        public long diploClickerPausedRemainingMs;
        /**
         * pausedProductions, customUpgradeLevels and customResourceStocks start empty, not null.
         */
        public ArrayList<String> pausedProductions = new ArrayList<>();
        public HashMap<String, Integer> customUpgradeLevels = new HashMap<>();
        public HashMap<String, Long> customResourceStocks = new HashMap<>();
        public float supportDemocracy;
        public float supportAuthoritarianism;
        public float supportTotalitarianism;
        public float supportCommunism;
        /**
         * New instances start at 60 and 25; unless the builder overwrites them, these values are
         * what gets sent.
         */
        public int targetInfantryPct = 60;
        public int targetArtilleryPct = 25;

        public float sciencePoints;
        /**
         * researchedTechs and researchQueue have no initializer, so they are null unless the
         * builder fills them.
         */
        public ArrayList<String> researchedTechs;
        public ArrayList<String> researchQueue;

        public long timber;
        public long coal;
        public long copper;
        public long aluminum;
        public long iron;
        public long oil;
        public long rubber;
        public long steel;
        public long consumerGoods;
        public long electronics;

        public long uranium;
        public long nuclearWeapons;
        public long satellites;
        public int spaceCenterLevel;
        public int nuclearReactorLevel;

        public int tradePostLevel;
        public float epidemicSeverity;
        public int epidemicTicksLeft;
        public boolean hasEpidemic;
        public int warStartTerritorySize;

        /**
         * Building levels are plain int fields, one per building type, so a new building type
         * means a new field and a change in the wire format.
         */
        public int sawmillLevel;
        public int ironMineLevel;
        public int barracksLevel;
        public int tankFactoryLevel;
        public int artilleryFactoryLevel;
        public int aircraftFactoryLevel;
        public int navalShipyardLevel;
        public int fortificationLevel;
        public int oilWellLevel;
        public int coalMineLevel;
        public int copperMineLevel;
        public int aluminumMineLevel;
        public int oilRefineryLevel;
        public int steelMillLevel;
        public int rubberPlantationLevel;
        public int lightIndustryLevel;
        public int partsWorkshopLevel;
        public int electronicsPlantLevel;
        public int weaponsFactoryLevel;
        public int uraniumMineLevel;
        public int mechBarracksLevel;
        public int munitionsFactoryLevel;
        public int taxOfficeLevel;
        public int autoPlantLevel;

        public int railroadLevel;
        public int universityLevel;
        public int diplomatLevel;
        public int financeLevel;

        /**
         * Both are plain strings and are null unless the builder sets them.
         */
        public String currentFormName;
        public String targetCourseName;
    }

    /**
     * Sides are identified by color keys; uniqueId is a separate int for the war itself.
     */
    public static class WarSnapshot {
        public int uniqueId;
        public int attackerColorKey;
        public int defenderColorKey;
        /**
         * parentColorKey, rebelColorKey and originalParentName are stored alongside attacker and
         * defender and carry the isRebellion case.
         */
        public boolean isRebellion;
        public int parentColorKey;
        public int rebelColorKey;
        public String originalParentName;
        public float progress;
        public boolean peaceOffered;
        public boolean attackerWon;
        public boolean finished;
        public long attackerCasualties;
        public long defenderCasualties;
        public long attackerEquipLoss;
        public long defenderEquipLoss;
        /**
         * The ceasefire fields combine a flag, two float timers and a status string.
         */
        public boolean ceasefireActive;
        public float ceasefireTimer;
        public String ceasefireStatus;
        public float ceasefireFadeTimer;

        public WarSnapshot() {
        }
    }

    /**
     * Holds a center point in ints and radius, age, strength and their maxima as floats, plus
     * owner and enemy color keys.
     */
    public static class WaveSnapshot {
        public int ownerColor;
        public int enemyColor;
        public int centerX;
        public int centerY;
        public float radius;
        public float age;
        public boolean isNaval;
        public float strength;
        public float maxRadius;
        public float maxAge;

        public WaveSnapshot() {
        }
    }

    /**
     * Each ship has an int id, owner and target color keys, float x and y, and a grace timer.
     */
    public static class ShipSnapshot {
        public int id;
        public int ownerColorKey;
        public int targetColorKey;
        public float x;
        public float y;
        public float graceTimer;

        public ShipSnapshot() {
        }
    }

    /**
     * Each entry records one x, y coordinate and the color key of its new owner.
     */
    public static class TerritoryDelta {
        public int x;
        public int y;
        public int newOwnerColorKey;

        public TerritoryDelta() {
        }

        /**
         * Sets all three fields; the no-arg constructor above stays for Kryo.
         */
        public TerritoryDelta(int x, int y, int newOwnerColorKey) {
            this.x = x;
            this.y = y;
            this.newOwnerColorKey = newOwnerColorKey;
        }
    }

    /**
     * Keyed by integer x and y with an owner color key; the planned, building and timer fields are
     * sent together with the click counts.
     */
    public static class FortificationSnapshot {
        public int x;
        public int y;
        public int ownerColorKey;
        public int plannedClicks;
        public float demolishTimer;
        public boolean planned;
        public boolean building;
        public float buildTimer;
        public int clicks;

        public FortificationSnapshot() {
        }
    }

    /**
     * Like AirDefenseSnapshot below, it has x, y, owner, clicks and two timers, plus a
     * launchesUsed count.
     */
    public static class SiloSnapshot {
        public int x;
        public int y;
        public int ownerColorKey;
        public int clicks;
        public float reloadTimer;
        public float demolishTimer;
        public int launchesUsed;

        public SiloSnapshot() {
        }
    }

    /**
     * Has the same fields as SiloSnapshot except launchesUsed.
     */
    public static class AirDefenseSnapshot {
        public int x;
        public int y;
        public int ownerColorKey;
        public int clicks;
        public float reloadTimer;
        public float demolishTimer;

        public AirDefenseSnapshot() {
        }
    }
}
