/*
 * Runs one of eight numbered actions chosen at construction. These post a task to the Android
 * handler, fire a delayed GC hint, or change state on the GameManager and GameScreen singletons:
 * player gold, diplomacy points and army, game speed and its lock, building type and panel
 * visibility. Actions that read a singleton or the player country do nothing when it is null.
 * Codes outside 0–7 reach the default branch, which throws a NullPointerException.
 */
package app.war;

import app.core.ScenarioHost;
import game.country.Country;
import game.country.GameManager;
import kotlin.jvm.internal.DefaultConstructorMarker;
import ru.nortarex.david.cgs.menus.LayoutConfig;

public final class DebugActionRunnable implements Runnable {

  public final int action;

  public DebugActionRunnable(int action) {
    this.action = action;
  }

  public DebugActionRunnable(DefaultConstructorMarker marker) {
    // Code 8 has no case of its own and falls to the default branch.
    this.action = 8;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0: {
        com.badlogic.gdx.backends.android.AndroidApplication app = ScenarioHost.log;
        // Posting to the handler runs TaskRunnable code 6 on the Android main thread rather than
        // the calling thread.
        app.handler.post(new TaskRunnable(6, app));
        break;
      }
      case 1: {
        try {
          // The 500 ms pause comes before the GC request; an interrupt just ends the wait early.
          Thread.sleep(500);
        } catch (InterruptedException ignored) {}
        System.gc();
        ScenarioHost.log.log("cgsGame", "Post-game GC hint fired");
        break;
      }
      case 2: {
        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.playerCountry != null) {
          // Tops gold up to a floor rather than adding a fixed sum: 12000 gold gains 3000, while
          // 20000 is left alone.
          long needPA = 15000L - gm.playerCountry.getGold();
          if (needPA > 0) gm.playerCountry.addGold(needPA);
          long needDP = 120L - gm.playerCountry.getDiplomacyPoints();
          if (needDP > 0) gm.playerCountry.addDiplomacyPoints(needDP);
        }
        break;
      }
      case 3: {
        GameManager gm = GameManager.getInstance();
        // Freezes the game at speed 0 and locks it; action 6 restores speed 1 and unlocks it.
        if (gm != null) gm.gameSpeed = 0;
        if (gm != null) gm.speedLocked = true;
        break;
      }
      case 4: {
        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.playerCountry != null) {
          long needDP = 100L - gm.playerCountry.getDiplomacyPoints();
          if (needDP > 0) gm.playerCountry.addDiplomacyPoints(needDP);
        }
        break;
      }
      case 5: {
        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.playerCountry != null) {
          Country pl = gm.playerCountry;
          // Click power is raised to at least 50, then refreshCountry is called before the army is
          // topped up.
          pl.setClickPowerLevel(Math.max(50, pl.getClickPowerLevel()));
          gm.refreshCountry(gm.playerCountry);
          // Unlike gold, infantry below 50000 gains a flat 50000, so 20000 becomes 70000;
          // artillery works the same way with 100.
          if (gm.playerCountry.getInfantry() < 50000L) gm.playerCountry.addInfantry(50000L);
          pl = gm.playerCountry;
          if (pl.artillery < 100) pl.artillery += 100;
          // Manpower is set straight to the 100000 floor.
          if (pl.manpower < 100000) pl.manpower = 100000;
          if (pl.getGold() < 50000) gm.playerCountry.addGold(50000L - gm.playerCountry.getGold());
          if (gm.playerCountry.getSteel() < 10000) gm.playerCountry.addResourceAmount("steel", 10000L - gm.playerCountry.getSteel());
        }
        break;
      }
      case 6: {
        GameManager gm = GameManager.getInstance();
        if (gm != null) {
          gm.gameSpeed = 1;
          gm.speedLocked = false;
        }
        GameScreen act = GameScreen.instance;
        if (act != null) act.buildingType = LayoutConfig.BuildingType.FORTIFICATION;
        break;
      }
      case 7: {
        GameScreen act = GameScreen.instance;
        if (act != null && act.panel != null)
          act.panel.setVisible(true);
        break;
      }
      default:
        throw null;
    }
  }
}
