/*
 * Runs a modal pixel editor for drawing a 192 by 126 flag image, acting as the libGDX input
 * processor while it is visible. drawDialog lays out and paints the backdrop, canvas, color
 * picker, hue slider, tool row, brush size track and footer, and stores every rectangle in fields.
 * The touch and mouse handlers hit-test those fields, so input relies on the layout of the last
 * drawn frame. Touches paint into the cells grid at one of the preset resolutions, while
 * backupCells keeps a full-resolution copy for resolution changes. onSave rasterises the grid,
 * registers it with CountryFlagManager, encodes PNG bytes and hands both to the host's
 * ImageEditDialog, and hide restores the previous input processor.
 */
package app.colorpicker;

import view.LayoutMath;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import com.badlogic.gdx.files.FileHandle;

import app.war.Ui;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageManager;

import app.audio.SoundManager;

import app.core.ScenarioHost;

import app.util.LayoutUtil;

import game.country.EditorHost;
import game.country.LanguageManager;

import app.layout.ButtonLayout;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;

import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;

import java.util.ArrayList;

/**
 * A pixel editor dialog that allows drawing custom colors on a grid.
 */
public final class FlagEditorDialog extends InputAdapter {
    /**
     * Each entry is {columns, rows}, and each divides 192 by 126 evenly into square cells of 1, 2,
     * 3 or 6 image pixels. The grid button in touchUp steps through the entries in this order and
     * wraps from the last back to the first.
     */
    public static final int[][] SIZE_PRESETS = {
        {192, 126}, {96, 63}, {64, 42}, {32, 21}
    };

    // State
    public boolean visible = false;
    /**
     * Upper-cased and appended to the localized title in drawDialog.
     */
    public String subtitle = "";
    /**
     * Drives the fade-in: drawDialog computes alpha as fadeTime / 0.2, capped at 1, so the dialog
     * is fully opaque and full size once fadeTime reaches 0.2.
     */
    public float fadeTime = 0f;
    /**
     * On save, the dialog field of the host is cast to ImageEditDialog and receives the new image
     * index and PNG bytes.
     */
    public EditorHost host;
    /**
     * Restored by hide, but only when this dialog, or nothing, is still the active processor.
     */
    public InputProcessor previousProcessor;

    /**
     * Scratch color reused by the drawing code. Every use sets all four channels first, so no
     * earlier value carries over.
     */
    public final Color tmpColor = new Color();

    // Flag editor integration (for flag images)
    public int savedIndex = -1;
    /**
     * Image index returned by the last successful save; onCancel releases it when it differs from
     * savedIndex.
     */
    public int pendingIndex = -1;
    /**
     * PNG encoding of the last saved drawing, or null if encoding failed.
     */
    public byte[] pngBytes = null;
    /**
     * Set by any canvas edit or clear. It gates both the handoff to the host on save and the
     * release of the pending image on cancel.
     */
    public boolean hasPending = false;

    // Grid editor
    public int gridCols = 192;
    public int gridRows = 126;
    /**
     * Always allocated at the full 192 by 126 size. Only the top-left gridCols by gridRows block
     * is live at the current resolution; cells outside it keep stale colors and are not drawn.
     */
    public final Color[][] cells = new Color[192][126];
    /**
     * Full-resolution copy of the drawing, one entry per image pixel. Resolution changes sample
     * from it, so moving to a coarser grid and back does not lose detail unless the grid was
     * edited in between.
     */
    public final Color[][] backupCells = new Color[192][126];
    public boolean painting = false;
    public boolean modified = false;
    /**
     * Set after edits to the live grid. It tells a resolution change to resample the live grid into
     * backupCells before sampling the new grid from it.
     */
    public boolean backupDirty = false;
    /**
     * Cell last painted during a drag; -1 means there is no previous cell to interpolate from.
     */
    public int lastCellX = -1;
    public int lastCellY = -1;
    public int tool = 0; // 0: brush, 1: eraser, 2: fill
    /**
     * Side length in cells of the square that paintAt covers. The slider maps its track to 1
     * through 24.
     */
    public int brushSize = 3;

    // Color picker state
    public float hue = 0f;
    /**
     * Horizontal position in the picker square, from 0 at the left edge to 1 at the right.
     */
    public float saturation = 1f;
    /**
     * Passed as the third argument of hsvToColor: 0.5 gives the pure hue at full saturation, 1
     * gives white and 0 gives black. It is drawn from 1 at the top of the picker to 0 at the
     * bottom.
     */
    public float brightness = 0.5f;
    /**
     * Starts as red, which matches hue 0, saturation 1 and brightness 0.5 under hsvToColor.
     */
    public Color currentColor = new Color(Color.RED);

    /**
     * Set by touchDown in the picker square or the hue slider, cleared by touchUp; touchDragged
     * uses them to route motion to updatePickerColor.
     */
    public boolean draggingSv = false;
    public boolean draggingHue = false;


    /**
     * Local file used only briefly in onSave: the PNG is written there, read back as bytes and
     * then deleted.
     */
    private static final String TMP_CUSTOM_FILENAME = "temp_custom_flag.png";

