/*
 * Carries out one government command for a country. The commands are choosing or cycling the
 * target course, toggling the hold flag, buying support with propaganda, performing a paid reform,
 * or forcing a revolution. Execution first checks that the named country is the sender's resolved
 * country, then edits Country fields directly. The targetCourse set by the course commands is what
 * PROPAGANDA, REFORM and REVOLUTION act on, and those three do nothing while it is null. Sounds
 * play only for the local player's country.
 */
package ru.nortarex.david.cgs.game.actions;

import app.audio.SoundManager;

import game.country.Country;
import game.country.GameManager;
import game.country.GovernmentForm;

import ru.nortarex.david.cgs.game.InputAction;

public class GovernmentAction extends InputAction {
    public enum ActionType {
        CYCLE_COURSE,
        HOLD_COURSE,
        PROPAGANDA,
        REFORM,
        REVOLUTION,
        SET_COURSE
    }

    private String countryName;
    private ActionType actionType;
    /**
     * Used only by PROPAGANDA. Constructors that take no percent keep 10, and execute also falls
     * back to 10 for zero or negative values.
     */
    public int propagandaPercent = 10;
    /**
     * Used only by SET_COURSE, and it must match a GovernmentForm constant name exactly.
     */
    public String targetFormId;

    public GovernmentAction() {}

    public GovernmentAction(int playerId, String countryName, ActionType actionType) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.actionType = actionType;
    }

    public GovernmentAction(int playerId, String countryName, ActionType actionType, int propagandaPercent) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.actionType = actionType;
        this.propagandaPercent = propagandaPercent;
    }

    public GovernmentAction(int playerId, String countryName, ActionType actionType, String targetFormId) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.actionType = actionType;
        this.targetFormId = targetFormId;
    }

    @Override
    public String describe() {
        return "Government action " + this.actionType + " by " + this.countryName;
    }

    @Override
    public void execute(GameManager gm) {
        if (gm == null) return;
        if (gm.countries == null) return;
        
        Country country = gm.countries.get(this.countryName);
        if (country == null) return;
        if (country != resolveSourceCountry(gm)) return;

        switch (this.actionType) {
            case CYCLE_COURSE:
                // Current target course -> next in list
                GovernmentForm[] forms = GovernmentForm.values();
                // Starting at -1 means a null or unmatched target course moves to the first form,
                // index 0. The last form also wraps to index 0 through the modulo.
                int currentIdx = -1;
                for (int i = 0; i < forms.length; i++) {
                    if (forms[i] == country.targetCourse) {
                        currentIdx = i;
                        break;
                    }
                }
                country.targetCourse = forms[(currentIdx + 1) % forms.length];
                if (gm.playerCountry == country) {
                    SoundManager.getInstance().play(SoundManager.SoundType.CLICK);
                }
                break;
            case SET_COURSE:
                if (targetFormId != null && !targetFormId.isEmpty()) {
                    try {
                        // valueOf throws for an unknown name. The catch leaves targetCourse
                        // unchanged and plays no sound.
                        country.targetCourse = GovernmentForm.valueOf(targetFormId);
                        if (gm.playerCountry == country) {
                            SoundManager.getInstance().play(SoundManager.SoundType.CLICK);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case HOLD_COURSE:
                country.holdCourse = !country.holdCourse;
                if (gm.playerCountry == country) {
                    SoundManager.getInstance().play(SoundManager.SoundType.CLICK);
                }
                break;
            case PROPAGANDA:
                if (country.targetCourse == null) break;
                // Cost is based on the propaganda percent
                int hold = this.propagandaPercent > 0 ? this.propagandaPercent : 10;
                long dpCost = hold * 5; // 5 DP per %
                // Both costs scale with the percent. At 10%, a country of 1,000,000 people pays 10
                // × 5 = 50 DP and 1,000,000 × 0.24 × 0.10 = 24,000 gold.
                long goldCost = (long)(country.getTotalPopulation() * 0.24f * (hold / 100f));
                
                if (country.getDiplomacyPoints() >= dpCost && country.gold >= goldCost) {
                    country.diplomacyPoints -= dpCost;
                    country.gold -= goldCost;
                    
                    float change = hold;
                    float current = country.getSupportForm(country.targetCourse);
                    // Support for the target form is raised by the percent as raw points before
                    // normalizeSupportForms is applied to all forms.
                    country.setSupportForm(country.targetCourse, current + change);
                    country.normalizeSupportForms();
                    if (gm.playerCountry == country) {
                        SoundManager.getInstance().play(SoundManager.SoundType.UPGRADE_LEVELUP);
                    }
                } else {
                    if (gm.playerCountry == country) {
                        SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
                    }
                }
                break;
            case REFORM:
                if (country.targetCourse == null) break;
                // Staying within the same regime is cheaper: it needs 40% support, 50 DP and 12%
                // of the population in gold. Changing regime needs 60%, 100 DP and 24%.
                boolean sameRegime = (country.currentForm.regime == country.targetCourse.regime);
                float thresholdPct = sameRegime ? 40f : 60f;
                long reformDpCost = sameRegime ? 50 : 100;
                long reformGoldCost = (long)(country.getTotalPopulation() * (sameRegime ? 0.12f : 0.24f));

                // All three conditions must hold, and a refusal charges nothing.
                boolean can = country.getSupportForm(country.targetCourse) >= thresholdPct && 
                             country.getDiplomacyPoints() >= reformDpCost && 
                             country.gold >= reformGoldCost;

                if (can) {
                    country.diplomacyPoints -= reformDpCost;
                    country.gold -= reformGoldCost;
                    country.currentForm = country.targetCourse;
                    country.revolutionRisk = 0f;
                    if (gm.playerCountry == country) {
                        SoundManager.getInstance().play(SoundManager.SoundType.UPGRADE_LEVELUP);
                        SoundManager.getInstance().play(SoundManager.SoundType.EVENT_IDEOLOGY_CHANGE);
                    }
                } else {
                    if (gm.playerCountry == country) {
                        SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
                    }
                }
                break;
            case REVOLUTION:
                if (country.targetCourse == null) break;
                // The old form's support and the regime comparison are captured before currentForm
                // is overwritten below, because afterwards both would read the new form.
                float oldSup = country.getSupportForm(country.currentForm);
                country.lastRevolutionOldSupport = oldSup;
                country.lastRevolutionSameRegime = (country.currentForm.regime == country.targetCourse.regime);
                country.isRevolutionActive = true;
                
                // Apply penalties
                country.currentForm = country.targetCourse;
                country.gold /= 2;
                country.infantry /= 2;
                country.artillery /= 2;
                country.tanks /= 2;
                country.aircraft /= 2;
                country.revolutionRisk = 1.0f; 
                country.warExhaustion = Math.min(1.0f, country.warExhaustion + 0.5f);
                if (gm.playerCountry == country) {
                    SoundManager.getInstance().play(SoundManager.SoundType.EVENT_IDEOLOGY_CHANGE);
                }
                break;
        }
    }
}
