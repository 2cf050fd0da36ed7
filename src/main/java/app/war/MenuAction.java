/*
 * A Runnable menu command that performs one action, picked by kind, on the owning MainMenuScreen's
 * GameContext. The actions switch to the main menu, help, continue or game screen, open or close
 * the panel, enter or leave the submenu, or start a new game. Most actions first require
 * game.active.
 */
package app.war;

public final class MenuAction implements Runnable {
  public final int kind;
  public final MainMenuScreen owner;

  public MenuAction(MainMenuScreen target, int kind) {
    this.kind = kind;
    this.owner = target;
  }

  @Override
  public final void run() {
    switch (this.kind) {
    case 0:
      GameContext game0 = this.owner.game;
      {
        game0.setScreen(game0.mainMenuScreen);
      }
      return;
    case 1:
      GameContext game1 = this.owner.game;
      {
        if (game1.active) {
          game1.closePanel();
        }
      }
      return;
    case 2:
      // Leaving the submenu rebuilds the menu so its buttons match the flag.
      this.owner.inSubmenu = false;
      this.owner.buildMenu();
      return;
    case 3:
      if (this.owner.game.active) {
        this.owner.inSubmenu = true;
        this.owner.buildMenu();
      }
      return;
    case 4:
      GameContext game4 = this.owner.game;
      {
        game4.setScreen(game4.mainMenuScreen);
      }
      return;
    case 5:
      GameContext game5 = this.owner.game;
      {
        {
          HelpScreen helpScreen = new HelpScreen(game5);
          {
            game5.setScreen(helpScreen);
          }
        }
      }
      return;
    case 6:
      this.owner.game.startNewGame();
      return;
    case 7:
      GameContext game7 = this.owner.game;
      {
        if (game7.active) {
          game7.closePanel();
        }
      }
      return;
    case 8:
      GameContext game8 = this.owner.game;
      {
        if (game8.active) {
          game8.openPanel();
        }
      }
      return;
    case 9:
      // Continue needs both an active game and hasSave.
      if (this.owner.game.active && this.owner.hasSave) {
        this.owner.game.setScreen(this.owner.game.continueScreen);
      }
      return;
    default:
      if (this.owner.game.active) {
        // Any Throwable from switching to the game screen goes to reportError instead of escaping
        // run.
        try {
          this.owner.game.setScreen(this.owner.game.gameScreen);
        } catch (Throwable error) {
          this.owner.game.reportError(error);
        }
      }
    }
  }
}
