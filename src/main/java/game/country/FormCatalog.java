/*
 * Builds an editable catalog of tax, military-spending and conscription ranges, with one entry per
 * regime and one per built-in government form, seeded from the defaults GovernmentForm holds.
 * createDefaults fills both maps and records form ids in activeFormKeys in the order of the
 * default list, since the HashMap keeps no order.
 */
package game.country;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormCatalog {

    /**
     * Mutable holder of a label, a regime name and three min/max ranges; the no-argument
     * constructor leaves the strings null and the ranges at 0.
     */
    static public class FormSettings {

        public String displayName;

        public String displayNameRU;

        public String regime;

        public float minTaxes;
        public float maxTaxes;
        public float minMilitarySpending;
        public float maxMilitarySpending;
        public float minConscription;
        public float maxConscription;

        public String iconName;

        public String colorHex;

        public FormSettings() {
        }

        public FormSettings(float minT, float maxT, float minM, float maxM, float minC, float maxC) {
            this.minTaxes = minT;
            this.maxTaxes = maxT;
            this.minMilitarySpending = minM;
            this.maxMilitarySpending = maxM;
            this.minConscription = minC;
            this.maxConscription = maxC;
        }
    }

    public Map<String, FormSettings> regimes = new HashMap<>();

    public Map<String, FormSettings> forms = new HashMap<>();

    public List<String> activeFormKeys = new ArrayList<>();

    public static FormCatalog createDefaults() {
        FormCatalog cats = new FormCatalog();

        // Each regime's ranges equal those of one built-in form: DEMOCRACY matches
        // PRESIDENTIAL_REPUBLIC, AUTHORITARIANISM matches ABSOLUTE_MONARCHY, TOTALITARIANISM
        // matches AUTOCRACY and COMMUNISM matches DICTATORSHIP_OF_PROLETARIAT.
        cats.regimes.put("DEMOCRACY", new FormSettings(0, 60, 0, 60, 0, 30));
        cats.regimes.put("AUTHORITARIANISM", new FormSettings(10, 85, 10, 75, 5, 45));
        cats.regimes.put("TOTALITARIANISM", new FormSettings(20, 90, 30, 100, 20, 80));
        cats.regimes.put("COMMUNISM", new FormSettings(30, 90, 20, 90, 10, 70));

        List<GovernmentForm> defaultForms = GovernmentForm.getDefaultForms();
        for (GovernmentForm f : defaultForms) {
            // Reads the default* snapshots, not the current min/max fields, so later edits to a
            // form do not reach the catalog; iconName, colorHex and displayNameRU stay null.
            FormSettings s = new FormSettings(
                    f.defaultMinTaxes, f.defaultMaxTaxes,
                    f.defaultMinMilitarySpending, f.defaultMaxMilitarySpending,
                    f.defaultMinConscription, f.defaultMaxConscription
            );
            s.displayName = f.displayName;
            s.regime = f.regime.name();
            cats.forms.put(f.name(), s);
            cats.activeFormKeys.add(f.name());
        }

        return cats;
    }
}
