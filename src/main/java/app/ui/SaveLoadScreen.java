/*
 * Builds and draws a modal save/load panel that lists stored saves, grouped into one session per
 * game, as a scrollable column of header rows followed by their save rows. rebuildSlots reads
 * SaveManager.listSaves, groups and sorts the saves, and records each row's content-relative
 * offset in a SaveSlot; draw, slotY and the touch handlers then convert those offsets to screen
 * positions using the shared scrollOffset and the animated expansion below the selected save.
 * Tapping a row selects it and opens a preview area under it, tapping it again opens a rename
 * dialog, and tapping elsewhere in the list clears the selection. Slots own their flag and preview
 * textures, and clearSlots disposes them before every rebuild.
 */
package app.ui;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.colorpicker.TextInputDialog;
import app.core.AppContext;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.SaveManager;
import game.country.SaveState;
import com.badlogic.gdx.files.FileHandle;
import app.util.LayoutUtil;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;
import app.war.GameContext;
import app.war.SortComparator;
import app.war.Ui;
import app.war.UiCallbackTask;
import app.widget.LabeledButton;
import app.widget.Widget;

import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

public final class SaveLoadScreen extends UiWidget {

    /**
     * Tint for the dot grid drawn over the panel background.
     */
    public static final Color panelTint = new Color(0.75f, 0.7f, 0.63f, 0.35f);
    public static final Color textColor = new Color(0.4f, 0.35f, 0.3f, 1f);
    public static final Color shadowColor = new Color(0.28f, 0.24f, 0.2f, 0.85f);

    /**
     * Colours for the session header title and its save-count line.
     */
    public static final Color previewTextColor = new Color(0.95f, 0.9f, 0.8f, 1f);

    public static final Color dimTextColor = new Color(0.7f, 0.65f, 0.55f, 1f);
    /**
     * Fill colour of the badge drawn before autosave names.
     */
    public static final Color autoBadgeColor = new Color(0.35f, 0.65f, 0.95f, 1f);

    public final GameContext game;

    /**
     * When true, rebuildSlots adds the create/overwrite button above the list and pushes the list
     * down to make room for it.
     */
    public final boolean canCreate;
    public final Runnable onBack;

    /**
     * Shared text dialog used for renaming. draw renders it and update advances it, so it sits
     * above the list.
     */
    public final TextInputDialog overlay;

    /**
     * One list row. kind 0 is a session header carrying title, detailText, flagTag and
     * countryColor. kind 1 is a save row carrying save, sizeMb and any loaded textures.
     */
    public final class SaveSlot {
        public final int kind;
        /**
         * Offset from the top of the list content before scrolling and before the selection
         * expansion. slotY turns it into a screen y.
         */
        public int rowY;
        public int rowHeight;
        public SaveState save;
        public String title;
        public String detailText;
        public String flagTag;
        public Color countryColor;
        /**
         * Loaded on demand when the row is first selected. previewSprite wraps this texture, so
         * both are cleared together in clearSlots.
         */
        public Texture previewTexture;
        public Texture flagTexture;
        public TextureRegion previewSprite;
        /**
         * Total size in megabytes of the files directly inside the save's folder, computed once
         * during rebuild.
         */
        public float sizeMb;
        public SaveSlot(int k) { this.kind = k; }
    }
    /**
     * Headers and rows in display order. Each header comes first and is followed by its session's
     * saves, which the draw and hit-test loops rely on when they scan forward.
     */
    public final ArrayList slots = new ArrayList();
    /**
     * While set, draw shows only a dimmed "saving" message and skips the list.
     */
    public boolean saving = false;
    /**
     * Pixels the list content is scrolled up. updateScrollBounds and the scrolling code keep it
     * within 0..maxScroll.
     */
    public float scrollOffset = 0;
    public float maxScroll = 0;
    /**
     * Pixels per second of inertial scroll. update decays it and stops applying it once its
     * magnitude is 0.5 or less.
     */
    public float scrollVelocity = 0;
    public boolean dragging = false;
    /**
     * Pointer y and scroll offset captured on press. isInside scrolls by the pointer's distance
     * from these, and touchUp2 uses dragStartY to tell a tap from a drag.
     */
    public int dragStartY = 0;
    public float dragStartOffset = 0;
    public int panelX, panelY, panelWidth, panelHeight;
    public int listTop, listHeight, listX, listWidth, slotHeight, slotGap, headerHeight;
    /**
     * Compared by identity with each slot's save to find the expanded row, so it must be one of
     * the objects held by the current slots.
     */
    public SaveState selectedSave = null;
    /**
     * Current height of the expanded area under the selected row. update moves it toward
     * selectAnimTarget, which is dp(220) while a save is selected and 0 otherwise.
     */
    public float selectAnimOffset = 0;
    public float selectAnimTarget = 0;
    public LabeledButton playButton, deleteButton, newSaveButton;

    /**
     * The overlay is created before rebuildSlots runs, and rebuildSlots reads canCreate and
     * onBack, so these assignments must come first.
     */
    public SaveLoadScreen(GameContext game, boolean canCreate, Runnable onBack) {
        this.game = game;
        this.canCreate = canCreate;
        this.onBack = onBack;
        this.overlay = new TextInputDialog();
        rebuildSlots();
    }

