/*
 * Turns mouse and touch events into edits of GovernmentsEditorScreen state, which this listener
 * shares with the screen's own drawing and layout code. touchDown only records what was hit: a
 * toolbar press flag, a slider kind, or a pressed row and slot. touchDragged then moves a slider
 * or scrolls the list. touchUp performs the action only if the release still matches the press.
 * Saving rebuilds the screen's FormCatalog from the edited forms and writes it as JSON into the
 * profile folder.
 */
package app.war;

import app.audio.SoundManager;
import app.core.ScenarioHost;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Json;
import game.country.FormCatalog;
import game.country.GovernmentForm;
import game.country.LanguageManager;
import java.util.ArrayList;
import java.util.HashMap;

// Input for the governments editor: toolbar buttons, row selection, sliders and list scrolling.
public final class GovernmentsInputListener extends InputAdapter {

	/**
	 * Every hover, press, scroll and slider value lives on this screen rather than on the
	 * listener.
	 */
	public final GovernmentsEditorScreen screen;

	public GovernmentsInputListener(GovernmentsEditorScreen outer) {
		super();
		screen = outer;
	}

	@Override
	public final boolean mouseMoved(int screenX, int screenY) {
		// While any overlay layer or the dialog is open, every handler returns true at once,
		// swallowing the event so nothing beneath the overlay reacts.
		if (screen.backgroundLayer.active || screen.foregroundLayer.active || screen.effectsLayer.active || screen.dialog.active) {
			return true;
		}
		// Hover flags are recomputed from scratch on each move, so a button loses its highlight as
		// soon as the pointer leaves its rectangle.
		screen.addHovered = screen.isInside(screenX, screenY, screen.addButtonX,
			screen.addButtonY, screen.addButtonWidth, screen.addButtonHeight);
		screen.restoreHovered = screen.isInside(screenX, screenY, screen.restoreButtonX,
			screen.restoreButtonY, screen.restoreButtonWidth, screen.restoreButtonHeight);
		screen.saveHovered = screen.isInside(screenX, screenY, screen.saveButtonX,
			screen.saveButtonY, screen.saveButtonWidth, screen.saveButtonHeight);
		screen.backHovered = screen.isInside(screenX, screenY, screen.backButtonX,
			screen.backButtonY, screen.backButtonWidth, screen.backButtonHeight);
		// Row and slot hover are cleared before the list bounds check, so moving outside the list
		// leaves nothing highlighted.
		screen.hoveredRow = -1;
		screen.hoveredSlot = -1;
		if (screenX < screen.listX || screenX > screen.listX + screen.listWidth
			|| screenY < screen.listY || screenY > screen.listY + screen.listHeight) {
			return true;
		}
		// getRowAt can give a row past the end, for example empty space below the last entry,
		// which the size check treats as no hover.
		int row = screen.getRowAt(screenY);
		if (row < 0 || row >= screen.governments.size()) {
			return true;
		}
		screen.hoveredRow = row;
		// Slot hit-testing is done only for the selected row.
		if (row == screen.selectedIndex) {
			screen.hoveredSlot = GovernmentsEditorScreen.hitTestButton(screen, screenX, screenY);
		}
		return true;
	}

	@Override
	public final boolean scrolled(float amountX, float amountY) {
		if (screen.backgroundLayer.active || screen.foregroundLayer.active || screen.effectsLayer.active || screen.dialog.active) {
			return true;
		}
		// Each wheel step moves the list 120 pixels: amountY 1 at offset 0 with maxScroll 500
		// gives 120, and results below 0 or above maxScroll are clamped. Velocity is zeroed so no
		// leftover fling keeps moving the list.
		screen.scrollOffset += amountY * 120;
		screen.scrollOffset = MathUtils.clamp(screen.scrollOffset,
			0.0f, screen.maxScroll);
		screen.scrollVelocity = 0.0f;
		return true;
	}

