/*
 * Stand-in for the internet game server (a game's server is not rebuilt here): the plainest TCP line
 * server that lets LanServer.join and every command it sends run. Rooms are kept by map; the access
 * key is not checked. Start: mvn -q compile exec:java@server -Dexec.args=PORT (loopback only).
 */
package com.ixvaria.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    static class Client { int pid; String nick; PrintWriter out; Room room; }
    static class Room { String map; int bots = 8; final List<Client> players = new ArrayList<>(); }

    static final List<Room> rooms = new ArrayList<>();
    static int lastPid = 0;

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("game server on " + server.getLocalSocketAddress());
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static void serve(Socket s) {
        Client c = new Client();
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            c.out = new PrintWriter(s.getOutputStream(), true);
            c.out.println("IXVARIA 1");
            String hello = in.readLine();
            if (hello == null || !hello.startsWith("HELLO")) return;
            c.nick = hello.substring(5).trim();
            if (c.nick.startsWith("{")) c.nick = new JSONObject(c.nick).optString("nick", "Игрок");
            synchronized (rooms) {
                c.pid = ++lastPid;
                JSONArray items = new JSONArray();
                for (Room r : rooms) items.put(new JSONObject().put("map", r.map).put("players", r.players.size()));
                c.out.println(new JSONObject().put("t", "rooms").put("items", items));
            }
            for (String line; (line = in.readLine()) != null; ) synchronized (rooms) { command(c, line); }
        } catch (Exception ignored) {
        } finally {
            synchronized (rooms) { leave(c); }
        }
    }

    static void command(Client c, String line) throws Exception {
        JSONObject m;
        try { m = new JSONObject(line); } catch (Exception e) { error(c, "не JSON"); return; }
        String cmd = m.optString("cmd");
        if ("ping".equals(cmd)) { c.out.println(new JSONObject().put("t", "pong").put("ts", m.optLong("ts"))); return; }
        if ("result".equals(cmd)) { System.out.println("result from " + c.nick + ": " + m); return; }
        if ("room".equals(cmd)) {
            String map = m.optString("map");
            if (map.isEmpty()) { error(c, "карта не указана"); return; }
            leave(c);
            Room r = null;
            for (Room x : rooms) if (x.map.equals(map)) r = x;
            if (r == null) { r = new Room(); r.map = map; rooms.add(r); }
            r.players.add(c); c.room = r;
            sendState(r);
            return;
        }
        if (!"settings".equals(cmd) && !"start".equals(cmd) && !"relay".equals(cmd)) { error(c, "неизвестная команда"); return; }
        Room r = c.room;
        if (r == null) { error(c, "вы не в комнате"); return; }
        if ("settings".equals(cmd)) {
            r.map = m.optString("map", r.map); r.bots = m.optInt("bots", r.bots);
            for (Client p : r.players) p.out.println(state(r, "room").put("bots", r.bots));
        } else if ("start".equals(cmd)) {
            int seed = new Random().nextInt(Integer.MAX_VALUE);
            for (Client p : r.players) p.out.println(state(r, "start").put("bots", r.bots).put("seed", seed)
                    .put("myPid", p.pid).put("hostPid", r.players.get(0).pid));
        } else {
            for (Client p : r.players) if (p != c) p.out.println(new JSONObject().put("t", "relay").put("from", c.pid).put("data", m.optString("data")));
        }
    }

    static JSONObject state(Room r, String t) throws Exception {
        JSONArray players = new JSONArray();
        for (Client p : r.players) players.put(new JSONObject().put("pid", p.pid).put("name", p.nick));
        return new JSONObject().put("t", t).put("map", r.map).put("players", players);
    }

    static void sendState(Room r) throws Exception {
        for (Client p : r.players) p.out.println(state(r, "room_state"));
    }

    static void leave(Client c) {
        Room r = c.room;
        if (r == null) return;
        r.players.remove(c); c.room = null;
        if (r.players.isEmpty()) rooms.remove(r);
        else try { sendState(r); } catch (Exception ignored) { }
    }

    static void error(Client c, String reason) throws Exception {
        c.out.println(new JSONObject().put("t", "error").put("reason", reason));
    }
}