    // Layout
    public int dialogX, dialogY, dialogW, dialogH;
    /**
     * Top-left corner of the canvas and the screen pixels per image pixel. All are set by
     * drawDialog and read by the touch handlers.
     */
    public int canvasX, canvasY, pixelScale;
    public int pickerX, pickerY, pickerW, pickerH;
    public int sliderX, sliderY, sliderW, sliderH;
    
    /**
     * Left end and top of the brush size track, equal to the picker column's origin; its hit area
     * spans the tool row vertically.
     */
    public int resolutionX, resolutionY;
    
    public int gridX, gridY, gridW, gridH;
    public int colorX, colorY, colorW, colorH;
    public int brushX, brushW, brushH;
    public int eraserX, eraserY, eraserW, eraserH;
    public int fillX, fillY, fillW, fillH;
    public int clearX, clearY, clearW, clearH;
    
    /**
     * True while a touch that began on the brush size track is being dragged.
     */
    public boolean draggingResolution = false;
    /**
     * Press flags record which button a touch began on. touchUp fires that button only if the
     * release is also inside it, then clears all of them.
     */
    public boolean savePressed = false, cancelPressed = false;
    public boolean gridPressed = false, gridHover = false;
    public boolean colorPressed = false, colorHover = false;
    public boolean brushPressed = false, brushHover = false;
    public boolean eraserPressed = false, eraserHover = false;
    public boolean fillPressed = false, fillHover = false;
    public boolean clearPressed = false, clearHover = false;
    public int saveX, saveY, saveW, saveH;
    public int cancelX, cancelY, cancelW, cancelH;
    /**
     * Shared top edge of the tool row. The brush button has no y field of its own and uses this
     * one.
     */
    public int toolRowY;

    /**
     * Child hex color dialog. While it is active, every input handler here returns false and
     * drawDialog renders it on top.
     */
    public final ColorPickerDialog colorPicker = new ColorPickerDialog();

    /**
     * Gives every cell of both full-size grids its own gray Color instance, so no cell starts out
     * null.
     */
    public FlagEditorDialog() {
        for (int x = 0; x < 192; x++) {
            for (int y = 0; y < 126; y++) {
                cells[x][y] = new Color(Color.GRAY);
                backupCells[x][y] = new Color(Color.GRAY);
            }
        }
    }


    /**
     * Overwrites both the live grid and the backup at full size with copies of c. It leaves the
     * resolution and the modified, pending and dirty flags as they were.
     */
    public void fillCanvas(Color c) {
        for (int x = 0; x < 192; x++) {
            for (int y = 0; y < 126; y++) {
                cells[x][y] = new Color(c);
                backupCells[x][y] = new Color(c);
            }
        }
    }

    /**
     * Hides first and then drops the image created by a save during this session, unless it is the
     * image that was already saved.
     */
    public void onCancel() {
        hide();
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        if (hasPending && pendingIndex != savedIndex) {
            CountryFlagManager.getInstance();
            if (pendingIndex >= 0) {
                ImageManager.releaseImage(pendingIndex);
            }
        }
    }

