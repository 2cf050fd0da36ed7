/*
 * Sets the AI relation value between two named countries to the same clamped number on both sides
 * and returns JSON naming the value actually stored.
 */
package app.command;

import game.country.Country;
import game.country.GameManager;

public final class SetRelationCommand implements GameApi.Command {
    public final String firstCountry;
    public final String secondCountry;
    public final int    relation;

    public SetRelationCommand(String firstCountry, String secondCountry, int relation) {
        this.firstCountry = firstCountry; this.secondCountry = secondCountry; this.relation = relation;
    }

    @Override
    public String execute() {
        GameManager gm = GameManager.getInstance();
        Country c1 = gm.countries.get(firstCountry);
        Country c2 = gm.countries.get(secondCountry);
        if (c1 == null) return GameApi.errorJson("Country not found: " + firstCountry);
        if (c2 == null) return GameApi.errorJson("Country not found: " + secondCountry);
        // Clamps to -100..100: 250 becomes 100, -300 becomes -100, and 40 stays 40.
        int clamped = Math.max(-100, Math.min(100, relation));
        // Both sides are written, which keeps the pair symmetric; each side is keyed by the other
        // country's name.
        c1.setAiRelation(secondCountry, clamped);
        c2.setAiRelation(firstCountry,  clamped);
        return GameApi.successJson("Relation between " + firstCountry + " and " + secondCountry + " set to " + clamped);
    }
}
