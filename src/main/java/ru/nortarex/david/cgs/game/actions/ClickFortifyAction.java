/*
 * Sends fortification clicks for a color key to WarManager. In hostOnly mode they are only
 * recorded as planned clicks; otherwise they are planned and the builds for that color start at
 * once. Without a world, nothing runs and nothing is logged.
 */
package ru.nortarex.david.cgs.game.actions;

import app.war.WarManager;

import game.country.GameManager;

import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class ClickFortifyAction extends InputAction {
    public int colorKey;
    public int clickX;
    public int clickY;
    public int clicksAdded;

    public ClickFortifyAction() {}

    public ClickFortifyAction(int playerId, int colorKey, int clickX, int clickY, int clicksAdded) {
        this.playerId    = playerId;
        this.colorKey    = colorKey;
        this.clickX      = clickX;
        this.clickY      = clickY;
        this.clicksAdded = clicksAdded;
    }

    @Override
    public String describe() {
        return "ClickFortify(player=" + Integer.toHexString(colorKey) +
               " at " + clickX + "," + clickY + " clicksOut=" + clicksAdded + ")";
    }

    @Override
    public void execute(GameManager gameState) {
        WarManager w = gameState.world;
        if (w == null) return;
        if ( gameState.hostOnly) {
            w.addPlannedClicks(colorKey, clickX, clickY, clicksAdded);
        } else {
            // The plan is recorded first, so startPlannedBuilds runs after this click's plan is in
            // place.
            w.planClicks(colorKey, clickX, clickY, clicksAdded);
            w.startPlannedBuilds(colorKey);
        }
        ScenarioHost.log.log("InputAction", describe());
    }
}
