/*
 * Adds an amount of one named resource or unit type to a country looked up by map key. It
 * dispatches on the resource name to the matching adder on the country and answers with success or
 * error JSON built by GameApi.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

import java.util.concurrent.ConcurrentHashMap;

public final class AddResourceCommand implements GameApi.Command {
   public final String countryName;
   public final String resource;
   public final long amount;

   public AddResourceCommand(String countryName, String resource, long amount) {
      this.countryName = countryName;
      this.resource = resource;
      this.amount = amount;
   }

   @Override
   public final String execute() {
      ConcurrentHashMap countries = GameManager.getInstance().countries;
      Country country = (Country)countries.get(this.countryName);
      // A missing country is reported before the resource name is checked, so a request that is
      // wrong in both only reports the country.
      if (country == null) {
         return GameApi.errorJson("Country not found: " + this.countryName);
      } else {
         // Lowercasing makes the match case-insensitive: "Oil" and "OIL" both reach the oil
         // branch, while the reply still echoes the name as the caller typed it.
         String resourceKey = this.resource.toLowerCase();
         switch(resourceKey) {
            case "rubber":
               country.addRubber(this.amount);
               break;
            case "timber":
               country.addTimber(this.amount);
               break;
            case "aircraft":
               country.addAircraft(this.amount);
               break;
            case "uranium":
               country.addUranium(this.amount);
               break;
            case "oil":
               country.addOil(this.amount);
               break;
            case "coal":
               country.addCoal(this.amount);
               break;
            case "iron":
               country.addIron(this.amount);
               break;
            case "ships":
               country.addShips(this.amount);
               break;
            case "tanks":
               country.addTanks(this.amount);
               break;
            case "manpower":
               country.addManpower(this.amount);
               break;
            case "infantry":
               country.addInfantry(this.amount);
               break;
            case "artillery":
               country.addArtillery(this.amount);
               break;
            case "aluminum":
               country.addAluminum(this.amount);
               break;
            // The names in this message are kept by hand, so adding a case above means adding its
            // name here too; when this branch is taken nothing has been added to the country.
            default:
               return GameApi.errorJson("Unknown resource: " + this.resource + ". Valid: iron, coal, oil, timber, rubber, aluminum, uranium, manpower, infantry, artillery, tanks, aircraft, ships");
         }

         return GameApi.successJson("Added " + this.amount + " " + this.resource + " to " + this.countryName);
      }
   }
}
