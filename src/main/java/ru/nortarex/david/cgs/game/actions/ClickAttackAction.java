/*
 * Turns a click on the map into a combat wave. It requires active war between the two color keys
 * and no pending peace offer or ceasefire on a disabled war between them. It then searches around
 * the click for the nearest cell the attacker can launch from, sizes the wave from both countries'
 * stats and the click power, and appends a CombatModifier to the world's waves. Whatever happens,
 * the action is logged, and for the human player EpochState.addPoints(2, 2f) is called.
 */
package ru.nortarex.david.cgs.game.actions;

import app.util.MathUtil;
import app.war.CellInfo;
import app.war.CombatModifier;
import app.war.WarManager;
import app.core.ScenarioHost;

import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;

import ru.nortarex.david.cgs.game.InputAction;

public class ClickAttackAction extends InputAction {
    public int   playerColorKey;
    public int   targetColorKey;
    public float power;
    public int   clickX;
    public int   clickY;
    public boolean isNaval = false;

    public ClickAttackAction() {}

    public ClickAttackAction(int playerId, int playerColor, int targetColor,
                              float power, int clickX, int clickY, boolean isNaval) {
        this.playerId         = playerId;
        this.playerColorKey   = playerColor;
        this.targetColorKey   = targetColor;
        this.power            = power;
        this.clickX           = clickX;
        this.clickY           = clickY;
        this.isNaval          = isNaval;
    }

    @Override
    public String describe() {
        return "ClickAttack(player=" + Integer.toHexString(playerColorKey) +
               " target=" + Integer.toHexString(targetColorKey) +
               " at " + clickX + "," + clickY + " naval=" + isNaval + ")";
    }

