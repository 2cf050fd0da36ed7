/*
 * Opens the image edit dialog for the player country and applies what the user confirms. run reads
 * the current flag name and colour, preferring the nation selected on the world map over the
 * country's own name and a gray default. It then looks up the flag index for that name and colour
 * and works out a colour hex string. The dialog's listener registers a new flag, stores the image
 * bytes on the game manager, refreshes the menu's flag widget, updates the country and map colour,
 * and shows a toast if anything changed. Nothing happens when there is no manager, no player
 * country or no dialog on the menu.
 */
package ru.nortarex.david.cgs.menus;

import app.assets.CountryFlagManager;
import app.colorpicker.ImageEditDialog;
import app.war.CellInfo;
import app.war.GameScreen;
import app.war.WarManager;
import app.widget.TextureActor;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;

public final class CountryCustomizeRunnable implements Runnable {
    public final MenuScreen menu;

    public CountryCustomizeRunnable(MenuScreen menu) {
        this.menu = menu;
    }

    @Override
    public final void run() {
        final GameManager manager = GameManager.getInstance();
        if (manager != null) {
            Country country = manager.playerCountry;
            if (country != null) {
                String name = country.getName();
                Color color = Color.GRAY;
                WarManager world = manager.world;
                if (world != null) {
                    // The selected nation's key and colour replace the country name and gray, so
                    // the flag lookup and the dialog use the same values the map shows.
                    CellInfo nation = world.getNation(world.selected);
                    if (nation != null) {
                        name = nation.key;
                        color = nation.color;
                    }
                }
                // The name is copied into a final local because the anonymous listener below must
                // register the new flag under the same name the dialog was opened with.
                final String flagName = name;
                int flagIndex = CountryFlagManager.getInstance().getFlagIndex(flagName, color);
                String colorHex = manager.playerCountry.getColorHex();
                if (colorHex == null) {
                    // Without a stored hex, each colour channel is scaled to 0-255 and truncated:
                    // r 1.0, g 0.5, b 0 gives #FF7F00.
                    colorHex = String.format("#%02X%02X%02X", Integer.valueOf((int) (color.r * 255.0f)),
                            Integer.valueOf((int) (color.g * 255.0f)), Integer.valueOf((int) (color.b * 255.0f)));
                }
                MenuScreen screen = this.menu;
                if (screen.imageEditDialog != null) {
                    GameScreen gameScreen = GameScreen.instance;
                    if (gameScreen != null) {
                        gameScreen.hideAllPanels();
                    }
                    ImageEditDialog dialog = screen.imageEditDialog;
                    String title;
                    if (LanguageManager.getString("menu_upload_photo") != null) {
                        title = LanguageManager.getString("menu_upload_photo");
                    } else {
                        title = "Customize Country";
                    }
                    dialog.open(title, flagIndex, colorHex, flagName, new ImageEditDialog.ImageEditListener() {
                        @Override
                        public final void onCancel() {
                        }

                        @Override
                        public final void onConfirm(int newFlagIndex, byte[] imageBytes, String newColorHex) {
                            boolean updated = false;
                            // A negative index means no new flag was picked, so the flag registry,
                            // the saved image bytes and the menu widget are left as they are.
                            if (newFlagIndex >= 0) {
                                CountryFlagManager.getInstance().registerFlag(newFlagIndex, flagName);
                                if (manager != null) {
                                    manager.savedBytes = imageBytes;
                                }
                                MenuScreen owner = CountryCustomizeRunnable.this.menu;
                                TextureActor flag = owner.flagWidget;
                                if (flag != null) {
                                    // The widget and the menu's own flagIndex are both set before
                                    // refreshFlag, which keeps the two in step.
                                    flag.textureIndex = newFlagIndex;
                                    owner.flagIndex = newFlagIndex;
                                    owner.refreshFlag();
                                }
                                updated = true;
                            }
                            if (newColorHex != null) {
                                if (manager != null) {
                                    Country playerCountry = manager.playerCountry;
                                    if (playerCountry != null) {
                                        playerCountry.setColorHex(newColorHex);
                                        updated = true;
                                        WarManager currentWorld = manager.world;
                                        if (currentWorld != null) {
                                            CellInfo nation = currentWorld.getNation(currentWorld.selected);
                                            if (nation != null) {
                                                try {
                                                    // The # is removed and FF is appended for full
                                                    // alpha, so #FF8000 becomes FF8000FF. If the string
                                                    // fails to parse, the nation colour stays unchanged,
                                                    // but the country's hex has already been set above.
                                                    nation.color.set(Color.valueOf(newColorHex.replace("#", "") + "FF"));
                                                } catch (Exception e) {
                                                }
                                            }
                                            // Every owner is marked dirty after a colour change,
                                            // whether or not a nation was selected.
                                            currentWorld.markAllOwnersDirty();
                                        }
                                    }
                                }
                            }
                            if (updated) {
                                // One toast covers a flag change, a colour change or both. The
                                // English text is used when the language key is absent.
                                CountryCustomizeRunnable.this.menu.showToast(LanguageManager.hasKey("toast_flag_updated") ? LanguageManager.getString("toast_flag_updated") : "Country Updated!");
                            }
                        }
                    });
                }
            }
        }
    }
}
