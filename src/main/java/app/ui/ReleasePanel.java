/*
 * Runs a modal panel for releasing countries out of the player's land. Showing it fills
 * pendingCountries with world templates that have zero pixels but a positive originalPixels, and
 * lists them after a fixed "create custom country" row and before the custom entries. Row taps
 * create or expand PendingRelease entries. Expanded rows offer puppet, alliance and play-as
 * toggles and a territory picker, which hides the panel and starts map painting. The bottom Create
 * button applies every entry that has territory, then hands the released tags to
 * processReleaseQueue, which opens a flag dialog per tag in turn. Scroll state is shared by
 * touchDown2, isInside, touchUp2, tick and update, and rowHeight/rowY define the layout that draw
 * and hit-testing both rely on.
 */
package app.ui;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.colorpicker.ImageEditDialog;
import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;
import app.util.LayoutUtil;
import com.badlogic.gdx.math.MathUtils;
import app.util.MathUtil;
import app.war.CountryTemplate;
import app.war.DebugActionRunnable;
import app.war.GameScreen;
import app.war.SortComparator;
import app.war.TaskRunnable;
import app.war.Ui;
import app.war.WarManager;
import app.widget.LabeledButton;
import app.widget.Widget;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/**
 * A fixed-size panel widget; its geometry is computed once in the constructor from the screen size
 * and is not recomputed on resize.
 */
public final class ReleasePanel extends UiWidget {
   public static final Color labelColor = Ui.labelColor;
   /**
    * Muted tone used for cost numbers and the "remaining" line when the player can afford them.
    */
   public static final Color goldColor = new Color(0.34F, 0.38F, 0.3F, 1.0F);
   /**
    * Translucent tint for the dot pattern drawn by drawGrid behind panels and info boxes.
    */
   public static final Color gridColor = new Color(0.75F, 0.7F, 0.63F, 0.35F);
   /**
    * Half-transparent black drawn over the whole screen while the panel is visible, dimming the
    * map behind it.
    */
   public static final Color overlayColor = new Color(0.0F, 0.0F, 0.0F, 0.45F);
   /**
    * Highlight for linked rows, checkmarks and the territory progress fill.
    */
   public static final Color accentColor = Color.valueOf("3a7d4fff");
   public static final Color lightTextColor = Color.valueOf("dff0e6ff");
   /**
    * Fill of a toggle button that is on; disabledColor below is the fill when it is off.
    */
   public static final Color enabledColor = Color.valueOf("2d6b3fff");
   public static final Color disabledColor = Color.valueOf("991b1bff");
   /**
    * Pixels the list content is shifted up; kept within 0..maxScroll by every writer.
    */
   public float scrollOffset = 0.0F;
   /**
    * Largest allowed scrollOffset, recomputed by updateScrollBounds; 0 when all rows fit.
    */
   public float maxScroll = 0.0F;
   /**
    * Fling speed in pixels per second; set from drag movement, decayed in update, zeroed by wheel
    * scrolling and new touches.
    */
   public float scrollVelocity = 0.0F;
   /**
    * True from a press inside the list until the matching touchUp2; while true, isInside scrolls
    * with the pointer and rows lose hover highlight.
    */
   public boolean dragging = false;
   /**
    * Press position and scroll offset at drag start; touchUp2 compares the release point against
    * them to tell a tap from a drag.
    */
   public int dragStartY = 0;
   public int dragStartX = 0;
   /**
    * Pointer y of the previous drag event, used to derive scrollVelocity from the latest step
    * only.
    */
   public int lastDragY = 0;
   public float dragStartScroll = 0.0F;
   /**
    * One-shot flag set just before hiding for territory painting so the next show keeps the
    * current scroll position; setVisible clears it.
    */
   public boolean keepScrollOnShow = false;
   /**
    * Templates of countries that can be re-released, rebuilt and sorted on each show; list rows
    * 1..size map to these in order.
    */
   public final ArrayList<CountryTemplate> pendingCountries = new ArrayList<>();
   /**
    * Every release being prepared: entries whose target is set belong to a pendingCountries row,
    * entries without a target are custom countries. It survives hide/show, and a non-empty list
    * makes the bottom Create/Cancel bar appear and respond.
    */
   public final ArrayList<PendingRelease> releaseEntries = new ArrayList<>();
   /**
    * Panel rectangle in UI coordinates, where y grows downward as with the input coordinates used
    * throughout.
    */
   public final int panelWidth;
   public final int panelX;
   public final int panelY;
   public final int panelHeight;
   /**
    * Height of a collapsed row (its header); expanded rows add expandedExtraHeight for toggles,
    * picker and territory info.
    */
   public final int rowHeight;
   /**
    * Extra height for an expanded row. In dp it must hold 6 + 32 toggles + 8 + 32 picker + 8 + 56
    * info box = 142, leaving 18 of the 160 as bottom padding.
    */
   public final int expandedExtraHeight;
   /**
    * Vertical space between consecutive rows, included in rowY and updateScrollBounds.
    */
   public final int rowGap;
   /**
    * Scrollable list viewport; draw clips rows to it, and touches inside it start dragging.
    */
   public final int listX;
   public final int listY;
   public final int listWidth;
   public final int listHeight;

   static {
      Color.valueOf("1a1a2eee");
   }

   /**
    * Derives all layout from Ui.screenWidth/screenHeight and adds one child widget, the
    * panel-level cancel button. Example, if Ui.dp(n) returned n on an 800-high screen: panelHeight
    * = max(320, 800 - 125 - 24) = 651, cancelY = 651 - 48 - 20 = 583, and listHeight = 583 - 70 -
    * 16 = 497.
    */
   public ReleasePanel() {
      int screenWidth = Ui.screenWidth;
      int screenHeight = Ui.screenHeight;
      this.panelWidth = MathUtil.clamp(40, screenWidth, Ui.dp(380));
      this.panelX = Ui.dp(24);
      this.panelY = Ui.dp(125);
      // The panel stretches to dp(24) above the screen bottom but never gets shorter than dp(320),
      // so on small screens it can run past the bottom edge.
      this.panelHeight = Math.max(Ui.dp(320), screenHeight - this.panelY - Ui.dp(24));
      this.rowHeight = Ui.dp(56);
      this.expandedExtraHeight = Ui.dp(160);
      this.rowGap = Ui.dp(8);
      // The cancel button spans the panel width minus dp(24) margins on each side and sits dp(20)
      // above the panel bottom; cancelY is measured from the panel top.
      int cancelHeight = Ui.dp(48);
      int cancelWidth = this.panelWidth - Ui.dp(48);
      int cancelY = this.panelHeight - cancelHeight - Ui.dp(20);
      ArrayList<Widget> widgets = new ArrayList<>();
      // The only child widget; its action is the TaskRunnable with code 5 bound to this panel, and
      // it is drawn in the children loop of draw.
      widgets.add(
         new LabeledButton(
            Ui.dp(24),
            cancelY,
            cancelWidth,
            cancelHeight,
            LanguageManager.getString("paint_cancel"),
            Ui.buttonColor,
            Color.WHITE,
            new TaskRunnable(5, this)
         )
      );
      // The list starts dp(70) below the panel top, leaving room for the dp(44) header strip and
      // its divider.
      this.listX = Ui.dp(24) + this.panelX;
      this.listY = Ui.dp(70) + this.panelY;
      this.listWidth = this.panelWidth - Ui.dp(48);
      // The viewport ends dp(16) above the cancel button, so scrolled rows never overlap it.
      this.listHeight = cancelY - Ui.dp(70) - Ui.dp(16);
      // Registers the panel bounds and the child list with the base widget.
      this.setBoundsChildren(this.panelX, this.panelY, this.panelWidth, this.panelHeight, widgets, false, true);
      this.animated = false;
      // Starts hidden through the base method, so the overridden setVisible does not rebuild the
      // country list at construction.
      super.setVisible(false);
   }

   /**
    * Draws a toggle-style button whose fill shows its on/off state and brightens under the
    * pointer, with the label centered and shrunk to fit. It changes the shared Ui.font scale
    * temporarily and restores it before returning.
    */
   public static void drawTextButton(SpriteBatch batch, int x, int y, int width, int height, String text, boolean enabled, int mouseX, int mouseY) {
      Color fill = enabled ? enabledColor : disabledColor;
      // Hover test uses the mouse position converted to UI coordinates by draw, so it matches the
      // touch hit areas.
      if (mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height) {
         // cpy() makes a new Color, so brightening by 15% never alters the shared enabled/disabled
         // constants.
         fill = fill.cpy().mul(1.15F, 1.15F, 1.15F, 1.0F);
      }

      // Border is the fill darkened to 80%, so it follows hover and state automatically.
      Color border = fill.cpy().mul(0.8F, 0.8F, 0.8F, 1.0F);
      Ui.drawBorderedRect(x, y, width, height, Ui.dp(1), fill, border, batch);
      // The original scale is saved because the font is shared by all UI text and must be restored
      // after any shrink.
      float scaleX = Ui.font.getData().scaleX;
      float scaleY = Ui.font.getData().scaleY;
      GlyphLayout layout = Ui.glyphLayout;
      layout.setText(Ui.font, text);
      float textWidth = layout.width;
      float maxWidth = width - Ui.dp(6);
      // shrink the label so it fits inside the button
      if (textWidth > maxWidth) {
         // Example: a 200-wide label in a 150-wide button has maxWidth 150 - dp(6) = 144 (if dp is
         // identity), so factor = 0.72 and both axes scale by it, keeping the aspect ratio.
         float factor = maxWidth / textWidth;
         Ui.font.getData().setScale(scaleX * factor, factor * scaleY);
      }

      Ui.drawCenteredText(batch, text, width / 2 + x, height / 2 + y, Color.WHITE);
      // Restores the shared font scale so later text draws are unaffected by this button's shrink.
      Ui.font.getData().setScale(scaleX, scaleY);
   }

   /**
    * Hit test for the bottom bar's right-hand button: it starts one button width plus two dp(16)
    * gaps right of buttonX and is dp(48) tall, the same rectangle draw uses for the cancel button.
    */
   public static boolean isOverCancelButton(int x, int y) {
      return x >= buttonX() + Ui.dp(16) + buttonWidth() + Ui.dp(16)
         && x <= buttonX() + Ui.dp(16) + buttonWidth() + Ui.dp(16) + buttonWidth()
         && y >= buttonY()
         && y <= buttonY() + Ui.dp(48);
   }

