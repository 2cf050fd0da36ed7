package app.war;

import app.assets.GameImages;
import app.audio.Game;
import app.audio.MenuStack;
import app.audio.SoundManager;
import app.screen.BaseScreen;
import app.ui.AllianceMenu;
import app.ui.AllianceRequestDialog;
import app.ui.CityPanel;
import app.ui.ConfirmDialog;
import app.ui.CountrySelectPanel;
import app.ui.CrisisDialog;
import app.ui.DiplomacyPanel;
import app.ui.EpidemicEndPanel;
import app.ui.EpidemicStartPanel;
import app.ui.EpidemicWarningDialog;
import app.ui.EpochDialog;
import app.ui.EventDialog;
import app.ui.EventPanel;
import app.ui.EventPopup;
import app.ui.FormablesPanel;
import app.ui.MenuTab;
import app.ui.MissionEventDialog;
import app.ui.MissionResultDialog;
import app.ui.PeaceConferencePanel;
import app.ui.TimingBar;
import app.ui.WarDeclarationPanel;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import game.country.AnalyticsEvents;
import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.PlayerState;
import game.country.TutorialManager;
import ru.nortarex.david.cgs.game.actions.ClickAttackAction;
import ru.nortarex.david.cgs.game.actions.ClickDiplomacyAction;
import ru.nortarex.david.cgs.game.actions.DeclareWarAction;
import ru.nortarex.david.cgs.game.actions.DiplomacyAction;
import ru.nortarex.david.cgs.game.actions.LaunchNukeAction;
import ru.nortarex.david.cgs.game.actions.ManualClickAction;
import ru.nortarex.david.cgs.game.actions.NavalInvasionAction;
import ru.nortarex.david.cgs.game.actions.SendGoldAction;
import app.ui.GovernmentScreen;
import ru.nortarex.david.cgs.menus.MenuScreen;

public final class GameScreen extends BaseScreen {

    /**
     * Static, so every GameScreen shares this one popup.
     */
    public static EventPopup defaultSkin;

    public WarManager mapData;
    public AllianceMenu alliancePanel;
    public Game camera;
    public GovernmentScreen governmentScreen;
    public CityPanel cityPanel;
    public PeaceConferencePanel peaceConferencePanel;
    public FormablesPanel formablesPanel;
    public EventPanel eventPanel;
    public CountrySelectPanel mapView;
    public TimingBar aimPanel;

    public EpochDialog bottomBar2;
    public CrisisDialog flashEffect;
    public WarDeclarationPanel frame;
    public MissionEventDialog resourcePanel;
    public MissionResultDialog cursorTrail;
    public EventDialog difficulty;
    public EpidemicEndPanel nukePanel;
    public EpidemicStartPanel blastEffect;
    public EpidemicWarningDialog dialogBox;

    public MenuStack hitTester;
    public MenuScreen menuScreen;
    public DiplomacyPanel dialogPanel;
    public AllianceRequestDialog animationLayer;
    public ConfirmDialog confirmDialog;

    public int activeLayer = -1;

    public boolean isMapLocked = false;

    public float elapsed2 = 0f;

    /** Авто-выбор страны при клике */
    public boolean autoSelectCountry = true;

    /** ID страны текущего игрока */
    public int playerCountryId = -1;
    public int anchorIndex = -1;   // страна под прицелом

    public boolean diploPending = false;
    public boolean diploLocked = false;

    public boolean filling = false;

    /** Waiting for the target of a proxy war */
    public boolean hasPendingProxyWar = false;
    /**
     * The aggressor of the pending proxy war. It can never also be chosen as the target.
     */
    public int aggressorCountry = -1;
    public int hoverCell = -1;

    public boolean bonusMode = false;
    public boolean clickLocked = false;
    public boolean dipOwnTutorialShown = false;

    public float brushScale = 1f;
    public float minZoom = 0.1f, maxZoom = 2.0f;

    /**
     * Its height is used to flip screen y into map rows.
     */
    public final Globals.CameraPosition bounds;
    public final Globals.Point22 cursorPosition;
    /**
     * Click feedback recolours this object in place.
     */
    public final Color borderColor;
    public float minY;

