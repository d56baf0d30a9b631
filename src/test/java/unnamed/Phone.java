package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cotopia.games.midp.Games;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import playhub.PlayhubServer;

/**
 * Ball Shot in MicroEmulator's headless phone, against the Playhub stand-in on this machine, and a
 * user's hands on it: one phone a test JVM.
 */
final class Phone {

    static PlayhubServer server;
    static int port;

    /** Starts the stand-in and Ball Shot, as the JAD points it at the stand-in. */
    static void start() throws Exception {
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        startServer();
        File jad = File.createTempFile("BallShot", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Ball Shot, , unnamed.BallShot\nMIDlet-Name: Ball Shot\n"
                + "Playhub-URL: http://127.0.0.1:" + port + "/\n");
        w.close();
        // With the system class loader, Ball Shot's classes are the ones this test loads, so the
        // casts to Games, GameScreen and ResultsScreen hold.
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.BallShot"});
        // Later steps read current() at once, so start returns only after a first screen is set.
        await("the first screen", new Condition() {
            public boolean holds() {
                return current() != null;
            }
        });
    }

    static void startServer() throws IOException {
        server = new PlayhubServer();
        server.start(port);
    }

    /** Starts Ball Shot again on the same phone, as after the user closed it. */
    static void restart() throws Exception {
        // instanceof is false while no MIDlet runs, so logout is only called on a running Ball
        // Shot.
        if (MIDletBridge.getCurrentMIDlet() instanceof Games) {
            games().logout();
        }
        GameMenuController.release();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Done only when the new MIDlet runs and shows a screen.
        await("Ball Shot to start", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof Games && current() != null;
            }
        });
    }

    /** A phone that never ran Ball Shot: its record stores erased, Ball Shot started. */
    static void fresh() throws Exception {
        // MIDP gives null, not an empty array, when there are no record stores.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        restart();
    }

    static Games games() {
        return (Games) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Checks every 50 ms for 20 s, so at most about 400 times, then fails with what the phone
     * shows.
     */
    static void await(String what, Condition c) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (c.holds()) {
                return;
            }
        }
        fail("waited in vain for " + what + "; the phone shows " + describe(current()));
    }

    /** The title and text of a screen, and an alert's text. */
    static String describe(Displayable d) {
        if (d == null) {
            return "nothing";
        }
        StringBuffer text = new StringBuffer(d.getClass().getName() + ": " + d.getTitle());
        if (d instanceof ResultsScreen) {
            try {
                // ResultsScreen keeps its text in a private field named text. If that field is
                // missing, only the title is described.
                java.lang.reflect.Field f = ResultsScreen.class.getDeclaredField("text");
                f.setAccessible(true);
                text.append(" | ").append(f.get(d));
            } catch (ReflectiveOperationException e) {
            }
        } else if (d instanceof Alert) {
            text.append(" | ").append(((Alert) d).getString());
        } else if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                // An item with no label adds "null".
                text.append(" | ").append(item.getLabel());
                if (item instanceof StringItem) {
                    text.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    text.append(((TextField) item).getString());
                }
            }
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                text.append(" | ").append(((List) d).getString(i));
            }
        }
        return text.toString();
    }

    /** Waits until the phone shows a screen whose text holds all the parts. */
    static Displayable shows(final String... parts) throws Exception {
        // Parts match as substrings anywhere in one description, so "Welcome gamer1" is also found
        // on a screen saying "Welcome gamer12".
        await(String.join(", ", parts), new Condition() {
            public boolean holds() {
                String text = describe(current());
                for (String part : parts) {
                    if (!text.contains(part)) {
                        return false;
                    }
                }
                return true;
            }
        });
        return current();
    }

    /** Dismisses the alert on top, as its Done key does. */
    static void dismiss() throws Exception {
        fire(current(), Alert.DISMISS_COMMAND);
    }

    private static Object call(Displayable d, String method) throws Exception {
        // MIDP has no public getter for a screen's commands or listener, so these methods of
        // Displayable are called by reflection.
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** Presses the soft key of the current screen labelled so. */
    static void press(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                fire(d, c);
                return;
            }
        }
        fail("no " + label + " key on " + describe(d));
    }

    /** Fires the command and gives the phone two seconds to show the screen that it brings. */
    private static void fire(final Displayable d, Command c) throws Exception {
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
        // At most 40 waits of 50 ms, 2 s in all. A command that leaves the same screen up costs
        // the full 2 s and does not fail.
        for (int i = 0; i < 40 && current() == d; i++) {
            Thread.sleep(50);
        }
    }

    /** Chooses the row of the current list that holds the text. */
    static void choose(String row) throws Exception {
        // Waits for a screen holding the row. A screen that is not a List fails the cast.
        List list = (List) shows(row);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).contains(row)) {
                // Selecting and then firing SELECT_COMMAND is what the select key of an implicit
                // list does.
                list.setSelectedIndex(i, true);
                fire(list, List.SELECT_COMMAND);
                return;
            }
        }
        fail("no " + row + " in " + describe(list));
    }

    /** Types into the current text box, or the current form's text fields in their order. */
    static void type(String... texts) {
        // A text box takes only the first text. With no texts at all this throws.
        if (current() instanceof TextBox) {
            ((TextBox) current()).setString(texts[0]);
            return;
        }
        Form form = (Form) current();
        int next = 0;
        // Texts beyond the form's text fields are dropped, and other items are skipped.
        for (int i = 0; i < form.size() && next < texts.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(texts[next++]);
            }
        }
    }

    static int players;

    /** A fresh phone on which a new player, named prefix and a number, has registered. */
    static String newPlayer(String prefix) throws Exception {
        fresh();
        String name = prefix + ++players;
        register(name);
        return name;
    }

    /** Registers a new player and goes on to the home menu. */
    static void register(String name) throws Exception {
        choose("Create new account");
        // The account form's fields in order: the name, then the password.
        type(name, "secret");
        press("OK");
        shows("Account created.");
        press("OK");
        skipNotice();
        shows("Welcome " + name);
    }

    /** Waits for the server's notice and presses a key on it. */
    static void skipNotice() throws Exception {
        await("the server's notice", new Condition() {
            public boolean holds() {
                return current() instanceof ResultsScreen;
            }
        });
        ((ResultsScreen) current()).keyPressed(-6);
    }

    /**
     * Another player, on another phone: speaks the client's frame to the stand-in directly and
     * gives back the reply's first packet.
     */
    static final class Player {
        final String name;
        int session;

        Player(String name) throws IOException {
            this.name = name;
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(p);
            out.writeUTF(name);
            out.writeUTF("secret");
            DataInputStream reply = ask(1, p.toByteArray());
            assertTrue(reply.readBoolean());
            session = reply.readInt();
        }

        DataInputStream ask(int type, Transferable t) throws IOException {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            t.write(new DataOutputStream(p));
            return ask(type, p.toByteArray());
        }

        DataInputStream ask(int type, byte[] payload) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            c.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            out.writeUTF(name);
            out.writeByte(10);
            out.writeInt(session);
            out.writeByte(1);
            out.writeLong(0);
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            DataInputStream in = new DataInputStream(c.getInputStream());
            // Only the packet count and the first packet's id, type and length are read. The
            // stream is left at that packet's payload.
            packets = in.readInt();
            in.readLong();
            replyType = in.readByte();
            in.readInt();
            return in;
        }

        int packets;
        byte replyType;

        /** Polls until the opponent's Transferable of that type comes. */
        Transferable awaitFromOpponent(final int type) throws Exception {
            final Transferable[] got = new Transferable[1];
            await("the opponent's " + type, new Condition() {
                public boolean holds() throws Exception {
                    DataInputStream in = ask(15, new byte[0]);
                    for (int i = 0; i < packets && got[0] == null; i++) {
                        if (i > 0) {
                            in.readLong();
                            replyType = in.readByte();
                            in.readInt();
                        }
                        // Packets of type zero or more start with a boolean. Transferables have
                        // negative types.
                        if (replyType >= 0) {
                            in.readBoolean();
                        } else {
                            // Type -1 is read as a ChatMessage and any other negative type as a
                            // Play.
                            Transferable t = replyType == -1 ? (Transferable) new ChatMessage() : new Play();
                            t.read(in);
                            got[0] = replyType == type ? t : null;
                        }
                    }
                    return got[0] != null;
                }
            });
            return got[0];
        }
    }
}
