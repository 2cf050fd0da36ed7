/*
 * Runnable that builds a REVOLUTION government action with id 0 and the country's name, then
 * passes it to the action handler's screen. The handler is read when run, and a null handler skips
 * the action.
 */
package app.ui;

import app.war.DiplomacyHelperD;

import game.country.Country;

import ru.nortarex.david.cgs.game.actions.GovernmentAction;

public final class RevolutionActionRunnable implements Runnable {
    public final GovernmentScreen owner;
    public final Country country;

    public RevolutionActionRunnable(GovernmentScreen owner, Country country) {
        this.owner = owner;
        this.country = country;
    }

    @Override
    public void run() {
        DiplomacyHelperD helper = owner.actionHandler;
        if (helper != null) {
            GovernmentAction action = new GovernmentAction(0, country.getName(), GovernmentAction.ActionType.REVOLUTION);
            helper.screen.performAction(action);
        }
    }
}
