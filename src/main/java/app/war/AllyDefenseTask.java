/*
 * Runnable that performs one of two deferred war actions, and the constructor used picks which
 * one. Mode 0 declares war at a grid position on behalf of an ally cell, then raises the relation
 * between the player and that ally. Mode 1 passes a war and a position to the war manager's
 * capitulation handling. The target field holds either a CellInfo or a War to match the mode, and
 * run casts it by mode.
 */
package app.war;

import java.util.concurrent.ConcurrentHashMap;

public final class AllyDefenseTask implements Runnable {
  public final int mode;
  public final Object target;
  public final WarManager state;
  public final int posX;
  public final int posY;

  @Override
  public final void run() {
    // Any mode other than 0 takes the capitulation branch, so target must be a War whenever mode
    // is not 0.
    switch (this.mode) {
      case 0:
        {
          final int pt = this.posX;
          final int i = this.posY;
          this.state.declareWar(pt, i, "Defending ally");
          final game.country.Country me = game.country.GameManager.getInstance().playerCountry;
          final ConcurrentHashMap all = game.country.GameManager.getInstance().countries;
          final CellInfo ally = (CellInfo) this.target;
          final game.country.Country ac = (game.country.Country) all.get(ally.key);
          // The relation boost is skipped if there is no player country or the ally's key is not
          // in the country map, but the war declared above stays declared.
          if (me != null && ac != null) {
            final String ak = ally.key;
            int relation = me.getAiRelation(ak);
            // Each side is raised by 50 and capped at 100, for example 70 becomes 100 and 30
            // becomes 80. The player's view and the ally's view are stored separately, so both
            // calls are needed.
            me.setAiRelation(ak, Math.min(100, relation + 50));
            ac.syncPlayerRelation(Math.min(100, ac.playerRelation + 50));
          }
          return;
        }
      default:
        this.state.handleCapitulation((app.war.WarManager.War) this.target, this.posX, this.posY);
        return;
    }
  }

  public AllyDefenseTask(final WarManager state, final int posX, final int posY, final CellInfo target) {
    this.mode = 0;
    this.state = state;
    this.posX = posX;
    this.posY = posY;
    this.target = target;
  }

  public AllyDefenseTask(
      final int posX, final int posY, final app.war.WarManager.War target, final WarManager state) {
    this.mode = 1;
    this.state = state;
    this.target = target;
    this.posX = posX;
    this.posY = posY;
  }
}
