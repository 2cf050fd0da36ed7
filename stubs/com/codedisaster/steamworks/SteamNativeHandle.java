// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

/** A 64-bit Steam handle (user, lobby, API call...). Handles compare equal by value. */
public abstract class SteamNativeHandle {

    long handle;

    SteamNativeHandle(long handle) {
        this.handle = handle;
    }

    public static <T extends SteamNativeHandle> long getNativeHandle(T handle) {
        return handle.handle;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(handle);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SteamNativeHandle && ((SteamNativeHandle) other).handle == handle;
    }

    @Override
    public String toString() {
        return Long.toHexString(handle);
    }
}
