/*
 * Routes libGDX keyboard, mouse-move, wheel and touch events for the war map screen to its
 * overlays, menus, weapon buttons and camera, testing them in a fixed priority order. The touch
 * handlers check paint-toolbar touches first, then the confirm dialog and open overlays, the
 * auto-clicker window, the beam, reactor and nuke buttons, the layout button column, nuke
 * targeting and the menu stack, and reach the map last. Per-pointer arrays written in touchDown
 * decide what happens next. In touchDragged they decide whether a drag goes to UI or pans the
 * camera. In touchUp they decide whether the release ends an overlay press, fires a laser strike,
 * finishes a menu tap or counts as a map click. Keys switch game modes and toggle pause, UI
 * visibility and the pause menu, and debug keys change country state directly; all of it is shared
 * state on GameScreen and on singletons such as GameManager and ModeManager.
 */
package app.war;

import app.audio.MenuStack;
import app.audio.SoundManager;
import app.audio.SoundManager.SoundType;
import app.core.ScenarioHost;
import com.badlogic.gdx.InputAdapter;
import app.util.MathUtil;
import com.badlogic.gdx.math.Vector3;
import app.ui.MenuScreen;
import app.ui.SaveLoadScreen;
import app.ui.UiWidget;
import app.util.LayoutUtil;
import app.util.MiscUtils;
import app.war.ModeManager.GameMode;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.actions.DeclareWarAction;
import ru.nortarex.david.cgs.game.actions.LaunchLaserAction;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.LayoutConfig;

/**
 * Extends InputAdapter, so any callback not overridden here, such as keyUp or keyTyped, keeps the
 * adapter's default of returning false.
 */
public final class GameInputProcessor extends InputAdapter {

    /**
     * Every handler reads and writes this screen's fields in place; the processor keeps no copy of
     * panel or camera state of its own.
     */
    public final GameScreen screen;
    /**
     * Middle-button pan anchor in screen pixels: touchDown sets it on a middle press and
     * touchDragged moves it forward on each drag event. The -1 start value marks that no middle
     * press has been seen, and nothing here sets it back to -1 later.
     */
    public float panStartX = -1.0F;
    public float panStartY = -1.0F;

    // Per-pointer state, indexed by pointer id (up to 20 pointers)
    public final boolean[] touchHeld = new boolean[20];
    /**
     * touchPressed marks a touch that an overlay or the auto-clicker window took in touchDown;
     * while it is set, drags are swallowed, and touchUp skips scrollbar release and menu release
     * for that finger.
     */
    public final boolean[] touchPressed = new boolean[20];
    /**
     * Down position and wall-clock time per pointer, compared in touchUp: a release within 300 ms
     * and under 40 px of this point can be a map click.
     */
    public final float[] touchDownX = new float[20];
    public final float[] touchDownY = new float[20];
    public final long[] touchDownTime = new long[20];
    /**
     * Time and position of the last accepted map click, used to chain quick clicks into the tap
     * count passed to GameScreen.handleClick.
     */
    public long lastTapTime = 0;
    public float lastTapX = 0, lastTapY = 0;
    /**
     * Length of the current click chain; it restarts at 1 when a click comes too late or too far
     * from the previous one.
     */
    public int tapCount = 0;

    // Single-finger map pan
    public final float[] dragStartX = new float[20];
    /**
     * Last screen position of a single-finger pan for each pointer, rewritten after each applied
     * drag step.
     */
    public final float[] dragStartY = new float[20];
    /**
     * dragActive is set only in touchDown, and only when GameScreen.hasPendingLock(screen) holds
     * and the touch hit no UI. dragStartX/Y move forward on every drag, so each delta is measured
     * from the previous event, not from touch down.
     */
    public final boolean[] dragActive = new boolean[20];
    /**
     * Touches that began while the paint toolbar was up (screen.dirty): EditorInputHandler owns them
     * to their release, which must not reach the panels Apply shows again, nor the map.
     */
    public final boolean[] paintTouch = new boolean[20];

