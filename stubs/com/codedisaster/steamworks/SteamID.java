// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

/** A Steam account or lobby id (SteamID64). */
public class SteamID extends SteamNativeHandle {

    public SteamID() {
        super(0L);
    }

    public SteamID(SteamID steamID) {
        super(steamID.handle);
    }

    SteamID(long id) {
        super(id);
    }

    /** As Steam's CSteamID::IsValid: a universe and an account type must be set (0 is invalid). */
    public boolean isValid() {
        long universe = handle >>> 56;
        long accountType = (handle >>> 52) & 0xFL;
        return universe != 0L && accountType != 0L;
    }

    public int getAccountID() {
        return (int) (handle & 0xFFFFFFFFL);
    }

    public static SteamID createFromNativeHandle(long id) {
        return new SteamID(id);
    }
}
