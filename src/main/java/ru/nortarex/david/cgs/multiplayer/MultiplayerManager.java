/*
 * Coordinates a game session over one of two transports, LAN sockets or a Steam lobby with
 * peer-to-peer messages, and relays transport events to one UI listener. hostGame, hostGameSteam,
 * joinGame and joinGameSteam set the host flag, player id, seed and scenario and build the
 * transport objects; their callbacks update shared fields and, on guests, queue received ticks and
 * world snapshots. update must be called every frame: it pumps the active transport and, on a
 * started guest, drains both queues and writes host state straight into the GameManager's
 * countries and war world. Player input passes through enqueueAction, which stamps each action and
 * routes it to the network or to the local action queue; shutdown tears the session down.
 */
package ru.nortarex.david.cgs.multiplayer;

import app.core.ScenarioHost;
import game.country.Country;
import game.country.GameManager;
import game.country.PathAgent;
import app.war.CombatModifier;
import app.war.FloodFill;
import app.war.CollectionFactory;
import app.war.CountryTemplate;
import app.war.RenderState;
import app.war.WarManager;

import com.badlogic.gdx.graphics.Color;
import com.codedisaster.steamworks.SteamID;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol.DiscoveryResponse;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol.GameSettings;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol.GameStartMessage;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol.LobbyState;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol.PlayerInfo;
import ru.nortarex.david.cgs.multiplayer.steam.SteamGameClient;
import ru.nortarex.david.cgs.multiplayer.steam.SteamGameServer;
import ru.nortarex.david.cgs.multiplayer.steam.SteamLobbyManager;
import ru.nortarex.david.cgs.multiplayer.steam.SteamLobbyManager.SteamLobbyInfo;

public class MultiplayerManager {
	/**
	 * LAN client; on a LAN host this is the loopback connection to its own server, so host input
	 * and requests travel through it like a guest's.
	 */
	private GameClient client;
	private GameManager gameManager;
	/**
	 * Selects the routing in enqueueAction, selectCountry, setReady, startGame and update; set by
	 * the host and join entry points and not reset by shutdown.
	 */
	private boolean isHost;
	/**
	 * Last settings seen, either stored by updateGameSettings or taken from an incoming lobby
	 * state that carried non-null settings; a lobby state without settings keeps the previous
	 * value.
	 */
	private NetworkProtocol.GameSettings latestGameSettings;
	private NetworkProtocol.LobbyState latestLobbyState;
	/**
	 * Shared seed: the host takes its current millisecond clock, guests overwrite it from the
	 * connect and game-start messages.
	 */
	private long randomSeed;
	private String scenarioPath;
	private GameServer server;
	/** Steam P2P transport (null in LAN mode) */
	private SteamGameClient steamClient;
	/**
	 * Steam lobby wrapper; discoverSteamLobbies only creates one when none exists, so the listener
	 * from the first such call is kept for later searches.
	 */
	private SteamLobbyManager steamLobby;
	private SteamGameServer steamServer;
	/** UI callback */
	private MultiplayerListener uiListener;
	/** Current transport mode */
	private TransportMode transportMode = TransportMode.LAN;

	/**
	 * True from a host or join call until shutdown or a failed start; update returns immediately
	 * while it is false.
	 */
	private boolean isMultiplayer = false;
	private boolean gameStarted = false;
	/**
	 * Stays -1 until the host path assigns 0 or a connect callback supplies the server-assigned
	 * id; enqueueAction stamps this value onto every action.
	 */
	private int localPlayerId = -1;
	/**
	 * Only replaced by non-null, non-empty names, so the default remains when callers pass blank
	 * input.
	 */
	private String playerName = "Player";

	/** Received ticks pending application (thread-safe) */
	private final List<PendingTick> pendingTicks = new ArrayList<>();

	/** Received snapshots pending application (thread-safe) */
	private final List<WorldStateSnapshot> pendingSnapshots = new ArrayList<>();

	/**
	 * Disconnects and replaces any existing LAN client, then connects with a listener whose
	 * callbacks copy server events into this manager's fields and forward them to the UI listener
	 * when one is set.
	 */
	private void connectAsClient(String address, String name) {
		if (client != null) client.disconnect();
		client = new GameClient(new GameClient.ClientListener() {
			@Override
			public void onConnected(int playerId, String scenario, long seed) {
				localPlayerId = playerId;
				// The GameManager may be attached before or after connecting; setGameManager
				// copies the id when it is attached later.
				if (gameManager!=null) gameManager.humanPlayerId =playerId;
				scenarioPath = scenario;
				randomSeed = seed;
				ScenarioHost.log.log("MP", "Connected as player "+playerId);
				if (uiListener!=null) {
					uiListener.onConnected(playerId);
				}
			}

			@Override
			public void onCountrySelectRejected(int countryId, String byPlayer) {
				ScenarioHost.log.log("MP", "Country selection rejected: taken by "+byPlayer);
				if (uiListener!=null) {
					uiListener.onCountrySelectRejected(countryId, byPlayer);
				}
			}

			@Override
			public void onDisconnected() {
				ScenarioHost.log.log("MP", "Disconnected from server");
				if (uiListener!=null) {
					// Notify if host disconnected during game
					if (gameStarted) {
						uiListener.onHostDisconnectedDuringGame();
					} else {
						uiListener.onDisconnected();
					}
				}
			}

			@Override
			public void onGameStart(GameStartMessage msg) {
				// Set first so enqueueAction and update treat the session as running from this
				// point on.
				gameStarted = true;
				randomSeed = msg.randomSeed;
				scenarioPath = msg.scenarioPath;
				ScenarioHost.log.log("MP", "Game starting!");
				if (uiListener!=null) {
					uiListener.onGameStarting(msg.scenarioPath, msg.randomSeed, msg.players);
				}
			}

			@Override
			public void onLobbyState(LobbyState lobbyState) {
				// Guests keep the whole lobby state for getLatestLobbyState; settings are taken
				// from it only when present.
				latestLobbyState = lobbyState;
				if (lobbyState.gameSettings!=null) {
					latestGameSettings = lobbyState.gameSettings;
				}
				if (uiListener!=null) {
					uiListener.onLobbyUpdated(lobbyState);
				}
			}

			@Override
			public void onPingResponse(long pingMs) {
				ScenarioHost.log.log("MP", "Ping: "+pingMs+"ms");
			}

			@Override
			public void onPlayerDisconnected(String name) {
				// Another player disconnected - notify UI
				if (uiListener!=null) {
					uiListener.onPlayerDisconnected(name);
				}
			}

			@Override
			public void onTickReceived(int tick, List<InputAction> actions) {
				// Clients only receive ticks, host processes locally
				if (!isHost) {
					// Both this append and the drain in update lock the list itself, so no entry
					// is lost between the copy and the clear there.
					synchronized (pendingTicks) {
						pendingTicks.add(new PendingTick(tick, actions));
					}
				}
			}

			@Override
			public void onWorldStateReceived(WorldStateSnapshot snapshot) {
				// The host keeps its own world; only guests queue snapshots for update to apply.
				if (!isHost) {
					synchronized (pendingSnapshots) {
						pendingSnapshots.add(snapshot);
					}
				}
			}
		});
		client.connect(address, name);
	}