    public GameInputProcessor(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Acts on one key per call and returns true for every key it handles; any other key falls
     * through to the final false.
     */
    @Override
    public final boolean keyDown(int keyCode) {
        // 1 - Political map
        if (keyCode == 8) {
            // The mode tabs share one order: sound, ModeManager mode, menu tab, then hideAllPanels
            // before the tab's own panel is shown, because hiding afterwards would close the panel
            // just opened.
            SoundManager.getInstance().play(SoundType.TAB_SWITCH);
            ModeManager.getInstance().setMode(GameMode.POLITICAL);
            screen.menuScreen.setTab(MenuScreen.eMAP);
            screen.hideAllPanels();
            return true;
        }

        // 2 - Diplomacy
        if (keyCode == 9) {
            SoundManager.getInstance().play(SoundType.TAB_SWITCH);
            ModeManager.getInstance().setMode(GameMode.DIPLOMACY);
            screen.menuScreen.setTab(MenuScreen.eDIPLOMACY);
            screen.hideAllPanels();
            screen.dialogPanel.setVisible(true);
            return true;
        }

        // 3 - Economy
        if (keyCode == 10) {
            SoundManager.getInstance().play(SoundType.TAB_SWITCH);
            ModeManager.getInstance().setMode(GameMode.ECONOMY);
            screen.menuScreen.setTab(MenuScreen.eUPGRADES);
            screen.hideAllPanels();
            // Only this tab guards its panel against null; the upgrades menu is switched to its
            // buildings tab before it is made visible.
            if (screen.upgradesMenu != null) {
                screen.upgradesMenu.setTab(CGSUpgradesMenu.Tab.BUILDINGS);
                screen.upgradesMenu.setVisible(true);
            }
            return true;
        }

        // 4 - Military
        if (keyCode == 11) {
            SoundManager.getInstance().play(SoundType.TAB_SWITCH);
            ModeManager.getInstance().setMode(GameMode.MILITARY);
            screen.menuScreen.setTab(MenuScreen.eMILITARY);
            screen.hideAllPanels();
            screen.bottomBar.setVisible(true);
            return true;
        }

        // F1 - play as the selected country
        // Ctrl+F1 - start an epidemic in the selected country
        if (keyCode == 131) {
            // 129 / 130: left / right Ctrl
            if (ScenarioHost.input.isKeyPressed(129) ||
                    ScenarioHost.input.isKeyPressed(130)) {
                // anchorIndex is the map's nation index, with -1 for none; getNation turns it into
                // a CellInfo whose key looks up the Country in GameManager.countries.
                if (screen.anchorIndex != -1 && screen.mapData != null) {
                    CellInfo cell = screen.mapData.getNation(screen.anchorIndex);
                    if (cell != null) {
                        Country target = GameManager.getInstance().countries.get(cell.key);
                        if (target != null) {
                            // An epidemic that is already running is left unchanged, so a second
                            // Ctrl+F1 only reports it.
                            if (!target.hasEpidemic) {
                                target.hasEpidemic = true;
                                target.epidemicEventNotified = false;
                                target.epidemicStartPending = true;
                                // Duration is the MathUtil.randomInt(40, 144) roll scaled by
                                // epidemicSeverityScale, and it is at least 1 tick so the per-tick
                                // severity below never divides by zero: with scale 0.005 and a
                                // roll of 100, 0.5 truncates to 0 and becomes 1.
                                target.epidemicTicksLeft = Math.max(1, (int) (MathUtil.randomInt(40, 144) * GameManager.getInstance().epidemicSeverityScale));
                                // Total severity is 0.025 plus up to 0.075, times the same scale.
                                float sev = (0.025f + MathUtil.random.nextFloat() * 0.075f) * GameManager.getInstance().epidemicSeverityScale;
                                target.totalEpidemicSeverity = sev;
                                // Example with scale 1: a 100-tick roll and nextFloat 0.5 give sev
                                // 0.0625, so the per-tick severity is 0.000625, and a country of
                                // 10,000,000 people gets a drain cap of 625,000 manpower.
                                target.epidemicSeverity = sev / (float) target.epidemicTicksLeft;
                                target.maxManpowerDrained = (long) ((float) target.getTotalPopulation() * sev);
                                // The drained-manpower, lost-gold and three cure-progress counters
                                // restart at zero for the new epidemic.
                                target.currentManpowerDrained = 0;
                                target.totalGoldLostToEpidemic = 0;
                                target.epidemicCureEconomy = 0.0f;
                                target.epidemicCureDiplomacy = 0.0f;
                                target.epidemicCureQuarantine = 0.0f;
                                screen.showToast("Epidemic triggered in " + cell.key);
                            } else {
                                screen.showToast("Epidemic already active in " + cell.key);
                            }
                        }
                    }
                }
            } else {
                if (screen.anchorIndex != -1 && screen.mapData != null) {
                    CellInfo cell = screen.mapData.getNation(screen.anchorIndex);
                    if (cell != null) {
                        // Switching the played country updates each copy of the player id in turn:
                        // GameManager's selection, the screen, the map's player colour, the
                        // diplomacy panel, the alliance panel when present and the menu screen.
                        // Each reads its own copy, so a copy left out would stay on the old
                        // country.
                        GameManager.getInstance().selectCountry(cell.key);
                        screen.playerCountryId = screen.anchorIndex;
                        screen.mapData.setPlayerColor(screen.playerCountryId);
                        screen.dialogPanel.playerCountryId = screen.playerCountryId;
                        if (screen.alliancePanel != null) {
                            screen.alliancePanel.clanId = screen.playerCountryId;
                        }
                        screen.menuScreen.setCountry(cell.key);
                        screen.showToast("Now playing as " + cell.key);
                        screen.countryInfoPanel.setVisible(false);
                    }
                } else {
                    screen.showToast("No country selected to switch to!");
                }
            }
            return true;
        }

        // U - toggle UI
        if (keyCode == 49) {
            // uiHidden is static on ScreenMetrics; while it is set, touchDown skips passing
            // touches to the menus one by one.
            ScreenMetrics.uiHidden = !ScreenMetrics.uiHidden;
            screen.showToast(ScreenMetrics.uiHidden ? "UI Hidden" : "UI Visible");
            return true;
        }

        // Space - Pause
        if (keyCode == 62) {
            // gameSpeed 0 means paused. Pausing at speed 3 stores 3 in speedMultiplier, and
            // resuming restores 3. A stored 0 resumes at 1 through Math.max, so Space never leaves
            // the game at speed 0 after a resume.
            GameManager gm = GameManager.getInstance();
            if (gm.gameSpeed == 0) {
                gm.gameSpeed = Math.max(1, gm.speedMultiplier);
            } else {
                gm.speedMultiplier = gm.gameSpeed;
                gm.gameSpeed = 0;
            }
            screen.showToast(LanguageManager.getString(gm.gameSpeed == 0 ? "toast_game_paused" : "toast_game_resumed"));
            return true;
        }

        // Escape / Back
        if (keyCode == 111 || keyCode == 4) {
            // Swallow the key while a country is being auto-selected
            if (screen.autoSelectCountry) {
                return true;
            }

            // When the topmost menu of the shared stack is a visible save/load screen, Back runs
            // its onBack callback and stops there without touching the pause menu. The key is
            // consumed even when no callback is set.
            if (ScreenMetrics.menuStack != null && !ScreenMetrics.menuStack.menus.isEmpty()) {
                UiWidget top = ScreenMetrics.menuStack.menus.get(ScreenMetrics.menuStack.menus.size() - 1);
                if (top.visible && top instanceof SaveLoadScreen) {
                    Runnable back = ((SaveLoadScreen) top).onBack;
                    if (back != null) {
                        back.run();
                    }
                    return true;
                }
            }

            // Otherwise Back toggles the pause menu; opening it first hides the other panels, and
            // ModeManager.menuOpen is kept equal to the pause menu's visibility.
            if (screen.pauseMenu.visible) {
                screen.pauseMenu.setVisible(false);
                ModeManager.getInstance().menuOpen = false;
            } else {
                screen.hideAllPanels();
                screen.pauseMenu.setVisible(true);
                ModeManager.getInstance().menuOpen = true;
            }
            return true;
        }

        // F4 - nuke debug mode
        if (keyCode == 134) {
            // Each switch to ON adds another 100 nuclear weapons to the player, so repeated
            // toggling keeps adding them; switching OFF takes none back.
            screen.isMapLocked = !screen.isMapLocked;
            if (screen.isMapLocked) {
                GameManager gm = GameManager.getInstance();
                if (gm != null && gm.playerCountry != null) {
                    gm.playerCountry.nuclearWeapons += 100;
                }
                // The menu screen is reset and disarmed so the nuke buttons start from an
                // unselected state.
                if (screen.menuScreen != null) {
                    screen.menuScreen.resetState();
                    screen.menuScreen.nukeArmed = false;
                }
                screen.showToast("F4 Nuke Mode: ON (+100 Nuclear Weapons)");
                ScenarioHost.log.log("DEBUG", "F4 Nuke Mode: ON");
            } else {
                screen.showToast("F4 Nuke Mode: OFF");
                ScenarioHost.log.log("DEBUG", "F4 Nuke Mode: OFF");
            }
            return true;
        }

        // F5 - debug war declaration: first press picks the attacker, second press the target
        if (keyCode == 135) {
            // activeGroup holds the pending attacker's nation index between the two presses, -1
            // when none. It is cleared before any check on the second press, so a refused
            // declaration needs two fresh presses.
            if (screen.mapData != null && screen.anchorIndex != -1) {
                if (screen.activeGroup == -1) {
                    screen.activeGroup = screen.anchorIndex;
                    CellInfo cell = screen.mapData.getNation(screen.anchorIndex);
                    String name = cell != null ? cell.key : "?";
                    screen.showToast("\u2694 War: " + name + " → now select TARGET & press F5 again");
                } else {
                    int from = screen.activeGroup;
                    screen.activeGroup = -1;
                    if (from == screen.anchorIndex) {
                        screen.showToast("Attacker and target are the same country!");
                        return true;
                    }
                    // isActiveAt true means the pair is already at war. A null from declareWar is
                    // reported as no shared border, which is the only failure message this path
                    // gives.
                    if (screen.mapData.isActiveAt(from, screen.anchorIndex)) {
                        screen.showToast(LanguageManager.getString("action_already_war"));
                        return true;
                    }
                    if (screen.mapData.declareWar(from, screen.anchorIndex, "Debug (F5)") != null) {
                        CellInfo attacker = screen.mapData.getNation(from);
                        CellInfo defender = screen.mapData.getNation(screen.anchorIndex);
                        screen.showToast(LanguageManager.formatString("toast_war_declared_vs", attacker != null ? attacker.key : "?", defender != null ? defender.key : "?"));
                    } else {
                        screen.showToast(LanguageManager.getString("action_no_shared_border"));
                    }
                }
            } else {
                // Pressing F5 with no nation selected cancels a pending attacker instead of
                // declaring.
                if (screen.activeGroup != -1) {
                    screen.activeGroup = -1;
                    screen.showToast("War declaration cancelled");
                } else {
                    screen.showToast("F5: select a country first (attacker)");
                }
            }
            return true;
        }

        // F8 - Strengthen the selected country's army
        if (keyCode == 138) {
            if (screen.mapData != null && screen.anchorIndex != -1) {
                CellInfo cell = screen.mapData.getNation(screen.anchorIndex);
                if (cell != null) {
                    // The null check covers a countries map that is not yet set, and a key with no
                    // entry gives null, so no boost is applied.
                    ConcurrentHashMap<String, Country> cMap = GameManager.getInstance().countries;
                    Country target = cMap != null ? cMap.get(cell.key) : null;
                    if (target != null) {
                        target.infantry += 100000L;
                        target.artillery += 20000L;
                        target.tanks += 10000L;
                        target.aircraft += 5000L;
                        target.manpower += 2000000L;
                        target.ammo += 50000L;
                        target.fuel += 50000L;
                        screen.showToast("\u2694 Army BOOSTED: " + cell.key);
                        ScenarioHost.log.log("DEBUG", "F8 Army boost: " + cell.key);
                    }
                }
            } else {
                screen.showToast("F8: select a country first (strengthen army)");
            }
            return true;
        }

        // F9 - Weaken the selected country's army (manpower halved, the rest quartered)
        if (keyCode == 139) {
            if (screen.mapData != null && screen.anchorIndex != -1) {
                CellInfo cell = screen.mapData.getNation(screen.anchorIndex);
                if (cell != null) {
                    ConcurrentHashMap<String, Country> cMap = GameManager.getInstance().countries;
                    Country target = cMap != null ? cMap.get(cell.key) : null;
                    if (target != null) {
                        // Integer division truncates: 100,000 infantry becomes 25,000, 2,000,000
                        // manpower becomes 1,000,000 and 3 tanks become 0. Math.max with 0 turns a
                        // negative stock into 0.
                        target.infantry = Math.max(0L, target.infantry / 4L);
                        target.artillery = Math.max(0L, target.artillery / 4L);
                        target.tanks = Math.max(0L, target.tanks / 4L);
                        target.aircraft = Math.max(0L, target.aircraft / 4L);
                        target.manpower = Math.max(0L, target.manpower / 2L);
                        target.ammo = Math.max(0L, target.ammo / 4L);
                        target.fuel = Math.max(0L, target.fuel / 4L);
                        screen.showToast("\ud83d\udc80 Army CRUSHED: " + cell.key);
                        ScenarioHost.log.log("DEBUG", "F9 Army crush: " + cell.key);
                    }
                }
            } else {
                screen.showToast("F9: select a country first (weaken army)");
            }
            return true;
        }

        // F12 - Cheat mode toggle; Ctrl+F12 - auto-clicker toggle
        if (keyCode == 142) {
            // Ctrl is polled through ScenarioHost.input at the moment F12 arrives, as for F1.
            // Turning the auto-clicker on or off resets pressure to 0.
            if (ScenarioHost.input.isKeyPressed(129) || ScenarioHost.input.isKeyPressed(130)) {
                screen.clickLocked = !screen.clickLocked;
                screen.pressure = 0;
                screen.showToast(screen.clickLocked ? "\u26a1 AUTO-CLICKER ON" : "\u26a1 Auto-Clicker OFF");
                ScenarioHost.log.log("DEBUG", "Auto-clicker: " + screen.clickLocked);
            } else {
                screen.bonusMode = !screen.bonusMode;
                screen.showToast(screen.bonusMode ? "\ud83d\udc8e CHEAT MODE ON (x100)" : "\ud83d\udc8e Cheat Mode OFF");
                ScenarioHost.log.log("DEBUG", "Cheat mode: " + screen.bonusMode);
            }
            return true;
        }

        // Returning false reports the key as unhandled to libGDX.
        return false;
    }

    /**
     * Handles hover only. The first open overlay found swallows the move, checked in the same
     * order touchDown uses, and a few of them record hover state from it. With no overlay open,
     * the position goes to the menu stack's handleTap, and its result is returned.
     */
    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        if (screen.confirmDialog != null && screen.confirmDialog.visible) {
            if (screen.confirmDialog.visible) {
                // hoverButton drops to -1 first and is raised to 0 or 1 only when the pointer lies
                // inside that button's box, edges included; the move is consumed in all three
                // outcomes.
                screen.confirmDialog.hoverButton = -1;
                if (screenX >= screen.confirmDialog.firstButtonX && screenX <= screen.confirmDialog.firstButtonX + screen.confirmDialog.buttonWidth && screenY >= screen.confirmDialog.firstButtonY && screenY <= screen.confirmDialog.firstButtonY + screen.confirmDialog.buttonHeight) {
                    screen.confirmDialog.hoverButton = 0;
                    return true;
                }
                if (screenX >= screen.confirmDialog.secondButtonX && screenX <= screen.confirmDialog.secondButtonX + screen.confirmDialog.buttonWidth && screenY >= screen.confirmDialog.secondButtonY && screenY <= screen.confirmDialog.secondButtonY + screen.confirmDialog.buttonHeight) {
                    screen.confirmDialog.hoverButton = 1;
                    return true;
                }
                return true;
            }
        }

        if (GameScreen.defaultSkin != null && GameScreen.defaultSkin.visible) {
            return true;
        }
        if (screen.blastEffect != null && screen.blastEffect.active) {
            if (screen.blastEffect.active) {
                // The blast effect keeps the latest pointer position as its touch point.
                screen.blastEffect.touchX = screenX;
                screen.blastEffect.touchY = screenY;
            }
            return true;
        }
        if (screen.resourcePanel != null && screen.resourcePanel.visible) {
            if (screen.resourcePanel.visible) {
                // selectedIndex is reset to -1, then set to 0, 1 or 2 for the ecoCard, expCard or
                // dipCard box, and the first box hit wins; the move is consumed even when no card
                // is hit.
                screen.resourcePanel.selectedIndex = -1;
                if (screenX >= screen.resourcePanel.ecoCardX && screenX <= screen.resourcePanel.ecoCardX + screen.resourcePanel.cardWidth && screenY >= screen.resourcePanel.ecoCardY && screenY <= screen.resourcePanel.ecoCardY + screen.resourcePanel.cardHeight) {
                    screen.resourcePanel.selectedIndex = 0;
                    return true;
                }

                if (screenX >= screen.resourcePanel.expCardX && screenX <= screen.resourcePanel.expCardX + screen.resourcePanel.cardWidth && screenY >= screen.resourcePanel.expCardY && screenY <= screen.resourcePanel.expCardY + screen.resourcePanel.cardHeight) {
                    screen.resourcePanel.selectedIndex = 1;
                    return true;
                }

                if (screenX >= screen.resourcePanel.dipCardX && screenX <= screen.resourcePanel.dipCardX + screen.resourcePanel.cardWidth && screenY >= screen.resourcePanel.dipCardY && screenY <= screen.resourcePanel.dipCardY + screen.resourcePanel.cardHeight) {
                    screen.resourcePanel.selectedIndex = 2;
                    return true;
                }
                return true;
            }
        }
        if (screen.cursorTrail != null && screen.cursorTrail.active) {
            return true;
        }
        if (screen.chatPanel2 != null && screen.chatPanel2.active) {
            return true;
        }
        if (screen.flashEffect != null && screen.flashEffect.visible) {
            return true;
        }
        if (screen.animationLayer != null && screen.animationLayer.active) {
            if (screen.animationLayer.active) {
                screen.animationLayer.pointerX = screenX;
                screen.animationLayer.pointerY = screenY;
            }
            return true;
        }
        if (screen.nukePanel != null && screen.nukePanel.active) {
            return true;
        }
        if (screen.blastEffect2 != null && screen.blastEffect2.active) {
            return true;
        }
        if (screen.dialogBox != null && screen.dialogBox.visible) {
            return true;
        }
        if (screen.bottomBar2 != null && screen.bottomBar2.visible) {
            return true;
        }

        // handleTap is called on every mouse move while no overlay is open, and its return value
        // becomes the event's handled flag.
        return screen.hitTester.handleTap(screenX, screenY);
    }

