/*
 * Spawns a landing combat wave for one country against another near a clicked map cell. execute
 * scans a square around the click for the nearest target-owned cell that touches a player-owned
 * cell in the player's adjacent regions. It then derives the wave's power, radius and speed from
 * the stored power, the player country's multipliers and the terrain at that cell. If no such cell
 * exists, no wave is created, and the action is logged in every case.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.ScenarioHost;
import com.badlogic.gdx.math.MathUtils;
import app.war.CountryTemplate;
import app.war.CombatModifier;
import app.war.WarManager;
import game.country.Country;
import game.country.GameManager;
import ru.nortarex.david.cgs.game.InputAction;

import java.util.Set;

/**
 * Морская высадка: волна наступления появляется на ближайшей к точке клика
 * клетке цели, граничащей с подходящей клеткой игрока.
 */
public class NavalInvasionAction extends InputAction {

    public int playerColorKey;
    public int targetColorKey;
    public float power;
    public int clickX, clickY;

    public NavalInvasionAction() {}

    public NavalInvasionAction(int playerId, int playerColorKey, int targetColorKey, float power, int clickX, int clickY) {
        this.playerId = playerId;
        this.playerColorKey = playerColorKey;
        this.targetColorKey = targetColorKey;
        this.power = power;
        this.clickX = clickX;
        this.clickY = clickY;
    }

    @Override
    public String describe() {
        return "NavalInvasion(player=" + Integer.toHexString(playerColorKey)
            + " target=" + Integer.toHexString(targetColorKey)
            + " at " + clickX + "," + clickY + ")";
    }

    @Override
    public void execute(GameManager gm) {
        WarManager wm = gm.world;
        if (wm == null) return;

        int pk = this.playerColorKey;
        int tk = this.targetColorKey;
        float pwr = this.power;
        int cx = this.clickX, cy = this.clickY;

        // The landing is considered only when the war manager reports the pair both active and
        // sharing an ally; otherwise execution falls straight through to the log.
        if (wm.isActiveAt(pk, tk) && wm.sharesAlly(pk, tk)) {
            // Пока идут мирные переговоры или перемирие, высадка невозможна
            boolean hasRealPlayerWar = false;
            for (WarManager.War w : wm.wars) {
                // Only wars that are not enabled and join the two keys in either direction are
                // checked. Any one with a pending peace offer or active ceasefire sets the flag,
                // which blocks the landing.
                if (!w.enabled && ((w.from.id == pk && w.to.id == tk) || (w.from.id == tk && w.to.id == pk))) {
                    if (w.peaceOffered || w.ceasefireActive) { hasRealPlayerWar = true; break; }
                }
            }

            if (!hasRealPlayerWar) {
                Set<Integer> players = wm.adjacentRegions.get(pk);
                if (players != null) {
                    float bestDist = Float.MAX_VALUE;
                    int bestX = -1, bestY = -1;

                    // The scan covers a 301 by 301 square centred on the click, skipping off-map
                    // cells, so up to 90,601 cells are tested.
                    int searchRad = 150; // Радиус поиска точки высадки вокруг клика
                    for (int oy = -searchRad; oy <= searchRad; oy++) {
                        for (int ox = -searchRad; ox <= searchRad; ox++) {
                            int tx = cx + ox, ty = cy + oy;
                            if (tx < 0 || tx >= wm.width || ty < 0 || ty >= wm.height) continue;
                            if (wm.ownerGrid2[ty][tx] == tk) {
                                boolean nearPlayer = false;
                                boolean nearEnemy = false;

                                int[][] dirs = {{-1,0},{1,0},{0,-1},{0,1}};
                                for (int[] d : dirs) {
                                    int nx = tx + d[0], ny = ty + d[1];
                                    if (nx >= 0 && nx < wm.width && ny >= 0 && ny < wm.height) {
                                        // nearEnemy is set for any neighbour in an adjacent
                                        // region, while nearPlayer also needs that neighbour to be
                                        // player-owned. In effect, a candidate needs a
                                        // player-owned neighbour in an adjacent region.
                                        if (players.contains(wm.regionGrid[ny][nx])) {
                                            if (wm.ownerGrid[ny][nx] == pk) {
                                                nearEnemy = true;
                                                nearPlayer = true; // Соседняя клетка принадлежит игроку
                                            } else {
                                                nearEnemy = true;
                                            }
                                        }
                                    }
                                }

                                if (nearEnemy && nearPlayer) {
                                    // Distances are compared squared. On ties the first cell met
                                    // wins, scanning rows from the top and cells from the left.
                                    float distSq = ox*ox + oy*oy;
                                    if (distSq < bestDist) {
                                        bestDist = distSq;
                                        bestX = tx;
                                        bestY = ty;
                                    }
                                }
                            }
                        }
                    }

                    // Без подходящей точки высадки волна не создаётся
                    if (bestX >= 0) {
                        // Рассчитываем плавный градиент мощности для атаки
                        float qualInterp = MathUtils.clamp(pwr / 500f, 0f, 1f);

                        CountryTemplate ctp = wm.countries.get(pk);
                        float lowerLimit = 0.5f;
                        float upperLimit = 0.9f;
                        float maxHp = 6.46f;

                        Country pCountry = null;
                        float combatPowerBonus = 1.0f;
                        float waveRadiusBonus = 1.0f;

                        if (ctp != null) {
                            pCountry = GameManager.getInstance().countries.get(ctp.key);
                            if (pCountry != null) {
                                combatPowerBonus = pCountry.getCombatPowerMultiplier();
                                waveRadiusBonus = pCountry.getWaveRadiusMultiplier();
                            }
                        }

                        // Worked example: power 250 gives qualInterp 0.5, and lerp(0.5, 0.9, 0.5)
                        // = 0.7, which is then multiplied by the combat multiplier. Power is
                        // clamped at 500, so anything above that uses 0.9.
                        float actualMinPower = MathUtils.lerp(lowerLimit, upperLimit, qualInterp) * combatPowerBonus;
                        float clickPower = Math.max(0.04f, actualMinPower);

                        // Радиус волны зависит от множителя радиуса страны
                        float droedMinRadius = 1.7f;
                        // The radius is 6.46 times the country's radius multiplier, never below
                        // 1.7. Without a resolved country, both multipliers stay at 1.
                        float droedMaxRadius = Math.max(droedMinRadius, maxHp * waveRadiusBonus);
                        float radius = droedMaxRadius;

                        // Штраф от рельефа в точке высадки
                        if (wm.mapData != null) {
                            // The terrain defense bonus divided by ten divides both power and
                            // radius, floored at 0.5. A bonus of 20 halves both, and a bonus of 5
                            // or less doubles them.
                            float hillMultiplier = wm.mapData.getTerrainAt(bestX, bestY).defenseBonus / 10.0f;
                            clickPower /= Math.max(0.5f, hillMultiplier);
                            radius /= Math.max(0.5f, hillMultiplier);
                        }

                        // Скорость волны высадки
                        float baseDroedSpeed = (radius / 28f) + 0.1f;
                        // Speed is radius / 28 + 0.1 with a 0.4 floor. The default radius of 6.46
                        // gives about 0.33, which is raised to 0.4.
                        float finalSpeed = Math.max(0.4f, baseDroedSpeed);

                        // Добавляем волну высадки
                        CombatModifier newWave = new CombatModifier(
                            bestX, bestY, pk, tk, radius, clickPower, finalSpeed);
                        wm.waves.add(newWave);
                    }
                }
            }
        }

        ScenarioHost.log.log("InputAction", describe());
    }
}
