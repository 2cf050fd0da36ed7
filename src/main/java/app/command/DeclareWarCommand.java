/*
 * Declares war between two countries looked up by name through GameApi.findCountry in the game's
 * WarManager, returning JSON that says whether the declaration went through. Both names must
 * resolve before declareWar is tried.
 */
package app.command;

import app.war.CellInfo;
import app.war.WarManager;
import game.country.GameManager;

public final class DeclareWarCommand implements GameApi.Command {
    public final String attacker;
    public final String defender;

    public DeclareWarCommand(GameApi helper, String attacker, String defender) {
        this.attacker = attacker; this.defender = defender;
    }

    @Override
    public String execute() {
        WarManager wa = GameManager.getInstance().world;
        // Checked first, since both country lookups need the WarManager.
        if (wa == null) return GameApi.errorJson("WarManager not initialized (no active game)");
        CellInfo attackerInfo = GameApi.findCountry(wa, attacker);
        CellInfo defenderInfo = GameApi.findCountry(wa, defender);
        if (attackerInfo == null) return GameApi.errorJson("Attacker not found: " + attacker);
        if (defenderInfo == null) return GameApi.errorJson("Defender not found: " + defender);
        // declareWar signals refusal by returning null; the third argument is passed as null, and
        // the error text names the causes as the message states them.
        if (wa.declareWar(attackerInfo.id, defenderInfo.id, null) == null) return GameApi.errorJson("Cannot declare war (already at war, no border, or cooldown active)");
        return GameApi.successJson("War declared: " + attacker + " vs " + defender);
    }
}
