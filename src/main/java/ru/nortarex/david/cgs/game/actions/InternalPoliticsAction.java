/*
 * Copies a player's domestic policy sliders onto their country's target values, clamping each to
 * 0..100. Taxation, conscription, military, nuclear and social spending are written on every
 * accepted execution. Science, infantry and artillery are optional and keep the country's current
 * value when passed as -1, which the shorter constructors fill in. Changes to the military and
 * nuclear targets are logged with the previous and actual values.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.ScenarioHost;

import game.country.Country;
import game.country.GameManager;

import ru.nortarex.david.cgs.game.InputAction;

public class InternalPoliticsAction extends InputAction {
    private String countryName;
    private int targetTaxation;
    private int targetConscription;
    private int targetMilitarySpending;
    private int targetNuclearSpending;
    private int targetSocialSecurity;
    /**
     * Science uses exactly -1 as its no-change marker, while the two unit shares below treat any
     * negative value as no change.
     */
    private int targetScienceFunding = -1; // -1 means no change
    private int targetInfantryPct = -1;
    private int targetArtilleryPct = -1;

    public InternalPoliticsAction() {}

    /**
     * Delegates with science, infantry and artillery all set to -1, so those three country targets
     * stay untouched.
     */
    public InternalPoliticsAction(int playerId, String countryName, int taxation, int conscription, int mil, int nuke, int social) {
        this(playerId, countryName, taxation, conscription, mil, nuke, social, -1);
    }

    public InternalPoliticsAction(int playerId, String countryName, int taxation, int conscription, int mil, int nuke, int social, int science) {
        this(playerId, countryName, taxation, conscription, mil, nuke, social, science, -1, -1);
    }

    public InternalPoliticsAction(int playerId, String countryName, int taxation, int conscription, int mil, int nuke, int social, int science, int inf, int art) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.targetTaxation = taxation;
        this.targetConscription = conscription;
        this.targetMilitarySpending = mil;
        this.targetNuclearSpending = nuke;
        this.targetSocialSecurity = social;
        this.targetScienceFunding = science;
        this.targetInfantryPct = inf;
        this.targetArtilleryPct = art;
    }

    @Override
    public String describe() {
        return new StringBuilder()
                .append("Internal Politics updated for ").append(countryName)
                .append(" (Science funding target: ").append(targetScienceFunding).append(")")
                .toString();
    }

    @Override
    public void execute(GameManager gm) {
        if (gm == null) return;
        if (gm.countries == null) return;
        
        Country country = gm.countries.get(countryName);
        if (country == null) return;
        // Only the country matching the sender's resolved country is changed, so naming another
        // country has no effect.
        if (country != resolveSourceCountry(gm)) return;

        country.targetTaxation = Math.max(0, Math.min(100, targetTaxation));
        country.targetConscription = Math.max(0, Math.min(100, targetConscription));
        // The previous target is read before assignment so that a log line is written only when
        // the clamped value actually differs. For example, sending 150 to a country already at 100
        // logs nothing.
        int prevTarget = country.targetMilitarySpending;
        country.targetMilitarySpending = Math.max(0, Math.min(100, targetMilitarySpending));
        if (prevTarget != country.targetMilitarySpending) {
            ScenarioHost.log.log("MilSpending", 
                countryName + ": target " + prevTarget + " -> " + country.targetMilitarySpending
                + " (actual=" + country.actualMilitarySpending + ")");
        }
        
        int prevNuke = country.targetNuclearSpending;
        country.targetNuclearSpending = Math.max(0, Math.min(100, targetNuclearSpending));
        if (prevNuke != country.targetNuclearSpending) {
            ScenarioHost.log.log("NukeSpending", 
                countryName + ": target " + prevNuke + " -> " + country.targetNuclearSpending
                + " (actual=" + country.actualNuclearSpending + ")");
        }
        
        country.targetSocialSecurity = Math.max(0, Math.min(100, targetSocialSecurity));
        if (targetScienceFunding != -1) {
            country.targetScienceFunding = Math.max(0, Math.min(100, targetScienceFunding));
        }
        if (targetInfantryPct >= 0) {
            country.targetInfantryPct = Math.max(0, Math.min(100, targetInfantryPct));
        }
        if (targetArtilleryPct >= 0) {
            // Artillery is capped by the infantry share left after infantry is applied just above,
            // so the two together stay within 100. Infantry 70 with artillery 50 stores 30. If no
            // infantry value was sent, the country's existing infantry target sets the cap.
            country.targetArtilleryPct = Math.min(Math.max(0, Math.min(100, targetArtilleryPct)), 100 - country.targetInfantryPct);
        }
    }

    /**
     * These accessors return the requested values as sent, before any clamping.
     */
    public String getCountryName() { return countryName; }
    public int getTargetTaxation() { return targetTaxation; }
    public int getTargetConscription() { return targetConscription; }
    public int getTargetMilitarySpending() { return targetMilitarySpending; }
    public int getTargetNuclearSpending() { return targetNuclearSpending; }
    public int getTargetSocialSecurity() { return targetSocialSecurity; }
    public int getTargetScienceFunding() { return targetScienceFunding; }
    public int getTargetInfantryPct() { return targetInfantryPct; }
    public int getTargetArtilleryPct() { return targetArtilleryPct; }
}
