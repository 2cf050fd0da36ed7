/*
 * Shows the scenario editor's selection screen: a scrollable list of ScenarioData entries on the
 * left and a preview panel for the selected entry on the right, with create, import, back and six
 * per-scenario action buttons. resize stores the window size in the shared ScreenMetrics fields,
 * rebuilds the projection and calls layoutElements, which computes every rectangle, the scroll
 * limit and the wrapped list labels that render and rowAt later read. The public hover and press
 * flags, scroll fields and selectedIndex are plain shared state that render only reads; show hands
 * this screen to a new Ruleset as the input processor. entries, nameLabels, idLabels, batch,
 * dialog, confirmDialog and backgroundFrames must be set before show or resize runs, because
 * layoutElements and render use them directly. The static copyTree and copyScenarioFiles copy a
 * scenario folder and rename prefixed file names.
 */
package app.war;

import com.badlogic.gdx.files.FileHandle;
import app.colorpicker.ConfirmDialog;
import app.colorpicker.TextInputDialog;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.util.GlClear;
import app.util.LayoutUtil;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;
import game.country.LanguageManager;
import app.layout.ButtonLayout;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;

/**
 * Editor screen that lists the available scenarios next to a preview panel,
 * with buttons to create, import, clone, export or delete them.
 */
public final class EditorSelectScreen extends ScreenAdapter {

    /**
     * Clear color applied at the start of every render; the list loop declares a local Color of
     * the same name that shadows it for row backgrounds.
     */
    public static final Color backgroundColor = new Color(0.04f, 0.04f, 0.10f, 1);

    /* ---------------------------------------------------------------------
     * Interactive state
     * --------------------------------------------------------------------- */



    // Listbox position and size
    public int listX, listY, listWidth, listHeight, rowHeight, rowGap, panelX, panelY, panelWidth, panelHeight;

    // Selected and previewed entry
    public ScenarioData selectedEntry;
    /**
     * Owned by this screen: selectEntry disposes and replaces it, and hide and dispose free it. It
     * stays null when the selected scenario has no political map image or when loading the image
     * fails.
     */
    public Texture previewTexture;

    /**
     * Raw list of ScenarioData, cast on every read; reloadEntries replaces it with a fresh
     * ScenarioData.loadAll result.
     */
    public ArrayList entries;
    public ArrayList nameLabels; // cached wrapped lines for list display
    /**
     * Holds each entry's wrapped description (empty text when it is null), at the same index as
     * entries, rebuilt in layoutElements.
     */
    public ArrayList idLabels;

    /**
     * scrollOffset is the number of pixels the list is scrolled down and is kept within 0 to
     * maxScroll. scrollVelocity is in pixels per second and is applied only while not dragging.
     */
    public float scrollOffset, maxScroll, scrollVelocity;
    public boolean dragging;
    public float scrollDragOffset;
    /**
     * In render, selectedIndex is compared with the row index to pick the hover color; the actual
     * selection is held in selectedEntry.
     */
    public int selectedIndex, pressedIndex, clickedIndex;

    // Hover States
    public boolean cloneHovered, exportHovered, importHovered, deleteHovered, mapHovered, createHovered, upgradesHovered, backHovered, regimesHovered;

    // Press States          
    public boolean clonePressed, exportPressed, importPressed, deletePressed, mapPressed, createPressed, upgradesPressed, backPressed, regimesPressed;

    // Buttons below the list
    public int importX, importY, importWidth, importHeight;
    public int createX, createY, createWidth, createHeight;
    public int backX, backY, backWidth, backHeight;

    // Preview panel
    public int previewX, previewY, previewWidth, previewHeight;

    // Buttons in preview
    public int cloneX, cloneY, cloneWidth, cloneHeight ;
    public int exportX, exportY, exportWidth, exportHeight;
    public int deleteX, deleteY, deleteButtonWidth, deleteButtonHeight;
    public int mapButtonX, mapButtonY, mapButtonWidth, mapButtonHeight;
    public int upgradesButtonX, upgradesButtonY, upgradesButtonWidth, upgradesButtonHeight;
    public int regimesX, regimesY, regimesWidth, regimesHeight;
    
    /**
     * Updated and drawn every frame after all other content, so it sits on top.
     */
    public ConfirmDialog confirmDialog;

    // ── Background animation state ──
    public int[] backgroundFrames;
    /**
     * currentFrame and nextFrame index into backgroundFrames, whose values are passed to
     * ImageManager.getImage.
     */
    public int currentFrame;
    public int nextFrame;
    public float frameTimer;
	public float fadeTimer;
    public boolean fading;

    public GameContext styles;
    /**
     * Text input dialog reused by promptNewMapId; it is updated and rendered each frame like
     * confirmDialog.
     */
    public TextInputDialog dialog;

    // Rendering
    public SpriteBatch batch;
    public Matrix4 projection;

