/*
 * Runs the game's scripted tutorials as one shared instance, and can top up the player country's
 * resources so an upgrade is affordable. requestTutorial and queueTutorial pass a tutorial id to
 * startTutorial. startTutorial builds that tutorial's ordered TutorialStep list and runs the first
 * step's action. onPlayerAction counts matching player actions and calls nextStep.
 * skipCompletedSteps then jumps over tech steps the player already has, sets waitingForInput and
 * asks the callback to highlight the step's target. finishTutorial records the id as completed and
 * starts the next pending id.
 */
package game.country;

import app.core.ScenarioHost;
import app.war.CountryTemplate;
import app.war.DebugActionRunnable;
import app.war.DispatchTask;
import app.war.GameContext;
import app.war.TutorialAction;
import app.war.WarManager;
import game.country.TutorialStep.StepType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * No method here is synchronized, and every state field is public, so other code can read and
 * write it directly.
 */
public final class TutorialManager {
    /**
     * Created on first use by getInstance; it stays null until then.
     */
    public static TutorialManager instance;

    /**
     * Tops up the player country (gm.playerCountry) so it can afford the named upgrade. The name is
     * lower-cased before the cost lookup. Nothing happens without a GameManager, a player country
     * or a known cost. Resources are only ever added, never taken away.
     */
    public static void grantTutorialResources(TutorialManager manager, String name) {
        // Each lookup below is guarded, so a missing manager, player country or cost ends the
        // method without adding anything.
        GameManager gm = GameManager.getInstance();
        if (gm != null) {
            Country c = gm.playerCountry;
            if (c != null) {
                String target = name.toLowerCase();
                ResourceCost cost = c.getResourceCostForUpgrade(target);
                if (cost != null) {
                    // Gold is compared against the effective cost, not cost.gold, and is filled to
                    // that cost plus a 10000 margin.
                    long effCost = c.calculateEffectiveGoldCost(cost);
                    // Example: an effective cost of 500 with 2000 gold gives 10500 > 2000, so 8500
                    // is added and gold reaches exactly 10500. With 20000 gold nothing is added.
                    if (effCost + 10000L > c.getGold()) {
                        c.addGold(effCost + 10000L - c.getGold());
                    }
                    // Other resources get a 100 margin, and only when the cost exceeds the stock.
                    // Example: iron cost 50 with 20 in stock adds 50 - 20 + 100 = 130, leaving
                    // 150. With 50 in stock nothing is added, because the check is strict.
                    if (cost.iron > c.getIron()) {
                        c.addIron(cost.iron - c.getIron() + 100L);
                    }
                    if (cost.coal > c.getCoal()) {
                        c.addCoal(cost.coal - c.getCoal() + 100L);
                    }
                    if (cost.oil > c.getOil()) {
                        c.addOil(cost.oil - c.getOil() + 100L);
                    }
                    if (cost.timber > c.getTimber()) {
                        c.addTimber(cost.timber - c.getTimber() + 100L);
                    }
                    if (cost.rubber > c.getRubber()) {
                        c.addRubber(cost.rubber - c.getRubber() + 100L);
                    }
                    if (cost.aluminum > c.getAluminum()) {
                        c.addAluminum(cost.aluminum - c.getAluminum() + 100L);
                    }
                    if (cost.uranium > c.getUranium()) {
                        c.addUranium(cost.uranium - c.getUranium() + 100L);
                    }
                    // Copper, steel, mechParts and ammo are added through addResourceAmount with a
                    // string key rather than a typed adder.
                    if (cost.copper > c.getCopper()) {
                        c.addResourceAmount("copper", cost.copper - c.getCopper() + 100L);
                    }
                    if (cost.steel > c.getSteel()) {
                        c.addResourceAmount("steel", cost.steel - c.getSteel() + 100L);
                    }
                    if (cost.mechParts > c.getMechParts()) {
                        c.addResourceAmount("mechParts", cost.mechParts - c.getMechParts() + 100L);
                    }
                    if (cost.ammo > c.getAmmo()) {
                        c.addResourceAmount("ammo", cost.ammo - c.getAmmo() + 100L);
                    }
                }
            }
        }
    }
    /**
     * Steps of the running tutorial, in order, as TutorialStep objects. startTutorial replaces
     * this list with a new one, and finishTutorial and reset clear it.
     */
    public ArrayList steps;
    /**
     * Ids of finished tutorials. Only finishTutorial adds to it, and neither reset nor any other
     * method here removes from it, so a finished id is refused by requestTutorial and
     * queueTutorial from then on.
     */
    public HashSet completedTutorials;
    public boolean active;
    /**
     * Position in steps, and -1 whenever no tutorial is running. currentStep treats any
     * out-of-range value as no step.
     */
    public int stepIndex = -1;
    public String currentTutorial;
    /**
     * Used only by skipCompletedSteps, to pass the current step's target to onHighlight. When it
     * is null, no highlight is sent.
     */
    public TutorialAction callback;
    /**
     * FIFO of ids queued while another tutorial was active. finishTutorial drains it, and
     * requestTutorial and reset empty it.
     */
    public LinkedList pendingTutorials;
    /**
     * True only while the current step is ANY_CLICK or WAIT. onPlayerAction cannot advance such
     * steps, so something else must call nextStep or completeStep.
     */
    public boolean waitingForInput = false;


    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private TutorialManager() {
        this.completedTutorials = new HashSet();
        this.active = false;
        this.steps = new ArrayList();
        this.pendingTutorials = new LinkedList();
    }

