/*
 * Serves the game's tool set to remote clients as JSON-RPC over hand-written HTTP/1.1. start
 * launches an AcceptLoop given this server on its own thread and a cached pool for connection
 * work, and stop closes the listening socket and shuts that pool down, with the running flag and
 * both fields shared between them. handleToolCall takes a request body, pulls the tool name and
 * arguments out with small string-scanning helpers, and either calls a GameApi read directly or
 * wraps a change in a command object handed to GameApi.runOnMainThread. The static builders wrap
 * results in JSON-RPC envelopes and write status line, CORS, session and keep-alive headers before
 * the body.
 */
package app.command;

import app.util.LayoutUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Instance members hold the server's lifecycle state and the dispatch entry point; all JSON and
 * HTTP helpers are static and keep no state, so they can be called from any connection thread.
 */
public final class McpHttpServer {

    /**
     * start never assigns this field; stop closes it only when it is non-null, so stopping before
     * a socket exists just skips the close.
     */
    public ServerSocket serverSocket;
    /**
     * Daemon thread, so a running accept loop does not keep the JVM alive on exit.
     */
    public Thread serverThread;
    /**
     * Created afresh on each start and shut down on each stop, so a restart gets a new pool rather
     * than reusing a terminated one.
     */
    public ExecutorService executor;
    /**
     * Volatile so a thread reading the flag without the monitor held by start and stop still sees
     * the latest value.
     */
    public volatile boolean running = false;

    /**
     * Passed as the first constructor argument to the commands in handleToolCall that take a
     * GameApi instance.
     */
    public final GameApi gameTools = new GameApi();
    /**
     * ConcurrentHashMap allows reads and updates from several pooled connection threads at once
     * without an outside lock.
     */
    public final ConcurrentHashMap<String, Long> sessionLastSeen = new ConcurrentHashMap<>();

    // ======================== Life Cycle ========================

