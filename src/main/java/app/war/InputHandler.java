/*
 * Routes libGDX pointer and scroll events to one of several screens. The kind value, fixed at
 * construction, picks the screen class. Each handler switches on kind, casts target to that class
 * and reads or writes the screen's public layout and drag fields directly, so a kind that does not
 * match the target's class throws ClassCastException on the first event. For one pointer,
 * touchDown records anchors or pressed flags, touchDragged updates from them, and touchUp clears
 * them and fires any action, so the three are expected in that order. Returning true reports an
 * event as consumed and returning false as not handled.
 */
package app.war;

import app.util.MathUtil;
import app.widget.LabeledButton;
import app.widget.Widget;
import java.util.ArrayList;
import java.util.Iterator;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.math.MathUtils;

public final class InputHandler extends InputAdapter {
  /**
   * Selects the screen branch: 0 achievements, 1 age, 2 map editor, 3 language select, 4 settings,
   * 5 stats recap. mouseMoved, touchDown and touchUp treat any other value as StatsScreen, while
   * scrolled and touchDragged handle it only for 6.
   */
  public final int kind;
  /**
   * Screen the events act on; its runtime class must match kind.
   */
  public final ScreenAdapter target;

  public InputHandler(ScreenAdapter newTarget, int newKind) {
    this.kind = newKind;
    this.target = newTarget;
  }

