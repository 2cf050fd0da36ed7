/*
 * Runs one PauseMenuScreen listener chosen by kind: 0 the menu listener, 1 the options listener,
 * any other value the save listener. A missing listener does nothing, except for kind 1, which
 * then hides the owner and sets the game's current screen again.
 */
package app.ui;

public final class DispatchAction implements Runnable {
			public final int kind;
			public final PauseMenuScreen owner;
			
		    public DispatchAction(PauseMenuScreen pauseMenuScreen, int kind) {
				this.kind = kind;
				this.owner = pauseMenuScreen;
			}

			@Override
			public final void run() {
				switch (kind) {
					case 0: {
						Runnable l = owner.menuListener;
						if (l != null) l.run();
						break;
					}
					case 1: {
						Runnable l = owner.optionsListener;
						if (l != null) l.run();
						else if (owner.game != null) {
							owner.setVisible(false);
							owner.game.setScreen(owner.game.currentScreen);
						}
						break;
					}
					default: {
						Runnable l = owner.saveListener;
						if (l != null) l.run();
						break;
					}
				}
			}
		}
