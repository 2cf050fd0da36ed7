/*
 * Holds the research tree as one shared static list of Technology nodes, with the rules that
 * price, gate, place and draw them. Loading the class runs the static block, which fills
 * ALL_TECHNOLOGIES through loadDefaultTechnologies: it first resolves a start year from
 * GameManager and then adds the hard-coded table of five epochs. The lookups getById,
 * getGatingTech, getByType and getVirtualParent all scan that list in insertion order, so the
 * order of the adds decides which node wins when several match. getEffectiveScienceCost scales
 * baseScienceCost from the current game year, the start year and a Country's researched ids.
 * isAvailable and isCountryAllowed filter a node by year and by country lists, while
 * getBranchColor, getTechnologyIcon and the r/theta fields feed the radial drawing.
 */
package game.country;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.assets.GameImages;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu.UpgradeType;

/**
 * A technology node in the research tree.
 *
 * Each technology lists its prerequisites and the upgrades it unlocks.
 */
public class Technology {
    /**
     * Key used wherever a node is referenced: prerequisites, researchedTechs and unlock lookups.
     * getById ignores underscores and case when matching it. getTechnologyIcon,
     * isEpochFullyResearched and step 5 of getVirtualParent compare it exactly, so an id must be
     * spelled the same way in every list to behave the same everywhere.
     */
    public String id;

    /**
     * Builds an empty node whose four lists start empty, with id, keys and branch left null. Set
     * id before adding such a node to ALL_TECHNOLOGIES, because getById and getGatingTech call
     * methods on every stored id while scanning.
     */
    public Technology() {
        this.prerequisites = new ArrayList<>();
        this.unlockedUpgrades = new ArrayList<>();
        // The field initializers have already created these two lists, so this replaces them with
        // fresh empty ones and the result is the same.
        this.forbiddenCountries = new ArrayList<>();
        this.allowedCountries = new ArrayList<>();
        this.epoch = 0;
    }
    /** Époque de la technologie (0 à 4). */
    public int epoch = 0;
    /**
     * nameKey and descriptionKey hold localization keys, not display text. In the default data
     * descriptionKey is nameKey plus "_desc", and nameKey may be shorter than id, e.g.
     * tech_defensive_works uses tech_def_works.
     */
    public String nameKey;
    public String descriptionKey;
    /**
     * Holds "Economy", "Military" or "Politics" in the default data. getBranchColor turns it into
     * a colour, and getVirtualParent only links nodes whose branch matches ignoring case. A null
     * branch never matches there.
     */
    public String branch;

    // Radial tree placement
    /** Rayon de la technologie dans l'arbre radial. */
    public int r;

    /** Angle polaire de la technologie en degrés. */
    public int theta;

    /** Science cost required to unlock this technology. */
    public float baseScienceCost;

    /** Upgrades unlocked by this technology (UpgradeType names). */
    public List<String> unlockedUpgrades;

    /** Prerequisite technology IDs. */
    public List<String> prerequisites;
    /**
     * Earliest game year at which isAvailable lets the node through, where 0 means no floor. The
     * default data sets it on many later nodes, e.g. 1850 for tech_oil_extraction. No other method
     * in this class reads it.
     */
    public int minYear = 0;
	/**
	 * Holds country ids barred from this node. isAvailable and isCountryAllowed compare each
	 * entry, ignoring case, with the caller's lower-cased and trimmed id, and a match makes both
	 * return false.
	 */
	public List<String> forbiddenCountries = new ArrayList<>();
    /**
     * When the list is not empty it acts as a whitelist: a non-null country id missing from it is
     * refused, even if it is not in forbiddenCountries. Every node built by the loader starts with
     * both lists empty.
     */
    public List<String> allowedCountries = new ArrayList<>(); // Si vide = tout le monde.
	// --- STATIC DATABASE ---
    public static final List<Technology> ALL_TECHNOLOGIES = new ArrayList<>();

    // Charge les données immédiatement au lancement
    static {
        // Runs once when the class is initialised. It must stay below the ALL_TECHNOLOGIES
        // declaration, because static initialisers run in text order and the list would otherwise
        // still be null when the loader adds to it.
        loadDefaultTechnologies();
    }

    /** Color used to draw a branch of the tree. */
    public static Color getBranchColor(String branch) {
        // The literal is the receiver, so a null branch is tolerated and the match ignores case.
        // Any other value, including null or a misspelling, falls through to the blue colour. A
        // new Color is built on each call, so changing the result affects no other caller.
        if ("Military".equalsIgnoreCase(branch)) return new Color(1.00f, 0.30f, 0.30f, 1f);
        if ("Economy".equalsIgnoreCase(branch)) return new Color(1.00f, 0.80f, 0.20f, 1f);
        return new Color(0.30f, 0.60f, 1.00f, 1f); // Politics
    }

    /**
     * Find a technology by ID.
     */
    public static Technology getById(String id) {
        // Returns null both for a null id and for an id with no match, so callers cannot tell the
        // two cases apart.
        if (id == null) return null;
        // Both sides drop underscores and ignore case, so "TECH_BASIC_TOOLS", "techbasictools" and
        // "tech_basic_tools" all find the same node. Two ids that differed only in underscores or
        // case would collide, and the earlier one in the list would win.
        String norm = id.replace("_", "").toLowerCase();
        for (Technology t : ALL_TECHNOLOGIES) {
            // Linear scan that re-normalises every stored id on each call; with the default table
            // that is up to 175 comparisons per lookup.
            if (t.id.replace("_", "").toLowerCase().equals(norm)) return t;
        }
        return null;
    }

    /**
     * Find the technology gating an upgrade.
     *
     * If multiple technologies list the same unlock, this returns the first match.
     */
    public static Technology getByType(UpgradeType type) {
        // Goes through the upgrade name. UpgradeType.SAWMILL gives "SAWMILL", getGatingTech finds
        // tech_basic_tools as the first node listing it, and getById turns that id back into the
        // node. An upgrade that no node lists yields null from getGatingTech, and getById returns
        // null for it.
        if (type == null) return null;
        return getById(getGatingTech(type.name()));
    }

    /**
     * Compute the effective science cost for a country.
     *
     * Techs of a later epoch cost 4x per epoch ahead; otherwise the advance
     * penalty triples the cost and the lagging discount divides it by 1.5.
     */
    public static float getEffectiveScienceCost(Technology t, Country country) {
        // A null tech costs nothing. A null country skips every modifier below and gets the raw
        // baseScienceCost.
        if (t == null) return 0f;

        float baseCost = t.baseScienceCost;
        if (country != null) {
            // The future check uses the running game year. The penalty and discount below use
            // GameManager.startYear, so a game that has moved into a later epoch still judges them
            // by the epoch it started in.
            int currYear = GameManager.getInstance().getGameYear();
            int currEpoch = getEpochByYear(currYear);

            // Calcul de la distance temporelle
            if (t.epoch > currEpoch) {
                // Si la tech est dans le futur, le coût explose (x4 par époque sautée)
                int delta = t.epoch - currEpoch;
                // Each epoch ahead multiplies the cost by 4. A 700-cost tech of epoch 3 costs 2800
                // at game year 1600 (epoch 2) and 11200 at year 1200 (epoch 1). The largest jump,
                // epoch 4 seen from epoch 0, is 256 times.
                baseCost *= (float) Math.pow(4.0, delta); 
            } 
            // Le coût TRIPLE (Handicap) si les époques précédentes ne sont pas finies
            else if (isAdvancePenaltyActive(t, country)) {
                // Reached only when the tech is not ahead of the current epoch but is ahead of the
                // starting epoch. Example: in a game started in 1700 (epoch 2), at year 1800
                // tech_armor (epoch 3, cost 700) costs 2100 until every epoch-2 node is
                // researched, then 700.
                baseCost *= 3.00f; 
            }
            // Tech du passé : coût divisé par 1.5
            else if (isLaggingDiscountActive(t, country)) {
                // Applies only to techs older than the starting epoch: tech_basic_tools (95) costs
                // about 63.33 in a game started in 1700. The penalty needs the tech's epoch above
                // the starting epoch and the discount needs it below, so the two never both hold,
                // and the else chain applies at most one multiplier anyway.
                baseCost /= 1.5f; 
            }
        }
        // The result is a float and is not rounded, so fractional costs such as 63.33 reach the
        // caller as they are.
        return baseCost;
    }

    // --- HELPERS ---

    public static int getEpochByYear(int year) {
        // Splits years into epochs 0 to 4 at 1000, 1500, 1800 and 1950. For example 999 gives 0,
        // 1000 gives 1, 1799 gives 2, 1800 gives 3, and 1950 or any later year gives 4. Negative
        // years fall into epoch 0.
        if (year < 1000) return 0;
        if (year < 1500) return 1;
        if (year < 1800) return 2;
        if (year < 1950) return 3;
        return 4;
    }

    /**
     * True when the tech lies past the starting epoch while some epoch, from the starting one up
     * to just below the tech's, is not fully researched. Null input, or any exception from
     * GameManager or from the checks, counts as no penalty.
     */
    public static boolean isAdvancePenaltyActive(Technology t, Country c) {
        if (t == null || c == null) return false;
        try {
            // The starting epoch comes from startYear, not the current game year. For a given game
            // the result therefore changes only as the country researches nodes.
            int myEpoch = getEpochByYear(GameManager.getInstance().startYear);
            // Si la tech est à l'époque actuelle ou passée, aucun malus
            if (t.epoch <= myEpoch) return false; 

            // Si la tech est dans le futur, on vérifie si on a tout fini avant
            for (int e = myEpoch; e < t.epoch; e++) {
                if (!isEpochFullyResearched(e, c)) return true;
            }
        } catch (Exception e) { }
        // The exception is swallowed, so an unready GameManager yields normal pricing rather than
        // an error.
        return false;
    }
    
    /**
     * True when the country holds the id of every node of that epoch in ALL_TECHNOLOGIES, which is
     * 35 nodes with the default data. An epoch number with no nodes, such as 5 or -1, counts as
     * complete. A null country or null researchedTechs never counts as complete.
     */
    public static boolean isEpochFullyResearched(int epoch, Country c) {
        if (c == null || c.researchedTechs == null) return false;
        for (Technology tech : ALL_TECHNOLOGIES) {
            // Membership uses the exact id string, without the underscore and case folding that
            // getById applies.
            if (tech.epoch == epoch && !c.researchedTechs.contains(tech.id)) {
                return false; 
            }
        }
        return true; 
    }

