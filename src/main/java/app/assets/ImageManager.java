/*
 * Keeps every texture in one static list whose positions serve as image ids. loadImage and
 * addTextureDefault always append. addTexture first reuses the slot most recently freed by
 * releaseImage, which disposes the texture, nulls the slot and records it in freeSlots. getImage
 * falls back to slot 0 for -1, out-of-range or released ids, so slot 0 must hold an image before
 * any lookup.
 */
package app.assets;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.files.FileHandle;

import game.country.GameManager;

import app.core.ScenarioHost;
import app.util.AppException;

import java.util.ArrayList;

public final class ImageManager {

    public static final ArrayList images = new ArrayList();
    /**
     * Indices of null slots waiting for reuse. They are taken from the end, so the slot freed last
     * is reused first.
     */
    public static final ArrayList freeSlots = new ArrayList();

    /**
     * Tries the path as given, then under assets/. A missing file still gets a slot holding a
     * 32x32 magenta placeholder, so -1 is returned only when an AppException is caught.
     */
    public static final int loadImage(int imageType, String path) {
        boolean exists;
        FileHandle handle;
        try {
            handle = ScenarioHost.findScenario(path);
            if (handle.exists() == false) {
                handle = ScenarioHost.findScenario("assets/" + path);
            }
            exists = handle.exists();
        } catch (AppException e) {
            ScenarioHost.log.error("ImageManager", "ERROR LOADING IMAGE: " + path, e);
            return -1;
        }
        try {
            if (exists == false) {
                ScenarioHost.log.error("ImageManager", "FAILED TO LOAD IMAGE: " + path);
                Pixmap.Format pixmapFmt = Pixmap.Format.RGBA8888;
                Pixmap placeholderPixmap = new Pixmap(32, 32, pixmapFmt);
                placeholderPixmap.setColor(1.0f, 0.0f, 1.0f, 1.0f);
                placeholderPixmap.fill();
                Texture placeholderData = new Texture(placeholderPixmap);
                placeholderPixmap.dispose();
                images.add(new ImageEntry(placeholderData, imageType));
                return images.size() - 1;
            } else {
                Pixmap.Format pixmapFmt = Pixmap.Format.RGBA8888;
                Texture imageData = new Texture(handle, pixmapFmt, false);
                images.add(new ImageEntry(imageData, imageType));
                return images.size() - 1;
            }
        } catch (AppException e) {
            ScenarioHost.log.error("ImageManager", "ERROR LOADING IMAGE: " + path, e);
            return -1;
        }
    }
    
    public static final int addTexture(Texture imageData, int imageType) {
        ImageEntry entry = new ImageEntry(imageData, imageType);
        if (freeSlots.isEmpty() == false) {
            // Reuses a freed slot instead of growing the list.
            int freeIndex = ((Number) freeSlots.remove(freeSlots.size() - 1)).intValue();
            images.set(freeIndex, entry);
            return freeIndex;
        }
        images.add(entry);
        return images.size() - 1;
    }
    
    public static final int addTextureDefault(Texture imageData) {
        ImageEntry entry = new ImageEntry(imageData, 2);
        images.add(entry);
        return images.size() - 1;
    }
    
    public static final ImageEntry getImage(int imageIndex) {
        // -1 goes straight to slot 0, before any year substitution.
        if(imageIndex == -1) return (ImageEntry) images.get(0);
        // If querying GameManager throws, the id is used unchanged.
        try {
            // Before the year 1500, tank and artillery images are swapped for period ones.
            if (GameManager.getInstance() != null && GameManager.getInstance().currentYear() < 1500) {
                if (imageIndex == GameImages.resourceTank || imageIndex == GameImages.iconTank) {
                    imageIndex = GameImages.decoSwords;
                } else if (imageIndex == GameImages.buildingTank) {
                    imageIndex = GameImages.decoShield;
                } else if (imageIndex == GameImages.buildingArtillery) {
                    imageIndex = GameImages.buildingWorkshop;
                } else if (imageIndex == GameImages.iconArtillery) {
                    imageIndex = GameImages.decoCastle;
                }
            }
        } catch (Exception exception) {}
        // Out-of-range ids and released (null) slots fall back to slot 0 instead of failing.
        if (imageIndex < 0 || imageIndex >= ImageManager.images.size()) {
            return (ImageEntry) images.get(0);
        }
        ImageEntry entry = (ImageEntry) images.get(imageIndex);
        if (entry == null) {
            return (ImageEntry) images.get(0);
        }
        return entry;
    }
    
    public static final void releaseImage(int imageIndex) {
        if(imageIndex < 0 || imageIndex >= images.size()) {
            return;
        }
        ImageEntry entry = (ImageEntry) images.get(imageIndex);
        // An already released slot returns here, which keeps it from being put on freeSlots twice.
        if(entry == null) {
            return;
        }
        try {
            if (entry.texture != null) {
                entry.texture.dispose();
            }
            entry.texture = null;
        } catch (Exception e) {
            ScenarioHost.log.error("ImageManager", "Error disposing temp image", e);
        }
        // The slot is freed even if dispose threw.
        images.set(imageIndex, null);
        freeSlots.add(imageIndex);
    }
}
