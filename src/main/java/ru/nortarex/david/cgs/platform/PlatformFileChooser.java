package ru.nortarex.david.cgs.platform;

import com.badlogic.gdx.files.FileHandle;

/**
 * The system file dialogs the game uses: exporting a file to a place the user picks, importing a
 * document, opening the scenarios folder and picking an image. Each request answers later through
 * its callback, on the render thread.
 */
public interface PlatformFileChooser {

    /** Result of {@link #pickImage}. */
    interface FileChooserCallback {
        /** The picked image, re-encoded as PNG bytes. */
        void onImagePicked(byte[] pngBytes);

        /** The user left the picker, or the image could not be read. */
        void onCancelled();
    }

    /** Result of {@link #importFile}. */
    interface ImportCallback {
        /** A local copy of the chosen document. */
        void onFileImported(FileHandle file);

        void onCancelled();

        void onError(Throwable error);
    }

    /** Result of {@link #exportFile}; a cancelled export arrives as an error. */
    interface ExportCallback {
        void onSuccess();

        void onError(Throwable error);
    }

    /**
     * Lets the user choose where to save a copy of {@code source}.
     *
     * @param fileName the name offered for the new document
     * @param mimeType the document's MIME type
     */
    void exportFile(FileHandle source, String fileName, String mimeType, ExportCallback callback);

    /** Lets the user choose a document of the given MIME type, which is copied and handed over. */
    void importFile(String mimeType, ImportCallback callback);

    /** Shows the folder that holds the user's scenarios. */
    void openScenariosFolder();

    /** Lets the user choose an image. */
    void pickImage(FileChooserCallback callback);
}