	/**
	 * Creates a SteamGameClient with the standard ClientListener callbacks.
	 */
	private SteamGameClient createSteamClient() {
		// Same handling as the LAN listener, except that ticks and snapshots are queued without a
		// host check; this client is only created on the joining side, in joinGameSteam.
		return new SteamGameClient(new SteamGameClient.ClientListener() {
			@Override
			public void onConnected(int playerId, String scenario, long seed) {
				// Stores the assigned id, scenario and seed before the UI is told, so getters
				// already return them inside onConnected.
				localPlayerId = playerId;
				scenarioPath = scenario;
				randomSeed = seed;
				if (gameManager!=null) gameManager.humanPlayerId =playerId;
				if (uiListener!=null) uiListener.onConnected(playerId);
			}

			@Override
			public void onCountrySelectRejected(int countryId, String byPlayer) {
				if (uiListener!=null) uiListener.onCountrySelectRejected(countryId, byPlayer);
			}

			@Override
			public void onDisconnected() {
				if (uiListener!=null) {
					if (gameStarted) uiListener.onHostDisconnectedDuringGame();
					else uiListener.onDisconnected();
				}
			}

			@Override
			public void onGameStart(GameStartMessage msg) {
				gameStarted = true;
				randomSeed = msg.randomSeed;
				scenarioPath = msg.scenarioPath;
				if (uiListener!=null) uiListener.onGameStarting(msg.scenarioPath, msg.randomSeed, msg.players);
			}

			@Override
			public void onLobbyState(LobbyState lobbyState) {
				latestLobbyState = lobbyState;
				if (lobbyState.gameSettings!=null) {
					latestGameSettings = lobbyState.gameSettings;
				}
				if (uiListener!=null) {
					uiListener.onLobbyUpdated(lobbyState);
				}
			}

			@Override
			public void onPingResponse(long pingMs) {
				ScenarioHost.log.log("MP", "Steam ping: "+pingMs+"ms");
			}

			@Override
			public void onPlayerDisconnected(String name) {
				if (uiListener!=null) uiListener.onPlayerDisconnected(name);
			}

			@Override
			public void onTickReceived(int tick, List<InputAction> actions) {
				synchronized (pendingTicks) {
					pendingTicks.add(new PendingTick(tick, actions));
				}
			}

			@Override
			public void onWorldStateReceived(WorldStateSnapshot snapshot) {
				synchronized (pendingSnapshots) {
					pendingSnapshots.add(snapshot);
				}
			}
		});
	}

	/**
	 * Lazily creates a LAN client with a null listener for discovery; if a session client already
	 * exists, that one performs the search.
	 */
	public List<InetAddress> discoverHosts() {
		if (client==null) {
			client = new GameClient(null);
		}
		// getDiscoveredRooms reads results from this same client instance, so it reflects this
		// search.
		return client.discoverHosts(3000);
	}

	public void discoverSteamLobbies(SteamLobbyManager.LobbyListener listener) {
		if (steamLobby==null) {
			steamLobby = new SteamLobbyManager(listener);
		}
		// Results arrive through the listener's onLobbyList callback, not as a return value.
		steamLobby.requestLobbyList();
	}

	/**
	 * Stamps the action with the local player id, country name and colour key, then routes it: to
	 * the transport while a multiplayer game is running, otherwise straight into the GameManager's
	 * local queue.
	 */
	public void enqueueAction(InputAction action) {
		// Always stamp playerId on outgoing actions
		action.playerId = localPlayerId;


		// The current country name overrides any name the caller set; without a GameManager or
		// chosen country the caller's value is kept.
		if (gameManager!=null&&gameManager.playerCountry!=null) {
			action.sourceCountryName = gameManager.playerCountry.getName();
		}

		// Linear search of the war world's templates for the one whose key equals the country
		// name; its id becomes the colour key. No match leaves sourceColorKey as it was.
		if (action.sourceCountryName!=null&&gameManager!=null&&gameManager.world!=null) {
			for (CountryTemplate info : gameManager.world.countries.values()) {
				if (action.sourceCountryName.equals(info.key)) {
					action.sourceColorKey = info.id;
					break;
				}
			}
		}


		// Before the game starts, even in a multiplayer session, actions are applied locally.
		if (isMultiplayer&&gameStarted) {
			if (transportMode==TransportMode.STEAM) {
				// A Steam host has no client of its own, so its actions go directly into the local
				// action queue.
				if (!isHost&&steamClient!=null) {
					steamClient.enqueueAction(action);
				} else if (gameManager!=null) {
					// Host processes own actions locally
					gameManager.actionQueue.add(action);
				}
			} else {
				// On a LAN host the loopback client exists, so host actions also pass through the
				// server like any guest's.
				if (client!=null) {
					client.enqueueAction(action);
				} else if (gameManager!=null) {
					gameManager.actionQueue.add(action);
				}
			}
		} else {
			if (gameManager!=null) {
				gameManager.actionQueue.add(action);
			}
		}
	}

	public GameClient getClient() {
		return client;
	}

	/**
	 * Without a LAN client an empty, newly created map is returned.
	 */
	public Map<InetAddress, DiscoveryResponse> getDiscoveredRooms() {
		if (client!=null) {
			return client.getDiscoveredRooms();
		}
		return new HashMap<>();
	}

	public GameSettings getGameSettings() {
		return latestGameSettings;
	}

	/**
	 * Returns the same field as getGameSettings.
	 */
	public GameSettings getLatestGameSettings() {
		return latestGameSettings;
	}

	public LobbyState getLatestLobbyState() {
		return latestLobbyState;
	}

	public int getLocalPlayerId() {
		return localPlayerId;
	}

	public String getPlayerName() {
		return playerName;
	}

	public long getRandomSeed() {
		return randomSeed;
	}

	public String getScenarioPath() {
		return scenarioPath;
	}

	public GameServer getServer() {
		return server;
	}

	public SteamGameServer getSteamServer() {
		return steamServer;
	}

	public TransportMode getTransportMode() {
		return transportMode;
	}