    /**
     * Uses only the vertical amount. Effects and the confirm dialog swallow the wheel first. Menus
     * may then scroll themselves, and the upgrades, checkbox and button-row panels absorb the
     * wheel when they are under the pointer. Anything left zooms the map.
     */
    @Override
    public final boolean scrolled(float amountX, float scroll) {
        if (screen.hasActiveEffect()) {
            return true;
        }
        if (screen.confirmDialog != null && screen.confirmDialog.visible) {
            return true;
        }

        // Scroll visible menus, topmost first
        for (int i = screen.hitTester.menus.size() - 1; i >= 0; i--) {
            // tick(scroll) returning true means the menu used the wheel; a visible menu that
            // returns false lets the menus below it and then the map try next.
            UiWidget m = screen.hitTester.menus.get(i);
            if (m != null && m.visible) {
                if (m.tick(scroll)) {
                    return true;
                }
            }
        }

        // Active menu scroller
        if (screen.hitTester.activeMenu != null && screen.hitTester.activeMenu.visible) {
            if (screen.hitTester.activeMenu.tick(scroll)) {
                return true;
            }
        }

        // ── Overlay panels — check if the pointer is over them
        if (screen.upgradesMenu.visible
                && screen.upgradesMenu.contains2(ScenarioHost.input.getX(), ScenarioHost.input.getY())) {
            return true;
        }
        if (screen.checkBox != null && screen.checkBox.visible
                && screen.checkBox.contains2(ScenarioHost.input.getX(), ScenarioHost.input.getY())) {
            return true;
        }
        if (screen.buttonRow != null && screen.buttonRow.visible
                && screen.buttonRow.contains2(ScenarioHost.input.getX(), ScenarioHost.input.getY())) {
            // A collapsed button row under the pointer returns false, so the wheel neither scrolls
            // it nor zooms the map.
            if (screen.buttonRow.visible && !screen.buttonRow.collapsed) {
                // Each wheel unit moves the row 120 px, clamped to 0..maxScroll: offset 100 with
                // scroll 1 and maxScroll 200 ends at 200. scrollVelocity is zeroed so no leftover
                // velocity moves the row past the clamped position.
                screen.buttonRow.scrollOffset = MathUtil.clamp(screen.buttonRow.scrollOffset += scroll * 120.0F, 0.0F, screen.buttonRow.maxScroll);
                screen.buttonRow.scrollVelocity = 0.0F;
                return true;
            }
            return false;
        }

        // Map zoom: the step size depends on how far the zoom level is into its range
        float ratio = (screen.maxZoom > screen.minZoom) ? (screen.brushScale - screen.minZoom) / (screen.maxZoom - screen.minZoom) : 0.0F;
        float base = screen.cellSize;
        float factor;
        if (ratio < 0.2f) {
            // Low end of the range: interpolate the step
            float t = ratio / 0.2f;
            factor = MathUtil.lerp(0.08f, 0.30f, t) * base;
        } else {
            // From ratio 0.2 upward, the step comes from MiscUtils.curve, given the ratio, 1.5,
            // 0.30 and cellSize.
            factor = MiscUtils.curve(ratio, 1.5f, 0.30f, base);
        }
        // The scroll sign sets the direction, and the clamp keeps brushScale within
        // minZoom..maxZoom. The NaN and infinity checks keep a broken result out of brushScale.
        // The wheel is consumed even when the zoom level does not change.
        float newZoom = MathUtil.clamp(screen.brushScale + scroll * factor, screen.minZoom, screen.maxZoom);
        if (newZoom != screen.brushScale && !Float.isNaN(newZoom) && !Float.isInfinite(newZoom)) {
            screen.brushScale = newZoom;
        }
        return true;
    }

