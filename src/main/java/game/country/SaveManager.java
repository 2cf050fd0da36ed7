/*
 * Persists the running game to a per-save folder under the local saves/ directory and reads it
 * back. saveGame turns away a call while the saveInProgress flag is set, waits for the AI thread,
 * and copies the game manager, map, war and epoch state into a SaveState. It then turns the owner
 * grids into RGBA pixmaps with createGridPixmap, renders a cropped preview of the player's country
 * through generatePreview, and passes all of it to a daemon SaveTask thread. listSaves reads only
 * the data.json header of each save folder for a save list, while loadSave parses the full
 * data.json and merges the captured war pixels from wars.bin into the matching wars by id.
 * generatePreview issues GL calls and binds an offscreen frame buffer, so it and saveGame have to
 * run on the thread that owns the GL context.
 */
package game.country;

import app.core.AppContext;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.math.Vector2;
import app.util.Accumulator;
import app.util.AppException;
import com.badlogic.gdx.utils.Json;
import app.util.LayoutUtil;
import app.war.CountryTemplate;
import app.war.SortComparator2;
import app.war.WarManager;
import app.war.WarRenderer;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Saves and loads game state.
 *
 * <p><b>Save</b> — builds a {@link SaveState} from the live world, renders a preview image
 * and hands the writing to a background {@link SaveTask} thread.
 *
 * <p><b>Load</b> — {@link #loadSave} deserializes a {@link SaveState} from disk.
 */
public final class SaveManager {

    /** Guards against overlapping saves. */
    public static volatile boolean saveInProgress;

    /**
     * Writes the pixmap as a PNG to the given handle. Any exception is logged with the file name
     * and swallowed, so callers get no signal of failure. The pixmap is not disposed here.
     */
    public static void savePreview(FileHandle fileHandle, Pixmap pixmap) {
        try {
            PixmapIO.writePNG(fileHandle, pixmap);
        } catch (Exception e) {
            AppContext.log.error("SaveManager", "Failed to save " + fileHandle.file().getName(), e);
        }
    }

    /**
     * Encodes an owner grid as an RGBA8888 pixmap with one pixel per cell, writing straight into
     * the pixel buffer. Requires at least height rows of at least width entries each. Cells
     * holding -1 or 0 are written as -1, all bits set. Any other key is shifted left 8 bits with
     * 0xFF in the low byte, so key 0x123456 is written as 0x123456FF. The caller owns the returned
     * pixmap and must dispose it.
     */
    public static Pixmap createGridPixmap(int width, int height, int[][] grid) {
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        ByteBuffer pixels = pixmap.getPixels();
        // Writes start at the buffer's beginning, and width*height putInt calls of 4 bytes each
        // fill the buffer exactly.
        pixels.position(0);
        for (int y = 0; y < height; y++) {
            int[] row = grid[y];
            for (int x = 0; x < width; x++) {
                int key = row[x];
                if (key != -1 && key != 0) pixels.putInt((key << 8) | 0xFF);
                else pixels.putInt(-1);
            }
        }
        // Rewinds so later readers of the pixel buffer start at the first pixel rather than at the
        // end position left by the writes.
        pixels.position(0);
        return pixmap;
    }

    /**
     * Builds the save list by scanning every subfolder of the local saves/ directory for a
     * data.json and reading it as SaveMetadata. Returns an empty list when the directory is
     * missing. Folders without data.json, with unparsable JSON, or lacking saveName or
     * scenarioPath are left out. Each entry is a SaveState with only its header fields set, not a
     * loaded save; loadSave reads the full state.
     */
    public static ArrayList listSaves() {
        ArrayList saves = new ArrayList();

        FileHandle savesRoot = AppContext.files.getFileHandle("saves/", Files.FileType.Local);

        if (savesRoot.exists() && savesRoot.isDirectory()) {
            Json json = new Json();
            // Uses the same serializer setup as loadSave. Ignoring unknown fields lets the small
            // SaveMetadata class read a full save file without failing on the many fields it does
            // not declare.
            GovernmentForm.registerSerializer(json);
            json.setIgnoreUnknownFields(true);

            for (FileHandle saveDir : savesRoot.list()) {
                if (saveDir.isDirectory()) {
                    FileHandle dataFile = saveDir.child("data.json");
                    if (dataFile.exists()) {
                        try {

                            SaveMetadata metadata = json.fromJson(SaveMetadata.class, dataFile);
                            if (metadata == null || metadata.saveName == null || metadata.scenarioPath == null) {
                                continue; // Skip incomplete metadata
                            }
                            SaveState save = new SaveState();
                            save.saveName = metadata.saveName;
                            save.displayName = metadata.displayName;
                            save.scenarioPath = metadata.scenarioPath;
                            save.playerCountryName = metadata.playerCountryName;
                            save.playerCountryTag = metadata.playerCountryTag;
                            save.playerFlagTag = metadata.playerFlagTag;
                            save.dateStr = metadata.dateStr;
                            save.creationTimeMs = metadata.creationTimeMs;
                            save.isAutosave = metadata.isAutosave;
                            save.autosaveSlotIndex = metadata.autosaveSlotIndex;
                            save.sessionId = metadata.sessionId;
                            // Values of 0 or below become 1, and a missing key already reads as 1
                            // through the SaveMetadata defaults, so a file with gameDays 0 lists
                            // as day 1.
                            save.gameDays = (metadata.gameDays > 0) ? metadata.gameDays : 1;
                            save.scenarioStartYear = (metadata.scenarioStartYear > 0) ? metadata.scenarioStartYear : 1;

                            saves.add(save);
                        } catch (Exception e) {
                            AppContext.log.error("SaveManager", "Failed to parse save metadata: " + dataFile.file().getName(), e);
                        }
                    }
                }
            }

            saves.sort(new SortComparator2(5));
        }

        return saves;
    }

    public static boolean isSaveInProgress() {
        return saveInProgress;
    }

    /**
     * Produces a preview of the player's country cropped to its bounding box, at most 400 pixels
     * on the longer side. It first paints owner cells into a pixmap, then draws that pixmap plus
     * the WarRenderer output into an offscreen frame buffer and reads the result back. Returns
     * null when the grid is empty, when the box is under one cell wide or tall, or when the scaled
     * size rounds to 0. The returned pixmap belongs to the caller.
     */
    public static Pixmap generatePreview(int mapWidth, int mapHeight, int[][] ownerGrid, int playerColorKey, CountryTemplate playerTemplate) {
        if (ownerGrid == null || mapWidth == 0 || mapHeight == 0) {
            AppContext.log.error("SaveManager", "Cannot generate preview: grid is null or empty");
            return null;
        }

        int minX = mapWidth, maxX = 0, minY = mapHeight, maxY = 0;
        boolean found = false;

        // 1. Find the bounding box of the player's country (sampling every 4th pixel)
        for (int y = 0; y < mapHeight; y += 4) {
            for (int x = 0; x < mapWidth; x += 4) {
                if (ownerGrid[y][x] == playerColorKey) {
                    found = true;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }

        // Fallback: If country is somehow not found on the map
        if (!found) {
            AppContext.log.log("SaveManager", "Player country not found on map! Using default.");
            // Uses the whole map as the box so a preview is still produced.
            minX = 0; minY = 0; maxX = mapWidth - 1; maxY = mapHeight - 1;
        }

        // Widths are max minus min, not plus one, so a box with a single sampled column has width
        // 0 and is rejected below.
        int countryW_px = maxX - minX;
        int countryH_px = maxY - minY;

        if (countryW_px < 1 || countryH_px < 1) {
            return null;
        }

        // A 200 by 100 box gives aspect 2 and a 400 by 200 preview. A 100 by 300 box gives aspect
        // 0.333 and 133 by 400. A 1000 by 1 box gives previewH (int)0.4 = 0 and returns null.
        float aspect = (float) countryW_px / countryH_px;
        int previewW, previewH;

        // Max size of the preview texture
        int maxSize = 400;

        // Maintain correct aspect ratio (handling both wide and tall countries)
        if (aspect > 1f) {
            // Wider than it is tall
            previewW = maxSize;
            previewH = (int) (maxSize / aspect);
        } else {
            // Taller than it is wide
            previewH = maxSize;
            previewW = (int) (maxSize * aspect);
        }

        // Final safety check for rounding (e.g., if previewH calculates to 0)
        if (previewW < 1 || previewH < 1) {
            return null;
        }

        Pixmap.Format format = Pixmap.Format.RGBA8888;

        // 2. Create and populate the preview image
        Pixmap highResMapPixmap = new Pixmap(previewW, previewH, format);
        // With blending off, drawPixel stores the given value outright instead of mixing it with
        // what is there. Cells owned by others are never drawn and stay as fill() left them.
        highResMapPixmap.setBlending(Pixmap.Blending.None);
        highResMapPixmap.fill();

        for (int py = 0; py < previewH; py++) {
            for (int px = 0; px < previewW; px++) {
                // Scale coordinates into the original country bounds
                int originalX = minX + (int) ((countryW_px / (float) previewW) * px);
                int originalY = minY + (int) ((countryH_px / (float) previewH) * py);

                if (originalX >= mapWidth || originalY >= mapHeight) continue;

                int colorKey = ownerGrid[originalY][originalX];

                if (colorKey == playerColorKey) {
                    boolean isBorder = false;
                    // A player cell is a border when any of its four neighbours has another owner.
                    // Neighbours beyond the map edge are skipped, so the map edge alone does not
                    // make a border.
                    if (originalX > 0 && ownerGrid[originalY][originalX - 1] != colorKey) isBorder = true;
                    else if (originalX < mapWidth - 1 && ownerGrid[originalY][originalX + 1] != colorKey) isBorder = true;
                    else if (originalY > 0 && ownerGrid[originalY - 1][originalX] != colorKey) isBorder = true;
                    else if (originalY < mapHeight - 1 && ownerGrid[originalY + 1][originalX] != colorKey) isBorder = true;

                    // Interior pixels get the brightened country color, border pixels a dark grey
                    if (!isBorder) {
                        int baseColor;
                        if (playerTemplate != null && playerTemplate.color != null) {
                            Color templateColor = playerTemplate.color;
                            // Each channel is raised by half and capped at 1: red 0.8 becomes 1.0,
                            // while 0.4 becomes 0.6. Alpha is opaque.
                            float r = Math.min(1.0f, templateColor.r * 1.5f);
                            float g = Math.min(1.0f, templateColor.g * 1.5f);
                            float b = Math.min(1.0f, templateColor.b * 1.5f);
                            baseColor = Color.rgba8888(r, g, b, 1.0f);
                            highResMapPixmap.drawPixel(px, py, baseColor);
                        } else {
                            // Without a template colour, the interior is filled with -1, all
                            // channels at their maximum.
                            baseColor = -1;
                            highResMapPixmap.drawPixel(px, py, baseColor);
                        }
                    } else {
                        highResMapPixmap.drawPixel(px, py, 0x22222222);
                    }
                }
            }
        }

        AppContext.log.log("SaveManager", "Preview saved box = " + minX + " to " + maxX + " size=" + previewW + "x" + previewH);

        // --- Render the preview through a WarRenderer pass into an offscreen frame buffer ---
        Texture rawTexture = new Texture(highResMapPixmap);
        // The frame buffer matches the preview size, so the later glReadPixels of previewW by
        // previewH covers it exactly.
        GLFrameBuffer.FrameBufferBuilder fboBuilder = new GLFrameBuffer.FrameBufferBuilder(previewW, previewH);
        // The colour attachment's GL format and type come from the same Pixmap format as the
        // source image. A format code outside the cases below aborts with AppException.
        int glFormat = Gdx2DPixmap.toGlFormat(Pixmap.Format.toGdx2DPixmapFormat(format));
        int gdxFormat = Pixmap.Format.toGdx2DPixmapFormat(format);
        int glType;
        switch (gdxFormat) {
            case 1:
            case 2:
            case 3:
            case 4:
                glType = 5121; // GL_UNSIGNED_BYTE
                break;
            case 5:
                glType = 33635; // GL_UNSIGNED_SHORT_5_6_5
                break;
            case 6:
                glType = 32819; // GL_UNSIGNED_SHORT_4_4_4_4
                break;
            default:
                throw new AppException(LayoutUtil.concat(gdxFormat, "unknown format: "), 0);
        }
        fboBuilder.addColorTextureAttachment(glFormat, glFormat, glType);
        FrameBuffer fbo = fboBuilder.build();

        // Bind the frame buffer (GL_FRAMEBUFFER) and size the viewport to it
        AppContext.gl20.glBindFramebuffer(36160, fbo.getFramebufferHandle());
        // All drawing until the rebind further down goes into the frame buffer. The viewport has
        // to match its size for the image to fill it.
        AppContext.gl20.glViewport(0, 0, fbo.getWidth(), fbo.getHeight());
        // Use clear(0,0,0,0)
        AppContext.gl.glClearColor(0f, 0f, 0f, 0f);
        // Clearing to fully transparent means anything not drawn stays transparent in the
        // read-back image.
        AppContext.gl.glClear(16384); // GL_COLOR_BUFFER_BIT

        SpriteBatch localBatch = new SpriteBatch();
        OrthographicCamera localCam = new OrthographicCamera();
        localCam.zoom = 1f;

        new Vector2();

        // The camera sees exactly the country box in map units, so the stretched texture fills the
        // frame buffer.
        localCam.viewportWidth = countryW_px;
        localCam.viewportHeight = countryH_px;
        localCam.near = 0f;
        localCam.update();

        float initOffsetX = minX;
        // World y runs upward while grid rows run downward, so the box's bottom edge lands at
        // mapHeight - maxY. Example: mapHeight 1000, maxY 700 and countryH_px 200 give a bottom
        // edge at 300 and a camera centre y of 400.
        float initOffsetY = (mapHeight - maxY);
        // The camera starts centred on the origin. Translating by the box's lower-left corner plus
        // half its size centres it on the box.
        localCam.translate(initOffsetX + countryW_px / 2f, initOffsetY + countryH_px / 2f, 0f);
        localCam.update();

        localBatch.setProjectionMatrix(localCam.combined);
        localBatch.setBlendFunction(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
        localBatch.begin();
        // Draws the whole texture, previewW by previewH texels, stretched back to the box in world
        // units so it lines up with what the renderer draws in map space.
        localBatch.draw(rawTexture, initOffsetX, initOffsetY, countryW_px, countryH_px, 0, 0, previewW, previewH, false, false);

        // The renderer gets a map holding only the player's template under its colour key, with an
        // upper-cased name. With no template, the map is empty.
        HashMap localTemplates = new HashMap();
        if (playerTemplate != null) {
            String tagName = playerTemplate.cachedName != null ? playerTemplate.cachedName : playerTemplate.getName();
            // The name is taken from cachedName, then getName(), then key, using the first that is
            // not null.
            if (tagName == null) tagName = playerTemplate.key;
            tagName = tagName.toUpperCase();
            CountryTemplate localTemplate = new CountryTemplate(playerColorKey, playerTemplate.color, tagName);
            localTemplates.put(playerColorKey, localTemplate);
        }

        // The renderer receives the full owner grid, not only the box.
        WarRenderer localRenderer = new WarRenderer(mapWidth, mapHeight, localTemplates, ownerGrid);

        float dynamicZoom = 2.5f;
        localRenderer.zoom = dynamicZoom;

        localRenderer.initGraphics();

        // Focus the renderer on the country when it is the only one
        Map territories = localRenderer.countries;
        Set focusKeys = null;
        // Focus keys are passed only when the renderer holds exactly one country; otherwise
        // computeLabels gets null.
        if (territories.size() == 1) {
            focusKeys = territories.keySet();
        }
        localRenderer.computeLabels(focusKeys);

        localRenderer.render(localBatch, localCam);

        // Ending the batch flushes its pending draws into the frame buffer, which has to happen
        // before the pixels are read.
        localBatch.end();

        // 1. Explicitly set read alignment (GL_PACK_ALIGNMENT) to 1 byte
        AppContext.gl.glPixelStorei(3333, 1);

        // The target pixmap uses RGBA8888, 4 bytes per pixel. This is the layout glReadPixels
        // writes with GL_RGBA and GL_UNSIGNED_BYTE, so the buffer sizes agree.
        Pixmap finalTexturePixmap = new Pixmap(previewW, previewH, format);
        ByteBuffer finalPixels = finalTexturePixmap.getPixels();

        // 2. Read pixels (GL_RGBA, GL_UNSIGNED_BYTE) directly into the buffer
        AppContext.gl.glReadPixels(0, 0, previewW, previewH, 6408, 5121, finalPixels);

        // 3. Capture the main screen dimensions, NOT the offscreen dimensions
        int mainW = AppContext.graphics.getBackBufferWidth();
        int mainH = AppContext.graphics.getBackBufferHeight();

        // Put the context back to the screen frame buffer (Object 0)
        AppContext.gl20.glBindFramebuffer(36160, 0);

        // Reset the viewport to the main screen size
        AppContext.gl20.glViewport(0, 0, mainW, mainH);

        // Flip the rows so the image is top-down: glReadPixels returns them bottom-up.
        finalPixels = finalTexturePixmap.getPixels();
        // Example: with previewH 200, row 0 swaps with 199 and row 99 with 100. With an odd
        // height, the middle row stays in place.
        int stride = previewW * 4;
        byte[] row1 = new byte[stride];
        byte[] row2 = new byte[stride];

        for (int y = 0; y < previewH / 2; y++) {
            int offset1 = y * stride;
            int offset2 = (previewH - 1 - y) * stride;

            finalPixels.position(offset1);
            finalPixels.get(row1);
            finalPixels.position(offset2);
            finalPixels.get(row2);

            finalPixels.position(offset1);
            finalPixels.put(row2);
            finalPixels.position(offset2);
            finalPixels.put(row1);
        }
        finalPixels.position(0); // Reset after flip!

        // --- Dispose temporary drawing resources ---
        rawTexture.dispose();
        // The texture, batch, frame buffer, source pixmap and renderer are freed here, so only
        // finalTexturePixmap outlives the call.
        localBatch.dispose();
        fbo.dispose();
        highResMapPixmap.dispose();
        localRenderer.dispose();

        return finalTexturePixmap;
    }

    /**
     * Starts a save unless one is already running. It captures the game state on the calling
     * thread, builds the map and preview pixmaps, deletes old cache files in the save folder, and
     * starts a daemon SaveTask thread that receives the captured state and pixmaps. saveInProgress
     * is set here and cleared on every early return. Once the thread starts, this method leaves
     * the flag set.
     */
    public static void saveGame(int autosaveSlotIndex, String saveName, String displayName, boolean isAutosave) {
        if (saveInProgress) {
            AppContext.log.log("SaveManager", "Save already in progress, skipping.");
            return;
        }
        // The flag is set before any work, so a second call made during the capture is turned away
        // too.
        saveInProgress = true;
        AppContext.log.log("SaveManager", "Starting game save to slot: " + saveName);

        // 1. Resolve the save directory
        FileHandle saveDir = AppContext.files.local("saves/" + saveName);

        final GameManager gameManager = GameManager.getInstance();

        // Waits for the AI thread to finish so its changes do not overlap the capture. If the wait
        // is interrupted, the interrupt flag is restored and the save carries on.
        if (gameManager.aiThread != null && gameManager.aiThread.isAlive()) {
            try {
                gameManager.aiThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        final WarManager mapVisual = gameManager.world;
        final EpochState epochManager = EpochState.getInstance();

        // Clears the flag on this early return so later saves can still start.
        if (mapVisual == null) {
            AppContext.log.error("SaveManager", "WarManager is null, cannot save.");
            saveInProgress = false;
            return;
        }

        // 2. Capture the logic state synchronously
        final SaveState saveState = new SaveState();
        saveState.saveName = saveName;
        saveState.displayName = displayName;
        saveState.scenarioPath = mapVisual.name;

        final Country playerCountry = gameManager.playerCountry;
        if (playerCountry != null) {
            saveState.playerCountryName = playerCountry.getName();
            // The tag is the selected colour key in hex, so 0x3366CC becomes "3366cc". When that
            // key has no template, the countries are searched for one whose key or localized name
            // equals the player country's name. With no match, the tag stays null.
            int selectedColorKey = mapVisual.selected;
            CountryTemplate selectedTemplate = mapVisual.getNation(selectedColorKey);

            if (selectedTemplate == null) {
                Set countryEntries = mapVisual.countries.entrySet();
                for (Map.Entry entry : (Set<Map.Entry>)countryEntries) {
                    int colorKey = (int)entry.getKey();
                    CountryTemplate template = (CountryTemplate)entry.getValue();
                    String localizedName = LanguageManager.getCountryName(template.key);
                    if (template.key.equals(playerCountry.getName()) || (localizedName != null && localizedName.equals(playerCountry.getName()))) {
                        saveState.playerCountryTag = Integer.toHexString(colorKey);
                        saveState.playerFlagTag = template.tag;
                        break;
                    }
                }
            } else {
                saveState.playerCountryTag = Integer.toHexString(selectedColorKey);
                saveState.playerFlagTag = selectedTemplate.tag;
            }
        }

        saveState.gameTimeTotal = mapVisual.alpha;

        int selectedDifficulty = gameManager.difficulty;
        int difficultyInt = 0;
        // A value of 0 means no difficulty was chosen and stops the save. Other values are stored
        // one lower, so difficulty 3 is saved as 2.
        if (selectedDifficulty == 0) {
            AppContext.log.error("SaveManager", "Difficulty is not set, cannot save.");
            saveInProgress = false;
            return;
        } else {
            difficultyInt = selectedDifficulty - 1;
        }
        saveState.difficulty = difficultyInt;
        saveState.randomSeed = gameManager.random.state;

        saveState.gameDays = gameManager.gameDays;
        saveState.playSpeed = gameManager.gameSpeed;
        saveState.observerMode = gameManager.aiOnlyMode;

        saveState.scenarioStartYear = gameManager.startYear;

        // Resolve the session id: the stored one, else "<scenario>_<country>"
        String resolvedSessionId = "";
        GameManager gmInstance = GameManager.getInstance();
        // A non-empty stored session id is used as is. Otherwise the id is the scenario name and
        // country name joined by an underscore: "europe" and "France" give "europe_France", and
        // "_" results when both are missing.
        if (gmInstance != null && gmInstance.sessionId != null && !gmInstance.sessionId.isEmpty()) {
            resolvedSessionId = gmInstance.sessionId;
        } else {
            String scenarioName = (gmInstance != null && gmInstance.world != null) ? gmInstance.world.name : "";
            String countryName = (gmInstance != null && gmInstance.playerCountry != null) ? gmInstance.playerCountry.getName() : "";
            resolvedSessionId = scenarioName + "_" + countryName;
        }
        saveState.sessionId = resolvedSessionId;

        saveState.creationTimeMs = System.currentTimeMillis();
        int day0 = saveState.gameDays;

        // The start year defaults to 1 when no GameManager instance exists or reading it throws.
        int scenarioStartYear = 1;
        try {
            if (GameManager.getInstance() != null) scenarioStartYear = GameManager.getInstance().startYear;
        } catch (Exception e) {
            // Keep the default start year
        }

        saveState.dateStr = GameManager.formatDate(day0, scenarioStartYear);

        saveState.isAutosave = isAutosave;
        saveState.autosaveSlotIndex = autosaveSlotIndex;

        saveState.aiAggressivenessModifier = gameManager.addCountry;
        saveState.aiBattleBuffModifier = gameManager.playerMilScale;
        saveState.aiDevelopmentBuffModifier = gameManager.aiIncomeScale;
        saveState.epidemicsEnabled = gameManager.epidemicsEnabled;

        saveState.aiDisabled = gameManager.gameOver;
        saveState.epidemicStrengthModifier = gameManager.epidemicSeverityScale;
        saveState.rebelStrengthModifier = gameManager.rebellionScale;
        saveState.daysPerTick = gameManager.tributeTickSize;
        saveState.rebellionGlobalCooldown = gameManager.revolutionCooldown;

        AiController ai = gameManager.aiBrain;
        // The AI tick is saved only when an AI controller exists; otherwise the field keeps its
        // SaveState default.
        if (ai != null) saveState.aiBrainGameTick = ai.tick;

        Collection countries = gameManager.countries.values();
        // Countries are added by reference and not copied here, so changes made to them before
        // serialization show up in the save.
        for (Country country : (Collection<Country>)countries) {
            saveState.countries.add(country);
        }

        saveState.nextWarId = mapVisual.nextId;
        for (WarManager.War war : (ArrayList<WarManager.War>) mapVisual.wars) {
            SaveState.WarState warState = new SaveState.WarState();
            warState.uniqueId = war.uniqueId;
            warState.attackerName = war.from.key;
            warState.defenderName = war.to.key;
            warState.progress = war.speed;
            warState.warDuration = war.angle;
            warState.attackerCasualties = war.attackerCasualties;
            warState.defenderCasualties = war.defenderCasualties;
            warState.attackerEquipLoss = war.attackerEquipLoss;
            warState.defenderEquipLoss = war.defenderEquipLoss;
            warState.ceasefireActive = war.ceasefireActive;
            warState.ceasefireTimer = war.ceasefireTimer;
            warState.ceasefireStatus = war.ceasefireStatus;
            warState.peaceOffered = war.peaceOffered;

            // Each captured-pixel set is copied into a long array sized by its count. A null
            // counter leaves the array null.
            if (war.hitCounter != null) {
                warState.attackerCapturedPixelsArr = new long[war.hitCounter.count];
                int idx = 0;
                Accumulator.LongCursor iter = war.hitCounter.cursor();
                while (iter.hasNext) {
                    long packed = iter.next();
                    warState.attackerCapturedPixelsArr[idx++] = packed;
                }
            }
            if (war.missCounter != null) {
                warState.defenderCapturedPixelsArr = new long[war.missCounter.count];
                int idx = 0;
                Accumulator.LongCursor iter = war.missCounter.cursor();
                while (iter.hasNext) {
                    long packed = iter.next();
                    warState.defenderCapturedPixelsArr[idx++] = packed;
                }
            }

            warState.isRebellion = war.selected;
            warState.rebelColorKey = war.selectedIndex;
            warState.parentColorKey = war.targetIndex;
            warState.originalParentName = war.tag;

            saveState.activeWars.add(warState);
        }

        // Fortifications, silos and air defences are added element by element from the map's
        // lists.
        saveState.activeFortifications.addAll(mapVisual.armies);
        saveState.activeMissileSilos.addAll(mapVisual.clickMarkersFallback);

        saveState.activeAirDefenses.addAll(mapVisual.bases);

        Set countryEntries = mapVisual.countries.entrySet();

        for (Map.Entry entry : (Set<Map.Entry>)countryEntries) {
            // Both maps are keyed by the colour key as a decimal string, so 0xFF0000 is stored
            // under "16711680".
            saveState.originalPixels.put(String.valueOf(entry.getKey()), ((CountryTemplate)entry.getValue()).originalPixels);
        }

        for (Map.Entry entry : (Set<Map.Entry>)countryEntries) {
            saveState.countryNameByColorKey.put(String.valueOf(entry.getKey()), ((CountryTemplate)entry.getValue()).key);
        }

        Set borderCacheEntries = mapVisual.borderCache.entrySet();

        for (Map.Entry entry : (Set<Map.Entry>)borderCacheEntries) {

            saveState.peaceCooldowns.put(String.valueOf(entry.getKey()), (Float)entry.getValue());
        }

        // Epoch progress is copied field by field from the EpochState singleton.
        SaveState.EpochData epochData = new SaveState.EpochData();
        epochData.activity = epochManager.epochPoints;
        epochData.completedEpochs = epochManager.epochCounts;
        epochData.epochActive = epochManager.active;
        epochData.activeSphere = epochManager.activeEpoch;
        epochData.epochTimer = epochManager.durationLeft;
        epochData.epochDuration = epochManager.duration;
        epochData.epochMultiplier = epochManager.speedMultiplier;

        saveState.epochData = epochData;

        int playerCountryColorKey;
        String playerCountryTag = saveState.playerCountryTag;
        if (playerCountryTag != null) {
            try {
                // Parsing through Long recovers keys written as eight hex digits.
                // Integer.toHexString(-1) gives "ffffffff", which Long.parseLong reads as
                // 4294967295, and the cast turns that back into -1; Integer.parseInt would throw
                // here. A missing or unparsable tag gives -1, and generatePreview then gets no
                // template.
                playerCountryColorKey = (int)Long.parseLong(playerCountryTag, 16);
            } catch (Exception e) {
                playerCountryColorKey = -1;
            }
        } else {
            playerCountryColorKey = -1;
        }

        // 3. Gather the map grids and other inputs for the save task
        final int mapWidth = mapVisual.width;
        final int mapHeight = mapVisual.height;
        final int[][] ownerGrid2Clone = mapVisual.ownerGrid2;
        final int[][] ownerGridClone = mapVisual.ownerGrid;
        final byte[] cachedBytes = gameManager.savedBytes;
        // The flag name falls back to the player country name when no flag tag was found.
        final String playerFlagName = (saveState.playerFlagTag != null) ? saveState.playerFlagTag : saveState.playerCountryName;
        final String scenarioPath = mapVisual.name;

        Pixmap finalFlagPixmap = null;
        Pixmap borderPixmap = null;
        boolean hasBorder;
        Pixmap previewBase64Pixmap;

        try {
            // ownerGrid2 always gets a pixmap, while ownerGrid is optional and hasBorder records
            // whether the second pixmap exists. A null from generatePreview is passed on
            // unchanged.
            finalFlagPixmap = createGridPixmap(mapWidth, mapHeight, ownerGrid2Clone);

            hasBorder = false;
            if (ownerGridClone != null) {
                borderPixmap = createGridPixmap(mapWidth, mapHeight, ownerGridClone);
                hasBorder = true;
            }

            // Generate the preview image
            previewBase64Pixmap = generatePreview(mapWidth, mapHeight, ownerGrid2Clone, playerCountryColorKey,
                    playerCountryColorKey != -1 ? (CountryTemplate) mapVisual.countries.get(playerCountryColorKey) : null);
        } catch (Throwable t) {
            // On any failure, the pixmaps made so far are disposed, each in its own try so one
            // failing dispose does not skip the other. The flag is then cleared before returning.
            AppContext.log.error("SaveManager", "Error during save snapshot! Aborting save.", t);
            try { if (finalFlagPixmap != null) finalFlagPixmap.dispose(); } catch (Throwable ignoredDispose) {}
            try { if (borderPixmap != null) borderPixmap.dispose(); } catch (Throwable ignoredDispose) {}

            // Give the system a chance to reclaim memory from the aborted save attempt
            System.gc();
            saveInProgress = false;
            return;
        }

        // 4. Create the save directory, or delete old cache files before starting the save thread
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        } else {
            // An existing folder keeps its other files. The noisy_cache and sdf_cache files for q
            // 0 to 2 are deleted, so none from an earlier save in this slot remain beside the new
            // one.
            for (int q = 0; q <= 2; q++) {
                FileHandle oldNoisy = saveDir.child("noisy_cache_q" + q + ".bin");
                if (oldNoisy.exists()) oldNoisy.delete();
                FileHandle oldSdf = saveDir.child("sdf_cache_q" + q + ".png");
                if (oldSdf.exists()) oldSdf.delete();
            }
        }

        // 5. Hand the file writing to a background thread.
        Thread saveThread = new Thread(new SaveTask(saveState,
                saveDir,
                cachedBytes,
                playerFlagName,
                scenarioPath,
                finalFlagPixmap,
                hasBorder,
                borderPixmap,
                previewBase64Pixmap), "SaveGameThread");

        // A daemon thread does not keep the JVM alive, so exiting does not wait for the write to
        // finish.
        saveThread.setDaemon(true);
        saveThread.start();
    }

    /**
     * Reads a full save. Returns null if the folder or its data.json is missing or the JSON cannot
     * be parsed. Otherwise returns the parsed SaveState, with war pixel lists filled from wars.bin
     * when that file exists.
     */
    public static SaveState loadSave(String saveName) {
        FileHandle saveDir = AppContext.files.local("saves/" + saveName);

        if (!saveDir.exists() || !saveDir.isDirectory()) {
            return null;
        }

        FileHandle saveFile = saveDir.child("data.json");

        if (!saveFile.exists()) {
            return null;
        }

        Json json = new Json();
        GovernmentForm.registerSerializer(json);
        json.setIgnoreUnknownFields(true);

        try {
            SaveState save = json.fromJson(SaveState.class, saveFile);

            if (save != null) {
                // Captured war pixels are stored separately in wars.bin
                FileHandle binFile = saveDir.child("wars.bin");
                if (binFile.exists()) {
                    DataInputStream dis = null;
                    try {
                        // The layout is read big-endian through DataInputStream: an int war count,
                        // then for each war an int id, an int attacker count followed by that many
                        // longs, and an int defender count followed by that many longs.
                        dis = new DataInputStream(new BufferedInputStream(binFile.read()));

                        int warCount = dis.readInt();
                        // Map for fast lookup by ID
                        Map<Integer, SaveState.WarState> warMap = new HashMap<>();
                        // Records are matched to parsed wars by uniqueId. If the JSON holds a
                        // duplicate id, only the last war with it is kept in the map.
                        for (SaveState.WarState w : save.activeWars) warMap.put(w.uniqueId, w);

                        for (int i = 0; i < warCount; i++) {
                            int id = dis.readInt();
                            int attSize = dis.readInt();
                            long[] attData = new long[attSize];
                            for (int k = 0; k < attSize; k++) attData[k] = dis.readLong();

                            int defSize = dis.readInt();
                            long[] defData = new long[defSize];
                            for (int k = 0; k < defSize; k++) defData[k] = dis.readLong();

                            // Records whose id is not in activeWars are still read in full, which
                            // keeps the stream aligned, and are then dropped.
                            SaveState.WarState ws = warMap.get(id);
                            if (ws != null) {
                                // Fill the lists
                                ws.attackerCapturedPixels = new ArrayList<>(attSize);
                                for (long v : attData) ws.attackerCapturedPixels.add(v);

                                ws.defenderCapturedPixels = new ArrayList<>(defSize);
                                for (long v : defData) ws.defenderCapturedPixels.add(v);
                            }
                        }
                    } catch (Exception e) {
                        // A failure in wars.bin is logged and the save is still returned. Wars
                        // read before the failure keep their filled lists.
                        AppContext.log.error("SaveManager", "Failed to read wars.bin", e);
                    } finally {
                        if (dis != null) {
                            try { dis.close(); } catch (Exception ignored){}
                        }
                    }
                }
            }

            return save;
        } catch (Exception e) {
            AppContext.log.error("SaveManager", "Failed to load save data: " + saveName, e);
            return null;
        }
    }

    /**
     * Header-only view of data.json used by listSaves. Field defaults apply when the JSON lacks a
     * key: not an autosave, slot -1, and a day count and start year of 1.
     */
    public static class SaveMetadata {
        public String saveName;
        public String displayName;
        public String scenarioPath;
        public String playerCountryName;
        public String playerCountryTag;
        public String playerFlagTag;
        public String dateStr;
        public String sessionId;
        public long creationTimeMs;
        public boolean isAutosave = false;
        public int autosaveSlotIndex = -1;

        public int gameDays = 1;
        public int scenarioStartYear = 1;
    }

}
