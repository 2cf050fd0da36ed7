// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

/** Handle of an asynchronous call; its result arrives as a callback. */
public class SteamAPICall extends SteamNativeHandle {

    SteamAPICall(long handle) {
        super(handle);
    }

    public boolean isValid() {
        return handle != 0L;
    }
}