    /**
     * Creates the instance lazily with a plain null check and no locking.
     */
    public static TutorialManager getInstance() {
        if (instance == null) {
            instance = new TutorialManager();
        }
        return instance;
    }

    /**
     * Interrupts any running tutorial to show id at once. The pending queue is cleared first;
     * otherwise finishTutorial would start a queued tutorial, and startTutorial(id) would then
     * overwrite it. The interrupted tutorial is marked completed by finishTutorial.
     */
    public void requestTutorial(String id) {
        if (!GameManager.getInstance().hostOnly) return;
        if (completedTutorials.contains(id))
            return;

        pendingTutorials.clear();

        if (active) {
            finishTutorial();
        }
        startTutorial(id);
    }

    /**
     * Starts id at once when idle; otherwise it is appended to the queue unless it is already
     * running or already queued. Example: while INTRO runs, queueing ECONOMY twice adds it once,
     * and queueing INTRO adds nothing.
     */
    public void queueTutorial(String id) {
        if (!GameManager.getInstance().hostOnly) return;
        if (completedTutorials.contains(id))
            return;

        if (active && id.equals(currentTutorial))
            return;

        if (active) {
            if (!pendingTutorials.contains(id)) {
                pendingTutorials.add(id);
            }
        } else {
            startTutorial(id);
        }
    }




    /**
     * Also reports false once hostOnly is off, even if the active flag is still set.
     */
    public boolean isActive() {
        return active && GameManager.getInstance().hostOnly;
    }

    public boolean isWaitingForInput() {
        return active && waitingForInput;
    }

    /** Same as {@link #currentStep}. */
    public TutorialStep getCurrentStep() {
        return currentStep();
    }

    /**
     * Same as {@link #queueTutorial}: a tab asks for its tutorial without ending the one running
     * (INTRO's first step is the upgrades tab, which asks for ECONOMY).
     */
    public void start(String id) {
        queueTutorial(id);
    }

    /** Same as {@link #queueTutorial}. */
    public void showTutorial(String id) {
        queueTutorial(id);
    }

    /** Same as {@link #nextStep}. */
    public void completeStep() {
        nextStep();
    }

    /** Same as {@link #reset}. */
    public void dismiss() {
        reset();
    }

    /** Same as {@link #onPlayerAction}. */
    public void track(StepType type, String targetId) {
        onPlayerAction(type, targetId);
    }

    /** Same as {@link #onPlayerAction}. */
    public void recordClick(StepType type, String targetId) {
        onPlayerAction(type, targetId);
    }

    /** Same as {@link #onPlayerAction}. */
    public void onUiEvent(StepType type, String targetId) {
        onPlayerAction(type, targetId);
    }

