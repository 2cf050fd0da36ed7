// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

import java.util.ArrayList;
import java.util.List;

/**
 * Lobbies: create, list, join, leave, owner and key/value data. Results and changes arrive as
 * callbacks at the next {@link SteamAPI#runCallbacks()}: a call's own result (lobby created, lobby
 * list, a failed join) goes to the object that made the call; lobby enter, member and data changes
 * go to every matchmaking object of each user concerned, as Steam broadcasts them.
 */
public class SteamMatchmaking extends SteamInterface {

    public enum LobbyType {
        Private,
        FriendsOnly,
        Public,
        Invisible
    }

    public enum ChatRoomEnterResponse {
        Success,
        DoesntExist,
        NotAllowed,
        Full,
        Error
    }

    public enum ChatMemberStateChange {
        Entered,
        Left,
        Disconnected,
        Kicked,
        Banned
    }

    public enum ChatEntryType {
        ChatMsg
    }

    final SteamMatchmakingCallback callback;
    /** Lobbies of the last lobby list delivered to this object. */
    private final List<SteamID> lobbyList = new ArrayList<>();

    public SteamMatchmaking(SteamMatchmakingCallback callback) {
        this.callback = callback;
        InProcessSteam.register(this);
    }

    /** Public lobbies with a free place; only they are listed, as a lobby search would find. */
    public SteamAPICall requestLobbyList() {
        final List<SteamID> found = new ArrayList<>();
        synchronized (InProcessSteam.LOCK) {
            for (InProcessSteam.Lobby lobby : InProcessSteam.lobbies.values()) {
                if (lobby.type == LobbyType.Public && lobby.members.size() < lobby.memberLimit) {
                    found.add(new SteamID(lobby.id));
                }
            }
        }
        InProcessSteam.post(this, () -> {
            lobbyList.clear();
            lobbyList.addAll(found);
            callback.onLobbyMatchList(found.size());
        });
        return InProcessSteam.newCall();
    }

    /** An invalid id when the index is outside the last list. */
    public SteamID getLobbyByIndex(int lobby) {
        return lobby >= 0 && lobby < lobbyList.size() ? new SteamID(lobbyList.get(lobby)) : new SteamID();
    }

    public SteamAPICall createLobby(LobbyType lobbyType, int maxMembers) {
        if (maxMembers < 1 || maxMembers > InProcessSteam.MAX_LOBBY_MEMBERS) {
            InProcessSteam.post(this, () -> callback.onLobbyCreated(SteamResult.InvalidParam, new SteamID()));
            return InProcessSteam.newCall();
        }
        final SteamID lobbyId;
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.Lobby lobby = new InProcessSteam.Lobby(InProcessSteam.newLobbyId(), user, lobbyType, maxMembers);
            InProcessSteam.lobbies.put(lobby.id, lobby);
            lobbyId = new SteamID(lobby.id);
        }
        InProcessSteam.post(this, () -> callback.onLobbyCreated(SteamResult.OK, lobbyId));
        // The creator is in the lobby at once.
        postToUser(user, (target) -> target.callback.onLobbyEnter(lobbyId, 0, false, ChatRoomEnterResponse.Success));
        return InProcessSteam.newCall();
    }

    public SteamAPICall joinLobby(SteamID steamIDLobby) {
        final SteamID lobbyId = new SteamID(steamIDLobby);
        ChatRoomEnterResponse refusal = null;
        List<Long> others = new ArrayList<>();
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.Lobby lobby = InProcessSteam.lobbies.get(lobbyId.handle);
            if (lobby == null) {
                refusal = ChatRoomEnterResponse.DoesntExist;
            } else if (!lobby.members.contains(user)) {
                if (lobby.members.size() >= lobby.memberLimit) {
                    refusal = ChatRoomEnterResponse.Full;
                } else {
                    others.addAll(lobby.members);
                    lobby.members.add(user);
                }
            }
        }
        if (refusal != null) {
            final ChatRoomEnterResponse response = refusal;
            InProcessSteam.post(this, () -> callback.onLobbyEnter(lobbyId, 0, false, response));
            return InProcessSteam.newCall();
        }
        postToUser(user, (target) -> target.callback.onLobbyEnter(lobbyId, 0, false, ChatRoomEnterResponse.Success));
        final SteamID joiner = new SteamID(user);
        for (long member : others) {
            postToUser(member, (target) -> target.callback.onLobbyChatUpdate(lobbyId, joiner, joiner,
                    ChatMemberStateChange.Entered));
        }
        return InProcessSteam.newCall();
    }

    /** Leaving passes ownership to the next member; the last one out closes the lobby. */
    public void leaveLobby(SteamID steamIDLobby) {
        final SteamID lobbyId = new SteamID(steamIDLobby);
        List<Long> others = new ArrayList<>();
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.Lobby lobby = InProcessSteam.lobbies.get(lobbyId.handle);
            if (lobby == null || !lobby.members.remove(user)) {
                return;
            }
            if (lobby.members.isEmpty()) {
                InProcessSteam.lobbies.remove(lobby.id);
                return;
            }
            if (lobby.owner == user) {
                lobby.owner = lobby.members.iterator().next();
            }
            others.addAll(lobby.members);
        }
        final SteamID leaver = new SteamID(user);
        for (long member : others) {
            postToUser(member, (target) -> target.callback.onLobbyChatUpdate(lobbyId, leaver, leaver,
                    ChatMemberStateChange.Left));
        }
    }

    /** "" when the lobby or the key is unknown, as Steam answers. */
    public String getLobbyData(SteamID steamIDLobby, String key) {
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.Lobby lobby = InProcessSteam.lobbies.get(steamIDLobby.handle);
            String value = lobby != null ? lobby.data.get(key) : null;
            return value != null ? value : "";
        }
    }

    /** Only the lobby's owner may set data; every member is told of the change. */
    public boolean setLobbyData(SteamID steamIDLobby, String key, String value) {
        final SteamID lobbyId = new SteamID(steamIDLobby);
        List<Long> members;
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.Lobby lobby = InProcessSteam.lobbies.get(lobbyId.handle);
            if (lobby == null || lobby.owner != user || key == null || value == null) {
                return false;
            }
            lobby.data.put(key, value);
            members = new ArrayList<>(lobby.members);
        }
        for (long member : members) {
            postToUser(member, (target) -> target.callback.onLobbyDataUpdate(lobbyId, lobbyId, true));
        }
        return true;
    }

    /** An invalid id when the lobby is unknown. */
    public SteamID getLobbyOwner(SteamID steamIDLobby) {
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.Lobby lobby = InProcessSteam.lobbies.get(steamIDLobby.handle);
            return lobby != null ? new SteamID(lobby.owner) : new SteamID();
        }
    }

    private interface Notice {
        void deliver(SteamMatchmaking target);
    }

    /** Queues a broadcast callback for every matchmaking object of one user. */
    private static void postToUser(long userId, Notice notice) {
        List<SteamMatchmaking> targets;
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.User owner = InProcessSteam.user(userId);
            if (owner == null) {
                return;
            }
            targets = new ArrayList<>(owner.matchmakings);
        }
        for (SteamMatchmaking target : targets) {
            InProcessSteam.post(target, () -> notice.deliver(target));
        }
    }
}