    /**
     * Decides who owns a new touch and records that in the per-pointer arrays; returning true
     * consumes it, and false leaves it to the map. The checks run in priority order and the first
     * match returns, so moving a block changes which element wins overlapping touches.
     */
    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // For pointers below 20, the assignment stores screen.dirty into paintTouch on every touch
        // down, which also clears a stale value; when it is set, the touch is refused here so that
        // touchUp can recognise its release and drop it.
        if (pointer < 20 && (paintTouch[pointer] = screen.dirty)) return false;
        // First finger down: clear the drag flag and notify the camera view
        if (pointer == 0) {
            // needsRedraw is set by a single-finger pan in touchDragged and blocks the click test
            // in touchUp, so it is cleared whenever a new first finger lands.
            screen.needsRedraw = false;
            if (screen.cameraView != null) {
                screen.cameraView.invalidateTapSquare();
            }
        }
        // While an overlay is open, the topmost overlay takes the touch
        if ((screen.confirmDialog != null && screen.confirmDialog.visible) || screen.hasActiveEffect()) {
            if (pointer < 20) {
                // touchHeld marks a touch taken by UI, so touchUp does not treat its release as a
                // map click; touchPressed also confines the rest of the gesture to overlays.
                touchHeld[pointer] = true;
                touchPressed[pointer] = true;
            }
            // Only the first open element in this chain receives the touch; the animation layer
            // gets a pointer update instead of a touch down.
            if (screen.confirmDialog != null && screen.confirmDialog.visible) {
                screen.confirmDialog.touchDown(screenX, screenY);
            } else if (GameScreen.defaultSkin != null && GameScreen.defaultSkin.visible) {
                GameScreen.defaultSkin.touchDown(screenX, screenY);
            } else if (screen.blastEffect != null && screen.blastEffect.active) {
                screen.blastEffect.touchDown(screenX, screenY);
            } else if (screen.resourcePanel != null && screen.resourcePanel.visible) {
                screen.resourcePanel.touchDown(screenX, screenY);
            } else if (screen.cursorTrail != null && screen.cursorTrail.active) {
                screen.cursorTrail.touchDown(screenX, screenY);
            } else if (screen.chatPanel2 != null && screen.chatPanel2.active) {
                screen.chatPanel2.touchDown(screenX, screenY);
            } else if (screen.flashEffect != null && screen.flashEffect.visible) {
                screen.flashEffect.touchDown(screenX, screenY);
            } else if (screen.animationLayer != null && screen.animationLayer.active) {
                screen.animationLayer.updatePointer(screenX, screenY);
            } else if (screen.nukePanel != null && screen.nukePanel.active) {
                screen.nukePanel.touchDown(screenX, screenY);
            } else if (screen.blastEffect2 != null && screen.blastEffect2.active) {
                screen.blastEffect2.touchDown(screenX, screenY);
            } else if (screen.dialogBox != null && screen.dialogBox.visible) {
                screen.dialogBox.touchDown(screenX, screenY);
            } else if (screen.bottomBar2 != null && screen.bottomBar2.visible) {
                screen.bottomBar2.touchDown(screenX, screenY);
            }
            return true;
        }

        // The menu screen's auto-clicker window, drawn by the menu stack, takes every touch while it is open.
        if (screen.hitTester.activeMenu instanceof ru.nortarex.david.cgs.menus.MenuScreen acm && acm.autoClickerDialog != null && acm.autoClickerDialog.touchDown(screenX, screenY)) {
            if (pointer < 20) {
                touchHeld[pointer] = true;
                touchPressed[pointer] = true;
            }
            return true;
        }

