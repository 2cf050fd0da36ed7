/*
 * Handles one button of the diplomacy panel, picked by the option number given at construction,
 * and either switches which panel is visible or tries a diplomatic action against the panel's
 * selected country. The ally, puppet and ultimatum branches read GameManager's world and player
 * country, check war state and thresholds scaled by the EpochState speed multiplier, and report
 * results through showMessage. A built action goes through the panel's actionSender when one is
 * set and is otherwise executed directly on GameManager, after which refreshButtons updates the
 * buttons. The proxy war and ultimatum branches do not act themselves; they hand off to listeners
 * stored on the panel.
 */
package app.ui;

import app.war.GameScreen;
import app.war.Ui;
import game.country.Country;
import game.country.EpochState;
import game.country.GameManager;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;

import ru.nortarex.david.cgs.game.actions.AllyAction;
import ru.nortarex.david.cgs.game.actions.PuppetAction;

public final class DiplomacyButtonListener implements Runnable {

    public final DiplomacyPanel diplomacy;

    public final int option;

    public DiplomacyButtonListener(DiplomacyPanel panel, int option) {
        this.option = option;
        this.diplomacy = panel;
    }

    @Override
    public final void run() {
        switch (option){
            case 0: // gov

            // The government screen and the parent panel are kept apart: showing one hides the
            // other, while hiding one leaves the other as it is. A null singleton makes the click
            // do nothing.
            GovernmentScreen gov = GovernmentScreen.getInstance();
            if (gov != null) {
                gov.setVisible(!gov.visible);
                if (gov.visible && diplomacy.parentPanel != null) {
                    diplomacy.parentPanel.setVisible(false);
                }
            }     
            break;

            case 1:

            if (diplomacy.parentPanel != null) {
                diplomacy.parentPanel.setVisible(!diplomacy.parentPanel.visible);
                if (diplomacy.parentPanel.visible) {
                    GovernmentScreen govInstance = GovernmentScreen.getInstance();
                    if (govInstance != null) {
                        govInstance.setVisible(false);
                    }
                }
            }
            break;
            
            case 2:
            // The formables panel is created on first use and kept in its static instance field,
            // then shown while the diplomacy panel and government screen are hidden.
            if (FormablesPanel.instance == null)
                FormablesPanel.instance = new FormablesPanel();

            if (FormablesPanel.instance != null) {
                // Re-verify instance exists before setting visibility
                if (FormablesPanel.instance == null) {
                    FormablesPanel.instance = new FormablesPanel();                     
                }
                FormablesPanel.instance.setVisible(true);
                diplomacy.setVisible(false);
                GovernmentScreen govS = GovernmentScreen.getInstance();
                if (govS != null)
                    govS.setVisible(false);
            }
            break;

            case 3:

            // Returns to the game screen's diplomacy view and hides this panel, the government
            // screen and the overlay; if the game screen or its diplomacy view is missing, nothing
            // changes.
            GameScreen gs = GameScreen.instance;
            if (gs != null && gs.diplomacy != null) {
                gs.diplomacy.setVisible(true);
                diplomacy.setVisible(false);
                GovernmentScreen govR = GovernmentScreen.getInstance();
                if (govR != null)
                    govR.setVisible(false);
                if (gs.diplomacyOverlay != null)
                    gs.diplomacyOverlay.setVisible(false);
            }
            break;

            case 4: // ally

            // When the viewed country already counts as an ally and the player shares an alliance
            // with the selected one, the click opens the menu listener instead of trying a new
            // alliance.
            if (diplomacy.viewedCountry != null && diplomacy.selectedCountry != null) {
                GameManager gmA = GameManager.getInstance();
                Country player = gmA.playerCountry;
                if (diplomacy.viewedCountry.isAlly()
                        && player.isInSameAlliance(diplomacy.selectedCountry.key, gmA.countries)) {
                    if (diplomacy.menuListener != null)
                        diplomacy.menuListener.run();
                    return;
                }
            }
            // No alliance request is made without both countries, or when an alliance already
            // exists.
            if (diplomacy.viewedCountry == null || diplomacy.selectedCountry == null
                    || diplomacy.viewedCountry.isAlly())
                return;

            if (GameManager.getInstance().world.isAtWar(diplomacy.playerCountryId, diplomacy.selectedCountry.id)) {
                diplomacy.showMessage(LanguageManager.getString("dip_war_status"), Color.RED);
                return;
            }

            // The relation threshold shrinks as the speed multiplier grows, e.g. a multiplier of 2
            // needs 70 / 2 = 35 and a multiplier of 0.5 needs 140.
            float reqRelation = 70.0F / EpochState.getInstance().getSpeedMultiplier();
            if (diplomacy.getAllianceRelation() >= reqRelation) {
                // The success message and the button refresh follow right after the action is
                // handed off, whichever route it takes.
                AllyAction action = new AllyAction(0, diplomacy.selectedCountry.key);
                if (diplomacy.actionSender != null)
                    diplomacy.actionSender.send(action);
                else
                    action.execute(GameManager.getInstance());
                diplomacy.showMessage(LanguageManager.getString("dip_msg_alli_formed"),
                        Color.GREEN);
                diplomacy.refreshButtons();
            } else {
                diplomacy.showMessage(LanguageManager.getString("dip_msg_req_70"), Color.RED);
            }
            break;

            case 5: // puppet

            if (diplomacy.viewedCountry == null || diplomacy.selectedCountry == null
                    || diplomacy.viewedCountry.isPuppet())
                return;

            GameManager gmP = GameManager.getInstance();
            if (gmP.world.isAtWar(diplomacy.playerCountryId, diplomacy.selectedCountry.id)) {
                diplomacy.showMessage(LanguageManager.getString("dip_war_status"), Color.RED);
                return;
            }

            Country playerC = gmP.playerCountry;
            // Both strengths come from the static getAllianceStrength helper, one for the player
            // and one for the viewed country.
            int allyStr = DiplomacyPanel.getAllianceStrength(playerC, gmP.countries);
            int targetStr = DiplomacyPanel.getAllianceStrength(diplomacy.viewedCountry, gmP.countries);

            float reqRel = 90.0F / EpochState.getInstance().getSpeedMultiplier();
            // A puppet needs a relation of at least 90 / multiplier and more than twice the
            // target's alliance strength, e.g. a target strength of 40 needs 81 or more.
            if (diplomacy.getAllianceRelation() >= reqRel && allyStr > targetStr * 2) {
                PuppetAction pupAct = new PuppetAction(0, diplomacy.selectedCountry.key);
                if (diplomacy.actionSender != null)
                    diplomacy.actionSender.send(pupAct);
                else
                    pupAct.execute(gmP);
                diplomacy.showMessage(LanguageManager.getString("dip_msg_puppet_est"),
                        Color.GREEN);
                diplomacy.refreshButtons();
            } else if (diplomacy.getAllianceRelation() < reqRel) {
                diplomacy.showMessage(LanguageManager.getString("dip_msg_req_90"), Color.RED);
            } else {
                diplomacy.showMessage(LanguageManager.getString("dip_msg_must_2x"), Color.RED);
            }
            break;

            case 6: // proxy war

            // Returns when no country is selected or playerCountryId is -1.
            if (diplomacy.selectedCountry == null || diplomacy.playerCountryId == -1)
                return;
            Country pC = GameManager.getInstance().playerCountry;
            // Influence is looked up on the viewed country by the player country's name. At 30 or
            // more the branch hands off to closeListener; anything less only shows a message.
            int inf = diplomacy.viewedCountry.getInfluence(pC.getName());
            if (inf >= 30) {
                if (diplomacy.closeListener != null)
                    diplomacy.closeListener.run();
            } else {
                diplomacy.showMessage(LanguageManager.getString("proxy_war_not_enough_influence"),
                        Color.RED);
            }
            break;

            case 7: // resources

            // Each toggle, whether opening or closing, resets the gift amount to 25 and the chosen
            // resource to the first one.
            diplomacy.showGiftPanel = !diplomacy.showGiftPanel;
            diplomacy.giftPercent = 25;
            diplomacy.selectedResourceIndex = 0;
            
            if (diplomacy.declareWarButton != null && diplomacy.supportButton != null) {
                // The declare war button sits below the support button with a fixed gap of dp(16)
                // + dp(32), pushed down another dp(132) while the gift panel is open. The
                // ultimatum button is moved to the same row.
                int offset = diplomacy.showGiftPanel ? Ui.dp(132) : 0;

                // Recalculate declareWarButton.y
                diplomacy.declareWarButton.posY = diplomacy.supportButton.posY + diplomacy.supportButton.height + Ui.dp(16)
                        + Ui.dp(32) + offset; 

                if (diplomacy.ultimatumButton != null) {
                    diplomacy.ultimatumButton.posY = diplomacy.declareWarButton.posY;
                }
            }
            break;

            default: // ultimatum

            if (diplomacy.selectedCountry == null || diplomacy.playerCountryId == -1)
                return;

            // The ultimatum is offered only when the two countries are neither at war nor cooling
            // down. Even then it needs the hostOnly flag, a casus belli, or enough diplomacy
            // points.
            GameManager gmU = GameManager.getInstance();
            Country playerU = gmU.playerCountry;
            boolean atWar = gmU.world.isAtWar(diplomacy.playerCountryId, diplomacy.selectedCountry.id);
            boolean cooling = gmU.world.isCoolingDown(diplomacy.playerCountryId, diplomacy.selectedCountry.id);
            if (!atWar && !cooling) {
                boolean sandbox = gmU.hostOnly;
                float costMult = playerU.getDiplomacyCostMultiplier();
                // The base price of 100 points is scaled and rounded, e.g. a multiplier of 1.25
                // gives 125.
                long cost = Math.round(100 * costMult);
                if (sandbox || playerU.hasCasusBelli() || playerU.getDiplomacyPoints() >= cost) {
                    if (diplomacy.tributeListener != null)
                        diplomacy.tributeListener.run();
                }
            }
            // The buttons are refreshed on every path past the first check, including when no
            // ultimatum was offered.
            diplomacy.refreshButtons();
            break;
        }
    }
}
