/*
 * Routes mouse and touch input for the upgrades editor to one shared UpgradesEditorScreen. All
 * hover, press, scroll and selection state lives on that screen, so the handler keeps only a
 * reference to it. Each event first checks the open overlays in a fixed priority order: text
 * dialog, confirm dialog, selection list, resource picker, category picker, resource editor,
 * resource list and country list. Only then does it reach the main upgrades list or the technology
 * graph. touchDown only records press flags and drag start points, and touchUp acts only when the
 * release still falls on the pressed control. A drag of more than ten dp turns a press into a
 * scroll.
 */
package app.war;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import app.audio.SoundManager;
import app.audio.SoundManager.SoundType;
import app.colorpicker.ConfirmDialog;
import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;
import app.util.MathUtil;
import app.util.LayoutUtil;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.TechTree;
import game.country.TechTree.ResourceCost;
import game.country.TechTree.Upgrade;
import game.country.Technology;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.badlogic.gdx.InputAdapter;

/**
 * Input handler for {@link UpgradesEditorScreen}.
 */
public final class UpgradesEditorInputHandler extends InputAdapter {

    /**
     * The screen whose public fields this handler reads and writes directly. Its layout pass must
     * have filled in the button and panel rectangles before these hit tests mean anything.
     */
    private final UpgradesEditorScreen screen;

    /**
     * Only stores the screen. The handler becomes active once the caller registers it as an input
     * processor.
     */
    public UpgradesEditorInputHandler(UpgradesEditorScreen screen) {
        this.screen = screen;
    }

