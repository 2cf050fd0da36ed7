/*
 * Handles two actions from the war report window, chosen by the kind fixed at construction: kind 0
 * asks for peace in the war the window shows, and any other kind hides the window. A peace request
 * needs the world, the player country and a shown war, plus at least 25 diplomacy points. With
 * fewer points it shows a toast instead of sending anything.
 */
package app.war;

import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import ru.nortarex.david.cgs.game.actions.RequestPeaceAction;
import app.ui.UiWidget;

public final class MapActionListener implements Runnable {
    public final int kind;
    public final GameScreen screen;

    public MapActionListener(GameScreen screen2, int i) {
        this.kind = i;
        this.screen = screen2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GameScreen gameScreen = this.screen;
                WarManager world = GameManager.getInstance().world;
                Country player = GameManager.getInstance().playerCountry;
                WarManager.War w = gameScreen.warReportWindow.battle;
                // If any of the three is missing, the peace request ends silently with no toast
                // and no action.
                if (world != null && player != null && w != null) {
                    // With 24 points the toast appears; with 25 or more the RequestPeaceAction is
                    // sent using the war's two country ids.
                    if (player.getDiplomacyPoints() < 25) {
                        gameScreen.showToast(LanguageManager.getString("toast_not_enough_diplo"));
                        return;
                    } else {
                        gameScreen.performAction(new RequestPeaceAction(0, w.from.id, w.to.id));
                        return;
                    }
                } else {
                    return;
                }
            default:
                UiWidget uiWidget = this.screen.warReportWindow;
                if (uiWidget != null) {
                    uiWidget.setVisible(false);
                    return;
                }
                return;
        }
    }
}