    /**
     * A save without edits skips rasterising and goes straight to the handoff, which still needs
     * hasPending and a valid pendingIndex.
     */
    public void onSave() {
        SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
        if (modified) {
            Pixmap pixmap;
            pixmap = new Pixmap(192, 126, Pixmap.Format.RGBA8888);
            
            // Image pixels per cell. For example, at 64 by 42 both values are 3, so pixel (100,
            // 50) reads cell (33, 16).
            int cellW = 192 / gridCols;
            int cellH = 126 / gridRows;
            for (int x = 0; x < 192; x++) {
                for (int y = 0; y < 126; y++) {
                    int cx = x / cellW;
                    int cy = y / cellH;
                    // The row index is capped at gridRows minus 1 so that it stays within the live
                    // grid.
                    pixmap.setColor(cells[cx][Math.min(cy, gridRows - 1)]);
                    pixmap.drawPixel(x, y);
                    // The backup is rebuilt from the saved image at full resolution, which is why
                    // backupDirty can be cleared right after.
                    backupCells[x][y] = new Color(cells[cx][Math.min(cy, gridRows - 1)]);
                }
            }
            backupDirty = false;
            // The PNG bytes come from a round trip through a temporary local file. Any failure
            // there is logged and leaves pngBytes null, but the image is still registered below.
            try {
                FileHandle temp = ScenarioHost.files.getFileHandle(TMP_CUSTOM_FILENAME, Files.FileType.Local);
                PixmapIO.writePNG(temp, pixmap);
                pngBytes = temp.readBytes();
                temp.delete();
            } catch (Exception e) {
                ScenarioHost.log.error("CGSFlagCustomizerDialog", "Failed to encode drawn flag to PNG bytes", e);
                pngBytes = null;
            }
            // A negative index means registration failed, and the previous pendingIndex is kept.
            int newIdx = CountryFlagManager.getInstance().loadCustomFlagFromPixmap(pixmap);
            if (newIdx >= 0) {
                pendingIndex = newIdx;
            }
            // Disposed only after CountryFlagManager has been given the Pixmap, since the same
            // Pixmap was needed for both the PNG and the registration.
            pixmap.dispose();
        }
        
        hide();
        
        // Hand the new image to the host's edit dialog if we have an index
        if (host != null && hasPending && pendingIndex >= 0) {
            ImageEditDialog editDialog = (ImageEditDialog) host.dialog;
            editDialog.selectedIndex = pendingIndex;
            editDialog.pngBytes = pngBytes;
            editDialog.imageChanged = true;
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        // Returning false lets other processors see keys while the dialog is hidden or the color
        // picker is open. Every other key is consumed, including unhandled ones.
        if (!visible || isPickerOpen()) return false;

        if (keycode == 66) { // Enter
            onSave();
        } else if (keycode == 111) { // Escape
            onCancel();
        }
        return true;
    }

    /**
     * Positions are made relative to the picker or slider and clamped to 0..1. For example, a
     * touch 65 pixels into a 130-pixel-wide picker gives saturation 0.5. The top of the picker
     * gives brightness 1, and the top of the slider gives hue 0.
     */
    public void updatePickerColor(int x, int y) {
        if (draggingSv) {
            saturation = MathUtils.clamp((float)(x - pickerX) / pickerW, 0f, 1f);
            brightness = 1f - MathUtils.clamp((float)(y - pickerY) / pickerH, 0f, 1f);
        } else if (draggingHue) {
            hue = MathUtils.clamp((float)(y - sliderY) / sliderH, 0f, 1f);
        }
        currentColor = hsvToColor(hue, saturation, brightness, 1f);
    }

    /**
     * The third argument acts as lightness: q and p are the upper and lower channel bounds. With
     * hue 0, s 1 and v 0.5, q is 1 and p is 0, so red gets 1 and green 0. With v 1, q and p are
     * both 1, which gives white. With s 0, all three channels equal v, which gives gray.
     */
    public static Color hsvToColor(float hue, float s, float v, float a) {
        float r, g, b;
        if (s == 0f) {
            r = g = b = v;
        } else {
            float q = v < 0.5f ? v * (1 + s) : v + s - v * s;
            float p = 2 * v - q;
            r = hueToChannel(p, q, hue + 1f / 3f);
            g = hueToChannel(p, q, hue);
            b = hueToChannel(p, q, hue - 1f / 3f);
        }
        return new Color(r, g, b, a);
    }

    /**
     * Wraps t once into 0..1, then returns a piecewise-linear channel value: a rise from p to q
     * below 1/6, q up to 1/2, a fall back to p by 2/3, and p after that.
     */
    public static float hueToChannel(float p, float q, float t) {
        if (t < 0) t += 1f;
        if (t > 1) t -= 1f;
        if (t < 1f / 6f) return p + (q - p) * 6f * t;
        if (t < 1f / 2f) return q;
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f;
        return p;
    }

    public static boolean contains(int px, int py, int ax, int ay, int aw, int ah) {
        // Both edges are inclusive, so a width of aw spans aw + 1 pixels.
        return px >= ax && px <= ax + aw && py >= ay && py <= ay + ah;
    }

    public void hide() {
        visible = false;
        InputProcessor current = ScenarioHost.input.getInputProcessor();
        // A processor installed by someone else after this dialog took input is not overwritten.
        if (current == this || current == null) {
            ScenarioHost.input.setInputProcessor(previousProcessor);
        }

        // Lets the image edit dialog re-evaluate which processor it should install now that this
        // dialog has closed.
        if (previousProcessor instanceof ImageEditDialog) {
            ((ImageEditDialog) previousProcessor).updateInputProcessor();
        }
    }

    @Override
    public boolean mouseMoved(int x, int y) {
        // Hover flags only update while the dialog is visible and the color picker is closed; the
        // event is consumed in that case.
        if (!visible || isPickerOpen()) return false;
        gridHover = contains(x, y, gridX, gridY, gridW, gridH);
        colorHover = contains(x, y, colorX, colorY, colorW, colorH);
        brushHover = contains(x, y, brushX, toolRowY, brushW, brushH);
        eraserHover = contains(x, y, eraserX, eraserY, eraserW, eraserH);
        fillHover = contains(x, y, fillX, fillY, fillW, fillH);
        clearHover = contains(x, y, clearX, clearY, clearW, clearH);
        return true;
    }

    /**
     * Covers a brushSize-wide square, biased toward higher indices for even sizes. Size 3 covers
     * offsets -1 to 1, size 4 covers -1 to 2, and size 1 covers only the cell itself. Cells
     * outside the live grid are skipped. Tools other than brush and eraser change nothing here.
     */
    public void paintAt(int cx, int cy) {
        int radius = brushSize;
        int min = -(radius - 1) / 2;
        int max = radius / 2;
        for (int dx = min; dx <= max; dx++) {
            for (int dy = min; dy <= max; dy++) {
                int tx = cx + dx;
                int ty = cy + dy;
                if (tx >= 0 && tx < gridCols && ty >= 0 && ty < gridRows) {
                    if (tool == 0) cells[tx][ty] = new Color(currentColor);
                    else if (tool == 1) cells[tx][ty] = new Color(0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Recomputes the whole layout every frame and writes it into the position fields that the
     * input handlers read.
     */
    public final void drawDialog(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        if (!visible) return;
        int sw = ScenarioHost.graphics.getWidth(), sh = ScenarioHost.graphics.getHeight();
        // Opacity ramps from 0 to 1 over the first 0.2 units of fadeTime.
        float fadeAlpha = Math.min(1f, fadeTime / 0.2f);
        batch.setColor(0, 0, 0, 0.6f * fadeAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, sw, sh);

        // Scaled dimensions for internal layout
        int padding = Ui.scale(14);
        int dw = sw - Ui.scale(40), dh = sh - Ui.scale(40);
        int leftColW = Ui.scale(160), rightColW = Ui.scale(67);

        int availW = dw - Ui.scale(25) - leftColW - rightColW;
        int availH = dh - Ui.scale(166);

        // Largest whole scale that fits the canvas in the available space, capped at the scaled
        // padding and at least 1. For example, availW 900 and availH 600 give min(4, 4) = 4, which
        // makes the canvas 768 by 504.
        pixelScale = Math.min(padding, Math.min(Math.max(1, availW / 192), Math.max(1, availH / 126)));
        if (pixelScale < 1) pixelScale = 1;
        int canvasW = 192 * pixelScale;
        int canvasH = 126 * pixelScale;

        // Screen size of one cell. At 32 by 21 with pixelScale 4, each cell is 6 times 4 = 24
        // pixels.
        int sqW = 192 / gridCols;
        int cellSize = sqW * pixelScale;

        int canvasReserve = LayoutMath.clampInt(25, canvasW, Ui.scale(160));
        dialogW = canvasReserve + Ui.scale(67);
        dialogH = canvasH + Ui.scale(166);

        // The panel grows from 85% to full size as the fade completes and stays centered, because
        // it is placed using the scaled width and height.
        float animScale = 0.85f + (0.15f * fadeAlpha);
        int aW = (int)(dialogW * animScale), aH = (int)(dialogH * animScale);
        dialogX = (sw - aW) / 2;
        dialogY = (sh - aH) / 2;
        dialogW = aW;
        dialogH = aH;

        batch.setColor(1f, 1f, 1f, fadeAlpha);
        Ui.drawPanel(batch, dialogX, dialogY, dialogW, dialogH);

        // Header title
        int titleY = dialogY + Ui.scale(20);
        Ui.font.getData().setScale(1.1f, 1.1f);
        String title = (LanguageManager.getString("editor_map_flag_draw") != null ? LanguageManager.getString("editor_map_flag_draw") : "Draw Flag") + " - " + subtitle.toUpperCase();
        Ui.layout.setText(Ui.font, title);

        Ui.drawTitle(batch, title, dialogX + dialogW / 2, titleY + Ui.scale(5), Ui.titleColor);

        // Pixel drawing canvas
        canvasX = LayoutUtil.arrange(dialogW, canvasReserve, 2, dialogX);
        canvasY = dialogY + Ui.scale(55);
        Ui.fillRect(batch, canvasX, canvasY, canvasW, canvasH, Color.DARK_GRAY);

        // Only the live block of cells is drawn, each multiplied by the fade alpha. Erased cells
        // have alpha 0 and show the dark gray backing.
        for (int x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridRows; y++) {
                if (cells[x][y] != null) {
                    batch.setColor(cells[x][y].r, cells[x][y].g, cells[x][y].b, cells[x][y].a * fadeAlpha);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, canvasX + x * cellSize, canvasY + y * cellSize, cellSize, cellSize);
                }
            }
        }

        // Draws gridCols + 1 vertical and gridRows + 1 horizontal one-pixel lines, so the outer
        // border is included.
        batch.setColor(0, 0, 0, 0.2f * fadeAlpha);
        for (int x = 0; x <= gridCols; x++) ImageManager.getImage(GameImages.pixel).drawScaled(batch, canvasX + x * cellSize, canvasY, 1, canvasH);
        for (int y = 0; y <= gridRows; y++) ImageManager.getImage(GameImages.pixel).drawScaled(batch, canvasX, canvasY + y * cellSize, canvasW, 1);

        // Color picker column
        int pickerLeft = canvasX + canvasW + Ui.scale(25);
        int pickerTop = canvasY;
        
        // Brush size slider anchor
        resolutionX = pickerLeft;
        resolutionY = pickerTop;
        
        // Color Picker
        pickerX = pickerLeft;
        pickerY = pickerTop;
        pickerW = Ui.scale(130);
        pickerH = canvasH;
        
        // Hue slider
        sliderX = pickerX + pickerW + Ui.scale(12);
        sliderY = resolutionY;
        sliderW = Ui.scale(18);
        sliderH = canvasH;

        // A 30 by 30 sampled gradient. Each tile's size is the difference of the truncated
        // positions of its edges, so the tiles meet without gaps despite fractional steps. The x
        // axis maps to saturation and the y axis to brightness, from 1 at the top down, which
        // matches updatePickerColor.
        float stepW = pickerW / 30f;
        float stepH = pickerH / 30f;
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 30; y++) {
                batch.setColor(hsvToColor(hue, x / 29f, 1f - (y / 29f), fadeAlpha));
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, pickerX + (int)(x * stepW), pickerY + (int)(y * stepH), (int)((x + 1) * stepW) - (int)(x * stepW), (int)((y + 1) * stepH) - (int)(y * stepH));
            }
        }
        batch.setColor(1f, 1f, 1f, fadeAlpha);
        Ui.drawFrame(pickerX, pickerY, pickerW, pickerH, Ui.scale(2), Ui.borderColor, batch);
        
        // The hue bands use saturation 1 and brightness 0.5, which under hsvToColor are the fully
        // saturated hues.
        float stepH2 = sliderH / 30f;
        for (int i = 0; i < 30; i++) {
            batch.setColor(hsvToColor(i / 29f, 1f, 0.5f, fadeAlpha));
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, sliderX, sliderY + (int)(i * stepH2), sliderW, (int)((i + 1) * stepH2) - (int)(i * stepH2));
        }
        batch.setColor(1f, 1f, 1f, fadeAlpha);
        Ui.drawFrame(sliderX, sliderY, sliderW, sliderH, Ui.scale(2), Ui.borderColor, batch);

        // Picker markers
        int mx = (int)(saturation * pickerW) + pickerX, my = (int)((1f - brightness) * pickerH) + pickerY;
        batch.setColor(0, 0, 0, fadeAlpha); ImageManager.getImage(GameImages.pixel).drawScaled(batch, mx - Ui.scale(5), my, Ui.scale(11), Ui.scale(1)); ImageManager.getImage(GameImages.pixel).drawScaled(batch, mx, my - Ui.scale(5), Ui.scale(1), Ui.scale(11));
        batch.setColor(1, 1, 1, fadeAlpha); ImageManager.getImage(GameImages.pixel).drawScaled(batch, mx - Ui.scale(4), my, Ui.scale(9), Ui.scale(1)); ImageManager.getImage(GameImages.pixel).drawScaled(batch, mx, my - Ui.scale(4), Ui.scale(1), Ui.scale(9));
        // Hue marker: a black bar with a white bar inside, at the hue's fraction of the slider
        // height.
        int sy = sliderY + (int)(hue * sliderH);
        batch.setColor(0, 0, 0, fadeAlpha); ImageManager.getImage(GameImages.pixel).drawScaled(batch, sliderX - Ui.scale(2), sy - Ui.scale(2), sliderW + Ui.scale(4), Ui.scale(5));
        batch.setColor(1, 1, 1, fadeAlpha); ImageManager.getImage(GameImages.pixel).drawScaled(batch, sliderX - Ui.scale(1), sy - Ui.scale(1), sliderW + Ui.scale(2), Ui.scale(3));

        // Drawing Controls
        int toolW = Ui.scale(64), toolH = Ui.scale(32);
        brushW = toolW; brushH = toolH;
        eraserW = toolW; eraserH = toolH;
        fillW = toolW; fillH = toolH;
        clearW = toolW; clearH = toolH;
        
        gridW = Ui.scale(120); gridH = toolH;
        colorW = Ui.scale(90); colorH = toolH;

        // The tool row sits 12 scaled pixels below the canvas; drawY becomes toolRowY and the y of
        // every tool button.
        int drawY = canvasY + canvasH + Ui.scale(12);
        
        gridX = canvasX;
        gridY = drawY;

        int spacing = Ui.scale(8);
        int drawOffset = LayoutUtil.arrange(canvasW, (brushW + spacing + eraserW + spacing + fillW + spacing + clearW + spacing + colorW), 2, canvasX);
        brushX = drawOffset;
        toolRowY = drawY;
        
        eraserX = brushX + brushW + spacing;
        eraserY = drawY;

        fillX = eraserX + eraserW + spacing;
        fillY = drawY;

        clearX = fillX + fillW + spacing;
        clearY = drawY;

        colorX = clearX + clearW + spacing;
        colorY = drawY;

        drawToolButton(batch, brushX, drawY, brushW, brushH, LanguageManager.getString("editor_map_tool_brush") != null ? LanguageManager.getString("editor_map_tool_brush") : "BRUSH", (tool == 0), brushHover, fadeAlpha);
        drawToolButton(batch, eraserX, eraserY, eraserW, eraserH, LanguageManager.getString("editor_map_tool_eraser") != null ? LanguageManager.getString("editor_map_tool_eraser") : "ERASER", (tool == 1), eraserHover, fadeAlpha);
        drawToolButton(batch, fillX, fillY, fillW, fillH, LanguageManager.getString("editor_map_tool_fill") != null ? LanguageManager.getString("editor_map_tool_fill") : "FILL", (tool == 2), fillHover, fadeAlpha);
        drawToolButton(batch, clearX, clearY, clearW, clearH, LanguageManager.getString("editor_map_tool_clear") != null ? LanguageManager.getString("editor_map_tool_clear") : "CLEAR", false, clearHover, fadeAlpha);

        // A pressed button is drawn shifted by 2 pixels, for both its box and its label.
        int gridOff = gridPressed ? 2 : 0;
        Color gridBorderColor = gridHover ? Color.WHITE : Ui.borderColor;
        Color gridFill = gridHover ? Ui.activeColor : Ui.inactiveColor;
        tmpColor.set(gridFill.r, gridFill.g, gridFill.b, fadeAlpha);
        Ui.drawBox(gridX + gridOff, gridY + gridOff, gridW, gridH, Ui.scale(2), tmpColor, gridBorderColor, batch);
        
        // The label shows the current grid size, for example "32x21", through a localized format
        // when one exists.
        String cellRes = gridCols + "x" + gridRows;
        String titleCombined = (LanguageManager.getString("editor_map_grid_resolution") != null ? LanguageManager.formatString("editor_map_grid_resolution", cellRes) : "GRID: " + cellRes);
        Ui.smallFont.getData().setScale(0.9f, 0.9f);
        Ui.drawTextCenteredSmall(batch, titleCombined, ButtonLayout.textOffset(gridW, 2, gridX, gridOff), ButtonLayout.textOffset(gridH, 2, gridY, gridOff), Color.WHITE);

        int colorOff = colorPressed ? 2 : 0;
        Color colBorder = colorHover ? Color.WHITE : Ui.borderColor;
        Ui.drawBox(colorX + colorOff, colorY + colorOff, colorW, colorH, Ui.scale(2), currentColor, colBorder, batch);
        Ui.smallFont.getData().setScale(0.9f, 0.9f);
        // The label is white on dark colors and black on light ones, judged by the sum of the
        // channels against 1.5.
        Color lbl = (currentColor.r + currentColor.g + currentColor.b < 1.5f) ? Color.WHITE : Color.BLACK;
        String customTxt = LanguageManager.getString("editor_map_custom_color") != null ? LanguageManager.getString("editor_map_custom_color") : "Custom";
        Ui.drawTextCenteredSmall(batch, customTxt, ButtonLayout.textOffset(colorW, 2, colorX, colorOff), ButtonLayout.textOffset(colorH, 2, colorY, colorOff), lbl);
        int rowYCenter = toolRowY;
        
        // --- Brush size slider ---
        int trackH = Ui.scale(4);
        int trackY = LayoutMath.alignedStart(32, trackH, 2, rowYCenter);
        
        batch.setColor(0.31f, 0.29f, 0.25f, fadeAlpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, resolutionX, trackY, Ui.scale(110), trackH);

        // Inverse of the mapping in touchDown, so size 1 puts the knob at the left end and size 24
        // at the right end of the 110-pixel track.
        float t = (brushSize - 1f) / 23f;
        int knobW = Ui.scale(10);
        int knobH = Ui.scale(26);
        int knobX = (int)(resolutionX + t * Ui.scale(110) - (float)knobW / 2);
        int knobY = LayoutMath.alignedStart(32, knobH, 2, rowYCenter);
        Color knobColor = draggingResolution ? Color.valueOf("dfcfa0ff") : Color.valueOf("a89c7cff");
        batch.setColor(knobColor.r, knobColor.g, knobColor.b, fadeAlpha);
        Ui.drawBox(knobX, knobY, knobW, knobH, Ui.scale(2), batch.getColor(), Ui.borderColor, batch);

        int resValW = Ui.scale(40), resValH = Ui.scale(32);
        int resValX = resolutionX + Ui.scale(120);
        int resValY = rowYCenter;
        tmpColor.set(0.17f, 0.16f, 0.14f, fadeAlpha);
        Ui.drawBox(resValX, resValY, resValW, resValH, Ui.scale(2), tmpColor, Ui.borderColor, batch);
        Ui.smallFont.getData().setScale(0.9f, 0.9f);
        Ui.drawTextCenteredSmall(batch, String.valueOf(brushSize), resValX + resValW / 2, resValY + resValH / 2, Color.WHITE);

        // Action buttons footer
        saveW = Ui.scale(120); saveH = Ui.scale(35); cancelW = Ui.scale(120); cancelH = Ui.scale(35);
        
        // Center footer buttons horizontally
        int totalBtnW = saveW + cancelW + Ui.scale(15);
        int footerX = LayoutUtil.arrange(dialogW, totalBtnW, 2, dialogX);
        // The footer sits 12 scaled pixels below the tool row, and cancel is placed 15 scaled
        // pixels to the right of save.
        int footerY = drawY + brushH + Ui.scale(12);
        
        saveX = footerX;
        saveY = footerY;
        cancelX = saveX + saveW + Ui.scale(15);
        cancelY = footerY;

        int saveOff = savePressed ? 2 : 0; int cancelOff = cancelPressed ? 2 : 0;
        tmpColor.set(0.2f, 0.4f, 0.2f, fadeAlpha); Ui.drawButton(saveX, saveY, saveW, saveH, saveOff, tmpColor, batch);
        tmpColor.set(0.3f, 0.3f, 0.3f, fadeAlpha); Ui.drawButton(cancelX, cancelY, cancelW, cancelH, cancelOff, tmpColor, batch);
        
        String sLabel = LanguageManager.getString("editor_save") != null ? LanguageManager.getString("editor_save") : "Save";
        String cLabel = LanguageManager.getString("editor_cancel") != null ? LanguageManager.getString("editor_cancel") : "Cancel";
        
        Ui.font.getData().setScale(1.0f, 1.0f);
        Ui.layout.setText(Ui.font, sLabel);
        tmpColor.set(1, 1, 1, fadeAlpha);
        Ui.drawLabel(batch, sLabel, LayoutMath.centerLabel(saveW, (int)Ui.layout.width, 2, saveX, saveOff), LayoutMath.centerLabel(saveH, (int)Ui.layout.height, 2, saveY, saveOff), tmpColor);
        Ui.layout.setText(Ui.font, cLabel);
        Ui.drawLabel(batch, cLabel, LayoutMath.centerLabel(cancelW, (int)Ui.layout.width, 2, cancelX, cancelOff), LayoutMath.centerLabel(cancelH, (int)Ui.layout.height, 2, cancelY, cancelOff), tmpColor);
        batch.setColor(Color.WHITE);

        // The color picker is rendered last so it appears on top of this dialog.
        if (colorPicker != null && colorPicker.active) {
            colorPicker.render(batch);
        }
    }