   /**
    * Hit test for the bottom bar's left-hand button, starting dp(16) inside the bar; draw renders
    * the create button at this rectangle.
    */
   public static boolean isOverCreateButton(int x, int y) {
      return x >= buttonX() + Ui.dp(16) && x <= buttonX() + Ui.dp(16) + buttonWidth() && y >= buttonY() && y <= buttonY() + Ui.dp(48);
   }

   /**
    * Width shared by both bottom-bar buttons, derived from the dp(420) bar width through
    * MathUtil.center.
    */
   public static int buttonWidth() {
      return MathUtil.center(48, Ui.dp(420), 2);
   }

   /**
    * Top of the two bottom-bar buttons, placed within the dp(96) bar through
    * MathUtil.offsetFromEnd from createBarY.
    */
   public static int buttonY() {
      return MathUtil.offsetFromEnd(48, Ui.dp(96), 2, createBarY());
   }

   /**
    * Left edge of the dp(420)-wide bottom bar, computed with MathUtil.center from the screen
    * width.
    */
   public static int buttonX() {
      return MathUtil.center(420, Ui.screenWidth, 2);
   }

   /**
    * Top of the bottom bar, chosen so its dp(96) height ends dp(24) above the screen bottom.
    */
   public static int createBarY() {
      return Ui.screenHeight - Ui.dp(96) - Ui.dp(24);
   }

   /**
    * Draws a solid accent square of side size with a white check centered in it, then resets the
    * batch tint to white for later draws.
    */
   public static void drawCheckmark(SpriteBatch batch, int x, int y, int size) {
      batch.setColor(accentColor);
      ImageManager.getImage(GameImages.pixel).draw(batch, x, y, size, size);
      int half = size / 2;
      Ui.drawText(batch, "✓", x + half, y + half, Color.WHITE);
      batch.setColor(Color.WHITE);
   }

   /**
    * Fills a rectangle with small dots every dp(14), starting one step in and stopping before the
    * far edges. Example: width 60 with step 14 gives columns at 14, 28, 42 and 56. Leaves the
    * batch tint white.
    */
   public static void drawGrid(SpriteBatch batch, int x, int y, int width, int height) {
      batch.setColor(gridColor);
      int step = Ui.dp(14);
      int dotSize = Ui.dp(2);

      for (int dx = step; dx < width; dx += step) {
         for (int dy = step; dy < height; dy += step) {
            ImageManager.getImage(GameImages.pixel).draw(batch, x + dx, y + dy, dotSize, dotSize);
         }
      }

      batch.setColor(Color.WHITE);
   }

   /**
    * Draws the info box under an expanded row: the player's territory size, how many pixels this
    * entry has selected, what would remain, and a proportional bar. The box sits at listX + dp(10)
    * and the given y. Nothing is drawn when there is no player country.
    */
   public final void drawTerritoryInfo(SpriteBatch batch, PendingRelease entry, int y, int width, int height) {
      GameManager manager = GameManager.getInstance();
      Country player = manager != null ? manager.playerCountry : null;
      // Without a player there is no territory to compare against, so the whole box is skipped.
      if (player == null) {
         return;
      }

      int territorySize = player.getTerritorySize();
      HashSet territories = entry.territories;
      int selected = territories != null ? territories.size() : 0;
      // Clamped at zero so a selection larger than the current territory never shows a negative
      // remainder.
      int remaining = Math.max(0, territorySize - selected);
      int boxX = Ui.dp(10) + this.listX;
      batch.setColor(Ui.highlightColor);
      ImageManager.getImage(GameImages.pixel).draw(batch, boxX, y, width, height);
      batch.setColor(Color.WHITE);
      // A clear-filled rectangle with a label-colored border, so only the outline is drawn over
      // the highlight fill.
      Ui.drawBorderedRect(boxX, y, width, height, Ui.dp(1), Color.CLEAR, Ui.labelColor, batch);
      drawGrid(batch, Ui.dp(2) + boxX, Ui.dp(2) + y, width - Ui.dp(4), height - Ui.dp(4));
      String territoryText = LanguageManager.getString("dip_release_my_territory") + Ui.formatNumber(territorySize);
      StringBuilder selectedBuilder = new StringBuilder();
      MathUtil.appendLabel("dip_release_selected_px", ": ", selectedBuilder);
      String selectedText = selectedBuilder.append(Ui.formatNumber(selected)).append(" px").toString();
      StringBuilder remainingBuilder = new StringBuilder();
      MathUtil.appendLabel("dip_release_remaining_px", ": ", remainingBuilder);
      String remainingText = remainingBuilder.append(Ui.formatNumber(remaining)).append(" px").toString();
      int textY = Ui.dp(18) + y;
      // The small font is scaled down for this box and reset to 1.0 afterward rather than to any
      // earlier scale.
      Ui.smallFont.getData().setScale(0.85F, 0.85F);
      Ui.drawSmallText(batch, territoryText, Ui.dp(10) + boxX, textY, labelColor);
      GlyphLayout layout = Ui.glyphLayout;
      layout.setText(Ui.smallFont, selectedText);
      // Right-aligns the selected count inside the box using its measured width, on the same
      // baseline as the territory text.
      int selectedX = MathUtil.rightAlignX(10, boxX + width, (int)layout.width);
      Ui.drawSmallText(batch, selectedText, selectedX, textY, accentColor);
      Ui.smallFont.getData().setScale(1.0F, 1.0F);
      int barX = Ui.dp(10) + boxX;
      int barY = Ui.dp(26) + y;
      int barWidth = width - Ui.dp(20);
      int barHeight = Ui.dp(8);
      Ui.drawInsetBox(barX, barY, barWidth, barHeight, Ui.dp(1), Ui.borderColor, Ui.labelColor, batch);
      // Ratio is capped at 1 and treated as 0 when the player has no territory, avoiding division
      // by zero. Example: 100 of 400 selected on a 200-wide bar fills 50.
      int filled = (int)(Math.min(1.0F, territorySize > 0 ? (float)selected / territorySize : 0.0F) * (float)barWidth);
      if (filled > 0) {
         batch.setColor(accentColor);
         // The fill is inset by dp(1) on every side so the bar's border stays visible.
         ImageManager.getImage(GameImages.pixel).draw(batch, Ui.dp(1) + barX, Ui.dp(1) + barY, filled - Ui.dp(2), barHeight - Ui.dp(2));
         batch.setColor(Color.WHITE);
      }

      // The remaining-pixels line goes under the bar at an even smaller font scale.
      int remainingY = Ui.dp(48) + y;
      Ui.smallFont.getData().setScale(0.75F, 0.75F);
      Ui.drawSmallText(batch, remainingText, Ui.dp(10) + boxX, remainingY, goldColor);
      Ui.smallFont.getData().setScale(1.0F, 1.0F);
   }

