/*
 * Adds a fixed gold amount to the country stored under the given key in the game manager's map.
 * The reply is a success JSON holding the balance read after the addition, or an error JSON when
 * the key is missing.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

import java.util.concurrent.ConcurrentHashMap;

public final class AddGoldCommand implements GameApi.Command {
   public final String countryName;
   public final long amount;

   public AddGoldCommand(String countryName, long amount) {
      this.countryName = countryName;
      this.amount = amount;
   }

   @Override
   public final String execute() {
      ConcurrentHashMap countries = GameManager.getInstance().countries;
      Country country = (Country)countries.get(this.countryName);
      if (country == null) {
         return GameApi.errorJson("Country not found: " + this.countryName);
      } else {
         country.addGold(this.amount);
         return GameApi.successJson("Added " + this.amount + " gold to " + this.countryName + ". New balance: " + country.getGold());
      }
   }
}