    /**
     * Recomputes the panel layout and buttons and rebuilds every slot from the saves on disk.
     * Textures from the previous slot list are disposed first.
     */
    public final void rebuildSlots() {
        clearSlots();
        slots.clear();

        java.util.ArrayList buttons = new java.util.ArrayList();
        int sw = Ui.screenWidth;
        int sh = Ui.screenHeight;

        // The panel width is derived from the screen width with a dp(550) target. The height below
        // is the screen height minus dp(60), clamped to dp(550)..dp(800); for example, with dp as
        // identity a 1000-pixel screen gives 940, which is clamped to 800.
        panelWidth = MathUtil.fitSize(20, sw, Ui.dp(550));

        int anyPanelH = sh - Ui.dp(60);
        if (anyPanelH < Ui.dp(550)) anyPanelH = Ui.dp(550);
        if (anyPanelH > Ui.dp(800)) anyPanelH = Ui.dp(800);
        panelHeight = anyPanelH;

        // Centres the panel. The list coordinates derived from panelX/panelY are absolute screen
        // values, while the button coordinates are relative to the panel.
        panelX = (sw - panelWidth) / 2;
        panelY = (sh - panelHeight) / 2;

        slotHeight = Ui.dp(85);
        slotGap = Ui.dp(8);
        headerHeight = Ui.dp(60);

        int buttonW = MathUtil.columnWidth(80, panelWidth, 3);
        int buttonH = Ui.dp(50);
        // Panel-relative y of the bottom button row, dp(20) above the panel's bottom edge.
        int buttonY = panelHeight - buttonH - Ui.dp(20);

        // Play sits at the right edge and Delete one button width plus dp(10) to its left. Both
        // start with resizable false, and touchUp2 switches the flag to true when a save is
        // selected and back to false when the selection is cleared.
        int playX = panelWidth - buttonW - Ui.dp(20);
        playButton = new LabeledButton(
                playX, buttonY, buttonW, buttonH,
                LanguageManager.getString("menu_play") != null ? LanguageManager.getString("menu_play") : "Play",
                Ui.accentColor, Color.WHITE, new SaveActionRunnable(this, 0));
        playButton.resizable = false;
        buttons.add(playButton);

        int deleteX = playX - buttonW - Ui.dp(10);
        deleteButton = new LabeledButton(deleteX, buttonY, buttonW, buttonH,
                LanguageManager.getString("menu_delete") != null ? LanguageManager.getString("menu_delete") : "Delete",
                Ui.accentColor, Color.WHITE, new SaveActionRunnable(this, 1));
        deleteButton.resizable = false;
        buttons.add(deleteButton);

        // The Back button runs onBack directly. It is the only button whose action is not owned by
        // this screen.
        buttons.add(new LabeledButton(Ui.dp(20), buttonY, buttonW, buttonH,
                LanguageManager.getString("menu_back") != null ? LanguageManager.getString("menu_back") : "Back",
                Ui.highlightColor, Color.WHITE, onBack));

        // The list sits dp(70) below the panel top, inset dp(20) on each side.
        listX = panelX + Ui.dp(20);
        listWidth = panelWidth - Ui.dp(40);
        listTop = panelY + Ui.dp(70);

        if (canCreate) {
            int newSaveY = Ui.dp(70);
            String btnLabel = LanguageManager.getString("menu_new_save") != null ? LanguageManager.getString("menu_new_save") : "+ Create New Save";

			// When a save is already selected at rebuild time, the button is labelled and coloured
			// for overwriting, as touchUp2 does when a selection is made.
			if (selectedSave != null) {
				btnLabel = LanguageManager.getString("menu_overwrite_save") != null ? LanguageManager.getString("menu_overwrite_save") : "OVERWRITE SAVE";
			}
            newSaveButton = new LabeledButton(
                    panelWidth / 2 - Ui.dp(120), newSaveY, 
                    Ui.dp(240), Ui.dp(40), btnLabel, 
                    selectedSave != null ? Ui.accentColor : Ui.highlightColor, Color.WHITE, 
                    new SaveDialogRunnable(this)
            );
            buttons.add(newSaveButton);
            // Shifts the list down by dp(55) to make room for the create button at panel-relative
            // y dp(70).
            listTop += Ui.dp(55);
        }

        // The list ends dp(15) above the button row. buttonY is panel-relative, so panelY is added
        // to make it absolute.
        listHeight = (panelY + buttonY - listTop) - Ui.dp(15);

        java.util.ArrayList saves = SaveManager.listSaves();

        // A LinkedHashMap keeps sessions in first-seen order until the explicit sort below, so
        // equal sessions keep a stable order.
        java.util.LinkedHashMap sessions = new java.util.LinkedHashMap();
        for (java.util.Iterator it = saves.iterator(); it.hasNext();) {
            SaveState s = (SaveState) it.next();
            if (s == null) continue;
            // Saves without a sessionId are grouped by scenario path and country name. For
            // example, path "maps/europe" with country "France" gives the key
            // "maps/europe_France", and a null part becomes an empty string.
            String sessionId = (s.sessionId == null || s.sessionId.isEmpty())
                    ? (s.scenarioPath == null ? "" : s.scenarioPath) + "_" + (s.playerCountryName == null ? "" : s.playerCountryName)
                    : s.sessionId;
            if (!sessions.containsKey(sessionId)) sessions.put(sessionId, new java.util.ArrayList());
            ((java.util.List) sessions.get(sessionId)).add(s);
        }

        for (java.util.Iterator it = sessions.entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry e = (java.util.Map.Entry) it.next();
            java.util.List saveList = (java.util.List) e.getValue();
            if (saveList.isEmpty()) continue;
            SaveState firstS = (SaveState) saveList.get(0);
            // The results of these lookups are not used.
            LanguageManager.getCountryName(firstS.playerCountryName);
            if (firstS.scenarioPath != null) firstS.scenarioPath.replace("/", "").replace("_", " ").toUpperCase();
            saveList.size();
            if (saveList.size() == 1) {
                if (LanguageManager.getString("save_one") != null) LanguageManager.getString("save_one");
            } else {
                if (LanguageManager.getString("save_many") != null) LanguageManager.getString("save_many");
            }

            if (firstS.playerCountryTag != null) {
                try {
                    int rgb = (int) Long.parseLong(firstS.playerCountryTag, 16);
                    new Color((rgb << 8) | 0xFF);
                } catch (Exception _e) {
				}
            }
        }

        // Sorts the saves inside each session with SortComparator(2). The first element of each
        // group then supplies the header's scenario, country and flag.
        java.util.Iterator iter = sessions.values().iterator();
        while (iter.hasNext()) {
            java.util.Collections.sort((java.util.List) iter.next(), new SortComparator(2));
        }

        java.util.ArrayList sortedSessions = new java.util.ArrayList(sessions.entrySet());
        // Sorts the sessions themselves. Content offsets are assigned only after this, so rowY
        // follows the sorted order.
        java.util.Collections.sort(sortedSessions, new SessionComparator());

        // Running content offset. With dp as identity, a header at 0 puts its first row at 60+8=68
        // and the next row at 68+85+8=161.
        int currentSlotY = 0;
        for (java.util.Iterator it = sortedSessions.iterator(); it.hasNext();) {
            java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
            java.util.List group = (java.util.List) entry.getValue();
            SaveState first = (SaveState) group.get(0);

            // Counts autosaves and manual saves separately for the header's summary line.
            int manualCount2 = 0;
            int autoCount2 = 0;
            for (java.util.Iterator it2 = group.iterator(); it2.hasNext();) {
                SaveState s2 = (SaveState) it2.next();
                if (s2.isAutosave) autoCount2++;
                else manualCount2++;
            }

            SaveSlot header = new SaveSlot(0);
            header.rowY = currentSlotY;
            header.rowHeight = headerHeight;

            // Keeps only the last path segment of the scenario path. For example, "maps\\europe\\"
            // becomes "maps/europe/", then "maps/europe", and finally "europe".
            String folder = "";
            if (first.scenarioPath != null) {
                String path = first.scenarioPath.replace("\\", "/");
                if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                int lastSlash = path.lastIndexOf('/');
                if (lastSlash >= 0) folder = path.substring(lastSlash + 1);
                else folder = path;
            }
            // A localized country name is used when the lookup returns one. Otherwise the raw name
            // is used, or "?" when the save has no country.
            String rawCname = first.playerCountryName != null ? first.playerCountryName : "?";
            String cname = first.playerCountryName != null ? LanguageManager.getCountryName(first.playerCountryName) : "?";
            if (cname == null) cname = rawCname;

            header.title = (folder != null ? folder.toUpperCase() : "") + " \u2014 " + (cname != null ? cname.toUpperCase() : "");
            StringBuilder dSb = new StringBuilder();
            // Builds, for example, "2 autosave(s)  •  3 manual save(s)". The fallback templates
            // are used when a lookup returns null or just echoes its key, and a part is left out
            // when its count is zero.
            if (autoCount2 > 0) {
                String autoText = LanguageManager.getString("save_session_auto");
                if (autoText == null || autoText.equals("save_session_auto")) autoText = "{0} autosave(s)";
                dSb.append(autoText.replace("{0}", String.valueOf(autoCount2)));
            }
            if (manualCount2 > 0) {
                if (dSb.length() > 0) dSb.append("  \u2022  ");
                String manualText = LanguageManager.getString("save_session_manual");
                if (manualText == null || manualText.equals("save_session_manual")) manualText = "{0} manual save(s)";
                dSb.append(manualText.replace("{0}", String.valueOf(manualCount2)));
            }
            header.detailText = dSb.toString();

            header.flagTag = first.playerFlagTag;
            if (first.playerCountryTag != null) {
                try {
                    // The 24-bit hex tag is shifted left and given full alpha, as in the rows. A tag
                    // that does not parse leaves the header without a country colour.
                    int rgb = (int) Long.parseLong(first.playerCountryTag, 16);
                    header.countryColor = new Color((rgb << 8) | 0xFF);
                } catch (Exception _e) {
                    header.countryColor = null;
				}
            }
            slots.add(header);
            currentSlotY += header.rowHeight + slotGap;
            for (java.util.Iterator it2 = group.iterator(); it2.hasNext();) {
                SaveState s2 = (SaveState) it2.next();
                SaveSlot rowSlot = new SaveSlot(1);
                rowSlot.save = s2;
                rowSlot.rowY = currentSlotY;
                rowSlot.rowHeight = slotHeight;

                // Adds up the lengths of the entries listed in saves/<saveName>. For example,
                // 3,145,728 bytes gives 3.00 MB. A missing folder leaves the size at 0.
                FileHandle saveDirSize = AppContext.files.local("saves/" + s2.saveName);
                float sizeMb = 0;
                if (saveDirSize.exists() && saveDirSize.isDirectory()) {
					long total = 0;
					for (FileHandle f : saveDirSize.list()) total += f.length();
					sizeMb = total / (1024f * 1024f);
				}
                rowSlot.sizeMb = sizeMb;

                // An optional custom flag image in the save folder overrides the scenario flag
                // when the row is drawn. The slot owns the texture until clearSlots disposes it.
                FileHandle flagFile = AppContext.files.local("saves/" + s2.saveName + "/custom_flag.png");
                if (flagFile.exists()) {
                    try {
                        rowSlot.flagTexture = new Texture(flagFile);
                        rowSlot.flagTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
                    } catch (Exception e) {
						/* load failure not fatal */ }
                }

                slots.add(rowSlot);
                currentSlotY += rowSlot.rowHeight + slotGap;
            }
        }

        // Must run after all slots exist, because maxScroll is computed from their total height.
        updateScrollBounds();
        setBoundsChildren(panelX, panelY, panelWidth, panelHeight, buttons, false, true);
        // Marks the screen as not animating and makes it visible.
        animated = false;
        setVisible(true);
    }

