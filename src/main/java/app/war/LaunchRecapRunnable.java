/*
 * Runs one of two stats-screen actions. Action 0 builds a StatsRecapScreen by hand: it clears its
 * paging and animation fields, hands it the game and batch, loads Statistics, and loads scenario
 * flags for the most-played country when needed. It then sets up the recap's camera and layout,
 * routes input to it and shows it. Any other code just advances the game.
 */
package app.war;

import app.audio.Statistics;
import app.assets.CountryFlagManager;
import app.core.ScenarioHost;

public final class LaunchRecapRunnable implements Runnable {

  public final StatsScreen owner;
  public final int action;

  public LaunchRecapRunnable(StatsScreen owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0: {
        GameContext dd = owner.game;
        GameContext cGsGame = owner.game;
        // The fields are assigned directly because the recap reads them in render, so all of them
        // must be set before setScreen.
        StatsRecapScreen recap = new StatsRecapScreen();
        recap.page = 0;
        recap.fadeTime = 0f;
        recap.elapsed = 0f;
        recap.canGoBack = false;
        recap.canGoForward = false;
        recap.backPressed = false;
        recap.nextPressed = false;
        recap.game = cGsGame;
        recap.batch = cGsGame.batch;
        recap.stats = Statistics.load();
        String favCountry = recap.stats.getMostPlayed();
        // "Unknown" is the sentinel for no most-played country, and no flag lookup is attempted
        // for it.
        if (!favCountry.equals("Unknown")) {
          CountryFlagManager fcm = CountryFlagManager.getInstance();
          // Load scenario flags when the country has no flag or only a placeholder one
          Integer flagIndex = (Integer) fcm.flagsByCode.get(favCountry.toUpperCase());
          if ((flagIndex == null || fcm.colorFlags.containsValue(flagIndex))
              && recap.stats.lastScenarioPath != null)
            fcm.loadScenarioFlags(recap.stats.lastScenarioPath + "flags");
        }
        // The projection and layout bounds must exist before the first render; render draws with
        // both and does not create them.
        recap.setupOrthoCamera();
        recap.setupLayout();
        ScenarioHost.input.setInputProcessor(new InputHandler(recap, 5));
        dd.setScreen(recap);
        break;
      }
      default: {
        // Skips the recap and continues the normal game flow.
        owner.game.proceed();
        break;
      }
    }
  }
}
