/*
 * Runs LanServer against real loopback sockets, with a queue standing in for the page. The
 * callback passed to init parses each event string into page, and event() takes the events off one
 * at a time, in order, so each test must consume every event it causes before it checks the next
 * one. Line wraps one end of a socket with a five-second read timeout. guest() plays a guest
 * through the greeting and hello, and the last tests play the host that a joining LanServer talks
 * to. LanServer's state is static, so reset() restores it before each test, and stopHosting()
 * closes what a test opened and waits for the events that closing causes.
 */
package com.ixvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** LanServer over loopback, with a sink standing where the page is. */
public class LanServerTest {
    /**
     * A blocking queue, so event() can wait up to five seconds for an event that arrives late.
     */
    final BlockingQueue<JSONObject> page = new LinkedBlockingQueue<>();
    /** Guests that said HELLO: left open, a collected socket would leave in a later test. */
    final List<Line> guests = new ArrayList<>();

    /** One end of a line connection. */
    static class Line {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Line(Socket s) throws IOException {
            socket = s;
            // A line that never comes makes readLine throw after five seconds and fail the test,
            // instead of hanging it.
            s.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            out = new PrintWriter(s.getOutputStream(), true);
        }

        JSONObject json() throws Exception { return new JSONObject(in.readLine()); }
    }

    @Before
    public void reset() throws Exception {
        // A string that is not JSON becomes a RuntimeException in the thread that delivers it,
        // instead of being an event that is silently lost.
        LanServer.init(json -> { try { page.add(new JSONObject(json)); } catch (Exception e) { throw new RuntimeException(e); } });
        // Borrows an ephemeral port and closes it, so LanServer hosts on a port that was free a
        // moment ago.
        try (ServerSocket free = new ServerSocket(0)) { LanServer.port = free.getLocalPort(); }
        // LanServer keeps these in static fields, so without this one test's server, link or peers
        // would carry into the next test.
        LanServer.hosted = false; LanServer.server = null; LanServer.remote = null; LanServer.peers.clear();
        // The exact strings asserted later (map waste, 8 bots, host name Хост) depend on these
        // defaults.
        LanServer.map = "waste"; LanServer.bots = 8; LanServer.nick = "Хост";
    }

    @After
    public void stopHosting() throws Exception {
        // Closing a guest makes the host send the page a lanRoom, as the leave in
        // guestsJoinWithEitherHelloAndLeave shows; waiting for it keeps that event out of the next
        // test.
        for (Line g : guests) if (!g.socket.isClosed()) { g.socket.close(); event("lanRoom"); }
        // Closing the listening socket gives a lanError, which is consumed here for the same
        // reason.
        if (LanServer.server != null) { LanServer.server.close(); event("lanError"); }
    }