        // Record DOWN position and time for click detection
        if (pointer >= 0 && pointer < 20) {
            // Down position and time are stored before the branches below, so touches later taken
            // by buttons or menus also have a reference point.
            touchDownX[pointer] = screenX;
            touchDownY[pointer] = screenY;
            touchDownTime[pointer] = System.currentTimeMillis();
        }

        // Middle mouse button: start of a pan
        if (button == 2) {
            // A middle press anchors panStartX/Y and zeroes cameraTarget and dragVelocity so the
            // camera holds still as the pan begins; the pan itself is read in touchDragged by
            // polling button 2.
            panStartX = screenX;
            panStartY = screenY;
            screen.cameraTarget.setZero();
            screen.dragVelocity.setZero();
            return true;
        }

        // While a country is being auto-selected, only the map view may take a left press. Any
        // other left press is left unheld and returns false, and the weapon buttons and menus
        // below are not reached.
        if (button == 0 && screen.autoSelectCountry) {
            if (screen.mapView != null && screen.mapView.visible && screen.mapView.touchDown2(screenX, screenY)) {
                if (pointer < 20) {
                    touchHeld[pointer] = true;
                }
                return true;
            }
            if (pointer < 20) {
                touchHeld[pointer] = false;
            }
            return false;
        }

        // Beam / reactor / nuke buttons
        if (screen.menuScreen != null) {
            if (screen.menuScreen.beamSize > 0) {
                // Hit boxes here are padded on every side by the dp value, so a near miss still
                // counts. The beam toggle needs satellites and tech_space_beam; arming it clears
                // nukeSelected and reactorSelected, and a tap without them falls through to the
                // checks below.
                int pad = ScreenMetrics.dp(20);
                if (screenX >= screen.menuScreen.beamX - pad &&
                    screenX <= screen.menuScreen.beamX + screen.menuScreen.beamSize + pad &&
                    screenY >= screen.menuScreen.beamY - pad &&
                    screenY <= screen.menuScreen.beamY + screen.menuScreen.beamSize + pad) {
                    GameManager gm2 = GameManager.getInstance();
                    Country player2 = gm2 != null ? gm2.playerCountry : null;
                    if (player2 != null && player2.satellites > 0 && player2.hasTech("tech_space_beam")) {
                        screen.menuScreen.nukeArmed = !screen.menuScreen.nukeArmed;
                        if (screen.menuScreen.nukeArmed) { screen.menuScreen.nukeSelected = false; screen.menuScreen.reactorSelected = false; }
                        if (pointer < 20) touchHeld[pointer] = true;
                        return true;
                    }
                }
            }

            // The reactor and nuke checks run only while buttonWidth is positive.
            if (screen.menuScreen.buttonWidth > 0) {
                // Check if reactor button was tapped (only when nuke is selected)
                if (screen.menuScreen.reactorSize > 0 && screen.menuScreen.nukeSelected) {
                    // The reactor box is padded by 12 dp rather than 20, and it is tested before
                    // the nuke button, so a tap where the two padded boxes overlap picks the
                    // reactor.
                    int pad = ScreenMetrics.dp(12);
                    if (screenX >= screen.menuScreen.reactorX - pad &&
                        screenX <= screen.menuScreen.reactorX + screen.menuScreen.reactorSize + pad &&
                        screenY >= screen.menuScreen.reactorY - pad &&
                        screenY <= screen.menuScreen.reactorY + screen.menuScreen.reactorSize + pad) {
                        GameManager gm2 = GameManager.getInstance();
                        Country player2 = gm2 != null ? gm2.playerCountry : null;
                        if (player2 != null && player2.nuclearWeapons > 0) {
                            // Toggle reactor selection
                            screen.menuScreen.reactorSelected = !screen.menuScreen.reactorSelected;
                            if (pointer < 20) touchHeld[pointer] = true;
                            return true;
                        }
                    }
                }

                // Check if main nuke button was tapped
                int pad = ScreenMetrics.dp(20);
                // The nuke button is treated as square: buttonWidth serves as both its width and
                // its height.
                if (screenX >= screen.menuScreen.buttonX - pad &&
                    screenX <= screen.menuScreen.buttonX + screen.menuScreen.buttonWidth + pad &&
                    screenY >= screen.menuScreen.buttonY - pad &&
                    screenY <= screen.menuScreen.buttonY + screen.menuScreen.buttonWidth + pad) {
                    GameManager gm2 = GameManager.getInstance();
                    Country player2 = gm2 != null ? gm2.playerCountry : null;
                    if (player2 != null && player2.nuclearWeapons > 0) {
                        // Single tap selects/deselects main nuke button
                        screen.menuScreen.reactorSelected = false;
                        screen.menuScreen.nukeSelected = !screen.menuScreen.nukeSelected;
                        if (screen.menuScreen.nukeSelected) {
                            screen.menuScreen.nukeArmed = false;
                        }
                        if (pointer < 20) touchHeld[pointer] = true;
                        return true;
                    }
                    // No nukes but a reactor: clear every selection
                    if (player2 != null && (player2.nuclearReactorLevel > 0 || player2.nuclearWeapons > 0)) {
                        screen.menuScreen.nukeSelected = false;
                        screen.menuScreen.reactorSelected = false;
                        screen.menuScreen.nukeArmed = false;
                        if (pointer < 20) touchHeld[pointer] = true;
                        return true;
                    }
                }
            }
        }

        // Check layout config button tap
        if (screen.layoutConfig != null && screen.layoutConfig.enabled && screen.layoutConfig.enabled && screen.layoutConfig.contains(screenX, screenY)) {
            List<LayoutConfig.BuildingType> btns = LayoutConfig.buttons();
            // Column height is n buttons plus two paddings plus n−1 gaps: 5 buttons of 60 px with
            // padding 8 and gap 10 give 300 + 16 + 40 = 356 px.
            int totalH = btns.size() * screen.layoutConfig.buttonSize + screen.layoutConfig.padding * 2 + (btns.size() - 1) * screen.layoutConfig.buttonGap;
            // The column's top edge is screenHeight / 2 minus half that height. The hit boxes
            // depend on this geometry.
            int by = ScreenMetrics.screenHeight / 2 - totalH / 2;
            // With screenHeight 1080 and that height, by is 540 − 178 = 362. px is the same for
            // every row, and py comes from MiscUtils.rowY for row i, starting at by + padding.
            for (int i = 0; i < btns.size(); i++) {
                int px = LayoutUtil.centerRowX(screen.layoutConfig.columnWidth, screen.layoutConfig.buttonSize, 2, screen.layoutConfig.columnSpacing);
                int py = MiscUtils.rowY(screen.layoutConfig.buttonSize, screen.layoutConfig.buttonGap, i, by + screen.layoutConfig.padding);
                if (screenX >= px && screenX <= px + screen.layoutConfig.buttonSize && screenY >= py && screenY <= py + screen.layoutConfig.buttonSize) {
                    LayoutConfig.BuildingType a = btns.get(i);
                    // The two toggle types flip their flags; any other type becomes
                    // selectedAction, and tapping the selected one again clears it to null.
                    if (a == LayoutConfig.BuildingType.TOGGLE_BUILDINGS) {
                        screen.layoutConfig.showBuildings = !screen.layoutConfig.showBuildings;
                    } else if (a == LayoutConfig.BuildingType.BRUSH_MODE) {
                        screen.layoutConfig.brushMode = !screen.layoutConfig.brushMode;
                    } else {
                        screen.layoutConfig.selectedAction = screen.layoutConfig.selectedAction == a ? null : a;
                    }
                    if (pointer < 20) touchHeld[pointer] = true;
                    return true;
                }
            }
            // A tap inside the panel that misses every button is still consumed, so it never
            // reaches the map.
            if (pointer < 20) touchHeld[pointer] = true;
            return true;
        }

