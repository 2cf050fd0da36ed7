/*
 * Receives the file chooser's result for an ImageEditDialog and loads the picked bytes as a custom
 * flag. It releases any image picked earlier in the session, then updates the owner's
 * selectedIndex, pngBytes and imageChanged, or reverts them if loading fails.
 */
package app.colorpicker;

import app.assets.CountryFlagManager;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import game.country.LanguageManager;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class ImagePickCallback implements PlatformFileChooser.FileChooserCallback {
    public final ImageEditDialog owner;

    public ImagePickCallback(ImageEditDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onImagePicked(byte[] pngBytes) {
        // The busy flag is cleared first, so the dialog accepts input again even when no bytes
        // arrive.
        owner.pickerBusy = false;
        if (pngBytes == null || pngBytes.length <= 0) return;

        // Drop the previously picked image before loading the new one
        if (owner.imageChanged && owner.selectedIndex != owner.originalIndex) {
            int previousIndex = owner.selectedIndex;
            if (previousIndex >= 0) {
                ImageManager.releaseImage(previousIndex);
            }
        }

        // A non-negative result is the index of the loaded image. For example, if 12 comes back,
        // selectedIndex becomes 12 and confirm will report 12.
        int newIndex = CountryFlagManager.getInstance().loadCustomFlag(pngBytes);
        if (newIndex >= 0) {
            owner.selectedIndex = newIndex;
            owner.pngBytes = pngBytes;
            owner.imageChanged = true;
        } else {
            // A previous pick is released above, so the dialog goes back to the image it opened with.
            owner.selectedIndex = owner.originalIndex;
            owner.imageChanged = false;
            ScenarioHost.log.log("UI", LanguageManager.getString("flag_upload_error"));
        }
    }

    @Override
    public void onCancelled() {
        // A cancelled pick only unblocks the dialog and keeps any earlier pick.
        owner.pickerBusy = false;
    }
}