    JSONObject event(String type) throws Exception {
        // A missing event fails with the expected type in the message, and so does a wrong type,
        // so callers must take events in the order LanServer sends them.
        JSONObject e = page.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + type, e);
        assertEquals(type, e.getString("type"));
        return e;
    }

    Line guest(String hello) throws Exception {
        Line g = new Line(new Socket("localhost", LanServer.port));
        // The host greets each connection with this line before it reads the hello.
        assertEquals("IXVARIA 1", g.in.readLine());
        g.out.println(hello);
        // Only hello lines are kept for closing later, because the host is expected to drop any
        // other opener itself.
        if (hello.startsWith("HELLO")) guests.add(g);
        return g;
    }

    static String names(JSONObject room) throws Exception {
        StringBuilder b = new StringBuilder();
        // Gives the names in array order, separated by spaces: the host, then the guests in
        // joining order, for example "Хост Bob Ann".
        for (int i = 0; i < room.getJSONArray("players").length(); i++) b.append(room.getJSONArray("players").getJSONObject(i).getString("name")).append(' ');
        return b.toString().trim();
    }

    @Test
    public void hostingARoomReportsATakenPortThenOpensOneSocket() throws Exception {
        // While the port is held, start() still reports lanInfo and then lanError.
        try (ServerSocket taken = new ServerSocket(LanServer.port)) {
            LanServer.start();
            event("lanInfo");
            event("lanError");
        }
        LanServer.start();
        assertEquals(LanServer.port, event("lanInfo").getInt("port"));
        JSONObject room = event("lanRoom");
        assertEquals("Хост", names(room));
        assertEquals(true, room.getJSONArray("players").getJSONObject(0).getBoolean("host"));
        ServerSocket first = LanServer.server;
        // Starting again while already hosting repeats lanInfo and lanRoom but keeps the same
        // ServerSocket.
        LanServer.start();
        event("lanInfo");
        event("lanRoom");
        assertSame(first, LanServer.server);
    }

    @Test
    public void guestsJoinWithEitherHelloAndLeave() throws Exception {
        LanServer.start();
        event("lanInfo"); event("lanRoom");
        Line bob = guest("HELLO Bob");
        // A new guest's first line is the room with itself included, while the page gets lanPeer
        // rather than lanRoom for a join.
        JSONObject room = bob.json();
        assertEquals("room", room.getString("t"));
        assertEquals("Хост Bob", names(room));
        assertEquals("Bob", event("lanPeer").getString("name"));
        bob.json();
        Line ann = guest("HELLO {\"nick\":\"Ann\"}");
        assertEquals("Хост Bob Ann", names(ann.json()));
        assertEquals("Хост Bob Ann", names(bob.json()));
        assertEquals("Ann", event("lanPeer").getString("name"));

        Line stranger = guest("GET / HTTP/1.0");
        // A non-HELLO opener is dropped: the host closes the connection and readLine sees the end
        // of the stream.
        assertNull(stranger.in.readLine());
        ann.socket.close();
        // A guest leaving updates the remaining guests and, unlike a join, the page too.
        assertEquals("Хост Bob", names(bob.json()));
        assertEquals("Хост Bob", names(event("lanRoom")));
    }

    @Test
    public void settingsAndStartReachGuests() throws Exception {
        LanServer.start();
        event("lanInfo"); event("lanRoom");
        Line bob = guest("HELLO Bob");
        bob.json(); bob.json(); event("lanPeer");
        LanServer.setSettings("ice", 3);
        JSONObject room = bob.json();
        assertEquals("ice", room.getString("map"));
        assertEquals(3, room.getInt("bots"));
        assertEquals("ice", event("lanRoom").getString("map"));
        LanServer.startMatch();
        // Compared as raw text, so key order and the seed of 0 are part of what is checked.
        assertEquals("{\"t\":\"start\",\"map\":\"ice\",\"bots\":3,\"seed\":0}", bob.in.readLine());
    }

    @Test
    public void joinedGuestPassesHostLinesToThePageAndCommandsToTheHost() throws Exception {
        try (ServerSocket host = new ServerSocket(0)) {
            LanServer.join("localhost", host.getLocalPort());
            Line h = new Line(host.accept());
            h.out.println("IXVARIA 1");
            // substring(6) removes "HELLO " and leaves the JSON the joining side sends, with its
            // nick and access key.
            JSONObject hello = new JSONObject(h.in.readLine().substring(6));
            assertEquals("Хост", hello.getString("nick"));
            assertEquals(LanServer.ACCESS_KEY, hello.getString("key"));
            assertEquals(host.getLocalPort(), event("lanJoined").getInt("port"));

            h.out.println("{\"t\":\"room\",\"players\":[{\"name\":\"Ann\"}]}");
            // Host lines are renamed by type for the page; a room gets map and bots from
            // LanServer's own settings, here the waste and 8 set in reset().
            assertEquals("{\"type\":\"lanRoom\",\"map\":\"waste\",\"bots\":8,\"players\":[{\"name\":\"Ann\"}]}", event("lanRoom").toString());
            h.out.println("{\"t\":\"rooms\",\"items\":[]}");
            // Fields the host left out are filled with defaults: endsIn 0, running false, limit
            // 100.
            assertEquals("{\"type\":\"rooms\",\"items\":[],\"endsIn\":0,\"running\":false,\"limit\":100}", event("rooms").toString());
            // A line that is not JSON gives no event, so the next event must be the room_state.
            h.out.println("not json");
            h.out.println("{\"t\":\"room_state\",\"map\":\"ice\",\"running\":true,\"players\":[]}");
            assertEquals("{\"type\":\"room_state\",\"map\":\"ice\",\"endsIn\":0,\"running\":true,\"limit\":100,\"players\":[]}", event("room_state").toString());
            h.out.println("{\"t\":\"error\"}");
            assertEquals("ошибка сервера", event("lanError").getString("reason"));
            h.out.println("{\"t\":\"relay\",\"from\":2,\"data\":\"{\\\"x\\\":1}\"}");
            assertEquals("{\"type\":\"relay\",\"from\":2,\"data\":\"{\\\"x\\\":1}\"}", event("relay").toString());
            h.out.println("{\"t\":\"start\",\"seed\":7,\"myPid\":2}");
            // start becomes lanStart: map and bots come from the local settings, and hostPid, mode
            // and teams default to 1, an empty string and 0.
            assertEquals("{\"type\":\"lanStart\",\"map\":\"waste\",\"bots\":8,\"seed\":7,\"myPid\":2,\"hostPid\":1,\"mode\":\"\",\"teams\":0}", event("lanStart").toString());
            h.out.println("{\"t\":\"pong\",\"ts\":42}");
            assertEquals(42, event("pong").getLong("ts"));

            LanServer.relay("{\"x\":1}");
            // Calls from the page go to the host as cmd lines; relay data stays a JSON string and
            // is not nested as an object.
            assertEquals("{\"cmd\":\"relay\",\"data\":\"{\\\"x\\\":1}\"}", h.in.readLine());
            LanServer.result(1, 40, 90);
            assertEquals("{\"cmd\":\"result\",\"place\":1,\"territory\":40,\"elapsed\":90}", h.in.readLine());
            LanServer.vote("ice");
            assertEquals("{\"cmd\":\"room\",\"map\":\"ice\"}", h.in.readLine());
            LanServer.ping(42);
            assertEquals("{\"cmd\":\"ping\",\"ts\":42}", h.in.readLine());
            // While joined, new settings update the page and are also sent to the host.
            LanServer.setSettings("ice", 2);
            event("lanRoom");
            assertEquals("{\"cmd\":\"settings\",\"map\":\"ice\",\"bots\":2}", h.in.readLine());
            LanServer.startMatch();
            assertEquals("{\"cmd\":\"start\"}", h.in.readLine());

            h.socket.close();
            // Losing the host gives lanLost and clears the link.
            event("lanLost");
            assertNull(LanServer.remote);
        }
    }

    @Test
    public void joinThatCannotConnectFails() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        LanServer.join("localhost", closed);
        event("lanJoinFail");
    }

    @Test
    public void voteWithoutAWorkingLinkTellsThePage() throws Exception {
        LanServer.vote("ice");
        assertEquals("нет связи с сервером", event("lanError").getString("reason"));
        // PrintWriter swallows IOExceptions and only records them, so this checks that a write
        // that fails silently still gives lanError and drops the link.
        LanServer.remote = new PrintWriter(new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("broken"); }
        });
        LanServer.vote("ice");
        assertEquals("нет связи с сервером", event("lanError").getString("reason"));
        assertNull(LanServer.remote);
    }
}