    /**
     * Updates hover flags for whichever layer is on top. It returns after the first open overlay,
     * so controls hidden beneath a dialog never show hover. It returns true on every path.
     */
    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        UpgradesEditorScreen self = screen;
        // An open text-input dialog or confirm dialog consumes the event. Hover state behind it
        // stays frozen at its last value and is not cleared.
        if (self.dialogs.active) return true;
        if (self.confirmDialogs.active) return true;
        // In the selection list, selectedItem follows the pointer row, so the highlighted entry is
        // the one under the mouse rather than a stored choice.
        if (self.selectionDialogOpen) {
            float x = screenX;
            float y = screenY;
            self.hoverPrimary = UpgradesEditorScreen.isPointInRect(x, y, self.okBtnX, self.okBtnY, self.okBtnW, self.okBtnH);
            self.hoverCancel = UpgradesEditorScreen.isPointInRect(x, y, self.selectionCancelX, self.selectionCancelY, self.selectionCancelW, self.selectionCancelH);
            self.selectedItem = UpgradesEditorScreen.listIndexAt(self, screenY);
            return true;
        }
        if (self.resourcePickerOpen) {
            self.hoveredResourceOption = UpgradesEditorScreen.resourceIndexAt(self, screenY);
            self.hoverPickerClose = UpgradesEditorScreen.isPointInRect(screenX, screenY, self.pickerCloseX, self.pickerCloseY, self.pickerCloseW, self.pickerCloseH);
            return true;
        }
        if (self.categoryPickerOpen) {
            // Hover row is derived from the list top in fixed dp(36) steps. For example, if dp(36)
            // is 36, a pointer 80 pixels below categoryListY gives 80 / 36 = 2, the third
            // category. Anything above the list or past the last category leaves -1.
            int row = -1;
            int relY = screenY - self.categoryListY;
            if (relY >= 0) {
                // The same arithmetic appears in touchDown. Both must use the row height the
                // picker is drawn with, or hover and press would point at different categories.
                int idx = relY / ScreenMetrics.dp(36);
                if (idx >= 0 && idx < UpgradesEditorScreen.CATEGORIES.length) row = idx;
            }
            self.hoveredCategory = row;
            self.hoverCategoryClose = UpgradesEditorScreen.isPointInRect(screenX, screenY, self.categoryCloseX, self.categoryCloseY, self.categoryCloseW, self.categoryCloseH);
            return true;
        }
        if (self.resourceEditorOpen) {
            float x = screenX;
            float y = screenY;
            self.hoverResourceName = UpgradesEditorScreen.isPointInRect(x, y, self.resourceNameX, self.resourceNameY, self.resourceNameW, self.resourceNameH);
            self.hoverAmount = UpgradesEditorScreen.isPointInRect(x, y, self.resourceAmountX, self.resourceAmountY, self.resourceAmountW, self.resourceAmountH);
            // Only resource mode 0 has the scale and use-level toggle rows. In other modes both
            // hover flags are forced false, so stale highlights from a previous mode cannot
            // remain.
            if (self.resourceMode == 0) {
                self.hoverScaleToggle = UpgradesEditorScreen.isPointInRect(x, y, self.scaleRowX, self.scaleRowY, self.scaleRowW, self.scaleRowH);
                self.hoverUseToggle = UpgradesEditorScreen.isPointInRect(x, y, self.useRowX, self.useRowY, self.useRowW, self.useRowH);
            } else {
                self.hoverScaleToggle = false;
                self.hoverUseToggle = false;
            }
            self.hoverResSave = UpgradesEditorScreen.isPointInRect(x, y, self.resSaveX, self.resSaveY, self.resSaveW, self.resSaveH);
            self.hoverResCancel = UpgradesEditorScreen.isPointInRect(x, y, self.resCancelX, self.resCancelY, self.resCancelW, self.resCancelH);
            return true;
        }
        if (self.resourceListOpen) {
            // Both a row and a button column are tracked. touchUp acts only when a column was
            // pressed, so hovering a row without a column has no action.
            self.hoveredResourceRow = self.resourceRowAt(screenY);
            self.hoveredResourceCol = UpgradesEditorScreen.hitTestResourceButtons(self, screenX, screenY);
            float x = screenX;
            float y = screenY;
            self.hoverCloseBtn = UpgradesEditorScreen.isPointInRect(x, y, self.closeBtnX, self.closeBtnY, self.closeBtnW, self.closeBtnH);
            self.hoverAddBtn = UpgradesEditorScreen.isPointInRect(x, y, self.addBtnX, self.addBtnY, self.addBtnW, self.addBtnH);
            return true;
        }
        if (self.countryDialogOpen) {
            self.hoveredCountryRow = UpgradesEditorScreen.countryIndexAt(self, screenY);
            self.hoverCountryClose = UpgradesEditorScreen.isPointInRect(screenX, screenY, self.countryCloseX, self.countryCloseY, self.countryCloseW, self.countryCloseH);
            return true;
        }
        // Main view: the header buttons are tested first, then the mode-specific area below them.
        float x = screenX;
        float y = screenY;
        self.hoverSelectCountry = UpgradesEditorScreen.isPointInRect(x, y, self.selectCountryX, self.selectCountryY, self.selectCountryW, self.selectCountryH);
        // The use-common button only exists while a country is targeted. With targetCountry null
        // it can never show hover.
        self.hoverUseCommon = self.targetCountry != null && UpgradesEditorScreen.isPointInRect(x, y, self.useCommonX, self.useCommonY, self.useCommonW, self.useCommonH);
        self.hoverRevert = UpgradesEditorScreen.isPointInRect(x, y, self.revertX, self.revertY, self.revertW, self.revertH);
        self.hoverTabUpgrades = UpgradesEditorScreen.isPointInRect(x, y, self.tabUpgradesX, self.tabUpgradesY, self.tabUpgradesW, self.tabUpgradesH);
        self.hoverTabTech = UpgradesEditorScreen.isPointInRect(x, y, self.tabTechX, self.tabTechY, self.tabTechW, self.tabTechH);
        if (self.viewMode == 0) {
            self.hoverAddUpgrade = UpgradesEditorScreen.isPointInRect(x, y, self.addUpgradeX, self.addUpgradeY, self.addUpgradeW, self.addUpgradeH);
            self.hoverAddResource = UpgradesEditorScreen.isPointInRect(x, y, self.addResourceX, self.addResourceY, self.addResourceW, self.addResourceH);
        } else {
            // Adding technologies is only offered in the common configuration, so this hover needs
            // a null targetCountry.
            self.hoverAddTech = self.targetCountry == null && UpgradesEditorScreen.isPointInRect(x, y, self.addTechX, self.addTechY, self.addTechW, self.addTechH);
        }
        self.hoverSave = UpgradesEditorScreen.isPointInRect(x, y, self.saveX, self.saveY, self.saveW, self.saveH);
        self.hoverBack = UpgradesEditorScreen.isPointInRect(x, y, self.backX, self.backY, self.backW, self.backH);
        // Reset before the panel test so that leaving the list panel clears any previous row
        // highlight.
        self.hoveredRow = -1;
        self.hoveredColumn = -1;
        if (self.viewMode == 0) {
            // The bounds are inclusive on both edges. A pointer exactly at leftPanelX + leftPanelW
            // still counts as inside.
            if (screenX < self.leftPanelX || screenX > self.leftPanelX + self.leftPanelW) return true;
            if (screenY < self.leftPanelY || screenY > self.leftPanelY + self.leftPanelH) return true;
            int row = self.upgradeIndexAt(screenY);
            // upgradeIndexAt can return rows past the end of upgradeNames, for example in the
            // empty space below the last upgrade. Those are rejected here so hoveredRow stays -1.
            if (row < 0 || row >= self.upgradeNames.size()) return true;
            self.hoveredRow = row;
            // Only the selected row exposes its per-upgrade buttons, so the column hit test runs
            // only there.
            if (row == self.selectedUpgradeRow) {
                self.hoveredColumn = UpgradesEditorScreen.hitTestUpgradeButtons(self, screenX, screenY);
            }
        } else {
            self.hoveredDetailButton = UpgradesEditorScreen.hitTestDetailButtons(self, screenX, screenY);
        }
        return true;
    }

    /**
     * Wheel scrolling goes to the topmost scrollable layer. Category picker and resource editor
     * swallow the wheel without scrolling. Each clamp keeps the offset in the range 0 to its max.
     */
    @Override
    public boolean scrolled(float amountX, float amountY) {
        UpgradesEditorScreen self = screen;
        if (self.dialogs.active) return true;
        if (self.confirmDialogs.active) return true;
        if (self.selectionDialogOpen) {
            // This list steps by dp(30) per wheel unit, while the picker, resource list and
            // country list below step by a fixed 30 pixels.
            self.itemScroll += amountY * ScreenMetrics.dp(30);
            self.itemScroll = Math.max(0f, Math.min(self.itemScrollMax, self.itemScroll));
            return true;
        }
        if (self.resourcePickerOpen) {
            // A zero max means the content fits, so the wheel is ignored rather than clamping a
            // value that is already 0.
            if (self.resourcePickerScrollMax > 0f) {
                self.resourcePickerScroll = Math.max(0f, Math.min(self.resourcePickerScrollMax,
                        amountY * 30f + self.resourcePickerScroll));
            }
            return true;
        }
        if (self.categoryPickerOpen) return true;
        if (self.resourceEditorOpen) return true;
        if (self.resourceListOpen) {
            if (self.resourceListScrollMax > 0f) {
                self.resourceListScroll = Math.max(0f, Math.min(self.resourceListScrollMax,
                        amountY * 30f + self.resourceListScroll));
            }
            return true;
        }
        if (self.countryDialogOpen) {
            if (self.countryScrollMax > 0f) {
                self.countryScroll = Math.max(0f, Math.min(self.countryScrollMax,
                        amountY * 30f + self.countryScroll));
            }
            return true;
        }
        if (self.viewMode == 1) {
            // The wheel event carries no position, so the pointer is read from ScenarioHost.input
            // and divided by the ratio of real to logical screen size. For example, with a
            // 1920-pixel window and a screenWidth of 960, sx is 2, and a pointer at x 800 maps to
            // logical x 400.
            float sx = (float) ScenarioHost.graphics.getWidth() / ScreenMetrics.screenWidth;
            float sy = (float) ScenarioHost.graphics.getHeight() / ScreenMetrics.screenHeight;
            int tx = (int) (ScenarioHost.input.getX() / sx);
            int ty = (int) (ScenarioHost.input.getY() / sy);
            // Over the open detail panel the wheel scrolls the detail text. The panel is tested
            // before the graph, so zoom never applies under the panel.
            if (self.selectedTech != null
                    && tx >= self.detailX && tx <= self.detailX + self.detailWidth
                    && ty >= self.detailY && ty <= self.detailY + self.detailHeight) {
                if (self.techScrollMax > 0f) {
                    self.techScroll = Math.max(0f, Math.min(self.techScrollMax, amountY * 30f + self.techScroll));
                }
                return true;
            }
            if (tx >= self.graphX && tx <= self.graphX + self.graphWidth
                    && ty >= self.graphY && ty <= self.graphY + self.graphHeight) {
                float zoom = self.treeZoom;
                // Zoom changes by 8 percent of the current zoom per wheel unit, clamped to 0.3 to
                // 3.0. For example, zoom 1.0 with amountY 1 gives 0.92, and amountY -1 gives 1.08.
                // At a clamp limit nextZoom equals zoom, and the offsets are left untouched.
                float nextZoom = Math.max(0.3f, Math.min(3.0f, zoom - 0.08f * zoom * amountY));
                if (nextZoom != zoom) {
                    float centerX = self.graphWidth / 2f + self.graphX;
                    float centerY = self.graphHeight / 2f + self.graphY;
                    float mouseRelX = tx - centerX;
                    float mouseRelY = ty - centerY;
                    // Keep the point under the cursor fixed while zooming.
                    float ratio = nextZoom / zoom;
                    // Worked example: the pointer is 100 to the right of the graph centre,
                    // treeOffsetX is 0, and ratio is 0.92. The new offset is 100 - (100 - 0) *
                    // 0.92 = 8, which pulls the tree toward the cursor as it shrinks.
                    self.treeOffsetX = mouseRelX - (mouseRelX - self.treeOffsetX) * ratio;
                    self.treeOffsetY = mouseRelY - (mouseRelY - self.treeOffsetY) * ratio;
                    self.treeZoom = nextZoom;
                }
            }
            return true;
        }
        // The main upgrades list scrolls 120 pixels per wheel unit and clamps to scrollMax.
        // Clearing scrollVelocity stops any fling momentum, so the wheel result is not overridden.
        self.scrollOffset = MathUtils.clamp(self.scrollOffset + amountY * 120f, 0f, self.scrollMax);
        self.scrollVelocity = 0f;
        return true;
    }

    /**
     * Records which control was pressed and where drags start. No action runs here: touchUp checks
     * that the release lands on the same control before it acts. It returns true on every path.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        UpgradesEditorScreen self = screen;
        if (self.dialogs.active) return true;
        if (self.confirmDialogs.active) return true;
        // The OK and Cancel buttons take priority over the list. A press inside the list remembers
        // the entry index so touchUp can toggle it only if the release lands on the same entry.
        if (self.selectionDialogOpen) {
            float x = screenX;
            float y = screenY;
            if (UpgradesEditorScreen.isPointInRect(x, y, self.okBtnX, self.okBtnY, self.okBtnW, self.okBtnH)) {
                self.pressPrimary = true;
                return true;
            }
            if (UpgradesEditorScreen.isPointInRect(x, y, self.selectionCancelX, self.selectionCancelY, self.selectionCancelW, self.selectionCancelH)) {
                self.pressCancel = true;
                return true;
            }
            if (screenX >= self.listX && screenX <= self.listX + self.listWidth
                    && screenY >= self.listY && screenY <= self.listY + self.listHeight) {
                self.itemPressed = true;
                self.pressedItem = UpgradesEditorScreen.listIndexAt(self, screenY);
            }
            return true;
        }
        // A press in the picker both starts a possible drag scroll and remembers the option under
        // it. touchDragged clears the option once the finger moves more than ten dp.
        if (self.resourcePickerOpen) {
            if (UpgradesEditorScreen.isPointInRect(screenX, screenY, self.pickerCloseX, self.pickerCloseY, self.pickerCloseW, self.pickerCloseH)) {
                self.pressPickerClose = true;
                return true;
            }
            if (screenX >= self.resourcePickerX && screenX <= self.resourcePickerX + self.resourcePickerW
                    && screenY >= self.resourcePickerY && screenY <= self.resourcePickerY + self.resourcePickerH) {
                self.resourcePickerDragging = true;
                self.resourcePickerDragStartY = screenY;
                self.resourcePickerScrollStart = self.resourcePickerScroll;
                self.pressedResourceOption = UpgradesEditorScreen.resourceIndexAt(self, screenY);
            }
            return true;
        }
        if (self.categoryPickerOpen) {
            if (UpgradesEditorScreen.isPointInRect(screenX, screenY, self.categoryCloseX, self.categoryCloseY, self.categoryCloseW, self.categoryCloseH)) {
                self.pressCategoryClose = true;
                return true;
            }
            // Presses outside the category list are consumed without effect, so nothing behind the
            // picker reacts.
            if (screenX < self.categoryListX || screenX > self.categoryListX + self.categoryListW) return true;
            if (screenY < self.categoryListY || screenY > self.categoryListY + self.categoryListH) return true;
            int row = -1;
            int relY = screenY - self.categoryListY;
            if (relY >= 0) {
                int idx = relY / ScreenMetrics.dp(36);
                if (idx >= 0 && idx < UpgradesEditorScreen.CATEGORIES.length) row = idx;
            }
            self.pressedCategory = row;
            return true;
        }
        // Controls are tested in order: name, amount, the two mode-0 toggles, save, cancel. Only
        // the first matching rectangle records a press.
        if (self.resourceEditorOpen) {
            float x = screenX;
            float y = screenY;
            if (UpgradesEditorScreen.isPointInRect(x, y, self.resourceNameX, self.resourceNameY, self.resourceNameW, self.resourceNameH)) {
                self.pressResourceName = true;
                return true;
            }
            if (UpgradesEditorScreen.isPointInRect(x, y, self.resourceAmountX, self.resourceAmountY, self.resourceAmountW, self.resourceAmountH)) {
                self.pressAmount = true;
                return true;
            }
            // The toggle rows exist only in resource mode 0, matching the hover logic in
            // mouseMoved.
            if (self.resourceMode == 0) {
                if (UpgradesEditorScreen.isPointInRect(x, y, self.scaleRowX, self.scaleRowY, self.scaleRowW, self.scaleRowH)) {
                    self.pressScaleToggle = true;
                    return true;
                }
                if (UpgradesEditorScreen.isPointInRect(x, y, self.useRowX, self.useRowY, self.useRowW, self.useRowH)) {
                    self.pressUseToggle = true;
                    return true;
                }
            }
            if (UpgradesEditorScreen.isPointInRect(x, y, self.resSaveX, self.resSaveY, self.resSaveW, self.resSaveH)) {
                self.pressResSave = true;
                return true;
            }
            if (UpgradesEditorScreen.isPointInRect(x, y, self.resCancelX, self.resCancelY, self.resCancelW, self.resCancelH)) {
                self.pressResCancel = true;
            }
            return true;
        }
        if (self.resourceListOpen) {
            float x = screenX;
            float y = screenY;
            if (UpgradesEditorScreen.isPointInRect(x, y, self.closeBtnX, self.closeBtnY, self.closeBtnW, self.closeBtnH)) {
                self.pressCloseBtn = true;
                return true;
            }
            if (UpgradesEditorScreen.isPointInRect(x, y, self.addBtnX, self.addBtnY, self.addBtnW, self.addBtnH)) {
                self.pressAddBtn = true;
                return true;
            }
            // As with the picker, a press inside the list records both a drag start and the row
            // and column under it. A later drag can turn the tap into a scroll.
            if (screenX >= self.resourceListX && screenX <= self.resourceListX + self.resourceListW
                    && screenY >= self.resourceListY && screenY <= self.resourceListY + self.resourceListH) {
                self.resourceListDragging = true;
                self.resourceListDragStartY = screenY;
                self.resourceListScrollStart = self.resourceListScroll;
                self.pressedResourceRow = self.resourceRowAt(screenY);
                self.pressedResourceCol = UpgradesEditorScreen.hitTestResourceButtons(self, screenX, screenY);
            }
            return true;
        }
        if (self.countryDialogOpen) {
            if (UpgradesEditorScreen.isPointInRect(screenX, screenY, self.countryCloseX, self.countryCloseY, self.countryCloseW, self.countryCloseH)) {
                self.pressCountryClose = true;
                return true;
            }
            if (screenX < self.countryListX || screenX > self.countryListX + self.countryListW) return true;
            if (screenY < self.countryListY || screenY > self.countryListY + self.countryListH) return true;
            // The scroll position at press time is saved so that touchDragged can compute the new
            // scroll from the total finger travel rather than per-event deltas.
            self.countryDragging = true;
            self.countryDragStartY = screenY;
            self.countryScrollStart = self.countryScroll;
            self.pressedCountryRow = UpgradesEditorScreen.countryIndexAt(self, screenY);
            return true;
        }
        // Main header buttons, in priority order. Each records its own press flag and returns, so
        // one tap never triggers two buttons.
        float x = screenX;
        float y = screenY;
        if (UpgradesEditorScreen.isPointInRect(x, y, self.selectCountryX, self.selectCountryY, self.selectCountryW, self.selectCountryH)) {
            self.pressSelectCountry = true;
            return true;
        }
        // The targetCountry guard matches mouseMoved, so the hidden use-common button cannot be
        // pressed in the common configuration.
        if (self.targetCountry != null && UpgradesEditorScreen.isPointInRect(x, y, self.useCommonX, self.useCommonY, self.useCommonW, self.useCommonH)) {
            self.pressUseCommon = true;
            return true;
        }
        if (UpgradesEditorScreen.isPointInRect(x, y, self.revertX, self.revertY, self.revertW, self.revertH)) {
            self.pressRevert = true;
            return true;
        }
        if (UpgradesEditorScreen.isPointInRect(x, y, self.tabUpgradesX, self.tabUpgradesY, self.tabUpgradesW, self.tabUpgradesH)) {
            self.pressTabUpgrades = true;
            return true;
        }
        if (UpgradesEditorScreen.isPointInRect(x, y, self.tabTechX, self.tabTechY, self.tabTechW, self.tabTechH)) {
            self.pressTabTech = true;
            return true;
        }
        if (self.viewMode == 0) {
            if (UpgradesEditorScreen.isPointInRect(x, y, self.addUpgradeX, self.addUpgradeY, self.addUpgradeW, self.addUpgradeH)) {
                self.pressAddUpgrade = true;
                return true;
            }
            if (UpgradesEditorScreen.isPointInRect(x, y, self.addResourceX, self.addResourceY, self.addResourceW, self.addResourceH)) {
                self.pressAddResource = true;
                return true;
            }
        } else if (self.targetCountry == null && UpgradesEditorScreen.isPointInRect(x, y, self.addTechX, self.addTechY, self.addTechW, self.addTechH)) {
            self.pressAddTech = true;
            return true;
        }
        if (UpgradesEditorScreen.isPointInRect(x, y, self.saveX, self.saveY, self.saveW, self.saveH)) {
            self.pressSave = true;
            return true;
        }
        if (UpgradesEditorScreen.isPointInRect(x, y, self.backX, self.backY, self.backW, self.backH)) {
            self.pressBack = true;
            return true;
        }
        // Any non-zero viewMode uses the technology graph path. The main upgrade list below is
        // reached only in mode 0.
        if (self.viewMode != 0) {
            int tileSize = ScreenMetrics.dp(32);
            int gap = ScreenMetrics.dp(12);
            int count = 5;
            // Five equal tiles with four gaps. For example, if dp returns its argument, the width
            // is 4 * 12 + 5 * 32 = 208, and computeStart positions that span within the graph
            // width.
            int totalW = (count - 1) * gap + count * tileSize;
            int startX = LayoutUtil.computeStart(self.graphWidth, totalW, 2, self.graphX);
            int startY = ScreenMetrics.dp(15) + self.graphY;
            // Epoch selector tiles along the top of the graph.
            for (int i = 0; i < count; i++) {
                // Choosing an epoch takes effect immediately on press. It drops the open detail
                // panel and resets its scroll, because the selected technology may not belong to
                // the new epoch.
                int tx = MathUtil.slotX(tileSize, gap, i, startX);
                if (screenX >= tx && screenX <= tx + tileSize && screenY >= startY && screenY <= startY + tileSize) {
                    self.selectedEpoch = i;
                    self.selectedTech = null;
                    self.techScroll = 0f;
                    SoundManager.getInstance().play(SoundType.BUTTON_CLICK);
                    return true;
                }
            }
            // A press inside the open detail panel never reaches the graph below it, so it can
            // start neither a pan nor a technology pick.
            if (self.selectedTech != null
                    && screenX >= self.detailX && screenX <= self.detailX + self.detailWidth
                    && screenY >= self.detailY && screenY <= self.detailY + self.detailHeight) {
                int row = UpgradesEditorScreen.hitTestDetailButtons(self, screenX, screenY);
                // Button 31 is recorded without a drag start. touchDragged then skips the detail
                // scroll because dragStartY stays as it was, and only a release on the same button
                // acts.
                if (row == 31) {
                    self.pressedDetailButton = 31;
                    self.draggingTech = false;
                    return true;
                }
                // For other presses in the panel, the start Y and scroll are stored. touchDragged
                // can then switch to scrolling once the finger travels more than ten dp, which
                // cancels the button press.
                self.pressedDetailButton = row != -1 ? row : -1;
                self.draggingTech = false;
                self.dragStartY = screenY;
                self.techScrollStart = self.techScroll;
                return true;
            }
            if (screenX >= self.graphX && screenX <= self.graphX + self.graphWidth
                    && screenY >= self.graphY && screenY <= self.graphY + self.graphHeight) {
                Technology hit = null;
                if (self.viewMode == 1) {
                    float centerX = self.graphWidth / 2f + self.graphX + self.treeOffsetX;
                    float centerY = self.graphHeight / 2f + self.graphY + self.treeOffsetY;
                    // The hit radius grows with zoom but never falls below dp(16). For example,
                    // with dp identity and zoom 0.5, the box is 24 and half of it is 12, so 16 is
                    // used. At zoom 2 the box is 96 and the radius is 48.
                    float boxSize = ScreenMetrics.dp(48) * self.treeZoom;
                    float hitRadiusTech = Math.max(ScreenMetrics.dp(16), boxSize / 2f);
                    // The list is walked from the end, so when nodes overlap, the one later in
                    // technologies wins, and the loop stops at the first match.
                    for (int i = self.upgradesConfig.technologies.size() - 1; i >= 0; i--) {
                        Technology tech = self.upgradesConfig.technologies.get(i);
                        int currentYear = GameManager.getInstance().currentYear();
                        String country = self.targetCountry;
                        // With no target country every technology is a candidate. Otherwise only
                        // those available to that country in the current game year count. In both
                        // cases the technology must be in the selected epoch.
                        if ((country == null || tech.isAvailable(country, currentYear)) && tech.epoch == self.selectedEpoch) {
                            UpgradesEditorScreen.Point2 pos = self.techScreenPosition(tech, centerX, centerY, self.treeZoom);
                            float dx = x - pos.x;
                            float dy = y - pos.y;
                            float dist = (float) Math.sqrt(dy * dy + dx * dx);
                            if (dist <= hitRadiusTech) {
                                hit = tech;
                                break;
                            }
                        }
                    }
                }
                if (hit != null) {
                    self.selectedTech = hit;
                    self.techScroll = 0f;
                    SoundManager.getInstance().play(SoundType.BUTTON_CLICK);
                    return true;
                }
                // A press on empty graph space starts panning from this point. touchDragged then
                // adds each movement to the tree offsets.
                self.panningTree = true;
                self.lastPanX = x;
                self.lastPanY = y;
            }
            return true;
        }
        // Main list press. Row and column are resolved now, but the action waits for touchUp and
        // is dropped if the finger drifts more than ten dp.
        if (screenX >= self.leftPanelX && screenX <= self.leftPanelX + self.leftPanelW) {
            if (screenY >= self.leftPanelY && screenY <= self.leftPanelY + self.leftPanelH) {
                int col = UpgradesEditorScreen.hitTestUpgradeButtons(self, screenX, screenY);
                int row = self.upgradeIndexAt(screenY);
                // A press below the last upgrade, or otherwise off any row, starts a scroll drag
                // straight away, because there is no row to click.
                if (row < 0 || row >= self.upgradeNames.size()) {
                    self.scrollDragging = true;
                    self.touchStartY = screenY;
                    self.scrollStart = self.scrollOffset;
                    self.scrollVelocity = 0f;
                    return true;
                }
                // pressedColumn encodes the tap: a value of 0 or more is a button column, -2
                // toggles the row's selection, and -1 means no action on release.
                self.pressedRow = row;
                if (col != -1) {
                    self.pressedColumn = col;
                } else {
                    // rowTop converts the row to screen space by subtracting the scroll. localY is
                    // the distance into the row. On the selected row, anything at or below
                    // rowHeight lies in the expanded area beneath the header, so it counts as no
                    // action rather than a toggle.
                    int rowTop = self.rowYOffset(row, self.leftPanelY) - (int) self.scrollOffset;
                    int localY = screenY - rowTop;
                    if (row == self.selectedUpgradeRow && localY >= self.rowHeight) {
                        self.pressedColumn = -1;
                    } else {
                        self.pressedColumn = -2;
                    }
                }
                self.touchStartY = screenY;
                self.scrollDragging = false;
            }
        }
        return true;
    }

    /**
     * Turns presses into scrolls and pans. Each list scroll uses the start position plus the total
     * travel, clamped to its max. It returns false when a main-list press exists but no scroll
     * drag is active yet, and when no main-list press exists at all.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        UpgradesEditorScreen self = screen;
        if (self.dialogs.active) return true;
        if (self.confirmDialogs.active) return true;
        // Dragging up increases scroll. For example, a start at y 500 and current y 440 gives dy
        // 60, so the scroll becomes the start scroll plus 60. Moving past ten dp also cancels the
        // option press, so the release will not pick.
        if (self.resourcePickerOpen && self.resourcePickerDragging && self.resourcePickerScrollMax > 0f) {
            float dy = self.resourcePickerDragStartY - screenY;
            self.resourcePickerScroll = self.resourcePickerScrollStart + dy;
            self.resourcePickerScroll = Math.max(0f, Math.min(self.resourcePickerScrollMax, self.resourcePickerScroll));
            if (Math.abs(screenY - self.resourcePickerDragStartY) > ScreenMetrics.dp(10)) self.pressedResourceOption = -1;
            return true;
        }
        if (self.categoryPickerOpen) return true;
        if (self.resourceEditorOpen) return true;
        if (self.resourceListOpen && self.resourceListDragging && self.resourceListScrollMax > 0f) {
            float dy = self.resourceListDragStartY - screenY;
            self.resourceListScroll = self.resourceListScrollStart + dy;
            self.resourceListScroll = Math.max(0f, Math.min(self.resourceListScrollMax, self.resourceListScroll));
            if (Math.abs(screenY - self.resourceListDragStartY) > ScreenMetrics.dp(10)) {
                self.pressedResourceRow = -1;
                self.pressedResourceCol = -1;
            }
            return true;
        }
        if (self.countryDialogOpen && self.countryDragging && self.countryScrollMax > 0f) {
            float dy = self.countryDragStartY - screenY;
            self.countryScroll = self.countryScrollStart + dy;
            self.countryScroll = Math.max(0f, Math.min(self.countryScrollMax, self.countryScroll));
            if (Math.abs(screenY - self.countryDragStartY) > ScreenMetrics.dp(10)) self.pressedCountryRow = -1;
            return true;
        }
        if (self.viewMode == 1) {
            // A dragStartY of 0 means no detail-panel press is active. touchUp resets it to 0 when
            // the gesture ends.
            if (self.selectedTech != null && self.dragStartY != 0) {
                int startY = self.dragStartY;
                // Once dragging is confirmed, the scroll follows the finger from the rebased
                // start. Moving far enough again also clears any pressed button.
                if (self.draggingTech && self.techScrollMax > 0f) {
                    self.techScroll = self.techScrollStart + (startY - screenY);
                    self.techScroll = Math.max(0f, Math.min(self.techScrollMax, self.techScroll));
                    if (Math.abs(screenY - self.dragStartY) > ScreenMetrics.dp(10)) self.pressedDetailButton = -1;
                    return true;
                }
                // The first move beyond ten dp switches to scrolling. It rebases the start to the
                // current Y, so the text does not jump by the ten dp already travelled.
                if (Math.abs(screenY - startY) > ScreenMetrics.dp(10)) {
                    self.draggingTech = true;
                    self.dragStartY = screenY;
                    self.techScrollStart = self.techScroll;
                    self.pressedDetailButton = -1;
                    return true;
                }
            }
            // Panning applies per-event deltas and keeps the last position, unlike the list
            // scrolls, which use total travel.
            if (self.panningTree) {
                float x = screenX;
                float y = screenY;
                self.treeOffsetX += x - self.lastPanX;
                self.treeOffsetY += y - self.lastPanY;
                self.lastPanX = x;
                self.lastPanY = y;
            }
            return true;
        }
        // Main list scroll drag. Travel beyond ten dp clears the pending row press, so the release
        // does not also click.
        if (self.scrollDragging && self.scrollMax > 0f) {
            float dy = self.touchStartY - screenY;
            self.scrollOffset = self.scrollStart + dy;
            self.scrollOffset = Math.max(0f, Math.min(self.scrollMax, self.scrollOffset));
            if (Math.abs(screenY - self.touchStartY) > ScreenMetrics.dp(10)) {
                self.pressedRow = -1;
                self.pressedColumn = -1;
            }
            return true;
        }
        if (self.pressedRow == -1) return false;
        // A row press that drifts more than ten dp becomes a scroll drag starting from here. It
        // drops the row and column so touchUp does nothing for them.
        if (Math.abs(screenY - self.touchStartY) > ScreenMetrics.dp(10)) {
            self.scrollDragging = true;
            self.touchStartY = screenY;
            self.scrollStart = self.scrollOffset;
            self.scrollVelocity = 0f;
            self.pressedRow = -1;
            self.pressedColumn = -1;
        }
        return false;
    }

    /**
     * Carries out the action for the control pressed in touchDown, but only if the release still
     * lies on it. It clears the press flags of the active layer, plays a click sound for accepted
     * actions, and returns true on every path.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        SoundType click = SoundType.BUTTON_CLICK;
        UpgradesEditorScreen self = screen;
        if (self.dialogs.active) return true;
        if (self.confirmDialogs.active) return true;
        // In the selection list, only one of OK, Cancel or an item press can be active at a time,
        // so each branch returns after handling its own flag.
        if (self.selectionDialogOpen) {
            if (self.pressPrimary) {
                self.pressPrimary = false;
                // A release of OK outside its rectangle leaves the dialog open with no change.
                if (UpgradesEditorScreen.isPointInRect(screenX, screenY, self.okBtnX, self.okBtnY, self.okBtnW, self.okBtnH)) {
                    Technology tech = null;
                    // The technology is found by id each time. If it no longer exists, for example
                    // after a delete, the dialog just closes without writing anything.
                    for (Technology t : self.upgradesConfig.technologies) {
                        if (t.id.equals(self.techModeId)) {
                            tech = t;
                            break;
                        }
                    }
                    if (tech == null) {
                        self.selectionDialogOpen = false;
                    } else {
                        int mode = self.techMode;
                        // Modes 0 to 3 replace prerequisites, unlocked upgrades, forbidden
                        // countries or allowed countries with the ids of the checked entries, in
                        // dialogItems order. Unchecked ids are dropped even if they were present
                        // before.
                        if (mode == 0) {
                            tech.prerequisites.clear();
                            for (UpgradesEditorScreen.ListEntry entry : self.dialogItems) {
                                if (entry.checked) tech.prerequisites.add(entry.id);
                            }
                        } else if (mode == 1) {
                            tech.unlockedUpgrades.clear();
                            for (UpgradesEditorScreen.ListEntry entry : self.dialogItems) {
                                if (entry.checked) tech.unlockedUpgrades.add(entry.id);
                            }
                        } else if (mode == 2) {
                            tech.forbiddenCountries.clear();
                            for (UpgradesEditorScreen.ListEntry entry : self.dialogItems) {
                                if (entry.checked) tech.forbiddenCountries.add(entry.id);
                            }
                        } else if (mode == 3) {
                            tech.allowedCountries.clear();
                            for (UpgradesEditorScreen.ListEntry entry : self.dialogItems) {
                                if (entry.checked) tech.allowedCountries.add(entry.id);
                            }
                        }
                        // Only a prerequisites change triggers computeTechPositions. The other
                        // lists do not feed into that call.
                        if (self.techMode == 0) self.computeTechPositions();
                        self.selectionDialogOpen = false;
                    }
                    SoundManager.getInstance().play(click);
                    return true;
                }
                return true;
            }
            if (self.pressCancel) {
                self.pressCancel = false;
                if (UpgradesEditorScreen.isPointInRect(screenX, screenY, self.selectionCancelX, self.selectionCancelY, self.selectionCancelW, self.selectionCancelH)) {
                    self.selectionDialogOpen = false;
                    SoundManager.getInstance().play(click);
                }
                return true;
            }
            if (self.itemPressed) {
                self.itemPressed = false;
                // The toggle needs the release on the same entry as the press. Pressing one entry
                // and releasing on another does nothing.
                if (self.pressedItem >= 0 && self.pressedItem == UpgradesEditorScreen.listIndexAt(self, screenY)) {
                    UpgradesEditorScreen.ListEntry entry = self.dialogItems.get(self.pressedItem);
                    entry.checked = !entry.checked;
                    SoundManager.getInstance().play(click);
                }
                self.pressedItem = -1;
            }
            return true;
        }
        if (self.resourcePickerOpen) {
            if (self.pressPickerClose
                    && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.pickerCloseX, self.pickerCloseY, self.pickerCloseW, self.pickerCloseH)) {
                SoundManager.getInstance().play(click);
                self.resourcePickerOpen = false;
            }
            // An option is picked only if the finger ended within ten dp of where it went down, so
            // a scroll in the picker does not also select.
            if (self.pressedResourceOption != -1 && Math.abs(screenY - self.resourcePickerDragStartY) < ScreenMetrics.dp(10)) {
                SoundManager.getInstance().play(click);
                int option = self.pressedResourceOption;
                if (option >= 0 && option < self.resourceOptions.size()) {
                    self.editedResourceName = self.resourceOptions.get(self.pressedResourceOption);
                    // When adding a new resource from the list, picking a name opens the editor
                    // with defaults. Mode 0 gets a cost of 100 with both flags on, and modes 1 and
                    // 2 get an amount of 10 with both flags off. When the editor is already open,
                    // only the name is replaced.
                    if (self.addingResource && !self.resourceEditorOpen) {
                        if (self.resourceMode == 0) {
                            self.editedResource = new ResourceCost(100L, true, true);
                        } else {
                            self.editedResource = new ResourceCost(10L, false, false);
                        }
                        self.resourceEditorOpen = true;
                    }
                    self.layoutMain();
                }
                self.resourcePickerOpen = false;
            }
            // The picker's press and drag state is cleared whatever happened, so the next touch
            // starts fresh.
            self.pressPickerClose = false;
            self.pressedResourceOption = -1;
            self.resourcePickerDragging = false;
            return true;
        }
        if (self.categoryPickerOpen) {
            if (self.pressCategoryClose
                    && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.categoryCloseX, self.categoryCloseY, self.categoryCloseW, self.categoryCloseH)) {
                SoundManager.getInstance().play(click);
                self.categoryPickerOpen = false;
            }
            // The category is taken from the press alone, with no check of the release position.
            // The choice is written to the selected upgrade, and the picker closes.
            if (self.pressedCategory != -1) {
                SoundManager.getInstance().play(click);
                Upgrade upgrade = self.findUpgrade(self.selectedUpgrade);
                if (upgrade != null && self.pressedCategory >= 0 && self.pressedCategory < UpgradesEditorScreen.CATEGORIES.length) {
                    upgrade.category = UpgradesEditorScreen.CATEGORIES[self.pressedCategory];
                }
                self.categoryPickerOpen = false;
                self.layoutMain();
            }
            self.pressCategoryClose = false;
            self.pressedCategory = -1;
            return true;
        }
        if (self.resourceEditorOpen) {
            if (self.pressResCancel
                    && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.resCancelX, self.resCancelY, self.resCancelW, self.resCancelH)) {
                SoundManager.getInstance().play(click);
                self.resourceEditorOpen = false;
            }
            // Maps are created lazily so that the put below cannot meet a null map. Mode 0 stores
            // the edited ResourceCost object itself. Modes 1 and 2 keep only its baseAmount as a
            // Long.
            if (self.pressResSave
                    && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.resSaveX, self.resSaveY, self.resSaveW, self.resSaveH)) {
                SoundManager.getInstance().play(click);
                Upgrade upgrade = self.findUpgrade(self.selectedUpgrade);
                if (upgrade != null) {
                    if (upgrade.customResources == null) upgrade.customResources = new HashMap<>();
                    if (upgrade.production == null) upgrade.production = new HashMap<>();
                    if (upgrade.consumption == null) upgrade.consumption = new HashMap<>();
                    if (self.resourceMode == 0) upgrade.customResources.put(self.editedResourceName, self.editedResource);
                    else if (self.resourceMode == 1) upgrade.production.put(self.editedResourceName, self.editedResource.baseAmount);
                    else if (self.resourceMode == 2) upgrade.consumption.put(self.editedResourceName, self.editedResource.baseAmount);
                }
                self.layoutMain();
                self.resourceEditorOpen = false;
            }
            if (self.pressResourceName
                    && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.resourceNameX, self.resourceNameY, self.resourceNameW, self.resourceNameH)) {
                SoundManager.getInstance().play(click);
                // The name can only be changed while adding. When editing an existing entry the
                // name is fixed, so the click just sounds.
                if (self.addingResource) {
                    Upgrade upgrade = self.findUpgrade(self.selectedUpgrade);
                    if (upgrade != null) {
                        self.resourceOptions.clear();
                        Map<String, ?> existing = null;
                        if (self.resourceMode == 0) existing = upgrade.customResources;
                        else if (self.resourceMode == 1) existing = upgrade.production;
                        else if (self.resourceMode == 2) existing = upgrade.consumption;
                        // The resource being edited stays selectable even though it is already present.
                        for (String name : UpgradesEditorScreen.collectResourceNames(self)) {
                            // Names already in the target map are left out, except the one
                            // currently being edited, so the user can keep it.
                            if (existing == null || !existing.containsKey(name) || name.equals(self.editedResourceName)) {
                                self.resourceOptions.add(name);
                            }
                        }
                        int count = self.resourceOptions.size();
                        // The scroll range is total row height minus picker height, never below 0.
                        // For example, if dp(36) is 36 with 10 options and a 300-pixel picker, the
                        // max is 360 - 300 = 60.
                        self.resourcePickerScrollMax = Math.max(0, ScreenMetrics.dp(36) * count - self.resourcePickerH);
                        self.resourcePickerOpen = true;
                        self.resourcePickerScroll = 0f;
                    }
                }
            }
            if (self.pressAmount
                    && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.resourceAmountX, self.resourceAmountY, self.resourceAmountW, self.resourceAmountH)) {
                SoundManager.getInstance().play(click);
                // The callback runs when the dialog is confirmed. It writes into whatever
                // editedResource the screen holds at that time.
                self.dialogs.show(LanguageManager.getString("upgradeseditorscreen_base_amount"),
                        String.valueOf(self.editedResource.baseAmount), "", new TextInputDialog.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm(String text) {
                        try {
                            // Leading and trailing spaces are trimmed first, so " 250 " becomes
                            // 250. Any parse failure, such as "12a" or a value beyond the long
                            // range, is swallowed.
                            self.editedResource.baseAmount = Long.parseLong(text.trim());
                        } catch (Exception ignored) {
                            // Invalid input leaves the amount unchanged.
                        }
                    }
                });
            }
            // The two toggles flip flags on the edited copy only. Nothing reaches the upgrade
            // until Save puts the copy into the map.
            if (self.resourceMode == 0) {
                if (self.pressScaleToggle
                        && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.scaleRowX, self.scaleRowY, self.scaleRowW, self.scaleRowH)) {
                    SoundManager.getInstance().play(click);
                    self.editedResource.scaleWithLevel = !self.editedResource.scaleWithLevel;
                }
                if (self.pressUseToggle
                        && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.useRowX, self.useRowY, self.useRowW, self.useRowH)) {
                    SoundManager.getInstance().play(click);
                    self.editedResource.useLevelPlusOne = !self.editedResource.useLevelPlusOne;
                }
            }
            // All editor press flags are cleared on every release, including ones whose release
            // fell outside their button.
            self.pressResourceName = false;
            self.pressAmount = false;
            self.pressScaleToggle = false;
            self.pressUseToggle = false;
            self.pressResSave = false;
            self.pressResCancel = false;
            return true;
        }
        if (self.resourceListOpen) {
            if (self.pressCloseBtn
                    && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.closeBtnX, self.closeBtnY, self.closeBtnW, self.closeBtnH)) {
                SoundManager.getInstance().play(click);
                self.resourceListOpen = false;
            }
            // Add builds the list of resource names not yet in the current mode's map. If every
            // name is already used, no picker opens and addingResource stays unchanged.
            if (self.pressAddBtn
                    && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.addBtnX, self.addBtnY, self.addBtnW, self.addBtnH)) {
                SoundManager.getInstance().play(click);
                Upgrade upgrade = self.findUpgrade(self.selectedUpgrade);
                if (upgrade != null) {
                    self.resourceOptions.clear();
                    Map<String, ?> existing = null;
                    if (self.resourceMode == 0) existing = upgrade.customResources;
                    else if (self.resourceMode == 1) existing = upgrade.production;
                    else if (self.resourceMode == 2) existing = upgrade.consumption;
                    for (String name : UpgradesEditorScreen.collectResourceNames(self)) {
                        if (existing == null || !existing.containsKey(name)) self.resourceOptions.add(name);
                    }
                    if (!self.resourceOptions.isEmpty()) {
                        self.addingResource = true;
                        int count = self.resourceOptions.size();
                        self.resourcePickerScrollMax = Math.max(0, ScreenMetrics.dp(36) * count - self.resourcePickerH);
                        self.resourcePickerOpen = true;
                        self.resourcePickerScroll = 0f;
                    }
                }
            }
            // A row action needs both a row and a button column, with the release within ten dp of
            // the press point.
            if (self.pressedResourceRow != -1 && self.pressedResourceCol != -1
                    && Math.abs(screenY - self.resourceListDragStartY) < ScreenMetrics.dp(10)) {
                SoundManager.getInstance().play(click);
                Upgrade upgrade = self.findUpgrade(self.selectedUpgrade);
                // The row index is resolved against the map keys sorted alphabetically. For
                // example, keys {oil, coal} give row 0 = coal and row 1 = oil. With no upgrade
                // found, keys stays empty and nothing happens.
                List<String> keys = new ArrayList<>();
                if (upgrade != null) {
                    if (self.resourceMode == 0 && upgrade.customResources != null) keys.addAll(upgrade.customResources.keySet());
                    else if (self.resourceMode == 1 && upgrade.production != null) keys.addAll(upgrade.production.keySet());
                    else if (self.resourceMode == 2 && upgrade.consumption != null) keys.addAll(upgrade.consumption.keySet());
                    Collections.sort(keys);
                }
                if (self.pressedResourceRow < keys.size()) {
                    String resName = keys.get(self.pressedResourceRow);
                    int col = self.pressedResourceCol;
                    if (col == 0) {
                        self.editedResourceName = resName;
                        self.addingResource = false;
                        if (self.resourceMode == 0) {
                            // Mode 0 edits a fresh ResourceCost copied field by field, including
                            // levelMultiplier. Changes stay off the stored cost until Save
                            // replaces it.
                            ResourceCost cost = upgrade.customResources.get(resName);
                            self.editedResource = new ResourceCost(cost.baseAmount, cost.scaleWithLevel, cost.useLevelPlusOne);
                            self.editedResource.levelMultiplier = cost.levelMultiplier;
                        } else {
                            // For production and consumption the stored Long is unboxed into a
                            // cost with both flags off, so the same editor can show it.
                            long amount = 0L;
                            if (self.resourceMode == 1 && upgrade.production != null) {
                                amount = upgrade.production.get(resName);
                            } else if (self.resourceMode == 2 && upgrade.consumption != null) {
                                amount = upgrade.consumption.get(resName);
                            }
                            self.editedResource = new ResourceCost(amount, false, false);
                        }
                        self.layoutMain();
                        self.resourceEditorOpen = true;
                    } else if (col == 1) {
                        if (self.resourceMode == 0 && upgrade.customResources != null) upgrade.customResources.remove(resName);
                        else if (self.resourceMode == 1 && upgrade.production != null) upgrade.production.remove(resName);
                        else if (self.resourceMode == 2 && upgrade.consumption != null) upgrade.consumption.remove(resName);
                        self.layoutMain();
                    }
                }
            }
            self.pressCloseBtn = false;
            self.pressAddBtn = false;
            self.pressedResourceRow = -1;
            self.pressedResourceCol = -1;
            self.resourceListDragging = false;
            return true;
        }
        if (self.countryDialogOpen) {
            if (self.pressCountryClose
                    && UpgradesEditorScreen.isPointInRect(screenX, screenY, self.countryCloseX, self.countryCloseY, self.countryCloseW, self.countryCloseH)) {
                SoundManager.getInstance().play(click);
                self.countryDialogOpen = false;
            }
            // A tap selects a country only if the finger stayed within ten dp of the press. The
            // selection replaces targetCountry, and for a non-null id it calls
            // copyUpgradesToCountry before rebuilding the list.
            if (self.pressedCountryRow != -1 && Math.abs(screenY - self.countryDragStartY) < ScreenMetrics.dp(10)) {
                SoundManager.getInstance().play(click);
                UpgradesEditorScreen.CountryEntry entry = self.countryEntries.get(self.pressedCountryRow);
                self.targetCountry = entry.id;
                // An entry with a null id switches back to the common configuration. No copy is
                // made in that case.
                if (self.targetCountry != null) self.copyUpgradesToCountry();
                self.rebuildUpgradeList();
                self.countryDialogOpen = false;
                self.selectedUpgradeRow = -1;
                self.layoutMain();
            }
            self.pressCountryClose = false;
            self.pressedCountryRow = -1;
            self.countryDragging = false;
            return true;
        }
        if (self.pressSelectCountry) {
            self.pressSelectCountry = false;
            if (UpgradesEditorScreen.isPointInRect(screenX, screenY, self.selectCountryX, self.selectCountryY, self.selectCountryW, self.selectCountryH)) {
                SoundManager.getInstance().play(click);
                // Opening the country list resets both its scroll position and its scroll range to
                // zero.
                self.countryDialogOpen = true;
                self.countryScroll = 0f;
                self.countryScrollMax = 0f;
            }
            return true;
        }
        // From here each header button follows the same pattern: clear the flag, then act only if
        // the release is inside the same rectangle.
        if (self.pressUseCommon) {
            self.pressUseCommon = false;
            if (self.targetCountry != null && UpgradesEditorScreen.isInsideRect(self, screenX, screenY, self.useCommonX, self.useCommonY, self.useCommonW, self.useCommonH)) {
                SoundManager.getInstance().play(click);
                self.confirmDialogs.show(LanguageManager.getString("upgradeseditorscreen_reset_to_common_config"),
                        LanguageManager.getString("upgradeseditorscreen_unique_upgrades_override_for_this_country_will_be_deleted"),
                        new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        // On confirm, the target country's entire override map is removed, and the
                        // editor returns to the common configuration with no row selected.
                        Map<String, Map<String, Upgrade>> countryUpgrades = self.upgradesConfig.countryUpgrades;
                        if (countryUpgrades != null) {
                            countryUpgrades.remove(self.targetCountry);
                        }
                        self.targetCountry = null;
                        self.rebuildUpgradeList();
                        self.selectedUpgradeRow = -1;
                        self.layoutMain();
                    }
                });
            }
            return true;
        }
        if (self.pressRevert) {
            self.pressRevert = false;
            if (UpgradesEditorScreen.isInsideRect(self, screenX, screenY, self.revertX, self.revertY, self.revertW, self.revertH)) {
                SoundManager.getInstance().play(click);
                self.confirmDialogs.show(LanguageManager.getString("upgradeseditorscreen_revert_scenario_config"),
                        LanguageManager.getString("upgradeseditorscreen_all_changes_will_be_reverted_to_the_default_scenario_settings"),
                        new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        ScenarioData prefs = self.prefs;
                        try {
                            // The backup is looked up with findScenario, while the target is built
                            // with resolveScenario, and both use the scenario folder as prefix.
                            FileHandle backup = ScenarioHost.findScenario(prefs.folder + "upgrades_config_backup.json");
                            FileHandle target = ScenarioHost.resolveScenario(prefs.folder + "upgrades_config.json");
                            // With a backup present, the file is copied over the config. Otherwise
                            // defaults are created and saved. Either way loadConfig then reloads
                            // from the resulting state.
                            if (backup.exists()) {
                                backup.copyTo(target);
                                ScenarioHost.log.log("UpgradesEditorScreen", "Restored config from backup.");
                            } else {
                                self.upgradesConfig = TechTree.createDefaults();
                                self.saveConfig();
                            }
                            self.loadConfig();
                            self.selectedUpgradeRow = -1;
                            self.layoutMain();
                        } catch (Exception e) {
                            ScenarioHost.log.error("UpgradesEditorScreen", "Failed to restore backup", e);
                        }
                    }
                });
            }
            return true;
        }
        // Switching tabs resets the selected row and the list scroll before refreshLayout, so no
        // stale selection carries between views.
        if (self.pressTabUpgrades) {
            self.pressTabUpgrades = false;
            if (UpgradesEditorScreen.isInsideRect(self, screenX, screenY, self.tabUpgradesX, self.tabUpgradesY, self.tabUpgradesW, self.tabUpgradesH)) {
                SoundManager.getInstance().play(click);
                self.viewMode = 0;
                self.selectedUpgradeRow = -1;
                self.scrollOffset = 0f;
                UpgradesEditorScreen.refreshLayout(self);
            }
            return true;
        }
        if (self.pressTabTech) {
            self.pressTabTech = false;
            if (UpgradesEditorScreen.isInsideRect(self, screenX, screenY, self.tabTechX, self.tabTechY, self.tabTechW, self.tabTechH)) {
                SoundManager.getInstance().play(click);
                self.viewMode = 1;
                self.selectedUpgradeRow = -1;
                self.scrollOffset = 0f;
                UpgradesEditorScreen.refreshLayout(self);
            }
            return true;
        }
        if (self.viewMode == 0) {
            if (self.pressAddUpgrade) {
                self.pressAddUpgrade = false;
                if (UpgradesEditorScreen.isInsideRect(self, screenX, screenY, self.addUpgradeX, self.addUpgradeY, self.addUpgradeW, self.addUpgradeH)) {
                    SoundManager.getInstance().play(click);
                    self.dialogs.show(LanguageManager.getString("upgradeseditorscreen_add_upgrade_id"), "",
                            LanguageManager.getString("upgradeseditorscreen_enter_unique_upgrade_key"), new TextInputDialog.Callback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm(String text) {
                            // Keys are normalised. For example, "  Steel Mill " becomes
                            // "steel_mill". Each space is replaced one by one, so "a  b" becomes
                            // "a__b". An input that is empty after trimming is ignored.
                            String key = text.trim();
                            key = key.replace(" ", "_");
                            key = key.toLowerCase();
                            if (key.isEmpty()) return;
                            // New upgrades start with the constructor values 1000 and 1.3 in
                            // category "projects".
                            Upgrade newUpgrade = new Upgrade(1000, 1.3);
                            newUpgrade.category = "projects";
                            // With a target country, the new upgrade goes into that country's map,
                            // which is created on first use. Otherwise it goes into the common
                            // upgrades. An existing key in that map is left untouched, and the
                            // list is not rebuilt.
                            if (self.targetCountry != null) {
                                if (self.upgradesConfig.countryUpgrades == null) {
                                    self.upgradesConfig.countryUpgrades = new HashMap<>();
                                }
                                Map<String, Upgrade> map = self.upgradesConfig.countryUpgrades.get(self.targetCountry);
                                if (map == null) {
                                    map = new HashMap<>();
                                    self.upgradesConfig.countryUpgrades.put(self.targetCountry, map);
                                }
                                if (map.containsKey(key)) return;
                                map.put(key, newUpgrade);
                            } else {
                                if (self.upgradesConfig.upgrades.containsKey(key)) return;
                                self.upgradesConfig.upgrades.put(key, newUpgrade);
                            }
                            self.rebuildUpgradeList();
                            self.layoutMain();
                        }
                    });
                }
                return true;
            }
            if (self.pressAddResource) {
                self.pressAddResource = false;
                if (UpgradesEditorScreen.isInsideRect(self, screenX, screenY, self.addResourceX, self.addResourceY, self.addResourceW, self.addResourceH)) {
                    SoundManager.getInstance().play(click);
                    self.dialogs.show(LanguageManager.getString("upgradeseditorscreen_add_resource_id"), "",
                            LanguageManager.getString("upgradeseditorscreen_enter_unique_resource_key"), new TextInputDialog.Callback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm(String text) {
                            // Resource keys use the same normalisation as upgrade keys. A
                            // duplicate is silently skipped, so the list keeps each key once.
                            String key = text.trim();
                            key = key.replace(" ", "_");
                            key = key.toLowerCase();
                            if (key.isEmpty()) return;
                            if (self.upgradesConfig.customResourcesList == null) {
                                self.upgradesConfig.customResourcesList = new ArrayList<>();
                            }
                            if (!self.upgradesConfig.customResourcesList.contains(key)) {
                                self.upgradesConfig.customResourcesList.add(key);
                            }
                        }
                    });
                }
                return true;
            }
        } else if (self.pressAddTech) {
            // Technologies can only be added in the common configuration, matching the hover and
            // press checks.
            self.pressAddTech = false;
            if (self.targetCountry == null && UpgradesEditorScreen.isInsideRect(self, screenX, screenY, self.addTechX, self.addTechY, self.addTechW, self.addTechH)) {
                SoundManager.getInstance().play(click);
                self.dialogs.show(LanguageManager.getString("editor_upgrades_add_tech"), "tech_new",
                        LanguageManager.getString("editor_upgrades_enter_unique_tech_id"), new TextInputDialog.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm(String text) {
                        // Unlike upgrade keys, spaces are kept here. The id is only trimmed and
                        // lowercased.
                        String id = text.trim().toLowerCase();
                        if (id.isEmpty()) return;
                        // The duplicate check ignores case, so "Tech_A" would clash with "tech_a"
                        // even after lowercasing.
                        for (Technology existing : self.upgradesConfig.technologies) {
                            if (existing.id.equalsIgnoreCase(id)) return;
                        }
                        // The new technology uses its id as both name and id, with "_desc"
                        // appended for the description, and starts in branch "Economy" with no
                        // prerequisites.
                        Technology tech = new Technology(id, id, id.concat("_desc"), "Economy",
                                200, 0, 100f, new ArrayList<String>());
                        self.upgradesConfig.technologies.add(tech);
                        self.computeTechPositions();
                        self.selectedUpgradeRow = -1;
                        self.layoutMain();
                    }
                });
            }
            return true;
        }
        if (self.pressSave) {
            self.pressSave = false;
            if (UpgradesEditorScreen.isInsideRect(self, screenX, screenY, self.saveX, self.saveY, self.saveW, self.saveH)) {
                SoundManager.getInstance().play(click);
                // Saving writes the config and then calls game.refresh(). The Back button below
                // calls only refresh, so unsaved edits are not written by it.
                self.saveConfig();
                self.game.refresh();
            }
            return true;
        }
        if (self.pressBack) {
            self.pressBack = false;
            if (UpgradesEditorScreen.isInsideRect(self, screenX, screenY, self.backX, self.backY, self.backW, self.backH)) {
                SoundManager.getInstance().play(click);
                self.game.refresh();
            }
            return true;
        }
        if (self.viewMode == 1) {
            // Ending any touch in the graph view clears the detail-drag state. A dragStartY of 0
            // marks that no detail press is active.
            self.dragStartY = 0;
            self.draggingTech = false;
            // A detail button fires only when the release hits the same button that was pressed. A
            // drag that set pressedDetailButton to -1 skips this.
            if (self.pressedDetailButton != -1) {
                int hitRow = UpgradesEditorScreen.hitTestDetailButtons(self, screenX, screenY);
                if (hitRow == self.pressedDetailButton) {
                    // Button 31 closes the detail panel; the others edit the selected technology.
                    if (hitRow == 31) {
                        SoundManager.getInstance().play(click);
                        self.selectedTech = null;
                        self.techScroll = 0f;
                    } else {
                        // The technology is re-fetched by its position in the list. If the
                        // selected technology has been removed, indexOf gives -1 and no button
                        // acts.
                        int index = self.upgradesConfig.technologies.indexOf(self.selectedTech);
                        if (index >= 0 && index < self.upgradesConfig.technologies.size()) {
                            Technology tech = self.upgradesConfig.technologies.get(index);
                            SoundManager.getInstance().play(click);
                            TextInputDialog dialogs = self.dialogs;
                            if (hitRow == 20) {
                                dialogs.show(LanguageManager.getString("editor_upgrades_edit_radius"), String.valueOf(tech.r),
                                        LanguageManager.getString("editor_upgrades_enter_radius"), new TechnologyIntCallback(tech));
                            } else if (hitRow == 21) {
                                dialogs.show(LanguageManager.getString("editor_upgrades_edit_angle"), String.valueOf(tech.theta),
                                        LanguageManager.getString("editor_upgrades_enter_angle"), new ThetaIntCallback(tech));
                            } else if (hitRow == 22) {
                                // Locale.US keeps a dot as the decimal mark in the prefilled text.
                                // For example, 12.34 is shown as "12.3".
                                dialogs.show(LanguageManager.getString("editor_upgrades_edit_science_cost"),
                                        String.format(Locale.US, "%.1f", tech.baseScienceCost),
                                        LanguageManager.getString("editor_upgrades_enter_science_cost"), new BaseScienceCostListener(tech));
                            } else if (hitRow == 23) {
                                dialogs.show(LanguageManager.getString("editor_upgrades_edit_min_year"), String.valueOf(tech.minYear),
                                        LanguageManager.getString("editor_upgrades_enter_min_year"), new MinYearListener(tech));
                            } else if (hitRow == 24) {
                                // The branch cycles Economy, Military, Politics and back to
                                // Economy. Any other value, matched without regard to case,
                                // becomes Economy. Positions are then recomputed.
                                if ("Economy".equalsIgnoreCase(tech.branch)) tech.branch = "Military";
                                else if ("Military".equalsIgnoreCase(tech.branch)) tech.branch = "Politics";
                                else tech.branch = "Economy";
                                self.computeTechPositions();
                            } else if (hitRow == 25) {
                                // The mode numbers passed here match the four lists the selection
                                // dialog's OK branch writes: 0 prerequisites, 1 unlocked upgrades,
                                // 2 forbidden countries, 3 allowed countries.
                                self.setTechMode(0, tech.id);
                            } else if (hitRow == 26) {
                                self.setTechMode(1, tech.id);
                            } else if (hitRow == 27) {
                                self.setTechMode(2, tech.id);
                            } else if (hitRow == 28) {
                                self.setTechMode(3, tech.id);
                            } else if (hitRow == 29) {
                                // Button 29 does nothing in the common configuration. With a
                                // country it toggles this technology's id in that country's
                                // starting list.
                                if (self.targetCountry != null) {
                                    if (self.upgradesConfig.startingTechnologies == null) {
                                        self.upgradesConfig.startingTechnologies = new HashMap<>();
                                    }
                                    // The country key is lowercased and trimmed, so "France " and
                                    // "france" share one starting list.
                                    String cKey = self.targetCountry.toLowerCase().trim();
                                    List<String> list = self.upgradesConfig.startingTechnologies.get(cKey);
                                    if (list == null) {
                                        list = new ArrayList<>();
                                        self.upgradesConfig.startingTechnologies.put(cKey, list);
                                    }
                                    if (list.contains(tech.id)) list.remove(tech.id);
                                    else list.add(tech.id);
                                }
                            } else if (hitRow == 30) {
                                // Deletion goes through a confirm dialog. The removal itself is
                                // done by TechnologyRemoveCallback, which receives the screen and
                                // the technology.
                                String title = LanguageManager.getString("editor_upgrades_delete_tech_title");
                                String message = LanguageManager.formatString("editor_upgrades_delete_tech_confirm", tech.id);
                                TechnologyRemoveCallback removeCallback = new TechnologyRemoveCallback(self, tech);
                                self.confirmDialogs.show(title, message, removeCallback);
                            } else if (hitRow == 32) {
                                dialogs.show(LanguageManager.getString("editor_upgrades_edit_epoch"), String.valueOf(tech.epoch),
                                        LanguageManager.getString("editor_upgrades_enter_epoch"), new EpochListener(self, tech));
                            }
                        }
                    }
                }
                // The pressed button is cleared whether or not the release matched. Panning stops
                // only when no button was pressed.
                self.pressedDetailButton = -1;
            } else if (self.panningTree) {
                self.panningTree = false;
            }
            return true;
        }
        // A main-list release acts only if the finger stayed within ten dp of the press point. The
        // press and drag state is then cleared in every case.
        if (self.pressedRow != -1) {
            if (Math.abs(screenY - self.touchStartY) < ScreenMetrics.dp(10)) {
                if (self.pressedColumn == -2) {
                    SoundManager.getInstance().play(click);
                    // Tapping the selected row collapses it to -1, and tapping another row selects
                    // it instead.
                    self.selectedUpgradeRow = (self.selectedUpgradeRow == self.pressedRow) ? -1 : self.pressedRow;
                    UpgradesEditorScreen.refreshLayout(self);
                } else if (self.pressedColumn >= 0) {
                    String upgradeId = self.upgradeNames.get(self.pressedRow);
                    UpgradesEditorScreen.handleButtonClick(self, upgradeId, self.pressedColumn);
                }
            }
            self.pressedRow = -1;
            self.pressedColumn = -1;
            self.scrollDragging = false;
            return true;
        }
        // When the release ends a scroll drag with no row press, only the drag and press state is
        // cleared. Scroll momentum is left to the screen.
        if (self.scrollDragging) {
            self.scrollDragging = false;
            self.pressedRow = -1;
            self.pressedColumn = -1;
        }
        return true;
    }
}
