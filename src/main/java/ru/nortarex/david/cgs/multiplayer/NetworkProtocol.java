/*
 * Defines the KryoNet wire protocol for multiplayer: two port constants, a buffer size, and the
 * public message classes exchanged while joining, in the lobby, when the game starts and during
 * play. createAndRegisterKryo and register both pass through registerToKryo, so a standalone Kryo
 * instance and a KryoNet endpoint end up with the same class registrations. Kryo numbers classes
 * in the order they are registered, so every peer must run this same registration list. Each
 * message is a plain bag of public fields with a public no-arg constructor, which is what Kryo's
 * default field serializer needs to rebuild it on the receiving side.
 */
package ru.nortarex.david.cgs.multiplayer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.actions.AllianceRulesAction;
import ru.nortarex.david.cgs.game.actions.AllyAction;
import ru.nortarex.david.cgs.game.actions.BuyAutoclickerAction;
import ru.nortarex.david.cgs.game.actions.ClickAttackAction;
import ru.nortarex.david.cgs.game.actions.ClickBuildAirDefenseAction;
import ru.nortarex.david.cgs.game.actions.ClickBuildSiloAction;
import ru.nortarex.david.cgs.game.actions.ClickDiplomacyAction;
import ru.nortarex.david.cgs.game.actions.ClickFortifyAction;
import ru.nortarex.david.cgs.game.actions.DeclareWarAction;
import ru.nortarex.david.cgs.game.actions.DiplomacyAction;
import ru.nortarex.david.cgs.game.actions.FinanceAction;
import ru.nortarex.david.cgs.game.actions.FormNationAction;
import ru.nortarex.david.cgs.game.actions.GovernmentAction;
import ru.nortarex.david.cgs.game.actions.InternalPoliticsAction;
import ru.nortarex.david.cgs.game.actions.KickAllyAction;
import ru.nortarex.david.cgs.game.actions.LaunchLaserAction;
import ru.nortarex.david.cgs.game.actions.LaunchNukeAction;
import ru.nortarex.david.cgs.game.actions.ManualClickAction;
import ru.nortarex.david.cgs.game.actions.NavalInvasionAction;
import ru.nortarex.david.cgs.game.actions.PeaceAction;
import ru.nortarex.david.cgs.game.actions.ProxyWarAction;
import ru.nortarex.david.cgs.game.actions.PuppetAction;
import ru.nortarex.david.cgs.game.actions.RequestPeaceAction;
import ru.nortarex.david.cgs.game.actions.ResearchTechAction;
import ru.nortarex.david.cgs.game.actions.SelectCountryAction;
import ru.nortarex.david.cgs.game.actions.SendGiftAction;
import ru.nortarex.david.cgs.game.actions.SendGoldAction;
import ru.nortarex.david.cgs.game.actions.ToggleProductionPauseAction;
import ru.nortarex.david.cgs.game.actions.TributeAction;
import ru.nortarex.david.cgs.game.actions.UltimatumAction;
import ru.nortarex.david.cgs.game.actions.UpgradeBuildingAction;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

public class NetworkProtocol {

    /**
     * The TCP and UDP port numbers live here as public constants so the hosting and joining code
     * can read them from one place.
     */
    public static final int TCP_PORT = 54555;
    public static final int UDP_PORT = 54777;
    /**
     * Evaluates to 4,194,304 (4 MiB).
     */
    public static final int BUFFER_SIZE = 4 * 1024 * 1024;

    /**
     * Builds a Kryo instance that is not tied to a network endpoint, using the same registration
     * table as register(EndPoint), so data it writes matches what a connected peer can read.
     */
    public static Kryo createAndRegisterKryo() {
        Kryo kryo = new Kryo();
        // With registration required, Kryo throws when it meets an unregistered class instead of
        // writing its full class name, so every type that can travel must appear in
        // registerToKryo.
        kryo.setRegistrationRequired(true);
        registerToKryo(kryo);
        return kryo;
    }

    /**
     * Must be called on both server and client before any message is sent, because Kryo's class
     * IDs come from the order of the calls in registerToKryo.
     */
    public static void register(EndPoint endPoint) {
        registerToKryo(endPoint.getKryo());
    }