    /**
     * setToOrtho2D gives a y-up projection; overwriting M11 with -2/h and M13 with 1 flips it, so
     * y = 0 maps to the top edge (1 - 0 = 1 in clip space) and y = h maps to the bottom (-1). All
     * layout coordinates here therefore grow downward.
     */
    public final void updateProjection() {
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, ScenarioHost.graphics.getWidth(), ScenarioHost.graphics.getHeight());
		projection.val[Matrix4.M11] = -2f / ScenarioHost.graphics.getHeight();
		projection.val[Matrix4.M13] = 1;
    }

    @Override
    public final void show() {
        // Runs resize first so the projection and all layout rectangles exist before input is
        // routed and the first frame is drawn.
        this.resize(ScenarioHost.graphics.getWidth(), ScenarioHost.graphics.getHeight());
        ScenarioHost.input.setInputProcessor(new Ruleset(this));
        // A selection kept across hide has lost its texture, and selectEntry would return early
        // for the same object, so the preview is reloaded here directly. With no selection, the
        // first entry is chosen; an empty list leaves the placeholder.
        if (selectedEntry != null) {
            try {
                FileHandle preview = ScenarioHost.findScenario(ScenarioData.politicalMapPath(selectedEntry.folder));
                if (preview.exists()) previewTexture = new Texture(preview);
            } catch (Exception e) {
                ScenarioHost.log.error("EditorSelectScreen", "Failed to load preview texture", e);
            }
        } else if (!entries.isEmpty()) {
            selectEntry((ScenarioData) entries.get(0));
        }
    }

    @Override
    public final void dispose() {
        // Same cleanup as hide; safe to run after hide because the field is nulled.
        if (previewTexture != null) {
            previewTexture.dispose();
            previewTexture = null;
        }
    }

    @Override
    public final void render(float delta) {
        GlClear.clear(backgroundColor);
                
        // Update background animation
        frameTimer += delta;
        if (fading) {
            fadeTimer += delta;
            if (fadeTimer >= 1.5f) {
                fading = false;
                currentFrame = nextFrame;
                frameTimer = 0;
            }
        } else if (frameTimer >= 8f) {
            fading = true;
            fadeTimer = 0;
            // Wraps to the first image, e.g. with 3 frames 2 goes to 0; backgroundFrames must not
            // be empty, or the modulo throws ArithmeticException.
            nextFrame = (currentFrame + 1) % backgroundFrames.length;
        }
        
        // Both dialogs are advanced before anything is drawn.
        dialog.update(delta);
        confirmDialog.update(delta);
        
        // Inertial scrolling after a drag: the offset moves by velocity times delta and is clamped
        // to 0..maxScroll. The velocity then decays by exp(-6 * delta), about 0.905 per frame at
        // 60 fps, halving roughly every 0.12 s until it drops below 0.1.
        if (!dragging && Math.abs(scrollVelocity) > 0.1f) {
            scrollOffset += scrollVelocity * delta;
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            scrollVelocity = (float) (Math.exp(delta * -6f) * scrollVelocity);
        }



        /*═════════════════════════════════════════════════════════════════════
         * BACKGROUND
         * ═════════════════════════════════════════════════════════════════════*/
        batch.setProjectionMatrix(projection);
        batch.begin();

        // Opacity of the incoming image, rising linearly from 0 to 1, e.g. 0.75 s into the fade
        // gives 0.5.
        float alpha = fading ? (fadeTimer / 1.5f) : 1f;

        batch.setColor(1, 1, 1, 1);
        // The current image is always drawn fully opaque underneath, so the fade never shows the
        // clear color.
        ImageManager.getImage(backgroundFrames[currentFrame]).draw(batch, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);

        if (fading) {
            batch.setColor(1, 1, 1, alpha);
            ImageManager.getImage(backgroundFrames[nextFrame]).draw(batch, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        }
        // Resets the tint so the fade alpha does not carry over to the header and everything drawn
        // later.
        batch.setColor(Color.WHITE);
        ScreenMetrics.drawHeader(batch, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, ScreenMetrics.scale(30));

        // ── title and main panel ──
        ScreenMetrics.titleFont.getData().setScale(1f, 1f);

        String selectTitle = LanguageManager.getString("editor_select_title");
        ScreenMetrics.layout.setText(ScreenMetrics.titleFont, selectTitle);
        // The title is centered horizontally and vertically within the margin above the panel (y =
        // panelY / 2).
        ScreenMetrics.drawTitle(batch, selectTitle, ScreenMetrics.screenWidth / 2, panelY / 2, Color.WHITE);
        ScreenMetrics.drawFrame(batch, panelX, panelY, panelWidth, panelHeight);
        // Flushes the background, header, title and frame before the scissor test is enabled;
        // otherwise they would still be batched and get clipped to the list area.
        batch.flush();

        /*═════════════════════════════════════════════════════════════════════
         * LIST BOX
         * ═════════════════════════════════════════════════════════════════════*/
        // ── clip to list area ──
        ScenarioHost.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // glScissor uses a bottom-left origin, so the top-down listY is converted, e.g.
        // screenHeight 1080, listY 200 and listHeight 500 give a scissor y of 380.
        ScenarioHost.setScissor(listX, ScreenMetrics.screenHeight - listY - listHeight, listWidth, listHeight);

        // Top of the first row, moved up by the scroll offset.
        int rowY = listY - (int) scrollOffset;
        for (int i = 0; i < entries.size(); i++) {
            ScenarioData entry = (ScenarioData) entries.get(i);
            int itemY = MathUtil.itemY(rowHeight, rowGap, i, rowY);
            // Rows entirely above or below the list area are skipped; partly visible rows are
            // drawn and cut by the scissor.
            if (itemY + rowHeight < listY || itemY > listY + listHeight) continue;

            // Selection is matched by id rather than by reference, so the highlight still works
            // when entries were reloaded as new objects.
            final boolean on = selectedEntry != null && selectedEntry.id.equals(entry.id);
            final boolean hovered = selectedIndex == i;

            Color backgroundColor;

            if (on) {
                backgroundColor = Color.valueOf("dfd5beff");
            } else if (hovered) {
                backgroundColor = Color.valueOf("e7decbff");
            } else {
                backgroundColor = ScreenMetrics.listBg;
            }

            ScreenMetrics.drawRow(batch, listX, itemY, listWidth, rowHeight, backgroundColor);

            ScreenMetrics.scale(32);
            ScreenMetrics.listFont.getData().setScale(1f, 1f);
            // Falls back to empty text if the wrapped label lists are shorter than entries.
            String label = (i < nameLabels.size() ? (String) nameLabels.get(i) : "");
            ScreenMetrics.drawText(batch, label, listX + ScreenMetrics.scale(16), itemY + ScreenMetrics.scale(16), ScreenMetrics.textColor);
            ScreenMetrics.labelFont.getData().setScale(1f, 1f);
            String desc = (i < idLabels.size() ? (String) idLabels.get(i) : "");
            ScreenMetrics.drawSmallText(batch, desc, listX + ScreenMetrics.scale(16), itemY + ScreenMetrics.scale(46), ScreenMetrics.textColor);
        }

        // The rows must be flushed while the scissor is still on, or they would be drawn
        // unclipped.
        batch.flush();
        ScenarioHost.gl.glDisable(GL20.GL_SCISSOR_TEST);

        // ── scrollbar ──
        if (maxScroll > 0) {
            int barWidth  = ScreenMetrics.scale(4);
            int barX      = listX + listWidth + ScreenMetrics.scale(4);
            // The thumb height is the visible fraction of the content, with a minimum of
            // scale(20), e.g. listHeight 500 and maxScroll 500 give 500 / 1000 * 500 = 250.
            int thumbH    = Math.max(ScreenMetrics.scale(20), (int) (listHeight / (maxScroll + listHeight) * listHeight));
            // Maps the scroll range onto the track, e.g. offset 250 of 500 with a 250 thumb puts
            // the thumb 125 below listY.
            int thumbY    = (int) (scrollOffset / maxScroll * (listHeight - thumbH) + listY);
            ScreenMetrics.drawRect(batch, barX, listY, barWidth, listHeight, new Color(0f, 0f, 0f, 0.1f));
            ScreenMetrics.drawRect(batch, barX, thumbY, barWidth, thumbH, ScreenMetrics.scrollColor);
        }

        // Create New Button
        int createState = createPressed ? 2 : 0;
        Color createButtonColor = createHovered ? ScreenMetrics.hoverColor : ScreenMetrics.createColor;
        Color textColor = Color.WHITE;
        ScreenMetrics.drawButton(createX, createY, createWidth, createHeight, createState, createButtonColor, batch);
        String createMapText = LanguageManager.getString("editor_create_new");
        ScreenMetrics.listFont.getData().setScale(1f, 1f);
        ScreenMetrics.drawCenteredText(batch, createMapText, 
            ButtonLayout.centerOffset(createWidth, 2, createX, createState), 
            ButtonLayout.centerOffset(createHeight, 2, createY, createState), 
            textColor);
            
        // Import Button
        int importState = importPressed ? 2 : 0;
        Color importButtonColor = importHovered ? ScreenMetrics.hoverColor : ScreenMetrics.buttonColor;
        // Import uses the neutral button color with dark text, switching to white text only while
        // hovered; create and back always use white text.
        Color importTextColor = importHovered ? textColor : ScreenMetrics.textColor;
        ScreenMetrics.drawButton(importX, importY, importWidth, importHeight, importState, importButtonColor, batch);
        String importText = LanguageManager.getString("editor_import");
        ScreenMetrics.drawCenteredText(batch, importText, 
            ButtonLayout.centerOffset(importWidth, 2, importX, importState), 
            ButtonLayout.centerOffset(importHeight, 2, importY, importState), 
            importTextColor);
            
        // Go Back Button
        int backState = backPressed ? 2 : 0;
        Color backButtonColor = backHovered ? ScreenMetrics.hoverColor : ScreenMetrics.scrollColor;
        ScreenMetrics.drawButton(backX, backY, backWidth, backHeight, backState, backButtonColor, batch);
        String backText = LanguageManager.getString("editor_back");
        ScreenMetrics.drawCenteredText(batch, backText, 
            ButtonLayout.centerOffset(backWidth, 2, backX, backState), 
            ButtonLayout.centerOffset(backHeight, 2, backY, backState), 
            textColor);

        /*═════════════════════════════════════════════════════════════════════
         * PREVIEW (RIGHT SIDE)
         * ═════════════════════════════════════════════════════════════════════*/
        if (selectedEntry == null) {
             // Draw "No Selection" placeholder
             ScreenMetrics.drawPanel(previewX, previewY, previewWidth, previewHeight, 4, ScreenMetrics.listBg, ScreenMetrics.border, batch);
             
             ScreenMetrics.listFont.getData().setScale(1f, 1f);
             ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("editor_select_preview_placeholder"), previewX + previewWidth / 2, previewY + previewHeight / 2, ScreenMetrics.textColor);
        } else {
            ScreenMetrics.drawPanel(previewX, previewY, previewWidth, previewHeight, 4, ScreenMetrics.listBg, ScreenMetrics.border, batch);

            // The title font is enlarged to 1.1 for the heading and reset to 1 right after,
            // because the font object is shared through ScreenMetrics.
            ScreenMetrics.bigFont.getData().setScale(1.1f, 1.1f);
            ScreenMetrics.drawCenteredLarge(batch, selectedEntry.name + " (" + selectedEntry.year + ")", previewX + previewWidth / 2, previewY + ScreenMetrics.scale(25), ScreenMetrics.textColor);
            ScreenMetrics.bigFont.getData().setScale(1f, 1f);

            ScreenMetrics.drawDivider(batch, previewX + ScreenMetrics.scale(20), previewY + ScreenMetrics.scale(45), previewWidth - ScreenMetrics.scale(40), ScreenMetrics.divider);

            // The image is fitted inside a box of previewWidth - scale(40) by scale(200), keeping
            // its aspect ratio. It is first fitted to the width and, if that is too tall, fitted
            // to the height instead. E.g. a 600x200 box and a 2000x1000 texture give 600x300,
            // which is too tall, so the result is 400x200. Without a texture the placeholder fills
            // the whole box.
            int imageTargetWidth = previewWidth - ScreenMetrics.scale(40);
            int imageTargetHeight = ScreenMetrics.scale(200);
            int drawWidth = imageTargetWidth;
            int drawHeight = imageTargetHeight;
            if (previewTexture != null) {
                float aspectRatio = (float) previewTexture.getWidth() / previewTexture.getHeight();
                drawWidth = imageTargetWidth;
                drawHeight = (int) (drawWidth / aspectRatio);
                if (drawHeight > imageTargetHeight) {
                    drawHeight = imageTargetHeight;
                    drawWidth = (int) (drawHeight * aspectRatio);
                }
            }
            int imageX = LayoutUtil.centerOffset(previewWidth, drawWidth, 2, previewX);
            int imageY = previewY + ScreenMetrics.scale(60);
            if (previewTexture != null) {
                int tw = previewTexture.getWidth();
                int th = previewTexture.getHeight();
                // flipY is true because the y-down projection would otherwise show the texture
                // upside down.
                batch.draw(previewTexture, imageX, imageY, drawWidth, drawHeight, 0, 0, tw, th, false, true);
            } else {
                // Placeholder box
                ScreenMetrics.drawPanel(imageX, imageY, drawWidth, drawHeight, 2, ScreenMetrics.buttonColor, ScreenMetrics.divider, batch);
                ScreenMetrics.labelFont.getData().setScale(1f, 1f);
                ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("editor_no_map_image"), imageX + drawWidth / 2, imageY + drawHeight / 2, ScreenMetrics.textColor);
            }
            
            // Description, clipped to the space above the action buttons
            String desc = selectedEntry.description;
            // The description occupies the space from just below the image to the upper button
            // row. The scissor is applied only when that height is positive; otherwise the text is
            // drawn without clipping.
            if (desc != null && !desc.isEmpty()) {
               int descX = previewX + ScreenMetrics.scale(20);
               int descY = imageY + drawHeight + ScreenMetrics.scale(15);
               int descWidth = previewWidth - ScreenMetrics.scale(40);
               int descHeight = MathUtil.thumbHeight(10, mapButtonY, descY);
               
               if (descHeight > 0) {
                   // Flushes the image and title before clipping so they are not cut by the
                   // description scissor.
                   batch.flush();
                   ScenarioHost.gl.glEnable(GL20.GL_SCISSOR_TEST);
                   int scissorY = ScreenMetrics.screenHeight - descY - descHeight;
                   ScenarioHost.setScissor(descX, scissorY, descWidth, descHeight);
               }
               
               // The shared font's color is saved here and restored after drawing, so other users
               // of labelFont keep their color.
               float r = ScreenMetrics.labelFont.getColor().r;
               float g = ScreenMetrics.labelFont.getColor().g;
               float b = ScreenMetrics.labelFont.getColor().b;
               float a = ScreenMetrics.labelFont.getColor().a;
               ScreenMetrics.labelFont.setColor(ScreenMetrics.textColor);
               
               // Wraps to descWidth, left-aligned, starting at descY.
               ScreenMetrics.labelFont.draw(batch, selectedEntry.description, descX, descY, descWidth, Align.left, true);
               
               ScreenMetrics.labelFont.setColor(r, g, b, a);
               
               // The condition must match the one that enabled the scissor, so the test is
               // disabled only when it was enabled.
               if (descHeight > 0) {
                   batch.flush();
                   ScenarioHost.gl.glDisable(GL20.GL_SCISSOR_TEST);
               }
            }

            // ── Upper row of action buttons ──
            // Map Button
            int mapState = mapPressed ? 2 : 0;
            Color mapButtonColor = mapHovered ? ScreenMetrics.hoverColor : ScreenMetrics.actionColor;
            ScreenMetrics.drawButton(mapButtonX, mapButtonY, mapButtonWidth, mapButtonHeight, mapState, mapButtonColor, batch);
            String mapText = LanguageManager.getString("editor_btn_map");
            ScreenMetrics.drawCenteredText(batch, mapText, 
                ButtonLayout.centerOffset(mapButtonWidth, 2, mapButtonX, mapState), 
                ButtonLayout.centerOffset(mapButtonHeight, 2, mapButtonY, mapState), 
                textColor);

            // Upgrades Button
            int upgradesState = upgradesPressed ? 2 : 0;
            Color upgradesButtonColor = upgradesHovered ? ScreenMetrics.hoverColor : ScreenMetrics.actionColor;
            ScreenMetrics.drawButton(upgradesButtonX, upgradesButtonY, upgradesButtonWidth, upgradesButtonHeight, upgradesState, upgradesButtonColor, batch);
            String upgradesText = LanguageManager.getString("editor_btn_upgrades");
            ScreenMetrics.drawCenteredText(batch, upgradesText, 
                ButtonLayout.centerOffset(upgradesButtonWidth, 2, upgradesButtonX, upgradesState), 
                ButtonLayout.centerOffset(upgradesButtonHeight, 2, upgradesButtonY, upgradesState), 
                textColor);

            // Regimes Button
            int regimesState = regimesPressed ? 2 : 0;
            Color regimesButtonColor = regimesHovered ? ScreenMetrics.hoverColor : ScreenMetrics.actionColor;
            ScreenMetrics.drawButton(regimesX, regimesY, regimesWidth, regimesHeight, regimesState, regimesButtonColor, batch);
            String regimesText = LanguageManager.getString("editor_btn_regimes");
            ScreenMetrics.drawCenteredText(batch, regimesText, 
                ButtonLayout.centerOffset(regimesWidth, 2, regimesX, regimesState), 
                ButtonLayout.centerOffset(regimesHeight, 2, regimesY, regimesState), 
                textColor);

            // ── Lower row of action buttons ──
            // Clone Button
            int cloneState = clonePressed ? 2 : 0;
            Color cloneColor = cloneHovered ? ScreenMetrics.hoverColor : ScreenMetrics.buttonColor;
            Color cloneTextColor = cloneHovered ? textColor : ScreenMetrics.textColor;
            ScreenMetrics.drawButton(cloneX, cloneY, cloneWidth, cloneHeight, cloneState, cloneColor, batch);
            String cloneText = LanguageManager.getString("editor_btn_clone");
            ScreenMetrics.drawCenteredText(batch, cloneText, 
                ButtonLayout.centerOffset(cloneWidth, 2, cloneX, cloneState), 
                ButtonLayout.centerOffset(cloneHeight, 2, cloneY, cloneState), 
                cloneTextColor);

            // Export Button
            int exportState = exportPressed ? 2 : 0;
            Color exportColor = exportHovered ? ScreenMetrics.hoverColor : ScreenMetrics.buttonColor;
            Color exportTextColor = exportHovered ? textColor : ScreenMetrics.textColor;
            ScreenMetrics.drawButton(exportX, exportY, exportWidth, exportHeight, exportState, exportColor, batch);
            String exportText = LanguageManager.getString("editor_btn_export");
            ScreenMetrics.drawCenteredText(batch, exportText, 
                ButtonLayout.centerOffset(exportWidth, 2, exportX, exportState), 
                ButtonLayout.centerOffset(exportHeight, 2, exportY, exportState), 
                exportTextColor);

            // Delete Button
            int deleteState = deletePressed ? 2 : 0;
            Color deleteColor = deleteHovered ? ScreenMetrics.hoverColor : ScreenMetrics.deleteColor;
            ScreenMetrics.drawButton(deleteX, deleteY, deleteButtonWidth, deleteButtonHeight, deleteState, deleteColor, batch);
            String deleteText = LanguageManager.getString("editor_btn_delete");
            ScreenMetrics.drawCenteredText(batch, deleteText, 
                ButtonLayout.centerOffset(deleteButtonWidth, 2, deleteX, deleteState), 
                ButtonLayout.centerOffset(deleteButtonHeight, 2, deleteY, deleteState), 
                textColor);
        }
                                      
        // The dialogs are drawn last, inside the same batch, so they cover the list and preview.
        dialog.render(batch);
        confirmDialog.draw(batch);

        batch.end();
    }

    /**
     * Frees the GPU texture while the screen is not shown; show reloads it for the entry that is
     * still selected.
     */
    @Override public final void hide() {
        // Dispose resources if needed
        if (previewTexture != null) {
            previewTexture.dispose();
            previewTexture = null;
        }
    }

    /**
     * Writes the size into the shared ScreenMetrics fields before rebuilding the projection and
     * layout, since both read those fields.
     */
    @Override public final void resize(int width, int height) {
        ScreenMetrics.screenWidth = width;
        ScreenMetrics.screenHeight = height;
        updateProjection();
        layoutElements();
    }

    // Calculates the layout from the current screen metrics.
    public final void layoutElements() {
        // Calculate flexible layout based on width and height
        int screenWidth = ScreenMetrics.screenWidth;
        int screenHeight = ScreenMetrics.screenHeight;
    
        // Main panel takes up most of the screen with some padding
        panelWidth = MathUtil.clamp(40, screenWidth, ScreenMetrics.scale(1180));
        panelHeight = Math.min(screenHeight - ScreenMetrics.scale(100), ScreenMetrics.scale(720));
        panelX = (screenWidth - panelWidth) / 2;
        panelY = (screenHeight - panelHeight) / 2;
    
        // Left panel (list) takes up 46% of the panel width
        rowHeight = ScreenMetrics.scale(85);
        rowGap = ScreenMetrics.scale(8);
        listX = panelX + ScreenMetrics.scale(20);
        // The list keeps 46% of the panel width; the preview takes what remains to its right.
        listWidth = (int) (panelWidth * 0.46f);
        listY = panelY + ScreenMetrics.scale(70);
        // Leaves scale(70) above for the title area and scale(80) below. The bottom buttons need
        // scale(15) + scale(45) of that space and still end inside the panel.
        listHeight = panelHeight - ScreenMetrics.scale(150);
    
        // Calculate max scroll
        maxScroll = Math.max(0, entries.size() * (rowHeight + rowGap) - listHeight);
        // The offset is re-clamped because the screen size or the entry count may have shrunk the
        // range.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
    
        // Wrap labels
        nameLabels.clear();
        idLabels.clear();
        int textWidth = listWidth - ScreenMetrics.scale(32);
        for (ScenarioData v : (ArrayList<ScenarioData>) entries) {
            nameLabels.add(ScreenMetrics.wrapText(ScreenMetrics.listFont, v.name + " (" + v.year + ")", textWidth));
            idLabels.add(ScreenMetrics.wrapText(ScreenMetrics.labelFont, v.description != null ? v.description : "", textWidth));
        }
    
        // Bottom controls (create, import and back buttons)
        int buttonWidth     = MathUtil.columnCount(20, listWidth, 3);
        int buttonHeight    = ScreenMetrics.scale(45);
        int buttonY         = listY + listHeight + ScreenMetrics.scale(15);
        createWidth = buttonWidth;
        createHeight = buttonHeight;
        createX = listX;
        createY = buttonY;
        importWidth = buttonWidth;
        importHeight = buttonHeight;
        // Create, import and back sit in one row, each scale(10) after the previous one.
        importX = createX + buttonWidth + ScreenMetrics.scale(10);
        importY = buttonY;
        backWidth = buttonWidth;
        backHeight = buttonHeight;
        backX = importX + buttonWidth + ScreenMetrics.scale(10);
        backY = buttonY;
    
        // Preview panel on the right of the list
        previewX = listX + listWidth + ScreenMetrics.scale(30);
        previewWidth = panelX + panelWidth - ScreenMetrics.scale(20) - previewX;
        previewY = listY;
        previewHeight = panelHeight - ScreenMetrics.scale(90);
    
        /*═════════════════════════════════════════════════════════════════════
        * ACTION BUTTONS - TWO ROWS OF THREE
        * ═════════════════════════════════════════════════════════════════════*/
        int gap = ScreenMetrics.scale(10);
        int availableWidth = previewWidth - ScreenMetrics.scale(40);
        // Three equal widths share the space left after two gaps; integer division drops up to 2
        // pixels, e.g. 500 - 20 = 480 gives 160 each.
        int actionMapButtonWidth  = (availableWidth - gap*2) / 3;
        int actionMapButtonHeight = ScreenMetrics.scale(45);
        // The lower row sits scale(15) above the preview bottom, and the upper row one button
        // height plus a gap above it. mapButtonY also bounds the description clip in render.
        int actionMapButtonY      = previewY + previewHeight - actionMapButtonHeight - ScreenMetrics.scale(15);
    
        // Row 1: Map, Upgrades, Regimes
        int row1Y = actionMapButtonY - actionMapButtonHeight - gap;
        
        mapButtonX       = previewX + ScreenMetrics.scale(20);
        mapButtonY       = row1Y;
        mapButtonWidth   = actionMapButtonWidth;
        mapButtonHeight  = actionMapButtonHeight;
        upgradesButtonX       = mapButtonX + actionMapButtonWidth + gap;
        upgradesButtonY       = row1Y;
        upgradesButtonWidth   = actionMapButtonWidth;
        upgradesButtonHeight  = actionMapButtonHeight;
        regimesX       = upgradesButtonX + actionMapButtonWidth + gap;
        regimesY       = row1Y;
        regimesWidth   = actionMapButtonWidth;
        regimesHeight  = actionMapButtonHeight;
        
        // Row 2: Clone, Export, Delete
        cloneX = previewX + ScreenMetrics.scale(20);
        cloneY = actionMapButtonY;
        cloneWidth = actionMapButtonWidth;
        cloneHeight = actionMapButtonHeight;
        exportX = cloneX + actionMapButtonWidth + gap;
        exportY = actionMapButtonY;
        exportWidth = actionMapButtonWidth;
        exportHeight = actionMapButtonHeight;
        deleteX = exportX + actionMapButtonWidth + gap;
        deleteY = actionMapButtonY;
        deleteButtonWidth = actionMapButtonWidth;
        deleteButtonHeight = actionMapButtonHeight;
    
    }

    /**
     * Reloads from disk and relays out for the new count, then restores the selection by id,
     * because the reloaded objects are new instances. If the id is gone, the first entry is
     * chosen, or none when the list is empty.
     */
    public final void reloadEntries() {
        entries = ScenarioData.loadAll();
        layoutElements(); // Recalculate layout for the new number of maps
        ScenarioData newSelectedEntry = null;
        if (selectedEntry != null) {
            for (Object _o : entries) {
                ScenarioData e = (ScenarioData) _o;
                if (e.id.equals(selectedEntry.id)) {
                    newSelectedEntry = e;
                    break;
                }
            }
        }
        // A matched entry is a new object, so selectEntry does not return early and loads its
        // preview again.
        selectEntry(newSelectedEntry == null && !entries.isEmpty() ? (ScenarioData) entries.get(0) : newSelectedEntry);
    }

    // Updates selection logic and previews.
    public final void selectEntry(ScenarioData v) {
        // Reselecting the same object does nothing, so its texture and button states are kept.
        if (selectedEntry == v) return;
        selectedEntry = v;
        if (previewTexture != null) {
            previewTexture.dispose();
            previewTexture = null;
        }
        // Clears the hover and press flags of the six preview buttons so no state from the
        // previous entry carries over; the create, import and back flags are left alone.
        mapPressed = false;
        mapHovered = false;
        upgradesPressed = false;
        upgradesHovered = false;
        regimesPressed = false;
        regimesHovered = false;
        clonePressed = false;
        cloneHovered = false;
        exportPressed = false;
        exportHovered = false;
        deletePressed = false;
        deleteHovered = false;

        // A missing image leaves the texture null; any exception while loading is logged and also
        // leaves it null, so render draws the no-image placeholder.
        if (v != null) {
            try {
                FileHandle preview = ScenarioHost.findScenario(ScenarioData.politicalMapPath(v.folder));
                if (preview.exists()) previewTexture = new Texture(preview);
            } catch (Exception e) {
                ScenarioHost.log.error("EditorSelectScreen", "Failed to load preview texture for " + v.id, e);
            }
        }
    }

    /**
     * Opens the shared input dialog with the scenario id plus "_custom" as the suggested text. A
     * NewIdInputListener for this screen and scenario receives the result; it keeps only letters,
     * digits and underscores before posting its task.
     */
    public final void promptNewMapId(ScenarioData v) {
        final String title = LanguageManager.getString("editor_enter_id");
        final String suggestedText = v.id + "_custom";
        final String subtitle = LanguageManager.getString("editor_hint_unique_id");
        NewIdInputListener inputList = new NewIdInputListener(this, v);
        dialog.show(title, suggestedText, subtitle, inputList);
    }

    /** Helper to get row index at a Y coordinate, or -1 outside any row. */
	public static int rowAt(EditorSelectScreen screen, int y) {
		// Converts the y position to an offset inside the scrolled rows and divides by the row
		// pitch. Points that fall in the gap after a row, or past the last row, give -1. E.g.
		// listY 200, no scroll, rows 85 with gap 8: y 390 is offset 190, which is row 2 with
		// remainder 4, so it hits. y 380 is offset 180, row 1 with remainder 87 ≥ 85, so it is in
		// the gap.
		int result = (y - screen.listY + (int) screen.scrollOffset) / (screen.rowHeight + screen.rowGap);
		return result >= 0 && result < screen.entries.size() &&
			(y - screen.listY + (int) screen.scrollOffset) % (screen.rowHeight + screen.rowGap) < screen.rowHeight ? result : -1;
	}

	/**
	 * Edges count as inside on all four sides, e.g. px equal to rx + rw still hits.
	 */
	public static boolean containsPoint(EditorSelectScreen screen, float px, float py, float rx, float ry, float rw, float rh) {
		if (px < rx) {
			return false;
		} else if (px > rx + rw) {
			return false;
		} else if (py < ry) {
			return false;
		} else {
			return py <= ry + rh;
		}
	}

	// Copies src to dst recursively, replacing the oldPrefix of prefixed entry names with newPrefix.
	public static void copyTree(String oldPrefix, String newPrefix, FileHandle src, FileHandle dst) {
		// Directories are created and then walked recursively, and other nodes are copied as
		// files. Only the children's names are renamed, never dst itself. E.g. oldPrefix "a" and
		// newPrefix "b" turn "a_political.png" into "b_political.png", while "apolitical.png" is
		// kept, because the underscore is required.
		FileHandle[] children;
		if (src.isDirectory()) {
			dst.mkdirs();
			children = src.list();
			if (children != null) {
				for (FileHandle child : children) {
					String oldName = child.file().getName();
					String newName = oldName;
					if (oldName.startsWith(oldPrefix + "_")) {
						newName = new StringBuilder(newPrefix).append("_").append(oldName.substring((oldPrefix + "_").length())).toString();
					}

					copyTree(oldPrefix, newPrefix, child, dst.child(newName));
				}
			}
		} else {
			src.copyTo(dst);
		}
	}

	// Copies the known scenario files, the flags of its countries and the loading shapes into dstDir.
	public static void copyScenarioFiles(String oldPrefix, String newPrefix, FileHandle srcDir, FileHandle dstDir) {
		// Only the listed names are copied and any that are missing are skipped. Listed names
		// starting with oldPrefix_ get the same prefix swap as in copyTree.
		dstDir.mkdirs();
		String[] files = new String[]{
			"scenario.txt", "scenario_Rus.txt", "scenario_Eng.txt", "country_tags.txt", "country_names.txt",
			"country_names_Rus.txt", "country_names_Eng.txt", "governments.txt", "upgrades.txt", "upgrades_config.json",
			"governments_config.json", "diplomacy.txt", "cache.bin", "bg_map.png", "sdf_cache.png", "terrain_config.json", 
			"political.png", "landscape.png", "terrain.png", "wasteland.png", "growth.png", "growth_data.json", 
			"growth_data.txt", "metadata.json",
			oldPrefix + "_political.png", 
			oldPrefix + "_landscape.png", 
			oldPrefix + "_wasteland.png",
			oldPrefix + "_growth.png", 
			oldPrefix + "_growth_data.json", 
			oldPrefix + "_growth_data.txt", 
			oldPrefix + "_metadata.json"
		};

		for (String fname : files) {
			FileHandle srcFile = srcDir.child(fname);
			if (srcFile.exists()) {
				String newFname = fname;
				if (fname.startsWith(oldPrefix + "_")) {
					newFname = new StringBuilder(newPrefix).append("_").append(fname.substring((oldPrefix + "_").length())).toString();
				}

				srcFile.copyTo(dstDir.child(newFname));
			}
		}

		FileHandle flagsSrc = srcDir.child("flags");
		FileHandle flagsDst = dstDir.child("flags");
		flagsDst.mkdirs();
		ArrayList<String> tags = new ArrayList();
		FileHandle tagsFile = srcDir.child("country_tags.txt");
		// Reads each non-blank line of country_tags.txt that does not start with # or //. It keeps
		// the trimmed text between the first and second '=', e.g. "1 = GER" gives GER, and ignores
		// lines without '='. A read failure is logged and leaves tags with whatever was collected
		// so far.
		if (tagsFile.exists()) {
			try {
				String content = tagsFile.readString("UTF-8");
				content = content.replace("\r", "");
				String[] lines = content.split("\n");
				for (String line : lines) {
					String trimmed = line.trim();
					if (!trimmed.isEmpty() && !trimmed.startsWith("#") && !trimmed.startsWith("//")) {
						String[] parts = trimmed.split("=");
						if (parts.length >= 2) {
							tags.add(parts[1].trim());
						}
					}
				}
			} catch (Exception e) {
				ScenarioHost.log.error("EditorSelectScreen", "Failed to parse country tags for cloning flags", e);
			}
		}

		// Both the upper-case and the lower-case file name of each tag are tried, so a flag is
		// found under either spelling and both are copied when both exist.
		for (String tag : tags) {
			String flagName = tag.toUpperCase() + ".png";
			FileHandle flagSrc = flagsSrc.child(flagName);
			if (flagSrc.exists()) {
				flagSrc.copyTo(flagsDst.child(flagName));
			}

			flagName = tag.toLowerCase() + ".png";
			flagSrc = flagsSrc.child(flagName);
			if (flagSrc.exists()) {
				flagSrc.copyTo(flagsDst.child(flagName));
			}
		}

		// The two fallback flag images are copied even when no tags were parsed; the flags and
		// loading_shapes folders are always created, even when the source has none.
		String[] defaultFlags = new String[]{"default.png", "unknown.png"};
		for (String fname : defaultFlags) {
			FileHandle src = flagsSrc.child(fname);
			if (src.exists()) {
				src.copyTo(flagsDst.child(fname));
			}
		}

		FileHandle shapesSrc = srcDir.child("loading_shapes");
		FileHandle shapesDst = dstDir.child("loading_shapes");
		shapesDst.mkdirs();
		// Checks the 51 names shape_0.png through shape_50.png and copies each one that exists.
		for (int i = 0; i <= 50; i++) {
			String _sn = "shape_" + i + ".png";
			FileHandle shape = shapesSrc.child(_sn);
			if (shape.exists()) {
				shape.copyTo(shapesDst.child(_sn));
			}
		}
	}
	
	
}
