package game.country;

import game.math.UpgradeFormula;

import java.util.HashMap;
import java.util.Map;

public class ColorPickerDialog {
    public Map<String, Long> customResourceStocks = new HashMap<>();

    // this-tick spending
    public transient long trackedPurchasesThisTick = 0;
    // resource stockpiles
    public long gold = 0;
    public long iron = 0;
    public long coal = 0;
    public long oil = 0;
    public long timber = 0;
    public long rubber = 0;
    public long aluminum = 0;
    public long uranium = 0;
    public long copper = 0;
    public long steel = 0;
    public long fuel = 0;
    public long ammo = 0;
    public long mechParts = 0;
    public long electronics = 0;
    public long trucks = 0;
    public long consumerGoods = 0;
    public long manpower;
    public long infantry;
    public long artillery;
    public long tanks;
    public long aircraft;
    public long ships;

    public void deductResourceAmount(String name, long amount) {
        // Names match case-insensitively, "wood" also selects timber and "parts" also selects
        // mechParts, and every result is clamped at zero. A null name passes all checks and throws
        // NullPointerException at toLowerCase.
        if ("gold".equalsIgnoreCase(name)) gold = Math.max(0, gold - amount);
        else if ("iron".equalsIgnoreCase(name)) iron = Math.max(0, iron - amount);
        else if ("coal".equalsIgnoreCase(name)) coal = Math.max(0, coal - amount);
        else if ("oil".equalsIgnoreCase(name)) oil = Math.max(0, oil - amount);
        else if ("timber".equalsIgnoreCase(name) || "wood".equalsIgnoreCase(name))
            timber = Math.max(0, timber - amount);
        else if ("rubber".equalsIgnoreCase(name)) rubber = Math.max(0, rubber - amount);
        else if ("aluminum".equalsIgnoreCase(name)) aluminum = Math.max(0, aluminum - amount);
        else if ("uranium".equalsIgnoreCase(name)) uranium = Math.max(0, uranium - amount);
        else if ("copper".equalsIgnoreCase(name)) copper = Math.max(0, copper - amount);
        else if ("steel".equalsIgnoreCase(name)) steel = Math.max(0, steel - amount);
        else if ("fuel".equalsIgnoreCase(name)) fuel = Math.max(0, fuel - amount);
        else if ("ammo".equalsIgnoreCase(name)) ammo = Math.max(0, ammo - amount);
        else if ("mechParts".equalsIgnoreCase(name) || "parts".equalsIgnoreCase(name))
            mechParts = Math.max(0, mechParts - amount);
        else if ("electronics".equalsIgnoreCase(name))
            electronics = Math.max(0, electronics - amount);
        else if ("trucks".equalsIgnoreCase(name)) trucks = Math.max(0, trucks - amount);
        else if ("consumerGoods".equalsIgnoreCase(name))
            consumerGoods = Math.max(0, consumerGoods - amount);
        else if ("manpower".equalsIgnoreCase(name)) manpower = Math.max(0, manpower - amount);
        else if ("infantry".equalsIgnoreCase(name)) infantry = Math.max(0, infantry - amount);
        else if ("artillery".equalsIgnoreCase(name)) artillery = Math.max(0, artillery - amount);
        else if ("tanks".equalsIgnoreCase(name)) tanks = Math.max(0, tanks - amount);
        else if ("aircraft".equalsIgnoreCase(name)) aircraft = Math.max(0, aircraft - amount);
        else if ("ships".equalsIgnoreCase(name)) ships = Math.max(0, ships - amount);
        else {
            // The field is public and can be null, so it is re-created before use.
            if (customResourceStocks == null) customResourceStocks = new HashMap<>();
            // Keys are lowercased, so "Foo" and "foo" share one entry.
            long current = (Long) MapLookup.getValue(name.toLowerCase(), customResourceStocks);
            customResourceStocks.put(name.toLowerCase(), Math.max(0, current - amount));
        }
    }
    
