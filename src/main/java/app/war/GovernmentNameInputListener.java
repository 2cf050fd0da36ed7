/*
 * Drives a chain of text dialogs for creating a custom government. Step 1 reduces the entered name
 * to A-Z, 0-9 and underscore, and drops it if the result is empty or is already the name of a
 * default or listed form. Otherwise it posts an ActionTask for the next dialog. Each nested
 * callback rejects blank input and posts the next step's task, carrying along the values collected
 * so far, and the chain ends in a ScreenTransitionTask offering four regime keys. Cancelling at
 * any step ends the chain.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;
import game.country.GovernmentForm;
import game.country.LanguageManager;
import java.util.List;

/** Custom government — step 1: English name A-Z (collects name on OK, opens next dialog). */
public final class GovernmentNameInputListener implements TextInputDialog.Callback {
    public final GovernmentsEditorScreen screen;

    public GovernmentNameInputListener(GovernmentsEditorScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onCancel() {}

    @Override
    public void onConfirm(String name) {
        // For example, the input " my gov-1 " is trimmed and uppercased to "MY GOV-1", then loses
        // its space and hyphen to become "MYGOV1". Input written only in non-Latin letters becomes
        // empty.
        String n = name.trim().toUpperCase().replaceAll("[^A-Z0-9_]", "");
        if (n.isEmpty()) {
            return;
        }
        // Both checks compare the already normalized name, so inputs that differ from an existing
        // name only in case or punctuation count as conflicts. On a conflict the method simply
        // returns and opens no dialog.
        boolean isDefaultConflict = false;
        for (GovernmentForm dg : GovernmentForm.getDefaultForms()) {
            if (dg.name().equals(n)) {
                isDefaultConflict = true;
                break;
            }
        }
        boolean isCustomDuplicate = false;
        for (GovernmentForm g : (List<GovernmentForm>) screen.governments) {
            if (g.name().equals(n)) {
                isCustomDuplicate = true;
                break;
            }
        }
        if (isDefaultConflict || isCustomDuplicate) {
            return;
        }
        String step2Title = LanguageManager.getString("governmentseditorscreen_titleeng");
        // From here on, the normalized n is passed along rather than the raw input.
        ScenarioHost.log.postRunnable(new ActionTask(this, step2Title, n, 3));
    }

    /** Step 2 — takes the next name; empty input is ignored. */
    public static final class NameStepListener implements TextInputDialog.Callback {
        public final GovernmentNameInputListener owner;
        public final String nation;

        public NameStepListener(GovernmentNameInputListener owner, String nation) {
            this.owner = owner;
            this.nation = nation;
        }

        @Override
        public void onCancel() {}

        @Override
        public void onConfirm(String leaderEngRaw) {
            // Only blank input is rejected. The untrimmed text goes on as the leader value.
            if (leaderEngRaw.trim().isEmpty()) {
                return;
            }
            String step3Title = LanguageManager.getString("governmentseditorscreen_titlerus");
            // nation here is the normalized name from step 1.
            ScenarioHost.log.postRunnable(new ScenarioTask(this, step3Title, nation, leaderEngRaw, 2));
        }

        /** Step 3 — takes the next name; empty input is ignored. */
        public static final class RegimeChoiceStep implements TextInputDialog.Callback {
            public final NameStepListener owner;
            public final String nation;
            public final String leader;

            public RegimeChoiceStep(NameStepListener owner, String nation, String leader) {
                this.owner = owner;
                this.nation = nation;
                this.leader = leader;
            }

            @Override
            public void onCancel() {}

            @Override
            public void onConfirm(String leaderRuRaw) {
                // As in step 2, blank input stops the chain and the untrimmed text is forwarded.
                if (leaderRuRaw.trim().isEmpty()) {
                    return;
                }
                String regTitle = LanguageManager.getString("governmentseditorscreen_titlereg");
                // These four keys go to step 4 together with its title, the normalized name and
                // both raw texts.
                String[] regKeys = { "DEMOCRACY", "AUTHORITARIANISM", "TOTALITARIANISM", "COMMUNISM" };
                // Step 4 - regime choice.
                ScenarioHost.log.postRunnable(new ScreenTransitionTask(this, regTitle, regKeys, nation, leader, leaderRuRaw));
            }

            /** Holds the step data collected so far. */
            public static final class PendingRegimeForm {
                public final RegimeChoiceStep owner;
                public final String nation;
                public final String leader;
                public final String regime;

                public PendingRegimeForm(RegimeChoiceStep owner, String nation, String leader, String regime) {
                    this.owner = owner;
                    this.nation = nation;
                    this.leader = leader;
                    this.regime = regime;
                }
            }
        }
    }
}