	@Override
	public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (screen.backgroundLayer.active || screen.foregroundLayer.active || screen.effectsLayer.active || screen.dialog.active) {
			return true;
		}
		// Toolbar buttons only set a pressed flag here; touchUp fires the action, and only if the
		// release lands inside the same button.
		if (screen.isInside(screenX, screenY, screen.addButtonX, screen.addButtonY,
			screen.addButtonWidth, screen.addButtonHeight)) {
			screen.addPressed = true;
			return true;
		}
		if (screen.isInside(screenX, screenY, screen.restoreButtonX, screen.restoreButtonY,
			screen.restoreButtonWidth, screen.restoreButtonHeight)) {
			screen.restorePressed = true;
			return true;
		}
		if (screen.isInside(screenX, screenY, screen.saveButtonX, screen.saveButtonY,
			screen.saveButtonWidth, screen.saveButtonHeight)) {
			screen.savePressed = true;
			return true;
		}
		if (screen.isInside(screenX, screenY, screen.backButtonX, screen.backButtonY,
			screen.backButtonWidth, screen.backButtonHeight)) {
			screen.backPressed = true;
			return true;
		}
		if (screenX < screen.listX || screenX > screen.listX + screen.listWidth
			|| screenY < screen.listY || screenY > screen.listY + screen.listHeight) {
			return true;
		}
		int row = screen.getRowAt(screenY);
		// A touch on the list but not on a row starts a scroll drag at once, recording the start y
		// and offset that touchDragged measures from.
		if (row < 0 || row >= screen.governments.size()) {
			screen.isDragging = true;
			screen.touchedRow = screenY;
			screen.dragOffset = screen.scrollOffset;
			screen.scrollVelocity = 0.0f;
			return true;
		}
		// relY is the row's top after scrolling; for example, rowY 400 with scrollOffset 100 gives
		// 300. The slider handles and the header test below are measured from it.
		int rowY = screen.getRowY(row, screen.listY);
		int relY = -((int) screen.scrollOffset) + rowY;
		if (row == screen.selectedIndex) {
			// six slider handles: two columns (min/max) by three rows (taxes, military, conscription)
			if (GovernmentsEditorScreen.isNearHandle(screen, screenX, screenY, screen.listX + UiScale.dp(140), relY + UiScale.dp(66), UiScale.dp(120))) {
				// Kinds 0 to 5 are min taxes, max taxes, min military, max military, min
				// conscription and max conscription, the same order touchDragged uses. unusedInt
				// and unusedFloat keep the touch x and the field value as the drag origin, and
				// that value is read after setSliderFromX runs.
				screen.selectedGovernment = row;
				screen.sliderKind = 0;
				GovernmentsEditorScreen.setSliderFromX(screen, screenX);
				screen.unusedInt = screenX;
				screen.unusedFloat = GovernmentsEditorScreen.getSliderValue(screen, screen.governments.get(row), 0);
				return true;
			}
			if (GovernmentsEditorScreen.isNearHandle(screen, screenX, screenY, screen.listX + UiScale.dp(370), relY + UiScale.dp(66), UiScale.dp(120))) {
				screen.selectedGovernment = row;
				screen.sliderKind = 1;
				GovernmentsEditorScreen.setSliderFromX(screen, screenX);
				screen.unusedInt = screenX;
				screen.unusedFloat = GovernmentsEditorScreen.getSliderValue(screen, screen.governments.get(row), 1);
				return true;
			}
			if (GovernmentsEditorScreen.isNearHandle(screen, screenX, screenY, screen.listX + UiScale.dp(140), relY + UiScale.dp(102), UiScale.dp(120))) {
				screen.selectedGovernment = row;
				screen.sliderKind = 2;
				GovernmentsEditorScreen.setSliderFromX(screen, screenX);
				screen.unusedInt = screenX;
				screen.unusedFloat = GovernmentsEditorScreen.getSliderValue(screen, screen.governments.get(row), 2);
				return true;
			}
			if (GovernmentsEditorScreen.isNearHandle(screen, screenX, screenY, screen.listX + UiScale.dp(370), relY + UiScale.dp(102), UiScale.dp(120))) {
				screen.selectedGovernment = row;
				screen.sliderKind = 3;
				GovernmentsEditorScreen.setSliderFromX(screen, screenX);
				screen.unusedInt = screenX;
				screen.unusedFloat = GovernmentsEditorScreen.getSliderValue(screen, screen.governments.get(row), 3);
				return true;
			}
			if (GovernmentsEditorScreen.isNearHandle(screen, screenX, screenY, screen.listX + UiScale.dp(140), relY + UiScale.dp(138), UiScale.dp(120))) {
				screen.selectedGovernment = row;
				screen.sliderKind = 4;
				GovernmentsEditorScreen.setSliderFromX(screen, screenX);
				screen.unusedInt = screenX;
				screen.unusedFloat = GovernmentsEditorScreen.getSliderValue(screen, screen.governments.get(row), 4);
				return true;
			}
			if (GovernmentsEditorScreen.isNearHandle(screen, screenX, screenY, screen.listX + UiScale.dp(370), relY + UiScale.dp(138), UiScale.dp(120))) {
				screen.selectedGovernment = row;
				screen.sliderKind = 5;
				GovernmentsEditorScreen.setSliderFromX(screen, screenX);
				screen.unusedInt = screenX;
				screen.unusedFloat = GovernmentsEditorScreen.getSliderValue(screen, screen.governments.get(row), 5);
				return true;
			}
		}
		// pressedSlot is a slot from hitTestButton, or -2 for the row header (any tap on an
		// unselected row, or the top rowHeight pixels of the selected one), or -1 elsewhere in the
		// selected row. With relY 300 and rowHeight 80, y 350 gives -2 and y 420 gives -1.
		int slot = GovernmentsEditorScreen.hitTestButton(screen, screenX, screenY);
		screen.pressedRow = row;
		if (slot != -1) {
			screen.pressedSlot = slot;
		} else if (row != screen.selectedIndex || screenY - relY < screen.rowHeight) {
			screen.pressedSlot = -2;
		} else {
			screen.pressedSlot = -1;
		}
		screen.touchedRow = screenY;
		// isDragging stays false; touchDragged turns this press into a scroll only after the
		// finger moves more than dp(10) vertically.
		screen.isDragging = false;
		return true;
	}

	@Override
	public final boolean touchDragged(int screenX, int screenY, int pointer) {
		if (screen.backgroundLayer.active || screen.foregroundLayer.active || screen.effectsLayer.active || screen.dialog.active) {
			return true;
		}
		// A slider drag takes priority over scrolling and consumes the event; the index is checked
		// against the list size before the form is read.
		if (screen.selectedGovernment != -1) {
			if (screen.selectedGovernment >= 0 && screen.selectedGovernment < screen.governments.size()) {
				GovernmentForm form = screen.governments.get(screen.selectedGovernment);
				int sw = UiScale.dp(120);
				// Half the pointer travel, measured in percent of a dp(120) slider, is added to
				// the origin. With dp(120) at 120 px, a 60 px move right gives a delta of 50, so
				// the value rises by 25. The result is clamped to 0..100 and rounded to a whole
				// number.
				float delta = (float) (screenX - screen.unusedInt) / sw * 100;
				float newVal = Math.max(0.0f, Math.min(100.0f, screen.unusedFloat + delta * 0.5f));
				newVal = Math.round(newVal);
				int i0 = screen.sliderKind;
				// Each min/max pair keeps min <= max: pushing a minimum above its maximum drags
				// the maximum along, and pulling a maximum below its minimum drags the minimum
				// down.
				if (i0 == 0) {
					form.minTaxes = newVal;
					if (form.minTaxes > form.maxTaxes) {
						form.maxTaxes = newVal;
					}
				} else if (i0 == 1) {
					form.maxTaxes = newVal;
					if (form.minTaxes > form.maxTaxes) {
						form.minTaxes = newVal;
					}
				} else if (i0 == 2) {
					form.minMilitarySpending = newVal;
					if (form.minMilitarySpending > form.maxMilitarySpending) {
						form.maxMilitarySpending = newVal;
					}
				} else if (i0 == 3) {
					form.maxMilitarySpending = newVal;
					if (form.minMilitarySpending > form.maxMilitarySpending) {
						form.minMilitarySpending = newVal;
					}
				} else if (i0 == 4) {
					form.minConscription = newVal;
					if (form.minConscription > form.maxConscription) {
						form.maxConscription = newVal;
					}
				} else if (i0 == 5) {
					form.maxConscription = newVal;
					if (form.minConscription > form.maxConscription) {
						form.minConscription = newVal;
					}
				}
			}
			return true;
		}
		// The offset follows the y distance since the drag began, clamped to 0..maxScroll; nothing
		// scrolls while maxScroll is 0 or less.
		if (screen.isDragging && screen.maxScroll > 0) {
			float delta = screen.touchedRow - screenY;
			screen.scrollOffset = screen.dragOffset + delta;
			screen.scrollOffset = Math.max(0.0f,
				Math.min(screen.maxScroll, screen.scrollOffset));
			// Moving more than dp(10) from the start cancels any pending row press, so the release
			// will not count as a tap.
			if (Math.abs(screenY - screen.touchedRow) > UiScale.dp(10)) {
				screen.pressedRow = -1;
				screen.pressedSlot = -1;
			}
			return true;
		}
		// A row press that moves past dp(10) becomes a scroll drag, re-anchored at the current y
		// and offset so the list does not jump by the distance already moved.
		if (screen.pressedRow != -1) {
			if (Math.abs(screenY - screen.touchedRow) > UiScale.dp(10)) {
				screen.isDragging = true;
				screen.touchedRow = screenY;
				screen.dragOffset = screen.scrollOffset;
				screen.scrollVelocity = 0.0f;
				screen.pressedRow = -1;
				screen.pressedSlot = -1;
			}
		}
		// Returning false when nothing was dragged leaves the event to any other input processor.
		return false;
	}

	@Override
	public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (screen.backgroundLayer.active || screen.foregroundLayer.active || screen.effectsLayer.active || screen.dialog.active) {
			return true;
		}
		// Any release ends a slider drag, whether or not it started on a slider.
		screen.selectedGovernment = -1;
		screen.sliderKind = -1;
		// Each toolbar flag is cleared before the bounds test, so a press released outside its
		// button is dropped quietly and the row handling below is skipped.
		if (screen.addPressed) {
			screen.addPressed = false;
			if (screen.isInside(screenX, screenY, screen.addButtonX, screen.addButtonY,
				screen.addButtonWidth, screen.addButtonHeight)) {
				SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
				String title = LanguageManager.getString("governmentseditorscreen_titleid");
				screen.backgroundLayer.show(title, "", "UPPERCASE_ONLY",
					new GovernmentNameInputListener(screen));
			}
			return true;
		}
		if (screen.restorePressed) {
			screen.restorePressed = false;
			if (screen.isInside(screenX, screenY, screen.restoreButtonX, screen.restoreButtonY,
				screen.restoreButtonWidth, screen.restoreButtonHeight)) {
				SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
				String title = LanguageManager.getString("governmentseditorscreen_restore_title");
				String body = LanguageManager.getString("governmentseditorscreen_restore_msg");
				screen.foregroundLayer.show(title, body, new GovernmentsConfigResetAction(screen));
			}
			return true;
		}
		if (screen.savePressed) {
			screen.savePressed = false;
			if (screen.isInside(screenX, screenY, screen.saveButtonX, screen.saveButtonY,
				screen.saveButtonWidth, screen.saveButtonHeight)) {
				SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
				try {
					// The path is profile.folder and the file name joined with no separator added
					// between them.
					FileHandle outFile = ScenarioHost.resolveScenario(
						screen.profile.folder + "governments_config.json");
					FormCatalog config = screen.governmentCatalog;
					// Both collections are created if null and then emptied, so the saved catalog
					// holds only the forms in the current list.
					if (config.forms == null) {
						config.forms = new HashMap<String, FormCatalog.FormSettings>();
					}
					screen.governmentCatalog.forms.clear();
					if (config.activeFormKeys == null) {
						config.activeFormKeys = new ArrayList<String>();
					}
					screen.governmentCatalog.activeFormKeys.clear();
					for (GovernmentForm form : screen.governments) {
						FormCatalog.FormSettings settings = new FormCatalog.FormSettings();
						settings.minTaxes = form.minTaxes;
						settings.maxTaxes = form.maxTaxes;
						settings.minMilitarySpending = form.minMilitarySpending;
						settings.maxMilitarySpending = form.maxMilitarySpending;
						settings.minConscription = form.minConscription;
						settings.maxConscription = form.maxConscription;
						settings.displayName = form.displayName;
						settings.displayNameRU = form.displayNameRU;
						settings.regime = form.regime.name();
						settings.colorHex = form.colorHex;
						settings.iconName = form.iconName;
						// Entries are keyed by form.name(), and names are appended to
						// activeFormKeys in list order, so the saved key order follows the
						// editor's row order.
						config.forms.put(form.name(), settings);
						config.activeFormKeys.add(form.name());
					}
					Json json = new Json();
					GovernmentForm.registerSerializer(json);
					// Passing false to writeString overwrites any existing file instead of
					// appending to it.
					outFile.writeString(json.toJson(config), false, "UTF-8");
					ScenarioHost.log.log("GovernmentsEditorScreen",
						"Saved governments config successfully to: " + outFile.path());
				} catch (Exception e) {
					// A failed save is only logged; goBack below still runs because it sits after
					// the try/catch.
					ScenarioHost.log.error("GovernmentsEditorScreen", "Save failed", e);
				}
				screen.gameState.goBack();
			}
			return true;
		}
		if (screen.backPressed) {
			screen.backPressed = false;
			if (screen.isInside(screenX, screenY, screen.backButtonX, screen.backButtonY,
				screen.backButtonWidth, screen.backButtonHeight)) {
				SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
				screen.gameState.goBack();
			}
			return true;
		}
		// A row press counts as a tap only when the release is within dp(10) of the touch-down y.
		if (screen.pressedRow != -1) {
			if (Math.abs(screenY - screen.touchedRow) < UiScale.dp(10)) {
				if (screen.pressedSlot == -2) {
					SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
					// Tapping the selected row's header deselects it, while tapping any other
					// header selects that row; updateLayout then recomputes the layout for the new
					// selection.
					screen.selectedIndex = screen.selectedIndex == screen.pressedRow
						? -1 : screen.pressedRow;
					screen.updateLayout();
				} else if (screen.pressedSlot >= 0) {
					GovernmentForm form = screen.governments.get(screen.pressedRow);
					int slot = screen.pressedSlot;
					SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
					// Slot 6 resets all six range fields to the form's stored defaults. Slots 9, 7
					// and 8 open the delete, colour and icon prompts, and any other slot opens an
					// input prefilled with a field value.
					if (slot == 6) {
						form.minTaxes = form.defaultMinTaxes;
						form.maxTaxes = form.defaultMaxTaxes;
						form.minMilitarySpending = form.defaultMinMilitarySpending;
						form.maxMilitarySpending = form.defaultMaxMilitarySpending;
						form.minConscription = form.defaultMinConscription;
						form.maxConscription = form.defaultMaxConscription;
					} else if (slot == 9) {
						String title = LanguageManager.getString("governmentseditorscreen_delete_title");
						String body = LanguageManager.formatString(
							"governmentseditorscreen_delete_msg", form.getLocalizedName());
						// The form is removed only through RemoveFormAction once the confirm layer
						// accepts, not here.
						screen.foregroundLayer.show(title, body,
							new RemoveFormAction(screen, form));
					} else if (slot == 7) {
						String title = LanguageManager.getString("governmentseditorscreen_color_title");
						String hex = form.colorHex;
						if (hex == null) {
							// With no stored colorHex, the prefill is '#' plus the first six
							// characters of the form colour's string form.
							hex = "#" + form.getFormColor().toString().substring(0, 6);
						}
						screen.effectsLayer.show(title, hex, new FormColorListener(form));
					} else if (slot == 8) {
						String title = LanguageManager.getString("governmentseditorscreen_icon_title");
						String current = form.iconName != null ? form.iconName : "";
						screen.backgroundLayer.show(title, current,
							"icon_gold, ic_menu_train, etc.", new IconNameListener(form));
					} else {
						// Slots 0 to 5 follow the same field order as sliderKind; any other slot
						// falls through to an empty label and value.
						String label;
						String defVal;
						String formattedName = form.getLocalizedName();
						if (slot == 0) {
							label = LanguageManager.formatString("editor_gov_dialog_tax_min", formattedName);
							defVal = String.valueOf(form.minTaxes);
						} else if (slot == 1) {
							label = LanguageManager.formatString("editor_gov_dialog_tax_max", formattedName);
							defVal = String.valueOf(form.maxTaxes);
						} else if (slot == 2) {
							label = LanguageManager.formatString("editor_gov_dialog_mil_min", formattedName);
							defVal = String.valueOf(form.minMilitarySpending);
						} else if (slot == 3) {
							label = LanguageManager.formatString("editor_gov_dialog_mil_max", formattedName);
							defVal = String.valueOf(form.maxMilitarySpending);
						} else if (slot == 4) {
							label = LanguageManager.formatString("editor_gov_dialog_con_min", formattedName);
							defVal = String.valueOf(form.minConscription);
						} else if (slot == 5) {
							label = LanguageManager.formatString("editor_gov_dialog_con_max", formattedName);
							defVal = String.valueOf(form.maxConscription);
						} else {
							label = "";
							defVal = "";
						}
						String hint = LanguageManager.getString("editor_gov_dialog_pct_hint");
						screen.backgroundLayer.show(label, defVal, hint,
							new RangeInputListener(slot, form));
					}
				}
			}
			// Press and drag state is cleared after every row release, tap or not, so the next
			// touch starts clean.
			screen.pressedRow = -1;
			screen.pressedSlot = -1;
			screen.isDragging = false;
			return true;
		}
		// A scroll drag that began off the rows ends here with its state cleared.
		if (screen.isDragging) {
			screen.isDragging = false;
			screen.pressedRow = -1;
			screen.pressedSlot = -1;
		}
		return true;
	}

}
