/*
 * Runs a small line-based TCP lobby on the device and, separately, acts as a client of another
 * such host, reporting every event to the page as a JSON string through the single Sink. As host,
 * start() binds the port on a background thread and hands each accepted socket to its own thread
 * in handle(), which performs a greeting handshake, adds the guest to the shared peers list and
 * then blocks in readLoop() until the guest goes away. Room state (nick, map, bots, seed) lives in
 * static fields: roomJson() sends it to guests and postRoom() sends the same data to the page, and
 * both are resent after each join, leave or settings change. As guest, join() stores its writer in
 * remote, and relay, result, vote, ping, setSettings and startMatch use it while it is non-null.
 * Events only reach the page after init() has been called; before that, emit() drops them.
 */
package com.ixvaria.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LAN-сервер на телефоне: слушает локальную сеть, собирает комнату,
 * стартует матч. Также подключается гостем к удалённому хосту.
 */
public class LanServer {

    /**
     * Receives every outgoing event on whichever thread produced it: the accept thread, a
     * per-guest thread, the join thread or the caller's own thread. An implementation that touches
     * UI must therefore switch threads itself.
     */
    public interface Sink {
        /** Событие для JS: JSON с полем type. */
        void send(String json);
    }

    /**
     * Set by init(); while it is null, emit() discards events.
     */
    static Sink sink;
    /**
     * Assigned only on the background thread in start(), after the bind succeeds. The catch there
     * uses a null value to tell a failed bind apart from a later accept failure.
     */
    static ServerSocket server;
    /**
     * Shared between the per-guest threads and callers from the page. The synchronized list guards
     * single calls such as add and remove, so every loop over it is also wrapped in synchronized
     * (peers).
     */
    static final List<Peer> peers = Collections.synchronizedList(new ArrayList<Peer>());

    /**
     * One connected guest. The name is filled in from the HELLO line before the peer is added to
     * peers, so every listed peer has a non-empty name.
     */
    static class Peer {
        Socket socket;
        BufferedReader reader;
        PrintWriter writer;
        String name;
    }

    /**
     * The host's own display name. playerList() always puts it first, marked as host, and join()
     * sends it in the HELLO when this device is a guest.
     */
    static String nick = "Игрок";
    static String map = "waste";
    static int bots = 8;
    static boolean hosted = false;   // хост уже создал комнату и сидит в лобби — не пересоздаём её

    /** Порт прямого LAN-подключения. */
    static int port = 45678;
    /** Ключ доступа к интернет-серверам. */
    static final String ACCESS_KEY = "YOUR_ACCESS_KEY";
    /** Соединение с удалённым хостом (как у телефона-гостя). */
    static PrintWriter remote;
    /** Сид игры: одинаковый у хоста и у всех гостей. */
    static long seed = 0;

    public static void init(Sink s) { sink = s; }

    static void emit(String json) { if (sink != null) sink.send(json); }

