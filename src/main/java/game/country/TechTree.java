/*
 * Holds upgrade definitions and research technologies. createDefaults builds the standard set:
 * upgrades keyed by id, each with a base cost, growth rate, category and optional resource costs,
 * plus fresh copies of every entry in Technology.ALL_TECHNOLOGIES, while the per-country,
 * starting-technology and starting-upgrade maps stay empty. Upgrade and ResourceCost are plain
 * data with chaining setters, so each entry is built in one expression.
 */
package game.country;

import app.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TechTree {
    /**
     * Upgrade definitions by id such as "sawmill"; putting an existing id replaces the earlier
     * entry.
     */
    public Map<String, Upgrade> upgrades = new HashMap<>();
    /**
     * A second level of upgrade maps under an extra string key; createDefaults leaves it empty.
     */
    public Map<String, Map<String, Upgrade>> countryUpgrades = new HashMap<>();
    public List<String> customResourcesList = new ArrayList<>();
    public List<Technology> technologies = new ArrayList<>();
    /**
     * Lists of technology ids under a string key; createDefaults resets this and startingUpgrades
     * to empty maps.
     */
    public Map<String, List<String>> startingTechnologies = new HashMap<>();
    public Map<String, Map<String, Integer>> startingUpgrades = new HashMap<>();

    public static TechTree createDefaults() {
        TechTree techTree = new TechTree();
        // Each newUpgrade call receives a base cost, a growth rate between 1.28 and 1.52 and one
        // of the categories economy, infrastructure, projects or military; cost(...) then attaches
        // resource amounts with their two flags.
        techTree.upgrades.put("clickpower", MathUtil.newUpgrade(240, 1.28, "economy"));
        techTree.upgrades.put("autoincome", MathUtil.newUpgrade(480, 1.28, "economy"));
        // finance is the only default whose resource cost passes false for useLevelPlusOne; every
        // other resource cost passes true for both flags.
        techTree.upgrades.put("finance", MathUtil.newUpgrade(1908, 1.28, "economy").cost("wood", 242L, true, false));
        techTree.upgrades.put("taxoffice", MathUtil.newUpgrade(3174, 1.32, "economy").cost("steel", 121L, true, true).cost("wood", 242L, true, true));
        techTree.upgrades.put("tradepost", MathUtil.newUpgrade(2856, 1.32, "economy").cost("steel", 242L, true, true).cost("wood", 484L, true, true));
        techTree.upgrades.put("ironmine", MathUtil.newUpgrade(1110, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        techTree.upgrades.put("coalmine", MathUtil.newUpgrade(1272, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        techTree.upgrades.put("oilwell", MathUtil.newUpgrade(1908, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        techTree.upgrades.put("sawmill", MathUtil.newUpgrade(1032, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        techTree.upgrades.put("rubberplantation", MathUtil.newUpgrade(1908, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        techTree.upgrades.put("aluminummine", MathUtil.newUpgrade(2220, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        techTree.upgrades.put("uraniummine", MathUtil.newUpgrade(7140, 1.40, "economy").cost("iron", 242L, true, true).cost("wood", 242L, true, true));
        techTree.upgrades.put("coppermine", MathUtil.newUpgrade(2220, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        techTree.upgrades.put("steelmill", MathUtil.newUpgrade(4764, 1.36, "infrastructure").cost("iron", 48L, true, true).cost("coal", 48L, true, true));
        techTree.upgrades.put("oilrefinery", MathUtil.newUpgrade(5556, 1.36, "infrastructure").cost("oil", 97L, true, true));
        techTree.upgrades.put("munitionsfactory", MathUtil.newUpgrade(4764, 1.36, "infrastructure").cost("steel", 48L, true, true));
        techTree.upgrades.put("partsworkshop", MathUtil.newUpgrade(7140, 1.36, "infrastructure").cost("steel", 48L, true, true).cost("aluminum", 48L, true, true));
        techTree.upgrades.put("railroad", MathUtil.newUpgrade(9522, 1.40, "infrastructure").cost("steel", 97L, true, true).cost("wood", 97L, true, true));
        // Costs may name any string key, not only raw resources like wood or iron; consumergoods
        // and electronics appear here.
        techTree.upgrades.put("university", MathUtil.newUpgrade(14280, 1.44, "infrastructure").cost("consumergoods", 97L, true, true).cost("electronics", 48L, true, true));
        techTree.upgrades.put("diplomat", MathUtil.newUpgrade(1110, 1.32, "infrastructure"));
        techTree.upgrades.put("lightindustry", MathUtil.newUpgrade(7140, 1.40, "projects").cost("wood", 97L, true, true).cost("oil", 48L, true, true));
        techTree.upgrades.put("electronicsplant", MathUtil.newUpgrade(11904, 1.40, "projects").cost("copper", 97L, true, true).cost("rubber", 48L, true, true));
        techTree.upgrades.put("autoplant", MathUtil.newUpgrade(14280, 1.40, "projects").cost("steel", 145L, true, true).cost("mechParts", 97L, true, true));
        techTree.upgrades.put("mechbarracks", MathUtil.newUpgrade(15870, 1.40, "projects").cost("trucks", 48L, true, true).cost("ammo", 97L, true, true));
        techTree.upgrades.put("barracks", MathUtil.newUpgrade(2382, 1.36, "military").cost("ammo", 48L, true, true));
        techTree.upgrades.put("weaponsfactory", MathUtil.newUpgrade(4764, 1.36, "military").cost("steel", 48L, true, true).cost("ammo", 48L, true, true));
        techTree.upgrades.put("artilleryfactory", MathUtil.newUpgrade(7140, 1.40, "military").cost("steel", 97L, true, true));
        techTree.upgrades.put("tankfactory", MathUtil.newUpgrade(14280, 1.40, "military").cost("steel", 97L, true, true).cost("mechParts", 48L, true, true));
        techTree.upgrades.put("aircraftfactory", MathUtil.newUpgrade(19044, 1.40, "military").cost("aluminum", 97L, true, true).cost("mechParts", 48L, true, true));
        techTree.upgrades.put("navalshipyard", MathUtil.newUpgrade(23808, 1.40, "military").cost("steel", 145L, true, true).cost("wood", 97L, true, true));
        techTree.upgrades.put("nuclearreactor", MathUtil.newUpgrade(55548, 1.52, "military").cost("uranium", 242L, true, true).cost("steel", 145L, true, true));
        // spacecenter is the one default with three resource costs; a repeated resource in cost()
        // calls would overwrite rather than add.
        techTree.upgrades.put("spacecenter", MathUtil.newUpgrade(55548, 1.52, "projects").cost("steel", 250L, true, true).cost("electronics", 150L, true, true).cost("aluminum", 200L, true, true));
        techTree.upgrades.put("fortification", MathUtil.newUpgrade(4764, 1.36, "military").cost("coal", 242L, true, true).cost("steel", 48L, true, true));
        techTree.technologies = new ArrayList<>();
        // Copies each template rather than sharing it: the upgrade, forbidden and allowed lists
        // are new ArrayLists, so editing this tree's technologies does not alter the lists in
        // ALL_TECHNOLOGIES. The prerequisites are turned into an array for the constructor.
        for (Technology technology : Technology.ALL_TECHNOLOGIES) {
            Technology t = new Technology(technology.id, technology.nameKey, technology.descriptionKey, technology.branch, technology.r, technology.theta, technology.baseScienceCost, new ArrayList<>(technology.unlockedUpgrades), technology.prerequisites.toArray(new String[0]));
            // The constructor call above passes none of these, so they are copied separately.
            t.minYear = technology.minYear;
            t.epoch = technology.epoch;
            t.forbiddenCountries = new ArrayList<>(technology.forbiddenCountries);
            t.allowedCountries = new ArrayList<>(technology.allowedCountries);
            techTree.technologies.add(t);
        }
        techTree.startingTechnologies = new HashMap<>();
        techTree.startingUpgrades = new HashMap<>();
        return techTree;
    }

    /**
     * Every collection starts empty, so a tree made directly has no upgrades or technologies until
     * filled.
     */
    public TechTree() {
        this.upgrades = new HashMap<>();
        this.countryUpgrades = new HashMap<>();
        this.customResourcesList = new ArrayList<>();
        this.technologies = new ArrayList<>();
        this.startingTechnologies = new HashMap<>();
        this.startingUpgrades = new HashMap<>();
    }

    /**
     * Definition of one purchasable upgrade: baseCost and growthRate come from the constructor,
     * customResources maps a resource name to its ResourceCost, and production and consumption map
     * item names to amounts.
     */
    public static class Upgrade {
        public int baseCost;
        public double growthRate;
        /**
         * Stays 1.0 unless the three-argument constructor sets it.
         */
        public float resourceMultiplier = 1.0f;
        public Map<String, ResourceCost> customResources = new HashMap<>();
        public String category = "projects";
        public Map<String, Long> production = new HashMap<>();
        public Map<String, Long> consumption = new HashMap<>();

        /**
         * Leaves baseCost and growthRate at zero and the other fields at their initializer
         * defaults.
         */
        public Upgrade() {}

        public Upgrade(int base, double growthRate) {
            this.baseCost = base;
            this.growthRate = growthRate;
            this.resourceMultiplier = 1.0f;
            this.customResources = new HashMap<>();
            this.category = "projects";
            this.production = new HashMap<>();
            this.consumption = new HashMap<>();
        }

        public Upgrade(int base, double growthRate, float resourceMultiplier) {
            this.baseCost = base;
            this.growthRate = growthRate;
            this.resourceMultiplier = resourceMultiplier;
            this.customResources = new HashMap<>();
            this.category = "projects";
            this.production = new HashMap<>();
            this.consumption = new HashMap<>();
        }

        public Upgrade category(String cat) {
            this.category = cat;
            return this;
        }

        /**
         * The builder methods each put into one map and return this; a second call with the same
         * key replaces the earlier amount.
         */
        public Upgrade cons(String item, long amount) {
            this.consumption.put(item, amount);
            return this;
        }

        /**
         * The two flags are stored unchanged in a new ResourceCost with levelMultiplier 1.0.
         */
        public Upgrade cost(String resource, long amount, boolean scaleWithLevel, boolean useLevelPlusOne) {
            this.customResources.put(resource, new ResourceCost(amount, scaleWithLevel, useLevelPlusOne));
            return this;
        }

        public Upgrade prod(String item, long amount) {
            this.production.put(item, amount);
            return this;
        }
    }

    /**
     * Amount of one resource an upgrade requires, with two flags and a multiplier; the no-argument
     * form leaves baseAmount 0 and both flags true.
     */
    public static class ResourceCost {
        public long baseAmount;
        public boolean scaleWithLevel = true;
        public boolean useLevelPlusOne = true;
        public float levelMultiplier = 1.0f;

        public ResourceCost() {}

        public ResourceCost(long amount, boolean scale, boolean plusOne) {
            this.baseAmount = amount;
            this.scaleWithLevel = scale;
            this.useLevelPlusOne = plusOne;
            this.levelMultiplier = 1.0f;
        }
    }
}