    // estimate how much money resource click would generate based on collection formula
    public long estimateClickResourceSaleValue(long clicks) {
        // get resource economy
        ResourceEconomy resourceEconomy = ResourceEconomy.getInstance();
        // Without an economy instance there are no prices, so the estimate is 0.
        if (resourceEconomy == null) return 0;
        // calculate collection formula with clicks
        float clicksPower = clicks * 0.048F + 0.5F;
        // clicksPower is clicks * 0.048 + 0.5, so 0 clicks give 0.5 and 10 clicks give 0.98.
        float speedMultiplier = getProductionSpeedBonus();
        // Each collected amount is cast to long before being multiplied by its price, so
        // fractional units are dropped and add no value. Timber is collected under "wood" but
        // priced under "timber".
        float totalMultiplier = getWorkerEfficiency() * speedMultiplier;
        // sum up value of all resources
        final long[] collectedResources = new long[]{
                (long) UpgradeFormula.computeCollected(this, "iron", (float)getIronIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("iron"),
                (long) UpgradeFormula.computeCollected(this, "coal", (float)getCoalIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("coal"),
                (long) UpgradeFormula.computeCollected(this, "oil", (float)getOilIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("oil"),
                (long) UpgradeFormula.computeCollected(this, "wood", (float)getTimberIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("timber"),
                (long) UpgradeFormula.computeCollected(this, "rubber", (float)getRubberIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("rubber"),
                (long) UpgradeFormula.computeCollected(this, "aluminum", (float)getAluminumIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("aluminum"),
                (long) UpgradeFormula.computeCollected(this, "uranium", (float)getUraniumIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("uranium"),
                (long) UpgradeFormula.computeCollected(this, "copper", (float)getCopperIncome() * totalMultiplier, clicksPower) * resourceEconomy.getPrice("copper")
        };
        // sum up and return
        return collectedResources[0] + collectedResources[1] + collectedResources[2] + collectedResources[3] +
                collectedResources[4] + collectedResources[5] + collectedResources[6] + collectedResources[7];
    }

    /**
     * Executes a purchase. Deducts gold and resources via executeResourcePayment.
     */
    public boolean executeUpgradePurchase(ResourceCost cost) {
        // A false return leaves every stock and the tally unchanged.
        long goldCost = calculateEffectiveGoldCost(cost);
        if (gold < goldCost) return false;
        
        // 1. Deduct Gold
        gold -= cost.gold;
        // Only gold is tallied here; the field is transient, so serialization never saves it.
        trackedPurchasesThisTick += cost.gold;
        
        // 2. Deduct Resources
        iron -= executeResourcePayment(cost.iron, iron, 3);
        // Each stock drops by whatever executeResourcePayment returns, not by the cost field
        // itself; the third argument differs per resource.
        coal -= executeResourcePayment(cost.coal, coal, 3);
        oil -= executeResourcePayment(cost.oil, oil, 4);
        timber -= executeResourcePayment(cost.timber, timber, 2);
        rubber -= executeResourcePayment(cost.rubber, rubber, 4);
        aluminum -= executeResourcePayment(cost.aluminum, aluminum, 5);
        uranium -= executeResourcePayment(cost.uranium, uranium, 15);
        copper -= executeResourcePayment(cost.copper, copper, 4);

        steel -= executeResourcePayment(cost.steel, steel, 8);

        fuel -= executeResourcePayment(cost.fuel, fuel, 9);
        ammo -= executeResourcePayment(cost.ammo, ammo, 6);
        mechParts -= executeResourcePayment(cost.mechParts, mechParts, 12);
        electronics -= executeResourcePayment(cost.electronics, electronics, 16);
        trucks -= executeResourcePayment(cost.trucks, trucks, 18);
        consumerGoods -= executeResourcePayment(cost.consumerGoods, consumerGoods, 10);
        
        // 3. Custom Resources
        if (cost.customResources != null) {
            // Keys are cast to String and values unboxed as Long, so any other value type throws
            // ClassCastException, and a null value throws NullPointerException.
            for (Object item : cost.customResources.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                String key = (String) entry.getKey();
                long amountNeeded = (Long) entry.getValue();
                long current = getResourceAmount(key);
                long amountPaid = executeResourcePayment(amountNeeded, current, 30);
                // Going through deductResourceAmount means a built-in name here reaches its own
                // field, and the stock never drops below zero.
                deductResourceAmount(key, amountPaid);
            }
        }

        // Returns true once gold suffices; resource stocks are not checked against their costs
        // before they are lowered.
        return true;
    }
}
