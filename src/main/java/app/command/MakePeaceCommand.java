/*
 * Ends a war between two named countries. Both names are resolved to CellInfo through
 * GameApi.findCountry, then the WarManager's war list is scanned and signPeace is called on the
 * first matching war.
 */
package app.command;

import app.war.CellInfo;
import app.war.WarManager;
import game.country.GameManager;

public final class MakePeaceCommand implements GameApi.Command {
    public final String firstCountry;
    public final String secondCountry;

    public MakePeaceCommand(GameApi helper, String firstCountry, String secondCountry) {
        this.firstCountry = firstCountry; this.secondCountry = secondCountry;
    }

    @Override
    public String execute() {
        WarManager wa = GameManager.getInstance().world;
        if (wa == null) return GameApi.errorJson("WarManager not initialized");
        CellInfo firstInfo  = GameApi.findCountry(wa, firstCountry);
        CellInfo secondInfo = GameApi.findCountry(wa, secondCountry);
        if (firstInfo  == null) return GameApi.errorJson("Country not found: " + firstCountry);
        if (secondInfo == null) return GameApi.errorJson("Country not found: " + secondCountry);
        // A war matches when its enabled flag is false and its from and to ids pair the two
        // countries in either order, so argument order does not matter; only the first match is
        // signed before the method returns.
        for (WarManager.War war : wa.wars) {
            if (!war.enabled
                    && ((war.from.id == firstInfo.id  && war.to.id == secondInfo.id)
                    ||  (war.from.id == secondInfo.id && war.to.id == firstInfo.id))) {
                wa.signPeace(war, 0);
                return GameApi.successJson("Peace signed between " + firstCountry + " and " + secondCountry);
            }
        }
        // Reached when the war list is empty or no entry matched the pair.
        return GameApi.errorJson("No active war between " + firstCountry + " and " + secondCountry);
    }
}
