package game.country;

import java.util.Map;

/**
 * What one upgrade purchase costs: gold plus an amount of each resource. Built by
 * {@link Country#getResourceCostForUpgrade(String)} and paid by
 * {@link Country#executeUpgradePurchase(ResourceCost)}; a missing stock is bought with gold at
 * each resource's rate (see {@link Country#calculateEffectiveGoldCost(ResourceCost)}). Resources
 * without a field of their own go to {@link #extraResources}, keyed by lower-case name.
 */
public class ResourceCost {
    public long gold;
    public long iron;
    public long coal;
    public long oil;
    public long timber;
    public long rubber;
    public long aluminum;
    public long uranium;
    public long copper;
    public long steel;
    public long fuel;
    public long ammo;
    public long mechParts;
    public long electronics;
    public long consumerGoods;
    public long trucks;
    public long weapons;
    public long tanks;
    /** Created on first use. */
    public Map<String, Long> extraResources;

    public ResourceCost(long gold) {
        this.gold = gold;
    }
}
