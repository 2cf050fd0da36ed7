/*
 * Routes touches on the lobby screen. In MENU state, a tap on the name row opens a text dialog. In
 * JOINING state, a tap on one of the first six discovered rooms selects that host and restarts
 * joining. Any touch not handled there goes to the root widget tree. Hit areas are recomputed from
 * the panel position and ScreenMetrics.dp on every touch. Mouse movement marks each visible direct
 * child of the root widget as selected while the pointer is inside it.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import app.war.ScreenMetrics;
import app.util.MathUtil;
import app.widget.Widget;
import game.country.GameSettings;
import game.country.LanguageManager;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

/** Input handler. */
public final class LobbyInputHandler extends com.badlogic.gdx.InputAdapter {
    public final Lobby lobby;

    public LobbyInputHandler(Lobby lobby) {
        this.lobby = lobby;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        // Name button: change name (menu only)
        if (lobby.state == Lobby.State.MENU) {
            // The name row is inset dp(32) on left and right, starts dp(32)+dp(10) below the panel
            // top and is dp(34) tall. All of its edges are inclusive.
            int listX = lobby.panelX + ScreenMetrics.dp(32);
            int listY = lobby.panelY + ScreenMetrics.dp(32) + ScreenMetrics.dp(10);
            int rw = lobby.panelWidth - ScreenMetrics.dp(32) * 2;
            int rh = ScreenMetrics.dp(34);
            if (x >= listX && x <= listX + rw && y >= listY && y <= listY + rh) {
                lobby.textDialog.show(LanguageManager.getString("mp_your_name"),
                        lobby.playerName, "", new TextInputDialog.Callback() {
                            @Override public void onConfirm(String name) {
                                // Null or blank input keeps the old name. Otherwise the trimmed
                                // name is stored on the lobby and saved through GameSettings.
                                if (name != null && !name.trim().isEmpty()) {
                                    lobby.playerName = name.trim();
                                    GameSettings.getInstance().setPlayerName(lobby.playerName);
                                }
                            }
                            @Override public void onCancel() {}
                        });
                return true;
            }
        }

        // Room list selection (joining state)
        if (lobby.state == Lobby.State.JOINING) {
            // Room rows are inset dp(28), start dp(34) below that inset, and are dp(38) tall with
            // dp(4) gaps. MathUtil.rowY gives each row's top from its index.
            int listX = lobby.panelX + ScreenMetrics.dp(28);
            int listY = lobby.panelY + ScreenMetrics.dp(28) + ScreenMetrics.dp(34);
            int rw = lobby.panelWidth - ScreenMetrics.dp(28) * 2;
            int rh = ScreenMetrics.dp(38);
            int rg = ScreenMetrics.dp(4);
            Map<InetAddress, NetworkProtocol.DiscoveryResponse> rooms = lobby.multiplayer.getDiscoveredRooms();
            if (!rooms.isEmpty()) {
                int i = 0;
                Iterator<Map.Entry<InetAddress, NetworkProtocol.DiscoveryResponse>> it = rooms.entrySet().iterator();
                // Only the first six entries in the map's iteration order get hit areas, and row i
                // matches the i-th entry that iteration yields.
                while (it.hasNext() && i < 6) {
                    Map.Entry<InetAddress, NetworkProtocol.DiscoveryResponse> entry = it.next();
                    int ry = MathUtil.rowY(rh, rg, i, listY);
                    if (x >= listX && x <= listX + rw && y >= ry && y <= ry + rh) {
                        lobby.selectedAddress = entry.getKey();
                        lobby.restartJoin();
                        lobby.refresh();
                        return true;
                    }
                    i++;
                }
            }
        }

        // Widget tree fallback
        if (lobby.rootWidget != null && lobby.rootWidget.visible) {
            // A MENU or JOINING tap that misses its rows also falls through to here.
            return lobby.rootWidget.touchDown2(x, y);
        }
        return false;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if (lobby.rootWidget != null && lobby.rootWidget.visible) {
            return lobby.rootWidget.touchUp2(x, y);
        }
        return false;
    }

    @Override
    public boolean mouseMoved(int x, int y) {
        // Only direct children are checked. Right and bottom edges are exclusive here, while the
        // touchDown rectangles include them.
        if (lobby.rootWidget != null && lobby.rootWidget.children != null) {
            for (Widget child : (ArrayList<Widget>) lobby.rootWidget.children) {
                if (child == null || !child.visible) continue;
                child.selected = x >= child.posX && x < child.posX + child.width &&
                        y >= child.posY && y < child.posY + child.height;
            }
        }
        // Always returns false, so the move is never reported as consumed.
        return false;
    }
}
