/*
 * Turns the acting country into a formable nation. It charges a population-based fee, renames the
 * country in the game manager, and applies the new tag and localized display name. It then updates
 * the matching map template so the map shows the new owner and color. The action proceeds only
 * when the named country is the one resolveSourceCountry returns for the sender. The sound and the
 * formation achievement apply only when the formed country is the local player's.
 */
package ru.nortarex.david.cgs.game.actions;

import app.audio.CountryHistory;
import app.audio.SoundManager;

import app.core.ScenarioHost;

import app.war.CountryTemplate;
import app.war.WarManager;

import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;

import java.util.Collections;

import ru.nortarex.david.cgs.game.InputAction;

public class FormNationAction extends InputAction {
    public String countryName;
    public String targetTag;
    public String targetNameEN;
    public String targetNameRU;
    public String targetColorHex;

    public FormNationAction() {}

    public FormNationAction(int playerId, String countryName, String targetTag, String targetNameEN, String targetNameRU, String targetColorHex) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.targetTag = targetTag;
        this.targetNameEN = targetNameEN;
        this.targetNameRU = targetNameRU;
        this.targetColorHex = targetColorHex;
    }

    @Override
    public String describe() {
        return "Formable nation " + targetNameEN + " formed by " + countryName;
    }

    @Override
    public void execute(GameManager gm) {
        if (gm == null) return;
        if (gm.countries == null) return;
        
        Country playerCountry = gm.countries.get(countryName);
        if (playerCountry == null) return;
        if (playerCountry != resolveSourceCountry(gm)) return;
        
        // Cost: 1/8 of total population in money
        long cost = playerCountry.getTotalPopulation() / 8;
        // The fee is clamped at zero rather than refused. With a population of 8000 the cost is
        // 1000, so a country holding 600 gold ends with 0.
        playerCountry.gold = Math.max(0, playerCountry.gold - cost);

        // The English name is used for renameCountry and for template keys whatever the language.
        // Only customName and cachedName take the localized display name.
        String displayName = targetNameEN;
        // The choice follows the interface language at the moment of execution, and any language
        // other than RU gets the English name.
        if ("RU".equalsIgnoreCase(LanguageManager.getInstance().lang)) { 
            displayName = targetNameRU;
        }

        // Update the country itself
        gm.renameCountry(countryName, targetNameEN);
        playerCountry.tag = targetTag;
        playerCountry.customName = displayName;

        // Update the map templates
        WarManager wm = gm.world;
        if (wm != null) {
            for (CountryTemplate t : wm.countries.values()) {
                // A template already keyed by the new English name also matches. The loop stops at
                // the first match, so at most one template is changed.
                if (t.key.equals(countryName) || t.key.equals(targetNameEN)) {
                    t.key = targetNameEN;
                    t.tag = targetTag;
                    t.cachedName = displayName;
                    
                    // Apply new color if provided
                    if (targetColorHex != null && !targetColorHex.isEmpty()) {
                        try {
                            // libGDX Color.valueOf reads RRGGBBAA hex, so appending ff gives a
                            // six-digit color full opacity. A string that fails to parse is logged
                            // and leaves the template color unchanged.
                            Color newColor = Color.valueOf(targetColorHex + "ff");
                            t.color.set(newColor);
                            wm.dirtyColors.addAll(Collections.singleton(t.id));
                        } catch (Exception e) {
                            ScenarioHost.log.error("FormNationAction", "Failed to parse hex color: " + targetColorHex, e);
                        }
                    }
                    
                    wm.markOwnerDirty(t.id);
                    break;
                }
            }
        }
        
        if (gm.playerCountry == playerCountry) {
            SoundManager.getInstance().play(SoundManager.SoundType.PEACE_SIGNED);
            
            // Unlock the formation achievement for the new tag
            if (targetTag != null) {
                String specKey = "ach_form_" + targetTag.toLowerCase();
                CountryHistory ch = CountryHistory.getInstance();
                CountryHistory.Achievement ach = ch.findAchievement(specKey);
                // Checking unlocked first means forming the same tag again neither adds the
                // achievement to completed a second time nor saves again.
                if (ach != null && !ach.unlocked) {
                    ach.progress = ach.target;
                    ach.unlocked = true;
                    ch.completed.add(ach);
                    ch.save();
                    ScenarioHost.log.log("AchievementManager", "Achievement unlocked: " + specKey);
                }
            }
        }
    }
}
