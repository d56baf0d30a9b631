/*
 * STAND-IN for the Playhub game server, which is not part of this project. A plain in-memory
 * server speaking the client's frame (see Games and ServerRequestThread): accounts, sessions,
 * notices, points, private messages, message boards, personal details, pairing of players and
 * the relay of their moves. Nothing is kept on disk. Start: java stubs/playhub/PlayhubServer.java PORT
 */

package playhub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class PlayhubServer {

    private static final class Player {
        String name;
        String password;
        int session;
        boolean noticeDue;
        Map<Byte, Integer> points = new HashMap<>();
        List<byte[]> mail = new ArrayList<>();
        String email = "", phone = "", greeting = "";
        /** Transferables from the opponent: {type, bytes...}. */
        List<byte[]> queue = new ArrayList<>();
        Match match;
        String wanted;
        long searchedAt;
    }

    private static final class Match {
        Player first, second;
        byte game;
        boolean declined;
        boolean acceptedFirst, acceptedSecond;

        Player other(Player p) {
            return p == first ? second : first;
        }
    }

    private final Map<String, Player> players = new HashMap<>();
    private final Map<Byte, List<byte[]>> boards = new HashMap<>();
    /** Searching players, the first searcher first. */
    private final List<Player> searching = new ArrayList<>();
    private final Random random = new Random();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new PlayhubServer().start(port);
        System.out.println("Playhub stand-in on http://127.0.0.1:" + port + "/");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            DataInputStream in = new DataInputStream(ex.getRequestBody());
            String name = in.readUTF();
            byte game = in.readByte();
            int session = in.readInt();
            in.readByte();
            long id = in.readLong();
            byte type = in.readByte();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            synchronized (this) {
                reply = answer(name, game, session, id, type,
                        new DataInputStream(new java.io.ByteArrayInputStream(payload)));
            }
        } catch (IOException e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    /** One reply: the packets, each carrying the request's id. */
    private static final class Reply {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        int count;

        void add(long id, byte type, byte[] payload) throws IOException {
            out.writeLong(id);
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            count++;
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            new DataOutputStream(all).writeInt(count);
            bytes.writeTo(all);
            return all.toByteArray();
        }
    }

    private static final class Payload {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Payload(boolean ok) throws IOException {
            out.writeBoolean(ok);
        }
    }

    private static byte[] refuse(String reason) throws IOException {
        Payload p = new Payload(false);
        p.out.writeUTF(reason);
        return p.bytes.toByteArray();
    }

    private static byte[] readMessage(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(in.readUTF());
        String recipient = in.readUTF();
        out.writeUTF(recipient);
        out.writeUTF(in.readUTF());
        out.writeLong(in.readLong());
        return bytes.toByteArray();
    }

    private static String recipientOf(byte[] message) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(message));
        in.readUTF();
        return in.readUTF();
    }

    private static void writeMessages(DataOutputStream out, List<byte[]> messages) throws IOException {
        out.writeInt(messages.size());
        for (byte[] m : messages) {
            out.write(m);
        }
    }

    private byte[] answer(String name, byte game, int session, long id, byte type, DataInputStream in)
            throws IOException {
        Reply reply = new Reply();
        Player me = players.get(name);
        if (type != 1 && type != 2 && (me == null || me.session != session)) {
            Payload p = new Payload(true);
            p.out.writeUTF("Your session has ended. Please start the game again.");
            reply.add(id, (byte) 17, p.bytes.toByteArray());
            return reply.toBytes();
        }
        Payload ok = new Payload(true);
        byte[] answer = null;
        switch (type) {
            case 1: // REGISTER
            case 2: // LOGIN
                String newName = in.readUTF();
                String password = in.readUTF();
                me = players.get(newName);
                if (type == 1 && me != null) {
                    answer = refuse("The name " + newName + " is taken.");
                    break;
                }
                if (type == 1) {
                    me = new Player();
                    me.name = newName;
                    me.password = password;
                    players.put(newName, me);
                } else if (me == null || !me.password.equals(password)) {
                    answer = refuse("Wrong name or password.");
                    break;
                }
                me.session = 1 + random.nextInt(Integer.MAX_VALUE - 1);
                me.noticeDue = true;
                ok.out.writeInt(me.session);
                break;
            case 3: // STATUS
                ok.out.writeUTF(me.noticeDue
                        ? "Welcome " + me.name + "! " + me.mail.size() + " new messages are waiting." : "");
                me.noticeDue = false;
                break;
            case 4: // STATS
                Integer points = me.points.get(in.readByte());
                ok.out.writeInt(points == null ? 0 : points);
                break;
            case 5: // DETAILS
                ok.out.writeUTF(me.email);
                ok.out.writeUTF(me.phone);
                ok.out.writeUTF(me.greeting);
                ok.out.writeInt(0);
                break;
            case 6: // SAVE_DETAILS
                me.email = in.readUTF();
                me.phone = in.readUTF();
                me.greeting = in.readUTF();
                break;
            case 7: // INBOX
                writeMessages(ok.out, me.mail);
                me.mail.clear();
                break;
            case 8: // MAIL
                byte[] mail = readMessage(in);
                String recipient = recipientOf(mail);
                Player to = players.get(recipient);
                if (to == null) {
                    answer = refuse("There is no player " + recipient + ".");
                    break;
                }
                to.mail.add(mail);
                break;
            case 9: // BOARD
            case 10: // POST
                byte room = in.readByte();
                List<byte[]> board = boards.computeIfAbsent(room, r -> new ArrayList<>());
                if (type == 10) {
                    board.add(readMessage(in));
                }
                writeMessages(ok.out, board);
                break;
            case 11: // SEARCH
                search(me, in.readUTF(), game, ok.out);
                break;
            case 12: // CANCEL
                searching.remove(me);
                break;
            case 13: // ACCEPT
                if (me.match == null || me.match.declined) {
                    me.match = null;
                    answer = refuse("Your opponent declined the game.");
                    break;
                }
                if (me == me.match.first) {
                    me.match.acceptedFirst = true;
                } else {
                    me.match.acceptedSecond = true;
                }
                ok.out.writeBoolean(me.match.acceptedFirst && me.match.acceptedSecond);
                break;
            case 14: // DECLINE
                if (me.match != null) {
                    me.match.declined = true;
                    me.match = null;
                }
                break;
            case 15: // POLL
                for (byte[] t : me.queue) {
                    reply.add(id, t[0], java.util.Arrays.copyOfRange(t, 1, t.length));
                }
                me.queue.clear();
                break;
            case -1: // a ChatMessage or
            case -2: // a Play for the opponent
                if (me.match != null) {
                    byte[] t = new byte[in.available() + 1];
                    t[0] = type;
                    in.readFully(t, 1, t.length - 1);
                    me.match.other(me).queue.add(t);
                }
                break;
            case 16: // GIVE_UP
                if (me.match != null) {
                    Player winner = me.match.other(me);
                    winner.points.merge(me.match.game, 1, Integer::sum);
                    Payload won = new Payload(true); // a Play: its gameOverMessage, no moves
                    won.out.writeUTF("You WON!");
                    won.out.writeByte(0);
                    byte[] play = won.bytes.toByteArray();
                    byte[] t = new byte[play.length + 1];
                    t[0] = -2;
                    System.arraycopy(play, 0, t, 1, play.length);
                    winner.queue.add(t);
                    winner.match = null;
                    me.match = null;
                }
                break;
            default:
                answer = refuse("Unknown request " + type + ".");
        }
        if (reply.count == 0) {
            reply.add(id, type, answer != null ? answer : ok.bytes.toByteArray());
        }
        return reply.toBytes();
    }

    private static boolean fits(Player p, Player q) {
        return (p.wanted.equals("") || p.wanted.equals(q.name)) && (q.wanted.equals("") || q.wanted.equals(p.name));
    }

    /** Pairs two searching players whose wanted opponents fit; the first searcher moves first. */
    private void search(Player me, String wanted, byte game, DataOutputStream out) throws IOException {
        long now = System.currentTimeMillis();
        searching.removeIf(p -> now - p.searchedAt > 10000);
        if (me.match == null || me.match.declined || (me.match.acceptedFirst && me.match.acceptedSecond)) {
            me.match = null;
            me.wanted = wanted;
            me.searchedAt = now;
            if (!searching.contains(me)) {
                searching.add(me);
            }
            for (Player other : searching) {
                if (other != me && fits(other, me)) {
                    Match m = new Match();
                    m.first = other;
                    m.second = me;
                    m.game = game;
                    other.match = m;
                    me.match = m;
                    other.queue.clear();
                    me.queue.clear();
                    searching.remove(other);
                    searching.remove(me);
                    break;
                }
            }
        }
        out.writeBoolean(me.match != null);
        if (me.match != null) {
            Player opponent = me.match.other(me);
            out.writeUTF(opponent.name);
            Integer points = opponent.points.get(game);
            out.writeInt(points == null ? 0 : points);
            out.writeUTF(opponent.greeting);
            out.writeBoolean(me == me.match.first);
            out.writeInt(0);
        }
    }
}
