package app.war;

import app.core.ScenarioHost;
import com.badlogic.gdx.files.FileHandle;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

// Import callback for the editor select screen: hands the imported file on for handling.
public final class FileImportCallback implements PlatformFileChooser.ImportCallback {

	public final EditorSelectScreen screen;

	public FileImportCallback(EditorSelectScreen outer) {
		screen = outer;
	}

	@Override
	public final void onFileImported(FileHandle file) {
		// The imported file is passed on inside a UiCallbackTask with code 9.
		ScenarioHost.log.postRunnable(new UiCallbackTask(this, 9, file));
	}

	@Override
	public final void onCancelled() {
		// no-op
	}

	@Override
	public final void onError(Throwable t) {
		// Errors are only logged, and the screen stays as it is.
		ScenarioHost.log.error("EditorSelectScreen", "Import error", t);
	}

}