   /**
    * Linear search over releaseEntries returning the first entry with this countryId, or null when
    * none exists; linked rows use it to learn whether they have an entry.
    */
   public final PendingRelease findEntry(int countryId) {
      for (PendingRelease entry : this.releaseEntries) {
         if (entry.countryId == countryId) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Recomputes maxScroll from the same row heights rowHeight reports, then clamps scrollOffset
    * into range. It must run after any change to entries, expansion or pendingCountries, or
    * scrolling would stop short or overshoot.
    */
   public final void updateScrollBounds() {
      // Starts with the always-present create row and its gap.
      int total = this.rowHeight + this.rowGap;

      for (CountryTemplate template : this.pendingCountries) {
         PendingRelease entry = this.findEntry(template.id);
         // A linked row counts as expanded only if an entry exists for it and is selected;
         // otherwise it is a plain header.
         total += (entry != null && entry.selected ? this.rowHeight + this.expandedExtraHeight : this.rowHeight) + this.rowGap;
      }

      // Custom entries follow the linked rows, in releaseEntries order, the same order rowHeight
      // and draw use.
      for (PendingRelease entry : this.getUnlinkedEntries()) {
         total += (entry.selected ? this.rowHeight + this.expandedExtraHeight : this.rowHeight) + this.rowGap;
      }

      // The trailing gap after the last row is dropped before subtracting the viewport. Example:
      // create row plus three collapsed rows with rowHeight 56 and gap 8 sums to 256, minus 8 is
      // 248; a 497 viewport gives maxScroll 0.
      float max = this.maxScroll = Math.max(0, total - this.rowGap - this.listHeight);
      // Clamping keeps the offset valid when content shrinks, for example after collapsing a row
      // near the bottom.
      this.scrollOffset = Math.max(0.0F, Math.min(this.scrollOffset, max));
   }

   /**
    * Steps through the released tags one at a time, opening the flag customization dialog for
    * tags[index] with a ContinueReleaseRunnable that holds the list and index. Once index passes
    * the end it posts DebugActionRunnable(7) to ScenarioHost.log and stops. If the dialog cannot
    * be shown, the runnable runs at once.
    */
   public final void processReleaseQueue(ArrayList<String> tags, int index) {
      // Terminal case; an empty list reaches it on the first call.
      if (index >= tags.size()) {
         ScenarioHost.log.postRunnable(new DebugActionRunnable(7));
         return;
      }

      String tag = tags.get(index);
      GameManager manager = GameManager.getInstance();
      // Red is the fallback when no world template has this tag, or when the manager or world is
      // missing.
      Color color = Color.RED;
      if (manager != null) {
         WarManager world = manager.world;
         if (world != null) {
            // Tags are compared case-insensitively; the first template with a matching tag
            // supplies the color.
            for (CountryTemplate template : (Collection<CountryTemplate>)world.countries.values()) {
               if (tag.equalsIgnoreCase(template.tag)) {
                  color = template.color;
                  break;
               }
            }
         }
      }

      // The continuation is created up front so every path below ends by running it, either
      // directly or through the dialog callback.
      ContinueReleaseRunnable next = new ContinueReleaseRunnable(this, tags, index);
      GameScreen screen = GameScreen.instance;
      if (screen != null && screen.menuScreen != null) {
         ImageEditDialog dialog = screen.menuScreen.imageEditDialog;
         // With a menu screen but no dialog, the step is skipped by running the continuation
         // immediately.
         if (dialog == null) {
            next.run();
            return;
         }

         // Other panels are hidden so the dialog is the only thing on screen.
         screen.hideAllPanels();
         int flagIndex = CountryFlagManager.getInstance().getFlagIndex(tag, color);
         // Converts 0..1 float channels to a two-digit hex string per channel, truncating.
         // Example: r = 0.5 gives 127, written as 7F; alpha is not included.
         String colorHex = String.format("#%02X%02X%02X", (int)(color.r * 255.0F), (int)(color.g * 255.0F), (int)(color.b * 255.0F));
         // When the lookup yields null or the key itself, the dialog title falls back to the
         // English text.
         String title = LanguageManager.getString("menu_upload_photo");
         dialog.open(
            title == null || title.equals("menu_upload_photo") ? "Customize Country" : title,
            flagIndex,
            colorHex,
            tag,
            new ColorChangeCallback(this, tag, screen, next)
         );
         return;
      }

      // Reached when there is no game screen or no menu screen; the queue keeps advancing without
      // any dialog.
      next.run();
   }

   /**
    * Height of list row index row. Row 0 is the create row, rows 1..countryCount are
    * pendingCountries, then custom entries follow. Example: with 2 countries and 1 custom entry,
    * row 3 maps to customIndex 0. Out-of-range rows get the collapsed height.
    */
   public final int rowHeight(int row) {
      if (row == 0) {
         return this.rowHeight;
      }

      int countryCount = this.pendingCountries.size();
      // A linked row is tall only when an entry exists for that country and is selected.
      if (row <= countryCount) {
         PendingRelease entry = this.findEntry(this.pendingCountries.get(row - 1).id);
         return entry != null && entry.selected ? this.rowHeight + this.expandedExtraHeight : this.rowHeight;
      }

      // Builds a fresh list of custom entries on each call, so the index always reflects the
      // current releaseEntries.
      ArrayList<PendingRelease> custom = this.getUnlinkedEntries();
      int customIndex = row - 1 - countryCount;
      if (customIndex >= 0 && customIndex < custom.size()) {
         return custom.get(customIndex).selected ? this.rowHeight + this.expandedExtraHeight : this.rowHeight;
      }

      // Fallback for indexes past the last row.
      return this.rowHeight;
   }

   /**
    * Top y of a row on screen: listY moved up by the scroll offset, plus the heights and gaps of
    * every earlier row. Rows above the viewport get values below listY.
    */
   public final int rowY(int row) {
      int y = this.listY - (int)this.scrollOffset;

      for (int index = 0; index < row; ++index) {
         y += this.rowHeight(index) + this.rowGap;
      }

      return y;
   }

   /**
    * Drag handler: while a drag started by touchDown2 is active, sets the scroll to the start
    * offset plus how far the pointer has moved up, clamped, and consumes the event. Otherwise
    * reports false.
    */
   @Override
   public final boolean isInside(int x, int y) {
      if (!this.visible) {
         return false;
      }

      // dragging is set only by a press inside the list, so this branch never scrolls from presses
      // elsewhere.
      if (this.dragging) {
         // Moving the finger up (smaller y) gives a positive delta and scrolls further. Example:
         // start y 300, start scroll 50, now y 260 gives 90.
         float delta = this.dragStartY - y;
         float target = this.dragStartScroll + delta;
         this.scrollOffset = Math.max(0.0F, Math.min(this.maxScroll, target));
         // The step since the previous event, times 10, becomes the fling speed used by update
         // after release.
         this.scrollVelocity = (this.lastDragY - y) * 10.0F;
         this.lastDragY = y;
         // Consumed so nothing under the panel also reacts to the drag.
         return true;
      }

      return false;
   }

   /**
    * Press handling. A press in the list viewport starts a drag and stops any fling. Presses on
    * the bottom bar buttons are consumed while entries exist, but their actions run in touchUp2.
    * Anything else goes to the base widget, where the cancel child lives.
    */
   @Override
   public final boolean touchDown2(int x, int y) {
      if (!this.visible) {
         return false;
      }

      // The drag start values recorded here are what touchUp2 measures against to separate taps
      // from drags.
      if (x >= this.listX && x <= this.listX + this.listWidth && y >= this.listY && y <= this.listY + this.listHeight) {
         this.dragging = true;
         this.dragStartY = y;
         this.dragStartX = x;
         this.lastDragY = y;
         this.dragStartScroll = this.scrollOffset;
         this.scrollVelocity = 0.0F;
         return true;
      }

      // The bar is only drawn and active while releaseEntries is non-empty, so presses there are
      // ignored otherwise.
      if (!this.releaseEntries.isEmpty() && (isOverCreateButton(x, y) || isOverCancelButton(x, y))) {
         return true;
      }

      // The base widget handles the panel's own cancel button and any other children.
      return super.touchDown2(x, y);
   }

   /**
    * Release handling: bottom bar Create and Cancel first, then child widgets, then the end of a
    * list drag, where a short movement is treated as a tap on a row or one of its controls. Every
    * tap that ends a list drag is consumed, even when it hits no row.
    */
   @Override
   public final boolean touchUp2(int x, int y) {
      if (!this.visible) {
         return false;
      }

      // Checked before the drag logic so a release on the bar wins even if the press started in
      // the list.
      if (!this.releaseEntries.isEmpty()) {
         if (isOverCreateButton(x, y)) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            // Only entries with a non-empty territory set can be released; entries with a null or
            // empty set are left out.
            ArrayList<PendingRelease> ready = new ArrayList<>();
            for (PendingRelease entry : this.releaseEntries) {
               HashSet territories = entry.territories;
               if (territories != null && !territories.isEmpty()) {
                  ready.add(entry);
               }
            }

            // Nothing ready: the panel stays open and a toast asks the user to select territory.
            if (ready.isEmpty()) {
               GameScreen screen = GameScreen.instance;
               if (screen != null) {
                  screen.showToast(LanguageManager.getString("dip_release_err_select"));
               }
            } else {
               // Hidden through the base method so the list is not rebuilt here; all entries are
               // cleared, including ones that were not ready.
               super.setVisible(false);
               // Cleared before the loop so the bar disappears and no entry can be applied twice;
               // the local ready list still holds the ones being processed.
               this.releaseEntries.clear();
               ArrayList<String> releasedTags = new ArrayList<>();
               String playAsKey = null;

               // Each ready entry is applied in list order. A non-null tag marks success, feeds
               // the puppet/alliance pass and goes into the flag dialog queue.
               for (PendingRelease entry : ready) {
                  String tag;
                  // Null target means a custom country named by the user; this branch builds its
                  // template and Country from scratch.
                  if (entry.target == null) {
                     // a brand-new country carved out of the player's territory
                     String name = entry.name;
                     Color color = entry.color;
                     int countryId = entry.countryId;
                     HashSet territories = entry.territories;
                     GameManager manager = GameManager.getInstance();
                     WarManager world;
                     Country player;
                     // All three of manager, world and player are required; if any is missing the
                     // entry is dropped (tag null) with no cost paid.
                     if (manager != null && (world = manager.world) != null && (player = manager.playerCountry) != null) {
                        int playerId = world.findIdByName(player.getName());
                        // Charges one eleventh of the player's total population in gold. Example:
                        // a population of 110000 costs 10000. This is the same cost the create row
                        // shows and checks.
                        player.addGold(-(player.getTotalPopulation() / 11L));
                        // Diplomacy points drop by 350 but are floored at zero.
                        player.diplomacyPoints = Math.max(0L, player.diplomacyPoints - 350);
                        GameManager tagManager = GameManager.getInstance();
                        WarManager tagWorld;
                        tagSearch: {
                           if (tagManager != null && (tagWorld = tagManager.world) != null) {
                              HashSet<String> usedTags = new HashSet<>();
                              for (CountryTemplate template : (Collection<CountryTemplate>)tagWorld.countries.values()) {
                                 String existing = template.tag;
                                 if (existing != null) {
                                    usedTags.add(existing.toUpperCase());
                                 }
                              }

                              // Tag candidate: the first three ASCII letters A-Z of the uppercased
                              // name. Example: "New Avalon" gives NEWAVALON, so NEW; letters
                              // outside A-Z are skipped.
                              StringBuilder letters = new StringBuilder();
                              for (char c : name.toUpperCase().toCharArray()) {
                                 if (c >= 'A' && c <= 'Z') {
                                    letters.append(c);
                                 }
                              }

                              String lettersOnly = letters.toString();
                              // Names with fewer than three ASCII letters, or whose three-letter
                              // tag is already used (compared in upper case), fall through to
                              // numbered tags.
                              if (lettersOnly.length() >= 3) {
                                 tag = lettersOnly.substring(0, 3);
                                 if (!usedTags.contains(tag)) {
                                    break tagSearch;
                                 }
                              }

                              // Tries C01 to C99 and takes the first one no template uses.
                              for (int number = 1; number <= 99; ++number) {
                                 tag = String.format("C%02d", number);
                                 if (!usedTags.contains(tag)) {
                                    break tagSearch;
                                 }
                              }

                              // If all 99 numbered tags are taken, C99 is reused.
                              tag = "C99";
                           } else {
                              // With no manager or world the tag becomes C00.
                              tag = "C00";
                           }
                        }

                        // The new template records the selected pixel count as originalPixels and
                        // gets strength 50 and status 0, then is registered under the entry's
                        // countryId.
                        CountryTemplate template = new CountryTemplate(countryId, color, name);
                        template.tag = tag;
                        template.cachedName = name;
                        template.originalPixels = territories.size();
                        template.status = 0;
                        territories.size();
                        template.strength = 50;
                        // Uses countryId as the key, replacing any template already stored under
                        // that id.
                        world.countries.put(countryId, template);
                        Country country = new Country(name);
                        country.customName = name;
                        country.tag = tag;
                        country.colorHex = String.format(
                           "#%02X%02X%02X",
                           (int)(color.r * 255.0F),
                           (int)(color.g * 255.0F),
                           (int)(color.b * 255.0F)
                        );
                        // The new country starts with a copy of the player's researched list, so
                        // later research by either side does not change the other's list.
                        if (player.researchedTechs != null) {
                           country.researchedTechs = new ArrayList<>(player.researchedTechs);
                        }

                        // Applies technology effects after the research list is set, since they
                        // are derived from it.
                        manager.applyTechnologies(country);
                        country.setPowerTier(CountryTemplate.levelForScore(territories.size()));
                        country.setTerritorySize(territories.size());
                        country.coreTerritorySize = territories.size();
                        // Fixed starting treasury and manpower; the ultimatum day is set to today.
                        country.gold = 1000L;
                        country.manpower = 20000L;
                        country.lastGoldUltimatumDay = manager.gameDays;
                        // Registered under its display name, the same key later used as playAsKey
                        // for custom entries.
                        manager.countries.put(country.getName(), country);
                        // Passes the new id, the player's id and the selected tiles to the world's
                        // tile transfer.
                        world.transferTiles(countryId, playerId, territories);
                        template.originalPixels = territories.size();
                        territories.size();
                        // The list is locked on its own monitor while adding, pairing with any
                        // other code that synchronizes on it; the record carries id, color
                        // channels, name, strength and tag.
                        synchronized (manager.pendingNewCountries) {
                           manager.pendingNewCountries
                              .add(new WorldStateSnapshot.NewCountryInfo(countryId, color.r, color.g, color.b, name, template.strength, tag));
                        }

                        GameScreen screen = GameScreen.instance;
                        if (screen != null) {
                           screen.showToast(LanguageManager.formatString("dip_release_toast_created", name));
                        }
                     } else {
                        tag = null;
                     }
                  } else {
                     // Re-releasing an existing country requires the game screen, the world and a
                     // valid player id (not -1); otherwise the entry is skipped.
                     GameScreen screen = GameScreen.instance;
                     if (screen != null) {
                        GameManager manager = GameManager.getInstance();
                        WarManager world = manager != null ? manager.world : null;
                        if (world != null) {
                           int playerId = screen.playerCountryId;
                           // -1 means the player has no country on the map.
                           if (playerId != -1) {
                              world.transferTiles(entry.target.id, playerId, entry.territories);
                              // The matching Country is looked up by template key and, when
                              // present together with the player, gets the same fixed gold,
                              // manpower and ultimatum day as a new country.
                              Country released = (Country)manager.countries.get(entry.target.key);
                              Country player = manager.playerCountry;
                              if (released != null && player != null) {
                                 released.gold = 1000L;
                                 released.manpower = 20000L;
                                 released.lastGoldUltimatumDay = manager.gameDays;
                              }

                              screen.showToast(LanguageManager.formatString("dip_release_toast_released", entry.target.getName()));
                              tag = entry.target.tag;
                           } else {
                              tag = null;
                           }
                        } else {
                           tag = null;
                        }
                     } else {
                        tag = null;
                     }
                  }

                  // Skipped entries get no puppet or alliance settings and no flag dialog.
                  if (tag == null) {
                     continue;
                  }

                  releasedTags.add(tag);
                  // The Country is found by tag (case-insensitively) so both branches, new and
                  // re-released, are handled the same way from here.
                  GameManager manager = GameManager.getInstance();
                  if (manager != null) {
                     Country released = null;
                     // First country whose tag matches wins; if none matches, the puppet and
                     // alliance settings are skipped.
                     for (Country candidate : (Collection<Country>)manager.countries.values()) {
                        if (tag.equalsIgnoreCase(candidate.getTag())) {
                           released = candidate;
                           break;
                        }
                     }

                     Country player = manager.playerCountry;
                     if (released != null && player != null) {
                        // Puppet makes the released country subordinate to the player by name;
                        // otherwise any puppet link is cleared.
                        if (entry.puppet) {
                           released.setPuppet(true, player.getName());
                        } else {
                           released.setPuppet(false, null);
                        }

                        // Alliance joins the released country to the player's alliance, or to one
                        // led by the player if the player has none.
                        if (entry.ally) {
                           String leader = player.getAllianceLeaderName();
                           if (leader == null) {
                              leader = player.getName();
                           }

                           player.setAlly(true);
                           // Player and released country both store the leader's name, or null
                           // when they are the leader themselves. Example: player A with no
                           // alliance gives leader A, so A stores null and the released country
                           // stores A.
                           player.setAllyOfCountryName(leader.equals(player.getName()) ? null : leader);
                           released.setAlly(true);
                           // Guards against the released country naming itself as its own leader.
                           if (leader.equals(released.getName())) {
                              leader = null;
                           }

                           released.setAllyOfCountryName(leader);
                        } else {
                           released.setAlly(false);
                           released.setAllyOfCountryName(null);
                        }
                     }
                  }

                  // Entries with play-as set leave a key here; if more than one does, the last
                  // processed entry wins. Custom entries use their name, which is their key in
                  // manager.countries.
                  if (entry.playAs) {
                     CountryTemplate target = entry.target;
                     playAsKey = target != null ? target.key : entry.name;
                  }
               }

               // Switching happens after all entries are applied, so the player takes over a
               // country that already has its tiles.
               if (playAsKey != null) {
                  GameManager manager = GameManager.getInstance();
                  GameScreen screen = GameScreen.instance;
                  if (manager != null && screen != null) {
                     // The template with the same key is then located to update the screen state
                     // tied to the country id.
                     manager.selectCountry(playAsKey);
                     WarManager world = manager.world;
                     CountryTemplate selected = null;
                     if (world != null) {
                        // Template keys are compared exactly here, unlike the case-insensitive tag
                        // matches above.
                        for (CountryTemplate template : (Collection<CountryTemplate>)world.countries.values()) {
                           String key = template.key;
                           if (key != null && key.equals(playAsKey)) {
                              selected = template;
                              break;
                           }
                        }
                     }

                     if (selected != null) {
                        int countryId = selected.id;
                        // The new id drives map coloring, the menu's country name, the dialog
                        // panel and the alliance panel.
                        screen.playerCountryId = countryId;
                        WarManager mapData = screen.mapData;
                        if (mapData != null) {
                           // Recolors the map to mark the newly played country.
                           mapData.setPlayerColor(countryId);
                        }

                        if (countryId != -1) {
                           WarManager nations = screen.mapData;
                           CountryTemplate nation = nations != null ? nations.getNation(countryId) : null;
                           if (nation != null && screen.menuScreen != null) {
                              screen.menuScreen.setCountryName(nation.key);
                           }

                           if (screen.dialogPanel != null) {
                              screen.dialogPanel.setCountry(nation);
                           }

                           if (screen.alliancePanel != null) {
                              screen.alliancePanel.clanId = countryId;
                           }
                        }
                     }
                  }
               }

               // Released tags go through the flag dialog queue one by one; with none, the
               // diplomacy panel is shown again directly.
               if (!releasedTags.isEmpty()) {
                  this.processReleaseQueue(releasedTags, 0);
               } else {
                  // All entries were skipped, so no dialogs run and control returns to the
                  // diplomacy dialog.
                  GameScreen screen = GameScreen.instance;
                  if (screen != null && screen.dialogPanel != null) {
                     screen.dialogPanel.setVisible(true);
                  }
               }
            }

            return true;
         }

         // Cancel discards every prepared entry and collapses the list but keeps the panel open.
         if (isOverCancelButton(x, y)) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            this.releaseEntries.clear();
            this.updateScrollBounds();
            return true;
         }
      }

      // Child widgets get the release next; if one takes it, any drag in progress ends without a
      // tap.
      if (super.touchUp2(x, y)) {
         this.dragging = false;
         return true;
      }

      // A release that did not follow a list press is not this panel's concern.
      if (!this.dragging) {
         return false;
      }

      this.dragging = false;
      // Combined movement on both axes decides tap vs drag. Example: moving 4 across and 3 down
      // totals 7, under dp(10), so it is a tap if dp is identity.
      int movedX = Math.abs(x - this.dragStartX);
      // a short drag counts as a tap on a list row
      if ((float)(Math.abs(y - this.dragStartY) + movedX) < Ui.dp(10)
         && x >= this.listX
         && x <= this.listX + this.listWidth
         && y >= this.listY
         && y <= this.listY + this.listHeight) {
         // Row search covers the create row, every linked row and every custom row; a tap in a gap
         // between rows leaves row at -1 and does nothing.
         int row = -1;
         if (x >= this.listX && x <= this.listX + this.listWidth) {
            // The loop bound rebuilds the custom list on every iteration.
            for (int index = 0; index < this.getUnlinkedEntries().size() + this.pendingCountries.size() + 1; ++index) {
               int top = this.rowY(index);
               int bottom = this.rowHeight(index) + top;
               // Both edges are inclusive, matching how draw decides hover.
               if (y >= top && y <= bottom) {
                  row = index;
                  break;
               }
            }
         }

         if (row >= 0) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            // The create row opens a name prompt only when the player can pay both costs;
            // NameInputCallback receives the typed name.
            if (row == 0) {
               GameManager manager = GameManager.getInstance();
               if (manager != null) {
                  Country player = manager.playerCountry;
                  if (player != null) {
                     // Same rule as the charge in the Create branch and the coloring in draw: gold
                     // at least population / 11 and at least 350 diplomacy points.
                     long cost = player.getTotalPopulation() / 11L;
                     if (player.gold >= cost && player.diplomacyPoints >= 350) {
                        GameScreen screen = GameScreen.instance;
                        if (screen != null) {
                           TextInputDialog dialog = screen.textInputDialog;
                           if (dialog != null) {
                              dialog.show(
                                 LanguageManager.getString("dip_release_custom_name_title"),
                                 "",
                                 LanguageManager.getString("dip_release_custom_name_hint"),
                                 new NameInputCallback(this, screen)
                              );
                           }
                        }
                     } else {
                        // Unaffordable: only a toast, no dialog.
                        GameScreen.instance.showToast(LanguageManager.getString("dip_release_insufficient_resources"));
                     }
                  }
               }
            } else {
               // Rows 1..countryCount are linked country rows; larger rows are custom entries.
               int countryCount = this.pendingCountries.size();
               if (row <= countryCount) {
                  CountryTemplate template = this.pendingCountries.get(row - 1);
                  PendingRelease entry = this.findEntry(template.id);
                  // Taps inside an expanded row's detail area hit its controls; taps on the header
                  // fall through to toggle expansion.
                  if (entry != null && entry.selected) {
                     int detailsTop = this.rowY(row) + this.rowHeight;
                     // Details start right after the header, at rowY plus the collapsed row
                     // height.
                     if (y >= detailsTop) {
                        int togglesTop = Ui.dp(6) + detailsTop;
                        int togglesBottom = Ui.dp(32) + togglesTop;
                        int selectTop = Ui.dp(8) + togglesBottom;
                        int selectHeight = Ui.dp(32);
                        // These offsets mirror draw exactly; changing one without the other would
                        // put hit areas on the wrong buttons.
                        int toggleWidth = MathUtil.center(12, this.listWidth, 3);
                        int puppetRight = this.listX + toggleWidth;
                        int allyLeft = Ui.dp(6) + puppetRight;
                        int playAsLeft = MathUtil.distribute(6, toggleWidth, 2, this.listX);
                        // Toggle strip: dp(6) below the header and dp(32) tall, holding puppet,
                        // alliance and play-as from left to right.
                        if (y >= togglesTop && y <= togglesBottom) {
                           if (x >= this.listX && x <= puppetRight) {
                              entry.puppet ^= true;
                              return true;
                           }

                           if (x >= allyLeft && x <= allyLeft + toggleWidth) {
                              entry.ally ^= true;
                              return true;
                           }

                           // Play-as is exclusive: turning it on clears it on every other entry.
                           // Turning it off falls through to the consuming return below.
                           if (x >= playAsLeft && x <= playAsLeft + toggleWidth) {
                              boolean wasPlayAs = entry.playAs;
                              entry.playAs = !wasPlayAs;
                              if (!wasPlayAs) {
                                 for (PendingRelease other : this.releaseEntries) {
                                    if (other != entry) {
                                       other.playAs = false;
                                    }
                                 }

                                 return true;
                              }
                           }

                           // Any other tap in the toggle strip, including the gaps, is consumed
                           // without change.
                           return true;
                        }

                        // When a selection exists (even an empty set) the picker shrinks to make
                        // room for a dp(32) clear button dp(4) to its right.
                        int clearSize = Ui.dp(32);
                        int selectWidth;
                        if (entry.territories != null) {
                           selectWidth = this.listWidth - clearSize - Ui.dp(4);
                        } else {
                           selectWidth = this.listWidth;
                        }

                        if (y >= selectTop && y <= selectTop + selectHeight && x >= this.listX) {
                           int clearLeft = Ui.dp(4) + (this.listX + selectWidth);
                           int clearWidth = Ui.dp(32);
                           // Clearing sets territories back to null, so the entry stops counting
                           // as ready and the clear button disappears.
                           if (entry.territories != null && x >= clearLeft && x <= clearLeft + clearWidth) {
                              entry.territories = null;
                              return true;
                           }

                           // The picker needs a game screen and a player on the map; otherwise the
                           // tap is consumed and nothing happens.
                           if (x <= this.listX + selectWidth) {
                              GameScreen screen = GameScreen.instance;
                              if (screen == null) {
                                 return true;
                              }

                              int playerId = screen.playerCountryId;
                              if (playerId == -1) {
                                 return true;
                              }

                              // Hidden with keepScrollOnShow so the list reopens where it was;
                              // releaseEntries is kept because setVisible does not clear it.
                              this.keepScrollOnShow = true;
                              super.setVisible(false);
                              // Starts painting with the target's id, the player's id and the
                              // current selection; TradeSelectCallback receives the entry.
                              screen.startPainting(entry.countryId, playerId, "release", entry.territories, new TradeSelectCallback(this, entry));
                              return true;
                           }
                        }

                        // Any other tap in the details area is consumed so it does not collapse
                        // the row.
                        return true;
                     }
                  }

                  // Header tap on a linked row: first tap creates an entry that is expanded, with
                  // puppet and alliance on by default; later taps only expand or collapse it.
                  // Collapsing keeps the entry, so it is still released if it has territory.
                  int countryId = template.id;
                  PendingRelease existing = this.findEntry(countryId);
                  if (existing == null) {
                     PendingRelease created = new PendingRelease();
                     created.target = template;
                     created.countryId = countryId;
                     created.selected = true;
                     this.releaseEntries.add(created);
                  } else {
                     existing.selected ^= true;
                  }

                  // Heights changed, so the scroll range must be recomputed.
                  this.updateScrollBounds();
               } else {
                  // Custom row: the remove button and detail controls are checked before the
                  // header toggle.
                  ArrayList<PendingRelease> custom = this.getUnlinkedEntries();
                  int customIndex = row - 1 - countryCount;
                  if (customIndex >= 0 && customIndex < custom.size()) {
                     PendingRelease entry = custom.get(customIndex);
                     int rowTop = this.rowY(row);
                     // Remove target is the dp(20) square on the right of the header, the same
                     // spot as the drawn checkmark, vertically centered through
                     // MathUtil.offsetFromEnd.
                     int removeX = this.listX + this.listWidth - Ui.dp(32);
                     int removeY = MathUtil.offsetFromEnd(20, this.rowHeight, 2, rowTop);
                     // Removing deletes the entry entirely, unlike linked rows, which can only
                     // collapse.
                     if (x >= removeX && x <= Ui.dp(20) + removeX && y >= removeY && y <= Ui.dp(20) + removeY) {
                        this.releaseEntries.remove(entry);
                        this.updateScrollBounds();
                        return true;
                     }

                     // Detail controls only exist while the custom row is expanded.
                     if (entry.selected) {
                        int detailsTop = this.rowHeight + rowTop;
                        if (y >= detailsTop) {
                           int toggleWidth = MathUtil.center(12, this.listWidth, 3);
                           int toggleHeight = Ui.dp(32);
                           int togglesTop = Ui.dp(6) + detailsTop;
                           int puppetRight = this.listX + toggleWidth;
                           int allyLeft = Ui.dp(6) + puppetRight;
                           int playAsLeft = MathUtil.distribute(6, toggleWidth, 2, this.listX);
                           // Same toggle strip layout and exclusive play-as rule as linked rows.
                           if (y >= togglesTop && y <= togglesTop + toggleHeight) {
                              if (x >= this.listX && x <= puppetRight) {
                                 entry.puppet ^= true;
                                 return true;
                              }

                              if (x >= allyLeft && x <= allyLeft + toggleWidth) {
                                 entry.ally ^= true;
                                 return true;
                              }

                              if (x >= playAsLeft && x <= playAsLeft + toggleWidth) {
                                 boolean wasPlayAs = entry.playAs;
                                 entry.playAs = !wasPlayAs;
                                 if (!wasPlayAs) {
                                    for (PendingRelease other : this.releaseEntries) {
                                       if (other != entry) {
                                          other.playAs = false;
                                       }
                                    }

                                    return true;
                                 }
                              }

                              return true;
                           }

                           // Picker geometry repeats the linked-row layout: dp(8) below the toggle
                           // strip, dp(32) tall.
                           int togglesBottom = togglesTop + toggleHeight;
                           int selectTop = Ui.dp(8) + togglesBottom;
                           int selectHeight = Ui.dp(32);
                           int clearSize = Ui.dp(32);
                           int selectWidth;
                           if (entry.territories != null) {
                              selectWidth = this.listWidth - clearSize - Ui.dp(4);
                           } else {
                              selectWidth = this.listWidth;
                           }

                           if (y >= selectTop && y <= selectTop + selectHeight) {
                              if (entry.territories != null) {
                                 int selectRight = this.listX + selectWidth;
                                 // Here any tap right of the dp(4) gap counts as the clear button,
                                 // since there is no right-hand limit.
                                 if (x >= Ui.dp(4) + selectRight) {
                                    entry.territories = null;
                                    return true;
                                 }
                              }

                              // Same guards and hide-then-paint step as linked rows, but
                              // SetSelectCallback receives the entry.
                              if (x <= this.listX + selectWidth) {
                                 GameScreen screen = GameScreen.instance;
                                 if (screen == null) {
                                    return true;
                                 }

                                 int playerId = screen.playerCountryId;
                                 if (playerId == -1) {
                                    return true;
                                 }

                                 this.keepScrollOnShow = true;
                                 super.setVisible(false);
                                 screen.startPainting(entry.countryId, playerId, "release", entry.territories, new SetSelectCallback(this, entry));
                                 return true;
                              }
                           }

                           // Other taps inside the expanded details are consumed without
                           // collapsing the row.
                           return true;
                        }
                     }

                     // Any other tap on a custom row's header, or on a collapsed one, toggles
                     // expansion.
                     entry.selected ^= true;
                     this.updateScrollBounds();
                  }
               }
            }
         }
      }