    /**
     * Active and hovered buttons share the same fill; only the selected tool is passed as active.
     */
    public void drawToolButton(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int w, int h, String label, boolean isActive, boolean isHover, float alpha) {
        Color fill = (isActive || isHover) ? Ui.activeColor : Ui.inactiveColor;
        tmpColor.set(fill.r, fill.g, fill.b, alpha);
        Ui.drawBox(x, y, w, h, Ui.scale(2), tmpColor, Ui.borderColor, batch);
        Ui.smallFont.getData().setScale(0.95f, 0.95f);
        Ui.drawTextCenteredSmall(batch, label, x + w / 2, y + h / 2, Color.WHITE);
    }

    /**
     * Checks are made in priority order: canvas, picker square, hue slider, brush size track, then
     * buttons. Buttons only record a press here. Once visible with the picker closed, every touch
     * is consumed, even outside the dialog.
     */
    @Override
    public boolean touchDown(int eX, int eY, int p, int b) {
        if (!visible || isPickerOpen()) return false;
        // cW is the screen size of one cell. It is used for both axes because the preset cells are
        // square.
        int ph = pixelScale * 126, cW = 192 / gridCols * pixelScale;
        if (eX >= canvasX && eX < canvasX + pixelScale * 192 && eY >= canvasY && eY < canvasY + ph) {
            int cx = (eX - canvasX) / cW;
            int cy = (eY - canvasY) / cW;
            lastCellX = cx; lastCellY = cy; painting = true;
            // A touch that falls outside the live grid still starts a stroke but paints nothing.
            if (cx < 0 || cx >= gridCols || cy < 0 || cy >= gridRows) { return true; }
            modified = true;
            hasPending = true;
            backupDirty = true;
            if (tool == 0 || tool == 1) paintAt(cx, cy);
            else if (tool == 2) {
                Color toReplace = cells[cx][cy];
                Color replaceWith = new Color(currentColor);
                if (!toReplace.equals(replaceWith)) {
                    boolean[][] visited = new boolean[192][126];
                    ArrayList<int[]> q = new ArrayList<>();
                    q.add(new int[]{cx, cy});
                    visited[cx][cy] = true;
                    while(!q.isEmpty()){
                       int[] coord = q.remove(0);
                       int x = coord[0], y = coord[1];
                       cells[x][y] = new Color(replaceWith);
                       int[][] dirs = {{0,1},{0,-1},{1,0},{-1,0}};
                       for(int[] d : dirs) {
                           int nx = x + d[0], ny = y + d[1];
                           if(nx>=0 && nx<gridCols && ny>=0 && ny<gridRows && !visited[nx][ny] && cells[nx][ny].equals(toReplace)) {
                               visited[nx][ny] = true;
                               q.add(new int[]{nx, ny});
                           }
                       }
                    }
                }
                // Clears painting so a drag after a fill does not go on to paint.
                painting = false;
            }
            return true;
        }

        if (eX >= pickerX && eX < pickerX + pickerW && eY >= pickerY && eY < pickerY + pickerH) {
            draggingSv = true;
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            updatePickerColor(eX, eY);
            return true;
        } else if (eX >= sliderX && eX < sliderX + sliderW && eY >= sliderY && eY < sliderY + sliderH) {
            draggingHue = true;
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            updatePickerColor(eX, eY);
            return true;
        } else if (eX >= resolutionX && eX <= resolutionX + Ui.scale(110) && eY >= toolRowY && eY <= toolRowY + Ui.scale(32)) {
            draggingResolution = true;
            // Maps the touch across the track to brush sizes 1 through 24. For example, halfway
            // gives round(11.5) + 1 = 13.
            float t = MathUtils.clamp((float)(eX - resolutionX) / Ui.scale(110), 0f, 1f);
            brushSize = Math.round(t * 23) + 1;
            return true;
        }

        // Only one press flag is set, in this order, so overlapping rectangles favor the earlier
        // button.
        if (contains(eX, eY, colorX, colorY, colorW, colorH)) colorPressed = true;
        else if (contains(eX, eY, brushX, toolRowY, brushW, brushH)) brushPressed = true;
        else if (contains(eX, eY, eraserX, eraserY, eraserW, eraserH)) eraserPressed = true;
        else if (contains(eX, eY, fillX, fillY, fillW, fillH)) fillPressed = true;
        else if (contains(eX, eY, clearX, clearY, clearW, clearH)) clearPressed = true;
        else if (contains(eX, eY, gridX, gridY, gridW, gridH)) gridPressed = true;
        else if (contains(eX, eY, saveX, saveY, saveW, saveH)) savePressed = true;
        else if (contains(eX, eY, cancelX, cancelY, cancelW, cancelH)) cancelPressed = true;
        return true;
    }

