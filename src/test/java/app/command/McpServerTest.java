/*
 * Each test starts a GameHost, enters a game and sets the game speed to zero, then sends raw HTTP
 * requests through post and request and asserts on the whole reply text, status line and headers
 * included. request does the socket work on the single client thread while the test thread keeps
 * calling host.frame(), so a reply produced on the frame thread can be written. The wait ends when
 * the reply arrives or after ten seconds.
 */
package app.command;

import app.war.GameScreen;
import app.war.InGameTest;
import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The JSON-RPC control server that the game starts, driven over HTTP on 127.0.0.1:8123/mcp
 * as an MCP client does. Tool calls that change the game run on the game's frame thread, so the
 * test keeps stepping frames while a request waits.
 */
@RunWith(RobolectricTestRunner.class)
public class McpServerTest {
    /**
     * One worker thread, so requests go out one at a time and the test thread stays free to step
     * frames.
     */
    private final ExecutorService client = Executors.newSingleThreadExecutor();

    @Test
    public void toolCallsReadAndChangeTheRunningGame() throws Exception {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        // The gold checks compare exact values, so nothing but the tool call should move the
        // balance while frames run.
        GameManager.getInstance().gameSpeed = 0;
        String name = player.getName();

        // The reply is read as raw text, so a single string carries both the status line and the
        // Mcp-Session-Id header.
        String init = post(host, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}");
        assertTrue(init, init.startsWith("HTTP/1.1 200") && init.contains("Mcp-Session-Id: "));
        assertTrue(init, init.contains("\"protocolVersion\""));

        String tools = post(host, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}");
        assertTrue(tools, tools.contains("\"name\":\"add_money\"") && tools.contains("\"name\":\"set_player_country\""));

        // Read before the call: with 1000 gold here, the balance after the call must be exactly
        // 6000.
        long gold = player.gold;
        String added = post(host, "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"add_money\","
                + "\"arguments\":{\"countryId\":\"" + name + "\",\"amount\":5000}}}");
        assertTrue(added, added.contains("\"id\":3,\"result\"") && !added.contains("isError"));
        assertEquals(gold + 5000, player.gold);

        // get_world_state is sent as a method of its own, not through tools/call.
        String state = post(host, "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"get_world_state\"}");
        assertTrue(state, state.contains("\"playerCountry\":\"" + name + "\""));
    }

    @Test
    public void badRequestsGetErrorsAndChangeNothing() throws Exception {
        GameHost host = GameHost.start();
        InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        GameManager.getInstance().gameSpeed = 0;
        long gold = player.gold;

        // Sent through request rather than post so that the path can differ; Content-Length 2 is
        // the byte count of "{}".
        String wrongPath = request(host, "POST /other HTTP/1.1\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}");
        assertTrue(wrongPath, wrongPath.startsWith("HTTP/1.1 404"));
        // A body with no method gets status 400 and JSON-RPC code -32600.
        String noMethod = post(host, "{\"jsonrpc\":\"2.0\",\"id\":5}");
        assertTrue(noMethod, noMethod.startsWith("HTTP/1.1 400") && noMethod.contains("-32600"));
        // An unknown tool and an unknown country both come back with "isError":true and a message
        // naming the bad value.
        String unknownTool = post(host, "{\"jsonrpc\":\"2.0\",\"id\":6,\"method\":\"tools/call\",\"params\":{\"name\":\"fly\",\"arguments\":{}}}");
        assertTrue(unknownTool, unknownTool.contains("\"isError\":true") && unknownTool.contains("Unknown tool: fly"));
        String noCountry = post(host, "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"tools/call\",\"params\":{\"name\":\"add_money\","
                + "\"arguments\":{\"countryId\":\"NOWHERE\",\"amount\":5000}}}");
        assertTrue(noCountry, noCountry.contains("\"isError\":true") && noCountry.contains("Country not found: NOWHERE"));
        // Neither failed call may change the player's gold.
        assertEquals(gold, player.gold);
    }

    private String post(GameHost host, String body) throws Exception {
        // Content-Length counts UTF-8 bytes, not chars: a two-byte letter in a country name adds 2
        // to length but only 1 to body.length().
        int length = body.getBytes(StandardCharsets.UTF_8).length;
        return request(host, "POST /mcp HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n" + body);
    }

    /** Sends one raw HTTP request on another thread and steps frames until the reply is read. */
    private String request(GameHost host, String raw) throws Exception {
        // The cast selects the Callable overload of submit, so the Future holds the reply text.
        Future<String> reply = client.submit((Callable<String>) () -> {
            try (Socket socket = new Socket("127.0.0.1", 8123)) {
                // If the server goes silent, the read fails after ten seconds instead of blocking
                // the worker thread forever.
                socket.setSoTimeout(10_000);
                OutputStream out = socket.getOutputStream();
                out.write(raw.getBytes(StandardCharsets.UTF_8));
                out.flush();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until end of stream, which arrives when the server closes the connection
                // as the Connection: close header asks.
                for (int n; (n = in.read(buffer)) != -1; ) all.write(buffer, 0, n);
                return all.toString(StandardCharsets.UTF_8.name());
            }
        });
        // The deadline is ten seconds in nanoseconds; each host.frame() lets the game run work
        // that a waiting tool call needs.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!reply.isDone() && System.nanoTime() < end) host.frame();
        // If the worker failed, get rethrows that failure wrapped in an ExecutionException; if the
        // deadline passed first, get blocks until the socket timeout ends the worker.
        return reply.get();
    }
}