  @Override
  public final boolean mouseMoved(int x, int y) {
    // Hover handling: each branch updates selected or hover flags from the pointer position, and
    // every branch except the map editor leaves the event unhandled.
    switch (this.kind) {
    case 0:
      AchievementScreen screen0 = (AchievementScreen) this.target;
      {
        // Cleared first so that moving off every row leaves no row highlighted.
        screen0.selectedIndex = -1;
        {
          int left = screen0.listLeft;
          // The horizontal bound adds listRight to listLeft as given; the vertical test spans
          // listHeightVisible below listTop, and both ends are inclusive.
          if (x >= left && x <= left + screen0.listRight) {
            int top = screen0.listTop;
            if (y >= top && y <= top + screen0.listHeightVisible) {
              for (int index = 0; index < screen0.achievements.size(); ++index) {
                int firstItemY = screen0.firstItemY;
                int itemHeight = screen0.itemHeight;
                int itemSpacing = screen0.itemSpacing;
                int rowTop = MathUtil.rowTop(itemHeight, itemSpacing, index, firstItemY);
                {
                  int scroll = (int) screen0.scrollOffset;
                  {
                    // The row's on-screen top is its layout top minus the current scroll truncated
                    // to int; e.g. rowTop 400 with scrollOffset 120.7 gives rowY 280, so y from
                    // 280 up to 280 + itemHeight - 1 hits this row.
                    int rowY = rowTop - scroll;
                    {
                      if (y >= rowY && y < rowY + itemHeight) {
                        screen0.selectedIndex = index;
                        // The first row hit wins and the scan stops.
                        break;
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // Menu hover is independent of the list: each visible widget is marked selected when the
        // pointer is inside its half-open box [posX, posX + width) by [posY, posY + height), and
        // unselected otherwise. Invisible widgets keep their previous flag.
        if (screen0.menu != null) {
          ArrayList children = screen0.menu.children;
          {
            if (children != null) {
              Iterator iterator = children.iterator();
              {
                while (iterator.hasNext()) {
                  Widget next = (Widget) iterator.next();
                  {
                    Widget widget = next;
                    {
                      if (widget != null && widget.visible) {
                        {
                          int left = widget.posX;
                          {
                            int top = widget.posY;
                            if (x >= left && x < left + widget.width && y >= top && y < top + widget.height) {
                              widget.selected = true;
                            } else {
                              widget.selected = false;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Hover never consumes the event here.
      return false;
    case 1:
      AgeScreen screen1 = (AgeScreen) this.target;
      {
        // On the age screen, hover only marks stage widgets; the slider handle has no hover state.
        if (screen1.stage != null) {
          ArrayList children = screen1.stage.children;
          {
            if (children != null) {
              Iterator iterator = children.iterator();
              {
                while (iterator.hasNext()) {
                  Widget next = (Widget) iterator.next();
                  {
                    Widget widget = next;
                    {
                      if (widget != null && widget.visible) {
                        {
                          int left = widget.posX;
                          {
                            int top = widget.posY;
                            if (x >= left && x < left + widget.width && y >= top && y < top + widget.height) {
                              widget.selected = true;
                            } else {
                              widget.selected = false;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      return false;
    case 2:
      MapEditorScreen2 screen2 = (MapEditorScreen2) this.target;
      {
        // The stage counts y from the bottom of the screen
        int flippedY = Ui.screenHeight - y;
        // stage is read directly, so it must be non-null before the first move.
        ArrayList children = screen2.stage.children;
        if (children != null) {
          Iterator iterator = children.iterator();
          {
            while (iterator.hasNext()) {
              Widget next = (Widget) iterator.next();
              {
                Widget widget = next;
                {
                  if (widget != null && widget.visible) {
                    {
                      int left = widget.posX;
                      {
                        int top = widget.posY;
                        // The flipped y is compared with posY, so widget boxes here are measured
                        // upward from the bottom edge.
                        if (x >= left && x < left + widget.width && flippedY >= top && flippedY < top + widget.height) {
                          widget.selected = true;
                        } else {
                          widget.selected = false;
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Hover over the editor is always reported as consumed.
      return true;
    case 3:
      LanguageSelectScreen screen3 = (LanguageSelectScreen) this.target;
      {
        // While the popup is open, only its two buttons get hover flags and stage widgets keep
        // their old state.
        if (screen3.popupOpen) {
          screen3.simHover = LanguageSelectScreen.hitTest(screen3.simX, screen3.simY, screen3.popupButtonWidth, screen3.popupButtonHeight, x, y);
          screen3.tradHover = LanguageSelectScreen.hitTest(screen3.tradX, screen3.tradY, screen3.popupButtonWidth, screen3.popupButtonHeight, x, y);
        } else if (screen3.stage != null) {
          ArrayList children = screen3.stage.children;
          {
            if (children != null) {
              Iterator iterator = children.iterator();
              {
                while (iterator.hasNext()) {
                  Widget next = (Widget) iterator.next();
                  {
                    Widget widget = next;
                    {
                      if (widget != null && widget.visible) {
                        {
                          int left = widget.posX;
                          {
                            int top = widget.posY;
                            if (x >= left && x < left + widget.width && y >= top && y < top + widget.height) {
                              widget.selected = true;
                            } else {
                              widget.selected = false;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      return false;
    case 4:
      SettingsScreen screen4 = (SettingsScreen) this.target;
      // The parallax target follows the pointer: x maps to +40 at the left edge, 0 at the centre
      // and -40 at the right, and y maps to -20 at the top and +20 at the bottom. E.g. x 960 on a
      // 1280-wide window gives -(0.75 - 0.5) * 80 = -20.
      float offsetX = -((float) x / Gdx.graphics.getWidth() - 0.5F) * 80.0F;
      {
        screen4.targetOffsetX = offsetX;
        screen4.targetOffsetY = ((float) y / Gdx.graphics.getHeight() - 0.5F) * 40.0F;
        if (screen4.scrollPane != null) {
          ArrayList children = screen4.scrollPane.children;
          {
            if (children != null) {
              Iterator iterator = children.iterator();
              {
                while (iterator.hasNext()) {
                  Widget next = (Widget) iterator.next();
                  {
                    Widget widget = next;
                    {
                      if (widget != null && widget.visible) {
                        {
                          int left = widget.posX;
                          {
                            int top = widget.posY;
                            if (x >= left && x < left + widget.width && y >= top && y < top + widget.height) {
                              widget.selected = true;
                            } else {
                              widget.selected = false;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // Tabs, apply and back buttons are tested with SettingsScreen.hitTest rather than the
        // plain box test used for pane children.
        if (screen4.tabButtons != null) {
          LabeledButton[] buttons = screen4.tabButtons;
          int count = buttons.length;
          for (int index = 0; index < count; ++index) {
            LabeledButton entry = buttons[index];
            {
              LabeledButton tab = entry;
              {
                if (tab != null) {
                  tab.selected = SettingsScreen.hitTest(screen4, x, y, tab);
                }
              }
            }
          }
        }
        if (screen4.applyButton != null) {
          screen4.applyButton.selected = SettingsScreen.hitTest(screen4, x, y, screen4.applyButton);
        }
        if (screen4.backButton != null) {
          screen4.backButton.selected = SettingsScreen.hitTest(screen4, x, y, screen4.backButton);
        }
      }
      return false;
    case 5:
      StatsRecapScreen screen5 = (StatsRecapScreen) this.target;
      {
        // canGoBack and canGoForward track hover over the back and next buttons. Back can only
        // light up from page 1 and next only below page 4, so pages run 0 to 4.
        if (screen5.page > 0) {
          if (StatsRecapScreen.isInside(screen5, screen5.backButtonX, screen5.backButtonY, x, y)) {
            screen5.canGoBack = true;
          } else {
            screen5.canGoBack = false;
          }
        } else {
          screen5.canGoBack = false;
        }
        if (screen5.page < 4) {
          if (StatsRecapScreen.isInside(screen5, screen5.nextButtonX, screen5.nextButtonY, x, y)) {
            screen5.canGoForward = true;
          } else {
            screen5.canGoForward = false;
          }
        } else {
          screen5.canGoForward = false;
        }
      }
      return false;
    default:
      // Any kind above 5 lands here, so the target must be a StatsScreen.
      StatsScreen screen6 = (StatsScreen) this.target;
      {
        if (screen6.menu != null) {
          ArrayList children = screen6.menu.children;
          {
            if (children != null) {
              Iterator iterator = children.iterator();
              {
                while (iterator.hasNext()) {
                  Widget next = (Widget) iterator.next();
                  {
                    Widget widget = next;
                    {
                      if (widget != null && widget.visible) {
                        {
                          int left = widget.posX;
                          {
                            int top = widget.posY;
                            if (x >= left && x < left + widget.width && y >= top && y < top + widget.height) {
                              widget.selected = true;
                            } else {
                              widget.selected = false;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      return false;
    }
  }

  @Override
  public boolean scrolled(float amountX, float amountY) {
    switch (this.kind) {
    case 0:
      AchievementScreen screen0 = (AchievementScreen) this.target;
      // Wheel scrolling applies only when the list overflows (maxScroll above zero); otherwise the
      // event is left unhandled.
      if (screen0.maxScroll > 0.0F) {
        // Each wheel unit moves 120 pixels and the result is clamped to [0, maxScroll]; e.g.
        // offset 250, maxScroll 300 and amountY 1 give 370, clamped to 300.
        screen0.scrollOffset += amountY * 120.0F;
        screen0.scrollOffset = MathUtils.clamp(screen0.scrollOffset, 0.0F, screen0.maxScroll);
        // Zeroing scrollVelocity drops the step stored there by the last drag.
        screen0.scrollVelocity = 0.0F;
        return true;
      }
      return false;
    case 2:
      // Whatever the stage's tick returns is passed back as the handled flag.
      return ((MapEditorScreen2) this.target).stage.tick(amountY);
    case 4:
      SettingsScreen screen2 = (SettingsScreen) this.target;
      // Needs overflow and a visible pane; if either is missing, the wheel event is left
      // unhandled.
      if (screen2.maxScroll > 0.0F && screen2.scrollPane != null && screen2.scrollPane.visible) {
        {
          float scaledStep = Ui.scaled(50);
          float step = scaledStep;
          {
            float previous = screen2.scrollOffset;
            // Only the sign of amountY is used, so each event moves exactly one scaled step,
            // whatever its magnitude.
            screen2.scrollOffset = screen2.scrollOffset + Math.signum(amountY) * step;
            screen2.scrollOffset = Math.max(0.0F, Math.min(screen2.maxScroll, screen2.scrollOffset));
            // The change is measured after clamping so the children shift by exactly what the
            // offset moved; e.g. maxScroll 80, offset 60 and step 50 give 110, clamped to 80, so
            // delta is 20 and the children move by -20. The int cast truncates fractions.
            float delta = screen2.scrollOffset - previous;
            {
              // At either end delta is zero and the children stay put.
              if (delta != 0.0F) {
                screen2.scrollPane.moveChildren(0, (int) (-delta));
              }
            }
          }
        }
        return true;
      }
      return false;
    case 6:
      StatsScreen screen4 = (StatsScreen) this.target;
      // Same wheel handling as kind 0, applied to StatsScreen.
      if (screen4.maxScroll > 0.0F) {
        screen4.scrollOffset += amountY * 120.0F;
        screen4.scrollOffset = MathUtils.clamp(screen4.scrollOffset, 0.0F, screen4.maxScroll);
        screen4.scrollVelocity = 0.0F;
        return true;
      }
      return false;
    default:
      // Kinds 1, 3, 5 and any value other than 0, 2, 4 and 6 fall back to InputAdapter, which
      // reports the scroll as not handled.
      return super.scrolled(amountX, amountY);
    }
  }

  @Override
  public final boolean touchDown(int x, int y, int pointer, int button) {
    // Press handling: each branch decides whether the press starts a drag, arms a button or goes
    // to a widget container.
    switch (this.kind) {
    case 0:
      AchievementScreen screen0 = (AchievementScreen) this.target;
      {
        // The menu gets the press first. Only a press it does not take starts a drag, and only
        // when it lands inside the list box while the list overflows.
        boolean handled = screen0.menu != null ? screen0.menu.touchDown2(x, y) : false;
        if (!handled && screen0.maxScroll > 0.0F && x >= screen0.listX && x <= screen0.listX + screen0.listWidth && y >= screen0.listTop && y <= screen0.listTop + screen0.listHeightVisible) {
          screen0.dragging = true;
          // pendingCount holds the last pointer y for touchDragged; -1 means no drag is in
          // progress.
          screen0.pendingCount = y;
          screen0.scrollVelocity = 0.0F;
          return true;
        }
        return handled;
      }
    case 1:
      AgeScreen screen1 = (AgeScreen) this.target;
      {
        boolean handled = false;
        int handleWidth;
        int sliderX;
        int sliderY;
        int sliderHeight;
        int sliderWidth;
        int handleHeight;
        {
          sliderY = screen1.sliderY;
          handleHeight = screen1.handleHeight;
          sliderHeight = screen1.sliderHeight;
        }
        // The hit area is the track grown by handleHeight above and below and by handleWidth left
        // and right, so the handle can be grabbed at either end.
        int top = sliderY - handleHeight;
        int height = handleHeight * 2 + sliderHeight;
        if (x >= (sliderX = screen1.sliderX) - (handleWidth = screen1.handleWidth) && x <= sliderX + (sliderWidth = screen1.sliderWidth) + handleWidth && y >= top && y <= top + height) {
          screen1.handleHighlighted = true;
          screen1.hasInitialAge = true;
          // Age comes from the press position along the track, clamped to 0..1 and scaled to
          // 0..99; e.g. sliderX 100, sliderWidth 200 and x 200 give 0.5, and round(49.5) = 50. A
          // press in the margin left of the track gives 0.
          float fraction = Math.max(0.0F, Math.min(1.0F, (float) (x - sliderX) / (float) sliderWidth));
          AgeScreen.setAge(screen1, Math.round(fraction * 99.0F));
          // pendingAge keeps the press x and fadeTimer the age set by it; touchDragged measures
          // the drag relative to both.
          screen1.pendingAge = x;
          screen1.fadeTimer = (float) screen1.age;
          return true;
        }
        // Presses outside the slider go to the stage only when it is visible.
        if (screen1.stage != null && screen1.stage.visible) {
          handled = screen1.stage.touchDown2(x, y);
        }
        return handled;
      }
    case 2:
      MapEditorScreen2 screen2 = (MapEditorScreen2) this.target;
      {
        // The stage's result is ignored; the editor always consumes presses.
        screen2.stage.touchDown2(x, y);
      }
      return true;
    case 3:
      LanguageSelectScreen screen3 = (LanguageSelectScreen) this.target;
      // An open popup swallows presses; its buttons act on release in touchUp.
      if (screen3.popupOpen) {
        return true;
      } else {
        boolean handled = screen3.stage != null && screen3.stage.visible ? screen3.stage.touchDown2(x, y) : false;
        return handled;
      }
    case 4:
      SettingsScreen screen4 = (SettingsScreen) this.target;
      {
        // pressedIndex and hoveredIndex hold the press x and y as the parallax drag anchor, and
        // selectedIndex holds the y used as the scroll drag anchor.
        screen4.pressedIndex = x;
        screen4.hoveredIndex = y;
        screen4.selectedIndex = y;
        screen4.scrolling = false;
        screen4.scrollVelocity = 0.0F;
        if (screen4.tabButtons != null) {
          LabeledButton[] buttons = screen4.tabButtons;
          int count = buttons.length;
          for (int index = 0; index < count; ++index) {
            LabeledButton entry = buttons[index];
            {
              LabeledButton tab = entry;
              {
                // The first tab under the pointer is marked as pressed through its disabled flag
                // and the event ends. touchUp clears the flag and fires the tab only if the
                // release is still over it.
                if (tab != null && SettingsScreen.hitTest(screen4, x, y, tab)) {
                  tab.disabled = true;
                  return true;
                }
              }
            }
          }
        }
        if (screen4.applyButton != null && SettingsScreen.hitTest(screen4, x, y, screen4.applyButton)) {
          screen4.applyButton.disabled = true;
          return true;
        }
        if (screen4.backButton != null && SettingsScreen.hitTest(screen4, x, y, screen4.backButton)) {
          screen4.backButton.disabled = true;
          return true;
        }
        // Presses outside the panel box, or with no visible pane, are left unhandled.
        if (screen4.scrollPane == null || !screen4.scrollPane.visible || x < screen4.panelX || x > screen4.panelX + screen4.panelWidth || y < screen4.panelY || y > screen4.panelY + screen4.panelHeight) {
          return false;
        }
        {
          // The pane handles the press first; the sliders' disabled flags are read after it.
          screen4.scrollPane.touchDown2(x, y);
        }
        // In this order, the first slider whose disabled flag is set raises the mode flag that
        // touchDragged will follow and applies the press x at once. If no slider is set, the drag
        // scrolls the pane.
        if (screen4.thicknessSlider != null && screen4.thicknessSlider.disabled) {
          screen4.autoRefresh = true;
          SettingsScreen.updateBorderThickness(screen4, x, screen4.thicknessSlider.posX, screen4.thicknessSlider.width);
        } else if (screen4.sdfSlider != null && screen4.sdfSlider.disabled) {
          screen4.gradientModeFlag = true;
          SettingsScreen.updateSdfThickness(screen4, x, screen4.sdfSlider.posX, screen4.sdfSlider.width);
        } else if (screen4.glowSlider != null && screen4.glowSlider.disabled) {
          screen4.shaderFlag = true;
          SettingsScreen.updateGlowSize(screen4, x, screen4.glowSlider.posX, screen4.glowSlider.width);
        } else if (screen4.alphaSlider != null && screen4.alphaSlider.disabled) {
          screen4.dirtyFlag = true;
          SettingsScreen.updateGradientAlpha(screen4, x, screen4.alphaSlider.posX, screen4.alphaSlider.width);
        } else {
          screen4.scrolling = true;
        }
      }
      return true;
    case 5:
      StatsRecapScreen screen5 = (StatsRecapScreen) this.target;
      // A press only arms a button; the page changes on release in touchUp. Every press is
      // consumed.
      if (screen5.page > 0 && StatsRecapScreen.isInside(screen5, screen5.backButtonX, screen5.backButtonY, x, y)) {
        screen5.backPressed = true;
      } else if (screen5.page < 4 && StatsRecapScreen.isInside(screen5, screen5.nextButtonX, screen5.nextButtonY, x, y)) {
        screen5.nextPressed = true;
      }
      return true;
    default:
      StatsScreen screen6 = (StatsScreen) this.target;
      {
        boolean handled = screen6.menu != null ? screen6.menu.touchDown2(x, y) : false;
        // Same as kind 0, using StatsScreen's panel and list bounds, with pendingIndex as the last
        // drag y.
        if (!handled && screen6.maxScroll > 0.0F && x >= screen6.panelX && x <= screen6.panelX + screen6.panelWidth && y >= screen6.listY && y <= screen6.listY + screen6.listHeight) {
          screen6.dragging = true;
          screen6.pendingIndex = y;
          screen6.scrollVelocity = 0.0F;
          return true;
        }
        return handled;
      }
    }
  }

  @Override
  public boolean touchDragged(int x, int y, int pointer) {
    switch (this.kind) {
    case 0:
      AchievementScreen screen0 = (AchievementScreen) this.target;
      // Runs only between a drag-starting touchDown and the touchUp that resets pendingCount to
      // -1.
      if (screen0.dragging && screen0.pendingCount != -1) {
        {
          int lastY = screen0.pendingCount;
          // Dragging up scrolls down: the offset grows by last y minus current y, so last 300 and
          // now 280 add 20. The step is kept as scrollVelocity and y becomes the new anchor.
          int distance = lastY - y;
          {
            float delta = distance;
            {
              screen0.scrollOffset += delta;
              screen0.scrollOffset = Math.max(0.0F, Math.min(screen0.maxScroll, screen0.scrollOffset));
              screen0.scrollVelocity = delta;
              screen0.pendingCount = y;
            }
          }
        }
        return true;
      }
      return false;
    case 1:
      AgeScreen screen1 = (AgeScreen) this.target;
      if (screen1.handleHighlighted) {
        // The drag is measured from the press, not from the previous event: the pixel distance is
        // scaled to age units over the track width and added to the age at press. E.g. width 200,
        // a press at x 200 giving age 50, then a drag to x 260 adds 29.7, so the age becomes
        // round(79.7) = 80.
        float ageDelta = (float) (x - screen1.pendingAge) * 99.0F / (float) screen1.sliderWidth;
        AgeScreen.setAge(screen1, Math.round(screen1.fadeTimer + ageDelta));
        return true;
      }
      return false;
    case 2:
      MapEditorScreen2 screen2 = (MapEditorScreen2) this.target;
      {
        // The stage's result is ignored and every drag is consumed.
        screen2.stage.isInside(x, y);
      }
      return true;
    case 4:
      SettingsScreen screen3 = (SettingsScreen) this.target;
      {
        // A slider drag started by touchDown takes the whole event; each check tests its own mode
        // flag and requires the pane to exist.
        if (screen3.autoRefresh && screen3.thicknessSlider != null && screen3.scrollPane != null) {
          SettingsScreen.updateBorderThickness(screen3, x, screen3.thicknessSlider.posX, screen3.thicknessSlider.width);
          return true;
        }
        if (screen3.gradientModeFlag && screen3.sdfSlider != null && screen3.scrollPane != null) {
          SettingsScreen.updateSdfThickness(screen3, x, screen3.sdfSlider.posX, screen3.sdfSlider.width);
          return true;
        }
        if (screen3.shaderFlag && screen3.glowSlider != null && screen3.scrollPane != null) {
          SettingsScreen.updateGlowSize(screen3, x, screen3.glowSlider.posX, screen3.glowSlider.width);
          return true;
        }
        if (screen3.dirtyFlag && screen3.alphaSlider != null && screen3.scrollPane != null) {
          SettingsScreen.updateGradientAlpha(screen3, x, screen3.alphaSlider.posX, screen3.alphaSlider.width);
          return true;
        }
        // Parallax: the target offsets move by a quarter of the pointer travel, x with the drag
        // and y against it, clamped to the same ±40 and ±20 as hover. E.g. a drag 20 pixels right
        // adds 5.
        if (screen3.pressedIndex != -1 && screen3.hoveredIndex != -1) {
          screen3.targetOffsetX = screen3.targetOffsetX + (float) (x - screen3.pressedIndex) * 0.25F;
          screen3.targetOffsetY = screen3.targetOffsetY - (float) (y - screen3.hoveredIndex) * 0.25F;
          screen3.targetOffsetX = Math.max(-40.0F, Math.min(40.0F, screen3.targetOffsetX));
          screen3.targetOffsetY = Math.max(-20.0F, Math.min(20.0F, screen3.targetOffsetY));
          screen3.pressedIndex = x;
          screen3.hoveredIndex = y;
        }
        // Pane scrolling follows the same upward-drag rule as kind 0, but, as with the wheel, the
        // children shift by the clamped change actually applied.
        if (screen3.scrolling && screen3.selectedIndex != -1) {
          float dragDelta = (float) (screen3.selectedIndex - y);
          float delta = dragDelta;
          {
            float previous = screen3.scrollOffset;
            {
              screen3.scrollOffset += delta;
              screen3.scrollOffset = Math.max(0.0F, Math.min(screen3.maxScroll, screen3.scrollOffset));
              float previousOffset = previous;
              {
                float applied = screen3.scrollOffset - previousOffset;
                {
                  if (screen3.scrollPane != null) {
                    screen3.scrollPane.moveChildren(0, (int) (-applied));
                  }
                  screen3.scrollVelocity = delta;
                  screen3.selectedIndex = y;
                }
              }
            }
          }
        }
      }
      // Reported as not handled even after the parallax or the pane moved.
      return false;
    case 6:
      StatsScreen screen4 = (StatsScreen) this.target;
      // Same drag scrolling as kind 0, for StatsScreen.
      if (screen4.dragging && screen4.pendingIndex != -1) {
        {
          int lastY = screen4.pendingIndex;
          int distance = lastY - y;
          {
            float delta = distance;
            {
              screen4.scrollOffset += delta;
              screen4.scrollOffset = Math.max(0.0F, Math.min(screen4.maxScroll, screen4.scrollOffset));
              screen4.scrollVelocity = delta;
              screen4.pendingIndex = y;
            }
          }
        }
        return true;
      }
      return false;
    default:
      // Other kinds fall back to InputAdapter and report the drag as not handled.
      return super.touchDragged(x, y, pointer);
    }
  }

  @Override
  public final boolean touchUp(int x, int y, int pointer, int button) {
    // Release handling ends the drag or press state set by touchDown and fires any button released
    // where it was pressed.
    switch (this.kind) {
    case 0:
      AchievementScreen screen0 = (AchievementScreen) this.target;
      boolean handled0 = false;
      // Ending a drag consumes the release and keeps it from the menu; otherwise the menu gets it.
      if (screen0.dragging) {
        screen0.dragging = false;
        screen0.pendingCount = -1;
        handled0 = true;
      } else if (screen0.menu != null) {
        handled0 = screen0.menu.touchUp2(x, y);
      }
      return handled0;
    case 1:
      AgeScreen screen1 = (AgeScreen) this.target;
      boolean handled1 = false;
      // Releasing a grabbed handle consumes the event without reaching the stage.
      if (screen1.handleHighlighted) {
        screen1.handleHighlighted = false;
        return true;
      }
      if (screen1.stage != null && screen1.stage.visible) {
        handled1 = screen1.stage.touchUp2(x, y);
      }
      return handled1;
    case 2:
      MapEditorScreen2 screen2 = (MapEditorScreen2) this.target;
      {
        // The stage's result is ignored; every release is consumed.
        screen2.stage.touchUp2(x, y);
      }
      return true;
    case 3:
      LanguageSelectScreen screen3 = (LanguageSelectScreen) this.target;
      if (screen3.popupOpen) {
        // A release on a popup button chooses that language, and a release elsewhere closes the
        // popup. Either way the event is consumed.
        if (LanguageSelectScreen.hitTest(screen3.simX, screen3.simY, screen3.popupButtonWidth, screen3.popupButtonHeight, x, y)) {
          LanguageSelectScreen.selectLanguage(screen3, screen3.zhIndex);
        } else if (LanguageSelectScreen.hitTest(screen3.tradX, screen3.tradY, screen3.popupButtonWidth, screen3.popupButtonHeight, x, y)) {
          LanguageSelectScreen.selectLanguage(screen3, screen3.zhTwIndex);
        } else {
          screen3.popupOpen = false;
        }
        return true;
      }
      boolean handled3;
      {
        handled3 = false;
        if (screen3.stage != null && screen3.stage.visible) {
          handled3 = screen3.stage.touchUp2(x, y);
        }
      }
      return handled3;
    case 4:
      SettingsScreen screen4 = (SettingsScreen) this.target;
      {
        // Every drag mode ends on release. selectedIndex is not reset here; the next touchDown
        // rewrites it.
        screen4.pressedIndex = -1;
        screen4.hoveredIndex = -1;
        screen4.scrolling = false;
        screen4.autoRefresh = false;
        screen4.gradientModeFlag = false;
        screen4.shaderFlag = false;
        screen4.dirtyFlag = false;
        if (screen4.tabButtons != null) {
          LabeledButton[] buttons = screen4.tabButtons;
          int count = buttons.length;
          for (int index = 0; index < count; ++index) {
            LabeledButton entry = buttons[index];
            {
              LabeledButton tab = entry;
              {
                // Only the tab armed by touchDown is handled: its flag is cleared, it fires only
                // if the release is still over it, and the release is consumed either way.
                if (tab != null && tab.disabled) {
                  tab.disabled = false;
                  if (SettingsScreen.hitTest(screen4, x, y, tab)) {
                    tab.act();
                  }
                  return true;
                }
              }
            }
          }
        }
        // Apply and back fire only when released on themselves. A release elsewhere clears the
        // flag and falls through to the pane.
        if (screen4.applyButton != null && screen4.applyButton.disabled) {
          screen4.applyButton.disabled = false;
          if (SettingsScreen.hitTest(screen4, x, y, screen4.applyButton)) {
            screen4.applyButton.act();
            return true;
          }
        }
        if (screen4.backButton != null && screen4.backButton.disabled) {
          screen4.backButton.disabled = false;
          if (SettingsScreen.hitTest(screen4, x, y, screen4.backButton)) {
            screen4.backButton.act();
            return true;
          }
        }
        boolean handled = false;
        if (screen4.scrollPane != null && screen4.scrollPane.visible) {
          handled = screen4.scrollPane.touchUp2(x, y);
        }
        return handled;
      }
    case 5:
      StatsRecapScreen screen5 = (StatsRecapScreen) this.target;
      // A release on an armed back button steps back a page, or from page 0 opens a new
      // StatsScreen.
      if (screen5.backPressed && StatsRecapScreen.isInside(screen5, screen5.backButtonX, screen5.backButtonY, x, y)) {
        if (screen5.page > 0) {
          // Resetting fadeTime and elapsed restarts the page's timers from zero.
          --screen5.page;
          screen5.fadeTime = 0.0F;
          screen5.elapsed = 0.0F;
        } else {
          Game holder = screen5.game;
          {
            Object background = StatsScreen.BACKGROUND;
            {
              GameContext game = screen5.game;
              {
                holder.setScreen(new StatsScreen(game));
              }
            }
          }
        }
        screen5.backPressed = false;
      } else if (screen5.nextPressed && StatsRecapScreen.isInside(screen5, screen5.nextButtonX, screen5.nextButtonY, x, y)) {
        if (screen5.page < 4) {
          ++screen5.page;
          screen5.fadeTime = 0.0F;
          screen5.elapsed = 0.0F;
        } else {
          Object background = StatsScreen.BACKGROUND;
          {
            GameContext game = screen5.game;
            {
              game.setScreen(new StatsScreen(game));
            }
          }
        }
        screen5.nextPressed = false;
      } else {
        screen5.backPressed = false;
        screen5.nextPressed = false;
        if (screen5.page < 4) {
          ++screen5.page;
          screen5.fadeTime = 0.0F;
          screen5.elapsed = 0.0F;
        } else {
          Object background = StatsScreen.BACKGROUND;
          {
            GameContext game = screen5.game;
            {
              game.setScreen(new StatsScreen(game));
            }
          }
        }
      }
      // Every release is consumed.
      return true;
    default:
      StatsScreen screen6 = (StatsScreen) this.target;
      boolean handled6 = false;
      // Same release handling as kind 0, for StatsScreen.
      if (screen6.dragging) {
        screen6.dragging = false;
        screen6.pendingIndex = -1;
        handled6 = true;
      } else if (screen6.menu != null) {
        handled6 = screen6.menu.touchUp2(x, y);
      }
      return handled6;
    }
  }
}
