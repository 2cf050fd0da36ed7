// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

/** Base of the Steam interface objects: each belongs to the user that was current when it was made. */
abstract class SteamInterface {

    /** Native handle of the owning user. */
    final long user;
    volatile boolean disposed;

    SteamInterface() {
        this.user = InProcessSteam.currentUser();
    }

    /** Stops this object's callbacks. */
    public void dispose() {
        disposed = true;
        InProcessSteam.unregister(this);
    }
}
