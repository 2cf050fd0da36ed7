/*
 * Handles a player's request for peace in the first listed war that joins two colour keys. It
 * requires at least 25 diplomacy points and a war that is neither enabled, already offered nor
 * under ceasefire. A marked or still-cooling war is refused with a toast; otherwise the points are
 * spent, and either an offer is flagged directly when both sides are human, or the AI side decides
 * using territory loss, exhaustion and a random roll. An AI refusal sets a 30-unit cooldown.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.ScenarioHost;
import com.badlogic.gdx.math.MathUtils;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import ru.nortarex.david.cgs.game.InputAction;

public class RequestPeaceAction extends InputAction {

    public int attackerColorKey;
    public int targetColorKey;

    public RequestPeaceAction(int playerId, int attackerColorKey, int targetColorKey) {
        this.playerId = playerId;
        this.attackerColorKey = attackerColorKey;
        this.targetColorKey = targetColorKey;
    }

    public RequestPeaceAction() {}

    @Override
    public String describe() {
        return "RequestPeace(" + Integer.toHexString(attackerColorKey) + " vs " + Integer.toHexString(targetColorKey) + ")";
    }

    @Override
    public void execute(GameManager gm) {
        app.war.WarManager wm = gm.world;
        if (wm == null) return;

        app.war.WarManager.War targetWar = null;
        for (app.war.WarManager.War w : wm.wars) {
            if ((w.from.id == attackerColorKey && w.to.id == targetColorKey) ||
                (w.from.id == targetColorKey && w.to.id == attackerColorKey)) {
                targetWar = w;
                break;
            }
        }

        if (targetWar == null) {
            ScenarioHost.log.log("RequestPeaceAction", "War not found for peace request: " + Integer.toHexString(attackerColorKey) + " vs " + Integer.toHexString(targetColorKey));
            return;
        }

        Country pc = resolveSourceCountry(gm);
        // The source country is resolved only after the war is found, so a missing war returns
        // without touching diplomacy points.
        if (pc == null) return;

        if (pc.getDiplomacyPoints() >= 25) {
            // If these war-state checks fail, nothing is spent and no toast is shown; only the
            // description is logged.
            if (!targetWar.enabled && !targetWar.peaceOffered && !targetWar.ceasefireActive) {
                
                // Текущий экран для показа Toast
                com.badlogic.gdx.Screen pf = ((com.badlogic.gdx.Game) ScenarioHost.log.getApplicationListener()).getScreen();
                app.war.GameScreen ge_screen = null;
                if (pf instanceof app.war.GameScreen) {
                    ge_screen = (app.war.GameScreen) pf;
                }

                if (targetWar.selected) {
                    if (ge_screen != null) ge_screen.showToast(LanguageManager.getString("toast_rebellion_no_peace"));
                } else if (targetWar.peaceCooldown > 0) {
                    if (ge_screen != null) ge_screen.showToast(LanguageManager.getString("toast_peace_too_soon"));
                } else {
                    // Points are spent before the outcome is known, so an AI refusal still costs
                    // 25.
                    pc.addDiplomacyPoints(-25);
                    java.util.HashSet<Integer> hc = wm.humanColors;
                    boolean humanA = hc.contains(targetWar.from.id);
                    boolean humanD = hc.contains(targetWar.to.id);

                    // With both sides human no roll happens: the war is added to history once, its
                    // offer is flagged, and hovered records whether speed is positive.
                    if (humanA && humanD) {
                        java.util.ArrayList<app.war.WarManager.War> hist = wm.history;
                        if (!hist.contains(targetWar)) {
                            hist.add(targetWar);
                        }
                        targetWar.peaceOffered = true;
                        targetWar.finished = false;
                        targetWar.hovered = (targetWar.speed > 0);
                    } else {
                        float enemyWearF = 0f;
                        Country enemyCountry = null;
                        if (humanA && !humanD) {
                            // Wear is the share of its original pixels the enemy has lost, with
                            // max(1, ...) avoiding division by zero. For example, 700 of 1000
                            // pixels left gives 0.3, which is accepted outright. If neither side
                            // is human, wear and enemy stay at zero and empty.
                            enemyWearF = 1f - ((float) targetWar.to.pixels / Math.max(1, targetWar.to.originalPixels));
                            enemyCountry = GameManager.getInstance().countries.get(targetWar.to.key);
                        } else if (humanD && !humanA) {
                            enemyWearF = 1f - ((float) targetWar.from.pixels / Math.max(1, targetWar.from.originalPixels));
                            enemyCountry = GameManager.getInstance().countries.get(targetWar.from.key);
                        }

                        float actualEnemyExhaust = 0f;
                        if (enemyCountry != null) {
                            actualEnemyExhaust = enemyCountry.getWarExhaustion();
                        }

                        boolean aiAccepts = (enemyWearF >= 0.30f) || (actualEnemyExhaust >= 0.99f);
                        if (!aiAccepts) {
                            // Below the threshold the chance rises linearly. Wear 0.15 with
                            // exhaustion 0.2 gives 0.375 + 0.05 + 0.2 = 0.625, plus 0.3 when the
                            // angle is at least 90 and the speed magnitude is under 0.15, giving
                            // 0.925.
                            float baseChance = (enemyWearF / 0.30f) * 0.75f + 0.05f + actualEnemyExhaust;
                            boolean aiLooksHappy = targetWar.angle >= 90.0f && Math.abs(targetWar.speed) < 0.15f;
                            if (aiLooksHappy) baseChance += 0.30f;
                            aiAccepts = MathUtils.random.nextFloat() < baseChance;
                        }

                        if (aiAccepts) {
                            ScenarioHost.log.log("WarManager", "AI ACCEPTED PLAYER PEACE: " + targetWar.from.key + " vs " + targetWar.to.key);
                            java.util.ArrayList<app.war.WarManager.War> hist = wm.history;
                            if (!hist.contains(targetWar)) {
                                hist.add(targetWar);
                            }
                            targetWar.peaceOffered = true;
                            targetWar.finished = false;
                            targetWar.hovered = (targetWar.speed > 0);
                            
                            // Показываем Toast через ge_screen
                            if (ge_screen != null) ge_screen.showToast(LanguageManager.getString("toast_enemy_accepts_peace"));
                        } else {
                            ScenarioHost.log.log("WarManager", "AI REJECTED PLAYER PEACE: " + targetWar.from.key + " vs " + targetWar.to.key);
                            // A refusal sets the same 30-unit cooldown that PeaceAction uses on
                            // rejection, blocking new requests while it stays above zero.
                            targetWar.peaceCooldown = 30.0f;

                            if (ge_screen != null) ge_screen.showToast(LanguageManager.getString("toast_enemy_rejects_peace"));
                        }
                    }
                }
            }
        } else {
            ScenarioHost.log.log("RequestPeaceAction", "Not enough diplomacy points for country: " + pc.getName());
        }

        ScenarioHost.log.log("InputAction", describe());
    }
}
