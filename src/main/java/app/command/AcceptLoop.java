/*
 * Runs a blocking accept loop that serves JSON-RPC requests over HTTP/1.1, which it parses by
 * hand, and passes each accepted socket to the server's executor. Each worker task reads request
 * heads and bodies one after another on a single connection. It answers CORS preflight, rejects
 * paths other than /mcp and methods other than POST, and dispatches POST bodies by their JSON-RPC
 * method to McpHttpServer helpers or GameApi queries. The loop shares the listening socket, the
 * running flag, the executor and the session timestamp map with McpHttpServer, so the executor
 * must exist and running must be true before run starts.
 */
package app.command;

import app.core.ScenarioHost;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class AcceptLoop implements Runnable {
    /**
     * Owner of all shared state. The listening socket is stored back into it so that code holding
     * the server can close it to unblock accept.
     */
    public final McpHttpServer server;

    public AcceptLoop(McpHttpServer httpServer) {
        this.server = httpServer;
    }

    @Override
    public final void run() {
        try {
            // The socket is created unbound so that address reuse can be enabled first; the option
            // only takes effect if it is set before bind.
            this.server.serverSocket = new ServerSocket();
            this.server.serverSocket.setReuseAddress(true);
            // Binds port 8123 on every local interface. A bind failure goes to the outer catch,
            // which logs it, and run returns without ever accepting.
            this.server.serverSocket.bind(new InetSocketAddress(8123));
            ScenarioHost.log.log("MCPServer", "MCP Streamable HTTP server started on http://localhost:8123/mcp");
            // The running flag is checked only between accepts. Stopping therefore needs accept to
            // return, typically because the socket is closed, which makes it throw.
            while (this.server.running) {
                try {
                    // Declared final so the anonymous worker below can capture it. Each connection
                    // gets its own task, so one slow client does not block accepting others.
                    final Socket accepted = this.server.serverSocket.accept();
                    this.server.executor.submit(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                McpHttpServer httpServer = server;
                                java.net.Socket socket = accepted;
                                try {
                                    socket.setTcpNoDelay(true);
                                    // A 30-second read timeout makes an idle or stalled client
                                    // raise SocketTimeoutException, an IOException. The catch
                                    // below absorbs it and the finally block closes the socket.
                                    socket.setSoTimeout(30_000);
                                    BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                                    OutputStream out = socket.getOutputStream();
                                    int reqCount = 0;
                                    // At most 200 requests are served per connection. The loop
                                    // also ends when the server stops or a handler breaks out.
                                    while (httpServer.running && !socket.isClosed() && reqCount < 200) {
                                        reqCount++;
                                        // Read the request head up to the terminating CRLFCRLF
                                        StringBuilder headerBuf = new StringBuilder();
                                        // These hold a sliding window of the last four bytes read;
                                        // the head ends once they are CR LF CR LF. Each byte is
                                        // appended as one char, so the head is read byte for char
                                        // rather than decoded.
                                        int prev1 = -1, prev2 = -1, prev3 = -1, prev4 = -1, b;
                                        while ((b = in.read()) != -1) {
                                            headerBuf.append((char) b);
                                            prev4 = prev3; prev3 = prev2; prev2 = prev1; prev1 = b;
                                            if (prev4 == '\r' && prev3 == '\n' && prev2 == '\r' && prev1 == '\n') break;
                                        }
                                        // End of stream before a complete head ends this
                                        // connection without a response.
                                        if (b == -1) break;
                                        String[] lines = headerBuf.toString().split("\r\n");
                                        String requestLine = lines.length > 0 ? lines[0] : "";
                                        if (requestLine.isEmpty()) break;
                                        String[] reqParts = requestLine.split(" ");
                                        String method = reqParts.length > 0 ? reqParts[0] : "";
                                        String path = reqParts.length > 1 ? reqParts[1] : "";
                                        int contentLength = 0;
                                        String sessionId = null;
                                        boolean keepAlive = true;
                                        for (int i = 1; i < lines.length; i++) {
                                            String hl = lines[i].toLowerCase();
                                            if (hl.startsWith("content-length:")) {
                                                // Offset 15 is the length of "content-length:", so
                                                // the original-case value after the colon is parsed.
                                                // A non-numeric value leaves the length at 0 and no
                                                // body is read.
                                                try { contentLength = Integer.parseInt(lines[i].substring(15).trim()); } catch (NumberFormatException ignored) {}
                                            } else if (hl.startsWith("mcp-session-id:")) {
                                                // Offset 15 likewise skips "mcp-session-id:". The id
                                                // is taken verbatim apart from trimming.
                                                sessionId = lines[i].substring(15).trim();
                                            } else if (hl.startsWith("connection:")) {
                                                // Offset 11 skips "connection:". Any value other
                                                // than a case-insensitive "close" keeps the
                                                // connection open.
                                                keepAlive = !"close".equals(lines[i].substring(11).trim().toLowerCase());
                                            }
                                        }
                                        // The connection stays open only if the client allows it
                                        // and the per-connection limit is not yet reached. For
                                        // example, on the 200th request reqCount is 200, so the
                                        // response says close and the loop ends even if the client
                                        // asked for keep-alive.
                                        boolean sendKeepAlive = keepAlive && reqCount < 200;
                                        if ("OPTIONS".equalsIgnoreCase(method)) {
                                            // Preflight reply with permissive CORS headers.
                                            // Keep-Alive max counts the requests left, e.g. 199
                                            // after the first request.
                                            out.write(("HTTP/1.1 200 OK\r\n"
                                                + "Access-Control-Allow-Origin: *\r\n"
                                                + "Access-Control-Allow-Methods: GET, POST, DELETE, OPTIONS\r\n"
                                                + "Access-Control-Allow-Headers: Content-Type, Accept, Mcp-Session-Id\r\n"
                                                + "Access-Control-Expose-Headers: Mcp-Session-Id\r\n"
                                                + "Connection: " + (sendKeepAlive ? "keep-alive" : "close") + "\r\n"
                                                + (sendKeepAlive ? "Keep-Alive: timeout=30, max=" + (200 - reqCount) + "\r\n" : "")
                                                + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                                            out.flush();
                                            // Breaking leaves the request loop, and the finally
                                            // block closes the socket.
                                            if (!sendKeepAlive) break;
                                            continue;
                                        }
                                        // The path must equal "/mcp" exactly, so a path with a
                                        // query string or a trailing slash gets 404.
                                        if (!"/mcp".equals(path)) {
                                            McpHttpServer.writeHttpResponse(out, 404, null, McpHttpServer.errorResponse(null, "Unknown path. Use /mcp", -32600), sendKeepAlive);
                                            if (!sendKeepAlive) break;
                                            continue;
                                        }
                                        if ("GET".equalsIgnoreCase(method)) {
                                            McpHttpServer.writeHttpResponse(out, 405, sessionId, McpHttpServer.errorResponse(null, "GET not supported. Use POST.", -32600), sendKeepAlive);
                                            if (!sendKeepAlive) break;
                                            continue;
                                        }
                                        if ("DELETE".equalsIgnoreCase(method)) {
                                            // DELETE drops the session's timestamp when a session
                                            // header is present. The reply is always ok, whether
                                            // or not the id was known.
                                            if (sessionId != null) httpServer.sessionLastSeen.remove(sessionId);
                                            McpHttpServer.writeHttpResponse(out, 200, null, "{\"ok\":true}", sendKeepAlive);
                                            if (!sendKeepAlive) break;
                                            continue;
                                        }
                                        if (!"POST".equalsIgnoreCase(method)) {
                                            McpHttpServer.writeHttpResponse(out, 405, null, McpHttpServer.errorResponse(null, "Method not allowed", -32600), sendKeepAlive);
                                            if (!sendKeepAlive) break;
                                            continue;
                                        }
                                        String body = "";
                                        if (contentLength > 0) {
                                            // The body is read only for POST, and only up to
                                            // exactly contentLength bytes in chunks of at most
                                            // 8192. Early end of stream keeps whatever arrived,
                                            // and it is decoded as UTF-8.
                                            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream(Math.min(contentLength, 8192));
                                            byte[] chunk = new byte[8192];
                                            int totalRead = 0;
                                            while (totalRead < contentLength) {
                                                int read = in.read(chunk, 0, Math.min(chunk.length, contentLength - totalRead));
                                                if (read == -1) break;
                                                bodyBytes.write(chunk, 0, read);
                                                totalRead += read;
                                            }
                                            body = new String(bodyBytes.toByteArray(), StandardCharsets.UTF_8);
                                        }
                                        // JSON-RPC processing
                                        String id = McpHttpServer.jsonString(body, "id");
                                        // The id is tried first as a JSON string and then as a
                                        // number. If both lookups return null, the id passed to
                                        // the response builders is null.
                                        if (id == null) id = McpHttpServer.jsonNumber(body, "id");
                                        String rpcMethod = McpHttpServer.jsonString(body, "method");
                                        // A missing or empty method is rejected with -32600,
                                        // JSON-RPC's Invalid Request code, echoing whatever id was
                                        // found.
                                        if (rpcMethod == null || rpcMethod.isEmpty()) {
                                            McpHttpServer.writeHttpResponse(out, 400, sessionId, McpHttpServer.errorResponse(id, "Missing 'method' field", -32600), sendKeepAlive);
                                            if (!sendKeepAlive) break;
                                            continue;
                                        }
                                        // This notification gets its own reply through
                                        // writeAccepted and skips the dispatch and session refresh
                                        // below.
                                        if ("notifications/initialized".equals(rpcMethod)) {
                                            McpHttpServer.writeAccepted(out, sessionId, sendKeepAlive);
                                            if (!sendKeepAlive) break;
                                            continue;
                                        }
                                        String result;
                                        switch (rpcMethod) {
                                            case "initialize":
                                                // Each initialize mints a fresh random session id,
                                                // ignoring any id in the request headers. The new id
                                                // is sent back by the write at the end.
                                                sessionId = UUID.randomUUID().toString();
                                                httpServer.sessionLastSeen.put(sessionId, System.currentTimeMillis());
                                                result = McpHttpServer.resultResponse(id, "{\"protocolVersion\":\"2025-03-26\",\"capabilities\":{\"tools\":{\"listChanged\":false}},\"serverInfo\":{\"name\":\"cgs-game\",\"version\":\"2.1.0\"}}");
                                                break;
                                            case "tools/list":
                                                result = McpHttpServer.resultResponse(id, McpHttpServer.listToolsJson());
                                                break;
                                            case "tools/call":
                                                // The whole raw body goes to handleToolCall, which
                                                // extracts its own arguments, and its output is
                                                // wrapped as a tool result.
                                                result = McpHttpServer.resultResponse(id, McpHttpServer.toolResultJson(httpServer.handleToolCall(body)));
                                                break;
                                            case "ping":
                                                result = McpHttpServer.resultResponse(id, "{}");
                                                break;
                                            case "get_world_state":
                                                result = McpHttpServer.resultResponse(id, GameApi.getStateJson());
                                                break;
                                            case "get_country_details":
                                                // The country queries read countryId from the body,
                                                // and jsonStringOrEmpty substitutes a value when the
                                                // field is absent.
                                                result = McpHttpServer.resultResponse(id, GameApi.getCountryJson(McpHttpServer.jsonStringOrEmpty(body, "countryId")));
                                                break;
                                            case "get_wars":
                                                result = McpHttpServer.resultResponse(id, GameApi.getWarsJson());
                                                break;
                                            case "get_country_neighbors":
                                                result = McpHttpServer.resultResponse(id, GameApi.getNeighborsJson(McpHttpServer.jsonStringOrEmpty(body, "countryId")));
                                                break;
                                            case "get_upgrade_costs":
                                                result = McpHttpServer.resultResponse(id, GameApi.getUpgradeCostsJson(McpHttpServer.jsonStringOrEmpty(body, "countryId")));
                                                break;
                                            case "get_difficulty":
                                                result = McpHttpServer.resultResponse(id, GameApi.getDifficultyJson());
                                                break;
                                            default:
                                                // -32601 is JSON-RPC's Method not found code. It is
                                                // sent with HTTP status 200 like successful results.
                                                result = McpHttpServer.errorResponse(id, "Unknown method: " + rpcMethod, -32601);
                                        }
                                        // This refreshes the last-seen time for the
                                        // header-supplied or newly minted session id after every
                                        // dispatched request, including unknown-method errors.
                                        if (sessionId != null) httpServer.sessionLastSeen.put(sessionId, System.currentTimeMillis());
                                        McpHttpServer.writeHttpResponse(out, 200, sessionId, result, sendKeepAlive);
                                        if (!sendKeepAlive) break;
                                    }
                                } catch (java.io.IOException ignored) {
                                } finally {
                                    // The close runs on every exit path: limit reached, client
                                    // close, timeout or a handler break.
                                    try { socket.close(); } catch (java.io.IOException ignored) {}
                                }
                            } catch (Throwable failure) {
                                // Anything thrown outside the IOException catch, such as a runtime
                                // failure in a handler, is rethrown unchanged from the task.
                                throw rethrow(failure);
                            }
                        }

                        // T is inferred as an unchecked type at the call site, so the compiler
                        // allows any Throwable, checked or not, to be thrown without wrapping. The
                        // declared return type only lets callers write throw.
                        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                            throw (T) thrown;
                        }
                    });
                } catch (IOException e) {
                    // Accept failures are logged only while running. After a stop they are the
                    // expected result of the socket closing and are ignored, and the loop
                    // condition then ends run.
                    if (this.server.running) {
                        ScenarioHost.log.error("MCPServer", "Accept error", e);
                    }
                }
            }
        } catch (IOException e) {
            // This is reached for failures creating, configuring or binding the listening socket.
            ScenarioHost.log.error("MCPServer", "Failed to start MCP server on port 8123", e);
        }
    }
}
