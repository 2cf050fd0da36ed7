/*
 * Writes one save game into a directory as a Runnable. It produces data.json from SaveState,
 * wars.bin with each war's captured pixels, custom_flag.png, map.png, an optional naval_map.png
 * and an optional preview.png. Each step catches its own exceptions and logs them, so a failed
 * step does not stop the later ones. The task owns the pixmaps it is given: it disposes them and
 * clears SaveManager.saveInProgress on every exit path.
 */
package game.country;

import app.core.ScenarioHost;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

/**
 * Task that writes a save game to disk.
 */
public final class SaveTask implements Runnable {
    /**
     * These are fixed at construction; the pixmaps must not be disposed elsewhere, because run()
     * disposes them.
     */
    public final SaveState game;
    public final FileHandle saveDir;
    public final byte[] flagBytes;
    public final String flagCode;
    public final String flagBasePath;
    public final Pixmap mapImage;
    public final boolean includeNavalMap;
    public final Pixmap navalMapImage;
    public final Pixmap previewImage;

    public SaveTask(SaveState game, FileHandle saveDir, byte[] flagBytes, String flagCode, 
    		String flagBasePath, Pixmap mapImage, boolean includeNavalMap, Pixmap navalMapImage, Pixmap previewImage) {
        this.game = game;
        this.saveDir = saveDir;
        this.flagBytes = flagBytes;
        this.flagCode = flagCode;
        this.flagBasePath = flagBasePath;
        this.mapImage = mapImage;
        this.includeNavalMap = includeNavalMap;
        this.navalMapImage = navalMapImage;
        this.previewImage = previewImage;
    }

    @Override
    public final void run() {
        long start = System.currentTimeMillis();
        try {
            // Writes JSON to data.json
            try {
                // A fresh Json instance is built on every run, with the GovernmentForm serializer
                // registered before writing. OutputType.json emits standard JSON with quoted
                // names.
                Json json = new Json();
                GovernmentForm.registerSerializer(json);
                json.setOutputType(JsonWriter.OutputType.json);
                json.toJson(game, saveDir.child("data.json"));
            } catch (Exception e) {
                ScenarioHost.log.error("SaveManager", "Failed to serialize and write data.json!", e);
            }

            // Writes captured war pixels to wars.bin
            FileHandle warsFile = saveDir.child("wars.bin");
            java.io.DataOutputStream dos = null;
            try {
                // write(false) replaces any existing wars.bin instead of appending to it.
                dos = new java.io.DataOutputStream(new java.io.BufferedOutputStream(warsFile.write(false)));
                dos.writeInt(game.activeWars.size());
                for (SaveState.WarState w : game.activeWars) {
                    dos.writeInt(w.uniqueId);
                    if (w.attackerCapturedPixelsArr != null) {
                        dos.writeInt(w.attackerCapturedPixelsArr.length);
                        for (long pix : w.attackerCapturedPixelsArr) {
                            dos.writeLong(pix);
                        }
                    } else {
                        dos.writeInt(0);
                    }
                    if (w.defenderCapturedPixelsArr != null) {
                        dos.writeInt(w.defenderCapturedPixelsArr.length);
                        for (long pix : w.defenderCapturedPixelsArr) {
                            dos.writeLong(pix);
                        }
                    } else {
                        dos.writeInt(0);
                    }
                }
            } catch (Exception e) {
                ScenarioHost.log.error("SaveManager", "Failed to write wars.bin", e);
            } finally {
                // Closing flushes the BufferedOutputStream; if close were skipped, buffered bytes
                // would never reach the file.
                if (dos != null) {
                    try { dos.close(); } catch (Exception e) {
                        ScenarioHost.log.error("SaveManager", "Failed to close wars.bin", e);
                    }
                }
            }

            // Clear transient arrays after writing to disk
            for (SaveState.WarState w : game.activeWars) {
                w.attackerCapturedPixelsArr = null;
                w.defenderCapturedPixelsArr = null;
            }
            
            // Flag copying
            if (flagBytes != null) {
                try {
                    saveDir.child("custom_flag.png").writeBytes(flagBytes, false);
                } catch (Exception e) {
                    ScenarioHost.log.error("SaveManager", "Failed to write custom_flag.png", e);
                }
            } else if (flagCode != null) {
                try {
                    // Example: flagCode "FRA" tries <base>flags/FRA.png, then <base>flags/fra.png,
                    // then images/flags/FRA.png, then images/flags/fra.png. If none exist, no flag
                    // file is written and nothing is logged.
                    FileHandle fh = ScenarioHost.files.internal(flagBasePath + "flags/" + flagCode + ".png");
                    if (!fh.exists()) {
                        fh = ScenarioHost.files.internal(flagBasePath + "flags/" + flagCode.toLowerCase() + ".png");
                    }
                    if (!fh.exists()) {
                        fh = ScenarioHost.files.internal("images/flags/" + flagCode + ".png");
                        if (!fh.exists()) {
                            fh = ScenarioHost.files.internal("images/flags/" + flagCode.toLowerCase() + ".png");
                        }
                    }
                    if (fh.exists()) {
                        byte[] flagData = fh.readBytes();
                        saveDir.child("custom_flag.png").writeBytes(flagData, false);
                    }
                } catch (Exception e) {
                    ScenarioHost.log.error("SaveManager", "Failed to copy built-in flag: " + flagCode, e);
                }
            }

            // Map images
            SaveManager.savePreview(saveDir.child("map.png"), mapImage);
            // The naval map is written only when the flag asks for it and an image was supplied.
            if (includeNavalMap && navalMapImage != null) {
                SaveManager.savePreview(saveDir.child("naval_map.png"), navalMapImage);
            }
            if (previewImage != null) {
                try {
                    PixmapIO.writePNG(saveDir.child("preview.png"), previewImage);
                } catch (Exception e) {
                    ScenarioHost.log.error("SaveManager", "Failed to write preview.png", e);
                }
            }

            // The inner steps swallow their own errors, so this success message is also logged
            // after a step failure that was already logged.
            long duration = System.currentTimeMillis() - start;
            ScenarioHost.log.log("SaveManager", "Game saved successfully in " + duration + "ms.");
            
        } catch (OutOfMemoryError e) {
            // System.gc() only requests a collection; whatever files were written before the error
            // remain on disk.
            ScenarioHost.log.error("SaveManager", "OutOfMemoryError during save! Save may be incomplete.", e);
            System.gc();
        } catch (Exception e) {
            ScenarioHost.log.error("SaveManager", "Save failed!", e);
        } finally {
            // Dispose pixmaps
            try { mapImage.dispose(); } catch (Throwable t) {}
            // Each dispose sits in its own try and ignores any Throwable, so one failure cannot
            // skip the other disposals or the flag reset.
            try { if (navalMapImage != null) navalMapImage.dispose(); } catch (Throwable t) {}
            try { if (previewImage != null) previewImage.dispose(); } catch (Throwable t) {}
            // This is reset last, in finally, so a new save can start after any outcome.
            SaveManager.saveInProgress = false;
        }
    }
}
