/*
 * Runs a single shared market that holds stock, a price multiplier and a base cost for each
 * resource, and moves goods and gold between the market and a Country. purchase and sell trade in
 * batches and nudge the multiplier after each batch, while getPrice combines multiplier, base cost
 * and current stock into a unit price, so every trade shifts later prices. Stock starts at zero,
 * so nothing can be bought until sell or replenish adds some.
 */
package game.country;

import war.Iterables;

import java.util.ArrayList;
import java.util.HashMap;

public final class ResourceEconomy {
   /**
    * Created on first use by getInstance; because it is public, it can also be replaced or cleared
    * directly.
    */
   public static ResourceEconomy instance;
   /**
    * Raw maps: amounts holds Long stock, prices holds Float multipliers that trades keep within
    * 0.5 to 3.0, and baseCosts holds Integer unit costs.
    */
   public final HashMap amounts = new HashMap();
   public final HashMap prices = new HashMap();
   public final HashMap baseCosts = new HashMap();
   /**
    * Names added by registerResource, kept so getAllResourceNames can list them after the fixed
    * names.
    */
   public final ArrayList extraResources = new ArrayList();
   public static final String[] resourceNames = new String[]{"iron", "coal", "oil", "timber", "rubber", "aluminum", "uranium", "copper", "steel", "fuel", "ammo", "mechParts", "electronics", "trucks", "consumerGoods", "infantry", "artillery", "tanks", "aircraft", "ships"};

   public ResourceEconomy() {
      this.baseCosts.put("iron", Integer.valueOf(2));
      this.baseCosts.put("coal", Integer.valueOf(2));
      this.baseCosts.put("oil", Integer.valueOf(4));
      this.baseCosts.put("timber", Integer.valueOf(2));
      this.baseCosts.put("rubber", Integer.valueOf(4));
      this.baseCosts.put("aluminum", Integer.valueOf(4));
      this.baseCosts.put("uranium", Integer.valueOf(10));
      this.baseCosts.put("copper", Integer.valueOf(2));
      this.baseCosts.put("steel", Integer.valueOf(6));
      this.baseCosts.put("fuel", Integer.valueOf(8));
      this.baseCosts.put("ammo", Integer.valueOf(4));
      this.baseCosts.put("mechParts", Integer.valueOf(10));
      this.baseCosts.put("electronics", Integer.valueOf(14));
      this.baseCosts.put("trucks", Integer.valueOf(16));
      this.baseCosts.put("consumerGoods", Integer.valueOf(10));
      this.baseCosts.put("infantry", Integer.valueOf(22));
      this.baseCosts.put("artillery", Integer.valueOf(108));
      this.baseCosts.put("tanks", Integer.valueOf(360));
      this.baseCosts.put("aircraft", Integer.valueOf(504));
      this.baseCosts.put("ships", Integer.valueOf(1080));

      for(String res : resourceNames) {
         this.amounts.put(res, Long.valueOf(0L));
         this.prices.put(res, Float.valueOf(1.0F));
      }

   }

   public static ResourceEconomy getInstance() {
      if (instance == null) {
         instance = new ResourceEconomy();
      }

      return instance;
   }

   /**
    * Returns the units bought, limited by market stock and the buyer's gold; the price is read
    * again before each batch, so a large order gets dearer as it goes.
    */
   public final long purchase(Country buyer, String resource, long qty) {
      if (qty <= 0L) {
         return 0L;
      } else {
         long available = Math.min(qty, this.getAmount(resource));
         if (available <= 0L) {
            return 0L;
         } else {
            long bought = 0L;
            long baseCost = ((Integer)ResourceMaps.getAmountOrOne(this.baseCosts, resource)).longValue();
            // Batch size is 1000 divided by base cost, at least 1: iron (2) buys 500 per batch and
            // tanks (360) buy 2. For huge orders it grows to a thousandth of the order, so
            // 2,000,000 iron gives batches of 2000 and the loop stays near 1000 rounds.
            long maxBatch = Math.max(1L, 1000L / baseCost);
            if (available / maxBatch > 1000L) {
               maxBatch = Math.max(maxBatch, available / 1000L);
            }

            while(bought < available) {
               long toBuy = Math.min(maxBatch, available - bought);
               long price = (long)this.getPrice(resource);
               long totalCost = toBuy * price;
               if (buyer.getGold() >= totalCost) {
                  buyer.spendGold(totalCost);
                  this.amounts.put(resource, Long.valueOf((Long)this.amounts.get(resource) - toBuy));
                  buyer.addResourceAmount(resource, toBuy);
                  // The multiplier rises by the batch value over 20000, at least 0.001, capped at
                  // 3.0; a batch of 500 iron adds 500*2/20000 = 0.05.
                  this.prices.put(resource, Math.min(3.0F, (Float)this.prices.get(resource) + Math.max(0.001F, toBuy * baseCost / 20000.0F)));
                  bought += toBuy;
               } else {
                  // When a full batch is unaffordable, it buys as many units as the gold covers at
                  // the current price and then stops; getPrice is at least 1, so this division is
                  // safe.
                  long affordable = buyer.getGold() / price;
                  if (affordable > 0L) {
                     buyer.spendGold(price * affordable);
                     this.amounts.put(resource, Long.valueOf((Long)this.amounts.get(resource) - affordable));
                     buyer.addResourceAmount(resource, affordable);
                     this.prices.put(resource, Math.min(3.0F, (Float)this.prices.get(resource) + Math.max(0.001F, baseCost * affordable / 20000.0F)));
                     bought += affordable;
                  }
                  break;
               }
            }

            return bought;
         }
      }
   }

