package ru.nortarex.david.cgs.multiplayer;

import host.GameHost;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.multiplayer.NetworkProtocol.LobbyState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 46: a LAN host over kryonet and a second player who joins it on 127.0.0.1; both see the lobby.
 * (Discovery is a UDP broadcast beyond this machine, so tests leave it out.)
 */
@RunWith(RobolectricTestRunner.class)
public class LanMultiplayerTest {

    private static LobbyState waitForPlayers(GameHost host, MultiplayerManager m, int count) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            host.frame();
            LobbyState s = m.getLatestLobbyState();
            if (s != null && s.players.size() >= count) return s;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return m.getLatestLobbyState();
    }


    @Test
    public void hostIsJoinedAndLobbyReachesBoth() {
        GameHost host = GameHost.start();
        MultiplayerManager hostSide = new MultiplayerManager();
        MultiplayerManager guestSide = new MultiplayerManager();
        try {
            hostSide.hostGame("scenarios/test", "Alice");
            assertTrue(hostSide.isMultiplayer());
            assertTrue(hostSide.isHost());
            LobbyState first = waitForPlayers(host, hostSide, 1);
            assertNotNull("host's own client got no lobby", first);
            assertEquals(0, hostSide.getLocalPlayerId());


            guestSide.joinGame("127.0.0.1", "Bob");
            LobbyState guestView = waitForPlayers(host, guestSide, 2);
            LobbyState hostView = waitForPlayers(host, hostSide, 2);
            assertNotNull("guest got no lobby", guestView);
            assertEquals(2, guestView.players.size());
            assertEquals(2, hostView.players.size());
            assertEquals("scenarios/test", guestView.scenarioPath);
            assertEquals("scenarios/test", guestSide.getScenarioPath());
            assertEquals(hostSide.getRandomSeed(), guestSide.getRandomSeed());
            assertTrue(guestSide.getLocalPlayerId() > 0);
            boolean bobSeen = false;
            for (NetworkProtocol.PlayerInfo p : hostView.players) bobSeen |= "Bob".equals(p.playerName);
            assertTrue("host does not list the guest", bobSeen);
        } finally {
            guestSide.shutdown();
            hostSide.shutdown();
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
        }
    }
}
