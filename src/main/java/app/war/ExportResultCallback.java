package app.war;

import app.core.ScenarioHost;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class ExportResultCallback implements PlatformFileChooser.ExportCallback {
    public final C.a_2 screen;

    public ExportResultCallback(C.a_2 handle) {
        this.screen = handle;
    }

    /**
     * Success and failure both end in screen.e(), so the same follow-up runs either way; only the
     * log line differs.
     */
    public final void onError(Throwable error) {
        ScenarioHost.log.j("EditorSelectScreen", "Export failed", error);
        screen.e();
    }

    public final void onSuccess() {
        ScenarioHost.log.m("EditorSelectScreen", "Export succeeded");
        screen.e();
    }
}
