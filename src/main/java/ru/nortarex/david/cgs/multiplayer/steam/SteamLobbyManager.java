/*
 * Wraps Steam matchmaking for hosting, joining and browsing lobbies and for lobby metadata, and
 * turns the library's matchmaking callbacks into calls on one LobbyListener. createLobby,
 * joinLobby and requestLobbyList only start requests; their results arrive later through
 * onLobbyCreated, onLobbyEnter and onLobbyMatchList. myLobbyId and hostSteamId are set by those
 * callbacks and cleared by leaveLobby, so the metadata setters and the invite overlay do nothing
 * until a lobby has been created or entered. Lobby details travel as string key/value pairs under
 * the META_ keys: setLobbyMetadata writes them and the list callback parses them back.
 */
package ru.nortarex.david.cgs.multiplayer.steam;

import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamFriendsCallback;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamMatchmaking;
import com.codedisaster.steamworks.SteamMatchmakingCallback;
import com.codedisaster.steamworks.SteamResult;

import java.util.ArrayList;
import java.util.List;

public class SteamLobbyManager {

	/**
	 * Receives lobby outcomes; every call to it is guarded, so a null listener simply drops the
	 * events.
	 */
	public interface LobbyListener {
		void onLobbyCreated(SteamID lobbyId, boolean success);
		void onLobbyJoined(SteamID lobbyId, SteamID hostSteamId);
		void onLobbyJoinFailed(String reason);
		void onLobbyMemberJoined(SteamID memberId);
		void onLobbyMemberLeft(SteamID memberId);
		void onLobbyList(List<SteamLobbyInfo> lobbies);
	}

	/**
	 * One browsed lobby, filled from that lobby's string metadata when a lobby list arrives.
	 */
	public static class SteamLobbyInfo {
		public SteamID lobbyId;
		public String hostName;
		public String scenario;
		public int playerCount;
		public int maxPlayers;
	}

	/**
	 * The host writes values under these keys and browsing clients read them, so both sides must
	 * use the same strings; META_GAME_VERSION is neither written nor read in this class.
	 */
	public static final String META_HOST_NAME = "hostName";
	public static final String META_SCENARIO = "scenario";
	public static final String META_PLAYERS = "players";
	public static final String META_MAX_PLAYERS = "maxPlayers";
	public static final String META_GAME_VERSION = "version";

	private LobbyListener listener;
	private SteamMatchmaking matchmaking;
	/**
	 * Set when a lobby is created or entered and cleared by leaveLobby; the methods that change
	 * lobby state return early while it is null.
	 */
	private SteamID myLobbyId;
	/**
	 * Set only in onLobbyEnter; onLobbyCreated does not touch it.
	 */
	private SteamID hostSteamId;

	public SteamLobbyManager(LobbyListener listener) {
		this.listener = listener;

		this.matchmaking = new SteamMatchmaking(new SteamMatchmakingCallback() {

			@Override
			public void onLobbyCreated(SteamResult result, SteamID lobby) {
				// A failed creation still reaches the listener, with success false, but myLobbyId
				// keeps its previous value.
				boolean success = result == SteamResult.OK;
				if (success) {
					myLobbyId = lobby;
				}
				if (listener != null) {
					listener.onLobbyCreated(lobby, success);
				}
			}

			@Override
			public void onLobbyEnter(SteamID lobby, int chatPermissions, boolean blocked, SteamMatchmaking.ChatRoomEnterResponse response) {
				if (response == SteamMatchmaking.ChatRoomEnterResponse.Success) {
					myLobbyId = lobby;
					// The owner is read once, at entry; later ownership changes are not tracked
					// here.
					hostSteamId = matchmaking.getLobbyOwner(lobby);
					if (listener != null) {
						listener.onLobbyJoined(lobby, hostSteamId);
					}
				} else {
					if (listener != null) {
						listener.onLobbyJoinFailed("ChatRoom response: " + response);
					}
				}
			}

			@Override
			public void onLobbyChatUpdate(SteamID lobby, SteamID changedUser, SteamID makingChange, SteamMatchmaking.ChatMemberStateChange stateChange) {
				// Entered maps to a join, and Left, Disconnected, Kicked and Banned all map to a
				// leave; any other state change is ignored.
				if (stateChange == SteamMatchmaking.ChatMemberStateChange.Entered) {
					if (listener != null) {
						listener.onLobbyMemberJoined(changedUser);
					}
				} else if (stateChange == SteamMatchmaking.ChatMemberStateChange.Left
						|| stateChange == SteamMatchmaking.ChatMemberStateChange.Disconnected
						|| stateChange == SteamMatchmaking.ChatMemberStateChange.Kicked
						|| stateChange == SteamMatchmaking.ChatMemberStateChange.Banned) {
					if (listener != null) {
						listener.onLobbyMemberLeft(changedUser);
					}
				}
			}

			@Override
			public void onLobbyMatchList(int lobbiesMatching) {
				List<SteamLobbyInfo> lobbies = new ArrayList<>();
				// Matched lobbies are read by index from 0 to lobbiesMatching-1; a result of zero
				// still calls onLobbyList, with an empty list.
				for (int i = 0; i < lobbiesMatching; i++) {
					SteamID lobbyId = matchmaking.getLobbyByIndex(i);
					SteamLobbyInfo info = new SteamLobbyInfo();
					info.lobbyId = lobbyId;
					info.hostName = matchmaking.getLobbyData(lobbyId, META_HOST_NAME);
					info.scenario = matchmaking.getLobbyData(lobbyId, META_SCENARIO);

					String playersStr = matchmaking.getLobbyData(lobbyId, META_PLAYERS);
					// Missing or non-numeric metadata falls back to 0 players, because parseInt
					// throws NumberFormatException on null or "". For example, "3" gives 3 and
					// "abc" gives 0.
					try {
						info.playerCount = Integer.parseInt(playersStr);
					} catch (NumberFormatException e) {
						info.playerCount = 0;
					}

					String maxStr = matchmaking.getLobbyData(lobbyId, META_MAX_PLAYERS);
					// An unparsable maximum likewise falls back to 8.
					try {
						info.maxPlayers = Integer.parseInt(maxStr);
					} catch (NumberFormatException e) {
						info.maxPlayers = 8;
					}

					lobbies.add(info);
				}
				if (listener != null) {
					listener.onLobbyList(lobbies);
				}
			}

			@Override
			public void onLobbyInvite(SteamID inviter, SteamID lobby, long gameId) {
				// Auto-join when invited via friend invite
				joinLobby(lobby);
			}

			// Unused callbacks
			@Override
			public void onLobbyDataUpdate(SteamID lobby, SteamID member, boolean success) {}
			@Override
			public void onLobbyChatMessage(SteamID lobby, SteamID user, SteamMatchmaking.ChatEntryType entryType, int chatID) {}
			@Override
			public void onLobbyGameCreated(SteamID lobby, SteamID gameserverSteamID, int ip, short port) {}
			@Override
			public void onLobbyKicked(SteamID lobby, SteamID admin, boolean kickedDueToDisconnect) {}
			@Override
			public void onFavoritesListChanged(int ip, int queryPort, int connPort, int appId, int flags, boolean add, int accountId) {}
			@Override
			public void onFavoritesListAccountsUpdated(SteamResult result) {}
		});
	}

