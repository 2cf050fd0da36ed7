/*
 * Runnable that cuts the player's alliance link, puppet link, or both, with the country named by a
 * map cell. It then charges 500 diplomacy points and sets that country's player relation to -50.
 * The country is looked up in the game manager when run executes. An unknown key skips the link
 * and relation changes but still applies the point cost.
 */
package app.war;

public final class BreakAllianceTask implements Runnable {
  public final CellInfo targetCountry;
  public final boolean breakAlliance;
  public final boolean breakPuppet;

  @Override
  public final void run() {
    final game.country.Country me = game.country.GameManager.getInstance().playerCountry;
    final game.country.Country c =
        (game.country.Country)
            game.country.GameManager.getInstance()
                .countries
                .get((Object) this.targetCountry.key);
    // Breaking an alliance clears the ally flag and ally name on both the target and the player
    // country.
    if (this.breakAlliance && c != null) {
      c.isAlly = false;
      c.allyOfCountryName = null;
      if (me != null) {
        me.isAlly = false;
        me.allyOfCountryName = null;
      }
    }
    if (this.breakPuppet && c != null) {
      c.isPuppet = false;
      c.puppetMasterName = null;
    }
    if (me != null) {
      me.addDiplomacyPoints(-500L);
    }
    if (c != null) {
      // The value passed is an absolute relation, so the relation becomes -50 whatever it was
      // before.
      c.syncPlayerRelation(-50);
    }
  }

  public BreakAllianceTask(
      final CellInfo targetCountry, final boolean breakAlliance, final boolean breakPuppet) {
    this.targetCountry = targetCountry;
    this.breakAlliance = breakAlliance;
    this.breakPuppet = breakPuppet;
  }
}