    /**
     * Starts the JSON-RPC endpoint: the accept loop runs on its own daemon thread and each
     * connection on a daemon thread of {@link #executor}. Does nothing while it runs.
     */
    public final synchronized void start() {
        if (running) return;
        // Set before the accept thread exists, and Thread.start publishes earlier writes to the
        // new thread, so its first read of running sees true.
        running = true;
        // A cached pool starts a thread for each concurrent task and reuses idle ones, so there is
        // no fixed cap on simultaneous connections.
        executor = Executors.newCachedThreadPool(new DaemonThreadFactory());
        serverThread = new Thread(new AcceptLoop(this), "MCP-Server");
        // setDaemon has to be called before start; calling it on a started thread throws
        // IllegalThreadStateException.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /** Stops accepting, closes the listening socket and ends the connection threads. */
    public final synchronized void stop() {
        if (!running) return;
        // Cleared before the socket is closed, so any thread that checks the flag after its accept
        // call fails sees false.
        running = false;
        try {
            // Closing a ServerSocket makes a thread blocked in accept() throw a SocketException,
            // which is how the accept thread gets released.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        // shutdownNow interrupts running workers and drops queued tasks without waiting for them;
        // a thread blocked in plain java.io socket reads is not woken by the interrupt alone.
        executor.shutdownNow();
    }

    // ======================== Tool Listing ========================

    public static String listToolsJson() {
        StringBuilder sb = new StringBuilder();
        String s = "{\"tools\":[";
        sb.append(s);

        String s00 = "get_world_state";
        String s01 = "Returns a summary of all countries with key stats (gold, military, power tier, strength) and active wars. Use this for a quick overview of the entire game world.";
        // A bare "{}" schema marks a tool that takes no arguments; handleToolCall reads nothing
        // from the arguments for these.
        String s02 = "{}";
        LayoutUtil.appendTool(s00, s01, s02, sb, ",");
        String sHeader = "get_country_details";
        String s0 = "Returns FULL details for a specific country: all resources (7 raw, 4 processed, 6 military), all income rates, all 27 upgrade levels, combat multipliers, diplomacy status, and AI relations with every other country.";
        // Schemas are raw JSON text; each property name here matches a key that handleToolCall
        // looks up for the same tool.
        String s0Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\",\"description\":\"Country name, e.g. GERMANY\"}},\"required\":[\"countryId\"]}";
        LayoutUtil.appendTool(sHeader, s0, s0Arg, sb, ",");
        String s1 = "get_wars";
        String s1Desc = "Returns detailed info about ALL wars (active and finishing): attacker, defender, progress (-1..1), ceasefire status, battle front count. Progress > 0 means attacker is winning.";
        String s1Arg = "{}";
        LayoutUtil.appendTool(s1, s1Desc, s1Arg, sb, ",");
        String s2 = "get_country_neighbors";
        String s2Desc = "Returns all countries that share a border with the given country, and whether they are currently at war.";
        String s2Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\",\"description\":\"Country name\"}},\"required\":[\"countryId\"]}";
        LayoutUtil.appendTool(s2, s2Desc, s2Arg, sb, ",");
        String s3 = "get_upgrade_costs";
        String s3Desc = "Returns the gold cost of every possible upgrade for a country. Use this to decide what to buy next.";
        String s3Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\",\"description\":\"Country name\"}},\"required\":[\"countryId\"]}";
        LayoutUtil.appendTool(s3, s3Desc, s3Arg, sb, ",");
        String s4 = "get_difficulty";
        String s4Desc = "Returns current difficulty settings and all AI modifier values.";
        String s4Arg = "{}";
        LayoutUtil.appendTool(s4, s4Desc, s4Arg, sb, ",");
        String s5 = "add_money";
        String s5Desc = "Adds (or removes if negative) gold to a country. Use this as a cheat/debug tool.";
        // amount reaches the game through jsonLong, so a fractional value fails Long.parseLong and
        // becomes 0; for example 12.5 is read as "12.5" and then turned into 0.
        String s5Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\",\"description\":\"Country name\"},\"amount\":{\"type\":\"integer\",\"description\":\"Gold amount (can be negative)\"}},\"required\":[\"countryId\",\"amount\"]}";
        LayoutUtil.appendTool(s5, s5Desc, s5Arg, sb, ",");
        String s6 = "add_resource";
        String s6Desc = "Adds any resource to a country. Resources: iron, coal, oil, timber, rubber, aluminum, uranium, manpower, infantry, artillery, tanks, aircraft, ships.";
        String s6Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\",\"description\":\"Country name\"},\"resource\":{\"type\":\"string\",\"description\":\"Resource type (e.g. iron, tanks)\"},\"amount\":{\"type\":\"integer\",\"description\":\"Amount to add\"}},\"required\":[\"countryId\",\"resource\",\"amount\"]}";
        LayoutUtil.appendTool(s6, s6Desc, s6Arg, sb, ",");
        String s7 = "set_upgrade_level";
        String s7Desc = "Directly sets an upgrade level for a country. Upgrades: clickPower, autoIncome, finance, taxOffice, tradePost, ironMine, coalMine, oilWell, sawmill, rubberPlantation, aluminumMine, uraniumMine, steelMill, oilRefinery, munitionsFactory, partsWorkshop, railroad, university, barracks, weaponsFactory, artilleryFactory, tankFactory, aircraftFactory, navalShipyard, nuclearReactor, fortification, diplomat.";
        // level is parsed with Integer.parseInt in handleToolCall; the ">= 0" in the schema is not
        // checked there.
        String s7Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\"},\"upgrade\":{\"type\":\"string\",\"description\":\"Upgrade name\"},\"level\":{\"type\":\"integer\",\"description\":\"New level (>= 0)\"}},\"required\":[\"countryId\",\"upgrade\",\"level\"]}";
        LayoutUtil.appendTool(s7, s7Desc, s7Arg, sb, ",");
        String s8 = "buy_upgrade";
        String s8Desc = "Attempts to buy the cheapest affordable upgrade for a country using its gold. AI-style auto-purchase. Only buys ONE upgrade per call.";
        String s8Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\",\"description\":\"Country name\"}},\"required\":[\"countryId\"]}";
        LayoutUtil.appendTool(s8, s8Desc, s8Arg, sb, ",");
        String s9 = "buy_specific_upgrade";
        String s9Desc = "Buys a SPECIFIC named upgrade for a country, deducting gold. Checks prerequisites. Upgrade names: clickPower, autoIncome, finance, taxOffice, tradePost, ironMine, coalMine, oilWell, sawmill, rubberPlantation, aluminumMine, uraniumMine, steelMill, oilRefinery, munitionsFactory, partsWorkshop, railroad, university, barracks, weaponsFactory, artilleryFactory, tankFactory, aircraftFactory, navalShipyard, nuclearReactor, fortification, diplomat.";
        String s9Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\",\"description\":\"Country name\"},\"upgrade\":{\"type\":\"string\",\"description\":\"Upgrade name, e.g. barracks, tankFactory\"}},\"required\":[\"countryId\",\"upgrade\"]}";
        LayoutUtil.appendTool(s9, s9Desc, s9Arg, sb, ",");
        String s10 = "spend_gold_on_upgrades";
        // maxGold is read with jsonLong, which returns 0 for a missing key, so leaving it out
        // means the same as passing 0.
        String s10Desc = "BULK upgrade: spends gold on ALL affordable upgrades in a category in ONE call. Much faster than calling buy_upgrade in a loop. Returns how many upgrades were bought and gold spent. Categories: military (barracks, weaponsFactory, artilleryFactory, tankFactory, aircraftFactory, navalShipyard, nuclearReactor, fortification), economy (clickPower, autoIncome, finance, taxOffice, tradePost), resources (ironMine, coalMine, oilWell, sawmill, rubberPlantation, aluminumMine, uraniumMine), processing (steelMill, oilRefinery, munitionsFactory, partsWorkshop, railroad, university), infrastructure (railroad, university, tradePost, taxOffice, diplomat), all (everything). Use maxGold to limit spending (0 = spend all available gold).";
        String s10Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\",\"description\":\"Country name\"},\"category\":{\"type\":\"string\",\"description\":\"Category: military, economy, resources, processing, infrastructure, all\"},\"maxGold\":{\"type\":\"integer\",\"description\":\"Max gold to spend (0 = unlimited)\"}},\"required\":[\"countryId\",\"category\"]}";
        LayoutUtil.appendTool(s10, s10Desc, s10Arg, sb, ",");
        String s11 = "declare_war";
        String s11Desc = "Declares war between two countries. Requires shared border and no active peace cooldown.";
        String s11Arg = "{\"type\":\"object\",\"properties\":{\"attackerId\":{\"type\":\"string\",\"description\":\"Attacking country\"},\"defenderId\":{\"type\":\"string\",\"description\":\"Defending country\"}},\"required\":[\"attackerId\",\"defenderId\"]}";
        LayoutUtil.appendTool(s11, s11Desc, s11Arg, sb, ",");
        String s12 = "make_peace";
        String s12Desc = "Forces immediate peace between two countries currently at war.";
        String s12Arg = "{\"type\":\"object\",\"properties\":{\"country1\":{\"type\":\"string\"},\"country2\":{\"type\":\"string\"}},\"required\":[\"country1\",\"country2\"]}";
        LayoutUtil.appendTool(s12, s12Desc, s12Arg, sb, ",");
        String s13 = "set_relation";
        String s13Desc = "Sets diplomatic relation between two countries (-100 to 100). Affects trade, war likelihood, and AI behavior.";
        String s13Arg = "{\"type\":\"object\",\"properties\":{\"country1\":{\"type\":\"string\"},\"country2\":{\"type\":\"string\"},\"value\":{\"type\":\"integer\",\"description\":\"-100 (hostile) to 100 (friendly)\"}},\"required\":[\"country1\",\"country2\",\"value\"]}";
        LayoutUtil.appendTool(s13, s13Desc, s13Arg, sb, ",");
        String s14 = "set_ally";
        String s14Desc = "Sets or clears ally status for a country (relative to the player).";
        String s14Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\"},\"ally\":{\"type\":\"boolean\"}},\"required\":[\"countryId\",\"ally\"]}";
        LayoutUtil.appendTool(s14, s14Desc, s14Arg, sb, ",");
        String s15 = "set_puppet";
        String s15Desc = "Sets or clears puppet status for a country.";
        String s15Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\"},\"puppet\":{\"type\":\"boolean\"}},\"required\":[\"countryId\",\"puppet\"]}";
        LayoutUtil.appendTool(s15, s15Desc, s15Arg, sb, ",");
        String s16 = "set_difficulty";
        String s16Desc = "Changes game difficulty: EASY, NORMAL, or HARD. Affects AI income, upgrade speed, aggression, and army growth.";
        // The enum only guides clients; handleToolCall passes whatever string arrives to
        // SetDifficultyCommand without checking it against these three values.
        String s16Arg = "{\"type\":\"object\",\"properties\":{\"difficulty\":{\"type\":\"string\",\"enum\":[\"EASY\",\"NORMAL\",\"HARD\"]}},\"required\":[\"difficulty\"]}";
        LayoutUtil.appendTool(s16, s16Desc, s16Arg, sb, ",");
        String s17 = "set_ai_modifiers";
        String s17Desc = "Fine-tune AI behavior with three float multipliers: aggressiveness (war frequency), battleBuff (combat strength), developmentBuff (economy growth speed).";
        // Declared as JSON numbers because handleToolCall parses each with Float.parseFloat, which
        // accepts both integer and decimal text.
        String s17Arg = "{\"type\":\"object\",\"properties\":{\"aggressiveness\":{\"type\":\"number\"},\"battleBuff\":{\"type\":\"number\"},\"developmentBuff\":{\"type\":\"number\"}},\"required\":[\"aggressiveness\",\"battleBuff\",\"developmentBuff\"]}";
        LayoutUtil.appendTool(s17, s17Desc, s17Arg, sb, ",");
        String s18 = "add_diplomacy_points";
        String s18Desc = "Adds diplomacy points to a country. Used for diplomatic actions.";
        String s18Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\"},\"amount\":{\"type\":\"integer\"}},\"required\":[\"countryId\",\"amount\"]}";
        LayoutUtil.appendTool(s18, s18Desc, s18Arg, sb, ",");
        String s19 = "add_justification";
        String s19Desc = "Adds war justification progress (0-100) for a country. At 100, casus belli is granted.";
        String s19Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\"},\"progress\":{\"type\":\"integer\",\"description\":\"Progress to add (0-100)\"}},\"required\":[\"countryId\",\"progress\"]}";
        LayoutUtil.appendTool(s19, s19Desc, s19Arg, sb, ",");
        String s20 = "sabotage";
        String s20Desc = "Performs random sabotage on a country — decrements a random upgrade by 1 level.";
        String s20Arg = "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\"}},\"required\":[\"countryId\"]}";
        LayoutUtil.appendTool(s20, s20Desc, s20Arg, sb, ",");
        String s21 = "perform_click";
        String s21Desc = "Performs a manual gold click for the player's country. Earns gold based on click power level.";
        String s21Arg = "{}";
        LayoutUtil.appendTool(s21, s21Desc, s21Arg, sb, ",");
        // The last entry is built by toolDescriptor, which escapes the description text but
        // inserts name and schema unchanged.
        sb.append(toolDescriptor("set_player_country", "Switches which country the player controls. The AI will take over the previous country.", "{\"type\":\"object\",\"properties\":{\"countryId\":{\"type\":\"string\",\"description\":\"Country name to switch to\"}},\"required\":[\"countryId\"]}"));
        sb.append("]}");
        return sb.toString();
    }

    // ======================== JSON Helpers ========================

    public static boolean jsonBoolean(String json, String key) {
        // indexOf takes the first match of the quoted key anywhere in the text, at any nesting
        // depth and even inside a string value, which is why handleToolCall narrows the search to
        // the arguments object when one exists.
        String pattern = LayoutUtil.quoted("\"", key, "\"");
        int idx = json.indexOf(pattern);
        if (idx < 0) return false;
        int i = idx + pattern.length();
        while (i < json.length() && (json.charAt(i) == ' ' || json.charAt(i) == ':' || json.charAt(i) == '\t' || json.charAt(i) == '\n')) i++;
        // Only the first character is checked: true gives true, while false, null, a quoted "true"
        // (starts with '"'), a missing key or the end of the text all give false.
        return i < json.length() && json.charAt(i) == 't';
    }

    /**
     * Returns the raw text of a numeric value and leaves parsing to the caller, so each caller
     * picks its own type and fallback.
     */
    public static String jsonNumber(String json, String key) {
        String pattern = LayoutUtil.quoted("\"", key, "\"");
        int idx = json.indexOf(pattern);
        if (idx < 0) return null;
        int i = idx + pattern.length();
        while (i < json.length() && (json.charAt(i) == ' ' || json.charAt(i) == ':' || json.charAt(i) == '\t' || json.charAt(i) == '\n')) i++;
        if (i >= json.length()) return null;
        char c = json.charAt(i);
        // Values starting with anything other than '-' or a digit, such as strings, booleans or
        // null, give null.
        if (c == '-' || Character.isDigit(c)) {
            StringBuilder numSb = new StringBuilder();
            // Collects digits, '-' and '.' and stops at the first other character; for "amount":
            // -25, the loop stops at ',' and returns "-25", while 1e3 yields only "1".
            while (i < json.length() && (Character.isDigit(json.charAt(i)) || json.charAt(i) == '-' || json.charAt(i) == '.')) {
                numSb.append(json.charAt(i));
                i++;
            }
            return numSb.toString();
        }
        return null;
    }

    /**
     * Returns the whole brace-delimited value of the key, outer braces included, or null when the
     * value is not an object.
     */
    public static String jsonObject(String json, String key) {
        String pattern = LayoutUtil.quoted("\"", key, "\"");
        int idx = json.indexOf(pattern);
        if (idx < 0) return null;
        int i = idx + pattern.length();
        while (i < json.length() && (json.charAt(i) == ' ' || json.charAt(i) == ':' || json.charAt(i) == '\t' || json.charAt(i) == '\n')) i++;
        if (i >= json.length() || json.charAt(i) != '{') return null;
        // Depth rises on each '{' and falls on each '}', and the object ends when it returns to 0;
        // for {"a":{"b":1}} the depth runs 1, 2, 1, 0 and the full text is returned. Braces inside
        // string values are counted too, and an unbalanced object runs off the end and gives null.
        int depth = 0;
        int start = i;
        while (i < json.length()) {
            if (json.charAt(i) == '{') depth++;
            else if (json.charAt(i) == '}') depth--;
            if (depth == 0) {
                return json.substring(start, i + 1);
            }
            i++;
        }
        return null;
    }

    /**
     * Returns the string's contents with one level of backslash escaping removed.
     */
    public static String jsonString(String json, String key) {
        String pattern = LayoutUtil.quoted("\"", key, "\"");
        int idx = json.indexOf(pattern);
        if (idx < 0) return null;
        int i = idx + pattern.length();
        while (i < json.length() && (json.charAt(i) == ' ' || json.charAt(i) == ':' || json.charAt(i) == '\t' || json.charAt(i) == '\n')) i++;
        // A non-string value such as a number or null gives null rather than its text.
        if (i >= json.length() || json.charAt(i) != '"') return null;
        i++;
        StringBuilder strSb = new StringBuilder();
        while (i < json.length() && json.charAt(i) != '"') {
            if (json.charAt(i) == '\\' && i + 1 < json.length()) {
                i++;
                strSb.append(json.charAt(i));
            } else {
                strSb.append(json.charAt(i));
            }
            i++;
        }
        // If no closing quote is found, everything up to the end of the text is returned.
        return strSb.toString();
    }

    /**
     * Gives 0 for a missing key, a non-numeric value, a fractional value or one beyond the long
     * range, so callers cannot tell an explicit 0 from any of these.
     */
    public static long jsonLong(String json, String key) {
        String numStr = jsonNumber(json, key);
        if (numStr == null) return 0;
        try { return Long.parseLong(numStr); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Maps null to an empty string so the handlers in handleToolCall never receive null for a
     * string argument.
     */
    public static String jsonStringOrEmpty(String json, String key) {
        String result = jsonString(json, key);
        return result != null ? result : "";
    }

    /**
     * id is the raw id text: null becomes JSON null, text starting with a digit is written bare as
     * a number, and anything else is escaped and quoted. For example "7" gives "id":7 and "abc"
     * gives "id":"abc", while "-1" starts with '-' and is quoted.
     */
    public static String errorResponse(String id, String message, int code) {
        StringBuilder sb = new StringBuilder();
        String s = "{\"jsonrpc\":\"2.0\",\"id\":";
        String idVal = id == null ? "null" : (!id.isEmpty() && Character.isDigit(id.charAt(0))) ? id : "\"" + GameApi.escapeJson(id) + "\"";
        sb.append(s).append(idVal).append(",\"error\":{\"code\":").append(code).append(",\"message\":\"").append(GameApi.escapeJson(message)).append("\"}}");
        return sb.toString();
    }

    /**
     * result is inserted unchanged, so it must already be valid JSON. A digit-led id is written
     * bare; any other id, null included, is written between quotes without escaping, with null
     * appearing as "".
     */
    public static String resultResponse(String id, String result) {
        String idVal = id != null ? id : "null";
        if (id != null && !id.isEmpty() && Character.isDigit(id.charAt(0))) {
            StringBuilder sb = new StringBuilder();
            String s = "{\"jsonrpc\":\"2.0\",\"id\":";
            sb.append(s).append(idVal).append(",\"result\":").append(result).append("}");
            return sb.toString();
        }
        StringBuilder sb = new StringBuilder();
        String s = "{\"jsonrpc\":\"2.0\",\"id\":\"";
        sb.append(s).append(id != null ? id : "").append("\",\"result\":").append(result).append("}");
        return sb.toString();
    }

    // ======================== HTTP Helpers ========================

    public static void writeAccepted(OutputStream out, String sessionId, boolean keepAlive) throws IOException {
        // Writes a bodiless 202 response; Content-Length: 0 lets a keep-alive client know the
        // response is complete without the connection closing.
        StringBuilder sb = new StringBuilder(128);
        sb.append("HTTP/1.1 202 Accepted\r\n");
        sb.append("Access-Control-Allow-Origin: *\r\n");
        sb.append("Access-Control-Expose-Headers: Mcp-Session-Id\r\n");
        // The session header is sent only for a non-empty id; Access-Control-Expose-Headers lets
        // browser scripts read it.
        if (sessionId != null && !sessionId.isEmpty()) {
            sb.append("Mcp-Session-Id: ").append(sessionId).append("\r\n");
        }
        if (keepAlive) {
            sb.append("Connection: keep-alive\r\n");
            sb.append("Keep-Alive: timeout=30\r\n");
        } else {
            sb.append("Connection: close\r\n");
        }
        // The empty line after the last header ends the header block, as HTTP/1.1 requires.
        sb.append("Content-Length: 0\r\n\r\n");
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.flush();
    }

    public static void writeHttpResponse(OutputStream out, int status, String sessionId,
                                          String body, boolean keepAlive) throws IOException {
        // The body is encoded first so Content-Length counts UTF-8 bytes, not chars; "é" is one
        // char but two bytes.
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        String statusText = "OK";
        // Statuses not listed keep the "OK" reason phrase, so 500 would be sent as "HTTP/1.1 500
        // OK".
        switch (status) {
            case 200: statusText = "OK"; break;
            case 202: statusText = "Accepted"; break;
            case 400: statusText = "Bad Request"; break;
            case 404: statusText = "Not Found"; break;
            case 405: statusText = "Method Not Allowed"; break;
        }

        StringBuilder sb = new StringBuilder(256);
        sb.append("HTTP/1.1 ").append(status).append(" ").append(statusText).append("\r\n");
        sb.append("Content-Type: application/json; charset=utf-8\r\n");
        sb.append("Access-Control-Allow-Origin: *\r\n");
        // These CORS headers let browser clients send the listed methods and headers, including
        // Mcp-Session-Id, across origins.
        sb.append("Access-Control-Allow-Methods: GET, POST, DELETE, OPTIONS\r\n");
        sb.append("Access-Control-Allow-Headers: Content-Type, Accept, Mcp-Session-Id\r\n");
        sb.append("Access-Control-Expose-Headers: Mcp-Session-Id\r\n");

        if (sessionId != null && !sessionId.isEmpty()) {
            sb.append("Mcp-Session-Id: ").append(sessionId).append("\r\n");
        }

        // Keep-alive responses advertise a 30-second idle timeout; otherwise the client is told
        // the connection will close.
        if (keepAlive) {
            sb.append("Connection: keep-alive\r\n");
            sb.append("Keep-Alive: timeout=30\r\n");
        } else {
            sb.append("Connection: close\r\n");
        }

        sb.append("Content-Length: ").append(bodyBytes.length).append("\r\n\r\n");

        // Headers and body go out as two writes followed by a flush, so the client receives the
        // whole response without waiting for more output.
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.write(bodyBytes);
        out.flush();
    }

    // ======================== Tool Descriptors ========================

    public static String toolDescriptor(String name, String description, String inputSchema) {
        // The name is inserted unescaped and the schema raw; only the description goes through
        // GameApi.escapeJson.
        StringBuilder sb = LayoutUtil.concatToBuilder("{\"name\":\"", name, "\",\"description\":\"");
        sb.append(GameApi.escapeJson(description)).append("\",\"inputSchema\":").append(inputSchema).append("}");
        return sb.toString();
    }

    // ======================== Tool Execution ========================

    public static String toolResultJson(String resultText) {
        // The error flag is set only when this exact text appears, with no space after the colon.
        boolean isError = resultText.contains("\"error\":true");
        StringBuilder sb = new StringBuilder("{\"content\":[{\"type\":\"text\",\"text\":");

        // Only quote, backslash, newline, carriage return and tab are escaped; any other character
        // is copied as is.
        StringBuilder escapedSb = new StringBuilder("\"");
        for (int i = 0; i < resultText.length(); i++) {
            char c = resultText.charAt(i);
            switch (c) {
                case '"': escapedSb.append("\\\""); break;
                case '\\': escapedSb.append("\\\\"); break;
                case '\n': escapedSb.append("\\n"); break;
                case '\r': escapedSb.append("\\r"); break;
                case '\t': escapedSb.append("\\t"); break;
                default: escapedSb.append(c);
            }
        }
        escapedSb.append('"');
        String escaped = escapedSb.toString();

        String errFlag = isError ? ",\"isError\":true" : "";
        // The escaped text becomes the single text item of the content array, and the isError
        // member is included only when the marker was found.
        return LayoutUtil.join(errFlag, "}", sb.append(escaped).append("}]"));
    }

    /**
     * Returns the tool's own JSON text, not a JSON-RPC envelope. Reads go straight to GameApi
     * static methods; changes are wrapped in command objects and passed to
     * GameApi.runOnMainThread, whose returned string is the result.
     */
    public final String handleToolCall(String json) {
        String paramsObj = jsonObject(json, "params");
        // The name is looked up inside the params object first; when there is no params object or
        // it has no name string, the whole request is searched instead.
        String name = paramsObj != null ? jsonString(paramsObj, "name") : null;
        if (name == null) {
            name = jsonStringOrEmpty(json, "name");
        }
        // A missing name is reported through GameApi.errorJson as tool output, not as a JSON-RPC
        // error response.
        if (name.isEmpty()) {
            return GameApi.errorJson("Missing tool 'name' in params");
        }

        String argsJson;
        String argsObj = jsonObject(json, "arguments");
        // Without an arguments object the whole request is searched, so argument keys may also
        // match at the top level or inside params.
        argsJson = argsObj != null ? argsObj : json;

        GameApi t = this.gameTools;
        // Each case yields the JSON text for one tool; the case labels match the names offered by
        // listToolsJson.
        return switch (name) {
            case "get_world_state"    -> GameApi.getStateJson();
            case "get_wars"           -> GameApi.getWarsJson();
            case "get_country_details"-> GameApi.getCountryJson(jsonStringOrEmpty(argsJson, "countryId"));
            case "get_country_neighbors" -> GameApi.getNeighborsJson(jsonStringOrEmpty(argsJson, "countryId"));
            case "get_upgrade_costs"  -> GameApi.getUpgradeCostsJson(jsonStringOrEmpty(argsJson, "countryId"));
            case "get_difficulty"     -> GameApi.getDifficultyJson();
            case "add_money"          -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                long amount = jsonLong(argsJson, "amount");
                yield GameApi.runOnMainThread(new AddGoldCommand(countryId, amount));
            }
            case "add_resource"       -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                String resource = jsonStringOrEmpty(argsJson, "resource");
                long amount = jsonLong(argsJson, "amount");
                yield GameApi.runOnMainThread(new AddResourceCommand(countryId, resource, amount));
            }
            case "set_upgrade_level" -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                String upgrade = jsonStringOrEmpty(argsJson, "upgrade");
                String levelStr = jsonNumber(argsJson, "level");
                // Missing, fractional or out-of-int-range text leaves level at 0; for example
                // "2.5" fails Integer.parseInt and stays 0.
                int level = 0;
                if (levelStr != null) {
                    try { level = Integer.parseInt(levelStr); } catch (NumberFormatException e) { /* keep 0 */ }
                }
                yield GameApi.runOnMainThread(new SetUpgradeLevelCommand(t, countryId, level, upgrade));
            }
            case "buy_upgrade"        -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                yield GameApi.runOnMainThread(new BuyNextUpgradeCommand(t, countryId));
            }
            case "buy_specific_upgrade" -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                String upgrade = jsonStringOrEmpty(argsJson, "upgrade");
                yield GameApi.runOnMainThread(new BuySpecificUpgradeCommand(t, countryId, upgrade));
            }
            case "spend_gold_on_upgrades" -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                String category = jsonStringOrEmpty(argsJson, "category");
                // An absent maxGold yields 0 from jsonLong, the value the tool description gives
                // for no limit.
                long maxGold = jsonLong(argsJson, "maxGold");
                yield GameApi.runOnMainThread(new BuyCategoryUpgradesCommand(t, countryId, category, maxGold));
            }
            case "declare_war"        -> {
                String attackerId = jsonStringOrEmpty(argsJson, "attackerId");
                String defenderId = jsonStringOrEmpty(argsJson, "defenderId");
                yield GameApi.runOnMainThread(new DeclareWarCommand(t, attackerId, defenderId));
            }
            case "make_peace"         -> {
                String country1 = jsonStringOrEmpty(argsJson, "country1");
                String country2 = jsonStringOrEmpty(argsJson, "country2");
                yield GameApi.runOnMainThread(new MakePeaceCommand(t, country1, country2));
            }
            case "set_relation"       -> {
                String country1 = jsonStringOrEmpty(argsJson, "country1");
                String country2 = jsonStringOrEmpty(argsJson, "country2");
                String valStr = jsonNumber(argsJson, "value");
                int val = 0;
                // The value is not clamped to -100..100 here; whatever fits in an int is passed
                // on.
                if (valStr != null) {
                    try { val = Integer.parseInt(valStr); } catch (NumberFormatException e) { /* keep 0 */ }
                }
                yield GameApi.runOnMainThread(new SetRelationCommand(country1, country2, val));
            }
            case "set_ally"           -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                // jsonBoolean returns false when the key is missing, so a call without ally clears
                // the status.
                boolean ally = jsonBoolean(argsJson, "ally");
                yield GameApi.runOnMainThread(new SetAllyCommand(countryId, ally));
            }
            case "set_puppet"         -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                // Same default as set_ally: a missing puppet key clears the status.
                boolean puppet = jsonBoolean(argsJson, "puppet");
                yield GameApi.runOnMainThread(new SetPuppetCommand(countryId, puppet));
            }
            case "set_difficulty"     -> {
                String difficulty = jsonStringOrEmpty(argsJson, "difficulty");
                yield GameApi.runOnMainThread(new SetDifficultyCommand(difficulty));
            }
            case "set_ai_modifiers"   -> {
                String agg = jsonNumber(argsJson, "aggressiveness");
                String batStr = jsonNumber(argsJson, "battleBuff");
                String devStr = jsonNumber(argsJson, "developmentBuff");
                // Missing or malformed values fall back to 1.0
                float a = 1f;
                if (agg != null) {
                    try { a = Float.parseFloat(agg); } catch (NumberFormatException e) { a = 1f; }
                }
                float b = 1f;
                if (batStr != null) {
                    try { b = Float.parseFloat(batStr); } catch (NumberFormatException e) { b = 1f; }
                }
                float d = 1f;
                if (devStr != null) {
                    try { d = Float.parseFloat(devStr); } catch (NumberFormatException e) { d = 1f; }
                }
                yield GameApi.runOnMainThread(new SetAiModifiersCommand(a, b, d));
            }
            case "add_diplomacy_points" -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                long amount = jsonLong(argsJson, "amount");
                yield GameApi.runOnMainThread(new AddDiplomacyPointsCommand(countryId, amount));
            }
            case "add_justification"  -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                String progStr = jsonNumber(argsJson, "progress");
                int prog = 0;
                if (progStr != null) {
                    // progress is not checked against 0..100 here; any int, negative included,
                    // reaches the command.
                    try { prog = Integer.parseInt(progStr); } catch (NumberFormatException e) { /* keep 0 */ }
                }
                yield GameApi.runOnMainThread(new AddJustificationCommand(countryId, prog));
            }
            case "sabotage"           -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                yield GameApi.runOnMainThread(new SabotageCommand(countryId));
            }
            // Takes no arguments, so nothing is read from argsJson.
            case "perform_click"      -> GameApi.runOnMainThread(new ManualClickCommand());
            case "set_player_country" -> {
                String countryId = jsonStringOrEmpty(argsJson, "countryId");
                yield GameApi.runOnMainThread(new SetPlayerCountryCommand(countryId));
            }
            // Unknown names come back as a GameApi.errorJson result naming the tool.
            default                   -> GameApi.errorJson("Unknown tool: " + name);
        };
    }
}
