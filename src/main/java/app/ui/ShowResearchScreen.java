/*
 * Hides the pause menu and pushes a SaveLoadScreen onto the menu stack. Its close callback removes
 * the top menu and shows the pause menu again. Nothing happens without a game.
 */
package app.ui;

import app.war.Ui;

import java.util.ArrayList;

public final class ShowResearchScreen implements Runnable {
			public final PauseMenuScreen owner;
			public ShowResearchScreen(PauseMenuScreen owner) { this.owner = owner; }
			@Override public final void run() {
				if (owner.game == null) return;
				owner.setVisible(false);
				UiWidget back = new SaveLoadScreen(owner.game, true, new Runnable() {
					@Override
					public final void run() {
						ArrayList<UiWidget> panels = Ui.menuStack.menus;
						panels.remove(panels.size() - 1);
						owner.setVisible(true);
					}
				});
				Ui.menuStack.add(back);
			}
		}
