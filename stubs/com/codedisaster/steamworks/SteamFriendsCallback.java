// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

public interface SteamFriendsCallback {

    void onSetPersonaNameResponse(boolean success, boolean localSuccess, SteamResult result);

    void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change);

    void onGameOverlayActivated(boolean active);

    void onGameLobbyJoinRequested(SteamID steamIDLobby, SteamID steamIDFriend);

    void onAvatarImageLoaded(SteamID steamID, int image, int width, int height);

    void onFriendRichPresenceUpdate(SteamID steamIDFriend, int appID);

    void onGameRichPresenceJoinRequested(SteamID steamIDFriend, String connect);

    void onGameServerChangeRequested(String server, String password);
}
