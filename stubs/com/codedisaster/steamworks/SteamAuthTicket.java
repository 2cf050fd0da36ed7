// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

/** Handle of an authentication ticket (this stand-in issues none). */
public class SteamAuthTicket extends SteamNativeHandle {

    static final long AuthTicketInvalid = 0L;

    SteamAuthTicket(long handle) {
        super(handle);
    }

    public boolean isValid() {
        return handle != AuthTicketInvalid;
    }
}