    /**
     * Kryo gives each class registered without an explicit ID the next free number, so inserting,
     * removing or reordering a line changes the IDs of every class after it; both ends must run
     * identical code.
     */
    private static void registerToKryo(Kryo kryo) {
        // Collection fields are sent as their concrete runtime class, so ArrayList and HashMap are
        // registered rather than List or Map.
        kryo.register(ArrayList.class);
        kryo.register(String.class);
        kryo.register(int[].class);
        kryo.register(HashMap.class);

        kryo.register(JoinRequest.class);
        kryo.register(JoinResponse.class);
        kryo.register(LobbyState.class);
        kryo.register(PlayerInfo.class);
        kryo.register(CountrySelectRequest.class);
        kryo.register(PlayerReady.class);
        kryo.register(GameStartMessage.class);

        // Registration is per concrete class, so the nested snapshot classes below each need their
        // own line; registering WorldStateSnapshot alone does not cover them.
        kryo.register(InputMessage.class);
        kryo.register(TickMessage.class);

        kryo.register(WorldStateSyncMessage.class);
        kryo.register(WorldStateSnapshot.class);
        kryo.register(WorldStateSnapshot.CountrySnapshot.class);
        kryo.register(WorldStateSnapshot.WarSnapshot.class);
        kryo.register(WorldStateSnapshot.WaveSnapshot.class);
        kryo.register(WorldStateSnapshot.ShipSnapshot.class);
        kryo.register(WorldStateSnapshot.TerritoryDelta.class);
        kryo.register(WorldStateSnapshot.FortificationSnapshot.class);
        kryo.register(WorldStateSnapshot.SiloSnapshot.class);
        kryo.register(WorldStateSnapshot.AirDefenseSnapshot.class);

        kryo.register(PlayerDisconnected.class);

        kryo.register(PingRequest.class);
        kryo.register(PingResponse.class);

        kryo.register(DiscoveryResponse.class);

        kryo.register(GameSettings.class);
        kryo.register(GameSettingsUpdate.class);
        kryo.register(CountrySelectRejected.class);

        kryo.register(WorldStateSnapshot.NewCountryInfo.class);

        // Lists of InputAction hold subclasses, and Kryo writes each element's own class ID, so
        // each concrete action class must be registered; a new action class needs its own line
        // here or sending it will throw.
        kryo.register(InputAction.class);
        kryo.register(ClickAttackAction.class);
        kryo.register(ClickFortifyAction.class);
        kryo.register(ClickBuildSiloAction.class);
        kryo.register(ClickBuildAirDefenseAction.class);
        kryo.register(NavalInvasionAction.class);
        kryo.register(DeclareWarAction.class);
        kryo.register(DiplomacyAction.class);
        // Nested types of action classes are separate classes to Kryo and are registered on their
        // own lines.
        kryo.register(DiplomacyAction.DiplomacyType.class);
        kryo.register(PeaceAction.class);
        kryo.register(PuppetAction.class);
        kryo.register(TributeAction.class);
        kryo.register(UpgradeBuildingAction.class);
        kryo.register(CGSUpgradesMenu.UpgradeType.class);
        kryo.register(ManualClickAction.class);
        kryo.register(ClickDiplomacyAction.class);
        kryo.register(SendGoldAction.class);
        kryo.register(SendGiftAction.class);
        kryo.register(AllyAction.class);
        kryo.register(ProxyWarAction.class);
        kryo.register(UltimatumAction.class);
        kryo.register(KickAllyAction.class);
        kryo.register(AllianceRulesAction.class);
        kryo.register(FinanceAction.class);
        kryo.register(InternalPoliticsAction.class);
        kryo.register(GovernmentAction.class);
        kryo.register(GovernmentAction.ActionType.class);
        kryo.register(SelectCountryAction.class);
        kryo.register(FormNationAction.class);
        kryo.register(ResearchTechAction.class);
        kryo.register(LaunchNukeAction.class);
        kryo.register(LaunchLaserAction.class);
        kryo.register(RequestPeaceAction.class);
        kryo.register(ToggleProductionPauseAction.class);
        kryo.register(BuyAutoclickerAction.class);
    }