    /**
     * Frees the GPU textures held by each slot before the list is dropped. previewSprite only
     * wraps previewTexture, so it is cleared without being disposed.
     */
    public final void clearSlots() {
        for (Iterator it = slots.iterator(); it.hasNext();) {
            SaveSlot s = (SaveSlot) it.next();
            if (s.previewTexture != null) {
                s.previewTexture.dispose();
                s.previewTexture = null;
            }
            if (s.flagTexture != null) {
                s.flagTexture.dispose();
                s.flagTexture = null;
            }
            s.previewSprite = null;
        }
        slots.clear();
    }

    @Override
    public final void draw(SpriteBatch batch) {
        // Every frame first darkens the whole screen at 50% alpha behind the panel.
        if (!visible) return;

        batch.setColor(0f, 0f, 0f, 0.5f);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, Ui.screenWidth, Ui.screenHeight);

        // While saving, a second 70% dark layer and a centred label replace the panel, list and
        // overlay entirely.
        if (saving) {
            batch.setColor(0f, 0f, 0f, 0.7f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, Ui.screenWidth, Ui.screenHeight);
            batch.setColor(Color.WHITE);
            String savingTxt = LanguageManager.getString("menu_saving") != null ? LanguageManager.getString("menu_saving") : "SAVING...";
            if (Ui.labelFont != null) Ui.drawCenteredText(batch, savingTxt, Ui.screenWidth / 2, Ui.screenHeight / 2, Color.WHITE);
            return;
        }

