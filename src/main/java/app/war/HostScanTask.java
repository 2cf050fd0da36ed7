package app.war;

import app.core.ScenarioHost;

/** Scan discovery — queries hosts in the background. */
public final class HostScanTask implements Runnable {
    public final Lobby lobby;
    public HostScanTask(Lobby lobby) { this.lobby = lobby; }
    @Override public void run() {
        try {
            lobby.multiplayer.discoverHosts();
        } catch (Exception e) {
            ScenarioHost.log.log("MP", "Scan failed: " + e.getMessage());
        } finally {
            // The done task is posted even if discovery throws, so scanning is always cleared.
            ScenarioHost.log.postRunnable(new HostScanDoneTask(this));
        }
    }

    /** Runs after the scan: clears scan state and restarts joining if still in JOINING. */
    public static final class HostScanDoneTask implements Runnable {
        public final HostScanTask scan;
        public HostScanDoneTask(HostScanTask scan) { this.scan = scan; }
        @Override public void run() {
            Lobby l = scan.lobby;
            l.scanning = false;
            l.statusText = "";
            // Joining restarts only if the lobby is still in JOINING when the scan finishes.
            if (l.state == Lobby.State.JOINING) {
                l.restartJoin();
                scan.lobby.refresh();
            }
        }
    }
}
