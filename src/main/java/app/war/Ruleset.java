/*
 * Handles mouse and touch input for the scenario editor selection screen and keeps all of its
 * state on that screen's fields. In touchDown, presses on the create, import and back buttons, the
 * scenario list, and (once an entry is selected) its map, upgrades, regimes, clone, export and
 * delete buttons each set a pressed flag. touchUp acts only if that flag is set and the release is
 * still inside the same button. List touches start a drag that touchDragged turns into scrolling,
 * and a release close to the start point selects the row. While either dialog is open, every event
 * is consumed without effect.
 */
package app.war;

import app.assets.GameImages;
import app.audio.SoundManager;
import app.colorpicker.ColorPickerDialog;
import app.colorpicker.ConfirmDialog;
import app.colorpicker.Dialog;
import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import game.country.GovernmentForm;
import game.country.GovernmentsConfig;
import game.country.FormCatalog;
import game.country.LanguageManager;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public final class Ruleset extends InputAdapter {
    /**
     * The only state this handler holds; the press flags armed in touchDown and the drag fields
     * read in touchDragged and touchUp all live on this screen.
     */
    public final EditorSelectScreen screen;

    public Ruleset(EditorSelectScreen screen2) {
        this.screen = screen2;
    }

    @Override
    public final boolean mouseMoved(int x, int y) {
        EditorSelectScreen editorSelectScreen = this.screen;
        // Returning true consumes the move while a dialog is open, so hover flags keep their last
        // values until the dialog closes.
        if (editorSelectScreen.dialog.active || editorSelectScreen.confirmDialog.active) {
            return true;
        }
        // Button hit tests take floats, while the list bounds check below compares the raw int
        // coordinates.
        float fx = (float) x;
        float fy = (float) y;
        EditorSelectScreen editorSelectScreen2 = this.screen;
        editorSelectScreen2.createHovered = EditorSelectScreen.containsPoint(editorSelectScreen2, fx, fy, this.screen.createX, this.screen.createY, this.screen.createWidth, this.screen.createHeight);
        EditorSelectScreen editorSelectScreen3 = this.screen;
        editorSelectScreen3.importHovered = EditorSelectScreen.containsPoint(editorSelectScreen3, fx, fy, this.screen.importX, this.screen.importY, this.screen.importWidth, this.screen.importHeight);
        EditorSelectScreen editorSelectScreen4 = this.screen;
        editorSelectScreen4.backHovered = EditorSelectScreen.containsPoint(editorSelectScreen4, fx, fy, this.screen.backX, this.screen.backY, this.screen.backWidth, this.screen.backHeight);
        // Reset on every move, so the hovered row stays -1 unless the pointer is inside the list
        // on a row below entries.size(); a position past the last row leaves it at -1.
        this.screen.selectedIndex = -1;
        // Bounds are inclusive on all four edges, so a point exactly on listX + listWidth still
        // counts as inside.
        if (x >= this.screen.listX && x <= this.screen.listX + this.screen.listWidth && y >= this.screen.listY && y <= this.screen.listY + this.screen.listHeight) {
            EditorSelectScreen editorSelectScreen5 = this.screen;
            int row = EditorSelectScreen.rowAt(editorSelectScreen5, y);
            if (row >= 0 && row < this.screen.entries.size()) {
                this.screen.selectedIndex = row;
            }
        }
        EditorSelectScreen editorSelectScreen6 = this.screen;
        // Detail-button hover is tracked only while an entry is selected.
        if (editorSelectScreen6.selectedEntry != null) {
            EditorSelectScreen editorSelectScreen7 = this.screen;
            editorSelectScreen7.mapHovered = EditorSelectScreen.containsPoint(editorSelectScreen7, fx, fy, this.screen.mapButtonX, this.screen.mapButtonY, this.screen.mapButtonWidth, this.screen.mapButtonHeight);
            EditorSelectScreen editorSelectScreen8 = this.screen;
            editorSelectScreen8.upgradesHovered = EditorSelectScreen.containsPoint(editorSelectScreen8, fx, fy, this.screen.upgradesButtonX, this.screen.upgradesButtonY, this.screen.upgradesButtonWidth, this.screen.upgradesButtonHeight);
            EditorSelectScreen editorSelectScreen9 = this.screen;
            editorSelectScreen9.regimesHovered = EditorSelectScreen.containsPoint(editorSelectScreen9, fx, fy, this.screen.regimesX, this.screen.regimesY, this.screen.regimesWidth, this.screen.regimesHeight);
            EditorSelectScreen editorSelectScreen10 = this.screen;
            editorSelectScreen10.cloneHovered = EditorSelectScreen.containsPoint(editorSelectScreen10, fx, fy, this.screen.cloneX, this.screen.cloneY, this.screen.cloneWidth, this.screen.cloneHeight);
            EditorSelectScreen editorSelectScreen11 = this.screen;
            editorSelectScreen11.exportHovered = EditorSelectScreen.containsPoint(editorSelectScreen11, fx, fy, this.screen.exportX, this.screen.exportY, this.screen.exportWidth, this.screen.exportHeight);
            EditorSelectScreen editorSelectScreen12 = this.screen;
            editorSelectScreen12.deleteHovered = EditorSelectScreen.containsPoint(editorSelectScreen12, fx, fy, this.screen.deleteX, this.screen.deleteY, this.screen.deleteButtonWidth, this.screen.deleteButtonHeight);
        } else {
            // With no selection, all six detail buttons lose both hover and press state, so a
            // press armed earlier cannot fire in a later touchUp.
            this.screen.mapPressed = false;
            this.screen.mapHovered = false;
            this.screen.upgradesPressed = false;
            this.screen.upgradesHovered = false;
            this.screen.regimesPressed = false;
            this.screen.regimesHovered = false;
            this.screen.clonePressed = false;
            this.screen.cloneHovered = false;
            this.screen.exportPressed = false;
            this.screen.exportHovered = false;
            this.screen.deletePressed = false;
            this.screen.deleteHovered = false;
        }
        return true;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        EditorSelectScreen editorSelectScreen = this.screen;
        if (editorSelectScreen.dialog.active || editorSelectScreen.confirmDialog.active) {
            return true;
        }
        EditorSelectScreen editorSelectScreen2 = this.screen;
        // Only the sign of amountY is used, so any wheel step moves exactly ScreenMetrics.dp(80)
        // in that direction. With dp(80) = 80, offset 50 and maxScroll 100, a positive step gives
        // 130, clamped to 100 on the next line.
        editorSelectScreen2.scrollOffset = editorSelectScreen2.scrollOffset + (Math.signum(amountY) * ScreenMetrics.dp(80));
        EditorSelectScreen editorSelectScreen3 = this.screen;
        editorSelectScreen3.scrollOffset = Math.max(0.0f, Math.min(editorSelectScreen3.maxScroll, this.screen.scrollOffset));
        // scrollVelocity is zeroed whenever the offset is set directly, here and when a list drag
        // starts.
        this.screen.scrollVelocity = 0.0f;
        return true;
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Only the first pointer is handled; touches from other pointers return false, so they
        // stay unhandled here.
        if (pointer != 0) {
            return false;
        }
        EditorSelectScreen editorSelectScreen = this.screen;
        if (editorSelectScreen.dialog.active || editorSelectScreen.confirmDialog.active) {
            return true;
        }
        float fx = (float) screenX;
        float fy = (float) screenY;
        // Checks run in a fixed order (create, import, back, then the list, then the detail
        // buttons), and the first hit arms one flag and returns, so a single touch never arms two
        // buttons.
        if (EditorSelectScreen.containsPoint(this.screen, fx, fy, this.screen.createX, this.screen.createY, this.screen.createWidth, this.screen.createHeight)) {
            this.screen.createPressed = true;
            return true;
        } else if (EditorSelectScreen.containsPoint(this.screen, fx, fy, this.screen.importX, this.screen.importY, this.screen.importWidth, this.screen.importHeight)) {
            this.screen.importPressed = true;
            return true;
        } else if (EditorSelectScreen.containsPoint(this.screen, fx, fy, this.screen.backX, this.screen.backY, this.screen.backWidth, this.screen.backHeight)) {
            this.screen.backPressed = true;
            return true;
        } else {
            // A press inside the list records the row in clickedIndex and the touch's Y in
            // pressedIndex. It also snapshots scrollOffset into scrollDragOffset, which
            // touchDragged and touchUp measure movement against.
            if (screenX >= this.screen.listX && screenX <= this.screen.listX + this.screen.listWidth && screenY >= this.screen.listY && screenY <= this.screen.listY + this.screen.listHeight) {
                EditorSelectScreen editorSelectScreen2 = this.screen;
                int row = EditorSelectScreen.rowAt(editorSelectScreen2, screenY);
                if (row >= 0 && row < this.screen.entries.size()) {
                    this.screen.clickedIndex = row;
                    this.screen.pressedIndex = screenY;
                    this.screen.dragging = true;
                    this.screen.scrollDragOffset = this.screen.scrollOffset;
                    this.screen.scrollVelocity = 0.0f;
                    return true;
                } else {
                    // Empty space inside the list still starts a scroll drag
                    this.screen.dragging = true;
                    this.screen.pressedIndex = screenY;
                    this.screen.scrollDragOffset = this.screen.scrollOffset;
                    this.screen.scrollVelocity = 0.0f;
                    return true;
                }
            }
            // Detail buttons are only reachable outside the list area, because every touch inside
            // the list has already returned above.
            EditorSelectScreen editorSelectScreen3 = this.screen;
            if (editorSelectScreen3.selectedEntry != null) {
                if (EditorSelectScreen.containsPoint(this.screen, fx, fy, this.screen.mapButtonX, this.screen.mapButtonY, this.screen.mapButtonWidth, this.screen.mapButtonHeight)) {
                    this.screen.mapPressed = true;
                    return true;
                } else if (EditorSelectScreen.containsPoint(this.screen, fx, fy, this.screen.upgradesButtonX, this.screen.upgradesButtonY, this.screen.upgradesButtonWidth, this.screen.upgradesButtonHeight)) {
                    this.screen.upgradesPressed = true;
                    return true;
                } else if (EditorSelectScreen.containsPoint(this.screen, fx, fy, this.screen.regimesX, this.screen.regimesY, this.screen.regimesWidth, this.screen.regimesHeight)) {
                    this.screen.regimesPressed = true;
                    return true;
                } else if (EditorSelectScreen.containsPoint(this.screen, fx, fy, this.screen.cloneX, this.screen.cloneY, this.screen.cloneWidth, this.screen.cloneHeight)) {
                    this.screen.clonePressed = true;
                    return true;
                } else if (EditorSelectScreen.containsPoint(this.screen, fx, fy, this.screen.exportX, this.screen.exportY, this.screen.exportWidth, this.screen.exportHeight)) {
                    this.screen.exportPressed = true;
                    return true;
                } else if (EditorSelectScreen.containsPoint(this.screen, fx, fy, this.screen.deleteX, this.screen.deleteY, this.screen.deleteButtonWidth, this.screen.deleteButtonHeight)) {
                    this.screen.deletePressed = true;
                    return true;
                }
            }
            // A touch that hits nothing is still consumed.
            return true;
        }
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        if (pointer != 0) {
            return false;
        }
        EditorSelectScreen editorSelectScreen = this.screen;
        if (editorSelectScreen.dialog.active || editorSelectScreen.confirmDialog.active) {
            return true;
        }
        // Dragging scrolls only after a list press and only when there is something to scroll
        // (maxScroll above 0); otherwise the event is reported unhandled.
        if (!this.screen.dragging || this.screen.maxScroll <= 0.0f) {
            return false;
        }
        // The offset follows the finger: start offset plus start Y minus current Y, clamped to [0,
        // maxScroll]. With scrollDragOffset 40, pressedIndex 500 and screenY 460 this gives 80;
        // with maxScroll 60 it becomes 60.
        this.screen.scrollOffset = Math.max(0.0f, Math.min(this.screen.maxScroll, this.screen.scrollDragOffset + (((float) this.screen.pressedIndex) - ((float) screenY))));
        // Moving too far turns the tap into a scroll, so no row gets selected
        if (Math.abs(((float) screenY) - ((float) this.screen.pressedIndex)) > ((float) ScreenMetrics.dp(10))) {
            this.screen.clickedIndex = -1;
        }
        return true;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (pointer != 0) {
            return false;
        }
        EditorSelectScreen editorSelectScreen = this.screen;
        if (editorSelectScreen.dialog.active || editorSelectScreen.confirmDialog.active) {
            return true;
        }
        // Each button clears its flag first, so sliding off the button before release cancels it;
        // the action runs only when the release point is still inside.
        if (this.screen.createPressed) {
            this.screen.createPressed = false;
            float fx = (float) screenX;
            float fy = (float) screenY;
            if (!EditorSelectScreen.containsPoint(this.screen, fx, fy, this.screen.createX, this.screen.createY, this.screen.createWidth, this.screen.createHeight)) {
                return true;
            }
            // New maps start from the 1936 scenario, or the first one if it is missing
            ScenarioData def = null;
            Iterator<ScenarioData> it = this.screen.entries.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ScenarioData e = it.next();
                // The id match is exact and case-sensitive, and the loop stops at the first
                // scenario with id "1936".
                if ("1936".equals(e.id)) {
                    def = e;
                    break;
                }
            }
            if (def == null && !this.screen.entries.isEmpty()) {
                def = (ScenarioData) this.screen.entries.get(0);
            }
            // With no entries at all, nothing is prompted, but the release is still consumed.
            if (def != null) {
                this.screen.promptNewMapId(def);
                return true;
            }
            return true;
        } else if (this.screen.importPressed) {
            this.screen.importPressed = false;
            float fx2 = (float) screenX;
            float fy2 = (float) screenY;
            if (EditorSelectScreen.containsPoint(this.screen, fx2, fy2, this.screen.importX, this.screen.importY, this.screen.importWidth, this.screen.importHeight)) {
                // The picker is limited to the application/zip MIME type, and the chosen file is
                // handled by FileImportCallback.
                this.screen.styles.fileDialogs.importFile("application/zip", new FileImportCallback(this.screen));
                return true;
            }
            return true;
        } else if (this.screen.backPressed) {
            this.screen.backPressed = false;
            float fx3 = (float) screenX;
            float fy3 = (float) screenY;
            if (EditorSelectScreen.containsPoint(this.screen, fx3, fy3, this.screen.backX, this.screen.backY, this.screen.backWidth, this.screen.backHeight)) {
                // Only the back button plays the click sound in this group; create and import act
                // without it.
                SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
                this.screen.styles.goBack();
                return true;
            }
            return true;
        } else {
            // A list tap selects its row only if the release is within ScreenMetrics.dp(10) of the
            // press Y. With dp(10) = 10 and a press at 300, a release at 306 selects, while 315
            // does not, and touchDragged has usually cleared clickedIndex already.
            if (this.screen.clickedIndex != -1) {
                if (Math.abs(((float) screenY) - ((float) this.screen.pressedIndex)) < ((float) ScreenMetrics.dp(10))) {
                    this.screen.selectEntry((ScenarioData) this.screen.entries.get(this.screen.clickedIndex));
                }
                // Both fields are reset so the next touch starts with no pending row and no active
                // drag.
                this.screen.clickedIndex = -1;
                this.screen.dragging = false;
                return true;
            }
            // Detail-button releases are checked only when no list tap was pending, and only while
            // an entry is selected.
            if (this.screen.selectedEntry != null) {
                if (this.screen.mapPressed) {
                    this.screen.mapPressed = false;
                    float fx4 = (float) screenX;
                    float fy4 = (float) screenY;
                    if (!EditorSelectScreen.containsPoint(this.screen, fx4, fy4, this.screen.mapButtonX, this.screen.mapButtonY, this.screen.mapButtonWidth, this.screen.mapButtonHeight)) {
                        return true;
                    }
                    SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
                    this.screen.styles.openMapEditor(this.screen.selectedEntry);
                    return true;
                } else if (this.screen.upgradesPressed) {
                    this.screen.upgradesPressed = false;
                    float fx5 = (float) screenX;
                    float fy5 = (float) screenY;
                    if (!EditorSelectScreen.containsPoint(this.screen, fx5, fy5, this.screen.upgradesButtonX, this.screen.upgradesButtonY, this.screen.upgradesButtonWidth, this.screen.upgradesButtonHeight)) {
                        return true;
                    }
                    SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
                    GameContext game = this.screen.styles;
                    ScenarioData entry = this.screen.selectedEntry;
                    // The editor flag is set on the shared game context before the upgrades editor
                    // screen replaces this one.
                    game.editorActive = true;
                    game.showScreen(new UpgradesEditorScreen(game, entry));
                    return true;
                } else if (this.screen.regimesPressed) {
                    this.screen.regimesPressed = false;
                    float fx6 = (float) screenX;
                    float fy6 = (float) screenY;
                    if (!EditorSelectScreen.containsPoint(this.screen, fx6, fy6, this.screen.regimesX, this.screen.regimesY, this.screen.regimesWidth, this.screen.regimesHeight)) {
                        return true;
                    }
                    SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
                    GameContext game = this.screen.styles;
                    ScenarioData entry = this.screen.selectedEntry;
                    game.editorActive = true;
                    // The governments editor is assembled field by field here. Rows, slots, the
                    // selected government and the slider start at -1, scrolling and timers at
                    // zero, and every hover and press flag is off.
                    GovernmentsEditorScreen editor = new GovernmentsEditorScreen();
                    editor.governments = new ArrayList<>();
                    editor.selectedIndex = -1;
                    editor.scrollOffset = 0.0f;
                    editor.maxScroll = 0.0f;
                    editor.scrollVelocity = 0.0f;
                    editor.isDragging = false;
                    editor.touchedRow = 0;
                    editor.dragOffset = 0.0f;
                    editor.hoveredRow = -1;
                    editor.pressedRow = -1;
                    editor.touchStartY = 0;
                    editor.lastTouchY = 0.0f;
                    editor.hoveredSlot = -1;
                    editor.pressedSlot = -1;
                    editor.selectedGovernment = -1;
                    editor.sliderKind = -1;
                    editor.saveHovered = false;
                    editor.savePressed = false;
                    editor.backHovered = false;
                    editor.backPressed = false;
                    editor.addHovered = false;
                    editor.addPressed = false;
                    editor.restoreHovered = false;
                    editor.restorePressed = false;
                    // Each editor gets its own new text-input, confirm, plain and color-picker
                    // dialogs.
                    editor.backgroundLayer = new TextInputDialog();
                    editor.foregroundLayer = new ConfirmDialog();
                    editor.dialog = new Dialog();
                    editor.effectsLayer = new ColorPickerDialog();
                    editor.currentFrame = 0;
                    editor.nextFrame = 1;
                    editor.frameTimer = 0.0f;
                    editor.flipTimer = 0.0f;
                    editor.flipping = false;
                    editor.gameState = game;
                    editor.profile = entry;
                    editor.batch = game.batch;
                    // Twelve background images; the frame indexes below point into this array.
                    editor.backgroundFrames = new int[]{GameImages.background0, GameImages.background1, GameImages.background2, GameImages.background3, GameImages.background4, GameImages.background5, GameImages.background6,
                            GameImages.background7, GameImages.background8, GameImages.background9, GameImages.background10, GameImages.background11};
                    // Pick a random palette color and the one after it
                    double random = Math.random();
                    int[] palette = editor.backgroundFrames;
                    // currentFrame is floor(random × 12), and nextFrame is the following index
                    // wrapping to 0. For example, random 0.95 gives frames 11 and 0, and 0.10
                    // gives 1 and 2.
                    editor.nextFrame = ((editor.currentFrame = (int) (random * palette.length)) + 1) % palette.length;
                    // The projection is updated right after the frames are chosen, before the
                    // config loads and before updateLayout runs.
                    editor.updateProjection();
                    // Defaults are always built but used only when no config file loads.
                    FormCatalog defaults = GovernmentsConfig.createDefaults();
                    GovernmentsConfig loaded = null;
                    try {
                        // The file name is appended to entry.folder with no separator added
                        // between them.
                        FileHandle configFile = ScenarioHost.findScenario(entry.folder + "governments_config.json");
                        if (configFile.exists()) {
                            Json json = new Json();
                            // The form serializer is registered on this Json instance before
                            // fromJson runs, so parsing the config uses it.
                            GovernmentForm.registerSerializer(json);
                            loaded = json.fromJson(GovernmentsConfig.class, configFile);
                        }
                    } catch (Exception e) {
                        ScenarioHost.log.error("GovernmentsEditorScreen", "Error loading existing config", e);
                    }
                    editor.governmentCatalog = loaded != null ? loaded : defaults;
                    // The registry is reset after the catalog is chosen and before the custom
                    // forms below are registered and GovernmentForm.values() is read.
                    GovernmentForm.resetRegistry();
                    Map<String, GovernmentsConfig.FormSettings> configForms = editor.governmentCatalog.forms;
                    // With no forms map, custom registration, the active-form list and all
                    // per-form overrides are skipped.
                    if (configForms != null) {
                        // Register every configured form that is not one of the built-in defaults
                        customForms:
                        for (Map.Entry<String, GovernmentsConfig.FormSettings> formEntry : configForms.entrySet()) {
                            String key = formEntry.getKey();
                            GovernmentsConfig.FormSettings value = formEntry.getValue();
                            // A key matching a default form's name exactly skips to the next entry
                            // through the labeled continue, so default forms are never registered
                            // again as custom ones.
                            for (GovernmentForm defaultForm : GovernmentForm.getDefaultForms()) {
                                if (defaultForm.name().equals(key)) {
                                    continue customForms;
                                }
                            }
                            GovernmentForm.Regime regime = GovernmentForm.Regime.fromString(value.regime);
                            String displayName = value.displayName;
                            // A null display name falls back to the key itself; the regime comes
                            // from Regime.fromString on the stored string.
                            GovernmentForm custom = new GovernmentForm(key,
                                    displayName != null ? displayName : key, regime,
                                    value.minTaxes, value.maxTaxes, value.minMilitarySpending,
                                    value.maxMilitarySpending, value.minConscription, value.maxConscription);
                            // These three values are copied as they are, including nulls.
                            custom.displayNameRU = value.displayNameRU;
                            custom.colorHex = value.colorHex;
                            custom.iconName = value.iconName;
                            GovernmentForm.registerCustomForm(custom);
                        }
                        List<String> activeFormKeys = editor.governmentCatalog.activeFormKeys;
                        // The active list is replaced only when the config lists at least one key;
                        // a null or empty list leaves setActiveForms uncalled.
                        if (activeFormKeys != null && !activeFormKeys.isEmpty()) {
                            ArrayList<GovernmentForm> activeForms = new ArrayList<>();
                            for (String key : editor.governmentCatalog.activeFormKeys) {
                                try {
                                    // valueOf throws for an unknown key and the catch drops it.
                                    // Keys [A, X] with no form named X therefore yield a list of A
                                    // alone.
                                    activeForms.add(GovernmentForm.valueOf(key));
                                } catch (Exception e) {
                                    // keys without a matching form are skipped
                                }
                            }
                            GovernmentForm.setActiveForms(activeForms);
                        }
                        // Per-form settings win; otherwise the settings of the form's regime apply
                        for (GovernmentForm form : GovernmentForm.values()) {
                            // forms is known to be non-null inside this block; the regime fallback
                            // looks up the form's regime by its enum name.
                            GovernmentsConfig.FormSettings settings = editor.governmentCatalog.forms.get(form.name());
                            if (settings == null) {
                                Map<String, GovernmentsConfig.FormSettings> regimes = editor.governmentCatalog.regimes;
                                if (regimes != null) {
                                    settings = regimes.get(form.regime.name());
                                }
                            }
                            if (settings != null) {
                                // The six numeric limits are always overwritten from the chosen
                                // settings, while the four text fields below change only when the
                                // settings give a non-null value.
                                form.minTaxes = settings.minTaxes;
                                form.maxTaxes = settings.maxTaxes;
                                form.minMilitarySpending = settings.minMilitarySpending;
                                form.maxMilitarySpending = settings.maxMilitarySpending;
                                form.minConscription = settings.minConscription;
                                form.maxConscription = settings.maxConscription;
                                String colorHex = settings.colorHex;
                                if (colorHex != null) {
                                    form.colorHex = colorHex;
                                }
                                String iconName = settings.iconName;
                                if (iconName != null) {
                                    form.iconName = iconName;
                                }
                                String displayName = settings.displayName;
                                if (displayName != null) {
                                    form.displayName = displayName;
                                }
                                String displayNameRU = settings.displayNameRU;
                                if (displayNameRU != null) {
                                    form.displayNameRU = displayNameRU;
                                }
                            }
                        }
                    }
                    // The editor's list is filled from values() only after reset, registration and
                    // overrides have all run.
                    ArrayList<GovernmentForm> formList = editor.governments;
                    formList.clear();
                    for (GovernmentForm form : GovernmentForm.values()) {
                        formList.add(form);
                    }
                    // Layout is computed once the list is filled, and only then is the editor
                    // shown.
                    editor.updateLayout();
                    game.showScreen(editor);
                    return true;
                } else if (this.screen.clonePressed) {
                    this.screen.clonePressed = false;
                    float fx7 = (float) screenX;
                    float fy7 = (float) screenY;
                    if (!EditorSelectScreen.containsPoint(this.screen, fx7, fy7, this.screen.cloneX, this.screen.cloneY, this.screen.cloneWidth, this.screen.cloneHeight)) {
                        return true;
                    }
                    // Cloning uses the same id prompt as create, seeded with the selected scenario
                    // instead of the default one.
                    this.screen.promptNewMapId(this.screen.selectedEntry);
                    return true;
                } else if (this.screen.exportPressed) {
                    this.screen.exportPressed = false;
                    float fx8 = (float) screenX;
                    float fy8 = (float) screenY;
                    if (!EditorSelectScreen.containsPoint(this.screen, fx8, fy8, this.screen.exportX, this.screen.exportY, this.screen.exportWidth, this.screen.exportHeight)) {
                        return true;
                    }
                    ScenarioData s = this.screen.selectedEntry;
                    try {
                        FileHandle dir = ScenarioHost.findScenario(s.folder);
                        FileHandle temp = ScenarioHost.files.local("temp_export.zip");
                        // write(false) truncates any earlier temp_export.zip. The
                        // try-with-resources closes the zip, writing its end record, before
                        // exportFile receives the file.
                        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(temp.write(false)))) {
                            ScenarioHost.addToZip(dir, "", zos);
                        }
                        // The exported file is offered as the scenario id plus .zip, and
                        // ExportResultCallback receives the temp file.
                        this.screen.styles.fileDialogs.exportFile(temp, s.id + ".zip", "application/zip", new ExportResultCallback(temp));
                    } catch (IOException e) {
                        ScenarioHost.log.error("EditorSelectScreen", "Zipping failed", e);
                    }
                    return true;
                } else if (this.screen.deletePressed) {
                    this.screen.deletePressed = false;
                    float fx9 = (float) screenX;
                    float fy9 = (float) screenY;
                    if (!EditorSelectScreen.containsPoint(this.screen, fx9, fy9, this.screen.deleteX, this.screen.deleteY, this.screen.deleteButtonWidth, this.screen.deleteButtonHeight)) {
                        return true;
                    }
                    ScenarioData selected = this.screen.selectedEntry;
                    // Built-in scenarios can only be reverted, not deleted
                    boolean isBuiltIn = false;
                    String id = selected.id;
                    if (id != null) {
                        String[] builtinIds = ScenarioData.BUILTIN_IDS;
                        // Compares the id, ignoring case, against the first 21 entries of
                        // BUILTIN_IDS; a null id skips the check and is treated as a deletable
                        // scenario.
                        for (int i = 0; i < 21; i++) {
                            if (builtinIds[i].equalsIgnoreCase(id)) {
                                isBuiltIn = true;
                                break;
                            }
                        }
                    }
                    FileHandle dir2 = ScenarioHost.resolveScenario(selected.folder);
                    // For a built-in scenario whose folder does not exist, only an informational
                    // dialog with a no-op callback is shown. Otherwise the revert confirmation is
                    // handed MenuOpenCallback with that folder.
                    if (isBuiltIn) {
                        if (!dir2.exists()) {
                            this.screen.confirmDialog.show(LanguageManager.getString("editor_cannot_revert_title"), LanguageManager.getString("editor_cannot_revert_msg"), new EmptyDialogCallback());
                            return true;
                        }
                        this.screen.confirmDialog.show(LanguageManager.getString("editor_revert_title"), LanguageManager.getString("editor_revert_msg"), new MenuOpenCallback(this.screen, dir2));
                        return true;
                    }
                    // Any other scenario gets the delete confirmation, with MenuCloseCallback
                    // holding the folder.
                    this.screen.confirmDialog.show(LanguageManager.getString("editor_delete"), LanguageManager.getString("editor_confirm_delete"), new MenuCloseCallback(this.screen, dir2));
                    return true;
                }
            }
            // Any release that triggered nothing above still ends a list drag.
            if (this.screen.dragging) {
                this.screen.dragging = false;
            }
            return true;
        }
    }
}
