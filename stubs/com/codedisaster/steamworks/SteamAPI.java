// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

/**
 * Start, stop and the callback pump. As with the real API, callbacks (lobby created, lobby entered,
 * lobby list, P2P session requests...) are delivered only when the program calls
 * {@link #runCallbacks()}, usually once per frame.
 *
 * <p>Stand-in only: several game instances in one process are several Steam users. {@link
 * #createUser()} logs in another user and {@link #setCurrentUser(SteamID)} chooses whose client the
 * interface objects made next belong to (a callback always runs as its owner). Without these calls
 * there is one user, logged in on first use.
 */
public class SteamAPI {

    private static boolean initialized;

    public static boolean init() throws SteamException {
        InProcessSteam.currentUser();
        initialized = true;
        return true;
    }

    public static void shutdown() {
        initialized = false;
        InProcessSteam.reset();
    }

    public static boolean isSteamRunning() {
        return initialized;
    }

    public static void runCallbacks() {
        InProcessSteam.runCallbacks();
    }

    /** Stand-in only: logs in one more user and returns its id. */
    public static SteamID createUser() {
        return InProcessSteam.createUser();
    }

    /** Stand-in only: the user whose client the next interface objects belong to. */
    public static void setCurrentUser(SteamID user) {
        InProcessSteam.setCurrentUser(user.handle);
    }

    /** Stand-in only: the current user, logged in first if there is none. */
    public static SteamID getCurrentUser() {
        return new SteamID(InProcessSteam.currentUser());
    }
}
