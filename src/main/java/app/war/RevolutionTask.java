/*
 * Applies a revolution's outcome to one country and then closes the related rebellion. The
 * country's current form and target course become the new form, and its support table is rebuilt
 * so that form holds 100 and every other form 0. Revolution risk and rebellion stage return to
 * zero, and levels are resynced through the game manager. Only then does the war manager resolve
 * the rebellion war peacefully.
 */
package app.war;

import game.country.Country;
import game.country.GameManager;
import game.country.GovernmentForm;
import java.util.HashMap;

public final class RevolutionTask implements Runnable {
    public final WarManager warManager;
    public final Country country;
    public final GovernmentForm form;
    public final GameManager manager;
    public final WarManager.War war;

    public RevolutionTask(WarManager warManager2, Country country2, GovernmentForm form2, GameManager gameManager, WarManager.War w) {
        this.warManager = warManager2;
        this.country = country2;
        this.form = form2;
        this.manager = gameManager;
        this.war = w;
    }

    @Override
    public final void run() {
        // Throws NullPointerException here, before any country field changes, if no war manager
        // was given.
        this.warManager.getClass();
        this.country.currentForm = this.form;
        this.country.targetCourse = this.form;
        if (this.country.supportForms != null) {
            this.country.supportForms.clear();
        } else {
            this.country.supportForms = new HashMap<>();
        }
        for (GovernmentForm f : GovernmentForm.values()) {
            // Support is keyed by form name; with three forms the new one gets 100.0 and the other
            // two 0.0 before normalizeSupportForms runs.
            this.country.supportForms.put(f.name(), Float.valueOf(f == this.form ? 100.0f : 0.0f));
        }
        this.country.normalizeSupportForms();
        this.country.revolutionRisk = 0.0f;
        this.country.rebellionStage = 0;
        this.manager.syncLevels(this.country);
        this.warManager.resolveRebellionPeacefully(this.war);
    }
}