        batch.setColor(Color.WHITE);
        Ui.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);
        batch.setColor(panelTint);
        int gridOff = Ui.dp(8);
        int gridSpace = Ui.dp(14);
        int gridDotSize = Ui.dp(2);
        // Draws a dot every gridSpace pixels, starting gridOff in from the panel edge and stopping
        // 2*gridOff short of the far edges.
        for (int gx = gridOff; gx < panelWidth - gridOff * 2; gx += gridSpace)
            for (int gy = gridOff; gy < panelHeight - gridOff * 2; gy += gridSpace)
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, panelX + gx, panelY + gy, gridDotSize, gridDotSize);
        batch.setColor(Color.WHITE);

        if (Ui.labelFont != null) {
            String title = LanguageManager.getString("menu_save_load") != null ? LanguageManager.getString("menu_save_load") : "Saves";
            Ui.drawCenteredText(batch, title, panelWidth / 2 + panelX, panelY + Ui.dp(45), Ui.textColor);
        }

        // Child buttons are drawn before clipping is enabled, so they are never cut off by the
        // list scissor.
        if (children != null) for (Widget w : (ArrayList<Widget>) children) {
            if (w != null && w.visible) w.draw(batch, 0, 0);
        }

        // The scissor works in back-buffer pixels, so UI units are scaled by the ratio of the real
        // surface size to the UI size.
        float scaleX = (float) AppContext.graphics.getWidth() / Ui.screenWidth;
        float scaleY = (float) AppContext.graphics.getHeight() / Ui.screenHeight;

        // OpenGL scissor rectangles start at the bottom-left corner, while this UI measures y
        // downward, so the list's bottom edge is flipped into a distance from the bottom of the
        // screen.
        int scissorY = Ui.screenHeight - (listTop + listHeight);
        // Flushes pending sprites first, so only what is drawn after enabling the scissor gets
        // clipped.
        batch.flush();
        // 3089 = GL_SCISSOR_TEST
        AppContext.gl.glEnable(3089);
        AppContext.gl.glScissor(
                (int) (listX * scaleX),
                (int) (scissorY * scaleY),
                (int) (listWidth * scaleX),
                (int) (listHeight * scaleY));

        // First pass: draws each session's header card behind its rows. The second pass then draws
        // the rows on top.
        for (int i = 0; i < slots.size(); i++) {
            SaveSlot slot = (SaveSlot) slots.get(i);
            if (slot.kind == 0) {
                // Walks forward to the last row before the next header. A session with no rows
                // leaves the index on the header itself.
                int nextHeaderIdx = i;
                for (int j = i + 1; j < slots.size(); j++) {
                    if (((SaveSlot) slots.get(j)).kind == 0) break;
                    nextHeaderIdx = j;
                }
                int startY = slotY(i);
                // The card ends at the last row's bottom. That position already includes the
                // expansion if the selected row comes earlier in the group, through slotY.
                int endY = slotY(nextHeaderIdx) + ((SaveSlot) slots.get(nextHeaderIdx)).rowHeight;
                // If the selected row is the last in its group, its expansion lies below that
                // row's bottom, so it is added to the card here.
                if (((SaveSlot) slots.get(nextHeaderIdx)).kind == 1 && ((SaveSlot) slots.get(nextHeaderIdx)).save == selectedSave) {
                    endY += (int) selectAnimOffset;
                }
                int hgHeight = endY - startY;

                // Skips cards lying entirely above or below the visible list. Partly visible cards
                // are drawn and clipped by the scissor.
                if (startY >= listTop + listHeight || endY <= listTop) continue;

                Ui.drawBox(listX, startY, listWidth, hgHeight, 2, Ui.borderColor, Ui.textColor, batch);
                int hgy = startY;
                int hgHigh = slot.rowHeight;
                batch.setColor(shadowColor);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX + 2, hgy + 2, listWidth - 4, hgHigh - 2);
                batch.setColor(Color.WHITE);
                batch.setColor(Ui.accentColor);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX + 2, hgy + 2, Ui.dp(5), hgHigh - 2);
                batch.setColor(Color.WHITE);
                int flagW = Ui.dp(36), flagH = Ui.dp(24);
                // Only the header row band, not the whole card, gets the shadow fill, the accent
                // stripe and the centred flag.
                int flagX = listX + Ui.dp(16), flagY = LayoutUtil.align(hgHigh, flagH, 2, hgy);
                if (slot.flagTag != null && CountryFlagManager.getInstance() != null) {
                    int idx = CountryFlagManager.getInstance().getScenarioFlagIndex(slot.flagTag, slot.countryColor);
                    if (idx >= 0) ImageManager.getImage(idx).drawScaled(batch, flagX, flagY, flagW, flagH);
                }
                Ui.drawFrame(flagX, flagY, flagW, flagH, Ui.dp(1), Ui.textColor, batch);
                int textBaseX = flagX + flagW + Ui.dp(12);
                if (Ui.titleFont != null) Ui.drawTitleText(batch, slot.title, textBaseX, startY + Ui.dp(18), previewTextColor);
                if (Ui.bodyFont != null && slot.detailText != null) Ui.drawBody(batch, slot.detailText, textBaseX, startY + Ui.dp(38), dimTextColor);
            }
        }

        // Second pass: draws the save rows, with the expanded preview area under the selected one.
        for (int i = 0; i < slots.size(); i++) {
            SaveSlot slot = (SaveSlot) slots.get(i);
            if (slot.kind != 1) continue;

            int sy = slotY(i);
            float ry = sy;
            // The selected row's extent includes its expansion, so it stays drawn while only the
            // preview area is on screen.
            float hey = slot.rowHeight + (slot.save == selectedSave ? selectAnimOffset : 0);
            if (ry >= listTop + listHeight || ry + hey <= listTop) continue;

            int actualY = slotY(i);
            int slotHeight = slot.rowHeight;
            int listX = this.listX;
            int listWidth = this.listWidth;
            if (slot.save != null) {
                boolean isSelected = slot.save == selectedSave;
                // The selected row gets a full highlight fill. Other rows get only a thin divider
                // line at their top.
                if (isSelected) {
                    batch.setColor(Ui.highlightColor);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX + 2, actualY, listWidth - 4, slotHeight);
                    batch.setColor(Color.WHITE);
                } else {
                    batch.setColor(new Color(0f, 0f, 0f, 0.15f));
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX + Ui.dp(10), actualY, listWidth - Ui.dp(20), Ui.dp(2));
                    batch.setColor(Color.WHITE);
                }
                int flagW = Ui.dp(55);
                int flagH = Ui.dp(36);
                int flagY = actualY + Ui.dp(14);
                int flagX = listX + Ui.dp(16);

                // The player country tag is read as a hex RGB value. For example, "FF8000" gives
                // 0xFF8000; shifting it left 8 bits and OR-ing 0xFF gives RGBA 0xFF8000FF. A tag
                // that fails to parse leaves the colour null.
                Color countryColor = null;
                if (slot.save.playerCountryTag != null) {
                    try {
                        int rgb = (int) Long.parseLong(slot.save.playerCountryTag, 16);
                        countryColor = new Color((rgb << 8) | 0xFF);
                    } catch (Exception _e) {
                        countryColor = null;
					}
                }
                if (CountryFlagManager.getInstance() != null) {
                    String preferTag = slot.save.playerFlagTag != null ? slot.save.playerFlagTag : (slot.save.playerCountryName != null ? slot.save.playerCountryName : "Unknown");
                    CountryFlagManager.getInstance().getFlagIndex(preferTag, countryColor);
                }

                // Finds the source flag's size, taken from the custom texture or the scenario flag
                // image, so that it can be fitted into the dp(55)×dp(36) box without stretching.
                float fW = flagW, fH = flagH;
                if (slot.flagTexture != null) {
                    fW = slot.flagTexture.getTextureData().getWidth();
                    fH = slot.flagTexture.getTextureData().getHeight();
                } else {
                    int idx = -1;
                    if (slot.save.playerFlagTag != null) {
						idx = CountryFlagManager.getInstance().getScenarioFlagIndex(slot.save.playerFlagTag, countryColor);
					} else {
						idx = CountryFlagManager.getInstance().getScenarioFlagIndex(slot.save.playerCountryName, countryColor);
					}
                    if (idx >= 0) {
                        ImageEntry entry = ImageManager.getImage(idx);
                        if (entry != null) {
                            fW = entry.width;
                            fH = entry.height;
                        }
                    }
                }
                // Uses the smaller scale factor so both sides fit. For example, with dp as
                // identity a 300×200 flag gives min(0.183, 0.18)=0.18, so it is drawn at 54×36 and
                // centred in the box.
                float scale = Math.min(flagW / fW, flagH / fH);
                int finalW = Math.round(fW * scale);
                int finalH = Math.round(fH * scale);
                int drawX = LayoutUtil.align(flagW, finalW, 2, flagX);
                int drawY = LayoutUtil.align(flagH, finalH, 2, flagY);

                // The final true flips the texture vertically, matching this UI's downward y axis.
                if (slot.flagTexture != null) {
                    batch.draw(slot.flagTexture, drawX, drawY, finalW, finalH, 0, 0,
                                        slot.flagTexture.getTextureData().getWidth(),
                                        slot.flagTexture.getTextureData().getHeight(), false, true);
                } else {
                    if (slot.save.playerFlagTag != null) {
						int idx = CountryFlagManager.getInstance().getScenarioFlagIndex(slot.save.playerFlagTag, countryColor);
						if (idx >= 0) ImageManager.getImage(idx).drawScaled(batch, drawX, drawY, finalW, finalH);
					} else {
						int idx = CountryFlagManager.getInstance().getScenarioFlagIndex(slot.save.playerCountryName, countryColor);
						if (idx >= 0) ImageManager.getImage(idx).drawScaled(batch, drawX, drawY, finalW, finalH);
					}
                }
                Ui.drawFrame(drawX, drawY, finalW, finalH, Ui.dp(1), Ui.textColor, batch);

                int textX = MathUtil.offsetAfter(12, flagW, flagX);
                if (Ui.titleFont != null) {
                    String rawName = slot.save.displayName != null ? slot.save.displayName : (slot.save.saveName != null ? slot.save.saveName : "Save");
                    // The badge text comes from "autosave_label", falling back to "ui_auto" and
                    // then to "AUTO". The title text then starts dp(6) after the badge.
                    if (slot.save.isAutosave) {
                        String autoTxt = LanguageManager.getString("autosave_label");
                        if (autoTxt == null || autoTxt.equals("autosave_label")) autoTxt = LanguageManager.getString("ui_auto");
                        if (autoTxt == null) autoTxt = "AUTO";
                        int badgeW = Ui.dp(40);
                        int badgeH = Ui.dp(16);
                        int badgeX = textX;
                        int badgeY = flagY + (flagH / 2) - (badgeH / 2);
                        batch.setColor(autoBadgeColor);
                        ImageManager.getImage(GameImages.pixel).drawScaled(batch, badgeX, badgeY, badgeW, badgeH);
                        batch.setColor(Color.WHITE);
                        if (Ui.bodyFont != null) Ui.drawBody(batch, autoTxt, badgeX + Ui.dp(4), badgeY + Ui.dp(2), Color.WHITE);
                        textX = MathUtil.offsetAfter(6, badgeW, badgeX);
                    }
                    Ui.drawTitleText(batch, rawName.toUpperCase(), textX, flagY + Ui.dp(8), isSelected ? Color.WHITE : Ui.textColor);

                    if (Ui.bodyFont != null) {
                        String timeInfo = "";
                        // A creation time of 0 or less leaves out the real-time part, leaving only
                        // the size and game date.
                        if (slot.save.creationTimeMs > 0) {
                            Calendar now = Calendar.getInstance();
                            Calendar creation = Calendar.getInstance();
                            creation.setTimeInMillis(slot.save.creationTimeMs);
                            String timeHhmm = String.format("%02d:%02d", creation.get(Calendar.HOUR_OF_DAY), creation.get(Calendar.MINUTE));
                            // "Today" and "Yesterday" compare the year and the day of the year.
                            // Yesterday is found by moving the current calendar back one day, so
                            // it also works across a new year.
                            boolean isToday = (now.get(Calendar.YEAR) == creation.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == creation.get(Calendar.DAY_OF_YEAR));
                            Calendar yest = Calendar.getInstance();
                            yest.add(Calendar.DAY_OF_YEAR, -1);
                            boolean isYesterday = (yest.get(Calendar.YEAR) == creation.get(Calendar.YEAR) && yest.get(Calendar.DAY_OF_YEAR) == creation.get(Calendar.DAY_OF_YEAR));
                            if (isToday) {
								String todayS = LanguageManager.getString("save_today");
								if (todayS == null || todayS.equals("save_today")) todayS = "Today {0}";
								timeInfo = todayS.replace("{0}", timeHhmm);
							} else if (isYesterday) {
								String yesterdayS = LanguageManager.getString("save_yesterday");
								if (yesterdayS == null || yesterdayS.equals("save_yesterday")) yesterdayS = "Yesterday {0}";
								timeInfo = yesterdayS.replace("{0}", timeHhmm);
							} else {
                                // Older saves show, for example, "5 Mar, 14:07". The English short
                                // name is used when the month key is missing or echoed back.
                                int day = creation.get(Calendar.DAY_OF_MONTH);
                                int month = creation.get(Calendar.MONTH);
                                String[] keys = new String[]{"month_jan", "month_feb", "month_mar", "month_apr", "month_may", "month_jun", "month_jul", "month_aug", "month_sep", "month_oct", "month_nov", "month_dec"};
                                String monthName = LanguageManager.getString(keys[month]);
                                if (monthName == null || monthName.startsWith("month_")) monthName = new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"}[month];
                                timeInfo = day + " " + monthName + ", " + timeHhmm;
                            }
                        }
                        // The size always appears last in the real-time part, for example "Today
                        // 14:07  •  3.00 MB".
                        String dateTime = String.format("%.2f MB", slot.sizeMb);
                        if (!timeInfo.isEmpty()) dateTime = timeInfo + "  \u2022  " + dateTime;
                        // When game days are known, the in-game date is shown together with the
                        // time elapsed since 1 January of the scenario's start year (year 1 if
                        // none is stored). For example, 400 days from a non-leap year lands on 4
                        // February of the next year, giving 1 year and 1 month.
                        if (slot.save.gameDays > 0) {
							int gy = slot.save.scenarioStartYear > 0 ? slot.save.scenarioStartYear : 1;
							String gStr = GameManager.formatGameDate(slot.save.gameDays, gy);
							int targetDays = slot.save.gameDays;
							Calendar startCal = new GregorianCalendar(gy, 0, 1);
							Calendar targetCal = new GregorianCalendar(gy, 0, 1);
							// Day 1 is the start date itself, which is why one less than gameDays
							// is added.
							targetCal.add(Calendar.DAY_OF_YEAR, targetDays - 1);
							int yearsPassed = targetCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);
							int monthsPassed = targetCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH);
							int daysPassed = targetCal.get(Calendar.DAY_OF_MONTH) - startCal.get(Calendar.DAY_OF_MONTH);
							if (daysPassed < 0) {
								monthsPassed--;
								Calendar prevMonth = (Calendar) targetCal.clone();
								prevMonth.add(Calendar.MONTH, -1);
								prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
							}
							if (monthsPassed < 0) {
								yearsPassed--;
								monthsPassed += 12;
							}
							StringBuilder diffSb = new StringBuilder();
							MathUtil.appendString("time_passed_prefix", " ", diffSb);
							if (yearsPassed > 0) {
								diffSb.append(yearsPassed).append(" ");
								int lastD = yearsPassed % 10;
								int lastDD = yearsPassed % 100;
								String yearWord;
								// Picks among the three plural forms: 11–19 use the _5 form,
								// numbers ending in 1 use _1, numbers ending in 2–4 use _2_4, and
								// all others use _5. For example, 21 gives _1, 12 gives _5 and 23
								// gives _2_4.
								if (lastDD >= 11 && lastDD <= 19) yearWord = LanguageManager.getString("time_year_5");
								else if (lastD == 1) yearWord = LanguageManager.getString("time_year_1");
								else if (lastD >= 2 && lastD <= 4) yearWord = LanguageManager.getString("time_year_2_4");
								else yearWord = LanguageManager.getString("time_year_5");
								diffSb.append(yearWord).append(" ");
							}
							// Months are shown when non-zero, or when there are no whole years, so
							// "0" followed by the month word still appears for short games.
							if (monthsPassed > 0 || yearsPassed == 0) {
								diffSb.append(monthsPassed).append(" ");
								int lastD = monthsPassed % 10;
								int lastDD = monthsPassed % 100;
								String monWord;
								if (lastDD >= 11 && lastDD <= 19) monWord = LanguageManager.getString("time_month_5");
								else if (lastD == 1) monWord = LanguageManager.getString("time_month_1");
								else if (lastD >= 2 && lastD <= 4) monWord = LanguageManager.getString("time_month_2_4");
								else monWord = LanguageManager.getString("time_month_5");
								diffSb.append(monWord);
							}
							dateTime = dateTime + "  \u2022  " + gStr + " (" + diffSb.toString().trim() + ")";
						} else if (slot.save.dateStr != null && !slot.save.dateStr.isEmpty()) {
							dateTime = new StringBuilder().append(dateTime).append("  \u2022  ").append(slot.save.dateStr).toString();
						}
                        Color subColor = isSelected ? Color.LIGHT_GRAY : textColor;
                        Ui.drawBody(batch, dateTime, listX + Ui.dp(16), actualY + slotHeight - Ui.dp(24), subColor);
                    }
                }
            }
            // The expanded area is drawn only once the animation has opened it past 5 pixels, so a
            // nearly closed area leaves no sliver.
            if (slot.save == selectedSave && selectAnimOffset > 5) {
                int expandedY = actualY + slot.rowHeight;
                int expandedH = (int) selectAnimOffset;
                batch.setColor(Ui.expandTint);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX + Ui.dp(10), expandedY, listWidth - Ui.dp(20), expandedH);
                Ui.drawBox(MathUtil.pickColor(batch, Color.WHITE, 10, listX), expandedY, listWidth - Ui.dp(20), expandedH, 2, Color.CLEAR, Ui.textColor, batch);
                int pad = Ui.dp(10);
                int pH = expandedH - pad * 2;
                int pW = listWidth - Ui.dp(40);
                int pX = listX + Ui.dp(20);
                int pY = expandedY + pad;
                // A negative height, while the area is still opening, skips the preview. A save
                // without a preview image shows only the empty frame.
                if (pH > 0) {
                    Texture displayTex = slot.previewTexture;
                    if (displayTex != null) {
                        float dW = displayTex.getTextureData().getWidth();
                        float dH = displayTex.getTextureData().getHeight();
                        // Fits the preview into the padded area and centres it. For example, an
                        // 800×450 image in a 400×180 area scales by min(0.5, 0.4)=0.4 to 320×180,
                        // which is offset 40 pixels horizontally.
                        float scale = Math.min(pW / dW, pH / dH);
                        float finalW = dW * scale;
                        float finalH = dH * scale;

                        float posX = (pW - finalW) / 2f + pX;
                        float posY = (pH - finalH) / 2f + pY;
                        // The flipped region is created once per loaded preview and reused on
                        // later frames until clearSlots drops it.
                        if (slot.previewSprite == null) {
                            slot.previewSprite = new TextureRegion(slot.previewTexture);
                            slot.previewSprite.flip(false, true);
                        }
                        batch.draw(slot.previewSprite, posX, posY, finalW, finalH);
                    }
                }
            }
        }

        // Flushes the clipped batch before disabling the scissor, so the rows are actually
        // clipped.
        batch.flush();
        AppContext.gl.glDisable(3089);

        // The scroll bar is drawn only when the content is taller than the list, and outside the
        // clipped area.
        if (maxScroll > 0) {
            int sbX = listX + listWidth + Ui.dp(4), sbRd = listHeight;
            // The thumb's length follows the visible share of the content, with a minimum of
            // dp(20). For example, a 400-pixel list with maxScroll 400 gives a 200-pixel thumb,
            // which moves over the remaining 200 pixels in proportion to scrollOffset/maxScroll.
            int sbH = Math.max(Ui.dp(20), (int) (listHeight * (sbRd / (float) ((int) maxScroll + sbRd))));
            batch.setColor(Ui.textColor);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, sbX - Ui.dp(1), listTop, Ui.dp(3), listHeight);
            batch.setColor(Ui.accentColor);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, sbX - Ui.dp(2), listTop + ((int) ((listHeight - sbH) * (scrollOffset / maxScroll))), Ui.dp(5), sbH);
            batch.setColor(Color.WHITE);
        }
        // The dialog is drawn last so it sits above the whole screen.
        if (overlay != null) overlay.render(batch);
    }

    @Override
    public final boolean contains2(int mx, int my) {
        return true;
    }

    /**
     * Converts a slot's content offset to a screen y: listTop, minus the scroll, plus the slot's
     * rowY, plus the current expansion for slots after the selected row. For example, with listTop
     * 200, scroll 50, rowY 161 and expansion 110 above, the result is 421.
     */
    public final int slotY(int index) {
        SaveSlot slot = (SaveSlot) slots.get(index);

        int expandRef = 0;
        if ((selectedSave != null)) {
            int expandIndex = -1;
            for (int i = 0; i < slots.size(); i++) {
                if (((SaveSlot) slots.get(i)).kind == 1 && ((SaveSlot) slots.get(i)).save == selectedSave) {
                    expandIndex = i;
                    break;
                }
            }
            if (expandIndex != -1 && index > expandIndex) {
                expandRef = (int) selectAnimOffset;
            }
        }
        return listTop - (int) scrollOffset + slot.rowY + expandRef;
    }

    @Override
    public final boolean tick(float delta) {
        float s = (float) AppContext.graphics.getWidth() / Ui.screenWidth;
        float s2 = (float) AppContext.graphics.getHeight() / Ui.screenHeight;
        int mx = (int) (AppContext.input.getX() / s);
        int my = (int) (AppContext.input.getY() / s2);
        if (mx < posX || mx > posX + width || my < posY || my > posY + height) return false;

        scrollOffset = MathUtils.clamp(delta * 120f + scrollOffset, 0, maxScroll);
        scrollVelocity = 0;
        return true;
    }

    @Override
    public final boolean touchDown2(int mx, int my) {
        if (super.touchDown2(mx, my)) return true;
        if (mx >= listX && mx <= listX + listWidth + Ui.dp(20)) {
            if (my >= listTop && my <= listTop + listHeight) {
                dragging = true;
                dragStartY = my;
                dragStartOffset = scrollOffset;
                scrollVelocity = 0;
                return true;
            }
        }
        return true;
    }

    @Override
    public final boolean touchUp2(int mx, int my) {
        if (super.touchUp2(mx, my)) return true;
        if (dragging) {
            dragging = false;
            if (Math.abs(my - dragStartY) < Ui.dp(10)) {
                SaveSlot hitSlot = null;
                if (mx < listX || mx > listX + listWidth || my < listTop || my > listTop + listHeight) {
                } else {
                    for (int i = 0; i < slots.size(); i++) {
                        SaveSlot slot = (SaveSlot) slots.get(i);
                        if (slot.kind != 1) continue;
                        int slotY = slotY(i);
                        int slotYEnd = slotY + slot.rowHeight;
                        // Header rows are skipped, and the selected row's hit area includes its
                        // expanded preview, so tapping the preview counts as tapping the row.
                        if (slot.save == selectedSave) slotYEnd += (int) selectAnimOffset;
                        if (mx >= listX && mx <= listX + listWidth && my >= slotY && my <= slotYEnd) {
                            hitSlot = slot;
                            break;
                        }
                    }
                }

                if (hitSlot != null && hitSlot.kind == 1) {
                    SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
                    // Tapping the already selected save opens the rename dialog prefilled with its
                    // display name, or its file name if it has none. A name that is empty after
                    // trimming is ignored.
                    if (selectedSave == hitSlot.save) {
                        String renameTitle = LanguageManager.getString("menu_rename") != null ? LanguageManager.getString("menu_rename") : "Rename Save";
                        String initial = selectedSave.displayName != null ? selectedSave.displayName : selectedSave.saveName;
                        overlay.show(renameTitle, initial, "", new SaveRenameCallback(SaveLoadScreen.this) {
                            @Override
                            public final void onConfirm(String newName) {
                                String tmp = newName.trim();
                                if (!tmp.isEmpty()) AppContext.log.postRunnable(new UiCallbackTask(this, 11, tmp));
                            }

                            @Override
                            public final void onCancel() {
                            }
                        });
                    } else {
                        // Selecting another save starts the dp(220) expansion. The previous
                        // selection's expansion is not animated closed separately; the offset
                        // simply moves toward the same target under the new row.
                        selectedSave = hitSlot.save;
                        selectAnimTarget = Ui.dp(220);
                        // The preview is loaded only on first selection. If loading fails, the
                        // error is logged and the row is left without a preview.
                        if (hitSlot.kind == 1 && hitSlot.save != null && hitSlot.previewTexture == null) {
                            FileHandle previewFile = AppContext.files.local("saves/" + hitSlot.save.saveName + "/preview.png");
                            if (previewFile.exists()) {
                                try {
                                    hitSlot.previewTexture = new Texture(previewFile);
                                } catch (Exception e) {
                                    AppContext.log.error("SaveSlot", "FAILED to load preview", e);
                                }
                            }
                        }
                        playButton.resizable = true;
                        deleteButton.resizable = true;
                        if (newSaveButton != null) {
                            newSaveButton.label = LanguageManager.getString("menu_overwrite_save") != null ? LanguageManager.getString("menu_overwrite_save") : "OVERWRITE SAVE";
                            newSaveButton.fillColor = Ui.accentColor;
                        }
                        // Brings the row and its full expansion into view. If the row's top is
                        // above the view, it scrolls to that top; if the expanded bottom is below
                        // the view, it scrolls so the bottom shows plus one gap. Otherwise the
                        // offset is left as it is.
                        int targetY = -1;
                        int itemTop = hitSlot.rowY;
                        int itemBottom = itemTop + hitSlot.rowHeight + Ui.dp(220);
                        int viewH = listHeight;
                        if (scrollOffset > itemTop) {
							targetY = itemTop;
						} else if (scrollOffset < itemBottom - viewH) {
							targetY = (int) (itemBottom - viewH + slotGap);
						}
                        if (targetY != -1) scrollOffset = targetY;
                    }
                    // Runs after the target is set, so maxScroll already allows for the new
                    // expansion when the offset is clamped.
                    updateScrollBounds();
                    return true;
                } else if (selectedSave != null) {
                    selectedSave = null;
                    selectAnimTarget = 0;
                    playButton.resizable = false;
                    deleteButton.resizable = false;
                    if (newSaveButton != null) {
                        newSaveButton.label = LanguageManager.getString("menu_new_save") != null ? LanguageManager.getString("menu_new_save") : "+ Create New Save";
                        newSaveButton.fillColor = Ui.highlightColor;
                    }
                    updateScrollBounds();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The total is every slot's height plus a gap, plus the larger of the current and target
     * expansion. maxScroll never goes negative, and the offset is clamped back into range.
     */
    public final void updateScrollBounds() {
        int total = 0;
        for (Iterator it = slots.iterator(); it.hasNext();) {
            SaveSlot slot = (SaveSlot) it.next();
            total += slot.rowHeight + slotGap;
        }
        total += (int) Math.max(selectAnimOffset, selectAnimTarget);
        maxScroll = Math.max(0, total - listHeight);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    @Override
    public final void update(float delta) {
        super.update(delta);
        if (overlay != null) overlay.update(delta);
        if (!dragging && Math.abs(scrollVelocity) > 0.5f) {
            scrollOffset += scrollVelocity * delta;
            scrollVelocity *= 0.92f;
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        }
        if (Math.abs(selectAnimOffset - selectAnimTarget) > 1f) {
            selectAnimOffset = MathUtil.approach(selectAnimTarget, selectAnimOffset, 10f, delta, selectAnimOffset);
            updateScrollBounds();
        }
    }

    @Override
    public final boolean isInside(int mx, int my) {
        if (dragging && maxScroll > 0) {
            float diff = dragStartY - my;
            scrollOffset = Math.max(0f, Math.min(maxScroll, dragStartOffset + diff));
            return true;
        }
        return false;
    }

}
