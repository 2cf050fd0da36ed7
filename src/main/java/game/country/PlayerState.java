package game.country;

/**
 * Upgrade levels of one human player, kept beside the country's own levels: the shared
 * {@code GameManager.playerState} for the local player and one copy per registered multiplayer
 * country in {@code GameManager.aiPlayerLevels} ({@code registerHumanPlayer} and
 * {@code syncLevels} copy them from the Country, and a bought upgrade raises both). The levels start
 * as a new Country's do: click power, auto income, finance and diplomat at 1, the rest at 0.
 */
public class PlayerState {
    public int clickPowerLevel = 1;
    public int autoIncomeLevel = 1;
    public int financeLevel = 1;
    public int taxOfficeLevel;
    public int tradePostLevel;
    public int ironMineLevel;
    public int coalMineLevel;
    public int oilWellLevel;
    public int sawmillLevel;
    public int rubberPlantationLevel;
    public int aluminumMineLevel;
    public int uraniumMineLevel;
    public int copperMineLevel;
    public int steelMillLevel;
    public int oilRefineryLevel;
    public int munitionsFactoryLevel;
    public int partsWorkshopLevel;
    public int railroadLevel;
    public int universityLevel;
    public int lightIndustryLevel;
    public int electronicsPlantLevel;
    public int autoPlantLevel;
    public int mechBarracksLevel;
    public int barracksLevel;
    public int weaponsFactoryLevel;
    public int artilleryFactoryLevel;
    public int tankFactoryLevel;
    public int aircraftFactoryLevel;
    public int navalShipyardLevel;
    public int nuclearReactorLevel;
    public int spaceCenterLevel;
    public int fortificationLevel;
    public int diplomatLevel = 1;

    /** Gold one manual click gives per click-power level (2, as Country's click gold). */
    public long baseIncome = 2L;
    /** Diplomacy points one diplomacy click gives. */
    public long diplomacyPerClick = 1L;
    /** Extra weight of intelligence on a naval strike's force; 0 unless raised. */
    public float intelligence;

    /**
     * Gold of one manual click before worker efficiency and events: two per click-power level,
     * so level 1 gives 2 and level 5 gives 10.
     */
    public long getIncome() {
        return baseIncome * clickPowerLevel;
    }

    /**
     * Factor applied to an upgrade's gold cost before the purchase. The country's own discounts
     * are applied by Country.calculateEffectiveGoldCost, so this adds none: 1.
     */
    public static float getCostMultiplier() {
        return 1f;
    }
}
