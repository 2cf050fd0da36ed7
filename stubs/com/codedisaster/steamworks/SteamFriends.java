// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

/**
 * Friends and the overlay. There is no Steam overlay and no friends list here: the invite dialog
 * does not open, so players of this process join a lobby from the lobby list instead.
 */
public class SteamFriends extends SteamInterface {

    public enum PersonaChange {
        Name,
        Status,
        ComeOnline,
        GoneOffline
    }

    final SteamFriendsCallback callback;

    public SteamFriends(SteamFriendsCallback callback) {
        this.callback = callback;
    }

    /** Without an overlay nothing opens (the real call does nothing either when the overlay is off). */
    public void activateGameOverlayInviteDialog(SteamID steamIDLobby) {
    }
}