        // Nuke targeting: convert the touch to map coordinates
        if (screen.menuScreen != null && screen.menuScreen.nukeArmed && !screen.hitTester.isOverMenu(screenX, screenY)) {
            // drawPaintLayer's result is used as the touch in world coordinates, and its y is
            // flipped against bounds.height for getTileOwner: height 1000 and world y 250 give
            // 750.
            Vector3 wl = screen.drawPaintLayer(screenX, screenY);
            int wx = (int) wl.x;
            int wy = (int) (screen.bounds.height - wl.y);
            int targetId = screen.mapData.getTileOwner(wx, wy);
            // Block self-nuke
            if (targetId == screen.playerCountryId) {
                screen.showToast(LanguageManager.getString("nuke_self_target"));
                screen.menuScreen.nukeArmed = false;
                if (pointer < 20) touchHeld[pointer] = true;
                return true;
            }
            // isObserver together with lastClickedId marks this pointer as the targeting finger.
            // touchDragged moves the aim stored in clickCount and dayCount, and touchUp fires only
            // if minZoom2, zeroed here, has reached 0.2 by the release.
            screen.isObserver = true;
            screen.minZoom2 = 0f;
            screen.maxZoom2 = 0f;
            screen.clickCount = wx;
            screen.dayCount = wy;
            screen.lastClickedId = pointer;
            if (pointer < 20) touchHeld[pointer] = true;
            return true;
        }

        // Check if any overlay panel is active — block all interactions
        if (screen.hasActiveEffect()) {
            if (pointer < 20) touchHeld[pointer] = true;
            return true;
        }
        // Check if touch is over a menu
        boolean isOverMenuPos = screen.hitTester.isOverMenu(screenX, screenY);
        // Pass the touch to the menus unless the UI is hidden
        MenuStack stk = screen.hitTester;
        // isOverMenuPos is computed even while the UI is hidden, so a hit-tested menu area still
        // blocks the map then; the per-menu dispatch below runs only while the UI is shown.
        boolean isOverMenu = false;
        if (!ScreenMetrics.uiHidden) {
            MiscUtils.count = screenX;
            MiscUtils.limit = screenY;
            stk.handleTap(screenX, screenY);
            if (ModeManager.getInstance().mode != GameMode.CINEMATIC) {
                // Menus are asked topmost first. contains2 is asked only when touchDown2 returns
                // false, so a visible menu covering the point blocks the map even when it ignored
                // the tap. In CINEMATIC mode only the active menu is asked.
                for (int i = stk.menus.size() - 1; i >= 0; i--) {
                    UiWidget m = stk.menus.get(i);
                    if (m != null && m.visible && (m.touchDown2(screenX, screenY) || m.contains2(screenX, screenY))) {
                        isOverMenu = true;
                        break;
                    }
                }
                if (!isOverMenu) {
                    UiWidget m = stk.activeMenu;
                    isOverMenu = m != null && m.visible && m.touchDown2(screenX, screenY);
                }
            } else {
                UiWidget m = stk.activeMenu;
                isOverMenu = m != null && m.visible && m.touchDown2(screenX, screenY);
            }
        }
        if (isOverMenuPos || isOverMenu) {
            if (pointer < 20) touchHeld[pointer] = true;
            return true;
        }

        // From here the touch belongs to the map; touchHeld false lets touchUp treat its release
        // as a possible click.
        if (pointer < 20) {
            touchHeld[pointer] = false;
        }