   /**
    * Returns the gold earned; unlike purchase there is no budget check, so the loop always sells
    * the whole clamped quantity.
    */
   public final long sell(Country seller, String resource, long qty) {
      if (qty <= 0L) {
         return 0L;
      } else {
         long available = Math.min(qty, seller.getResourceAmount(resource));
         if (available <= 0L) {
            return 0L;
         } else {
            long sold = 0L;
            long earned = 0L;
            long baseCost = ((Integer)ResourceMaps.getAmountOrOne(this.baseCosts, resource)).longValue();
            long maxBatch = Math.max(1L, 2500L / baseCost);
            if (available / maxBatch > 1000L) {
               maxBatch = Math.max(maxBatch, available / 1000L);
            }

            while(sold < available) {
               long toSell = Math.min(maxBatch, available - sold);
               // Sell price is 80% of the market price, truncated, with at least 1 gold per unit:
               // a price of 3 gives 2.4, which is paid as 2.
               long price = (long)((int)((float)this.getPrice(resource) * 0.8F));
               long totalEarned = toSell * Math.max(1L, price);
               seller.deductResourceAmount(resource, toSell);
               seller.addGold(totalEarned);
               this.amounts.put(resource, Long.valueOf((Long)this.amounts.get(resource) + toSell));
               // The multiplier falls by the batch value over 50000, at least 0.0005, and never
               // drops below 0.5, so selling moves the price more slowly than buying.
               this.prices.put(resource, Math.max(0.5F, (Float)this.prices.get(resource) - Math.max(5.0E-4F, toSell * baseCost / 50000.0F)));
               sold += toSell;
               earned += totalEarned;
            }

            return earned;
         }
      }
   }

   /**
    * Fixed names come first, then any extras not already listed, in a new list on each call.
    */
   public final ArrayList getAllResourceNames() {
      ArrayList result = new ArrayList();

      for(String s : resourceNames) {
         result.add(s);
      }

      for(int i = 0; i < this.extraResources.size(); ++i) {
         String extra = (String)this.extraResources.get(i);
         if (!result.contains(extra)) {
            result.add(extra);
         }
      }

      return result;
   }

   /**
    * Unit price is base cost times the multiplier with a stock adjustment (+0.5 below 100 units,
    * -0.3 above 10000, -0.1 above 1000), rounded up and at least 1. Steel (6) at multiplier 1.0
    * costs 9 with 50 in stock and 5 with 20000.
    */
   public final int getPrice(String resource) {
      int base = ((Integer)ResourceMaps.getIntAmount(this.baseCosts, resource)).intValue();
      float multiplier = (Float)Iterables.getFloatOrDefault(this.prices, (Object)resource);
      long qty = this.getAmount(resource);
      if (qty < 100L) {
         multiplier += 0.5F;
      } else if (qty > 10000L) {
         multiplier -= 0.3F;
      } else if (qty > 1000L) {
         multiplier -= 0.1F;
      }

      return Math.max(1, (int)Math.ceil((double)(multiplier * (float)base)));
   }

   public final long getAmount(String resource) {
      return ((Long)ResourceMaps.getLongAmountOrZero(this.amounts, resource)).longValue();
   }

   /**
    * Adds rate only while stock is below 50 times rate, so stock levels off just above that mark:
    * with rate 10 it adds at 499 to reach 509, then stops. The resource must already be in
    * amounts.
    */
   public final void replenish(String resource, long rate) {
      if ((Long)this.amounts.get(resource) < 50L * rate) {
         this.amounts.put(resource, Long.valueOf((Long)this.amounts.get(resource) + rate));
      }

   }

   /**
    * Names are lower-cased; a new name gets zero stock, multiplier 1.0 and base cost 10, while a
    * known name is left unchanged.
    */
   public final void registerResource(String name) {
      name = name.toLowerCase();
      if (!this.amounts.containsKey(name)) {
         this.amounts.put(name, Long.valueOf(0L));
         this.prices.put(name, Float.valueOf(1.0F));
         this.baseCosts.put(name, Integer.valueOf(10));
         if (!this.extraResources.contains(name)) {
            this.extraResources.add(name);
         }
      }

   }
}