	/**
	 * Starts a LAN session as player 0: stores the scenario and a clock-based seed, starts a
	 * GameServer and then joins it over loopback. The server listener only logs, apart from
	 * relaying departures to the UI.
	 */
	public void hostGame(String scenarioPath, String playerName) {
		this.isHost = true;
		this.isMultiplayer = true;
		this.scenarioPath = scenarioPath;
		this.randomSeed = System.currentTimeMillis();
		this.localPlayerId = 0;
		// The id is pushed into an already attached GameManager; one attached later gets it from
		// setGameManager.
		if (gameManager!=null) gameManager.humanPlayerId =0;
		if (playerName!=null&&!playerName.isEmpty()) {
			this.playerName = playerName;
		}

		// Start server
		server = new GameServer(scenarioPath, randomSeed, this.playerName,
				new GameServer.ServerListener() {
					@Override
					public void onCountrySelected(int playerId, int countryId) {
						ScenarioHost.log.log("MP", "Player "+playerId+" selected country "+countryId);
					}

					@Override
					public void onPlayerJoined(PlayerInfo info) {
						ScenarioHost.log.log("MP", "Player joined: "+info.playerName);
					}

					@Override
					public void onPlayerLeft(PlayerInfo info) {
						ScenarioHost.log.log("MP", "Player left: "+info.playerName);
						if (uiListener!=null) {
							uiListener.onPlayerDisconnected(info.playerName);
						}
					}

					@Override
					public void onPlayerReady(int playerId, boolean ready) {
						ScenarioHost.log.log("MP", "Player "+playerId+" ready: "+ready);
					}

					// Left empty: the host runs its own simulation and update discards any ticks
					// queued on the host.
					@Override
					public void onTickReady(int tick, List<InputAction> actions) {
					}
				});

		// On failure isMultiplayer is cleared and no client is created, while isHost, the seed and
		// the scenario stay set.
		try {
			server.start();
		} catch (IOException e) {
			ScenarioHost.log.log("MP", "Failed to start server: "+e.getMessage());
			isMultiplayer = false;
			return;
		}

		// Connect local client to host
		connectAsClient("127.0.0.1", this.playerName);
	}

	/**
	 * Steam hosting is asynchronous: createLobby is called last, and only its success callback
	 * publishes lobby metadata and starts the Steam server with the host's Steam id. steamServer
	 * is assigned before createLobby because that callback and the member callbacks dereference
	 * it. Failure clears isMultiplayer and reports a plain disconnect to the UI.
	 */
	public void hostGameSteam(String scenarioPath, String playerName, SteamID localSteamId) {
		this.isHost = true;
		this.isMultiplayer = true;
		this.transportMode = TransportMode.STEAM;
		this.scenarioPath = scenarioPath;
		this.randomSeed = System.currentTimeMillis();
		this.localPlayerId = 0;
		if (playerName!=null&&!playerName.isEmpty()) {
			this.playerName = playerName;
		}
		if (gameManager!=null) gameManager.humanPlayerId =0;

		// Create Steam lobby
		steamLobby = new SteamLobbyManager(new SteamLobbyManager.LobbyListener() {
			@Override
			public void onLobbyCreated(SteamID lobbyId, boolean success) {
				if (success) {
					// Set lobby metadata
					steamLobby.setLobbyMetadata(MultiplayerManager.this.playerName, scenarioPath, 1, 8);
					// Start the Steam game server
					steamServer.start(localSteamId);
				} else {
					ScenarioHost.log.log("MP", "Steam lobby creation failed!");
					isMultiplayer = false;
					if (uiListener!=null) uiListener.onDisconnected();
				}
			}

			@Override
			public void onLobbyMemberJoined(SteamID memberId) {
				if (steamLobby!=null) {
					// The lobby's advertised player count is re-read from the server after each
					// member change.
					steamLobby.updatePlayerCount(steamServer.getPlayerCount());
				}
			}

			@Override
			public void onLobbyMemberLeft(SteamID memberId) {
				if (steamLobby!=null) {
					steamLobby.updatePlayerCount(steamServer.getPlayerCount());
				}
			}

			@Override
			public void onLobbyList(List<SteamLobbyInfo> lobbies) {}

			@Override
			public void onLobbyJoined(SteamID lobbyId, SteamID ownerId) {}

			@Override
			public void onLobbyJoinFailed(String reason) {}
		});

		// Create the Steam server (but don't start Steam networking yet — wait for lobby)
		steamServer = new SteamGameServer(scenarioPath, randomSeed, this.playerName,
				new SteamGameServer.SteamServerListener() {
					@Override
					public void onGameStarted(String scenarioPath, long seed, List<PlayerInfo> players) {
						// On the Steam host the server reports the start directly, since there is
						// no loopback client to receive a start message.
						gameStarted = true;
						if (uiListener!=null) {
							uiListener.onGameStarting(scenarioPath, seed, players);
						}
					}

					@Override
					public void onGuestPlayerLeft(String name) {
						if (uiListener!=null) uiListener.onPlayerDisconnected(name);
					}

					@Override
					public void onHostReady(int playerId) {
						// The Steam server supplies the host's id; hostGameSteam set 0 beforehand
						// and this callback may replace it.
						localPlayerId = playerId;
						if (uiListener!=null) uiListener.onConnected(playerId);
					}

					@Override
					public void onLobbyStateChanged(LobbyState lobbyState) {
						// Mirrors the guest-side lobby handling so host and guests expose lobby
						// state through the same getters.
						latestLobbyState = lobbyState;
						if (lobbyState.gameSettings!=null) {
							latestGameSettings = lobbyState.gameSettings;
						}
						if (uiListener!=null) uiListener.onLobbyUpdated(lobbyState);
					}
				}, new SteamGameServer.ServerListener() {
			@Override
			public void onCountrySelected(int playerId, int countryId) {}

			@Override
			public void onPlayerJoined(PlayerInfo info) {
				ScenarioHost.log.log("MP", "Steam player joined: "+info.playerName);
			}

			@Override
			public void onPlayerLeft(PlayerInfo info) {
				ScenarioHost.log.log("MP", "Steam player left: "+info.playerName);
			}

			@Override
			public void onPlayerReady(int playerId, boolean ready) {}
		});

		// Create the Steam lobby
		steamLobby.createLobby(8);
	}


	public boolean isGameStarted() {
		return gameStarted;
	}

	public boolean isHost() {
		return isHost;
	}

	public boolean isMultiplayer() {
		return isMultiplayer;
	}

	/**
	 * Joins a LAN host at the given address; the player id, scenario and seed arrive later through
	 * onConnected.
	 */
	public void joinGame(String address, String playerName) {
		this.isHost = false;
		this.isMultiplayer = true;
		if (playerName!=null&&!playerName.isEmpty()) {
			this.playerName = playerName;
		}

		connectAsClient(address, this.playerName);
	}