	public void createLobby(int maxPlayers) {
		// Always creates a public lobby; the outcome comes back through onLobbyCreated.
		matchmaking.createLobby(SteamMatchmaking.LobbyType.Public, maxPlayers);
	}

	/**
	 * Leaves first because leaveLobby still needs matchmaking; once matchmaking is nulled, the
	 * manager must not be used again.
	 */
	public void dispose() {
		leaveLobby();
		if (matchmaking != null) {
			matchmaking.dispose();
			matchmaking = null;
		}
	}

	public SteamID getHostSteamId() {
		return hostSteamId;
	}

	public SteamID getMyLobbyId() {
		return myLobbyId;
	}

	public void joinLobby(SteamID lobbyId) {
		// Leaving first keeps at most one lobby tracked; the new myLobbyId is set only when
		// onLobbyEnter reports success.
		leaveLobby();
		matchmaking.joinLobby(lobbyId);
	}

	public void leaveLobby() {
		// Clears both IDs so later metadata calls and the getters see no lobby.
		if (myLobbyId != null) {
			matchmaking.leaveLobby(myLobbyId);
			myLobbyId = null;
			hostSteamId = null;
		}
	}

	/** Open Steam Overlay invite dialog for friends to join this lobby */
	public void openInviteOverlay() {
		// Without a lobby there is nothing to invite to.
		if (myLobbyId == null) return;
		try {
			// A temporary SteamFriends with no-op callbacks is built only to open the dialog and
			// is disposed right after; any failure is logged, not thrown.
			SteamFriends friends = new SteamFriends(new SteamFriendsCallback() {
				@Override public void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change) {}
				@Override public void onGameOverlayActivated(boolean active) {}
				@Override public void onGameLobbyJoinRequested(SteamID lobbyId, SteamID friendId) {}
				@Override public void onAvatarImageLoaded(SteamID steamID, int image, int width, int height) {}
				@Override public void onFriendRichPresenceUpdate(SteamID friendID, int appID) {}
				@Override public void onGameRichPresenceJoinRequested(SteamID friendID, String connect) {}
				@Override public void onGameServerChangeRequested(String server, String password) {}
				@Override public void onSetPersonaNameResponse(boolean success, boolean success2, SteamResult result) {}
			});
			friends.activateGameOverlayInviteDialog(myLobbyId);
			friends.dispose();
		} catch (Exception e) {
			System.err.println("[SteamLobby] openInviteOverlay failed: " + e.getMessage());
		}
	}

	public void requestLobbyList() {
		matchmaking.requestLobbyList();
	}

	/**
	 * Counts are stored as decimal strings, which is the form onLobbyMatchList parses back.
	 */
	public void setLobbyMetadata(String hostName, String scenario, int playerCount, int maxPlayers) {
		if (myLobbyId == null) return;
		matchmaking.setLobbyData(myLobbyId, META_HOST_NAME, hostName);
		matchmaking.setLobbyData(myLobbyId, META_SCENARIO, scenario);
		matchmaking.setLobbyData(myLobbyId, META_PLAYERS, String.valueOf(playerCount));
		matchmaking.setLobbyData(myLobbyId, META_MAX_PLAYERS, String.valueOf(maxPlayers));
	}

	public void updatePlayerCount(int count) {
		if (myLobbyId == null) return;
		// Rewrites only the players key and leaves the other metadata as it was set earlier.
		matchmaking.setLobbyData(myLobbyId, META_PLAYERS, String.valueOf(count));
	}
}
