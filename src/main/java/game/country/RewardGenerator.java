package game.country;

/**
 * Singleton holding the one pending reward and its roll settings.
 */
public final class RewardGenerator {
    public static RewardGenerator instance;
    
    // Reward types
    public static final int TYPE_SCIENCE = 0;
    public static final int TYPE_EXPAND = 1;
    public static final int TYPE_DIPLOMACY = 2;
    
    public boolean pending;
    
    // Active reward
    public int rewardType = -1;
    public float bonus = 0.0f;
    public float[] values = new float[3]; 
    
    public static final int MODE_PERCENT = 0;
    public static final int MODE_FIXED_GOLD = 1;
    public static final int MODE_FIXED_TERRITORY = 2;
    
    public int mode = -1;
    public int lastRoll = -1;
    public int fixedGold = 0;
    public int fixedTerritory = 0;
    public int fixedIncome = 0;
    
    /**
     * Days until the next three missions are offered (GameManager.tick counts it down: 300 after a
     * success, 180 after a failure). fixedIncome is the chosen mission's days left, bonus its target
     * and values the three offered targets.
     */
    public int interval = 300;
    /** Set by GameManager.tick when the running mission reached its target. */
    public boolean active = false;
    /** Set by GameManager.tick when the running mission ran out of time. */
    public boolean locked = false;

    public static RewardGenerator getInstance() {
        if (instance == null) {
            instance = new RewardGenerator();
        }
        return instance;
    }
    
    public final boolean isPending() {
        return pending;
    }
    
    public final boolean isActive() {
        return active;
    }
    
    public final boolean isLocked() {
        return locked;
    }
    
    /**
     * Rolls a target for the reward type. Values are whole numbers returned as float, and an
     * unknown type or a null player gives 0. Only TYPE_SCIENCE sets lastRoll.
     */
    public final float rollReward(int type, Country player) {
        if (player == null) return 0;
        
        float val = 0;
        switch (type) {
            case TYPE_SCIENCE:
                // 0: share of gold income, 1: 40..60, 2: 800..1500
                lastRoll = (int)(Math.random() * 3);
                if (lastRoll == 0) {
                    // 130..160% of current gold income
                    float factor = (float)Math.random() * 0.3f + 1.3f;
                    // Example: an income of 100 gives 130 to 159.
                    val = (int)(player.getGoldIncome() * factor);
                } else if (lastRoll == 1) {
                    val = (int)((float)(Math.random() * 20.0) + 40.0f);
                } else {
                    val = (int)((float)(Math.random() * 700.0) + 800.0f);
                }
                break;
                
            case TYPE_EXPAND:
                // 130..160% of territory size
                float percent = (float)Math.random() * 0.3f + 1.3f;
                val = (int)(player.getTerritorySize() * percent);
                break;
                
            case TYPE_DIPLOMACY:
                // Neighbour count plus 1..4
                int extra = (int)(Math.random() * 4) + 1;
                val = GameManager.getInstance().countNonHostileNeighbors(player) + extra;
                break;
        }
        return val;
    }
    
    /**
     * Current value for rewardType. mode only affects TYPE_SCIENCE, and no active reward (-1)
     * gives 0.
     */
    public final float getRewardValue(Country player) {
        if (player == null) return 0;
        switch (rewardType) {
            case TYPE_SCIENCE: 
                if (mode == MODE_PERCENT) return player.getGoldIncome();
                if (mode == MODE_FIXED_GOLD) return fixedGold;
                if (mode == MODE_FIXED_TERRITORY) return fixedTerritory;
                return player.getGoldIncome();
            case TYPE_EXPAND: return player.getTerritorySize();
            case TYPE_DIPLOMACY: return GameManager.getInstance().countNonHostileNeighbors(player);
        }
        return 0;
    }

    public final void clearPending() {
        pending = false;
    }
}