	/**
	 * Joins a Steam lobby; the P2P client is created and connected to the lobby owner only inside
	 * the join callback, so steamClient stays null until then and routing calls skip it.
	 */
	public void joinGameSteam(SteamLobbyInfo lobbyInfo, String playerName) {
		this.isHost = false;
		this.isMultiplayer = true;
		this.transportMode = TransportMode.STEAM;
		if (playerName!=null&&!playerName.isEmpty()) {
			this.playerName = playerName;
		}

		steamLobby = new SteamLobbyManager(new SteamLobbyManager.LobbyListener() {
			@Override
			public void onLobbyJoined(SteamID lobbyId, SteamID hostId) {
				ScenarioHost.log.log("MP", "Steam lobby joined, connecting to host P2P");
				// Create Steam client and connect to host
				steamClient = createSteamClient();
				MultiplayerManager.this.steamClient.connect(hostId, MultiplayerManager.this.playerName);
			}

			@Override
			public void onLobbyJoinFailed(String reason) {
				ScenarioHost.log.log("MP", "Steam lobby join failed: "+reason);
				isMultiplayer = false;
				if (uiListener!=null) uiListener.onDisconnected();
			}

			@Override
			public void onLobbyCreated(SteamID lobbyId, boolean success) {}

			@Override
			public void onLobbyList(List<SteamLobbyInfo> lobbies) {}

			@Override
			public void onLobbyMemberJoined(SteamID memberId) {}

			@Override
			public void onLobbyMemberLeft(SteamID memberId) {}
		});
		steamLobby.joinLobby(lobbyInfo.lobbyId);
	}


	/**
	 * Does nothing until a lobby exists.
	 */
	public void openSteamInvite() {
		if (steamLobby!=null) {
			steamLobby.openInviteOverlay();
		}
	}

	/**
	 * A Steam host applies its choice on the server directly; everyone else, including a LAN host
	 * through its loopback client, sends a request that the server can turn down through
	 * onCountrySelectRejected.
	 */
	public void selectCountry(int countryId) {
		if (transportMode==TransportMode.STEAM) {
			if (isHost&&steamServer!=null) {
				steamServer.handleHostCountrySelect(countryId);
			} else if (steamClient!=null) {
				steamClient.selectCountry(countryId);
			}
		} else {
			if (client!=null) {
				client.selectCountry(countryId);
			}
		}
	}


	/**
	 * Attaches the running GameManager and copies the host flag and player id into it. A host
	 * wires its server to the manager; a guest's war world gets suppressDeltas set, which the log
	 * calls client mode with simulation disabled, because its state arrives from host snapshots in
	 * update.
	 */
	public void setGameManager(GameManager gameManager) {
		this.gameManager = gameManager;

		if (gameManager!=null) {
			gameManager.isHost = isHost;
			gameManager.humanPlayerId = localPlayerId;

			// For host, connect server to game manager
			if (isHost) {
				// Only one server kind is created per hosting call, so at most one of these
				// branches finds a non-null server.
				if (transportMode==TransportMode.STEAM&&steamServer!=null) {
					steamServer.setGameManager(gameManager);
				} else if (server!=null) {
					server.setGameManager(gameManager);
				}
			}

			// For clients, set WarManager to network client mode
			if (!isHost&&gameManager.world!=null) {
				gameManager.world.suppressDeltas = true;
				ScenarioHost.log.log("WarManager", "Network client mode: true");
				ScenarioHost.log.log("MP", "Set WarManager to network client mode (simulation disabled)");
			}
		}
	}

	public void setPlayerName(String playerName) {
		if (playerName!=null&&!playerName.isEmpty()) {
			this.playerName = playerName;
		}
	}

	/**
	 * A Steam host sends no ready flag; a LAN host does, through its loopback client.
	 */
	public void setReady(boolean ready) {
		if (transportMode==TransportMode.STEAM) {
			if (!isHost&&steamClient!=null) {
				steamClient.setReady(ready);
			}
		} else {
			if (client!=null) {
				client.setReady(ready);
			}
		}
	}

	public void setUiListener(MultiplayerListener uiListener) {
		this.uiListener = uiListener;
	}