    /**
     * Returns null when inactive or when stepIndex is -1 or past the end.
     */
    public TutorialStep currentStep() {
        if (active && stepIndex >= 0 && stepIndex < steps.size()) {
            return (TutorialStep) steps.get(stepIndex);
        }
        return null;
    }

    /**
     * Moves to the next step and runs its action on entry. skipCompletedSteps may then advance
     * further and refreshes waitingForInput and the highlight. Past the last step it finishes
     * instead, and finishTutorial resets waitingForInput.
     */
    public void nextStep() {
        stepIndex++;
        if (stepIndex >= steps.size()) {
            finishTutorial();
        } else {
            if (((TutorialStep) steps.get(stepIndex)).action != null) ((TutorialStep) steps.get(stepIndex)).action.run();
            skipCompletedSteps();
        }
    }

    /**
     * currentTutorial is set before anything else. An id with no steps therefore still leaves its
     * name in currentTutorial, but active and stepIndex are not changed, and the method returns
     * after emptying steps.
     */
    public void startTutorial(String id) {
        currentTutorial = id;
        // INTRO removes these three techs from the researched set and the queue. Otherwise
        // skipCompletedSteps, which skips tech_ steps already researched or queued, would jump
        // over INTRO's tech-tree steps.
        if ("INTRO".equals(id)) {
            GameManager gm = GameManager.getInstance();
            System.out.println("TUTORIAL_DEBUG: INTRO tutorial starting.");
            if (gm != null) {
                System.out.println("TUTORIAL_DEBUG: GameManager is NOT null.");
                Country c = gm.playerCountry;
                if (c != null) {
                    System.out.println("TUTORIAL_DEBUG: playerCountry is " + c.getName());
                    System.out.println("TUTORIAL_DEBUG: researchedTechs BEFORE: " + c.researchedTechs);
                    if (c.researchedTechs != null) {
                        boolean r1 = c.researchedTechs.remove("tech_advanced_materials");
                        boolean r2 = c.researchedTechs.remove("tech_armor");
                        boolean r3 = c.researchedTechs.remove("tech_aviation");
                        System.out.println("TUTORIAL_DEBUG: Removed advanced_materials: " + r1 + ", armor: " + r2 + ", aviation: " + r3);

                        // Nulls the normalized copy and sets the cached size to -1 after editing
                        // researchedTechs. No list can have a size of -1, so any comparison with
                        // the current size differs.
                        c.researchedTechsNormalized = null;
                        c.lastResearchedTechsSize = -1;
                    }
                    if (c.researchQueue != null) {
                        System.out.println("TUTORIAL_DEBUG: researchQueue BEFORE: " + c.researchQueue);
                        c.researchQueue.remove("tech_advanced_materials");
                        c.researchQueue.remove("tech_armor");
                        c.researchQueue.remove("tech_aviation");
                    }
                    System.out.println("TUTORIAL_DEBUG: researchedTechs AFTER: " + c.researchedTechs);
                } else {
                    System.out.println("TUTORIAL_DEBUG: playerCountry IS null!");
                }
            } else {
                System.out.println("TUTORIAL_DEBUG: GameManager IS null!");
            }
        }

        // For these two tutorials, a target country is chosen and written to the log. The pool is
        // bordering countries first, then countries that share an ally with the player, then any
        // other country. Only countries with pixels > 0 count.
        if ("DIPLOMACY_OWN".equals(id) || "MILITARY".equals(id)) {
            GameManager gm = GameManager.getInstance();
            if (gm != null) {
                Country playerCountry = gm.playerCountry;
                if (playerCountry != null) {
                    WarManager world = gm.world;
                    if (world != null) {
                        int playerId = world.findIdByName(playerCountry.getName());
                        if (playerId != -1) {
                            CountryTemplate playerCit = world.getNation(playerId);
                            if (playerCit != null) {
                                int myStrength = playerCit.strength;
                                Set neighborIds = world.getBorderSet(playerId);
                                
                                ArrayList neighbors = new ArrayList();
                                ArrayList allies = new ArrayList();
                                
                                for (CountryTemplate c : world.countries.values()) {
                                    if (c.id == playerId) continue;
                                    if (c.pixels <= 0) continue;
                                    
                                    // A country that both borders the player and shares an ally
                                    // goes only into neighbors, because the ally check is in the
                                    // else branch.
                                    if (neighborIds.contains(c.id)) {
                                        neighbors.add(c);
                                    } else if (world.sharesAlly(playerId, c.id)) {
                                        allies.add(c);
                                    }
                                }
                                
                                // Determine candidate pool
                                ArrayList candidates = neighbors.isEmpty() ? allies : neighbors;
                                // candidates is the allies list itself here (it is empty), so the
                                // fallback fills that list.
                                if (candidates.isEmpty()) {
                                    // Fallback to any country
                                    for (CountryTemplate c : world.countries.values()) {
                                        if (c.id != playerId && c.pixels > 0) candidates.add(c);
                                    }
                                }
                                
                                // Picks the smallest strength gap to the player. Example: player
                                // strength 50 against 40, 62 and 55 gives gaps 10, 12 and 5, so 55
                                // is chosen. On a tie the earlier one in the countries map's
                                // iteration order wins, because the comparison is strict.
                                int bestDiff = Integer.MAX_VALUE;
                                CountryTemplate target = null;
                                for (Object obj : candidates) {
                                    CountryTemplate c = (CountryTemplate) obj;
                                    int diff = Math.abs(c.strength - myStrength);
                                    if (diff < bestDiff) {
                                        bestDiff = diff;
                                        target = c;
                                    }
                                }
                                
                                if (target != null) {
                                    ScenarioHost.log.log("TutorialManager", "Selected tutorial target: " + target.key + " (strength diff: " + bestDiff + ")");
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each step's text comes from LanguageManager. A target must equal the targetId passed to
        // onPlayerAction, and a requiredCount above 0 needs that many matching actions.
        ArrayList list = new ArrayList();
        TutorialStep step;
        if ("INTRO".equals(id)) {
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_0"));
            step.target = "nav_upgrades";
            step.highlight = null;
            list.add(step);
            
            // Map Clicking
            step = new TutorialStep(StepType.CLICK_MAP, LanguageManager.getString("tut_intro_1a"));
            step.target = "map_eco_own";
            step.highlight = null;
            step.requiredCount = 3;
            list.add(step);
            step = new TutorialStep(StepType.CLICK_MAP, LanguageManager.getString("tut_intro_1b"));
            step.target = "map_eco_own";
            step.highlight = null;
            step.requiredCount = 5;
            list.add(step);
            step = new TutorialStep(StepType.CLICK_MAP, LanguageManager.getString("tut_intro_1c"));
            step.target = "map_eco_own";
            step.highlight = null;
            step.requiredCount = 25;
            list.add(step);
            step = new TutorialStep(StepType.CLICK_MAP, LanguageManager.getString("tut_intro_1d"));
            step.target = "map_eco_own";
            step.highlight = null;
            step.requiredCount = 2;
            list.add(step);
            step = new TutorialStep(StepType.CLICK_MAP, LanguageManager.getString("tut_intro_1e"));
            step.target = "map_eco_other";
            step.highlight = null;
            step.requiredCount = 1;
            list.add(step);

            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_3"));
            step.target = "nav_upgrades";
            step.highlight = null;
            list.add(step);
            
            // Upgrades: click power, iron mine
            step = new TutorialStep(StepType.BUY_UPGRADE, LanguageManager.getString("tut_intro_4"));
            step.target = "upg_click_power";
            step.highlight = null;
            step.requiredCount = 2;
            // An action runs when its step becomes current, either from startTutorial, nextStep or
            // the skip loop, not when its step is completed.
            step.action = new ActionTask(this, 1);
            list.add(step);
            
            step = new TutorialStep(StepType.BUY_UPGRADE, LanguageManager.getString("tut_intro_5"));
            step.target = "upg_iron_mine";
            step.highlight = null;
            step.action = new ActionTask(this, 2);
            list.add(step);
            
            // Upgrade 3: Infra -> Steel
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_6"));
            step.target = "tab_infra";
            step.highlight = null;
            list.add(step);
            step = new TutorialStep(StepType.BUY_UPGRADE, LanguageManager.getString("tut_intro_7"));
            step.target = "upg_steel_mill";
            step.highlight = null;
            step.action = new ActionTask(this, 3);
            list.add(step);

            // Upgrade 4: Military -> Artillery
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_8"));
            step.target = "tab_mil";
            step.highlight = null;
            list.add(step);
            step = new TutorialStep(StepType.BUY_UPGRADE, LanguageManager.getString("tut_intro_9"));
            step.target = "upg_artillery_factory";
            step.highlight = null;
            step.action = new ActionTask(this, 4);
            list.add(step);

            // Tech tree unlocks
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_15"));
            step.target = "upg_tree_btn";
            step.highlight = null;
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_epoch"));
            step.target = "epoch_3";
            step.highlight = null;
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_16"));
            step.target = "tech_advanced_materials";
            step.highlight = null;
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_16_armor"));
            step.target = "tech_armor";
            step.highlight = null;
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_17"));
            step.target = "tech_aviation";
            step.highlight = null;
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_18"));
            step.target = "upg_close_btn";
            step.highlight = null;
            list.add(step);
            
            // Topbar Phase
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_intro_10"));
            step.target = "topbar_army";
            step.highlight = null;
            list.add(step);
            
            // Trade Phase
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_11"));
            step.target = "nav_upgrades";
            step.highlight = null;
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_12"));
            step.target = "nav_trade";
            step.highlight = null;
            list.add(step);
            // No target, so no highlight is requested for this step.
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_intro_13_trade")));
            
            // Diplomacy Phase
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_intro_14"));
            step.target = "nav_diplomacy";
            step.highlight = null;
            step.action = new ActionTask(this, 5);
            list.add(step);
            
            step = new TutorialStep(StepType.CLICK_MAP, LanguageManager.getString("tut_dip_intro_0"));
            step.target = "map_dip_own";
            step.highlight = null;
            step.requiredCount = 1;
            list.add(step);
        } else if ("TRADE".equals(id)) {
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_trade_1")));
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_trade_2")));
        } else if ("MILITARY".equals(id)) {
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_mil_1")));
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_mil_2")));
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_mil_3"));
            step.action = new DebugActionRunnable(4);
            list.add(step);
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_mil_4")));
        } else if ("TERRITORY_CAPTURE".equals(id)) {
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_cap_1"));
            step.action = new DebugActionRunnable(5);
            list.add(step);
            
            // Difficulty 4 only changes the text. Both variants need 15 ATTACK_ENEMY actions with
            // any target.
            if (GameManager.getInstance() != null && GameManager.getInstance().difficulty == 4) {
                step = new TutorialStep(StepType.ATTACK_ENEMY, LanguageManager.getString("tut_cap_2"));
                step.requiredCount = 15;
                list.add(step);
            } else {
                step = new TutorialStep(StepType.ATTACK_ENEMY, LanguageManager.getString("tut_cap_1_attack"));
                step.requiredCount = 15;
                list.add(step);
            }
            
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_fort_1")));
            // HOLD_MAP step needing one hold on the fortification target, with an action run on
            // entry.
            step = new TutorialStep(StepType.HOLD_MAP, LanguageManager.getString("tut_fort_2"));
            step.requiredCount = 1;
            step.target = "warbuild_fortification";
            step.highlight = null;
            step.action = new DebugActionRunnable(6);
            list.add(step);
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_land_1")));
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_land_2")));
        } else if ("DIPLOMACY_OWN".equals(id)) {
            // Each topic comes as a pair: an ANY_CLICK explanation whose entry action is a
            // DispatchTask for the target, then a CLICK_UI step needing a click on that same
            // target.
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_own_1"));
            step.target = "dip_tax";
            step.highlight = null;
            step.action = new DispatchTask(this, 1, "dip_tax");
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_own_1b"));
            step.target = "dip_tax";
            step.highlight = null;
            list.add(step);
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_own_2"));
            step.target = "dip_cons";
            step.highlight = null;
            step.action = new DispatchTask(this, 1, "dip_cons");
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_own_2b"));
            step.target = "dip_cons";
            step.highlight = null;
            list.add(step);
            
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_own_social_explain"));
            step.target = "dip_social";
            step.highlight = null;
            step.action = new DispatchTask(this, 1, "dip_social");
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_own_social_drag"));
            step.target = "dip_social";
            step.highlight = null;
            list.add(step);

            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_own_science_explain"));
            step.target = "dip_science";
            step.highlight = null;
            step.action = new DispatchTask(this, 1, "dip_science");
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_own_science_drag"));
            step.target = "dip_science";
            step.highlight = null;
            list.add(step);

            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_own_mil_spending_explain"));
            step.target = "dip_mil_spending";
            step.highlight = null;
            step.action = new DispatchTask(this, 1, "dip_mil_spending");
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_own_mil_spending_drag"));
            step.target = "dip_mil_spending";
            step.highlight = null;
            list.add(step);
            
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_own_3"));
            step.target = "dip_rev_risk";
            step.highlight = null;
            step.action = new DispatchTask(this, 1, "dip_rev_risk");
            list.add(step);
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_own_4"));
            step.target = "dip_exhaustion";
            step.highlight = null;
            step.action = new DispatchTask(this, 1, "dip_exhaustion");
            list.add(step);
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_own_5"));
            step.target = "dip_workers";
            step.highlight = null;
            step.action = new DispatchTask(this, 1, "dip_workers");
            list.add(step);
            
            // Start manual sequence for Army tab
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_own_tab_army_click"));
            step.target = "dip_tab_army";
            step.highlight = null;
            list.add(step);
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_own_army_composition_explain"));
            step.target = "dip_army_composition";
            step.highlight = null;
            step.action = new DispatchTask(this, 1, "dip_army_composition");
            list.add(step);
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_own_army_composition_details"));
            step.target = "dip_army_composition";
            step.highlight = null;
            step.action = new DispatchTask(this, 1, "dip_army_composition");
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_own_army_composition_drag"));
            step.target = "dip_army_composition";
            step.highlight = null;
            list.add(step);
            
            // Move to Management tab
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_own_tab_mgmt_click"));
            step.target = "dip_tab_management";
            step.highlight = null;
            list.add(step);
            
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_own_6"));
            step.target = "dip_select_other";
            step.highlight = null;
            list.add(step);
        } else if ("DIPLOMACY_OTHER".equals(id)) {
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_other_1"));
            step.target = "dip_finance";
            step.highlight = null;
            step.action = new DebugActionRunnable(2);
            list.add(step);
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_other_2"));
            step.target = "dip_espionage";
            step.highlight = null;
            list.add(step);
            // No target, so any single HOLD_MAP action completes this step.
            step = new TutorialStep(StepType.HOLD_MAP, LanguageManager.getString("dip_hold_to_spy"));
            step.requiredCount = 1;
            list.add(step);
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_other_3")));
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_other_4")));
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_other_5")));
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_dip_other_6")));
            step = new TutorialStep(StepType.CLICK_UI, LanguageManager.getString("tut_dip_other_8"));
            step.target = "dip_declare_war";
            step.highlight = null;
            step.action = new ActionTask(this, 0);
            list.add(step);
        } else if ("TUTORIAL_COMPLETE".equals(id)) {
            step = new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_complete_1"));
            step.action = new DebugActionRunnable(3);
            list.add(step);
            list.add(new TutorialStep(StepType.ANY_CLICK, LanguageManager.getString("tut_complete_2")));
        }
        
        // Steps are replaced even when the new list is empty, which is how unknown ids end here
        // without becoming active.
        this.steps = list;
        if (this.steps.isEmpty()) {
            return;
        }
        this.active = true;
        this.stepIndex = 0;
        // The first step's action runs here, since nextStep is not used to enter step 0.
        if (((TutorialStep) this.steps.get(0)).action != null) ((TutorialStep) this.steps.get(0)).action.run();
        
        skipCompletedSteps();
    }

    /**
     * Skips tech steps and refreshes waitingForInput and the highlight. It returns before doing
     * either when there is no GameManager or no player country.
     */
    public void skipCompletedSteps() {
        GameManager gm = GameManager.getInstance();
        if (gm == null) return;
        Country c = gm.playerCountry;
        if (c == null) return;
        
        // Skip tech steps whose tech is already researched or queued
        while (this.active && this.stepIndex >= 0 && this.stepIndex < this.steps.size()) {
            TutorialStep step = (TutorialStep) this.steps.get(this.stepIndex);
            
            if (step.type != StepType.CLICK_UI) break;
            String target = step.target;
            if (target == null || !target.startsWith("tech_")) break;
            
            if (c.researchedTechs.contains(target) || c.researchQueue.contains(target)) {
                this.stepIndex++;
                if (this.stepIndex >= this.steps.size()) {
                    // finishTutorial clears active, so the loop ends. If it started a pending
                    // tutorial, active is true again, and the loop continues on that tutorial's
                    // steps.
                    finishTutorial();
                    continue;
                }
                // A step entered by skipping still gets its action run.
                if (((TutorialStep) this.steps.get(this.stepIndex)).action != null) ((TutorialStep) this.steps.get(this.stepIndex)).action.run();
            } else {
                break;
            }
        }
        
        TutorialStep step = currentStep();
        // Recomputed from whatever step is current after skipping, and false when none is.
        this.waitingForInput = (step != null && (step.type == StepType.ANY_CLICK || step.type == StepType.WAIT));
        // The step the loop settled on is the one shown now; its target is scrolled into view.
        if (step != null && step.target != null && this.callback != null) {
            this.callback.onHighlight(step.target);
        }
    }

    public void finishTutorial() {
        if (currentTutorial != null) {
            // Marked completed before currentTutorial is cleared. The id is also saved to
            // finished, because the branch below needs it after the field is nulled.
            completedTutorials.add(currentTutorial);
        }
        this.active = false;
        this.waitingForInput = false;
        this.stepIndex = -1;
        String finished = this.currentTutorial;
        this.currentTutorial = null;
        this.steps.clear();
        // Finishing TUTORIAL_COMPLETE saves the tutorialPassed setting, sets speed to 1, unpauses
        // and turns hostOnly off. From then on requestTutorial and queueTutorial return early and
        // isActive is false. Pending ids are not started.
        if ("TUTORIAL_COMPLETE".equals(finished)) {
            GameSettings.getInstance().tutorialPassed = true;
            GameSettings.getInstance().save();
            if (GameManager.getInstance() != null) {
                GameManager.getInstance().gameSpeed = 1;
                GameManager.getInstance().paused = false;
                GameManager.getInstance().hostOnly = false;
            }
            Object ctx = ScenarioHost.log.getApplicationListener();
            if (ctx instanceof GameContext) {
                ((GameContext) ctx).onTutorialComplete();
            }
            return;
        }
        
        // Drops queued ids that were completed meanwhile and starts the first one that was not.
        // Any ids after it stay queued. Example: with [TRADE, MILITARY] and TRADE done, TRADE is
        // dropped and MILITARY starts.
        while (!pendingTutorials.isEmpty()) {
            String nextId = (String) pendingTutorials.poll();
            if (!completedTutorials.contains(nextId)) {
                startTutorial(nextId);
                break;
            }
        }
    }

    /**
     * Advances the current step when the reported action matches it. A step with no target matches
     * any targetId, including null.
     */
    public void onPlayerAction(StepType type, String targetId) {
        if (!active) return;

        TutorialStep step = currentStep();
        if (step == null) return;

        // ANY_CLICK steps are never advanced from here, whatever the action.
        if (step.type == StepType.ANY_CLICK) return;

        if (step.type == type) {
            if (step.target == null || step.target.equals(targetId)) {
                // Progress counts only matching actions. Example: with requiredCount 3, the third
                // matching action moves on, and actions of another type or target in between do
                // not count.
                if (step.requiredCount > 0) {
                    step.progress++;
                    if (step.progress >= step.requiredCount) {
                        nextStep();
                    }
                } else {
                    nextStep();
                }
            }
        }
    }

    /**
     * Drops the running tutorial and the queue without marking anything completed.
     * completedTutorials and callback are kept.
     */
    public void reset() {
        this.active = false;
        this.waitingForInput = false;
        this.stepIndex = -1;
        this.currentTutorial = null;
        this.steps.clear();
        this.pendingTutorials.clear();
    }
}