    /**
     * Wraps a message in a lanError event. Any JSON failure is swallowed, so reporting an error
     * can never throw.
     */
    static void error(String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "lanError"); o.put("reason", msg);
            emit(o.toString());
        } catch (Exception ignored) { }
    }

    /** IP устройства в локалке, без loopback. */
    public static String localIp() {
        // Returns the first non-loopback IPv4 address in interface enumeration order and skips
        // IPv6 addresses. On a device with several interfaces, that order decides which address is
        // advertised. If nothing qualifies or enumeration throws, it returns the loopback address,
        // which guests on other devices cannot reach.
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface i = ifaces.nextElement();
                Enumeration<InetAddress> addrs = i.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) { }
        return "127.0.0.1";
    }

    /** Открыть комнату и слушать гостей. Адрес показываем сразу, сервер — в фоне. */
    public static void start() {
        // 1) мгновенно — IP для подключения (даже если сокет ещё не создан)
        try {
            // Sent before any socket work so the page can show the address at once. It is sent on
            // every start() call, including repeats while already hosting.
            JSONObject o = new JSONObject();
            o.put("type", "lanInfo"); o.put("ip", localIp()); o.put("port", port);
            emit(o.toString());
        } catch (Exception ignored) { }
        // 2) уже хостим (вернулись в лобби) — ничего не пересоздаём и не сбрасываем гостей
        if (hosted) { postRoom(); return; }
        // Set before the thread starts. A second start() arriving while the bind is still pending
        // then returns through the branch above instead of opening a second server on the same
        // port.
        hosted = true;
        // 3) сервер в фоне — гости подключаются асинхронно
        new Thread(new Runnable() { public void run() {
            try {
                // If the port is taken, this throws, the page gets lanError, and hosted goes back
                // to false, so a later start() tries to bind again.
                server = new ServerSocket(port);
                // The page receives the room only after the bind succeeds.
                postRoom();
                // Loops until accept() throws. Each guest is served on its own thread, so one slow
                // handshake does not block the others.
                while (true) {
                    Socket s = server.accept();
                    new Thread(new Runnable() { public void run() { handle(s); } }).start();
                }
            } catch (Exception e) { if (server == null) hosted = false; error(e.getMessage()); }
        } }).start();
    }

    /**
     * The server writes the banner line, then expects one line starting with HELLO. The trimmed
     * text after those five letters is either a JSON object, of which only nick is read, or a
     * plain name; an empty result becomes the default name. For example, HELLO {"nick":"Ann"}
     * gives Ann, and HELLO Bob gives Bob.
     */
    static void handle(Socket s) {
        Peer p = new Peer(); p.socket = s;
        try {
            p.reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            // Autoflush is on, so each println reaches the guest immediately; broadcast() and
            // startMatch() rely on that.
            p.writer = new PrintWriter(s.getOutputStream(), true);
            p.writer.println("IXVARIA 1");
            String hello = p.reader.readLine();
            // A null line means the guest closed before greeting. The socket is closed and no peer
            // is added.
            if (hello == null || !hello.startsWith("HELLO")) { s.close(); return; }
            p.name = hello.substring(5).trim();
            // If this JSON fails to parse, the raw text starting with '{' is kept as the name.
            if (p.name.startsWith("{")) { try { p.name = new JSONObject(p.name).optString("nick", "Игрок"); } catch (Exception ignored) { } }
            if (p.name.length() == 0) p.name = "Игрок";
            // The peer is added before the room is sent. The newcomer therefore sees itself in its
            // own room message, and it also receives the broadcast below.
            peers.add(p);
            // новому — состояние комнаты, всем — обновлённый список
            p.writer.println(roomJson());
            broadcast();
            JSONObject ev = new JSONObject();
            ev.put("type", "lanPeer"); ev.put("addr", s.getInetAddress().getHostAddress()); ev.put("name", p.name);
            emit(ev.toString());
            // Blocks this guest's thread until it disconnects; removal from peers happens inside
            // readLoop().
            readLoop(p);
        } catch (Exception e) { /* отвалился до настройки */ try { s.close(); } catch (Exception ignored) { } }
    }

    /**
     * Lines from guests are read only to detect a disconnect. On EOF or a read error the peer is
     * removed, its socket closed, and the shorter list is sent to everyone left and to the page.
     */
    static void readLoop(Peer p) {
        try { while (p.reader.readLine() != null) { /* команды гостей игнорируются */ } }
        catch (Exception ignored) { }
        peers.remove(p);
        try { p.socket.close(); } catch (Exception ignored) { }
        broadcast(); postRoom();
    }

    /**
     * The host entry is at index 0, followed by guests in join order. The list is locked while it
     * is copied, so a concurrent join or leave cannot break the iteration. For example, host Max
     * with guests Ann and Bob gives three entries, with host true only on the first.
     */
    static JSONArray playerList() {
        JSONArray arr = new JSONArray();
        JSONObject me = new JSONObject();
        try { me.put("name", nick); me.put("host", true); } catch (Exception ignored) { }
        arr.put(me);
        synchronized (peers) {
            for (Peer p : peers) {
                JSONObject o = new JSONObject();
                try { o.put("name", p.name); o.put("host", false); } catch (Exception ignored) { }
                arr.put(o);
            }
        }
        return arr;
    }

    /**
     * The guest-side form of the room, keyed by t. A guest running join() recognises t=room and
     * turns it into a lanRoom event for its own page.
     */
    static String roomJson() {
        JSONObject o = new JSONObject();
        try { o.put("t", "room"); o.put("map", map); o.put("bots", bots); o.put("seed", seed); o.put("players", playerList()); }
        catch (Exception ignored) { }
        return o.toString();
    }

    /** Разослать текущее состояние комнаты всем гостям. */
    static void broadcast() {
        String json = roomJson();
        // PrintWriter swallows IO failures, so a write to a dead guest does not throw here. That
        // guest stays listed until its readLoop() sees EOF.
        synchronized (peers) { for (Peer p : peers) { try { p.writer.println(json); } catch (Exception ignored) { } } }
    }

    /** Обновить игру хоста (список игроков/карта/боты) без пересоздания сокета. */
    static void postRoom() {
        try {
            JSONObject ev = new JSONObject();
            // Carries the same fields as roomJson(), but under type instead of t, because the page
            // dispatches on type.
            ev.put("type", "lanRoom"); ev.put("map", map); ev.put("bots", bots); ev.put("seed", seed);
            ev.put("players", playerList());
            emit(ev.toString());
        } catch (Exception ignored) { }
    }

    /** Хост поменял настройки комнаты (карта/боты) — применить везде. */
    public static void setSettings(String m, int b) {
        // The new values are stored first, so both broadcast() to guests and postRoom() to the
        // page carry them.
        map = m; bots = b;
        broadcast(); postRoom();
        // если мы гость на удалённом хосте — отправляем ему обновлённые настройки
        if (remote != null) { try { JSONObject o = new JSONObject(); o.put("cmd", "settings"); o.put("map", map); o.put("bots", bots); remote.println(o.toString()); } catch (Exception ignored) { } }
    }

    /** Хост запустил матч — разослать старт всем гостям. */
    public static void startMatch() {
        JSONObject o = new JSONObject();
        // The start message carries map, bots and seed but no player list. A guest running join()
        // substitutes its defaults for the missing myPid, hostPid, mode and teams.
        try { o.put("t", "start"); o.put("map", map); o.put("bots", bots); o.put("seed", seed); } catch (Exception ignored) { }
        // When joined to a remote host, only a bare start command is sent, carrying no map or
        // seed.
        if (remote != null) { try { JSONObject cmd = new JSONObject(); cmd.put("cmd", "start"); remote.println(cmd.toString()); } catch (Exception ignored) { } }
        synchronized (peers) { for (Peer p : peers) { try { p.writer.println(o.toString()); } catch (Exception ignored) { } } }
    }

    /** Подключиться к хосту и вести обмен. */
    public static void join(final String host, final int port) {
        // All network work runs on a new thread. The 3000 ms limit applies only to connecting;
        // later reads block with no timeout. The host's first line is read and discarded unchecked
        // before the HELLO is sent.
        new Thread(new Runnable() { public void run() {
            final Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 3000);
                final BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                final PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
                r.readLine(); // IXVARIA 1
                JSONObject hello = new JSONObject();
                hello.put("nick", nick);
                hello.put("key", ACCESS_KEY);
                pw.println("HELLO " + hello.toString());
                // Published only after the HELLO is written, so commands from the page cannot
                // arrive ahead of the handshake. Whether a later failure is reported as
                // lanJoinFail or lanLost depends on this being set.
                remote = pw;
                JSONObject joined = new JSONObject();
                joined.put("type", "lanJoined"); joined.put("host", host); joined.put("port", port);
                emit(joined.toString());
                String line;
                // Each line is one JSON object, dispatched on t. Unknown types and unparseable
                // lines are dropped by the inner catch without ending the connection.
                while ((line = r.readLine()) != null) {
                    try {
                        JSONObject msg = new JSONObject(line);
                        // A room from the host is re-emitted as lanRoom, with waste and 8 standing
                        // in for a missing map or bot count.
                        if ("room".equals(msg.optString("t"))) {
                            JSONObject ev = new JSONObject();
                            ev.put("type", "lanRoom");
                            ev.put("map", msg.optString("map", "waste")); ev.put("bots", msg.optInt("bots", 8));
                            ev.put("players", msg.optJSONArray("players"));
                            emit(ev.toString());
                        } else if ("rooms".equals(msg.optString("t")) || "room_state".equals(msg.optString("t"))) {
                            // состояние лобби с удалённого хоста → пробрасываем в JS
                            JSONObject ev = new JSONObject();
                            // The type is copied from t, so the page receives either rooms or
                            // room_state. endsIn, running and limit always get a value, defaulting
                            // to 0, false and 100.
                            ev.put("type", msg.optString("t"));
                            if (msg.has("items")) ev.put("items", msg.optJSONArray("items"));
                            if (msg.has("map")) ev.put("map", msg.optString("map"));
                            ev.put("endsIn", msg.optInt("endsIn", 0));
                            ev.put("running", msg.optBoolean("running", false)); ev.put("limit", msg.optInt("limit", 100));
                            if (msg.has("players")) ev.put("players", msg.opt("players"));
                            emit(ev.toString());
                        } else if ("error".equals(msg.optString("t"))) {
                            JSONObject ev = new JSONObject();
                            ev.put("type", "lanError"); ev.put("reason", msg.optString("reason", "ошибка сервера"));
                            emit(ev.toString());
                        } else if ("relay".equals(msg.optString("t"))) {
                            JSONObject ev = new JSONObject();
                            ev.put("type", "relay"); ev.put("from", msg.optInt("from", 0));
                            // The data stays a string, so the payload is forwarded without being
                            // parsed here.
                            ev.put("data", msg.optString("data", "{}"));
                            emit(ev.toString());
                        } else if ("start".equals(msg.optString("t"))) {
                            JSONObject ev = new JSONObject();
                            ev.put("type", "lanStart");
                            ev.put("map", msg.optString("map", "waste")); ev.put("bots", msg.optInt("bots", 8)); ev.put("seed", msg.optLong("seed", 0));
                            if (msg.has("players")) ev.put("players", msg.optJSONArray("players"));
                            ev.put("myPid", msg.optInt("myPid", 1)); ev.put("hostPid", msg.optInt("hostPid", 1));
                            ev.put("mode", msg.optString("mode", "")); ev.put("teams", msg.optInt("teams", 0));
                            emit(ev.toString());
                        } else if ("pong".equals(msg.optString("t"))) {
                            JSONObject ev = new JSONObject();
                            ev.put("type", "pong"); ev.put("ts", msg.optLong("ts", 0));
                            emit(ev.toString());
                        }
                    } catch (Exception ignored) { }
                }
                // Reached on a clean EOF. remote is cleared first, so later relay, result and ping
                // calls do nothing and vote() reports an error.
                remote = null;
                JSONObject lost = new JSONObject();
                lost.put("type", "lanLost"); lost.put("reason", "связь с сервером потеряна");
                emit(lost.toString());
            } catch (Exception e) {
                try {
                    JSONObject err = new JSONObject();
                    // If remote is still set, the handshake had completed, so the failure counts
                    // as a lost link; otherwise the connect or greeting failed. It must be read
                    // before it is cleared on the next line.
                    err.put("type", remote == null ? "lanJoinFail" : "lanLost");
                    err.put("reason", e.getMessage() == null ? "нет связи" : e.getMessage());
                    remote = null;
                    emit(err.toString());
                } catch (Exception ignored) { }
            } finally { try { s.close(); } catch (Exception ignored) { } }
        } }).start();
    }

    public static void relay(String data) {
        // Does nothing when not joined. Relay payloads travel only to a remote host, never to
        // local guests.
        if (remote == null || data == null) return;
        try { JSONObject o = new JSONObject(); o.put("cmd", "relay"); o.put("data", data); remote.println(o.toString()); }
        catch (Exception ignored) { }
    }

    public static void result(int place, int territory, int elapsed) {
        if (remote == null) return;
        try {
            JSONObject o = new JSONObject(); o.put("cmd", "result");
            o.put("place", place); o.put("territory", territory); o.put("elapsed", elapsed);
            remote.println(o.toString());
        } catch (Exception ignored) { }
    }

    public static void vote(String m) {
        // Unlike relay() and ping(), vote() reports a missing link to the page.
        if (remote == null) {
            try { JSONObject err = new JSONObject(); err.put("type", "lanError"); err.put("reason", "нет связи с сервером"); emit(err.toString()); }
            catch (Exception ignored) { }
            return;
        }
        try { JSONObject o = new JSONObject(); o.put("cmd", "room"); o.put("map", m); remote.println(o.toString());
            // println never throws. checkError() flushes and reports whether any write on this
            // writer has failed, which is how a dead link is noticed here.
            if (remote.checkError()) { remote = null; JSONObject err = new JSONObject(); err.put("type", "lanError"); err.put("reason", "нет связи с сервером"); emit(err.toString()); } }
        catch (Exception ignored) { }
    }

    public static void ping(long ts) {
        if (remote == null) return;
        try { JSONObject o = new JSONObject(); o.put("cmd", "ping"); o.put("ts", ts); remote.println(o.toString());
            // A failure only clears remote; unlike vote(), no event is sent.
            if (remote.checkError()) remote = null; }
        catch (Exception ignored) { }
    }

    /**
     * Null or empty names are ignored, so the current nick stays in place.
     */
    public static void setNick(String n) { if (n != null && n.length() > 0) nick = n; }
}