    @Override
    public boolean touchDragged(int eX, int eY, int p) {
        if (!visible || isPickerOpen()) return false;
        // Brush size dragging takes precedence over painting and picker drags.
        if (draggingResolution) {
            float t = MathUtils.clamp((float)(eX - resolutionX) / Ui.scale(110), 0f, 1f);
            brushSize = Math.round(t * 23) + 1;
        } else if (painting) {
            int cW = 192 / gridCols * pixelScale;
            int cX = (eX - canvasX) / cW;
            int cY = (eY - canvasY) / cW;
            backupDirty = true;
            // Interpolate between last cell and current cell to avoid gaps
            if (lastCellX == -1 || lastCellY == -1) {
                paintAt(cX, cY);
            } else {
                // Fills in the cells between drag events along a straight line, with steps equal
                // to the larger of the two deltas. From (2, 3) to (6, 5), steps is 4, and the
                // cells painted are (2, 3), (3, 4), (4, 4), (5, 5) and (6, 5).
                int dx = Math.abs(cX - lastCellX);
                int dy = Math.abs(cY - lastCellY);
                int steps = Math.max(dx, dy);
                for (int i = 0; i <= steps; i++) {
                    float t = (steps == 0) ? 0 : (float) i / steps;
                    int ix = Math.round(lastCellX + t * (cX - lastCellX));
                    int iy = Math.round(lastCellY + t * (cY - lastCellY));
                    paintAt(ix, iy);
                }
            }
            // Also recorded when the touch is off the canvas; paintAt clips those cells.
            lastCellX = cX;
            lastCellY = cY;
        } else if (draggingHue || draggingSv) updatePickerColor(eX, eY);
        return true;
    }

