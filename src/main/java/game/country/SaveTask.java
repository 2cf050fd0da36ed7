package game.country;

import app.core.ScenarioHost;

/**
 * Task that writes a save game to disk.
 */
public final class SaveTask implements Runnable {
    public final SaveState game;
    public final C.a_2 saveDir;
    public final byte[] flagBytes;
    public final String flagCode;
    public final String flagBasePath;
    public final D.m_2 mapImage;
    public final boolean includeNavalMap;
    public final D.m_2 navalMapImage;
    public final D.m_2 previewImage;

    /**
     * The images passed in belong to this task, because run disposes them on every path.
     */
    public SaveTask(SaveState game, C.a_2 saveDir, byte[] flagBytes, String flagCode, 
    		String flagBasePath, D.m_2 mapImage, boolean includeNavalMap, D.m_2 navalMapImage, D.m_2 previewImage) {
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
        // Each output file has its own try block, so a failure in one still lets the later files
        // be written.
        try {
            // Writes JSON to data.json
            try {
                J.v_2 json = new J.v_2();
                GovernmentForm.registerSerializer(json);
                json.e = J.y_2.a_2.json;
                json.l(game, saveDir.a("data.json"));
            } catch (Exception e) {
                ScenarioHost.log.j("SaveManager", "Failed to serialize and write data.json!", e);
            }

            // Writes captured war pixels to wars.bin
            C.a_2 warsFile = saveDir.a("wars.bin");
            java.io.DataOutputStream dos = null;
            try {
                dos = new java.io.DataOutputStream(new java.io.BufferedOutputStream(warsFile.z()));
                // Layout, big-endian through DataOutputStream: an int war count, then for each war
                // the int uniqueId, an int attacker count and that many longs, then an int
                // defender count and that many longs. A war with 3 attacker pixels and none for
                // the defender takes 4+4+24+4 = 36 bytes.
                dos.writeInt(game.activeWars.size());
                for (SaveState.WarState w : game.activeWars) {
                    dos.writeInt(w.uniqueId);
                    if (w.attackerCapturedPixelsArr != null) {
                        dos.writeInt(w.attackerCapturedPixelsArr.length);
                        for (long pix : w.attackerCapturedPixelsArr) {
                            dos.writeLong(pix);
                        }
                    } else {
                        // Writing a zero keeps every record the same shape for the reader.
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
                ScenarioHost.log.j("SaveManager", "Failed to write wars.bin", e);
            } finally {
                if (dos != null) {
                    // Closing also flushes the buffer, so the data reaches the file here.
                    try { dos.close(); } catch (Exception e) {}
                }
            }

            // Clear transient arrays after writing to disk
            for (SaveState.WarState w : game.activeWars) {
                w.attackerCapturedPixelsArr = null;
                w.defenderCapturedPixelsArr = null;
            }
            
            // Flag copying
            if (flagBytes != null) {
                // Raw custom flag bytes take precedence over flagCode.
                saveDir.a("custom_flag.png").B(flagBytes);
            } else if (flagCode != null) {
                try {
                    // Lookup order is flagBasePath as given, then lowercased, then images/flags as
                    // given, then lowercased. The first one that exists is copied.
                    com.badlogic.gdx.backends.android.g_2 fh = ScenarioHost.files.c(flagBasePath + "flags/" + flagCode + ".png");
                    if (!fh.i()) {
                        fh = ScenarioHost.files.c(flagBasePath + "flags/" + flagCode.toLowerCase() + ".png");
                    }
                    if (!fh.i()) {
                        fh = ScenarioHost.files.c("images/flags/" + flagCode + ".png");
                        if (!fh.i()) {
                            fh = ScenarioHost.files.c("images/flags/" + flagCode.toLowerCase() + ".png");
                        }
                    }
                    // If no candidate exists, no custom_flag.png is written and nothing is logged.
                    if (fh.i()) {
                        byte[] flagData = fh.v();
                        saveDir.a("custom_flag.png").B(flagData);
                    }
                } catch (Exception e) {
                    ScenarioHost.log.j("SaveManager", "Failed to copy built-in flag: " + flagCode, e);
                }
            }

            // Map images
            SaveManager.savePreview(saveDir.a("map.png"), mapImage);
            if (includeNavalMap && navalMapImage != null) {
                SaveManager.savePreview(saveDir.a("naval_map.png"), navalMapImage);
            }
            if (previewImage != null) {
                try {
                    D.n_2.b(saveDir.a("preview.png"), previewImage);
                } catch (Exception e) {
                    ScenarioHost.log.j("SaveManager", "Failed to write preview.png", e);
                }
            }

            long duration = System.currentTimeMillis() - start;
            ScenarioHost.log.m("SaveManager", "Game saved successfully in " + duration + "ms.");
            
        } catch (OutOfMemoryError e) {
            ScenarioHost.log.j("SaveManager", "OutOfMemoryError during save! Save may be incomplete.", e);
            // The save files may be only partly written at this point.
            System.gc();
        } catch (Exception e) {
            ScenarioHost.log.j("SaveManager", "Save failed!", e);
        } finally {
            // Dispose pixmaps
            try { mapImage.dispose(); } catch (Throwable t) {}
            try { if (navalMapImage != null) navalMapImage.dispose(); } catch (Throwable t) {}
            try { if (previewImage != null) previewImage.dispose(); } catch (Throwable t) {}
            // This is reset last, after the images are released, on success and on failure alike.
            SaveManager.saveInProgress = false;
        }
    }
}