    /**
     * Routes one map click. button 0 is left and 1 is right; other values are ignored once dialogs
     * and menus have had their turn. mode 2 requests a naval invasion, while 1 and values above 2
     * request a direct attack.
     */
    public final void handleClick(float rawX, float rawY, int mode, int button) {
        SoundManager.SoundType attackMissSound = SoundManager.SoundType.ATTACK_MISS;
        SoundManager.SoundType attackPerfectSound = SoundManager.SoundType.ATTACK_PERFECT;
        
        MenuTab militaryTab = MenuTab.eMILITARY;
       
        AnalyticsEvents.ClickCategory analyticsIncome = AnalyticsEvents.ClickCategory.ATTACK_ENEMY;
        int ix = (int)rawX; int iy = (int)rawY;

        // 1. Overlays / Dialogs
        if (confirmDialog != null && confirmDialog.visible) {
            confirmDialog.touchDown(ix, iy); confirmDialog.touchUp(ix, iy);
            return;
        }
        if (defaultSkin != null && defaultSkin.visible) {
            // This popup only receives touchDown. If it stays visible, its three pressed flags are
            // cleared so no button remains held.
            defaultSkin.touchDown(ix, iy);
            // Still open after the touch: reset its button states
            if (defaultSkin.visible) { defaultSkin.firstButtonPressed = false; defaultSkin.secondButtonPressed = false; defaultSkin.thirdButtonPressed = false; }
            return;
        }
        if (difficulty != null && difficulty.visible) {
            difficulty.touchDown(ix, iy); difficulty.touchUp(ix, iy);
            return;
        }
        if (resourcePanel != null && resourcePanel.visible) {
            resourcePanel.touchDown(ix, iy); resourcePanel.touchUp(ix, iy);
            return;
        }
        if (cursorTrail != null && cursorTrail.visible) {
            cursorTrail.touchDown(ix, iy); cursorTrail.touchUp(ix, iy);
            return;
        }
        if (frame != null && frame.visible) {
            frame.touchDown(ix, iy); frame.touchUp(ix, iy);
            return;
        }
        if (flashEffect != null && flashEffect.visible) {
            flashEffect.touchDown(ix, iy); flashEffect.touchUp(ix, iy);
            return;
        }
        if (animationLayer != null && animationLayer.visible) {
            animationLayer.touchDown(ix, iy); animationLayer.touchUp(ix, iy);
            return;
        }

        // ── Epidemic dialogs ──
        if (nukePanel != null && nukePanel.visible) {
            nukePanel.touchDown(ix, iy); nukePanel.touchUp(ix, iy);
            return;
        }
        if (blastEffect != null && blastEffect.visible) {
            blastEffect.touchDown(ix, iy); blastEffect.touchUp(ix, iy);
            return;
        }
        if (dialogBox != null && dialogBox.visible) {
            dialogBox.touchDown(ix, iy); dialogBox.touchUp(ix, iy);
            return;
        }
        if (bottomBar2 != null && bottomBar2.visible) {
            bottomBar2.touchDown(ix, iy); bottomBar2.touchUp(ix, iy);
            return;
        }

        // 2. Menu stack
        if (hitTester.handleTouch(ix, iy)) return;

        // 3. Map Interaction
        Globals.Point22 worldPoint = drawPaintLayer(rawX, rawY);
        int mapX = (int) worldPoint.x;
        // Map rows count downward while world y counts upward, so y is flipped against
        // bounds.height. With height 1000 and world y 250, mapY is 750. The launcher search below
        // compares these flipped coordinates with launcher positions.
        int mapY = (int) ((this.bounds.height) - worldPoint.y);

        if (mapData == null) return;

        int cidx = mapData.countryIndexAt(mapX, mapY);
        CellInfo hitCountry = mapData.getCell(cidx);
        
        // Runs for every map click, including right clicks and the locked targeting modes handled
        // below.
        onCountryTouched(rawX, rawY, cidx);
        // Captured before any branch reassigns anchorIndex, which happens at the top of the
        // country branch. The upgrades tab compares against this value to tell a first click on a
        // country from a repeated one.
        int prevAnchor = anchorIndex;
        MenuTab diplomacyMenu = MenuTab.eDIPLOMACY;

        // --- RMB CONTEXT MENU ---
        if (button == 1) { // Right Click
            // A right click on a foreign country not at war opens diplomacy with it. A right click
            // at war falls through and acts like a left click. Right clicks on the player's own
            // country or the sea only show a toast.
            if (hitCountry != null && cidx != playerCountryId) {
                // If NOT at war, RMB opens the diplomacy panel for that country
                if (!mapData.isAtWar(playerCountryId, cidx)) {
                    hideAllPanels();
                    anchorIndex = cidx;
                    ModeManager.getInstance().selectedCountry = anchorIndex;
                    dialogPanel.showCountry(hitCountry);
                    dialogPanel.setVisible(true);
                    ModeManager.getInstance().diplomacyTarget = anchorIndex;
                    ModeManager.getInstance().setMode(ModeManager.GameMode.DIPLOMACY);
                    menuScreen.showTab(diplomacyMenu);
                    return;
                }
                // At war: RMB is handled like a regular click below
            } else {
                if (cidx == playerCountryId) {
                    showToast(LanguageManager.getString("toast_own_country"));
                } else {
                    showToast(LanguageManager.getString("toast_clicked_ocean"));
                }
                return;
            }
        }
        
        // Other buttons are ignored, but only after the right-click handling above.
        if (button != 0 && button != 1) return;

        // Locked map mode means a direct nuke launch. Clicking the player's own country only shows
        // a toast.
        if (isMapLocked) {
            if (cidx == playerCountryId) { showToast(LanguageManager.getString("nuke_self_target")); return; }
            GameManager gm = GameManager.getInstance();
            Country pCountryAction = gm != null ? gm.getPlayerCountry() : null;
            if (pCountryAction != null) {
                // In this mode an empty nuclear stock is refilled to 10 before launching.
                if (pCountryAction.nuclearWeapons <= 0) pCountryAction.nuclearWeapons = 10;
                // The launch point comes from pickSpreadTarget on the player's own country.
                // Without one, nothing is launched.
                int[] spread = pickSpreadTarget(playerCountryId);
                if (spread != null) {
                    int sx = spread[0], sy = spread[1];
                    // Auto-declare war if not at war
                    if (cidx != playerCountryId && !mapData.isAtWar(playerCountryId, cidx)) {
                        performAction(new DeclareWarAction(0, playerCountryId, cidx));
                    }
                    performAction(new LaunchNukeAction(0, sx, sy, mapX, mapY, playerCountryId, cidx));
                    showToast(LanguageManager.getString("nuke_launched"));
                } else { showToast("Error: No launch source found in your country"); }
            }
            return;
        }

        // Proxy War target selection overrides everything
        if (hasPendingProxyWar) {
            if (hitCountry != null && cidx != playerCountryId && cidx != aggressorCountry) {
                // hoverCell holds the candidate proxy-war target. The player and the aggressor can
                // never be chosen.
                hoverCell = cidx;
                ModeManager.getInstance().selectedCountry = hoverCell;
                if (menuScreen != null) {
                    String aggrName = mapData.getCell(aggressorCountry) != null ? mapData.getCell(aggressorCountry).name : "?";
                    menuScreen.showProxyWarConfirm(aggrName, hitCountry.name, cidx);
                }
            } else if (hitCountry != null && cidx == playerCountryId) {
                showToast(LanguageManager.getString("proxy_war_self_target"));
            } else if (hitCountry != null && cidx == aggressorCountry) {
                showToast(LanguageManager.getString("proxy_war_aggressor_target"));
            }
            return; 
        }

        SoundManager.SoundType deniedSound = SoundManager.SoundType.DENIED;

        // Nuke target selection in MenuScreen
        if (menuScreen != null && menuScreen.nukeTargetMode) {
            if (cidx == playerCountryId) { showToast(LanguageManager.getString("nuke_self_target")); menuScreen.cancelNukeTargeting(); return; }
            if (menuScreen.massStrikeMode && hitCountry != null) {
                GameManager gm = GameManager.getInstance();
                Country pCountryStrike = gm != null ? gm.getPlayerCountry() : null;
                if (pCountryStrike != null && pCountryStrike.nuclearWeapons > 0) {
                    WarManager.Projectile bestLauncher = findReadyLauncher();
                    if (bestLauncher == null) { showToast(LanguageManager.getString("nuke_no_silo")); menuScreen.cancelNukeTargeting(); return; }
                    
                    boolean isInvasion = mapData.isAtWar(playerCountryId, cidx);

                    if (!isInvasion) {
                        // The 100-point threshold is only checked here, not deducted. Returning at
                        // this point keeps targeting mode active.
                        if (!pCountryStrike.hasCasusBelli() && pCountryStrike.getDiplomacyPoints() < 100) {
                            showToast(LanguageManager.getString("nuke_need_diplo_for_war"));
                            SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
                            return;
                        }
                        if (menuScreen.confirmPopup != null) {
                            String targetName = hitCountry.name;
                            // gm cannot be null here, because pCountryStrike was obtained from it.
                            Country targetC = gm.getCountries().get(targetName);
                            String displayName = targetC != null ? targetC.getLocalizedName() : targetName;
                            String warMsg = LanguageManager.getString("nuke_mass_war_confirm") + displayName + "!\n" + LanguageManager.getString("nuke_mass_war_warning");
                            menuScreen.confirmPopup.show(LanguageManager.getString("nuke_title_apocalypse"), warMsg, new DeferredActionCallback(this, pCountryStrike, cidx, hitCountry));
                        }
                        // A mass strike always leaves targeting mode, whether or not it is
                        // confirmed. The salvo runs through DeferredActionCallback.
                        menuScreen.cancelNukeTargeting();
                        return;
                    }
                    launchNukeSalvo(pCountryStrike, cidx, hitCountry);
                    menuScreen.cancelNukeTargeting();
                    return;
                }
                 else { showToast(LanguageManager.getString("nuke_no_weapons")); menuScreen.cancelNukeTargeting(); return; }
            } else {
                GameManager gm = GameManager.getInstance();
                Country pCountryS = gm != null ? gm.getPlayerCountry() : null;
            if (pCountryS != null && pCountryS.nuclearWeapons > 0) {
                // Nearest ready launcher of the player to the target point
                float bestDist = Float.MAX_VALUE;
                WarManager.Projectile bestLauncher = null;
                java.util.List<WarManager.Projectile> launchers = mapData.clickMarkersFallback;
                for (int i = 0; i < launchers.size(); i++) {
                    WarManager.Projectile m = launchers.get(i);
                    if (m.ownerColorKey == playerCountryId && m.isReady()) {
                        float dx = m.x - mapX;
                        float dy = m.y - mapY;
                        // Squared distance ranks launchers the same way as true distance, without
                        // a square root. Only the player's ready launchers are considered.
                        float dist = dx * dx + dy * dy;
                        if (dist < bestDist) { bestDist = dist; bestLauncher = m; }
                    }
                }
                if (bestLauncher == null) {
                    showToast(LanguageManager.getString("nuke_no_silo"));
                    menuScreen.cancelNukeTargeting();
                    return;
                }
                
                    boolean IsInvasion2 = mapData.isAtWar(playerCountryId, cidx);

                    // Clicking the sea (no hitCountry) or a country already at war launches
                    // straight away. Any other target needs either a casus belli or at least 100
                    // diplomacy points, and then a confirmation.
                    if (!IsInvasion2 && hitCountry != null) {
                        if (!pCountryS.hasCasusBelli() && pCountryS.getDiplomacyPoints() < 100) {
                            showToast(LanguageManager.getString("nuke_need_diplo_for_war"));
                            SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
                            // Returns without cancelling, so targeting mode stays active after the
                            // refusal.
                            return;
                        }
                        if (menuScreen.confirmPopup != null) {
                            String targetName = hitCountry.name;
                            Country targetC = gm.getCountries().get(targetName);
                            String displayName = targetC != null ? targetC.getLocalizedName() : targetName;
                            String warMsg = LanguageManager.getString("nuke_declare_war") + displayName + "!\n" + LanguageManager.getString("nuke_confirm_launch");
                            menuScreen.confirmPopup.show(LanguageManager.getString("nuke_title_strike"), warMsg, new DeclareWarCallback(this, cidx, pCountryS, bestLauncher, mapX, mapY));
                        }
                        // Targeting is not cancelled here, unlike the mass-strike path. The launch
                        // itself happens in DeclareWarCallback once the popup is confirmed. With
                        // no popup, nothing is launched.
                        return;
                    }
                    launchNuke(bestLauncher, mapX, mapY, cidx);
                    // Single strikes keep targeting mode active until the nuclear stock reaches
                    // zero.
                    if (pCountryS.nuclearWeapons <= 0) menuScreen.cancelNukeTargeting();
                    return;
            }
                 else { showToast(LanguageManager.getString("nuke_no_weapons")); menuScreen.cancelNukeTargeting(); return; }
            }
        } else if (hitCountry != null) {
            anchorIndex = cidx;
            ModeManager.getInstance().selectedCountry = anchorIndex;
            // ── AUTO-SELECT: кликнул по стране → открывается CountrySelectPanel ──
            if (autoSelectCountry) {
                SoundManager.getInstance().play(SoundManager.SoundType.COUNTRY_SELECT_CONFIRM);
                mapView.selectCountry(hitCountry);
                return;
            }
            
            GameManager gm = GameManager.getInstance();
            boolean isFilling = this.filling;
            SoundManager.SoundType selectSound = SoundManager.SoundType.SELECT;

            // In filling mode the click chooses the player's country. The new id is pushed to the
            // map, the diplomacy panel and the alliance panel, so they all agree on which country
            // is the player's.
            if (isFilling) {
                // Auto-register new country into game manager
                if (!gm.getCountries().containsKey(hitCountry.name)) {
                    Country p = new Country(hitCountry.name);
                    p.addInfantry(hitCountry.troops);
                    gm.getCountries().put(hitCountry.name, p);
                }

                gm.selectCountry(hitCountry.name);
                this.playerCountryId = cidx;
                mapData.setPlayerCountry(cidx);

                if (dialogPanel != null) dialogPanel.playerCountryId = this.playerCountryId;
                if (alliancePanel != null) alliancePanel.playerCountryId = this.playerCountryId;

                menuScreen.onCountrySelected(hitCountry.name);
                SoundManager.getInstance().play(SoundManager.SoundType.SELECT);
                return;
            }

            if (!gm.getCountries().containsKey(hitCountry.name)) {
                Country p = new Country(hitCountry.name);
                p.addInfantry(hitCountry.troops);
                gm.getCountries().put(hitCountry.name, p);
            }

            String relationStatus = "";
            // The relation label is only used in the log line below. A score of 100 or more means
            // Ally, above 0 Friendly, below 0 Hostile, and exactly 0 Neutral. If either country is
            // missing, the label is Neutral.
            if (cidx == this.playerCountryId) {
                relationStatus = "Your Country";
            } else if (mapData.isAtWar(playerCountryId, cidx)) {
                relationStatus = "At War";
            } else {
                Country targetC = gm.getCountries().get(hitCountry.name);
                Country playerC = gm.getPlayerCountry();
                String pName = playerC != null ? playerC.getName() : null;
                if (targetC != null && pName != null) {
                    int score = targetC.getAiRelation(pName);
                    if (score >= 100) relationStatus = "Ally";
                    else if (score > 0) relationStatus = "Friendly (" + score + ")";
                    else if (score < 0) relationStatus = "Hostile (" + score + ")";
                    else relationStatus = "Neutral";
                } else { relationStatus = "Neutral"; }
            }

            System.out.println("[SELECT] " + hitCountry.name + " (" + relationStatus + ")");

            // Refresh the diplomacy panel if it is open
            MenuTab currentBottom = menuScreen.getCurrentTab();
            GameManager gameMgr = GameManager.getInstance();
            PlayerState player = gameMgr.getPlayerState();
            Country pCountry = gameMgr.getPlayerCountry();

            if (dialogPanel.isOpen()) {
                dialogPanel.showCountry(hitCountry);
            }
            if (currentBottom == diplomacyMenu) {
                ModeManager.getInstance().diplomacyTarget = cidx;
            }
            // Before the first game day or after the game ends, clicks only select and refresh
            // panels.
            if (gameMgr.finished || gameMgr.gameDays() == 0) return;
            // --- STATE SYNC & VISUAL FEEDBACK ---
            MenuTab upgradeMenu = MenuTab.eUPGRADES;
            AnalyticsEvents.ClickCategory analyticsClick = AnalyticsEvents.ClickCategory.CLICK_MAP;
            SoundManager.SoundType coinsSound = SoundManager.SoundType.COINS;
            if (currentBottom == upgradeMenu) {
                if (cidx == this.playerCountryId) {
                    long income = player.getIncome();
                    // DIAMONDS BONUS: 100x base income; EPOCH BONUS
                    income = (long) ((bonusMode ? player.baseIncome * 100L : income) * (EpochState.getInstance().active ? EpochState.getInstance().speedMultiplier : 1.0F));
                    
                    // WORKER EFFICIENCY MODIFIER (Affects base econ)
                    float ece = pCountry.getWorkerEfficiency();
                    // Worker efficiency only applies outside bonus mode, and the cast floors the
                    // result: 400 × 0.4 gives 160. The figure is computed here only for display;
                    // ManualClickAction applies the actual gain.
                    if (!bonusMode) income = (long)(income * ece);
                    
                    SoundManager.getInstance().play(coinsSound);
                    performAction(new ManualClickAction(0, bonusMode));
                    TutorialManager.getInstance().recordClick(analyticsClick, "map_eco_own");
                    long resValue = pCountry.estimateClickResourceSaleValue(income);
                    long totalDisplayed = income + resValue;
                    String incomeStr = "+" + totalDisplayed;
                    Color incomeColor = new Color(1f, 0.85f, 0.2f, 1f);
                    if (ece < 0.5f && !bonusMode) {
                        // The percentage is truncated, so 0.456 shows as 45%. The warning only
                        // appears below 50% efficiency and outside bonus mode.
                        incomeStr += " (" + LanguageManager.getString("dip_workers") + " " + (int)(ece*100) + "%)";
                        incomeColor.set(1f, 0.5f, 0.2f, 1f);
                    } else if (bonusMode) {
                        incomeStr += " \ud83d\udc8e";
                    }
                    menuScreen.showIndicator(rawX, rawY, incomeStr, incomeColor, GameImages.menuAttachMoney);
                } else if (cidx != prevAnchor) {
                    SoundManager.getInstance().play(selectSound);
                } else {
                    // Second click on the same country: send gold unless at war with it
                    if (mapData != null && mapData.isAtWar(this.playerCountryId, cidx)) {
                        showToast(LanguageManager.getString("toast_cannot_finance_enemy"));
                        SoundManager.getInstance().play(deniedSound);
                        return;
                    }
                    Country target = gm.getCountries().get(hitCountry.name);
                    if (target != null) {
                        int econLevel = player.econLevel;
                        // Cost and relation gain both grow with econLevel. Level 5 costs 500 gold
                        // and gives +3 relation.
                        long cost = econLevel * 100;
                        int relGain = econLevel / 2 + 1;
                        if (pCountry.getGold() >= cost) {
                            SoundManager.getInstance().play(SoundManager.SoundType.PURCHASE);
                            performAction(new SendGoldAction(0, hitCountry.name, cost, relGain, 1));
                            menuScreen.showIndicator(rawX, rawY, "-" + cost + "G, +" + relGain + " Rel", new Color(0.3f, 1f, 0.3f, 1f), GameImages.diplomacyRelations);
                            TutorialManager.getInstance().recordClick(analyticsClick, "map_eco_other");
                        } else {
                            SoundManager.getInstance().play(deniedSound);
                            menuScreen.showIndicator(rawX, rawY, LanguageManager.getString("indicator_no_gold"), new Color(1f, 0.3f, 0.3f, 1f), GameImages.menuAttachMoney);
                        }
                    }
                }
            } else if (currentBottom == diplomacyMenu) {
                // Diplomacy Mode (selection or AI relation)
                if (cidx == this.playerCountryId) {
                    // Clicked self - grant diplomacy points
                    int dpPerSec = player.diplomacyPerClick;
                    // DIAMONDS BONUS: 100x
                    long finalDp = bonusMode ? (long)dpPerSec * 100L : (long)dpPerSec;
                    
                    // EPOCH BONUS: doubled while the multiplier is above 1
                    float epochMult = EpochState.getInstance().getSpeedMultiplier();
                    // An epoch multiplier above 1 counts twice, so 1.5 triples the points. The
                    // result is never below 1. Example: 3 DP at 1.5 gives 9; with bonus mode on,
                    // 300 gives 900.
                    finalDp = Math.max(1L, (long) (finalDp * (epochMult > 1.0f ? epochMult * 2.0f : epochMult)));
                    SoundManager.getInstance().play(SoundManager.SoundType.DIPLOMACY_POINT);
                    performAction(new ClickDiplomacyAction(0, bonusMode));
                    menuScreen.showIndicator(rawX, rawY, "+" + finalDp + " Diplomacy", new Color(0.0f, 0.85f, 1.0f, 1f), GameImages.navDiplomacy);
                    TutorialManager.getInstance().recordClick(analyticsClick, "map_dip_own");
                    // tutorial DIPLOMACY_OWN on first own-country click in diplo mode
                    if (!dipOwnTutorialShown) {
                        dipOwnTutorialShown = true;
                        TutorialManager.getInstance().showTutorial("DIPLOMACY_OWN");
                    }
                    // Complete dip_points tutorial step if player has 100 DP
                    if (TutorialManager.getInstance().getCurrentStep() != null &&
                        "dip_points".equals(TutorialManager.getInstance().getCurrentStep().id) &&
                        GameManager.getInstance().getPlayerCountry().getDiplomacyPoints() >= 100) {
                        TutorialManager.getInstance().completeStep();
                    }
                } else if ((diploPending || diploLocked) && hitCountry.name.equals(dialogPanel.targetName)) {
                    showToast(LanguageManager.getString("dip_hold_to_spy"));
                    SoundManager.getInstance().play(selectSound);
                } else {
                    TutorialManager ttm = TutorialManager.getInstance();
                    if (ttm.getCurrentStep() != null && "dip_select_other".equals(ttm.getCurrentStep().id)) {
                        // Restrict dip_select_other to neighbors only
                        if (mapData == null || !mapData.getNeighbors(playerCountryId).contains(cidx) &&
                            !mapData.hasSeaBorder(playerCountryId, cidx)) {
                            showToast(LanguageManager.getString("tut_war_neighbor_only"));
                            SoundManager.getInstance().play(deniedSound);
                            return;
                        }
                        ttm.recordClick(AnalyticsEvents.ClickCategory.CLICK_UI, "dip_select_other");
                    }
                    SoundManager.getInstance().play(selectSound);
                    // tutorial DIPLOMACY_OTHER — shown when player selects another country in diplo mode
                    if (ttm.completedTutorials.contains("DIPLOMACY_OWN")) {
                        ttm.showTutorial("DIPLOMACY_OTHER");
                    }
                    if (mapData != null && mapData.isAtWar(playerCountryId, cidx)) {
                        // Attack target mode
                        float baseMilIncome = player.getIncome();
                        float intelligenceMult = player.intelligence;
                        // Force is income × (1 + intelligence/2) × 100. Income 200 with
                        // intelligence 2 gives 200 × 2 × 100 = 40000, before military efficiency.
                        float force = baseMilIncome * (0.5f * intelligenceMult + 1.0f) * 100f;
                        
                        float currentExhaustion = pCountry.warExhaustion;
                        String hitMsg;
                        // hitColor is the same object as borderColor, so each set() below
                        // recolours the shared borderColor field. showIndicator receives that
                        // shared object.
                        Color hitColor = borderColor;
                        
                        // COMBAT PENALTY: High exhaustion reduces regiment power
                        float attackPower = force * pCountry.getMilitaryEfficiency();

                        // At 0.85 exhaustion or more the attack is still sent, but with zero
                        // power, together with the denied sound.
                        if (currentExhaustion >= 0.85f) {
                            attackPower = 0;
                            hitMsg = LanguageManager.getString("combat_high_exhaustion") != null
                                    ? LanguageManager.getString("combat_high_exhaustion")
                                    : "HIGH EXHAUSTION!";
                            hitColor.set(1f, 0.4f, 0.4f, 1f);
                            SoundManager.getInstance().play(deniedSound);
                        } else {
                            hitMsg = LanguageManager.getString("map_attack");
                            hitColor.set(1f, 0.2f, 0.2f, 1f);
                            SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                        }

                        // Naval invasion: sea border + invasion mode
                        if (mode == 2 && mapData.hasSeaBorder(this.playerCountryId, cidx)) {
                            performAction(new NavalInvasionAction(0, this.playerCountryId, cidx, attackPower, mapX, mapY));
                            menuScreen.showIndicator(rawX, rawY, LanguageManager.getString("map_naval_inv") + " (" + hitMsg + ")", hitColor, -1);
                        } else if (mode == 1 || mode > 2) {
                            performAction(new ClickAttackAction(0, this.playerCountryId, cidx, attackPower, mapX, mapY, false));
                            menuScreen.showIndicator(rawX, rawY, hitMsg, hitColor, -1);
                        }
                        TutorialManager.getInstance().recordClick(analyticsIncome, null);
                    } else if (gm.getCountries().get(hitCountry.name) != null) {
                        // Improve relations
                        long grantCost = 5 + (hitCountry.size / 10);
                        if (pCountry.getDiplomacyPoints() >= grantCost) {
                            performAction(new DiplomacyAction(0, DiplomacyAction.DiplomacyType.IMPROVE_RELATIONS, hitCountry.name, grantCost));
                            menuScreen.showIndicator(rawX, rawY, "+1 Relation", new Color(0.3f, 1f, 0.3f, 1f), GameImages.diplomacyRelations);
                            TutorialManager.getInstance().recordClick(analyticsClick, "map_dip_other");
                        } else {
                            SoundManager.getInstance().play(deniedSound);
                            menuScreen.showIndicator(rawX, rawY, LanguageManager.formatString("indicator_need_diplomacy", grantCost), new Color(1f, 0.3f, 0.3f, 1f), GameImages.navDiplomacy);
                        }
                    }
                }
            } else if (currentBottom == militaryTab || currentBottom == MenuTab.eMAP) {
                // Military or Map Mode (attack / naval attack)
                if (cidx == this.playerCountryId) {
                    // Clicked self: gain money (only in Map mode)
                    if (currentBottom == MenuTab.eMAP) {
                        long income = player.getIncome();
                        // DIAMONDS BONUS: 100x base income; EPOCH BONUS
                        income = (long) ((bonusMode ? player.baseIncome * 100L : income) * (EpochState.getInstance().active ? EpochState.getInstance().speedMultiplier : 1.0F));
                        
                        // WORKER EFFICIENCY MODIFIER
                        float ece = pCountry.getWorkerEfficiency();
                        if (!bonusMode) income = (long)(income * ece);
                        
                        SoundManager.getInstance().play(coinsSound);
                        performAction(new ManualClickAction(0, bonusMode));
                        TutorialManager.getInstance().recordClick(analyticsClick, "map_eco_own");
                        long resValue = pCountry.estimateClickResourceSaleValue(income);
                        long totalDisplayed = income + resValue;
                        String incomeStr = "+" + totalDisplayed;
                        Color incomeColor = new Color(1f, 0.85f, 0.2f, 1f);
                        if (ece < 0.5f && !bonusMode) {
                            incomeStr += " (" + LanguageManager.getString("dip_workers") + " " + (int)(ece*100) + "%)";
                            incomeColor.set(1f, 0.5f, 0.2f, 1f);
                        } else if (bonusMode) {
                            incomeStr += " \ud83d\udc8e";
                        }
                        menuScreen.showIndicator(rawX, rawY, incomeStr, incomeColor, GameImages.menuAttachMoney);
                    } else {
                        SoundManager.getInstance().play(selectSound);
                    }
                } else if (cidx == -1) {
                    // NAVAL ATTACK MODE: No country on land, check for sea/ocean tile
                    if (mapData != null && this.playerCountryId != -1 && currentBottom == militaryTab) {
                        int closestSea = mapData.findNavalTarget(this.playerCountryId, mapX, mapY);
                        // If no naval target is found near the click, the selected country is used
                        // instead, but only when it is at war with the player and shares a sea
                        // border.
                        if (closestSea == -1 && anchorIndex != -1 && mapData.isAtWar(this.playerCountryId, anchorIndex) && mapData.hasSeaBorder(this.playerCountryId, anchorIndex)) {
                            closestSea = anchorIndex;
                        }
                        if (closestSea != -1) {
                            // isWar looks at the selected anchor country, not at closestSea, so
                            // the timing bonus depends on what was selected before this ocean
                            // click.
                            boolean isWar = anchorIndex != -1 && anchorIndex != this.playerCountryId && mapData.isAtWar(this.playerCountryId, anchorIndex);
                            float base = gm.getPlayerState().getIncome();
                            float power = base * (1 + gm.getPlayerState().intelligence * 0.5f) * 100f;
                            String navalMsg;
                            if (isWar) {
                                if (aimPanel.pressed) {
                                    float fill = aimPanel.registerHit();
                                    int dnv = gm.difficulty;
                                    // Difficulty 4 scales power by the raw timing fill. Difficulty
                                    // 3 and the lower levels pass the fill through blend with 0.15
                                    // and 0.08 respectively. registerHit is only called while the
                                    // aim panel is pressed.
                                    if (dnv == 4) { power *= fill; }
                                    else if (dnv == 3) { power *= MathUtil.blend(fill, 1f, 0.15f, 1f); }
                                    else { power *= MathUtil.blend(fill, 1f, 0.08f, 1f); }
                                    if (dnv == 4) {
                                        // The rating text only appears on difficulty 4. A fill of
                                        // 3 or more is perfect and also applies the combo
                                        // multiplier, 1 or more is good, and anything lower is a
                                        // miss.
                                        if (fill >= 3.0f) { navalMsg = LanguageManager.formatString("indicator_naval_perfect", aimPanel.combo); power = MathUtil.comboMultiply(aimPanel.combo, 1.5f, 2.0f, power); SoundManager.getInstance().play(attackPerfectSound); }
                                        else if (fill >= 1.0f) { navalMsg = LanguageManager.getString("indicator_naval_good"); SoundManager.getInstance().play(SoundManager.SoundType.NAVAL_ATTACK); }
                                        else { navalMsg = LanguageManager.getString("indicator_naval_miss"); SoundManager.getInstance().play(attackMissSound); }
                                    } else { navalMsg = LanguageManager.getString("indicator_naval_attack"); SoundManager.getInstance().play(SoundManager.SoundType.NAVAL_ATTACK); }
                                } else { navalMsg = LanguageManager.getString("indicator_naval_attack"); SoundManager.getInstance().play(SoundManager.SoundType.NAVAL_ATTACK); }
                            } else {
                                navalMsg = LanguageManager.getString("indicator_naval_attack");
                                SoundManager.getInstance().play(SoundManager.SoundType.NAVAL_ATTACK);
                            }
                            performAction(new ClickAttackAction(0, this.playerCountryId, closestSea, power, mapX, mapY, true));
                            // set() returns borderColor itself, so this recolours the shared field
                            // before passing it on.
                            menuScreen.showIndicator(rawX, rawY, "\u2693 " + navalMsg, borderColor.set(0.3f, 0.7f, 1f, 1f), -1);
                        } else {
                            menuScreen.showIndicator(rawX, rawY, LanguageManager.getString("indicator_no_naval_target"), borderColor.set(0.6f, 0.6f, 0.6f, 1f), -1);
                        }
                    } else {
                        SoundManager.getInstance().play(selectSound);
                    }
                } else {
                    // Clicked another country
                    SoundManager.getInstance().play(selectSound);
                    // The select sound plays first. While the peace conference is open, clicks on
                    // other countries only show a hint and never attack.
                    if (peaceConferencePanel.isOpen()) {
                        // Peace conference open: only show a hint
                        menuScreen.showIndicator(rawX, rawY, LanguageManager.getString("map_peace_conf"), new Color(1f, 0.85f, 0.3f, 1f), GameImages.diplomacyTruce);
                    } else if (mapData != null && mapData.isAtWar(this.playerCountryId, cidx)) {
                        // Attack target mode
                        float baseMilIncome = player.getIncome();
                        float intelligenceMult = player.intelligence;
                        float force = baseMilIncome * (0.5f * intelligenceMult + 1.0f) * 100f;
                        
                        float currentExhaustion = pCountry.warExhaustion;
                        String hitMsg;
                        // Same aliasing as in the diplomacy tab: hitColor is borderColor itself,
                        // and set() changes the field for later readers too.
                        Color hitColor = borderColor;
                        
                        // COMBAT PENALTY: High exhaustion reduces regiment power
                        float attackPower = force * pCountry.getMilitaryEfficiency();

                        if (currentExhaustion >= 0.85f) {
                            attackPower = 0;
                            hitMsg = LanguageManager.getString("combat_high_exhaustion") != null
                                    ? LanguageManager.getString("combat_high_exhaustion")
                                    : "HIGH EXHAUSTION!";
                            hitColor.set(1f, 0.4f, 0.4f, 1f);
                            SoundManager.getInstance().play(deniedSound);
                        } else if (currentBottom == militaryTab && anchorIndex != -1) {
                            // COMBO AIMING: only in the military tab
                            if (anchorIndex != this.playerCountryId && mapData.isAtWar(this.playerCountryId, anchorIndex)) {
                                if (aimPanel.pressed) {
                                    float fill = aimPanel.registerHit();
                                    int dnv = gm.difficulty;

                                    if (dnv == 4) { attackPower *= fill; }
                                    else if (dnv == 3) { attackPower *= MathUtil.blend(fill, 1.0f, 0.15f, 1.0f); }
                                    else { attackPower *= MathUtil.blend(fill, 1.0f, 0.08f, 1.0f); }

                                    if (dnv == 4) {
                                        if (fill >= 3.0f) {
                                            attackPower = MathUtil.comboMultiply(aimPanel.combo, 1.5f, 2.0f, attackPower);
                                            hitMsg = "PERFECT! x" + aimPanel.combo;
                                            hitColor.set(0.2f, 1.0f, 0.2f, 1f);
                                            SoundManager.getInstance().play(attackPerfectSound);
                                        } else if (fill >= 1.0f) {
                                            hitMsg = "GOOD";
                                            hitColor.set(1.0f, 1.0f, 0.2f, 1f);
                                            SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                                        } else {
                                            hitMsg = "MISS";
                                            hitColor.set(1.0f, 0.2f, 0.2f, 1f);
                                            SoundManager.getInstance().play(attackMissSound);
                                        }
                                    } else {
                                        // Other difficulties: timing scales power but shows no rating
                                        hitMsg = LanguageManager.getString("map_attack");
                                        hitColor.set(1.0f, 0.2f, 0.2f, 1f);
                                        SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                                    }
                                } else {
                                    hitMsg = LanguageManager.getString("map_attack");
                                    hitColor.set(1.0f, 0.2f, 0.2f, 1f);
                                    SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                                }
                            } else {
                                hitMsg = LanguageManager.getString("map_attack");
                                hitColor.set(1.0f, 0.2f, 0.2f, 1f);
                                SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                            }
                        } else {
                            hitMsg = LanguageManager.getString("map_attack");
                            hitColor.set(1.0f, 0.2f, 0.2f, 1f);
                            SoundManager.getInstance().play(SoundManager.SoundType.ATTACK_HIT);
                        }

                        // Naval invasion: ocean border + invasion mode
                        if (mode == 2 && mapData.hasSeaBorder(this.playerCountryId, cidx)) {
                            performAction(new NavalInvasionAction(0, this.playerCountryId, cidx, attackPower, mapX, mapY));
                            menuScreen.showIndicator(rawX, rawY, LanguageManager.getString("map_naval_inv") + " (" + hitMsg + ")", hitColor, -1);
                        } else if (mode == 1 || mode > 2) {
                            performAction(new ClickAttackAction(0, this.playerCountryId, cidx, attackPower, mapX, mapY, false));
                            menuScreen.showIndicator(rawX, rawY, hitMsg, hitColor, -1);
                        }
                        TutorialManager.getInstance().recordClick(analyticsIncome, null);
                    }
                }
            }
        } else {
            // --- CLICKED EMPTY SPACE: CLEAR EVERYTHING ---
            anchorIndex = -1;
            diploPending = false;
            diploLocked = false;
            ModeManager.getInstance().selectedCountry = anchorIndex;
            if (autoSelectCountry && mapView != null) {
                mapView.selectCountry(null); // Clear selection and close CountrySelectPanel
            }
            if (cityPanel != null) cityPanel.setVisible(false);
        }
    }
}