    @Override
    public boolean touchUp(int eX, int eY, int p, int b) {
        if (!visible || isPickerOpen()) return false;
        // All drags end on release, regardless of where it happens.
        painting = false; draggingSv = false; draggingHue = false; draggingResolution = false;
        if (gridPressed && contains(eX, eY, gridX, gridY, gridW, gridH)) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            // An unrecognised size falls back to index 0, so the next grid is the second preset.
            int idx = 0;
            for (int i=0; i<SIZE_PRESETS.length; i++) {
                if (SIZE_PRESETS[i][0] == gridCols && SIZE_PRESETS[i][1] == gridRows) { idx = i; break; }
            }
            int nextIdx = (idx + 1) % SIZE_PRESETS.length;
            int newCols = SIZE_PRESETS[nextIdx][0];
            int newRows = SIZE_PRESETS[nextIdx][1];

            if (newCols != gridCols || newRows != gridRows) {
                // Backup current state if dirty
                if (backupDirty) {
                    int oldSqW = 192 / gridCols, oldSqH = 126 / gridRows;
                    for (int x = 0; x < 192; x++) for (int y = 0; y < 126; y++) backupCells[x][y] = new Color(cells[x / oldSqW][y / oldSqH]);
                    backupDirty = false;
                }
                
                // Sample from backupCells to create new resolution
                for (int x = 0; x < newCols; x++) {
                    for (int y = 0; y < newRows; y++) {
                        int bx = (192 / newCols) * x;
                        int by = (126 / newRows) * y;
                        cells[x][y] = new Color(backupCells[bx][by]);
                    }
                }
                gridCols = newCols;
                gridRows = newRows;
            }
        } else if (colorPressed && contains(eX, eY, colorX, colorY, colorW, colorH)) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            // Channels are truncated to 0..255 and written as "#RRGGBB"; alpha is not included.
            String hex = String.format("#%02X%02X%02X", (int)(currentColor.r * 255), (int)(currentColor.g * 255), (int)(currentColor.b * 255));
            String title = LanguageManager.getString("editor_map_custom_color") != null ? LanguageManager.getString("editor_map_custom_color") : "Custom Color";
            colorPicker.show(title, hex, new ColorPickerDialog.Listener2() {
                @Override
                public void onConfirm(String h) {
                    // Parses the confirmed hex and syncs hue, saturation and brightness so the
                    // picker markers match. Any exception is discarded without feedback.
                    try {
                        currentColor = Color.valueOf(h.replace("#", ""));
                        float[] hsv = ColorPickerDialog.colorToHsl(currentColor);
                        hue = hsv[0]; saturation = hsv[1]; brightness = hsv[2];
                    } catch(Exception e) {}
                }
                @Override
                public void onCancel() {}
            });
        } else if (brushPressed && contains(eX, eY, brushX, toolRowY, brushW, brushH)) { SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK); tool = 0; }
        else if (eraserPressed && contains(eX, eY, eraserX, eraserY, eraserW, eraserH)) { SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK); tool = 1; }
        else if (fillPressed && contains(eX, eY, fillX, fillY, fillW, fillH)) { SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK); tool = 2; }
        else if (clearPressed && contains(eX, eY, clearX, clearY, clearW, clearH)) {
            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
            // Clears the full-size grid to transparent, not only the live block, and marks the
            // drawing edited.
            for (int x=0; x<192; x++) for(int y=0; y<126; y++) cells[x][y] = new Color(0,0,0,0);
            modified = true; hasPending = true; backupDirty = true;
        }
        else if (savePressed && contains(eX, eY, saveX, saveY, saveW, saveH)) onSave();
        else if (cancelPressed && contains(eX, eY, cancelX, cancelY, cancelW, cancelH)) onCancel();
        // Every press flag is cleared on each release, so a press that ends outside its button is
        // dropped.
        gridPressed = colorPressed = brushPressed = eraserPressed = fillPressed = clearPressed = savePressed = cancelPressed = false;
        return true;
    }

    /**
     * Used by every input handler to step aside while the child color dialog is open.
     */
    public boolean isPickerOpen() { return colorPicker != null && colorPicker.active; }

}