    /**
     * graphicsQuality starts at -1, so a request whose sender never sets it still carries -1.
     */
    public static class JoinRequest {
        public String playerName;
        public int graphicsQuality = -1;

        public JoinRequest() {
        }
    }

    public static class JoinResponse {
        public int playerId;
        public String scenarioPath;
        public long randomSeed;

        public JoinResponse() {
        }
    }

    /**
     * The constructor gives a new instance an empty player list; on receipt, Kryo's field
     * serializer replaces it with whatever the sender wrote, including null.
     */
    public static class LobbyState {
        public String scenarioPath;
        public ArrayList<PlayerInfo> players;
        public GameSettings gameSettings;
        public boolean gameStarted;

        public LobbyState() {
            players = new ArrayList<>();
        }
    }

    /**
     * selectedColorKey and graphicsQuality default to -1 when a PlayerInfo is built and not filled
     * in.
     */
    public static class PlayerInfo {
        public int playerId;
        public String playerName;
        public String selectedCountryName;
        public int selectedColorKey = -1;
        public boolean ready;
        public boolean isHost;
        public int graphicsQuality = -1;

        public PlayerInfo() {
        }
    }

    /**
     * Carries a color key on its own; CountrySelectRejected below reports a key together with the
     * name in takenByPlayer.
     */
    public static class CountrySelectRequest {
        public int colorKey;

        public CountrySelectRequest() {
        }
    }

    public static class PlayerReady {
        public boolean ready;

        public PlayerReady() {
        }
    }

    /**
     * Bundles the scenario path and random seed, also found in JoinResponse, with the player list
     * and settings in one message.
     */
    public static class GameStartMessage {
        public String scenarioPath;
        public long randomSeed;
        public ArrayList<PlayerInfo> players;
        public GameSettings gameSettings;

        public GameStartMessage() {
            players = new ArrayList<>();
        }
    }

    /**
     * Holds ArrayList directly, so any list assigned here is one of the registered types.
     */
    public static class InputMessage {
        public ArrayList<InputAction> actions;

        public InputMessage() {
            actions = new ArrayList<>();
        }
    }

    public static class TickMessage {
        public int tickNumber;
        /**
         * Declared as List but serialized by its runtime class; assigning a list type other than
         * ArrayList would throw under required registration.
         */
        public List<InputAction> actions;

        public TickMessage() {
            actions = new ArrayList<>();
        }
    }

    public static class WorldStateSyncMessage {
        public WorldStateSnapshot worldState;

        public WorldStateSyncMessage() {
        }
    }

    public static class PlayerDisconnected {
        public int playerId;
        public String playerName;

        public PlayerDisconnected() {
        }
    }

    /**
     * PingRequest and PingResponse have the same single long field.
     */
    public static class PingRequest {
        public long sendTime;

        public PingRequest() {
        }
    }

    public static class PingResponse {
        public long sendTime;

        public PingResponse() {
        }
    }

    /**
     * Plain fields only: hostName, scenarioName, and a current and maximum player count.
     */
    public static class DiscoveryResponse {
        public String hostName;
        public String scenarioName;
        public int playerCount;
        public int maxPlayers;

        public DiscoveryResponse() {
        }
    }

    /**
     * A new GameSettings starts with scenario path "scenarios/1936/", difficulty 2 and speed 1.0f;
     * a received one keeps only the values the sender wrote.
     */
    public static class GameSettings {
        public String scenarioPath = "scenarios/1936/";
        public int difficulty = 2;
        public float gameSpeed = 1.0f;

        public GameSettings() {
        }
    }

    /**
     * Wraps a whole GameSettings object, so a single changed setting is still sent along with all
     * the others.
     */
    public static class GameSettingsUpdate {
        public GameSettings settings;

        public GameSettingsUpdate() {
        }
    }

    public static class CountrySelectRejected {
        public int colorKey;
        public String takenByPlayer;

        public CountrySelectRejected() {
        }
    }
}