        if (pointer < 20) {
            dragActive[pointer] = false;
            // A pan can start only while GameScreen.hasPendingLock holds; zeroing cameraTarget and
            // dragVelocity keeps earlier camera motion from fighting the finger.
            if (GameScreen.hasPendingLock(screen)) {
                dragStartX[pointer] = screenX;
                dragStartY[pointer] = screenY;
                dragActive[pointer] = true;
                screen.cameraTarget.setZero();
                screen.dragVelocity.setZero();
            }
        }
        // Returning false reports the map touch as unhandled to libGDX.
        return false;
    }

    /**
     * Routes a drag by the state touchDown left behind. The targeting finger moves the aim, and
     * touches on overlays or UI are swallowed or passed to panels. A middle-button drag pans the
     * camera, and otherwise a single-finger pan moves it.
     */
    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        // Nuke targeting drag (move target while held)
        if (screen.isObserver && pointer == screen.lastClickedId) {
            // The aim follows the finger with the same world conversion and y flip as touchDown;
            // no war is declared and no strike fires until touchUp.
            Vector3 wl = screen.drawPaintLayer(screenX, screenY);
            screen.clickCount = (int) wl.x;
            screen.dayCount = (int) (screen.bounds.height - wl.y);
            return true;
        }

        // Block camera movement while this pointer touched an overlay
        if (pointer < 20 && touchPressed[pointer]) {
            return true;
        }

        // Only handle drag for this pointer if it was held from touchDown
        if (pointer < 20 && touchHeld[pointer]) {
            // Check if any overlay panel is active first
            if (GameScreen.defaultSkin != null && GameScreen.defaultSkin.visible) {
                return true;
            }
            if (screen.blastEffect != null && screen.blastEffect.active) {
                return true;
            }
            if (screen.resourcePanel != null && screen.resourcePanel.visible) {
                return true;
            }
            if (screen.cursorTrail != null && screen.cursorTrail.active) {
                return true;
            }
            if (screen.chatPanel2 != null && screen.chatPanel2.active) {
                return true;
            }
            if (screen.flashEffect != null && screen.flashEffect.visible) {
                return true;
            }
            if (screen.animationLayer != null && screen.animationLayer.active) {
                return true;
            }
            if (screen.nukePanel != null && screen.nukePanel.active) {
                return true;
            }
            if (screen.blastEffect2 != null && screen.blastEffect2.active) {
                return true;
            }
            if (screen.dialogBox != null && screen.dialogBox.visible) {
                return true;
            }
            if (screen.bottomBar2 != null && screen.bottomBar2.visible) {
                return true;
            }
            // Forward drag to the menus; the active menu gets it if no other menu takes it
            MenuStack stk = screen.hitTester;
            // In CINEMATIC mode no menu gets the drag, but the panels below still do.
            if (ModeManager.getInstance().mode != GameMode.CINEMATIC) {
                boolean handled = false;
                for (int i = stk.menus.size() - 1; i >= 0; i--) {
                    UiWidget m = stk.menus.get(i);
                    if (m != null && m.visible) {
                        if (m.isInside(screenX, screenY)) {
                            handled = true;
                            break;
                        }
                    }
                }
                if (!handled) {
                    UiWidget m = stk.activeMenu;
                    if (m != null && m.visible) {
                        m.isInside(screenX, screenY);
                    }
                }
            }
            // Forward drag to upgrades menu scrollbar
            if (screen.upgradesMenu != null && screen.upgradesMenu.visible) {
                // Each of these panels gets every held drag while it is visible, whatever the menu
                // loop decided, and their results are ignored; the drag is consumed either way.
                screen.upgradesMenu.isInside(screenX, screenY);
            }
            // Forward drag to military table scrollbar
            if (screen.bottomBar != null && screen.bottomBar.visible) {
                screen.bottomBar.isInside(screenX, screenY);
            }
            // Forward drag to diplomacy panel (scroll + slider)
            if (screen.dialogPanel != null && screen.dialogPanel.visible) {
                screen.dialogPanel.isInside(screenX, screenY);
            }
            // Forward drag to trade/interaction panel
            if (screen.buttonRow != null && screen.buttonRow.visible) {
                screen.buttonRow.isInside(screenX, screenY);
            }
            // Forward drag to settings panel (slider)
            if (screen.chatPanel != null && screen.chatPanel.visible) {
                screen.chatPanel.isInside(screenX, screenY);
            }
            return true;
        }

        // Any open overlay swallows the drag
        if (GameScreen.defaultSkin != null && GameScreen.defaultSkin.visible) {
            return true;
        }
        if (screen.blastEffect != null && screen.blastEffect.active) {
            return true;
        }
        if (screen.resourcePanel != null && screen.resourcePanel.visible) {
            return true;
        }
        if (screen.cursorTrail != null && screen.cursorTrail.active) {
            return true;
        }
        if (screen.chatPanel2 != null && screen.chatPanel2.active) {
            return true;
        }
        if (screen.flashEffect != null && screen.flashEffect.visible) {
            return true;
        }
        if (screen.animationLayer != null && screen.animationLayer.active) {
            return true;
        }
        if (screen.nukePanel != null && screen.nukePanel.active) {
            return true;
        }
        if (screen.blastEffect2 != null && screen.blastEffect2.active) {
            return true;
        }
        if (screen.dialogBox != null && screen.dialogBox.visible) {
            return true;
        }
        if (screen.bottomBar2 != null && screen.bottomBar2.visible) {
            return true;
        }

        // Desktop: middle mouse button drag
        if (ScenarioHost.input.isButtonPressed(2)) {
            // Both start values must differ from the -1 marker. Example: worldWidth 1920 over
            // screenWidth 960 gives spanX 2, and with zoom 0.5 a 10 px move gives dx of 10 world
            // units. x is negated so the map follows the cursor, and dy is added because touch y
            // grows downward.
            if (panStartX != -1 && panStartY != -1) {
                // Reverse projection (screen→world)
                float spanX = screen.viewport.worldWidth / screen.viewport.screenWidth;
                float spanY = screen.viewport.worldHeight / screen.viewport.screenHeight;
                float dx = (screenX - panStartX) * spanX * screen.camera2.zoom;
                float dy = (screenY - panStartY) * spanY * screen.camera2.zoom;
                if (Float.isNaN(dx) || Float.isInfinite(dx)) {
                    dx = 0;
                }
                if (Float.isNaN(dy) || Float.isInfinite(dy)) {
                    dy = 0;
                }
                screen.camera2.position.add(-dx, dy, 0);
                // anchorPoint is kept equal to the camera position after each move.
                screen.anchorPoint.x = screen.camera2.position.x;
                screen.anchorPoint.y = screen.camera2.position.y;
            }
            // The anchor moves to the current point on every event, so the next delta is
            // incremental; while no start was recorded, the event only records one.
            panStartX = screenX;
            panStartY = screenY;
            return true;
        }

        // Pan map by single finger
        if (pointer >= 20 || !dragActive[pointer]) return false;
        // Block pan in brush mode
        if (screen.layoutConfig != null && screen.layoutConfig.enabled && screen.layoutConfig.enabled && screen.layoutConfig.brushMode) return false;

        // Pointers 20 and above never pan, and with the layout config's brush mode on, the drag is
        // returned unhandled.
        float dx = screenX - dragStartX[pointer];
        float dy = screenY - dragStartY[pointer];

        // Reverse projection (screen→world) — scaled by camera zoom
        float spanX = screen.viewport.worldWidth / screen.viewport.screenWidth;
        float spanY = screen.viewport.worldHeight / screen.viewport.screenHeight;
        // This is the same conversion as the middle-button pan. A NaN or infinite component is
        // skipped for its own axis only, leaving that coordinate unchanged.
        float moveX = -dx * spanX * screen.camera2.zoom;
        float moveY = dy * spanY * screen.camera2.zoom;

        if (!Float.isNaN(moveX) && !Float.isInfinite(moveX)) {
            screen.camera2.position.x += moveX;
        }
        if (!Float.isNaN(moveY) && !Float.isInfinite(moveY)) {
            screen.camera2.position.y += moveY;
        }
        screen.anchorPoint.x = screen.camera2.position.x;
        screen.anchorPoint.y = screen.camera2.position.y;
        // Stop camera tween and inertia while dragging
        screen.cameraTarget.setZero();
        screen.dragVelocity.setZero();
        // needsRedraw stays true until this pointer's touchUp or the next pointer-0 touchDown
        // clears it; while it is set, touchUp counts no release as a click.
        screen.needsRedraw = true;

        dragStartX[pointer] = screenX;
        dragStartY[pointer] = screenY;
        return true;
    }

    /**
     * Ends a gesture in order. Paint touches are dropped, the pan ends, and a targeting release
     * fires the strike. The overlay, the auto-clicker window, the panel scrollbars and the menus
     * then get the release, and a release that none of them took may count as a map click.
     */
    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (pointer < 20 && paintTouch[pointer]) {
            // The release of a paint-toolbar touch goes nowhere else, matching touchDown's refusal
            // of it.
            paintTouch[pointer] = false;
            return false;
        }
        // End single-finger pan
        if (pointer < 20 && dragActive[pointer]) {
            dragActive[pointer] = false;
            // needsRedraw is cleared only when this pointer was panning.
            screen.needsRedraw = false;
        } else if (pointer < 20) {
            dragActive[pointer] = false;
        }

        // Nuke target selection release
        if (screen.isObserver && pointer == screen.lastClickedId) {
            screen.isObserver = false;
            screen.lastClickedId = -1;
            if (pointer < 20) touchHeld[pointer] = false;
            // minZoom2 was zeroed on touch down, so below 0.2 the release only ends targeting.
            // Satellites and tech_space_beam are checked again at the release.
            if (screen.minZoom2 >= 0.2f) {
                GameManager gm = GameManager.getInstance();
                Country player = gm != null ? gm.playerCountry : null;
                if (player != null && player.satellites > 0 && player.hasTech("tech_space_beam")) {
                    int targetId = screen.mapData.getTileOwner(screen.clickCount, screen.dayCount);
                    CellInfo targetInfo = screen.mapData.getNation(targetId);
                    // Block self-strike
                    if (targetId == screen.playerCountryId) {
                        screen.showToast(LanguageManager.getString("nuke_self_target"));
                        screen.menuScreen.nukeArmed = false;
                        return true;
                    }
                    // Auto-declare war on target if not at war (skip if already at war)
                    if (!screen.mapData.isActiveAt(screen.playerCountryId, targetId) && targetInfo != null) {
                        // Gate: need casus belli or decent diplomacy to declare war
                        if (!player.hasCasusBelli() && player.getDiplomacyPoints() < 100) {
                            screen.showToast(LanguageManager.getString("nuke_need_diplo_for_war"));
                            SoundManager.getInstance().play(SoundType.DENIED);
                            return true;
                        }
                        // With no casus belli and 80 diplomacy points the strike is refused. With
                        // 120 points, or with a casus belli, war is declared first and the strike
                        // follows. A target without a CellInfo skips the war step but is still
                        // struck.
                        screen.performAction(new DeclareWarAction(0, screen.playerCountryId, targetId));
                    }
                    // Fire laser strike at target
                    screen.performAction(new LaunchLaserAction(0, screen.clickCount, screen.dayCount, screen.playerCountryId, targetId));
                    // A fixed fallback text is shown when the language table lacks the key.
                    screen.showToast(LanguageManager.hasKey("laser_strike_launched") ? LanguageManager.getString("laser_strike_launched") : "Лазерный удар активирован!");
                    // With one satellite or fewer at this point, targeting is disarmed; otherwise
                    // it stays armed for another strike.
                    if (player.satellites <= 1) {
                        screen.menuScreen.nukeArmed = false;
                    }
                }
            }
            // The targeting release is consumed whether or not a strike fired, and it never
            // reaches overlays, menus or the click test.
            return true;
        }

        // was_touched and wasPressed keep the touch-down flags from before they are cleared, so
        // the later steps still see how the touch began.
        boolean was_touched = pointer < 20 && touchHeld[pointer];
        if (pointer < 20) {
            touchHeld[pointer] = false;
        }

        boolean overlayHandled = false;
        boolean wasPressed = pointer >= 0 && pointer < 20 && touchPressed[pointer];
        if (pointer >= 0 && pointer < 20) touchPressed[pointer] = false;

        // The topmost open overlay takes the release
        if (screen.confirmDialog != null && screen.confirmDialog.visible) {
            screen.confirmDialog.touchUp(screenX, screenY);
            overlayHandled = true;
        } else if (GameScreen.defaultSkin != null && GameScreen.defaultSkin.visible) {
            // This overlay gets no touchUp call; only its three pressed flags are cleared.
            GameScreen.defaultSkin.pressedFirst = false;
            GameScreen.defaultSkin.pressedSecond = false;
            GameScreen.defaultSkin.pressedThird = false;
            overlayHandled = true;
        } else if (screen.blastEffect != null && screen.blastEffect.active) {
            screen.blastEffect.touchUp(screenX, screenY);
            overlayHandled = true;
        } else if (screen.resourcePanel != null && screen.resourcePanel.visible) {
            screen.resourcePanel.touchUp(screenX, screenY);
            overlayHandled = true;
        } else if (screen.cursorTrail != null && screen.cursorTrail.active) {
            screen.cursorTrail.touchUp(screenX, screenY);
            overlayHandled = true;
        } else if (screen.chatPanel2 != null && screen.chatPanel2.active) {
            screen.chatPanel2.touchUp(screenX, screenY);
            overlayHandled = true;
        } else if (screen.flashEffect != null && screen.flashEffect.visible) {
            screen.flashEffect.touchUp(screenX, screenY);
            overlayHandled = true;
        } else if (screen.animationLayer != null && screen.animationLayer.active) {
            screen.animationLayer.onTouchUp(screenX, screenY);
            overlayHandled = true;
        } else if (screen.nukePanel != null && screen.nukePanel.active) {
            screen.nukePanel.touchUp(screenX, screenY);
            overlayHandled = true;
        } else if (screen.blastEffect2 != null && screen.blastEffect2.active) {
            screen.blastEffect2.touchUp(screenX, screenY);
            overlayHandled = true;
        } else if (screen.dialogBox != null && screen.dialogBox.visible) {
            screen.dialogBox.touchUp(screenX, screenY);
            overlayHandled = true;
        } else if (screen.bottomBar2 != null && screen.bottomBar2.visible) {
            screen.bottomBar2.touchUp(screenX, screenY);
            overlayHandled = true;
        }
        // The auto-clicker window gets the release of a touch it took.
        if (!overlayHandled && wasPressed && screen.hitTester.activeMenu instanceof ru.nortarex.david.cgs.menus.MenuScreen acm && acm.autoClickerDialog != null) {
            // overlayHandled takes the window's own result, so a release it declines can still
            // become a map click.
            overlayHandled = acm.autoClickerDialog.touchUp(screenX, screenY);
        }

        // Release scrollbar drags & complete pending actions unless the finger started on an overlay
        if (!wasPressed) {
            if (screen.bottomBar != null) {
                screen.bottomBar.draggingScroll = false;
                screen.bottomBar.draggingPanel = false;
            }
            if (screen.dialogPanel != null) {
                screen.dialogPanel.draggingScroll = false;
                screen.dialogPanel.draggingSlider = false;
                screen.dialogPanel.scrollDragLastY = -1;
                // sendPendingActions runs on every release not begun on an overlay, whether or not
                // the diplomacy panel is visible.
                screen.dialogPanel.sendPendingActions();
                screen.dialogPanel.draggingGift = false;
            }
            if (screen.buttonRow != null) {
                screen.buttonRow.draggingScrollbar = false;
                screen.buttonRow.dragging = false;
                screen.buttonRow.selectedIndex = -1;
            }
        }

        // Menu touchUp — skip if this finger originated on an overlay
        boolean menuHandled = false;
        if (!wasPressed) {
            MenuStack stk = screen.hitTester;
            if (ModeManager.getInstance().mode != GameMode.CINEMATIC) {
                // The order matches touchDown: the topmost visible menu is asked first, and the
                // first touchUp2 returning true ends the search. The active menu is asked last.
                // CINEMATIC mode asks only the active menu.
                for (int i = stk.menus.size() - 1; i >= 0; i--) {
                    UiWidget m = stk.menus.get(i);
                    if (m != null && m.visible) {
                        if (m.touchUp2(screenX, screenY)) {
                            menuHandled = true;
                            break;
                        }
                    }
                }
                if (!menuHandled) {
                    UiWidget m = stk.activeMenu;
                    if (m != null && m.visible) {
                        if (m.touchUp2(screenX, screenY)) {
                            menuHandled = true;
                        }
                    }
                }
            } else {
                UiWidget m = stk.activeMenu;
                if (m != null && m.visible) {
                    if (m.touchUp2(screenX, screenY)) {
                        menuHandled = true;
                    }
                }
            }
        }

        // A map click needs all of these: no overlay, auto-clicker window or menu took the
        // release, no UI held the touch, and screen.animating is false.
        if (!overlayHandled && !was_touched && !menuHandled && !screen.animating) {
            // A short press that barely moved counts as a click on the map
            if (pointer >= 0 && pointer < 20 && !screen.needsRedraw && !GameScreen.hasPendingLock(screen)) {
                // Timing uses wall-clock milliseconds, and distance is compared squared: a move of
                // (30, 20) gives 1300 < 1600 and counts, while (30, 30) gives 1800 and does not.
                long sincePress = System.currentTimeMillis() - touchDownTime[pointer];
                float movedX = screenX - touchDownX[pointer];
                float movedY = screenY - touchDownY[pointer];
                float dist = movedX * movedX + movedY * movedY;
                if (sincePress < 300 && dist < 40 * 40) {
                    // Detect double-tap
                    long now = System.currentTimeMillis();
                    // Clicks under 400 ms apart and within 60 px on each axis chain, so three
                    // quick clicks in place give tapCount 1, 2 and 3. Each click is measured from
                    // the previous accepted click, not from the first one.
                    if (now - lastTapTime < 400 && Math.abs(screenX - lastTapX) < 60 && Math.abs(screenY - lastTapY) < 60) {
                        tapCount++;
                    } else {
                        tapCount = 1;
                    }
                    lastTapTime = now;
                    lastTapX = screenX;
                    lastTapY = screenY;
                    // handleClick receives the chain count together with the mouse button.
                    screen.handleClick(screenX, screenY, tapCount, button);
                }
            }
        }
        // overlayHandled is not part of the result: a release taken only by an overlay returns
        // false unless the touch was held or a menu took it.
        boolean any = was_touched || menuHandled;
        // animating is cleared on every release that reaches here, so a set flag blocks the click
        // of only the release that finds it set.
        screen.animating = false;
        return any;
    }
}
