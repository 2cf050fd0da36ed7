/*
 * Checks Steam matchmaking end to end inside one process: the host user opens a lobby through its
 * MultiplayerManager, the guest user lists and joins it, and the lobby state must reach the guest
 * over P2P packets. Both users share one static SteamAPI, so the test switches the current user
 * before each side acts, because interface objects belong to the user current when they are made.
 * The step helper drives all progress, since callbacks fire only from runCallbacks.
 */
package ru.nortarex.david.cgs.multiplayer.steam;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamID;

import host.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol.LobbyState;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol.PlayerInfo;
import ru.nortarex.david.cgs.multiplayer.steam.SteamLobbyManager.SteamLobbyInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A Steam host opens a public lobby, a second Steam user lists and joins it, and the
 * lobby state goes over P2P packets to the guest (two users of the in-process Steam stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SteamLobbyTest {

    @After
    public void closeSteam() {
        // Shutdown also forgets every user, lobby, packet and queued callback, so the next test
        // starts from an empty Steam.
        SteamAPI.shutdown();
    }

    /** One frame of both games: Steam's callback pump, each manager's update, the GL frame. */
    private static void step(GameHost host, MultiplayerManager a, MultiplayerManager b) {
        // Only callbacks queued before this call run now; those posted while they run wait for the
        // next step, so each request and reply takes several steps.
        SteamAPI.runCallbacks();
        a.update(0.016f);
        b.update(0.016f);
        host.frame();
    }

    @Test
    public void lobbyIsListedJoinedAndStateReachesGuestOverP2P() throws Exception {
        GameHost host = GameHost.start();
        // init logs in the first user, which getCurrentUser returns; createUser then adds a
        // second, distinct id.
        SteamAPI.init();
        SteamID hostUser = SteamAPI.getCurrentUser();
        SteamID guestUser = SteamAPI.createUser();
        MultiplayerManager hostSide = new MultiplayerManager();
        MultiplayerManager guestSide = new MultiplayerManager();
        try {
            // The host's Steam objects must be made while the host is current, since each callback
            // later runs as its owner.
            SteamAPI.setCurrentUser(hostUser);
            hostSide.hostGameSteam("scenarios/test", "Alice", hostUser);
            // Five steps let the lobby-created callback arrive before the guest searches.
            for (int i = 0; i < 5; i++) step(host, hostSide, guestSide);

            // From here the listing and the join are made as the guest.
            SteamAPI.setCurrentUser(guestUser);
            final List<SteamLobbyInfo> listed = new ArrayList<>();
            guestSide.discoverSteamLobbies(new SteamLobbyManager.LobbyListener() {
                @Override public void onLobbyCreated(SteamID lobbyId, boolean success) {}
                @Override public void onLobbyJoined(SteamID lobbyId, SteamID hostSteamId) {}
                @Override public void onLobbyJoinFailed(String reason) {}
                @Override public void onLobbyMemberJoined(SteamID memberId) {}
                @Override public void onLobbyMemberLeft(SteamID memberId) {}
                @Override public void onLobbyList(List<SteamLobbyInfo> lobbies) { listed.addAll(lobbies); }
            });
            for (int i = 0; i < 3 && listed.isEmpty(); i++) step(host, hostSide, guestSide);
            assertEquals("lobbies listed", 1, listed.size());
            SteamLobbyInfo lobby = listed.get(0);
            assertEquals("Alice", lobby.hostName);
            assertEquals("scenarios/test", lobby.scenario);
            assertEquals(8, lobby.maxPlayers);

            guestSide.joinGameSteam(lobby, "Bob");
            LobbyState guestView = null;
            // Polls for at most 100 steps until the guest sees both players; if none arrives, the
            // assertions below fail.
            for (int i = 0; i < 100; i++) {
                step(host, hostSide, guestSide);
                guestView = guestSide.getLatestLobbyState();
                if (guestView != null && guestView.players.size() >= 2) break;
            }
            assertNotNull("guest got no lobby state over P2P", guestView);
            assertEquals(2, guestView.players.size());
            assertEquals("scenarios/test", guestView.scenarioPath);
            assertEquals(hostSide.getRandomSeed(), guestSide.getRandomSeed());
            boolean bobSeen = false;
            for (PlayerInfo p : hostSide.getLatestLobbyState().players) bobSeen |= "Bob".equals(p.playerName);
            assertTrue("host does not list the guest", bobSeen);
        } finally {
            // Each side shuts down with its own user current, the same user it was created under.
            SteamAPI.setCurrentUser(guestUser);
            guestSide.shutdown();
            SteamAPI.setCurrentUser(hostUser);
            hostSide.shutdown();
        }
    }
}
