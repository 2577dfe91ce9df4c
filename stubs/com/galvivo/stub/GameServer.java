/*
 * Stand-in for the game's server, which can't be had here: a small in-memory HTTP server for the SDK's
 * sign-in, social, friend and coupon requests, each answer computed from the requests it has seen, and a
 * plain page for each web dialog. Only the JDK is needed.
 * Run alone: java stubs/com/galvivo/stub/GameServer.java PORT COUPON...   Tests call start(0, COUPON...).
 */
package com.galvivo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer implements HttpHandler {
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern STRING_FIELD = Pattern.compile("\"(\\w+)\":" + STRING);

    /** One player, known by vid; a guest until an ACCOUNT sign-in gives it a uid. */
    static class Player {
        String vid, uid, appid;
        Map<String, String> profile = new LinkedHashMap<>();
        List<String> messages = new ArrayList<>();
        List<String> invitations = new ArrayList<>();
        int addressBook;
    }

    private final Set<String> coupons = new HashSet<>();
    private final Set<String> usedCoupons = new HashSet<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> deviceVids = new HashMap<>();
    private int lastId = 0;

    public static HttpServer start(int port, String... coupons) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        GameServer gameServer = new GameServer();
        gameServer.coupons.addAll(Arrays.asList(coupons));
        server.createContext("/", gameServer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Game server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = "application/json";
        String reply;
        if ("GET".equals(exchange.getRequestMethod())) {
            contentType = "text/html";
            reply = "<html><body><h1>" + path + "</h1></body></html>";
        } else if (path.equals("/auth/login")) {
            reply = login(form(body));
        } else if (path.equals("/userengagement/coupon")) {
            reply = coupon(form(body));
        } else if (path.equals("/social/device/use_pgs")) {
            boolean hashed = md5(body).equals(exchange.getRequestHeaders().getFirst("X-Content-Hash"));
            reply = hashed ? ok("") : error(1400, "Hash mismatch");
        } else {
            Player me = players.get(deviceVids.get(cookie(exchange.getRequestHeaders().getFirst("Cookie"), "did")));
            reply = (me == null) ? error(1300, "Authorization failed") : social(me, path, body);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A device the server has not seen gets a did and a new guest; ACCOUNT gives its player a uid. */
    private String login(Map<String, String> form) {
        String did = form.get("did");
        if (!deviceVids.containsKey(did)) {
            Player guest = new Player();
            guest.vid = String.valueOf(++lastId);
            players.put(guest.vid, guest);
            did = "did" + (++lastId);
            deviceVids.put(did, guest.vid);
        }
        Player player = players.get(deviceVids.get(did));
        player.appid = form.get("appid");
        if ("ACCOUNT".equals(form.get("login_type")) && player.uid == null) {
            player.uid = "uid" + (++lastId);
        }
        return ok(",\"did\":" + quote(did) + "," + fields(player));
    }

    /** Each coupon given at start is accepted once for each player (k). */
    private String coupon(Map<String, String> form) {
        String coupon = form.get("coupon");
        if (!coupons.contains(coupon)) {
            return "{\"code\":1,\"message\":\"Invalid coupon.\"}";
        }
        if (!usedCoupons.add(coupon + " " + form.get("k"))) {
            return "{\"code\":2,\"message\":\"Coupon already used.\"}";
        }
        return "{\"code\":0,\"message\":\"Coupon accepted.\"}";
    }

    private String social(Player me, String path, String body) {
        switch (path) {
            case "/social/user/me":
                return ok("," + fields(me));
            case "/social/user/modify_info":
                Matcher field = STRING_FIELD.matcher(body);
                while (field.find()) {
                    me.profile.put(field.group(1), field.group(2));
                }
                return ok("");
            case "/social/users": {
                StringJoiner users = new StringJoiner(",", ",\"user_list\":[", "]");
                for (String uid : strings(body, "uid_list")) {
                    Player player = withUid(uid);
                    if (player != null) {
                        users.add("{" + fields(player) + "}");
                    }
                }
                return ok(users.toString());
            }
            case "/friend/friends":
            case "/friend/friends/game":
            case "/friend/friends/other": {
                StringJoiner friends = new StringJoiner(",", ",\"friends\":[", "]");
                for (Player player : players.values()) {
                    boolean sameGame = Objects.equals(player.appid, me.appid);
                    if (player != me && (path.endsWith("/friends") || path.endsWith("/game") == sameGame)) {
                        friends.add("{" + fields(player) + "}");
                    }
                }
                return ok(friends.toString());
            }
            case "/friend/message/write": {
                Matcher uid = Pattern.compile("\"uid\":" + STRING).matcher(body);
                Player to = uid.find() ? withUid(uid.group(1)) : null;
                if (to == null) {
                    return error(1200, "No such user");
                }
                Matcher text = Pattern.compile("\"text\":" + STRING).matcher(body);
                if (body.contains("\"invite\":true")) {
                    to.invitations.add("{" + fields(me) + "}");
                } else {
                    to.messages.add(text.find() ? text.group(1) : "");
                }
                return ok("");
            }
            case "/friend/message/get_invitations":
                return ok(",\"invitations\":[" + String.join(",", me.invitations) + "]");
            case "/friend/message/noticount":
                return ok(",\"data\":{\"messages_count\":" + me.messages.size() + "}");
            case "/friend/addressbook/addressbooksync":
                me.addressBook = strings(body, "addressbook").size();
                return ok("");
            case "/friend/addressbook/addressbooksynccount":
                return ok(",\"count\":" + me.addressBook);
            default:
                return error(1000, "Unknown path " + path);
        }
    }

    /** The player with that uid, or null; each uid is given once. */
    private Player withUid(String uid) {
        for (Player player : players.values()) {
            if (uid.equals(player.uid)) {
                return player;
            }
        }
        return null;
    }

    private static String fields(Player player) {
        StringBuilder json = new StringBuilder("\"vid\":" + quote(player.vid) + ",\"id\":" + quote(player.vid));
        if (player.uid != null) {
            json.append(",\"uid\":").append(quote(player.uid));
        }
        for (Map.Entry<String, String> entry : player.profile.entrySet()) {
            json.append(",\"").append(entry.getKey()).append("\":\"").append(entry.getValue()).append('"');
        }
        return json.toString();
    }

    private static String ok(String more) {
        return "{\"error_code\":0" + more + "}";
    }

    private static String error(int code, String message) {
        return "{\"error_code\":" + code + ",\"error_msg\":" + quote(message) + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The strings of the JSON array called name in body, still escaped. */
    private static List<String> strings(String body, String name) {
        List<String> values = new ArrayList<>();
        Matcher array = Pattern.compile("\"" + name + "\":\\[(.*?)]").matcher(body);
        Matcher value = STRING.matcher(array.find() ? array.group(1) : "");
        while (value.find()) {
            values.add(value.group(1));
        }
        return values;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    (nameValue.length > 1) ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static String cookie(String header, String name) {
        for (String cookie : (header == null) ? new String[0] : header.split(";\\s*")) {
            if (cookie.startsWith(name + "=")) {
                return cookie.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String md5(String body) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