    @Override
    public void execute(GameManager gameState) {
        WarManager w = gameState.world;
        if (w == null) return;
        final int    player  = playerColorKey;
        final int    target  = targetColorKey;
        final float  power   = this.power;
        final int    clickX  = this.clickX;
        final int    clickY  = this.clickY;
        final boolean isNaval = this.isNaval;

        // When isActiveAt is false, no wave is queued, but the logging and points call at the end
        // still run.
        if (w.isActiveAt(player, target)) {
            boolean isDeclaring = false;
            // Both directions of the pair are checked. A disabled war between them with a peace
            // offer or an active ceasefire stops the attack.
            for (WarManager.War war : w.wars) {
                if (!war.enabled) {
                    boolean sameB = war.from.id == player && war.to.id == target;
                    boolean sameR = war.from.id == target && war.to.id == player;
                    if ((sameB || sameR) && (war.peaceOffered || war.ceasefireActive)) {
                        isDeclaring = true;
                        break;
                    }
                }
            }

            if (isDeclaring) {
                // Attack is ignored while this war is active or visible
            } else {
                int minX;
                int minY;
                CellInfo attackerCellInfo;
                float powerMul;
                float radiusMul;
                int tier;
                float resist;
                int targetTier;
                float radiusBoost;
                float intensity;
                float speed;

                // The search window is square: 50 cells each way for naval (101 × 101 = 10 201
                // cells) and 60 for ground (121 × 121 = 14 641 cells).
                int searchRadius = isNaval ? 50 : 60;

                // Find the nearest suitable start cell around the click
                float bestDist = Float.MAX_VALUE;
                // Distances are compared as squares. The strict < keeps the first hit in scan
                // order (top row first, left to right) among equally near cells, and -1 means no
                // cell was found.
                minX = -1; minY = -1;

                for (int dy = -searchRadius; dy <= searchRadius; dy++) {
                    for (int dx = -searchRadius; dx <= searchRadius; dx++) {
                        int tx = clickX + dx, ty = clickY + dy;
                        if (tx < 0 || tx >= w.width || ty < 0 || ty >= w.height) continue;
                        // Coordinates are packed with x in the high 16 bits and y in the low 16,
                        // so (3, 5) becomes 0x30005. Cells found in w.random are skipped.
                        if (w.random.contains((tx << 16) | (ty & 0xFFFF))) continue;

                        // A naval start cell is either a region-0 cell owned by the attacker in
                        // ownerGrid2 with at least one DIRECTIONS neighbor whose region is
                        // positive, or a positive-region cell owned by the attacker in ownerGrid.
                        if (isNaval) {
                            if (w.regionGrid[ty][tx] == 0) {
                                if (w.ownerGrid2[ty][tx] == player) {
                                    boolean nearLand = false;
                                    for (int[] d : WarManager.DIRECTIONS) {
                                        int nx = tx + d[0], ny = ty + d[1];
                                        if (nx >= 0 && nx < w.width && ny >= 0 && ny < w.height) {
                                            if (w.regionGrid[ny][nx] > 0) nearLand = true;
                                        }
                                    }
                                    if (nearLand) {
                                        float d2 = dx * dx + dy * dy;
                                        if (d2 < bestDist) {
                                            bestDist = d2;
                                            minX = tx; minY = ty;
                                        }
                                    }
                                }
                            } else if (w.regionGrid[ty][tx] > 0 && w.ownerGrid[ty][tx] == player) {
                                float d2 = dx * dx + dy * dy;
                                if (d2 < bestDist) {
                                    bestDist = d2;
                                    minX = tx; minY = ty;
                                }
                            }
                        } else {
                            // Ground Attack Logic
                            if (w.ownerGrid2[ty][tx] == player) {
                                // A ground start cell must be owned by the attacker in ownerGrid2
                                // and be one for which isAdjacentTo reports the target.
                                if (w.isAdjacentTo(tx, ty, target)) {
                                    float d2 = dx * dx + dy * dy;
                                    if (d2 < bestDist) {
                                        bestDist = d2;
                                        minX = tx; minY = ty;
                                    }
                                }
                            }
                        }
                    }
                }

                // When no cell in the window qualifies, no wave is created.
                if (minX < 0) {
                    // attack ignored
                } else {

                    // Attacker stats default to 1× power, 1× radius and tier 1 when the color has
                    // no CellInfo or its key has no Country. These lookups go through
                    // GameManager.getInstance(), not the gameState argument.
                    attackerCellInfo = w.countries.get(player);
                    powerMul  = 1f;
                    radiusMul = 1f;
                    tier = 1;

                    if (attackerCellInfo != null) {
                        Country attackerData = GameManager.getInstance().countries.get(attackerCellInfo.key);
                        if (attackerData != null) {
                            powerMul = attackerData.getCombatPowerMultiplier();
                            radiusMul  = attackerData.getWaveRadiusMultiplier();
                            tier = attackerData.getPowerTier();
                        }
                    }

                    // Cap power multiplier.
                    powerMul = Math.min(powerMul, 6.0f);

                    // Cap raw radius too (before the tier bonus), then boost at peak vs peak.
                    radiusMul = Math.min(radiusMul, 4.25f);

                    // The defender likewise defaults to resistance 1 and tier 1.
                    resist = 1f;
                    targetTier = 1;
                    CellInfo targetCellInfo = w.countries.get(target);
                    if (targetCellInfo != null) {
                        Country tData = GameManager.getInstance().countries.get(targetCellInfo.key);
                        if (tData != null) {
                            resist = tData.getDefenseResistance();
                            targetTier = tData.getPowerTier();
                        }
                    }

                    // The 1.2 boost is applied after the 4.25 cap, so radiusMul reaches 4.25 × 1.2
                    // = 5.1 only when both tiers are 5 or more.
                    radiusBoost = (tier >= 5 && targetTier >= 5) ? 1.2f : 1f;
                    // power / 500 is clamped to 0..1 and passed to MathUtil.lerp between 0.5 and
                    // 0.9. The result is multiplied by powerMul / resist and floored at 0.04.
                    // Because of the clamp, power 500 and power 1000 give the same input of 1.
                    intensity = Math.max(0.04f, MathUtil.lerp(0.5f, 0.9f, MathUtil.clamp(power / 500f, 0f, 1f)) * powerMul / resist);
                    radiusMul *= radiusBoost;
                    // The base radius is radiusMul × 6.46, with a minimum of 1.7: radiusMul 1
                    // gives 6.46, and the peak of 5.1 gives 32.946. Naval waves are multiplied by
                    // 2.5 but capped at 15, so 6.46 becomes 15 rather than 16.15.
                    float scaledRadius = Math.max(1.7f, radiusMul * 6.46f);
                    if (isNaval) scaledRadius = Math.min(scaledRadius * 2.5f, 15.0f);
                    // Speed is radius / 28 + 0.1, with a minimum of 0.4. Radius 6.46 gives about
                    // 0.33, raised to 0.4; 15 gives about 0.64; 32.946 gives about 1.28.
                    speed = Math.max(0.4f, (scaledRadius / 28f) + 0.1f);

                    // isNaval is set after construction because the constructor takes no naval
                    // argument.
                    CombatModifier prog = new CombatModifier(minX, minY, player, target, scaledRadius, intensity, speed);
                    prog.isNaval       = isNaval;
                    w.waves.add(prog);
                }
            }
        }
        ScenarioHost.log.log("InputAction", describe());
        // This call runs even when no wave was created.
        if (playerId == gameState.humanPlayerId) {
            EpochState.getInstance().addPoints(2, 2f);
        }
    }
}
