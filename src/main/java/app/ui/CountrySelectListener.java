/*
 * Handles one button of the country selection panel, chosen by the option number fixed at
 * construction, and applies each click to both the panel's fields and the shared GameManager
 * singleton. Options 0 to 3 cycle or flip a lobby setting, rewrite the matching button label from
 * LanguageManager strings and do nothing for a non-host client. Options 4 and 5 mark the player
 * ready or start the game, but only once a country is chosen or observer mode is on. Every other
 * option runs the panel's back callback. Each button gets its own instance, so run keeps no state
 * between clicks.
 */
package app.ui;

import app.core.ScenarioHost;
import app.util.LayoutUtil;
import app.util.MathUtil;
import app.war.GameContext;
import game.country.GameManager;
import game.country.LanguageManager;

public final class CountrySelectListener implements Runnable {

    /**
     * Selects the branch of run: 0 to 5 map to specific actions, and any other value falls through
     * to the back branch.
     */
    public final int option;
    public final CountrySelectPanel panel;

    public CountrySelectListener(CountrySelectPanel panel, int option) {
        this.option = option;
        this.panel = panel;
    }

    @Override
    public final void run() {
        switch (option){
            case 0: // difficulty

            // In host-only mode, only the host can change these settings
            if (GameManager.getInstance().clientMode && !GameManager.getInstance().isHost) {
                // A non-host client gets a log line for the difficulty button, while the other
                // setting buttons below return without any message.
                ScenarioHost.log.log("UI", LanguageManager.getString("mp_host_only"));
                return;
            }

            // Cycle difficulty
            panel.countryIndex = (panel.countryIndex + 1) % panel.countryIds.length;
            
            // Update UI label
            StringBuilder labelBuilder = new StringBuilder().append(panel.countryNames[panel.countryIndex]);
            // The index wraps to 0 after the last entry, e.g. with four ids 3 becomes (3 + 1) % 4
            // = 0. That one index then picks the country name, the difficulty string and the id
            // passed to setDifficulty.
            int index = panel.countryIndex;
            // The label is composed from the localized difficulty string at the new index and a
            // builder seeded with the country name at that same index.
            panel.diffButton.label = LanguageManager.formatString("country_sel_diff",
                LayoutUtil.appendPair(new String[]{
                    LanguageManager.getString("country_sel_diff_vlow"),
                    LanguageManager.getString("country_sel_diff_low"),
                    LanguageManager.getString("country_sel_diff_med"),
                    LanguageManager.getString("country_sel_diff_high")
                }[index], "[]", labelBuilder));
                
            // Update GameManager logic
            GameManager.getInstance().setDifficulty(panel.countryIds[panel.countryIndex]);
            break;

            case 1: // epidemics toggle

            // In host-only mode, only the host can change these settings
            if (GameManager.getInstance().clientMode && !GameManager.getInstance().isHost)
                return;
            
            // The panel flag is flipped first and then copied to the label and to GameManager, so
            // all three agree; rebuildLayout runs last so the new label is laid out.
            panel.epidemicsEnabled = !panel.epidemicsEnabled;
            panel.epidemicsButton.label = LanguageManager.getString("country_sel_epidemics") + 
                (panel.epidemicsEnabled ? LanguageManager.getString("country_sel_on") : LanguageManager.getString("country_sel_off"));
            GameManager.getInstance().epidemicsEnabled = panel.epidemicsEnabled;
            panel.rebuildLayout();
            break;

            case 2: // observer mode toggle

            // In host-only mode, only the host can change these settings
            if (GameManager.getInstance().clientMode && !GameManager.getInstance().isHost)
                return;

            // Observer mode is mirrored into GameManager's aiOnlyMode, and it also lets the ready
            // and start options work without a selected country.
            panel.observerEnabled = !panel.observerEnabled;
            panel.observerButton.label = LanguageManager.getString("country_sel_observer") + 
                (panel.observerEnabled ? LanguageManager.getString("country_sel_on") : LanguageManager.getString("country_sel_off"));
            GameManager.getInstance().aiOnlyMode = panel.observerEnabled;
            panel.updateButtons();
            break;

            case 3: // ai disable toggle

            // In host-only mode, only the host can change these settings
            if (GameManager.getInstance().clientMode && !GameManager.getInstance().isHost)
                return;
            
            // Unlike the other toggles, the label prefix comes from the raw key through
            // MathUtil.appendWithSeparator rather than from a LanguageManager lookup; only the on
            // or off word is localized.
            panel.aiDisabled = !panel.aiDisabled;
            StringBuilder builder = new StringBuilder();
            MathUtil.appendWithSeparator("country_sel_ai_disable", " ", builder);
            panel.aiButton.label = builder.append(
                panel.aiDisabled ? LanguageManager.getString("country_sel_on") : LanguageManager.getString("country_sel_off"))
                .toString();
            GameManager.getInstance().gameOver = panel.aiDisabled;
            break;

            case 4: // ready toggle
            // Readiness needs a chosen country unless observer mode is on. Otherwise a message
            // goes through the application listener, which is cast to GameContext and may be null,
            // and readiness stays unchanged.
            if (panel.selectedCountry == null && !panel.observerEnabled) {
                GameContext context = (GameContext) ScenarioHost.log.getApplicationListener();
                if (context != null) {
                    context.showMessage(LanguageManager.getString("map_select_country_first"));
                }
                return;
            }
            // The state listener runs after the flag flips, so it sees the new ready value; the
            // layout is rebuilt last.
            panel.ready = !panel.ready;
            if (panel.stateListener != null)
                panel.stateListener.run();
            panel.rebuildLayout();
            break;

            case 5: // start
            // Uses the same guard as the ready option; onClose runs only when the guard passes and
            // the callback is set.
            if (panel.selectedCountry == null && !panel.observerEnabled) {
                GameContext context = (GameContext) ScenarioHost.log.getApplicationListener();
                if (context != null) {
                    context.showMessage(LanguageManager.getString("map_select_country_first"));
                }
                return;
            }
            if(panel.onClose!=null)panel.onClose.run();
            break;

            // Every option not matched above counts as back, not just one particular value.
            default: // back
            if (panel.callback != null)
                panel.callback.run();
            break;
        }
    }
}
