// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

public interface SteamUserCallback {

    void onAuthSessionTicket(SteamAuthTicket authTicket, SteamResult result);

    void onValidateAuthTicket(SteamID steamID, SteamAuth.AuthSessionResponse authSessionResponse, SteamID ownerSteamID);

    void onMicroTxnAuthorization(int appID, long orderID, boolean authorized);

    void onEncryptedAppTicket(SteamResult result);
}
