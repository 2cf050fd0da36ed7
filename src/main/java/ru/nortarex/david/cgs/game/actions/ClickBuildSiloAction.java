/*
 * Passes a color key, position and click count to WarManager.addClick, the singular method, then
 * logs. Without a world, it returns before doing or logging anything.
 */
package ru.nortarex.david.cgs.game.actions;

import app.war.WarManager;

import game.country.GameManager;

import app.core.ScenarioHost;

import ru.nortarex.david.cgs.game.InputAction;

public class ClickBuildSiloAction extends InputAction {
    public int colorKey;
    public int clickX;
    public int clickY;
    public int clicksAdded;

    public ClickBuildSiloAction() {}

    public ClickBuildSiloAction(int playerId, int colorKey, int clickX, int clickY, int clicksAdded) {
        this.playerId    = playerId;
        this.colorKey    = colorKey;
        this.clickX      = clickX;
        this.clickY      = clickY;
        this.clicksAdded = clicksAdded;
    }

    @Override
    public String describe() {
        // The color key is printed in hex, so 0xFF0000 appears as ff0000.
        return "ClickBuildSilo(player=" + Integer.toHexString(colorKey) +
               " at " + clickX + "," + clickY + " clicksOut=" + clicksAdded + ")";
    }

    @Override
    public void execute(GameManager gameState) {
        WarManager w = gameState.world;
        if (w == null) return;
        w.addClick( colorKey, clickX, clickY, clicksAdded);
        ScenarioHost.log.log("InputAction", describe());
    }
}
