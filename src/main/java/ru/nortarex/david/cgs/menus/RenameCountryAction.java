/*
 * Opens a text dialog for renaming the player's country, prefilled with the name currently shown.
 * On confirm, it stores the trimmed text as the country's custom name and updates the on-screen
 * country label. It also updates the matching country template in the world. Nothing happens
 * without a game instance, a player country and a dialog on the screen. The prefill picks the
 * custom name first, then the localized name, then the raw name.
 */
package ru.nortarex.david.cgs.menus;

import app.colorpicker.TextInputDialog;
import app.widget.LabelWidget;
import app.war.CountryTemplate;
import app.war.GameScreen;
import app.war.WarManager;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

public final class RenameCountryAction implements Runnable {
    public final MenuScreen screen;

    public RenameCountryAction(MenuScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        GameManager gameState = GameManager.getInstance();
        if (gameState != null && gameState.playerCountry != null) {
            MenuScreen menu = this.screen;
            if (menu.textInputDialog != null) {
                Country player = gameState.playerCountry;
                String name = player.getName();
                String countryName = LanguageManager.getCountryName(name);
                if (countryName != null) {
                    name = countryName;
                }
                // This is checked after the localized lookup so that an earlier rename wins. For
                // example, raw name A, localized to B but renamed to C, prefills C.
                String str = player.customName;
                if (str != null) {
                    name = str;
                }
                GameScreen gameScreen = GameScreen.instance;
                if (gameScreen != null) {
                    // Open game panels are hidden before the dialog is shown over them.
                    gameScreen.hideAllPanels();
                }
                menu.textInputDialog.show(LanguageManager.getString("menu_rename"), name, "", new TextInputDialog.Callback() {
                    @Override
                    public final void onCancel() {
                    }

                    @Override
                    public final void onConfirm(String str) {
                        // Blank or whitespace-only input is ignored and the old name stays. A kept
                        // name has its surrounding spaces stripped.
                        String trim = str.trim();
                        if (!trim.isEmpty()) {
                            gameState.playerCountry.customName = trim;
                            LabelWidget countryLabel = RenameCountryAction.this.screen.countryLabel;
                            if (countryLabel != null) {
                                countryLabel.setText(trim);
                            }
                            WarManager warManager = gameState.world;
                            if (warManager != null) {
                                // The template at the world's selected index is preferred, and
                                // refreshTemplate then updates only that entry.
                                int index = warManager.selected;
                                CountryTemplate template = warManager.getTemplate(index);
                                if (template == null) {
                                    // Нет записи по текущему индексу — ищем по исходному имени страны
                                    for (Object value : warManager.countries.values()) {
                                        CountryTemplate candidate = (CountryTemplate) value;
                                        // The match is on the country's raw name, not the custom
                                        // name just set. Only the first matching template is
                                        // renamed and followed by refreshAll; with no match,
                                        // nothing is refreshed.
                                        if (candidate.key.equals(gameState.playerCountry.getName())) {
                                            candidate.cachedName = trim;
                                            warManager.refreshAll();
                                            return;
                                        }
                                    }
                                    return;
                                }
                                template.cachedName = trim;
                                warManager.refreshTemplate(index);
                            }
                        }
                    }
                });
            }
        }
    }
}