      // A drag that ended in the list is consumed whether or not a row was hit.
      return true;
   }

   /**
    * Renders the dimming overlay, the panel with header, the clipped scrolling list, a scrollbar
    * when needed, the child cancel button, and the bottom Create/Cancel bar while entries exist.
    * Hover states come from the live pointer converted to UI coordinates.
    */
   @Override
   public final void draw(SpriteBatch batch) {
      if (!this.visible) {
         return;
      }

      // The overlay covers the whole UI area, visually blocking everything behind the panel.
      batch.setColor(overlayColor);
      ImageManager.getImage(GameImages.pixel).draw(batch, 0, 0, Ui.screenWidth, Ui.screenHeight);
      batch.setColor(Color.WHITE);
      Ui.drawPanel(batch, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      drawGrid(batch, Ui.dp(8) + this.panelX, Ui.dp(8) + this.panelY, this.panelWidth - Ui.dp(16), this.panelHeight - Ui.dp(16));
      int inset = Ui.dp(4);
      int insetTwice = inset * 2;
      int headerHeight = Ui.dp(44);
      Ui.drawHeader(batch, this.panelX + inset, this.panelY + inset, this.panelWidth - insetTwice, headerHeight, Ui.labelColor);
      batch.setColor(Ui.labelColor);
      ImageManager.getImage(GameImages.pixel)
         .draw(batch, this.panelX + inset, Ui.dp(44) + (this.panelY + inset), this.panelWidth - insetTwice, Ui.dp(3));
      batch.setColor(Color.WHITE);
      Ui.drawCenteredText(
         batch, LanguageManager.getString("dip_release_country").toUpperCase(), this.panelWidth / 2 + this.panelX, Ui.dp(44) / 2 + (this.panelY + inset), Color.WHITE
      );
      // Converts backbuffer pixels to UI units. Example: 1600 real pixels over an 800-wide UI
      // gives scale 2, so pointer x 400 becomes 200.
      float scaleX = (float)ScenarioHost.graphics.getWidth() / Ui.screenWidth;
      // The scissor box is given from the bottom of the screen, as GL scissor origins are
      // bottom-left, so the list bottom edge is flipped.
      int scissorY = Ui.screenHeight - (this.listY + this.listHeight);
      int mouseX = (int)(ScenarioHost.input.getX() / scaleX);
      int mouseY = (int)(ScenarioHost.input.getY() / ((float)ScenarioHost.graphics.getHeight() / Ui.screenHeight));
      // Flushing first draws everything queued so far unclipped; without it the panel and header
      // would be cut to the list box.
      batch.flush();
      // 3089 = GL_SCISSOR_TEST
      ScenarioHost.gl.glEnable(3089);
      // Restricts drawing to the list viewport so rows scrolled past either edge are cut off.
      ScenarioHost.setScissor(this.listX, scissorY, this.listWidth, this.listHeight);
      GameManager manager = GameManager.getInstance();
      Country player = manager != null ? manager.playerCountry : null;
      // With no player the cost is 0, but canCreate is still false.
      long cost = (player != null ? player.getTotalPopulation() : 0L) / 11L;
      boolean canCreate = player != null && player.gold >= cost && player.diplomacyPoints >= 350;
      ArrayList<PendingRelease> custom = this.getUnlinkedEntries();
      int countryCount = this.pendingCountries.size();

      // Every row is laid out, but only those overlapping the viewport are drawn.
      for (int index = 0; index < this.getUnlinkedEntries().size() + this.pendingCountries.size() + 1; ++index) {
         int top = this.rowY(index);
         int bottom = this.rowHeight(index) + top;
         // Skips rows entirely above or below the viewport; partially visible rows are drawn and
         // clipped by the scissor.
         if (bottom < this.listY || top > this.listY + this.listHeight) {
            continue;
         }

         // Hover is off during a drag so rows do not flash while scrolling.
         boolean hovered = !this.dragging
            && mouseX >= this.listX
            && mouseX <= this.listX + this.listWidth
            && mouseY >= top
            && mouseY <= bottom;
         // Accent border by default; the create row and unlinked country rows switch to the plain
         // label color.
         Color rowBorder = accentColor;
         if (index == 0) {
            // "create custom country" row with its gold and diplomacy cost
            if (!canCreate) {
               rowBorder = Ui.labelColor;
            }

            // Four fills: affordable or not, each with a hover variant.
            Color rowFill = hovered
               ? (canCreate ? Color.valueOf("dff5e7ff") : Ui.highlightColor)
               : (canCreate ? Color.valueOf("eef8f2ff") : Ui.inactiveColor);
            Ui.drawBorderedRect(this.listX, top, this.listWidth, this.rowHeight, Ui.dp(2), rowFill, rowBorder, batch);
            int iconWidth = Ui.dp(24);
            int iconHeight = Ui.dp(24);
            int iconX = Ui.dp(18) + this.listX;
            // Icon is vertically centered in the collapsed row height through LayoutUtil.centered.
            int iconY = LayoutUtil.centered(this.rowHeight, iconHeight, 2, top);
            batch.setColor(rowBorder);
            ImageManager.getImage(GameImages.buttonAdd).draw(batch, iconX, iconY, iconWidth, iconHeight);
            batch.setColor(Color.WHITE);
            String title = LanguageManager.getString("dip_release_create_custom");
            // Same fallback as the dialog title: a null lookup or one returning the key shows
            // English text.
            if (title == null || title.equals("dip_release_create_custom")) {
               title = "Create Custom Country";
            }

            GlyphLayout layout = Ui.glyphLayout;
            layout.setText(Ui.font, title);
            int titleHeight = (int)layout.height;
            int costIconSize = Ui.dp(16);
            int spacing = Ui.dp(4);
            // Title and cost line are centered as one block: title height, dp(4) spacing, then the
            // dp(16) icon line.
            int titleY = LayoutUtil.centered(this.rowHeight, titleHeight + spacing + costIconSize, 2, top);
            int iconRight = iconX + iconWidth;
            Ui.drawLeftText(batch, title, Ui.dp(16) + iconRight, titleY, rowBorder);
            int goldIconX = Ui.dp(16) + iconRight;
            int costIconY = titleY + titleHeight + spacing;
            ImageManager.getImage(GameImages.iconGold).draw(batch, goldIconX, costIconY, costIconSize, costIconSize);
            String goldText = Ui.formatNumber(cost);
            // Gold and diplomacy costs turn red independently, showing which requirement is
            // missing.
            boolean hasGold = player != null && player.gold >= cost;
            layout.setText(Ui.smallFont, goldText);
            int goldTextHeight = (int)layout.height;
            int goldIconRight = goldIconX + costIconSize;
            int goldTextX = Ui.dp(4) + goldIconRight;
            int costCenterY = costIconSize / 2 + costIconY;
            int goldTextY = costCenterY - goldTextHeight / 2;
            Color costColor = goldColor;
            Ui.drawSmallText(batch, goldText, goldTextX, goldTextY, hasGold ? costColor : Color.RED);
            int goldTextRight = Ui.dp(4) + goldIconRight + (int)layout.width;
            int pointsIconX = Ui.dp(16) + goldTextRight;
            ImageManager.getImage(GameImages.iconHandshake).draw(batch, pointsIconX, costIconY, costIconSize, costIconSize);
            // The diplomacy cost is the fixed 350 that touchUp2 checks and subtracts.
            boolean hasPoints = player != null && player.diplomacyPoints >= 350;
            String pointsText = String.valueOf(350);
            layout.setText(Ui.smallFont, pointsText);
            int pointsTextHeight = (int)layout.height;
            int pointsTextX = Ui.dp(4) + (pointsIconX + costIconSize);
            int pointsTextY = costCenterY - pointsTextHeight / 2;
            // costColor is reused for the points text, so it turns red only when points are short.
            if (!hasPoints) {
               costColor = Color.RED;
            }

            Ui.drawSmallText(batch, pointsText, pointsTextX, pointsTextY, costColor);
         } else {
            Color selectedColor = enabledColor;
            Color textColor = labelColor;
            Color linkedFill = lightTextColor;
            // Linked country rows; a row counts as linked once any entry exists for its country
            // id.
            if (index <= countryCount) {
               CountryTemplate template = this.pendingCountries.get(index - 1);
               PendingRelease entry = this.findEntry(template.id);
               // linked picks the border and fill, expanded picks the height; a collapsed linked
               // row keeps the accent look.
               boolean linked = entry != null;
               boolean expanded = entry != null && entry.selected;
               // Hover only affects rows without an entry; linked rows keep their light fill.
               Color border = linked ? rowBorder : Ui.labelColor;
               Color fill = linked ? linkedFill : (hovered ? Ui.highlightColor : Ui.inactiveColor);
               int height = expanded ? this.rowHeight + this.expandedExtraHeight : this.rowHeight;
               Ui.drawBorderedRect(this.listX, top, this.listWidth, height, Ui.dp(2), fill, border, batch);
               int flagWidth = Ui.dp(36);
               int flagHeight = Ui.dp(24);
               int flagX = Ui.dp(12) + this.listX;
               int flagY = LayoutUtil.centered(this.rowHeight, flagHeight, 2, top);
               CountryFlagManager flags = CountryFlagManager.getInstance();
               String tag = template.tag;
               Color flagColor = template.color;
               // The flag image index comes from the template's tag and color.
               ImageManager.getImage(flags.getFlagIndex(tag, flagColor)).draw(batch, flagX, flagY, flagWidth, flagHeight);
               Color frameColor = Ui.labelColor;
               Ui.drawFrame(flagX, flagY, flagWidth, flagHeight, Ui.dp(1), frameColor, batch);
               GlyphLayout layout = Ui.glyphLayout;
               layout.setText(Ui.font, template.getName());
               int nameHeight = (int)layout.height;
               Ui.drawLeftText(batch, template.getName(), Ui.dp(12) + (flagX + flagWidth), this.rowHeight / 2 + top - nameHeight / 2, textColor);
               // The checkmark marks that the country has a pending entry, whether expanded or
               // not.
               if (linked) {
                  drawCheckmark(batch, this.listX + this.listWidth - Ui.dp(32), MathUtil.offsetFromEnd(20, this.rowHeight, 2, top), Ui.dp(20));
               }

               // Detail layout here must match the hit areas in touchUp2: toggle strip dp(6) below
               // the header, picker dp(8) below that, info box dp(8) below the picker.
               if (expanded && entry != null) {
                  int toggleWidth = MathUtil.center(12, this.listWidth, 3);
                  int toggleHeight = Ui.dp(32);
                  int togglesTop = Ui.dp(6) + (top + this.rowHeight);
                  // Each toggle's fill shows the entry's current flag through drawTextButton.
                  drawTextButton(batch, this.listX, togglesTop, toggleWidth, toggleHeight, LanguageManager.getString("dip_release_puppet"), entry.puppet, mouseX, mouseY);
                  drawTextButton(
                     batch,
                     Ui.dp(6) + (this.listX + toggleWidth),
                     togglesTop,
                     toggleWidth,
                     toggleHeight,
                     LanguageManager.getString("dip_release_alliance"),
                     entry.ally,
                     mouseX,
                     mouseY
                  );
                  // The play-as button's x comes from MathUtil.distribute, the same call touchUp2
                  // uses for its hit area.
                  drawTextButton(
                     batch,
                     MathUtil.distribute(6, toggleWidth, 2, this.listX),
                     togglesTop,
                     toggleWidth,
                     toggleHeight,
                     LanguageManager.getString("dip_release_play_as"),
                     entry.playAs,
                     mouseX,
                     mouseY
                  );
                  // Picker row top: the toggle strip bottom plus dp(8).
                  int selectTop = Ui.dp(8) + (togglesTop + toggleHeight);
                  int clearSize = Ui.dp(32);
                  int selectWidth;
                  // The clear button appears as soon as territories is non-null, even if the set
                  // is empty.
                  if (entry.territories != null) {
                     selectWidth = this.listWidth - clearSize - Ui.dp(4);
                  } else {
                     selectWidth = this.listWidth;
                  }

                  int selectHeight = Ui.dp(32);
                  HashSet territories = entry.territories;
                  // Only a non-empty selection counts as chosen, matching the readiness rule of
                  // the Create button.
                  boolean hasSelection = territories != null && !territories.isEmpty();
                  Color selectBorder = hasSelection ? selectedColor : frameColor;
                  Color selectFill = hasSelection ? Color.valueOf("dff5e7ff") : Ui.highlightColor;
                  // Pressed-looking fill when the pointer is over the picker area (not the clear
                  // button).
                  if (mouseX >= this.listX && mouseX <= this.listX + selectWidth && mouseY >= selectTop && mouseY <= selectTop + selectHeight) {
                     selectFill = Color.valueOf("c8ecd3ff");
                  }

                  Ui.drawBorderedRect(this.listX, selectTop, selectWidth, selectHeight, Ui.dp(1), selectFill, selectBorder, batch);
                  int smallFlagWidth = Ui.dp(24);
                  int smallFlagHeight = Ui.dp(16);
                  int smallFlagX = Ui.dp(6) + this.listX;
                  int smallFlagY = LayoutUtil.centered(selectHeight, smallFlagHeight, 2, selectTop);
                  ImageManager.getImage(CountryFlagManager.getInstance().getFlagIndex(template.tag, flagColor))
                     .draw(batch, smallFlagX, smallFlagY, smallFlagWidth, smallFlagHeight);
                  Ui.drawFrame(smallFlagX, smallFlagY, smallFlagWidth, smallFlagHeight, Ui.dp(1), frameColor, batch);
                  String selectText;
                  // Chosen: shows the pixel count; otherwise a prompt naming the country.
                  if (hasSelection) {
                     selectText = LanguageManager.formatString("dip_release_selected", entry.territories.size());
                  } else {
                     selectText = LanguageManager.formatString("dip_release_select_territory", template.getName());
                  }

                  layout.setText(Ui.smallFont, selectText);
                  int selectTextHeight = (int)layout.height;
                  int selectTextX = Ui.dp(6) + (smallFlagX + smallFlagWidth);
                  int selectCenterY = selectHeight / 2 + selectTop;
                  Ui.drawSmallText(batch, selectText, selectTextX, selectCenterY - selectTextHeight / 2, hasSelection ? selectedColor : textColor);
                  // Clear button on the right of the picker, its fill and glyph swapping colors on
                  // hover.
                  if (entry.territories != null) {
                     int clearX = Ui.dp(4) + (this.listX + selectWidth);
                     boolean clearHovered = mouseX >= clearX && mouseX <= clearX + clearSize && mouseY >= selectTop && mouseY <= selectTop + selectHeight;
                     Color clearFill = clearHovered ? Ui.buttonColor : Color.valueOf("f5d5d5ff");
                     Color clearColor = Ui.buttonColor;
                     Ui.drawBorderedRect(clearX, selectTop, clearSize, selectHeight, Ui.dp(1), clearFill, clearColor, batch);
                     int clearCenterX = clearSize / 2 + clearX;
                     if (clearHovered) {
                        clearColor = Color.WHITE;
                     }

                     Ui.drawText(batch, "✕", clearCenterX, selectCenterY, clearColor);
                  }

                  int selectBottom = selectTop + selectHeight;
                  // Info box starts dp(8) under the picker and is dp(20) narrower than the list,
                  // because drawTerritoryInfo offsets it by dp(10).
                  this.drawTerritoryInfo(batch, entry, Ui.dp(8) + selectBottom, this.listWidth - Ui.dp(20), Ui.dp(56));
               }
            } else {
               // Custom entry rows; the bounds check skips indexes beyond the custom list.
               int customIndex = index - 1 - countryCount;
               if (customIndex < custom.size()) {
                  PendingRelease entry = custom.get(customIndex);
                  boolean expanded = entry.selected;
                  int height = expanded ? this.rowHeight + this.expandedExtraHeight : this.rowHeight;
                  Color fill = hovered ? Color.valueOf("dff5e7ff") : linkedFill;
                  Ui.drawBorderedRect(this.listX, top, this.listWidth, height, Ui.dp(2), fill, rowBorder, batch);
                  int swatchWidth = Ui.dp(36);
                  int swatchHeight = Ui.dp(24);
                  int swatchX = Ui.dp(12) + this.listX;
                  int swatchY = LayoutUtil.centered(this.rowHeight, swatchHeight, 2, top);
                  // Custom entries without a color are shown with a red swatch.
                  Color swatchColor = entry.color;
                  if (swatchColor == null) {
                     swatchColor = Color.RED;
                  }

                  batch.setColor(swatchColor);
                  ImageManager.getImage(GameImages.pixel).draw(batch, swatchX, swatchY, swatchWidth, swatchHeight);
                  Color frameColor = Ui.labelColor;
                  Ui.drawFrame(swatchX, swatchY, swatchWidth, swatchHeight, Ui.dp(1), frameColor, batch);
                  Color white = Color.WHITE;
                  batch.setColor(white);
                  String name = entry.name;
                  // Fallback name for the expanded picker prompt when the entry has no name.
                  String displayName = "?";
                  if (name == null) {
                     name = "?";
                  }

                  GlyphLayout layout = Ui.glyphLayout;
                  layout.setText(Ui.font, name);
                  int nameHeight = (int)layout.height;
                  Ui.drawLeftText(batch, name, Ui.dp(12) + (swatchX + swatchWidth), this.rowHeight / 2 + top - nameHeight / 2, textColor);
                  // Custom rows always show the checkmark, since they exist only as entries.
                  drawCheckmark(batch, this.listX + this.listWidth - Ui.dp(32), MathUtil.offsetFromEnd(20, this.rowHeight, 2, top), Ui.dp(20));
                  int removeX = this.listX + this.listWidth - Ui.dp(32);
                  int removeY = MathUtil.offsetFromEnd(20, this.rowHeight, 2, top);
                  // On hover, a red square with ✕ is drawn over the checkmark; this is the remove
                  // hit area used in touchUp2.
                  if (mouseX >= removeX && mouseX <= Ui.dp(20) + removeX && mouseY >= removeY && mouseY <= Ui.dp(20) + removeY) {
                     batch.setColor(Ui.buttonColor);
                     ImageManager.getImage(GameImages.pixel).draw(batch, removeX, removeY, Ui.dp(20), Ui.dp(20));
                     Ui.drawText(batch, "✕", Ui.dp(10) + removeX, Ui.dp(10) + removeY, white);
                     batch.setColor(white);
                  }

                  // Expanded custom details mirror the linked-row layout, with a color swatch in
                  // place of the flag.
                  if (expanded) {
                     int toggleWidth = MathUtil.center(12, this.listWidth, 3);
                     int toggleHeight = Ui.dp(32);
                     int togglesTop = Ui.dp(6) + (top + this.rowHeight);
                     drawTextButton(batch, this.listX, togglesTop, toggleWidth, toggleHeight, LanguageManager.getString("dip_release_puppet"), entry.puppet, mouseX, mouseY);
                     drawTextButton(
                        batch,
                        Ui.dp(6) + (this.listX + toggleWidth),
                        togglesTop,
                        toggleWidth,
                        toggleHeight,
                        LanguageManager.getString("dip_release_alliance"),
                        entry.ally,
                        mouseX,
                        mouseY
                     );
                     drawTextButton(
                        batch,
                        MathUtil.distribute(6, toggleWidth, 2, this.listX),
                        togglesTop,
                        toggleWidth,
                        toggleHeight,
                        LanguageManager.getString("dip_release_play_as"),
                        entry.playAs,
                        mouseX,
                        mouseY
                     );
                     int selectTop = Ui.dp(8) + (togglesTop + toggleHeight);
                     int clearSize = Ui.dp(32);
                     int selectWidth;
                     if (entry.territories != null) {
                        selectWidth = this.listWidth - clearSize - Ui.dp(4);
                     } else {
                        selectWidth = this.listWidth;
                     }

                     int selectHeight = Ui.dp(32);
                     HashSet territories = entry.territories;
                     boolean hasSelection = territories != null && !territories.isEmpty();
                     Color selectBorder = hasSelection ? selectedColor : frameColor;
                     Color selectFill = hasSelection ? Color.valueOf("dff5e7ff") : Ui.highlightColor;
                     if (mouseX >= this.listX && mouseX <= this.listX + selectWidth && mouseY >= selectTop && mouseY <= selectTop + selectHeight) {
                        selectFill = Color.valueOf("c8ecd3ff");
                     }

                     Ui.drawBorderedRect(this.listX, selectTop, selectWidth, selectHeight, Ui.dp(1), selectFill, selectBorder, batch);
                     int smallSwatchWidth = Ui.dp(20);
                     int smallSwatchHeight = Ui.dp(16);
                     int smallSwatchX = Ui.dp(6) + this.listX;
                     int smallSwatchY = LayoutUtil.centered(selectHeight, smallSwatchHeight, 2, selectTop);
                     Color smallSwatchColor = entry.color;
                     if (smallSwatchColor == null) {
                        smallSwatchColor = Color.RED;
                     }

                     batch.setColor(smallSwatchColor);
                     ImageManager.getImage(GameImages.pixel).draw(batch, smallSwatchX, smallSwatchY, smallSwatchWidth, smallSwatchHeight);
                     Ui.drawFrame(smallSwatchX, smallSwatchY, smallSwatchWidth, smallSwatchHeight, Ui.dp(1), frameColor, batch);
                     batch.setColor(white);
                     // Uses the entry name in the prompt when present, else "?".
                     String entryName = entry.name;
                     if (entryName != null) {
                        displayName = entryName;
                     }

                     String selectText;
                     if (hasSelection) {
                        selectText = LanguageManager.formatString("dip_release_selected", entry.territories.size());
                     } else {
                        selectText = LanguageManager.formatString("dip_release_select_territory", displayName);
                     }

                     layout.setText(Ui.smallFont, selectText);
                     int selectTextHeight = (int)layout.height;
                     int selectTextX = Ui.dp(6) + (smallSwatchX + smallSwatchWidth);
                     int selectCenterY = selectHeight / 2 + selectTop;
                     Ui.drawSmallText(batch, selectText, selectTextX, selectCenterY - selectTextHeight / 2, hasSelection ? selectedColor : textColor);
                     // Same clear-button rules as linked rows; only the centered text call
                     // differs.
                     if (entry.territories != null) {
                        int clearX = this.listX + selectWidth + Ui.dp(4);
                        boolean clearHovered = mouseX >= clearX && mouseX <= clearX + clearSize && mouseY >= selectTop && mouseY <= selectTop + selectHeight;
                        Color clearFill = clearHovered ? Ui.buttonColor : Color.valueOf("f5d5d5ff");
                        Color clearColor = Ui.buttonColor;
                        Ui.drawBorderedRect(clearX, selectTop, clearSize, selectHeight, Ui.dp(1), clearFill, clearColor, batch);
                        Ui.drawCenteredText(batch, "✕", clearSize / 2 + clearX, selectCenterY, clearHovered ? white : clearColor);
                     }

                     int selectBottom = selectTop + selectHeight;
                     // Same info box placement as linked rows.
                     this.drawTerritoryInfo(batch, entry, Ui.dp(8) + selectBottom, this.listWidth - Ui.dp(20), Ui.dp(56));
                  }
               }
            }
         }
      }

      // Flush before disabling so queued list sprites are drawn while clipping is still on.
      batch.flush();
      ScenarioHost.gl.glDisable(3089);
      // The scrollbar appears only when content is taller than the viewport, which also avoids
      // dividing by a zero maxScroll below.
      if (!(this.maxScroll <= 0.0F)) {
         int barX = this.listX + this.listWidth - Ui.dp(6);
         int trackHeight = this.listHeight - Ui.dp(4);
         float offset = this.scrollOffset;
         float max = this.maxScroll;
         float visibleHeight = this.listHeight;
         // Thumb length is the visible share of total content, at least dp(20). Example: viewport
         // 497 and maxScroll 497 fill half the track.
         int thumbHeight = Math.max(Ui.dp(20), (int)(trackHeight * (visibleHeight / (max + visibleHeight))));
         // Thumb position is the scroll fraction times the free track length, so it reaches the
         // track end exactly at maxScroll.
         int thumbY = Ui.dp(2) + this.listY + (int)((trackHeight - thumbHeight) * (offset / max));
         batch.setColor(Ui.trackColor);
         ImageManager.getImage(GameImages.pixel).draw(batch, barX, Ui.dp(2) + this.listY, Ui.dp(4), trackHeight);
         batch.setColor(Ui.labelColor);
         ImageManager.getImage(GameImages.pixel).draw(batch, barX, thumbY, Ui.dp(4), thumbHeight);
         batch.setColor(Color.WHITE);
      }

      // Draws the panel's own cancel button and any other visible children at zero offset.
      for (Widget widget : (ArrayList<Widget>)this.children) {
         if (widget != null && widget.visible) {
            widget.draw(batch, 0, 0);
         }
      }

      // The bottom bar exists only while releaseEntries is non-empty, matching contains2 and the
      // touch handlers.
      if (!this.releaseEntries.isEmpty()) {
         int barX = buttonX();
         int barY = createBarY();
         int barWidth = Ui.dp(420);
         int barHeight = Ui.dp(96);
         Ui.drawPanel(batch, barX, barY, barWidth, barHeight);
         drawGrid(batch, Ui.dp(8) + barX, Ui.dp(8) + barY, barWidth - Ui.dp(16), barHeight - Ui.dp(16));
         int buttonWidth = buttonWidth();
         int buttonHeight = Ui.dp(48);
         int buttonTop = buttonY();
         int createX = buttonX() + Ui.dp(16);
         int cancelX = Ui.dp(16) + (buttonWidth() + Ui.dp(16) + buttonX());
         int readyCount = 0;
         // Counts entries with a non-empty selection, the ones Create would actually apply.
         for (PendingRelease entry : this.releaseEntries) {
            HashSet territories = entry.territories;
            if (territories != null && !territories.isEmpty()) {
               ++readyCount;
            }
         }

         int entryCount = this.releaseEntries.size();
         boolean overCreate = isOverCreateButton(mouseX, mouseY);
         boolean overCancel = isOverCancelButton(mouseX, mouseY);
         // A button looks pressed, shifting dp(3), while any touch is down and the pointer is over
         // it.
         boolean createPressed = ScenarioHost.input.isTouched() && overCreate;
         boolean cancelPressed = ScenarioHost.input.isTouched() && overCancel;
         int createShift = createPressed ? Ui.dp(3) : 0;
         int cancelShift = cancelPressed ? Ui.dp(3) : 0;
         Color createColor;
         // Create appears enabled only when at least one entry is ready; tapping it with none
         // ready shows a toast.
         if (readyCount > 0) {
            createColor = overCreate ? Ui.activeColor.cpy().mul(1.15F, 1.15F, 1.15F, 1.0F) : Ui.activeColor;
         } else {
            createColor = Ui.disabledColor;
         }

         Color cancelColor = overCancel ? Ui.buttonColor.cpy().mul(1.15F, 1.15F, 1.15F, 1.0F) : Ui.buttonColor;
         Ui.drawButton(createX, buttonTop, buttonWidth, buttonHeight, createShift, createColor, batch);
         Ui.drawButton(cancelX, buttonTop, buttonWidth, buttonHeight, cancelShift, cancelColor, batch);
         String createLabel;
         // A single entry gets a fixed label; otherwise the label shows ready count and total
         // entry count.
         if (entryCount == 1) {
            createLabel = LanguageManager.getString("dip_release_create_one");
         } else {
            createLabel = LanguageManager.formatString("dip_release_create_multi", readyCount, entryCount);
         }

         int halfWidth = buttonWidth / 2;
         int centerY = buttonHeight / 2 + buttonTop;
         Color labelTextColor = Color.WHITE;
         Ui.drawText(batch, createLabel, createX + halfWidth + createShift, centerY + createShift, labelTextColor);
         Ui.drawText(batch, LanguageManager.getString("dip_release_cancel"), cancelX + halfWidth + cancelShift, centerY + cancelShift, labelTextColor);
      }
   }

   /**
    * The panel claims points inside its own rectangle and, while entries exist, inside the bottom
    * bar.
    */
   @Override
   public final boolean contains2(int x, int y) {
      if (!this.visible) {
         return false;
      }

      if (x >= this.panelX && x <= this.panelX + this.panelWidth && y >= this.panelY && y <= this.panelY + this.panelHeight) {
         return true;
      }

      // Bar bounds here are the dp(420) by dp(96) rectangle draw paints.
      return !this.releaseEntries.isEmpty()
         && x >= buttonX()
         && x <= Ui.dp(420) + buttonX()
         && y >= createBarY()
         && y <= Ui.dp(96) + createBarY();
   }

   /**
    * Mouse wheel scrolling: when the pointer is over the list, moves the list 120 pixels per unit
    * of amount, clamped, stops any fling and consumes the event. Example: amount 1 at offset 50
    * moves to 170.
    */
   @Override
   public final boolean tick(float amount) {
      if (!this.visible) {
         return false;
      }

      // Pointer is converted from backbuffer to UI units the same way draw does.
      float scaleX = (float)ScenarioHost.graphics.getWidth() / Ui.screenWidth;
      float scaleY = (float)ScenarioHost.graphics.getHeight() / Ui.screenHeight;
      int mouseX = (int)(ScenarioHost.input.getX() / scaleX);
      int mouseY = (int)(ScenarioHost.input.getY() / scaleY);
      if (mouseX >= this.listX && mouseX <= this.listX + this.listWidth && mouseY >= this.listY && mouseY <= this.listY + this.listHeight) {
         // Clamped to the current maxScroll, so it relies on updateScrollBounds having run after
         // the last change.
         this.scrollOffset = MathUtils.clamp(amount * 120.0F + this.scrollOffset, 0.0F, this.maxScroll);
         this.scrollVelocity = 0.0F;
         return true;
      }

      return false;
   }

   /**
    * Showing rebuilds the list of releasable countries and resets the scroll unless a return from
    * painting asked to keep it; hiding only changes visibility. releaseEntries is never touched
    * here, so prepared entries survive hide/show.
    */
   @Override
   public final void setVisible(boolean show) {
      super.setVisible(show);
      if (show) {
         // The list is rebuilt from scratch each time it is shown, so it reflects the current map.
         this.pendingCountries.clear();
         GameManager manager = GameManager.getInstance();
         if (manager != null) {
            WarManager world = manager.world;
            if (world != null) {
               for (CountryTemplate template : (Collection<CountryTemplate>)world.countries.values()) {
                  // A template qualifies when it now has zero pixels but had some originally.
                  if (template.pixels == 0 && template.originalPixels > 0) {
                     this.pendingCountries.add(template);
                  }
               }

               // Sorted with SortComparator mode 1; rows, hit tests and entries all follow this
               // order.
               Collections.sort(this.pendingCountries, new SortComparator(1));
               this.updateScrollBounds();
            }
         }

         // Opening normally starts at the top with no fling; returning from painting keeps the old
         // offset.
         if (!this.keepScrollOnShow) {
            this.scrollOffset = 0.0F;
            this.scrollVelocity = 0.0F;
         }

         // Cleared so only the very next show keeps the scroll position.
         this.keepScrollOnShow = false;
      }
   }

   /**
    * Applies the fling after a drag: moves by velocity times delta, clamped, then damps velocity
    * by 8% per call until its magnitude is 0.5 or less. Example: velocity 300 and delta 0.016
    * moves 4.8 pixels and leaves 276.
    */
   @Override
   public final void update(float delta) {
      super.update(delta);
      // No fling while the finger is down; isInside sets the offset directly then.
      if (!this.dragging && Math.abs(this.scrollVelocity) > 0.5F) {
         this.scrollOffset = Math.max(0.0F, Math.min(this.maxScroll, this.scrollVelocity * delta + this.scrollOffset));
         // The decay is per call, so it depends on the frame rate rather than elapsed time.
         this.scrollVelocity *= 0.92F;
      }
   }

   /**
    * Returns a new list of the custom entries (no target) in releaseEntries order; custom rows map
    * to its indexes.
    */
   public final ArrayList<PendingRelease> getUnlinkedEntries() {
      ArrayList<PendingRelease> result = new ArrayList<>();
      for (PendingRelease entry : this.releaseEntries) {
         if (entry.target == null) {
            result.add(entry);
         }
      }

      return result;
   }

   /**
    * Holds the choices for one country to release: either an existing template (target) or a
    * custom name and color, the tiles picked for it, and the flags applied when Create runs.
    */
   public static final class PendingRelease {
      /**
       * Null for custom countries; the touchUp2 release branch and the list rows both switch on
       * this.
       */
      public CountryTemplate target;
      /**
       * Custom country name and color; the release step uses them as the new Country's name, key
       * and map color.
       */
      public String name;
      public Color color;
      /**
       * Map id the country will hold: the template id for linked entries, or the id given for a
       * custom one.
       */
      public int countryId;
      /**
       * Tiles chosen by painting. null means nothing picked and no clear button; an empty set
       * shows the clear button but is not ready for release.
       */
      public HashSet territories;
      /**
       * Puppet and alliance start on for each new entry; play-as starts off and is kept exclusive
       * by the toggle handlers.
       */
      public boolean puppet = true;
      public boolean ally = true;
      public boolean playAs = false;
      /**
       * Expanded in the list. It controls only row height and controls, not whether the entry is
       * released.
       */
      public boolean selected = false;
   }
}