    /**
     * Grants the discount only to techs of an epoch strictly below the starting epoch. A tech of
     * the starting epoch or later, null input, or an exception all mean no discount.
     */
    public static boolean isLaggingDiscountActive(Technology t, Country c) {
        if (t == null || c == null) return false;
        try {
            // Le coût est réduit UNIQUEMENT si elle est strictement inférieure à l'époque actuelle
            int myEpoch = getEpochByYear(GameManager.getInstance().startYear);
            if (t.epoch < myEpoch) return true; 
        } catch (Exception e) { }
        return false;
    }

    /**
     * Return the ID of the first technology that unlocks an upgrade or building.
     */
    public static String getGatingTech(String upgradeName) {
        // Finds the first node, in ALL_TECHNOLOGIES order, whose unlock list names the upgrade.
        // Null input or no match gives null.
        if (upgradeName == null) return null;
        // Both sides are folded the same way as in getById, so "IRON_MINE" and "ironmine" both
        // match an entry written "IRON_MINE".
        String norm = upgradeName.replace("_", "").toLowerCase();

        for (Technology t : ALL_TECHNOLOGIES) {
            // Skips nodes whose unlock list was set to null after construction; neither
            // constructor leaves it null.
            if (t.unlockedUpgrades == null) continue;
            for (String u : t.unlockedUpgrades) {
                if (u.replace("_", "").toLowerCase().equals(norm)) {
                    // Returns the id rather than the node; getByType turns it back into a
                    // Technology through getById.
                    return t.id;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the associated icon for a technology, with fallback mapping.
     */
    public static int getTechnologyIcon(Technology t) {
        // Maps ids to GameImages entries by exact, case-sensitive match, unlike getById, so an id
        // that differs only in case or underscores gets the default image. A null tech or a null
        // id also gets GameImages.pixel.
        if (t != null && t.id != null) {
            // Each group of case labels falls through to one shared return. A new id needs only a
            // label in the right group, and Java rejects a duplicate label at compile time, so one
            // id cannot map to two images.
            switch (t.id) {
                // Navires et matériaux
                case "tech_dreadnoughts":
                case "tech_aircraft_carriers":
                case "tech_frigates":
                case "tech_mass_production":
                case "tech_cold_chains":
                case "tech_naval_tactics":
                case "tech_navigation":
                case "tech_caravels":
                case "tech_synthetic_materials":
                case "tech_naval_engineering":
                case "tech_submarine_warfare":
                case "tech_war_galleys":
                case "tech_synthetic_wood":
                case "tech_plantation_economy":
                case "tech_naval_warfare_basic":
                case "tech_synthetic_fibers":
                case "tech_advanced_materials":
                case "tech_irrigation":
                case "tech_sewage_systems":
                case "tech_aqueducts":
                    // Naval, material and water-works ids share the ship image.
                    return GameImages.decoNavalShip;

                // Véhicules
                case "tech_armor":
                case "tech_mechanized_warfare":
                    // Only these two vehicle ids use the tank image.
                    return GameImages.buildingTank;

                // Électronique et chimie
                case "tech_radar":
                case "tech_cyber_warfare":
                case "tech_smart_fabrics":
                case "tech_nanotechnology":
                case "tech_radio_communication":
                case "tech_electrification":
                case "tech_advanced_chemistry":
                case "tech_superalloys":
                case "tech_total_war":
                    return GameImages.iconStrength;

                // Savoir et artisanat
                case "tech_windmills":
                case "tech_universities_medieval":
                case "tech_public_education":
                case "tech_weaving_guilds":
                case "tech_digital_classrooms":
                case "tech_masonry":
                case "tech_textiles":
                case "tech_military_depots":
                case "tech_blast_furnace":
                case "tech_metallurgy":
                case "tech_writing":
                case "tech_academic_research":
                case "tech_pamphleteering":
                case "tech_scientific_management":
                case "tech_iron_forging":
                case "tech_printing_press":
                case "tech_scientific_method":
                case "tech_spinning_jenny":
                case "tech_philosophy":
                case "tech_steel_processing":
                case "tech_enlightenment":
                case "tech_pottery":
                case "tech_scholasticism":
                case "tech_water_wheels":
                case "tech_steel_alloys":
                    return GameImages.buildingWorkshop;

                // Industrie et transports
                case "tech_automation":
                case "tech_road_building":
                case "tech_assembly_line":
                case "tech_heavy_industry":
                case "tech_industrial_planning":
                case "tech_steam_power":
                case "tech_baggage_trains":
                case "tech_urban_transit":
                case "tech_motorized_logistics":
                    return GameImages.menuTrain;

                // Agriculture et nutrition
                case "tech_crop_rotation":
                case "tech_canning":
                case "tech_food_preservation":
                case "tech_refrigeration":
                case "tech_animal_husbandry":
                case "tech_granaries":
                case "tech_agriculture":
                    return GameImages.resourceSawmill;

                // Armes spatiales
                case "tech_space_beam":
                case "tech_orbital_weapons":
                    return GameImages.menuFlare;

                // Unités
                case "tech_longbow":
                case "tech_musketeer_corps":
                case "tech_dragoons":
                case "tech_slings":
                case "tech_airmobile_infantry":
                case "tech_blitzkrieg":
                case "tech_motorized_infantry":
                case "tech_heavy_cavalry":
                case "tech_chariots":
                case "tech_archery":
                case "tech_stirrups":
                case "tech_pike_and_shot":
                case "tech_military_tactics":
                case "tech_flintlock_muskets":
                case "tech_crossbow":
                case "tech_spearmen":
                    // Every unit and infantry id, from tech_slings to tech_airmobile_infantry,
                    // shares the arrow image.
                    return GameImages.decoArrow;

                // Commerce et finance
                case "tech_mercantilism":
                case "tech_promissory_notes":
                case "tech_census":
                case "tech_guilds":
                case "tech_taxation":
                case "tech_fiat_currency":
                case "tech_merchant_companies":
                case "tech_stock_exchange":
                case "tech_internet_economy":
                case "tech_currency":
                case "tech_banking_systems":
                case "tech_digital_economy":
                case "tech_administration":
                case "tech_trade_routes":
                case "tech_central_banking":
                case "tech_gold_standard":
                case "tech_merchant_guilds":
                case "tech_fur_trade":
                case "tech_banking":
                    // Trade, finance and administration ids share the money image.
                    return GameImages.menuAttachMoney;

                // Artillerie
                case "tech_cannons":
                case "tech_artillery":
                case "tech_howitzers":
                case "tech_gunpowder":
                    return GameImages.buildingArtillery;

                // Mines
                case "tech_advanced_mining":
                    return GameImages.resourceOre;

                // Armures
                case "tech_leather_armor":
                case "tech_shield_wall":
                case "tech_bronze_working":
                case "tech_breastplates":
                case "tech_heraldry":
                case "tech_chainmail":
                case "tech_military_drill":
                case "tech_foraging":
                case "tech_kevlar_armor":
                case "tech_chivalry":
                case "tech_body_armor":
                    return GameImages.decoShield;

                // Bois
                case "tech_basic_tools":
                case "tech_industrial_forestry":
                case "tech_mechanized_sawmills":
                case "tech_lumber_mills":
                case "tech_forestry":
                    return GameImages.buildingSawmill;

                // Lois et gouvernement
                case "tech_magna_carta":
                case "tech_canon_law":
                case "tech_habeas_corpus":
                case "tech_colonial_administration":
                case "tech_digital_government":
                case "tech_human_rights_charter":
                case "tech_code_of_laws":
                case "tech_city_planning":
                case "tech_constitution":
                case "tech_universal_suffrage":
                case "tech_ai_governance":
                case "tech_tribunals":
                case "tech_smart_cities":
                    return GameImages.settingsIcon;

                // Diplomatie et médias
                case "tech_envoys":
                case "tech_newspapers":
                case "tech_international_treaties":
                case "tech_town_criers":
                case "tech_world_order":
                case "tech_supranational_unions":
                case "tech_social_media":
                case "tech_propaganda":
                case "tech_embassies":
                case "tech_globalization":
                case "tech_diplomacy_schools":
                case "tech_colonialism":
                case "tech_royal_marriages":
                    return GameImages.materialPublic;

                // Défenses
                case "tech_fortification_engineering":
                case "tech_defensive_works":
                case "tech_trench_warfare":
                    return GameImages.buildingFortification;

                // Châteaux et sièges
                case "tech_siegecraft":
                case "tech_castle_defense":
                case "tech_feudalism":
                    return GameImages.iconCastle;

                // Espace et missiles
                case "tech_space_program":
                case "tech_precision_guided":
                case "tech_satellites":
                case "tech_rocket_artillery":
                case "tech_global_airlift":
                case "tech_stealth_technology":
                    return GameImages.menuRocket;

                case "tech_uranium_mining":
                    // Some groups hold a single id so that resource techs show their own resource
                    // image.
                    return GameImages.resourceUranium;

                // Aviation
                case "tech_drone_warfare":
                case "tech_aviation":
                    return GameImages.iconAircraft;

                // Nucléaire
                case "tech_nuclear_energy":
                case "tech_nuclear_power":
                    return GameImages.iconNuclear;

                case "tech_basic_arms":
                    return GameImages.decoSwords;

                case "tech_oil_extraction":
                    return GameImages.resourceOil;
            }
        } 
        // Returned for null input and for any id without a case above, so unknown nodes still get
        // a usable image value.
        return GameImages.pixel; // Icône par défaut si l'ID n'est pas connu
    }
    /**
     * Finds the node under which a technology is drawn in the tree:
     * a prerequisite of the same epoch, or the sibling in the same branch
     * that follows the virtual parent of the previous-epoch prerequisite.
     */
    public static Technology getVirtualParent(Technology child) {
        // Returns the node that a tech hangs from when drawn, or null when it is drawn without a
        // parent link. In the default data only epoch-0 nodes have prerequisites in their own
        // epoch, so later epochs always go through steps 3 to 5.
        if (child == null) return null;
        
        // 1. Look for a direct prerequisite in the same epoch
        for (String preId : child.prerequisites) {
            // Step 1 takes the first same-epoch prerequisite in listed order. Unknown ids resolve
            // to null and are skipped.
            Technology fakeDoubleHave = getById(preId);
            if (fakeDoubleHave != null && fakeDoubleHave.epoch == child.epoch) {
                return fakeDoubleHave;
            }
        }
        
        // 2. If we are already at epoch 0 (absolute root), we stop
        if (child.epoch == 0) return null;

        // 3. Find the prerequisite in the previous epoch
        Technology realParent = null;
        // Only a prerequisite exactly one epoch earlier counts. A node whose prerequisites are all
        // two or more epochs back gets null.
        for (String preId : child.prerequisites) {
            Technology t = getById(preId);
            if (t != null && t.epoch == child.epoch - 1) {
                realParent = t; break;
            }
        }
        // A node with no prerequisite in the previous epoch cannot be placed by the rule below and
        // is drawn without a parent.
        if (realParent == null) return null;

        // 4. Find this parent's own virtual parent
        Technology verticalClone = getVirtualParent(realParent);
        if (verticalClone == null) return null;

        // 5. Find the technology of this epoch in the same branch
        // that requires that virtual parent
        for (Technology t : ALL_TECHNOLOGIES) {
            // Trace for tech_windmills (epoch 1, Economy, needs tech_animal_husbandry of epoch 0).
            // Step 1 fails and realParent is tech_animal_husbandry, whose own virtual parent is
            // tech_basic_tools through step 1. The first epoch-1 Economy node requiring
            // tech_basic_tools is tech_advanced_mining, so windmills is drawn under it.
            // tech_advanced_mining itself gets null, because tech_basic_tools has no virtual
            // parent.
            if (t.epoch == child.epoch && t.branch != null && t.branch.equalsIgnoreCase(child.branch)) {
                // This contains check compares exact ids, without the folding that getById uses.
                if (t.prerequisites.contains(verticalClone.id)) return t;
            }
        }
        // No node of the same epoch and branch requires the virtual parent, so the child is drawn
        // unlinked.
        return null;
    }
    
    /**
     * Checks the year floor first, then the whitelist, then the blacklist, and any failure returns
     * false. tech_oil_extraction (minYear 1850) is refused in 1849 and passes from 1850 for a
     * country on neither list. A null country id skips both list checks, so only the year can
     * block it.
     */
    public boolean isAvailable(String currentCountryId, int gameYear) {
    // 1. Vérification de l'année minimale
    if (minYear > 0 && gameYear < minYear) return false;

    if (currentCountryId != null) {
        // The id is lower-cased and trimmed, but list entries are only compared ignoring case and
        // are not trimmed, so an entry with surrounding spaces never matches.
        String cleanId = currentCountryId.toLowerCase().trim();
        
        // 2. Vérification des TERMES ALLOUÉS (Whitelist / Allowed)
        // Si le pays n'est PAS dans la liste des pays autorisés, on bloque l'accès.
        if (allowedCountries != null && !allowedCountries.isEmpty()) {
            boolean isAllowed = false;
            for (String code : allowedCountries) {
                if (code.equalsIgnoreCase(cleanId)) {
                    isAllowed = true;
                    break;
                }
            }
            if (!isAllowed) return false; // Le pays n'est pas dans la liste blanche
        }

        // 3. Vérification des TERMES D'EXCLUSIONS (Blacklist / Forbidden)
        if (forbiddenCountries != null && !forbiddenCountries.isEmpty()) {
            for (String code : forbiddenCountries) {
                if (code.equalsIgnoreCase(cleanId)) return false; // Le pays est interdit
            }
        }
    }
    // Reached when the year floor is met and neither list rejected the id, including every call
    // with a null id.
    return true;
}
    /**
     * Vérifie si un pays spécifique a le droit d'avoir cette technologie selon son ID.
     */
    public boolean isCountryAllowed(String countryId) {
        // Runs the same two list checks as isAvailable without the year floor, blacklist first. A
        // node must pass both, so the order does not change the result. A null id passes.
        if (countryId == null) return true;
        String cleanId = countryId.toLowerCase().trim();

        // 1. Check Blacklist
        if (forbiddenCountries != null && !forbiddenCountries.isEmpty()) {
            for (String code : forbiddenCountries) {
                if (code.equalsIgnoreCase(cleanId)) return false;
            }
        }

        // 2. Check Whitelist
        if (allowedCountries != null && !allowedCountries.isEmpty()) {
            boolean isAllowed = false;
            for (String code : allowedCountries) {
                if (code.equalsIgnoreCase(cleanId)) {
                    isAllowed = true;
                    break;
                }
            }
            if (!isAllowed) return false;
        }

        return true;
    }
    

    /**
     * Constructeur simple.
     */
    public Technology(String id, String nameKey, String descriptionKey, String branch, int radius, int theta, float baseScienceCost, List<String> unlockedUpgrades, String... prerequisites) {
        // Full constructor used by the loader. It stores the radius in r and leaves epoch at 0, so
        // the caller assigns the epoch afterwards.
        this.id = id; this.nameKey = nameKey; this.descriptionKey = descriptionKey; this.branch = branch;
        this.r = radius; this.theta = theta; this.baseScienceCost = baseScienceCost;
        // A null list becomes a new empty ArrayList. A non-null list is stored as given, so one
        // built with Arrays.asList stays fixed-size and cannot be added to later.
        this.unlockedUpgrades = unlockedUpgrades != null ? unlockedUpgrades : new ArrayList<>();
        // Prerequisites are copied into a growable ArrayList. Calling with no trailing ids gives
        // an empty list, which marks a root of the tree.
        this.prerequisites = new ArrayList<>(Arrays.asList(prerequisites));
        
        // Each node made by this constructor starts with no year floor and open to all countries
        // until the caller changes these fields.
        this.minYear = 0; 
        this.forbiddenCountries = new ArrayList<>();
        this.allowedCountries = new ArrayList<>();
        this.epoch = 0;
    }

public static void loadDefaultTechnologies() {
        // Start year used when GameManager cannot be reached during class initialisation.
        int year = 2024; // Valeur de secours 
        
        // GameManager peut ne pas être prêt : on garde alors l'année par défaut.
        try {
            // Any Throwable from GameManager is caught here. Letting it escape would fail class
            // initialisation and leave Technology unusable for the rest of the run.
            if (GameManager.getInstance() != null) {
                year = GameManager.getInstance().startYear; 
            }
        } catch (Throwable t) {
        }
        
        // Delegates to the table loader with the resolved year.
        loadDefaultTechnologies(year);
    }

public static void loadDefaultTechnologies(int currentYear) {
        // Clearing first makes a reload replace the table instead of appending duplicates. Nodes
        // handed out earlier stay valid objects but are no longer found by any lookup.
        ALL_TECHNOLOGIES.clear();

        // ---------------------------------------------------------
        // EPOCH 0
        // ---------------------------------------------------------
        
        Technology t1 = new Technology("tech_basic_tools", "tech_basic_tools", "tech_basic_tools_desc", "Economy", 200, 10, 95, Arrays.asList(UpgradeType.CLICK_POWER.name(), UpgradeType.AUTO_INCOME.name(), UpgradeType.SAWMILL.name(), UpgradeType.IRON_MINE.name()));
        // The constructor always sets epoch 0, so each node's epoch is assigned on the next
        // statement, before the node is added.
        t1.epoch = 0; ALL_TECHNOLOGIES.add(t1);
        // Passing new ArrayList<>() or null as the unlock list both end as an empty, growable
        // list.
        Technology t2 = new Technology("tech_animal_husbandry", "tech_animal_husbandry", "tech_animal_husbandry_desc", "Economy", 200, 30, 100, new ArrayList<>(), "tech_basic_tools");
        t2.epoch = 0; ALL_TECHNOLOGIES.add(t2);
        // The epoch-0 Economy nodes all sit at radius 200, on angles 10 to 130.
        Technology t3 = new Technology("tech_agriculture", "tech_agriculture", "tech_agriculture_desc", "Economy", 200, 50, 110, null, "tech_basic_tools");
        t3.epoch = 0; ALL_TECHNOLOGIES.add(t3);
        Technology t4 = new Technology("tech_irrigation", "tech_irrigation", "tech_irrigation_desc", "Economy", 200, 70, 110, null, "tech_agriculture");
        t4.epoch = 0; ALL_TECHNOLOGIES.add(t4);
        Technology t5 = new Technology("tech_pottery", "tech_pottery", "tech_pottery_desc", "Economy", 200, 90, 110, null, "tech_basic_tools");
        t5.epoch = 0; ALL_TECHNOLOGIES.add(t5);
        Technology t6 = new Technology("tech_trade_routes", "tech_trade_routes", "tech_trade_routes_desc", "Economy", 200, 110, 110, null, "tech_pottery");
        t6.epoch = 0; ALL_TECHNOLOGIES.add(t6);
        Technology t7 = new Technology("tech_masonry", "tech_masonry", "tech_masonry_desc", "Economy", 200, 130, 110, null, "tech_basic_tools");
        t7.epoch = 0; ALL_TECHNOLOGIES.add(t7);
        Technology t8 = new Technology("tech_forestry", "tech_forestry", "tech_forestry_desc", "Economy", 200, 20, 110, null, "tech_basic_tools");
        t8.epoch = 0; ALL_TECHNOLOGIES.add(t8);
        Technology t9 = new Technology("tech_metallurgy", "tech_metallurgy", "tech_metallurgy_desc", "Economy", 200, 40, 120, null, "tech_basic_tools");
        t9.epoch = 0; ALL_TECHNOLOGIES.add(t9);
        Technology t10 = new Technology("tech_textiles", "tech_textiles", "tech_textiles_desc", "Economy", 200, 80, 110, null, "tech_pottery");
        t10.epoch = 0; ALL_TECHNOLOGIES.add(t10);
        Technology t11 = new Technology("tech_currency", "tech_currency", "tech_currency_desc", "Economy", 200, 100, 120, null, "tech_trade_routes");
        t11.epoch = 0; ALL_TECHNOLOGIES.add(t11);
        Technology t12 = new Technology("tech_granaries", "tech_granaries", "tech_granaries_desc", "Economy", 200, 60, 110, null, "tech_agriculture");
        t12.epoch = 0; ALL_TECHNOLOGIES.add(t12);
        // Root of the Military branch, with no prerequisites. Its two unlocks come from
        // Arrays.asList, so that list is fixed-size.
        Technology m1 = new Technology("tech_defensive_works", "tech_def_works", "tech_def_works_desc", "Military", 200, 145, 110, Arrays.asList(UpgradeType.FORTIFICATION.name(), UpgradeType.BARRACKS.name()));
        m1.epoch = 0; ALL_TECHNOLOGIES.add(m1);
        Technology m2 = new Technology("tech_bronze_working", "tech_bronze_working", "tech_bronze_working_desc", "Military", 200, 160, 130, null, "tech_defensive_works");
        m2.epoch = 0; ALL_TECHNOLOGIES.add(m2);
        Technology m3 = new Technology("tech_archery", "tech_archery", "tech_archery_desc", "Military", 200, 175, 120, null, "tech_defensive_works");
        m3.epoch = 0; ALL_TECHNOLOGIES.add(m3);
        Technology m4 = new Technology("tech_spearmen", "tech_spearmen", "tech_spearmen_desc", "Military", 200, 190, 120, null, "tech_defensive_works");
        m4.epoch = 0; ALL_TECHNOLOGIES.add(m4);
        Technology m5 = new Technology("tech_shield_wall", "tech_shield_wall", "tech_shield_wall_desc", "Military", 200, 205, 130, null, "tech_spearmen");
        m5.epoch = 0; ALL_TECHNOLOGIES.add(m5);
        // The first node listing NAVAL_SHIPYARD, so getGatingTech returns tech_naval_warfare_basic
        // for that upgrade.
        Technology m6 = new Technology("tech_naval_warfare_basic", "tech_naval_warfare_basic", "tech_naval_warfare_basic_desc", "Military", 200, 220, 130, Arrays.asList(UpgradeType.NAVAL_SHIPYARD.name()), "tech_defensive_works");
        m6.epoch = 0; ALL_TECHNOLOGIES.add(m6);
        Technology m7 = new Technology("tech_military_tactics", "tech_military_tactics", "tech_military_tactics_desc", "Military", 200, 235, 130, null, "tech_bronze_working");
        m7.epoch = 0; ALL_TECHNOLOGIES.add(m7);
        Technology m8 = new Technology("tech_chariots", "tech_chariots", "tech_chariots_desc", "Military", 200, 150, 110, null, "tech_defensive_works");
        m8.epoch = 0; ALL_TECHNOLOGIES.add(m8);
        Technology m9 = new Technology("tech_slings", "tech_slings", "tech_slings_desc", "Military", 200, 180, 120, null, "tech_archery");
        m9.epoch = 0; ALL_TECHNOLOGIES.add(m9);
        Technology m10 = new Technology("tech_leather_armor", "tech_leather_armor", "tech_leather_armor_desc", "Military", 200, 200, 110, null, "tech_defensive_works");
        m10.epoch = 0; ALL_TECHNOLOGIES.add(m10);
        Technology m11 = new Technology("tech_war_galleys", "tech_war_galleys", "tech_war_galleys_desc", "Military", 200, 215, 130, null, "tech_naval_warfare_basic");
        m11.epoch = 0; ALL_TECHNOLOGIES.add(m11);
        Technology m12 = new Technology("tech_foraging", "tech_foraging", "tech_foraging_desc", "Military", 200, 230, 110, null, "tech_military_tactics");
        m12.epoch = 0; ALL_TECHNOLOGIES.add(m12);
        // Root of the Politics branch. No other node lists FINANCE, TAX_OFFICE, TRADE_POST or
        // DIPLOMAT, so getGatingTech returns this node for each of them.
        Technology p1 = new Technology("tech_administration", "tech_admin", "tech_admin_desc", "Politics", 200, 255, 130, Arrays.asList(UpgradeType.FINANCE.name(), UpgradeType.TAX_OFFICE.name(), UpgradeType.TRADE_POST.name(), UpgradeType.DIPLOMAT.name()));
        p1.epoch = 0; ALL_TECHNOLOGIES.add(p1);
        Technology p2 = new Technology("tech_code_of_laws", "tech_code_of_laws", "tech_code_of_laws_desc", "Politics", 200, 270, 140, null, "tech_administration");
        p2.epoch = 0; ALL_TECHNOLOGIES.add(p2);
        Technology p3 = new Technology("tech_writing", "tech_writing", "tech_writing_desc", "Politics", 200, 285, 130, null, "tech_administration");
        p3.epoch = 0; ALL_TECHNOLOGIES.add(p3);
        Technology p4 = new Technology("tech_taxation", "tech_taxation", "tech_taxation_desc", "Politics", 200, 300, 140, null, "tech_writing");
        p4.epoch = 0; ALL_TECHNOLOGIES.add(p4);
        Technology p5 = new Technology("tech_census", "tech_census", "tech_census_desc", "Politics", 200, 315, 140, null, "tech_administration");
        p5.epoch = 0; ALL_TECHNOLOGIES.add(p5);
        Technology p6 = new Technology("tech_road_building", "tech_road_building", "tech_road_building_desc", "Politics", 200, 330, 130, null, "tech_census");
        p6.epoch = 0; ALL_TECHNOLOGIES.add(p6);
        Technology p7 = new Technology("tech_envoys", "tech_envoys", "tech_envoys_desc", "Politics", 200, 260, 130, null, "tech_administration");
        p7.epoch = 0; ALL_TECHNOLOGIES.add(p7);
        Technology p8 = new Technology("tech_philosophy", "tech_philosophy", "tech_philosophy_desc", "Politics", 200, 290, 120, null, "tech_writing");
        p8.epoch = 0; ALL_TECHNOLOGIES.add(p8);
        Technology p9 = new Technology("tech_aqueducts", "tech_aqueducts", "tech_aqueducts_desc", "Politics", 200, 325, 130, null, "tech_road_building");
        p9.epoch = 0; ALL_TECHNOLOGIES.add(p9);
        Technology p10 = new Technology("tech_heraldry", "tech_heraldry", "tech_heraldry_desc", "Politics", 200, 275, 120, null, "tech_administration");
        p10.epoch = 0; ALL_TECHNOLOGIES.add(p10);
        Technology p11 = new Technology("tech_tribunals", "tech_tribunals", "tech_tribunals_desc", "Politics", 200, 280, 140, null, "tech_code_of_laws");
        // This is the last epoch-0 node, which makes 35 nodes in epoch 0; isEpochFullyResearched
        // needs all of them for epoch 0.
        p11.epoch = 0; ALL_TECHNOLOGIES.add(p11);

        // ---------------------------------------------------------
        // EPOCH 1
        // ---------------------------------------------------------
        
        Technology me1 = new Technology("tech_advanced_mining", "tech_adv_mining", "tech_adv_mining_desc", "Economy", 280, 10, 180, Arrays.asList(UpgradeType.COAL_MINE.name(), UpgradeType.COPPER_MINE.name()), "tech_basic_tools");
        // Epoch 1 reuses the epoch-0 angles at radius 280, so a node usually sits on the same ray
        // as its prerequisite; tech_advanced_mining at angle 10 follows tech_basic_tools at 10.
        me1.epoch = 1; ALL_TECHNOLOGIES.add(me1);
        Technology me2 = new Technology("tech_windmills", "tech_windmills", "tech_windmills_desc", "Economy", 280, 30, 180, null, "tech_animal_husbandry");
        me2.epoch = 1; ALL_TECHNOLOGIES.add(me2);
        Technology me3 = new Technology("tech_crop_rotation", "tech_crop_rotation", "tech_crop_rotation_desc", "Economy", 280, 50, 200, null, "tech_agriculture");
        me3.epoch = 1; ALL_TECHNOLOGIES.add(me3);
        Technology me4 = new Technology("tech_water_wheels", "tech_water_wheels", "tech_water_wheels_desc", "Economy", 280, 70, 200, null, "tech_irrigation");
        me4.epoch = 1; ALL_TECHNOLOGIES.add(me4);
        Technology me5 = new Technology("tech_guilds", "tech_guilds", "tech_guilds_desc", "Economy", 280, 90, 200, null, "tech_pottery");
        me5.epoch = 1; ALL_TECHNOLOGIES.add(me5);
        Technology me6 = new Technology("tech_fur_trade", "tech_fur_trade", "tech_fur_trade_desc", "Economy", 280, 110, 210, null, "tech_trade_routes");
        me6.epoch = 1; ALL_TECHNOLOGIES.add(me6);
        Technology me7 = new Technology("tech_banking", "tech_banking", "tech_banking_desc", "Economy", 280, 130, 200, null, "tech_masonry");
        me7.epoch = 1; ALL_TECHNOLOGIES.add(me7);
        Technology me8 = new Technology("tech_lumber_mills", "tech_lumber_mills", "tech_lumber_mills_desc", "Economy", 280, 20, 200, null, "tech_forestry");
        me8.epoch = 1; ALL_TECHNOLOGIES.add(me8);
        Technology me9 = new Technology("tech_iron_forging", "tech_iron_forging", "tech_iron_forging_desc", "Economy", 280, 40, 220, null, "tech_metallurgy");
        me9.epoch = 1; ALL_TECHNOLOGIES.add(me9);
        Technology me10 = new Technology("tech_weaving_guilds", "tech_weaving_guilds", "tech_weaving_guilds_desc", "Economy", 280, 80, 210, null, "tech_textiles");
        me10.epoch = 1; ALL_TECHNOLOGIES.add(me10);
        Technology me11 = new Technology("tech_promissory_notes", "tech_promissory_notes", "tech_promissory_notes_desc", "Economy", 280, 100, 210, null, "tech_currency");
        me11.epoch = 1; ALL_TECHNOLOGIES.add(me11);
        Technology me12 = new Technology("tech_food_preservation", "tech_food_preservation", "tech_food_preservation_desc", "Economy", 280, 60, 200, null, "tech_granaries");
        me12.epoch = 1; ALL_TECHNOLOGIES.add(me12);
        // Like tech_advanced_mining and tech_steel_processing, this node links its branch in epoch
        // 1 straight back to that branch's epoch-0 root.
        Technology mm1 = new Technology("tech_basic_arms", "tech_basic_arms", "tech_basic_arms_desc", "Military", 280, 145, 200, Arrays.asList(UpgradeType.WEAPONS_FACTORY.name()), "tech_defensive_works");
        mm1.epoch = 1; ALL_TECHNOLOGIES.add(mm1);
        Technology mm2 = new Technology("tech_siegecraft", "tech_siegecraft", "tech_siegecraft_desc", "Military", 280, 160, 230, new ArrayList<>(), "tech_bronze_working");
        mm2.epoch = 1; ALL_TECHNOLOGIES.add(mm2);
        Technology mm3 = new Technology("tech_chivalry", "tech_chivalry", "tech_chivalry_desc", "Military", 280, 175, 220, null, "tech_archery");
        mm3.epoch = 1; ALL_TECHNOLOGIES.add(mm3);
        Technology mm4 = new Technology("tech_crossbow", "tech_crossbow", "tech_crossbow_desc", "Military", 280, 190, 230, null, "tech_spearmen");
        mm4.epoch = 1; ALL_TECHNOLOGIES.add(mm4);
        Technology mm5 = new Technology("tech_heavy_cavalry", "tech_heavy_cavalry", "tech_heavy_cavalry_desc", "Military", 280, 205, 230, new ArrayList<>(), "tech_shield_wall");
        mm5.epoch = 1; ALL_TECHNOLOGIES.add(mm5);
        Technology mm6 = new Technology("tech_gunpowder", "tech_gunpowder", "tech_gunpowder_desc", "Military", 280, 220, 240, null, "tech_naval_warfare_basic");
        mm6.epoch = 1; ALL_TECHNOLOGIES.add(mm6);
        Technology mm7 = new Technology("tech_castle_defense", "tech_castle_defense", "tech_castle_defense_desc", "Military", 280, 235, 230, null, "tech_military_tactics");
        mm7.epoch = 1; ALL_TECHNOLOGIES.add(mm7);
        Technology mm8 = new Technology("tech_stirrups", "tech_stirrups", "tech_stirrups_desc", "Military", 280, 150, 210, null, "tech_chariots");
        mm8.epoch = 1; ALL_TECHNOLOGIES.add(mm8);
        Technology mm9 = new Technology("tech_longbow", "tech_longbow", "tech_longbow_desc", "Military", 280, 180, 220, null, "tech_slings");
        mm9.epoch = 1; ALL_TECHNOLOGIES.add(mm9);
        Technology mm10 = new Technology("tech_chainmail", "tech_chainmail", "tech_chainmail_desc", "Military", 280, 200, 210, null, "tech_leather_armor");
        mm10.epoch = 1; ALL_TECHNOLOGIES.add(mm10);
        Technology mm11 = new Technology("tech_caravels", "tech_caravels", "tech_caravels_desc", "Military", 280, 215, 250, null, "tech_war_galleys");
        mm11.epoch = 1; ALL_TECHNOLOGIES.add(mm11);
        Technology mm12 = new Technology("tech_baggage_trains", "tech_baggage_trains", "tech_baggage_trains_desc", "Military", 280, 230, 210, null, "tech_foraging");
        mm12.epoch = 1; ALL_TECHNOLOGIES.add(mm12);
        // Although its branch is Politics, this node unlocks STEEL_MILL and PARTS_WORKSHOP, and
        // getBranchColor draws it in the Politics blue.
        Technology mp1 = new Technology("tech_steel_processing", "tech_steel_proc", "tech_steel_proc_desc", "Politics", 280, 255, 230, Arrays.asList(UpgradeType.STEEL_MILL.name(), UpgradeType.PARTS_WORKSHOP.name()), "tech_administration");
        mp1.epoch = 1; ALL_TECHNOLOGIES.add(mp1);
        Technology mp2 = new Technology("tech_feudalism", "tech_feudalism", "tech_feudalism_desc", "Politics", 280, 270, 260, null, "tech_code_of_laws");
        mp2.epoch = 1; ALL_TECHNOLOGIES.add(mp2);
        Technology mp3 = new Technology("tech_scholasticism", "tech_scholasticism", "tech_scholasticism_desc", "Politics", 280, 285, 250, null, "tech_writing");
        mp3.epoch = 1; ALL_TECHNOLOGIES.add(mp3);
        Technology mp4 = new Technology("tech_canon_law", "tech_canon_law", "tech_canon_law_desc", "Politics", 280, 300, 250, null, "tech_taxation");
        mp4.epoch = 1; ALL_TECHNOLOGIES.add(mp4);
        Technology mp5 = new Technology("tech_merchant_guilds", "tech_merchant_guilds", "tech_merchant_guilds_desc", "Politics", 280, 315, 260, null, "tech_census");
        mp5.epoch = 1; ALL_TECHNOLOGIES.add(mp5);
        Technology mp6 = new Technology("tech_navigation", "tech_navigation", "tech_navigation_desc", "Politics", 280, 330, 250, null, "tech_road_building");
        mp6.epoch = 1; ALL_TECHNOLOGIES.add(mp6);
        Technology mp7 = new Technology("tech_royal_marriages", "tech_royal_marriages", "tech_royal_marriages_desc", "Politics", 280, 260, 230, null, "tech_envoys");
        mp7.epoch = 1; ALL_TECHNOLOGIES.add(mp7);
        Technology mp8 = new Technology("tech_universities_medieval", "tech_universities_medieval", "tech_universities_medieval_desc", "Politics", 280, 290, 230, null, "tech_philosophy");
        mp8.epoch = 1; ALL_TECHNOLOGIES.add(mp8);
        Technology mp9 = new Technology("tech_sewage_systems", "tech_sewage_systems", "tech_sewage_systems_desc", "Politics", 280, 325, 240, null, "tech_aqueducts");
        mp9.epoch = 1; ALL_TECHNOLOGIES.add(mp9);
        Technology mp10 = new Technology("tech_town_criers", "tech_town_criers", "tech_town_criers_desc", "Politics", 280, 275, 220, null, "tech_heraldry");
        mp10.epoch = 1; ALL_TECHNOLOGIES.add(mp10);
        Technology mp11 = new Technology("tech_magna_carta", "tech_magna_carta", "tech_magna_carta_desc", "Politics", 280, 280, 260, null, "tech_tribunals");
        mp11.epoch = 1; ALL_TECHNOLOGIES.add(mp11);

        // ---------------------------------------------------------
        // EPOCH 2
        // ---------------------------------------------------------
        
        Technology ixe1 = new Technology("tech_oil_extraction", "tech_oil_ext", "tech_oil_ext_desc", "Economy", 360, 10, 320, Arrays.asList(UpgradeType.OIL_WELL.name(), UpgradeType.RUBBER_PLANTATION.name()), "tech_advanced_mining");
        ixe1.epoch = 2;
        // This floor blocks the node in isAvailable before 1850, even though getEpochByYear
        // already reports epoch 2 from 1500.
        ixe1.minYear = 1850;
        ALL_TECHNOLOGIES.add(ixe1);
        Technology ixe2 = new Technology("tech_colonialism", "tech_colonialism", "tech_colonialism_desc", "Economy", 360, 30, 340, null, "tech_windmills");
        ixe2.epoch = 2; ALL_TECHNOLOGIES.add(ixe2);
        Technology ixe3 = new Technology("tech_merchant_companies", "tech_merchant_companies", "tech_merchant_companies_desc", "Economy", 360, 50, 380, null, "tech_crop_rotation");
        ixe3.epoch = 2; ALL_TECHNOLOGIES.add(ixe3);
        Technology ixe4 = new Technology("tech_plantation_economy", "tech_plantation_economy", "tech_plantation_economy_desc", "Economy", 360, 70, 370, null, "tech_water_wheels");
        ixe4.epoch = 2; ALL_TECHNOLOGIES.add(ixe4);
        Technology ixe5 = new Technology("tech_banking_systems", "tech_banking_systems", "tech_banking_systems_desc", "Economy", 360, 90, 380, null, "tech_guilds");
        ixe5.epoch = 2; ALL_TECHNOLOGIES.add(ixe5);
        Technology ixe6 = new Technology("tech_stock_exchange", "tech_stock_exchange", "tech_stock_exchange_desc", "Economy", 360, 110, 390, null, "tech_fur_trade");
        ixe6.epoch = 2; ALL_TECHNOLOGIES.add(ixe6);
        Technology ixe7 = new Technology("tech_printing_press", "tech_printing_press", "tech_printing_press_desc", "Economy", 360, 130, 380, null, "tech_banking");
        ixe7.epoch = 2; ALL_TECHNOLOGIES.add(ixe7);
        Technology ixe8 = new Technology("tech_mechanized_sawmills", "tech_mechanized_sawmills", "tech_mechanized_sawmills_desc", "Economy", 360, 20, 370, null, "tech_lumber_mills");
        ixe8.epoch = 2; ALL_TECHNOLOGIES.add(ixe8);
        Technology ixe9 = new Technology("tech_blast_furnace", "tech_blast_furnace", "tech_blast_furnace_desc", "Economy", 360, 40, 410, null, "tech_iron_forging");
        ixe9.epoch = 2; ALL_TECHNOLOGIES.add(ixe9);
        Technology ixe10 = new Technology("tech_spinning_jenny", "tech_spinning_jenny", "tech_spinning_jenny_desc", "Economy", 360, 80, 380, null, "tech_weaving_guilds");
        ixe10.epoch = 2; ALL_TECHNOLOGIES.add(ixe10);
        Technology ixe11 = new Technology("tech_central_banking", "tech_central_banking", "tech_central_banking_desc", "Economy", 360, 100, 390, null, "tech_promissory_notes");
        ixe11.epoch = 2; ALL_TECHNOLOGIES.add(ixe11);
        Technology ixe12 = new Technology("tech_canning", "tech_canning", "tech_canning_desc", "Economy", 360, 60, 370, null, "tech_food_preservation");
        ixe12.epoch = 2; ALL_TECHNOLOGIES.add(ixe12);
        // First Military node of epoch 2; getGatingTech resolves ARTILLERY_FACTORY to it.
        Technology ixm1 = new Technology("tech_artillery", "tech_artillery", "tech_artillery_desc", "Military", 360, 145, 380, Arrays.asList(UpgradeType.ARTILLERY_FACTORY.name()), "tech_basic_arms");
        ixm1.epoch = 2; ALL_TECHNOLOGIES.add(ixm1);
        Technology ixm2 = new Technology("tech_flintlock_muskets", "tech_flintlock_muskets", "tech_flintlock_muskets_desc", "Military", 360, 160, 430, null, "tech_siegecraft");
        ixm2.epoch = 2; ALL_TECHNOLOGIES.add(ixm2);
        Technology ixm3 = new Technology("tech_military_drill", "tech_military_drill", "tech_military_drill_desc", "Military", 360, 175, 410, null, "tech_chivalry");
        ixm3.epoch = 2; ALL_TECHNOLOGIES.add(ixm3);
        Technology ixm4 = new Technology("tech_pike_and_shot", "tech_pike_and_shot", "tech_pike_and_shot_desc", "Military", 360, 190, 420, null, "tech_crossbow");
        ixm4.epoch = 2; ALL_TECHNOLOGIES.add(ixm4);
        Technology ixm5 = new Technology("tech_naval_tactics", "tech_naval_tactics", "tech_naval_tactics_desc", "Military", 360, 205, 430, null, "tech_heavy_cavalry");
        ixm5.epoch = 2; ALL_TECHNOLOGIES.add(ixm5);
        Technology ixm6 = new Technology("tech_fortification_engineering", "tech_fort_eng", "tech_fort_eng_desc", "Military", 360, 220, 440, null, "tech_gunpowder");
        ixm6.epoch = 2; ALL_TECHNOLOGIES.add(ixm6);
        Technology ixm7 = new Technology("tech_musketeer_corps", "tech_musketeer_corps", "tech_musketeer_corps_desc", "Military", 360, 235, 430, null, "tech_castle_defense");
        ixm7.epoch = 2; ALL_TECHNOLOGIES.add(ixm7);
        Technology ixm8 = new Technology("tech_dragoons", "tech_dragoons", "tech_dragoons_desc", "Military", 360, 150, 380, null, "tech_stirrups");
        ixm8.epoch = 2; ALL_TECHNOLOGIES.add(ixm8);
        Technology ixm9 = new Technology("tech_cannons", "tech_cannons", "tech_cannons_desc", "Military", 360, 180, 410, null, "tech_longbow");
        ixm9.epoch = 2; ALL_TECHNOLOGIES.add(ixm9);
        Technology ixm10 = new Technology("tech_breastplates", "tech_breastplates", "tech_breastplates_desc", "Military", 360, 200, 390, null, "tech_chainmail");
        ixm10.epoch = 2; ALL_TECHNOLOGIES.add(ixm10);
        Technology ixm11 = new Technology("tech_frigates", "tech_frigates", "tech_frigates_desc", "Military", 360, 215, 460, null, "tech_caravels");
        ixm11.epoch = 2; ALL_TECHNOLOGIES.add(ixm11);
        Technology ixm12 = new Technology("tech_military_depots", "tech_military_depots", "tech_military_depots_desc", "Military", 360, 230, 390, null, "tech_baggage_trains");
        ixm12.epoch = 2; ALL_TECHNOLOGIES.add(ixm12);
        // Gates MUNITIONS_FACTORY and RAILROAD and continues the Politics chain from
        // tech_steel_processing.
        Technology ixp1 = new Technology("tech_heavy_industry", "tech_heavy_ind", "tech_heavy_ind_desc", "Politics", 360, 255, 430, Arrays.asList(UpgradeType.MUNITIONS_FACTORY.name(), UpgradeType.RAILROAD.name()), "tech_steel_processing");
        ixp1.epoch = 2; ALL_TECHNOLOGIES.add(ixp1);
        Technology ixp2 = new Technology("tech_mercantilism", "tech_mercantilism", "tech_mercantilism_desc", "Politics", 360, 270, 490, null, "tech_feudalism");
        ixp2.epoch = 2; ALL_TECHNOLOGIES.add(ixp2);
        Technology ixp3 = new Technology("tech_enlightenment", "tech_enlightenment", "tech_enlightenment_desc", "Politics", 360, 285, 460, null, "tech_scholasticism");
        ixp3.epoch = 2; ALL_TECHNOLOGIES.add(ixp3);
        Technology ixp4 = new Technology("tech_constitution", "tech_constitution", "tech_constitution_desc", "Politics", 360, 300, 460, null, "tech_canon_law");
        ixp4.epoch = 2; ALL_TECHNOLOGIES.add(ixp4);
        Technology ixp5 = new Technology("tech_diplomacy_schools", "tech_diplomacy_schools", "tech_diplomacy_schools_desc", "Politics", 360, 315, 490, null, "tech_merchant_guilds");
        ixp5.epoch = 2; ALL_TECHNOLOGIES.add(ixp5);
        Technology ixp6 = new Technology("tech_colonial_administration", "tech_colonial_admin", "tech_colonial_admin_desc", "Politics", 360, 330, 460, null, "tech_navigation");
        ixp6.epoch = 2; ALL_TECHNOLOGIES.add(ixp6);
        Technology ixp7 = new Technology("tech_embassies", "tech_embassies", "tech_embassies_desc", "Politics", 360, 260, 430, null, "tech_royal_marriages");
        ixp7.epoch = 2; ALL_TECHNOLOGIES.add(ixp7);
        Technology ixp8 = new Technology("tech_scientific_method", "tech_scientific_method", "tech_scientific_method_desc", "Politics", 360, 290, 420, null, "tech_universities_medieval");
        ixp8.epoch = 2; ALL_TECHNOLOGIES.add(ixp8);
        Technology ixp9 = new Technology("tech_city_planning", "tech_city_planning", "tech_city_planning_desc", "Politics", 360, 325, 440, null, "tech_sewage_systems");
        ixp9.epoch = 2; ALL_TECHNOLOGIES.add(ixp9);
        Technology ixp10 = new Technology("tech_pamphleteering", "tech_pamphleteering", "tech_pamphleteering_desc", "Politics", 360, 275, 410, null, "tech_town_criers");
        ixp10.epoch = 2; ALL_TECHNOLOGIES.add(ixp10);
        Technology ixp11 = new Technology("tech_habeas_corpus", "tech_habeas_corpus", "tech_habeas_corpus_desc", "Politics", 360, 280, 480, null, "tech_magna_carta");
        ixp11.epoch = 2; ALL_TECHNOLOGIES.add(ixp11);

        // ---------------------------------------------------------
        // EPOCH 3
        // ---------------------------------------------------------
        
        Technology ie1 = new Technology("tech_advanced_materials", "tech_adv_mat", "tech_adv_mat_desc", "Economy", 440, 10, 600, Arrays.asList(UpgradeType.ALUMINUM_MINE.name(), UpgradeType.LIGHT_INDUSTRY.name()), "tech_oil_extraction");
        ie1.epoch = 3;
        // getEpochByYear puts epoch 3 from 1800, but this node also needs 1900. In 1850 it is
        // priced without the future multiplier yet still refused by isAvailable.
        ie1.minYear = 1900;
        ALL_TECHNOLOGIES.add(ie1);
        Technology ie2 = new Technology("tech_steam_power", "tech_steam_power", "tech_steam_power_desc", "Economy", 440, 30, 620, null, "tech_colonialism");
        ie2.epoch = 3; ALL_TECHNOLOGIES.add(ie2);
        Technology ie3 = new Technology("tech_assembly_line", "tech_assembly_line", "tech_assembly_line_desc", "Economy", 440, 50, 700, null, "tech_merchant_companies");
        ie3.epoch = 3;
        ie3.minYear = 1900;
        ALL_TECHNOLOGIES.add(ie3);
        Technology ie4 = new Technology("tech_electrification", "tech_electrification", "tech_electrification_desc", "Economy", 440, 70, 680, null, "tech_plantation_economy");
        ie4.epoch = 3;
        // Nodes of one epoch carry different floors: 1880 here, 1900 for tech_assembly_line and
        // 1930 for tech_synthetic_fibers.
        ie4.minYear = 1880;
        ALL_TECHNOLOGIES.add(ie4);
        Technology ie5 = new Technology("tech_mass_production", "tech_mass_production", "tech_mass_production_desc", "Economy", 440, 90, 700, null, "tech_banking_systems");
        ie5.epoch = 3;
        ie5.minYear = 1900;
        ALL_TECHNOLOGIES.add(ie5);
        Technology ie6 = new Technology("tech_scientific_management", "tech_sci_mgmt", "tech_sci_mgmt_desc", "Economy", 440, 110, 720, null, "tech_stock_exchange");
        ie6.epoch = 3;
        ie6.minYear = 1900;
        ALL_TECHNOLOGIES.add(ie6);
        // AUTO_PLANT is gated by tech_synthetic_materials, the last Economy node of this epoch in
        // list order.
        Technology ie7 = new Technology("tech_synthetic_materials", "tech_synth_mat", "tech_synth_mat_desc", "Economy", 440, 130, 700, Arrays.asList(UpgradeType.AUTO_PLANT.name()), "tech_printing_press");
        ie7.epoch = 3;
        ie7.minYear = 1900;
        ALL_TECHNOLOGIES.add(ie7);
        Technology ie8 = new Technology("tech_industrial_forestry", "tech_industrial_forestry", "tech_industrial_forestry_desc", "Economy", 440, 20, 680, null, "tech_mechanized_sawmills");
        ie8.epoch = 3;
        ie8.minYear = 1900;
        ALL_TECHNOLOGIES.add(ie8);
        Technology ie9 = new Technology("tech_steel_alloys", "tech_steel_alloys", "tech_steel_alloys_desc", "Economy", 440, 40, 750, null, "tech_blast_furnace");
        ie9.epoch = 3;
        ie9.minYear = 1900;
        ALL_TECHNOLOGIES.add(ie9);
        Technology ie10 = new Technology("tech_synthetic_fibers", "tech_synthetic_fibers", "tech_synthetic_fibers_desc", "Economy", 440, 80, 710, null, "tech_spinning_jenny");
        ie10.epoch = 3;
        ie10.minYear = 1930;
        ALL_TECHNOLOGIES.add(ie10);
        Technology ie11 = new Technology("tech_gold_standard", "tech_gold_standard", "tech_gold_standard_desc", "Economy", 440, 100, 730, null, "tech_central_banking");
        ie11.epoch = 3;
        ie11.minYear = 1870;
        ALL_TECHNOLOGIES.add(ie11);
        Technology ie12 = new Technology("tech_refrigeration", "tech_refrigeration", "tech_refrigeration_desc", "Economy", 440, 60, 690, null, "tech_canning");
        ie12.epoch = 3;
        ie12.minYear = 1910;
        ALL_TECHNOLOGIES.add(ie12);
        // tech_armor sets no minYear, unlike most of the epoch-3 nodes around it.
        Technology im1 = new Technology("tech_armor", "tech_armor", "tech_armor_desc", "Military", 440, 145, 700, Arrays.asList(UpgradeType.TANK_FACTORY.name(), UpgradeType.MECH_BARRACKS.name()), "tech_artillery");
        im1.epoch = 3; ALL_TECHNOLOGIES.add(im1);
        Technology im2 = new Technology("tech_aviation", "tech_aviation", "tech_aviation_desc", "Military", 440, 160, 800, Arrays.asList(UpgradeType.AIRCRAFT_FACTORY.name()), "tech_flintlock_muskets");
        im2.epoch = 3;
        im2.minYear = 1900;
        ALL_TECHNOLOGIES.add(im2);
        Technology im3 = new Technology("tech_trench_warfare", "tech_trench_warfare", "tech_trench_warfare_desc", "Military", 440, 175, 750, null, "tech_military_drill");
        im3.epoch = 3;
        im3.minYear = 1900;
        ALL_TECHNOLOGIES.add(im3);
        Technology im4 = new Technology("tech_mechanized_warfare", "tech_mech_war", "tech_mech_war_desc", "Military", 440, 190, 780, null, "tech_pike_and_shot");
        im4.epoch = 3;
        im4.minYear = 1900;
        ALL_TECHNOLOGIES.add(im4);
        Technology im5 = new Technology("tech_radar", "tech_radar", "tech_radar_desc", "Military", 440, 205, 800, null, "tech_naval_tactics");
        im5.epoch = 3;
        im5.minYear = 1900;
        ALL_TECHNOLOGIES.add(im5);
        Technology im6 = new Technology("tech_blitzkrieg", "tech_blitzkrieg", "tech_blitzkrieg_desc", "Military", 440, 220, 820, null, "tech_fortification_engineering");
        im6.epoch = 3;
        im6.minYear = 1900;
        ALL_TECHNOLOGIES.add(im6);
        Technology im7 = new Technology("tech_submarine_warfare", "tech_sub_war", "tech_sub_war_desc", "Military", 440, 235, 800, null, "tech_musketeer_corps");
        im7.epoch = 3;
        im7.minYear = 1900;
        ALL_TECHNOLOGIES.add(im7);
        Technology im8 = new Technology("tech_motorized_infantry", "tech_motorized_infantry", "tech_motorized_infantry_desc", "Military", 440, 150, 710, null, "tech_dragoons");
        im8.epoch = 3;
        im8.minYear = 1910;
        ALL_TECHNOLOGIES.add(im8);
        Technology im9 = new Technology("tech_howitzers", "tech_howitzers", "tech_howitzers_desc", "Military", 440, 180, 750, null, "tech_cannons");
        im9.epoch = 3;
        im9.minYear = 1900;
        ALL_TECHNOLOGIES.add(im9);
        Technology im10 = new Technology("tech_body_armor", "tech_body_armor", "tech_body_armor_desc", "Military", 440, 200, 720, null, "tech_breastplates");
        im10.epoch = 3;
        im10.minYear = 1914;
        ALL_TECHNOLOGIES.add(im10);
        Technology im11 = new Technology("tech_dreadnoughts", "tech_dreadnoughts", "tech_dreadnoughts_desc", "Military", 440, 215, 850, null, "tech_frigates");
        im11.epoch = 3;
        im11.minYear = 1905;
        ALL_TECHNOLOGIES.add(im11);
        Technology im12 = new Technology("tech_motorized_logistics", "tech_motorized_logistics", "tech_motorized_logistics_desc", "Military", 440, 230, 720, null, "tech_military_depots");
        im12.epoch = 3;
        im12.minYear = 1915;
        ALL_TECHNOLOGIES.add(im12);
        Technology ip1 = new Technology("tech_advanced_chemistry", "tech_adv_chem", "tech_adv_chem_desc", "Politics", 440, 255, 800, Arrays.asList(UpgradeType.OIL_REFINERY.name(), UpgradeType.ELECTRONICS_PLANT.name()), "tech_heavy_industry");
        ip1.epoch = 3;
        ip1.minYear = 1900;
        ALL_TECHNOLOGIES.add(ip1);
        // UNIVERSITY is gated by tech_academic_research, which like tech_armor has no year floor.
        Technology ip2 = new Technology("tech_academic_research", "tech_academic", "tech_academic_desc", "Politics", 440, 270, 900, Arrays.asList(UpgradeType.UNIVERSITY.name()), "tech_mercantilism");
        ip2.epoch = 3; ALL_TECHNOLOGIES.add(ip2);
        Technology ip3 = new Technology("tech_radio_communication", "tech_radio_communication", "tech_radio_communication_desc", "Politics", 440, 285, 850, null, "tech_enlightenment");
        ip3.epoch = 3;
        ip3.minYear = 1900;
        ALL_TECHNOLOGIES.add(ip3);
        Technology ip4 = new Technology("tech_industrial_planning", "tech_ind_planning", "tech_ind_planning_desc", "Politics", 440, 300, 860, null, "tech_constitution");
        ip4.epoch = 3;
        ip4.minYear = 1900;
        ALL_TECHNOLOGIES.add(ip4);
        Technology ip5 = new Technology("tech_total_war", "tech_total_war", "tech_total_war_desc", "Politics", 440, 315, 900, null, "tech_diplomacy_schools");
        ip5.epoch = 3;
        ip5.minYear = 1900;
        ALL_TECHNOLOGIES.add(ip5);
        Technology ip6 = new Technology("tech_propaganda", "tech_propaganda", "tech_propaganda_desc", "Politics", 440, 330, 850, null, "tech_colonial_administration");
        ip6.epoch = 3;
        ip6.minYear = 1900;
        ALL_TECHNOLOGIES.add(ip6);
        Technology ip7 = new Technology("tech_international_treaties", "tech_international_treaties", "tech_international_treaties_desc", "Politics", 440, 260, 800, null, "tech_embassies");
        ip7.epoch = 3;
        // The floor here is 1899 rather than the 1900 used by its neighbours. isAvailable compares
        // with <, so the node opens in 1899 itself.
        ip7.minYear = 1899;
        ALL_TECHNOLOGIES.add(ip7);
        Technology ip8 = new Technology("tech_public_education", "tech_public_education", "tech_public_education_desc", "Politics", 440, 290, 780, null, "tech_scientific_method");
        ip8.epoch = 3;
        ip8.minYear = 1850;
        ALL_TECHNOLOGIES.add(ip8);
        Technology ip9 = new Technology("tech_urban_transit", "tech_urban_transit", "tech_urban_transit_desc", "Politics", 440, 325, 820, null, "tech_city_planning");
        ip9.epoch = 3;
        ip9.minYear = 1880;
        ALL_TECHNOLOGIES.add(ip9);
        Technology ip10 = new Technology("tech_newspapers", "tech_newspapers", "tech_newspapers_desc", "Politics", 440, 275, 750, null, "tech_pamphleteering");
        ip10.epoch = 3;
        // A floor of 1800 equals the first year that getEpochByYear maps to epoch 3.
        ip10.minYear = 1800;
        ALL_TECHNOLOGIES.add(ip10);
        Technology ip11 = new Technology("tech_universal_suffrage", "tech_universal_suffrage", "tech_universal_suffrage_desc", "Politics", 440, 280, 880, null, "tech_habeas_corpus");
        ip11.epoch = 3;
        ip11.minYear = 1890;
        ALL_TECHNOLOGIES.add(ip11);

        // ---------------------------------------------------------
        // EPOCH 4
        // ---------------------------------------------------------
        
        Technology ae1 = new Technology("tech_uranium_mining", "tech_uranium_mining", "tech_uranium_mining_desc", "Economy", 520, 10, 1100, Arrays.asList(UpgradeType.URANIUM_MINE.name()), "tech_advanced_materials");
        // Epoch 4 forms the outer ring at radius 520, with base costs from 1100 to 1650 before any
        // multiplier in getEffectiveScienceCost.
        ae1.epoch = 4; ALL_TECHNOLOGIES.add(ae1);
        Technology ae2 = new Technology("tech_nuclear_energy", "tech_nuclear_energy", "tech_nuclear_energy_desc", "Economy", 520, 30, 1150, null, "tech_steam_power");
        ae2.epoch = 4; ALL_TECHNOLOGIES.add(ae2);
        Technology ae3 = new Technology("tech_automation", "tech_automation", "tech_automation_desc", "Economy", 520, 50, 1300, null, "tech_assembly_line");
        ae3.epoch = 4; ALL_TECHNOLOGIES.add(ae3);
        Technology ae4 = new Technology("tech_internet_economy", "tech_internet_economy", "tech_internet_economy_desc", "Economy", 520, 70, 1250, null, "tech_electrification");
        ae4.epoch = 4; ALL_TECHNOLOGIES.add(ae4);
        // The unlock is the plain string "SATELLITES", not an UpgradeType constant. getGatingTech
        // still matches it by text, but getByType reaches it only if an UpgradeType with that name
        // exists.
        Technology ae5 = new Technology("tech_satellites", "tech_satellites", "tech_satellites_desc", "Economy", 520, 90, 1300, Arrays.asList("SATELLITES"), "tech_mass_production");
        ae5.epoch = 4; ALL_TECHNOLOGIES.add(ae5);
        Technology ae6 = new Technology("tech_digital_economy", "tech_digital_economy", "tech_digital_economy_desc", "Economy", 520, 110, 1350, null, "tech_scientific_management");
        ae6.epoch = 4; ALL_TECHNOLOGIES.add(ae6);
        Technology ae7 = new Technology("tech_nanotechnology", "tech_nanotechnology", "tech_nanotechnology_desc", "Economy", 520, 130, 1300, null, "tech_synthetic_materials");
        ae7.epoch = 4;
        // 2040 is later than the fallback start year 2024, so in such a game this node stays
        // unavailable until the game year reaches 2040.
        ae7.minYear = 2040;
        ALL_TECHNOLOGIES.add(ae7);
        Technology ae8 = new Technology("tech_synthetic_wood", "tech_synthetic_wood", "tech_synthetic_wood_desc", "Economy", 520, 20, 1250, null, "tech_industrial_forestry");
        ae8.epoch = 4; ae8.minYear = 2020;
        ALL_TECHNOLOGIES.add(ae8);
        Technology ae9 = new Technology("tech_superalloys", "tech_superalloys", "tech_superalloys_desc", "Economy", 520, 40, 1400, null, "tech_steel_alloys");
        ae9.epoch = 4; ae9.minYear = 2000;
        ALL_TECHNOLOGIES.add(ae9);
        Technology ae10 = new Technology("tech_smart_fabrics", "tech_smart_fabrics", "tech_smart_fabrics_desc", "Economy", 520, 80, 1300, null, "tech_synthetic_fibers");
        ae10.epoch = 4; ae10.minYear = 2010;
        ALL_TECHNOLOGIES.add(ae10);
        Technology ae11 = new Technology("tech_fiat_currency", "tech_fiat_currency", "tech_fiat_currency_desc", "Economy", 520, 100, 1350, null, "tech_gold_standard");
        ae11.epoch = 4; ae11.minYear = 1970;
        ALL_TECHNOLOGIES.add(ae11);
        Technology ae12 = new Technology("tech_cold_chains", "tech_cold_chains", "tech_cold_chains_desc", "Economy", 520, 60, 1300, null, "tech_refrigeration");
        ae12.epoch = 4; ae12.minYear = 1990;
        ALL_TECHNOLOGIES.add(ae12);
        Technology am1 = new Technology("tech_naval_engineering", "tech_naval_eng", "tech_naval_eng_desc", "Military", 520, 145, 1300, null, "tech_armor");
        am1.epoch = 4; ALL_TECHNOLOGIES.add(am1);
        Technology am2 = new Technology("tech_precision_guided", "tech_precision_guided", "tech_precision_guided_desc", "Military", 520, 160, 1500, null, "tech_aviation");
        am2.epoch = 4; ALL_TECHNOLOGIES.add(am2);
        // Uses a plain-string unlock, like tech_satellites, together with a 2030 floor.
        Technology am3 = new Technology("tech_space_beam", "tech_space_beam", "tech_space_beam_desc", "Military", 520, 175, 1400, Arrays.asList("SPACE_BEAM"), "tech_trench_warfare");
        am3.epoch = 4; am3.minYear = 2030;
        ALL_TECHNOLOGIES.add(am3);
        Technology am4 = new Technology("tech_stealth_technology", "tech_stealth_tech", "tech_stealth_tech_desc", "Military", 520, 190, 1450, null, "tech_mechanized_warfare");
        am4.epoch = 4; ALL_TECHNOLOGIES.add(am4);
        Technology am5 = new Technology("tech_cyber_warfare", "tech_cyber_warfare", "tech_cyber_warfare_desc", "Military", 520, 205, 1500, null, "tech_radar");
        am5.epoch = 4; ALL_TECHNOLOGIES.add(am5);
        Technology am6 = new Technology("tech_drone_warfare", "tech_drone_warfare", "tech_drone_warfare_desc", "Military", 520, 220, 1500, null, "tech_blitzkrieg");
        am6.epoch = 4; am6.minYear = 2020;
        ALL_TECHNOLOGIES.add(am6);
        Technology am7 = new Technology("tech_orbital_weapons", "tech_orbital_weapons", "tech_orbital_weapons_desc", "Military", 520, 235, 1500, null, "tech_submarine_warfare");
        am7.epoch = 4; am7.minYear = 2040;
        ALL_TECHNOLOGIES.add(am7);
        Technology am8 = new Technology("tech_airmobile_infantry", "tech_airmobile_infantry", "tech_airmobile_infantry_desc", "Military", 520, 150, 1300, null, "tech_motorized_infantry");
        am8.epoch = 4; am8.minYear = 1960;
        ALL_TECHNOLOGIES.add(am8);
        Technology am9 = new Technology("tech_rocket_artillery", "tech_rocket_artillery", "tech_rocket_artillery_desc", "Military", 520, 180, 1400, null, "tech_howitzers");
        // A floor of 1950 matches the first year of epoch 4, so from 1950 on the node is neither
        // blocked by year nor priced as a future epoch.
        am9.epoch = 4; am9.minYear = 1950;
        ALL_TECHNOLOGIES.add(am9);
        Technology am10 = new Technology("tech_kevlar_armor", "tech_kevlar_armor", "tech_kevlar_armor_desc", "Military", 520, 200, 1350, null, "tech_body_armor");
        am10.epoch = 4; am10.minYear = 1980;
        ALL_TECHNOLOGIES.add(am10);
        Technology am11 = new Technology("tech_aircraft_carriers", "tech_aircraft_carriers", "tech_aircraft_carriers_desc", "Military", 520, 215, 1550, null, "tech_dreadnoughts");
        am11.epoch = 4; am11.minYear = 1960;
        ALL_TECHNOLOGIES.add(am11);
        Technology am12 = new Technology("tech_global_airlift", "tech_global_airlift", "tech_global_airlift_desc", "Military", 520, 230, 1300, null, "tech_motorized_logistics");
        am12.epoch = 4; am12.minYear = 1965;
        ALL_TECHNOLOGIES.add(am12);
        // getGatingTech resolves NUCLEAR_REACTOR to tech_nuclear_power in Politics, not to
        // tech_nuclear_energy in Economy, which unlocks nothing.
        Technology ap1 = new Technology("tech_nuclear_power", "tech_nuclear_power", "tech_nuclear_power_desc", "Politics", 520, 255, 1500, Arrays.asList(UpgradeType.NUCLEAR_REACTOR.name()), "tech_advanced_chemistry");
        ap1.epoch = 4; ALL_TECHNOLOGIES.add(ap1);
        Technology ap2 = new Technology("tech_globalization", "tech_globalization", "tech_globalization_desc", "Politics", 520, 270, 1650, null, "tech_academic_research");
        ap2.epoch = 4; ALL_TECHNOLOGIES.add(ap2);
        // This unlock list mixes a plain string and an UpgradeType name, and getGatingTech returns
        // this node for either one.
        Technology ap3 = new Technology("tech_space_program", "tech_space_program", "tech_space_program_desc", "Politics", 520, 285, 1550, Arrays.asList("SPACE_PROGRAM", UpgradeType.SPACE_CENTER.name()), "tech_radio_communication");
        ap3.epoch = 4; ALL_TECHNOLOGIES.add(ap3);
        Technology ap4 = new Technology("tech_digital_government", "tech_digital_gov", "tech_digital_gov_desc", "Politics", 520, 300, 1600, null, "tech_industrial_planning");
        ap4.epoch = 4; ALL_TECHNOLOGIES.add(ap4);
        Technology ap5 = new Technology("tech_ai_governance", "tech_ai_governance", "tech_ai_governance_desc", "Politics", 520, 315, 1650, null, "tech_total_war");
        ap5.epoch = 4; ap5.minYear = 2035;
        ALL_TECHNOLOGIES.add(ap5);
        Technology ap6 = new Technology("tech_world_order", "tech_world_order", "tech_world_order_desc", "Politics", 520, 330, 1550, null, "tech_propaganda");
        ap6.epoch = 4; ap6.minYear = 2030;
        ALL_TECHNOLOGIES.add(ap6);
        Technology ap7 = new Technology("tech_supranational_unions", "tech_supranational_unions", "tech_supranational_unions_desc", "Politics", 520, 260, 1500, null, "tech_international_treaties");
        ap7.epoch = 4; ap7.minYear = 1950;
        ALL_TECHNOLOGIES.add(ap7);
        Technology ap8 = new Technology("tech_digital_classrooms", "tech_digital_classrooms", "tech_digital_classrooms_desc", "Politics", 520, 290, 1450, null, "tech_public_education");
        ap8.epoch = 4; ap8.minYear = 2000;
        ALL_TECHNOLOGIES.add(ap8);
        Technology ap9 = new Technology("tech_smart_cities", "tech_smart_cities", "tech_smart_cities_desc", "Politics", 520, 325, 1500, null, "tech_urban_transit");
        ap9.epoch = 4; ap9.minYear = 2010;
        ALL_TECHNOLOGIES.add(ap9);
        Technology ap10 = new Technology("tech_social_media", "tech_social_media", "tech_social_media_desc", "Politics", 520, 275, 1400, null, "tech_newspapers");
        ap10.epoch = 4; ap10.minYear = 2004;
        ALL_TECHNOLOGIES.add(ap10);
        Technology ap11 = new Technology("tech_human_rights_charter", "tech_human_rights_charter", "tech_human_rights_charter_desc", "Politics", 520, 280, 1650, null, "tech_universal_suffrage");
        // The floor 1948 is below 1950, when epoch 4 starts. In 1948 and 1949 the node passes
        // isAvailable but is still one epoch ahead, so getEffectiveScienceCost quadruples its 1650
        // cost to 6600.
        ap11.epoch = 4; ap11.minYear = 1948;
        // Last node added: the table holds 175 nodes, 35 per epoch, split into 12 Economy, 12
        // Military and 11 Politics.
        ALL_TECHNOLOGIES.add(ap11);
    }
}