	/**
	 * Clears session flags and the UI listener first so late transport callbacks no longer reach
	 * the UI, then stops Steam objects synchronously and LAN objects on a background thread.
	 * isHost, localPlayerId and any queued ticks or snapshots are left unchanged.
	 */
	public void shutdown() {
		// Disable multiplayer mode immediately so UI stops using network adapter
		isMultiplayer = false;
		gameStarted = false;
		uiListener = null;
		transportMode = TransportMode.LAN;

		// Capture references
		SteamGameClient clientRef = steamClient;
		SteamGameServer serverRef = steamServer;
		SteamLobbyManager lobbyRef = steamLobby;

		// Null out references immediately
		steamClient = null;
		steamServer = null;
		steamLobby = null;

		if (clientRef!=null) clientRef.disconnect();
		if (serverRef!=null) serverRef.stop();
		if (lobbyRef!=null) lobbyRef.dispose();

		// Run LAN network shutdown in background
		final GameClient clientRef2 = client;
		final GameServer serverRef2 = server;
		client = null;
		server = null;

		// The LAN client disconnects first and 100 ms pass before the server stops, giving the
		// disconnect time to be sent; any exception is swallowed.
		Thread shutdownThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (clientRef2!=null) clientRef2.disconnect();
					Thread.sleep(100);
					if (serverRef2!=null) serverRef2.stop();
				} catch (Exception ignored) {
				}
			}
		}, "MP-Shutdown");
		// A daemon thread does not keep the JVM alive on exit.
		shutdownThread.setDaemon(true);
		shutdownThread.start();

		ScenarioHost.log.log("MP", "Shutdown initiated");
	}

	/**
	 * Only the host can start the game; guests learn of it through onGameStart.
	 */
	public void startGame() {
		if (isHost) {
			if (transportMode==TransportMode.STEAM&&steamServer!=null) {
				steamServer.startGame();
			} else if (server!=null) {
				server.startGame();
			}
		}
	}

	/**
	 * Process network messages
	 */
	public void update(float delta) {
		// Called every frame. Pumps the active transport, then on a started guest drains the
		// queued ticks and snapshots and applies them to the GameManager; on a started host it
		// only discards queued ticks.
		if (!isMultiplayer) {
			return;
		}

		// Update transport layer
		if (transportMode==TransportMode.STEAM) {
			if (isHost&&steamServer!=null) {
				steamServer.update(delta);
			}
			if (!isHost&&steamClient!=null) {
				// Incoming Steam messages are polled before buffered actions are flushed, both on
				// the caller's thread.
				steamClient.pollMessages();
				steamClient.flushActions();
			}
		} else {
			if (isHost&&server!=null) {
				server.update(delta);
			}
			// Runs on LAN host and guest alike; the host's own actions leave through its loopback
			// client.
			if (client!=null) {
				client.flushActions();
			}
		}

		if (gameStarted&&gameManager!=null&&!isHost) {
			if (gameManager.world!=null) {
				List<PendingTick> ticks;
				// Copy then clear under each lock keeps the locked section short; the copies are
				// applied without holding any lock.
				synchronized (pendingTicks) {
					ticks = new ArrayList<>(pendingTicks);
					pendingTicks.clear();
				}
				List<WorldStateSnapshot> snapshots;
				synchronized (pendingSnapshots) {
					snapshots = new ArrayList<>(pendingSnapshots);
					pendingSnapshots.clear();
				}
				// Ticks and snapshots are interleaved by index, each tick applied before the
				// snapshot of the same index. With 3 ticks and 1 snapshot the order is tick 0,
				// snapshot 0, tick 1, tick 2.
				int maxSize = Math.max(ticks.size(), snapshots.size());
				for (int i = 0; i < maxSize; i++) {
					if (i < ticks.size()) gameManager.processActions(ticks.get(i).actions);
					if (i < snapshots.size()) {
						// Apply world snapshot from host
						GameManager manager = gameManager;
						WorldStateSnapshot snapshot = snapshots.get(i);
						if (snapshot!=null) {
							manager.gameDays = snapshot.gameDays;
							ConcurrentHashMap<String, Country> countries = manager.countries;
							// If the player's tag is known but the Country object was missing and
							// now exists, it is selected before the rest of the snapshot is
							// applied.
							if (manager.playerCountryTag!=null&&manager.playerCountry==null&&countries.get(manager.playerCountryTag)!=null) {
								ScenarioHost.log.log("GameManager", "applyWorldSnapshot: late-initializing playerCountry for "+manager.playerCountryTag);
								manager.selectCountry(manager.playerCountryTag);
							}

							// Renames run before new countries are added and before countries are
							// looked up by name below, so those steps see current names.
							if (snapshot.renamedCountries!=null&&!snapshot.renamedCountries.isEmpty()) {
								for (Map.Entry<String, String> entry : snapshot.renamedCountries.entrySet()) {
									manager.renameCountry(entry.getKey(), entry.getValue());
								}
							}

							if (snapshot.newCountries!=null&&!snapshot.newCountries.isEmpty()) {
								for (WorldStateSnapshot.NewCountryInfo info : snapshot.newCountries) {
									// Countries already known by name are skipped, so repeated
									// snapshots do not duplicate them. Each new one gets a Country
									// and, when a war world exists, a colour template under its
									// colour key with a counter of 0.
									if (!countries.containsKey(info.name)) {
										Country country = new Country(info.name);
										country.setBaseStrength(info.strength);
										country.tag = info.tag;
										countries.put(info.name, country);
										manager.countryOrderDirty = true;
										if (manager.world!=null) {
											Color color = new Color(info.r, info.g, info.b, 1.0F);
											CountryTemplate template = new CountryTemplate(info.colorKey, color, info.name);
											template.strength = info.strength;
											template.tag = info.tag;
											manager.world.countries.put(info.colorKey, template);
											manager.world.colorCounters.put(info.colorKey, 0);
										}
									}
								}
							}

							// Land territory deltas
							if (manager.world!=null&&snapshot.territoryDeltas!=null&&!snapshot.territoryDeltas.isEmpty()) {
								WarManager world = manager.world;
								int applied = 0;
								for (WorldStateSnapshot.TerritoryDelta territoryDelta : snapshot.territoryDeltas) {
									int x = territoryDelta.x;
									int y = territoryDelta.y;
									int newOwner = territoryDelta.newOwnerColorKey;
									// Cells outside the grid are ignored, and a cell already held
									// by the new owner is skipped so pixel counts are not changed
									// twice.
									if (x>=0&&x<world.width&&y>=0&&y<world.height) {
										int[] row = world.ownerGrid2[y];
										int oldOwner = row[x];
										if (oldOwner!=newOwner) {
											row[x] = newOwner;
											// Moves the packed cell between the owners' pixel sets
											// and adjusts both templates' pixel counts, keeping
											// sets, counts and ownerGrid2 in step.
											long packed = WarManager.packCell(x, y);
											HashMap pixelsByOwner = world.pixelsByOwner;
											Set oldPixels = (Set) pixelsByOwner.get(oldOwner);
											if (oldPixels!=null) {
												oldPixels.remove(packed);
											}
											((Set) pixelsByOwner.computeIfAbsent(newOwner, new CollectionFactory(15))).add(packed);
											CountryTemplate oldTemplate = (CountryTemplate) world.countries.get(oldOwner);
											CountryTemplate newTemplate = (CountryTemplate) world.countries.get(newOwner);
											if (oldTemplate!=null) {
												oldTemplate.pixels--;
											}
											if (newTemplate!=null) {
												newTemplate.pixels++;
											}
											// A transferred cell starts with zero strength and no
											// claim.
											world.strengths[y][x] = 0.0F;
											world.claimGrid[y][x] = -1;
											// The outer check asks isAtWar for the pair; the loop
											// then skips wars flagged enabled and treats any other
											// war touching either owner as active, which keeps
											// baseGrid unchanged.
											if (!world.isAtWar(oldOwner, newOwner)) {
												// Only update the displayed owner when neither side is in an unfinished war
												boolean inActiveWar = false;
												for (WarManager.War war : (ArrayList<WarManager.War>) world.wars) {
													if (war.enabled) {
														continue;
													}
													int attackerKey = war.from.id;
													int defenderKey = war.to.id;
													if (attackerKey==oldOwner||defenderKey==oldOwner||attackerKey==newOwner||defenderKey==newOwner) {
														inActiveWar = true;
														break;
													}
												}
												if (!inActiveWar) {
													world.baseGrid[y][x] = newOwner;
												}
											}
											world.markTileDirty(x, y);
											FloodFill overlay = world.cells;
											if (overlay!=null) {
												RenderState renderState = world.renderContext;
												// Refreshes the overlay in a 5x5 block around the
												// cell: dx and dy each run from -2 to 2, giving 25
												// floodFrom calls.
												for (int dy = -2; dy<=2; dy++) {
													for (int dx = -2; dx<=2; dx++) {
														overlay.floodFrom(x+dx, y+dy, renderState);
													}
												}
											}
											// Both owners go into the changed and dirty sets and
											// are invalidated, so their cached data is rebuilt.
											Set<Integer> changedColors = world.changedColors;
											changedColors.add(oldOwner);
											changedColors.add(newOwner);
											Set<Integer> dirtyColors = world.dirtyColors;
											dirtyColors.add(oldOwner);
											dirtyColors.add(newOwner);
											world.invalidateCountry(oldOwner);
											world.invalidateCountry(newOwner);
											applied++;
										}
									}
								}
								// onTerritoryChanged runs once per snapshot after all cells, not
								// once per cell.
								if (applied>0) {
									world.onTerritoryChanged();
									ScenarioHost.log.log("WarManager", "[CLIENT] Applied "+applied+" territory deltas from host");
								}
							}

							// Naval territory deltas
							if (manager.world!=null&&snapshot.navalTerritoryDeltas!=null&&!snapshot.navalTerritoryDeltas.isEmpty()) {
								WarManager world = manager.world;
								int applied = 0;
								for (WorldStateSnapshot.TerritoryDelta territoryDelta : snapshot.navalTerritoryDeltas) {
									int x = territoryDelta.x;
									int y = territoryDelta.y;
									int newOwner = territoryDelta.newOwnerColorKey;
									// Naval cells use ownerGrid and navalPixelsByOwner and touch
									// no templates, strengths or overlay. An owner of -1 has no
									// set entry, so a change to or from -1 updates only the grid
									// and one set.
									if (x>=0&&x<world.width&&y>=0&&y<world.height) {
										int[] row = world.ownerGrid[y];
										int oldOwner = row[x];
										if (oldOwner==newOwner) {
											continue;
										}
										row[x] = newOwner;
										long packed = WarManager.packCell(x, y);
										HashMap navalPixelsByOwner = world.navalPixelsByOwner;
										if (oldOwner!=-1) {
											Set oldPixels = (Set) navalPixelsByOwner.get(oldOwner);
											if (oldPixels!=null) {
												oldPixels.remove(packed);
											}
										}
										if (newOwner!=-1) {
											((Set) navalPixelsByOwner.computeIfAbsent(newOwner, new CollectionFactory(16))).add(packed);
										}
										world.markTileDirty(x, y);
										applied++;
									}
								}
								if (applied>0) {
									ScenarioHost.log.log("WarManager", "[CLIENT] Applied "+applied+" naval territory deltas from host");
								}
							}

							// Checks the GameManager's own host flag; on a guest syncTerritories
							// runs after both delta passes.
							if (!manager.isHost) {
								manager.syncTerritories();
							}

							// Templates are indexed by key once so each country snapshot finds its
							// template in a single lookup.
							HashMap<String, CountryTemplate> templatesByName = new HashMap<>();
							if (manager.world!=null) {
								for (CountryTemplate template : (Collection<CountryTemplate>) manager.world.countries.values()) {
									templatesByName.put(template.key, template);
								}
							}
							// A template is updated even if no Country exists under that name; its
							// pixel counts are overwritten from the host, replacing the local
							// increments made by the delta pass above.
							for (WorldStateSnapshot.CountrySnapshot countrySnapshot : snapshot.countries) {
								Country country = countries.get(countrySnapshot.name);
								if (country!=null) {
									country.applySnapshot(countrySnapshot);
								}
								CountryTemplate template = templatesByName.get(countrySnapshot.name);
								if (template!=null) {
									template.pixels = countrySnapshot.currentPixels;
									template.originalPixels = countrySnapshot.originalPixels;
									if (countrySnapshot.tag!=null) {
										template.tag = countrySnapshot.tag;
									}
								}
							}

							WarManager warWorld = manager.world;
							if (warWorld!=null) {
								ArrayList<WorldStateSnapshot.WarSnapshot> wars = snapshot.wars;
								if (wars!=null) {
									HashSet seenWarIds = new HashSet<>();
									// Each host war is matched to a local one by uniqueId, else by
									// its two sides in either order, in which case the local war
									// adopts the host's id. Every reported id goes into
									// seenWarIds, which drives the removal pass below.
									for (WorldStateSnapshot.WarSnapshot warSnapshot : wars) {
										seenWarIds.add(warSnapshot.uniqueId);
										WarManager.War war = null;
										for (WarManager.War candidate : (ArrayList<WarManager.War>) warWorld.wars) {
											if (candidate.uniqueId==warSnapshot.uniqueId) {
												war = candidate;
												break;
											}
										}
										if (war==null) {
											// Fall back to matching by sides
											for (WarManager.War candidate : (ArrayList<WarManager.War>) warWorld.wars) {
												int attackerKey = candidate.from.id;
												if (attackerKey==warSnapshot.attackerColorKey&&candidate.to.id==warSnapshot.defenderColorKey
														||attackerKey==warSnapshot.defenderColorKey&&candidate.to.id==warSnapshot.attackerColorKey) {
													candidate.uniqueId = warSnapshot.uniqueId;
													war = candidate;
													break;
												}
											}
										}

										if (war!=null) {
											int attackerKey = war.from.id;
											// When the matched war's sides differ from the host's,
											// it is re-indexed under the host's attacker and
											// defender and its fronts are cleared; if either
											// template is missing, the old index entry is removed
											// and not replaced.
											if (attackerKey!=warSnapshot.attackerColorKey||war.to.id!=warSnapshot.defenderColorKey) {
												warWorld.warIndex.remove(WarManager.packCoords(attackerKey, war.to.id));
												CountryTemplate attacker = (CountryTemplate) warWorld.countries.get(warSnapshot.attackerColorKey);
												CountryTemplate defender = (CountryTemplate) warWorld.countries.get(warSnapshot.defenderColorKey);
												if (attacker!=null&&defender!=null) {
													war.from = attacker;
													war.to = defender;
													warWorld.warIndex.put(WarManager.packCoords(warSnapshot.attackerColorKey, warSnapshot.defenderColorKey), war);
													ArrayList battleFronts = war.events;
													if (battleFronts!=null) {
														battleFronts.clear();
													}
													ScenarioHost.log.log("WarManager", "[CLIENT] War sides changed: "+attacker.key+" vs "+defender.key
															+" \u2014 battleFronts cleared");
												}
											}
											// Copies the host's state into the war; a null
											// ceasefire status is stored as an empty string.
											war.speed = warSnapshot.progress;
											war.enabled = warSnapshot.finished;
											war.hovered = warSnapshot.attackerWon;
											boolean wasCeasefire = war.ceasefireActive;
											boolean ceasefire = war.ceasefireActive = warSnapshot.ceasefireActive;
											war.ceasefireTimer = warSnapshot.ceasefireTimer;
											String ceasefireStatus = warSnapshot.ceasefireStatus;
											if (ceasefireStatus==null) {
												ceasefireStatus = "";
											}
											war.ceasefireStatus = ceasefireStatus;
											war.ceasefireFadeTimer = warSnapshot.ceasefireFadeTimer;
											war.selected = warSnapshot.isRebellion;
											war.selectedIndex = warSnapshot.rebelColorKey;
											war.targetIndex = warSnapshot.parentColorKey;
											war.tag = warSnapshot.originalParentName;
											war.attackerCasualties = warSnapshot.attackerCasualties;
											war.defenderCasualties = warSnapshot.defenderCasualties;
											war.attackerEquipLoss = warSnapshot.attackerEquipLoss;
											war.defenderEquipLoss = warSnapshot.defenderEquipLoss;
											// stopFighting runs only on the change into ceasefire,
											// not on every snapshot while it lasts.
											if (ceasefire&&!wasCeasefire) {
												warWorld.stopFighting(war.from.id, war.to.id);
											}
											boolean peaceOffered = warSnapshot.peaceOffered;
											// A new peace offer opens the conference only when the
											// war involves warWorld.selected; a withdrawn offer
											// removes the war from the conferences in every case.
											if (peaceOffered&&!war.peaceOffered) {
												war.peaceOffered = true;
												int playerColorKey = warWorld.selected;
												if (war.from.id==playerColorKey||war.to.id==playerColorKey) {
													if (!warWorld.peaceConferences.contains(war)) {
														warWorld.peaceConferences.add(war);
													}
													ScenarioHost.log.log("WarManager", "[CLIENT] Triggered Peace Conference UI from snapshot: "
															+war.from.key+" vs "+war.to.key);
												}
											} else if (!peaceOffered) {
												war.peaceOffered = false;
												warWorld.peaceConferences.remove(war);
											}
										} else if (!warSnapshot.finished) {
											CountryTemplate attacker = (CountryTemplate) warWorld.countries.get(warSnapshot.attackerColorKey);
											CountryTemplate defender = (CountryTemplate) warWorld.countries.get(warSnapshot.defenderColorKey);
											if (attacker!=null&&defender!=null) {
												WarManager.War newWar = new WarManager.War(attacker, defender);
												newWar.uniqueId = warSnapshot.uniqueId;
												newWar.speed = warSnapshot.progress;
												newWar.enabled = warSnapshot.finished;
												newWar.hovered = warSnapshot.attackerWon;
												newWar.ceasefireActive = warSnapshot.ceasefireActive;
												newWar.peaceOffered = warSnapshot.peaceOffered;
												newWar.ceasefireTimer = warSnapshot.ceasefireTimer;
												String ceasefireStatus = warSnapshot.ceasefireStatus;
												if (ceasefireStatus==null) {
													ceasefireStatus = "";
												}
												newWar.ceasefireStatus = ceasefireStatus;
												newWar.ceasefireFadeTimer = warSnapshot.ceasefireFadeTimer;
												newWar.selected = warSnapshot.isRebellion;
												newWar.selectedIndex = warSnapshot.rebelColorKey;
												newWar.targetIndex = warSnapshot.parentColorKey;
												newWar.tag = warSnapshot.originalParentName;
												newWar.attackerCasualties = warSnapshot.attackerCasualties;
												newWar.defenderCasualties = warSnapshot.defenderCasualties;
												newWar.attackerEquipLoss = warSnapshot.attackerEquipLoss;
												newWar.defenderEquipLoss = warSnapshot.defenderEquipLoss;
												warWorld.wars.add(newWar);
												warWorld.warIndex.put(WarManager.packCoords(warSnapshot.attackerColorKey, warSnapshot.defenderColorKey), newWar);
												// A war that arrives already in ceasefire stops
												// fighting immediately, matching the transition
												// handling for known wars.
												if (newWar.ceasefireActive) {
													warWorld.stopFighting(warSnapshot.attackerColorKey, warSnapshot.defenderColorKey);
												}
												warWorld.markAtWar(attacker.id);
												warWorld.markAtWar(defender.id);
												if (newWar.peaceOffered) {
													int playerColorKey = warWorld.selected;
													if (newWar.from.id==playerColorKey||newWar.to.id==playerColorKey) {
														if (!warWorld.peaceConferences.contains(newWar)) {
															warWorld.peaceConferences.add(newWar);
														}
														ScenarioHost.log.log("WarManager", "[CLIENT] Triggered Peace Conference UI from new synced war");
													}
												}
												// The overlay is flooded over both sides' current
												// pixel sets before battle fronts are built for the
												// pair.
												FloodFill overlay = warWorld.cells;
												if (overlay!=null) {
													HashMap pixelsByOwner = warWorld.pixelsByOwner;
													overlay.floodAll((Set) pixelsByOwner.get(warSnapshot.attackerColorKey),
															(Set) pixelsByOwner.get(warSnapshot.defenderColorKey), warWorld.renderContext);
												}
												warWorld.buildBattleFronts(newWar, warSnapshot.attackerColorKey, warSnapshot.defenderColorKey);
												ScenarioHost.log.log("WarManager", "Synced new war from host: "+attacker.key+" vs "+defender.key+" ("
														+newWar.events.size()+" fronts)");
											}
										}
									}

									// Remove wars the host no longer reports
									Iterator iterator = warWorld.wars.iterator();
									while (iterator.hasNext()) {
										WarManager.War war = (WarManager.War) iterator.next();
										// New wars had their ids added to seenWarIds, so they
										// survive; any local war whose id the host omitted is
										// dropped from the list, index and conferences and its
										// fighting stopped.
										if (!seenWarIds.contains(war.uniqueId)) {
											iterator.remove();
											warWorld.warIndex.remove(WarManager.packCoords(war.from.id, war.to.id));
											warWorld.peaceConferences.remove(war);
											warWorld.stopFighting(war.from.id, war.to.id);
											ScenarioHost.log.log("WarManager", "[CLIENT] Cleaned up dead war from host sync: "
													+war.from.key+" vs "+war.to.key);
										}
									}
								}

								WarManager waveWorld = manager.world;
								ArrayList<WorldStateSnapshot.WaveSnapshot> activeWaves = snapshot.activeWaves;
								if (activeWaves!=null) {
									HashSet matchedWaves = new HashSet<>();
									// Waves match on centre and on width and height holding the
									// owner and enemy colours; matchedWaves stops one local wave
									// from matching two host waves. Matched waves take the host's
									// radius and age, unmatched host waves are created, and
									// retainAll then drops local waves the host did not send.
									for (WorldStateSnapshot.WaveSnapshot waveSnapshot : activeWaves) {
										CombatModifier wave = null;
										for (CombatModifier candidate : (ArrayList<CombatModifier>) waveWorld.waves) {
											if (!matchedWaves.contains(candidate)&&candidate.startX==waveSnapshot.centerX
													&&candidate.startY==waveSnapshot.centerY&&candidate.width==waveSnapshot.ownerColor
													&&candidate.height==waveSnapshot.enemyColor) {
												wave = candidate;
												break;
											}
										}
										if (wave!=null) {
											wave.radius = waveSnapshot.radius;
											wave.time = waveSnapshot.age;
											matchedWaves.add(wave);
											continue;
										}
										CombatModifier newWave = new CombatModifier(waveSnapshot.centerX, waveSnapshot.centerY,
												waveSnapshot.ownerColor, waveSnapshot.enemyColor, waveSnapshot.maxRadius,
												waveSnapshot.strength, waveSnapshot.maxAge);
										newWave.radius = waveSnapshot.radius;
										newWave.time = waveSnapshot.age;
										newWave.isNaval = waveSnapshot.isNaval;
										waveWorld.waves.add(newWave);
										matchedWaves.add(newWave);
									}
									waveWorld.waves.retainAll(matchedWaves);
								}

								// Ships, fortifications, silos and air defences are rebuilt from
								// scratch when their list is present; a null list leaves the local
								// collection untouched, an empty one clears it.
								if (snapshot.ships!=null) {
									manager.world.effects.clear();
									for (WorldStateSnapshot.ShipSnapshot shipSnapshot : snapshot.ships) {
										PathAgent ship = new PathAgent(shipSnapshot.id, shipSnapshot.ownerColorKey,
												shipSnapshot.targetColorKey, shipSnapshot.x, shipSnapshot.y,
												shipSnapshot.graceTimer);
										manager.world.effects.add(ship);
									}
								}

								if (snapshot.fortifications!=null) {
									manager.world.armies.clear();
									for (WorldStateSnapshot.FortificationSnapshot fortSnapshot : snapshot.fortifications) {
										WarManager.ClickMarker fortification = new WarManager.ClickMarker(fortSnapshot.x, fortSnapshot.y,
												fortSnapshot.ownerColorKey, fortSnapshot.clicks);
										fortification.demolishTimer = fortSnapshot.demolishTimer;
										fortification.planned = fortSnapshot.planned;
										fortification.plannedClicks = fortSnapshot.plannedClicks;
										fortification.building = fortSnapshot.building;
										fortification.buildTimer = fortSnapshot.buildTimer;
										manager.world.armies.add(fortification);
									}
								}

								if (snapshot.missileSilos!=null) {
									manager.world.clickMarkersFallback.clear();
									for (WorldStateSnapshot.SiloSnapshot siloSnapshot : snapshot.missileSilos) {
										WarManager.Launcher silo = new WarManager.Launcher(siloSnapshot.x, siloSnapshot.y,
												siloSnapshot.ownerColorKey, siloSnapshot.clicks);
										silo.demolishTimer = siloSnapshot.demolishTimer;
										silo.reloadTimer = siloSnapshot.reloadTimer;
										silo.launchesUsed = siloSnapshot.launchesUsed;
										manager.world.clickMarkersFallback.add(silo);
									}
								}

								if (snapshot.airDefenses!=null) {
									manager.world.bases.clear();
									for (WorldStateSnapshot.AirDefenseSnapshot defenseSnapshot : snapshot.airDefenses) {
										WarManager.Cannon airDefense = new WarManager.Cannon(defenseSnapshot.x, defenseSnapshot.y,
												defenseSnapshot.ownerColorKey, defenseSnapshot.clicks);
										airDefense.demolishTimer = defenseSnapshot.demolishTimer;
										airDefense.reloadTimer = defenseSnapshot.reloadTimer;
										manager.world.bases.add(airDefense);
									}
								}

								// Diffs human colours: with local {3,5} and host [5,7], 7 is
								// registered and 3 removed, while 5 is left alone.
								if (snapshot.humanPlayerColors!=null) {
									HashSet previousColors = new HashSet<>(manager.world.humanColors);
									for (Integer color : snapshot.humanPlayerColors) {
										int colorKey = color;
										if (!previousColors.contains(color)) {
											manager.world.registerHumanColor(colorKey);
										}
										previousColors.remove(color);
									}
									for (Integer color : (HashSet<Integer>) previousColors) {
										int colorKey = color;
										manager.world.removeHumanColor(colorKey);
									}
								}
							}

							// The Country object may have been replaced by the steps above, so the
							// player's reference is re-read by tag.
							String playerCountryName = manager.playerCountryTag;
							if (playerCountryName!=null) {
								Country current = countries.get(playerCountryName);
								if (current!=null&&current!=manager.playerCountry) {
									ScenarioHost.log.log("GameManager", "applyWorldSnapshot: refreshed playerCountry reference for "+manager.playerCountryTag);
									manager.playerCountry = current;
								}
							}
							// Player levels are synced last, once all country data is current.
							if (manager.playerCountryTag!=null&&manager.playerCountry!=null) {
								manager.syncLevels(manager.playerCountry);
							}
						}
					}
				}
			}
		} else if (gameStarted&&isHost) {
			// A host simulates locally, so any ticks that reached the queue are dropped rather
			// than left to accumulate.
			synchronized (pendingTicks) {
				pendingTicks.clear();
			}
		}
	}

	/**
	 * Always stores the settings; only a host sends them, to the Steam server directly or through
	 * its LAN loopback client.
	 */
	public void updateGameSettings(GameSettings settings) {
		this.latestGameSettings = settings;
		if (isHost) {
			if (transportMode==TransportMode.STEAM&&steamServer!=null) {
				steamServer.handleHostSettingsUpdate(settings);
			} else if (client!=null) {
				client.sendGameSettings(settings);
			}
		}
	}

	public enum TransportMode {
		LAN, STEAM
	}

	/**
	 * UI-side callbacks; each is invoked only while a listener is set, and shutdown clears it.
	 */
	public interface MultiplayerListener {
		void onConnected(int playerId);
		void onCountrySelectRejected(int countryId, String byPlayer);
		void onDisconnected();
		void onGameStarting(String scenarioPath, long seed, List<PlayerInfo> players);
		void onHostDisconnectedDuringGame();
		void onLobbyUpdated(LobbyState lobbyState);
		void onPlayerDisconnected(String player);
	}

	/**
	 * Keeps only the action list; update applies ticks in the order they were queued.
	 */
	public static class PendingTick {
		List<InputAction> actions;

		public PendingTick(int tick, List<InputAction> actions) {
			this.actions = actions;
		}
	}
}
