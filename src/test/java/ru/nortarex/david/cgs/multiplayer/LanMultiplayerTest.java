package ru.nortarex.david.cgs.multiplayer;

import app.ui.CountrySelectPanel;
import app.war.CountryTemplate;
import app.war.GameContext;
import app.war.GameScreen;
import app.war.Lobby;
import app.war.ModeManager;

import game.country.Country;
import game.country.GameManager;

import host.GameHost;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.game.actions.InternalPoliticsAction;
import ru.nortarex.david.cgs.game.actions.SelectCountryAction;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol.LobbyState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A LAN host over kryonet and a second player who joins it on 127.0.0.1; both see the lobby.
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

    /**
     * Lockstep: the host starts the match from its lobby and plays on its game screen; the joined
     * player sends an action (its country's politics) through its client, the host's server applies
     * it in a tick, and the host's world snapshot brings the result back to the guest.
     */
    @Test
    public void guestActionIsAppliedByHostAndReturnsInTheSnapshot() throws Exception {
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        GameManager.reset();
        ModeManager.getInstance().setMode(ModeManager.GameMode.POLITICAL);
        Lobby lobby = new Lobby(game); // never shown: its screen scans the network by itself
        lobby.multiplayer = new MultiplayerManager();
        lobby.playerName = "Alice";
        MultiplayerManager guest = new MultiplayerManager();
        try {
            lobby.host(); // the lobby's Host button
            // the host's own client joins first: the server takes its first player for the host
            for (int i = 0; i < 400 && lobby.players.isEmpty(); i++) step(host, guest);
            guest.joinGame("127.0.0.1", "Bob");
            for (int i = 0; i < 400 && lobby.players.size() < 2; i++) step(host, guest);
            assertEquals(Lobby.State.IN_LOBBY, lobby.state);
            assertEquals(2, lobby.players.size());
            lobby.startGame(); // its Start button: every player gets the loading screen
            for (int i = 0; i < 1500 && !(host.screen() instanceof GameScreen); i++) step(host, guest);
            assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);
            assertTrue(guest.isGameStarted());
            host.frames(3);

            // the host picks the country in the middle and reports ready (the match has Ready in place of Play)
            CountrySelectPanel setup = ((GameScreen) host.screen()).mapView;
            host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
            assertNotNull(setup.selectedCountry);
            host.tap(setup.readyButton.posX + setup.readyButton.width / 2, setup.readyButton.posY + setup.readyButton.height / 2);
            GameManager hostGame = GameManager.getInstance();
            assertTrue(hostGame.isHost);

            // the guest: its own game state on the one map of this process, another country
            CountryTemplate mine = null;
            for (Object o : hostGame.world.countries.values()) {
                CountryTemplate t = (CountryTemplate) o;
                if (t.pixels > 0 && hostGame.countries.containsKey(t.key) && t != setup.selectedCountry) { mine = t; break; }
            }
            assertNotNull(mine);
            GameManager guestGame = new GameManager();
            guest.setGameManager(guestGame); // before the map: it would put its map, here the host's, into client mode
            guestGame.world = hostGame.world;
            guestGame.countries.put(mine.key, new Country(mine.key));
            guestGame.selectCountry(mine.key);
            guest.selectCountry(mine.id); // its setup panel's Ready: the pick, then the flag
            guest.setReady(true);
            for (int i = 0; i < 400 && setup.visible; i++) step(host, guest);
            assertFalse("the match did not start when all were ready", setup.visible);
            assertEquals(setup.selectedCountry.key, hostGame.playerCountry.getName());
            guest.enqueueAction(new SelectCountryAction(guest.getLocalPlayerId(), mine.id)); // as its own start does
            // checked when the host takes it: the guest's snapshots go into this same map, and one sent before could undo it
            for (int i = 0; i < 400 && !hostGame.world.humanColors.contains(mine.id); i++) step(host, guest);
            assertTrue(hostGame.world.humanColors.contains(mine.id));

            Country onHost = hostGame.countries.get(mine.key);
            int before = onHost.targetTaxation;
            int asked = before > 50 ? 0 : 100;
            guest.enqueueAction(new InternalPoliticsAction(guest.getLocalPlayerId(), mine.key, asked, 10, 10, 0, 10));
            Country onGuest = guestGame.countries.get(mine.key);
            for (int i = 0; i < 600 && (onHost.targetTaxation == before || onGuest.targetTaxation != onHost.targetTaxation); i++) step(host, guest);
            assertNotEquals("host never applied the guest's action", before, onHost.targetTaxation);
            assertEquals("snapshot did not bring it back", onHost.targetTaxation, onGuest.targetTaxation);
        } finally {
            guest.shutdown();
            if (game.multiplayer != null) game.multiplayer.shutdown();
            lobby.multiplayer.shutdown();
            Thread.sleep(300);
        }
    }

    /** One frame of the host's game and of the guest's network (its own GameScreen would call update). */
    private static void step(GameHost host, MultiplayerManager guest) {
        host.frame();
        guest.update(0.016f);
        try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
