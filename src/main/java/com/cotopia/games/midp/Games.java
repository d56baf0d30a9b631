/*
 * Runs the phone side of an online game client: account, status, stats, personal details,
 * messaging and match-making requests go to the server, and the replies drive the menu screens.
 * startApp starts one ServerRequestThread and creates the requests and responses vectors, which
 * every MoveSender started by send shares with it. handleIncomingPacket takes each reply with the
 * MoveSender it belongs to, switches on the packet type, and shows the next GameMenuController
 * screen. Replies with a negative type are game Transferables for the current match's controller.
 * The login, the preferences and the inbox are kept in RMS record stores on the phone.
 */
package com.cotopia.games.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.ChatMessage;
import unnamed.GameMenuController;
import unnamed.GameSession;
import unnamed.GameTypeMenu;
import unnamed.IncomingPacket;
import unnamed.MoveSender;
import unnamed.OutgoingPacket;
import unnamed.ServerRequestThread;
import unnamed.Transferable;

/**
 * The Playhub game client: the account, messaging and match-making jobs around a game, talking to
 * the Playhub server through one ServerRequestThread and the MoveSenders that feed it.
 */
public abstract class Games extends MIDlet {

    /**
     * Request and reply type codes. handleIncomingPacket switches on the same byte, so a reply
     * must carry its request's type.
     */
    private static final byte REGISTER = 1;
    private static final byte LOGIN = 2;
    private static final byte STATUS = 3;
    private static final byte STATS = 4;
    private static final byte DETAILS = 5;
    private static final byte SAVE_DETAILS = 6;
    private static final byte INBOX = 7;
    private static final byte MAIL = 8;
    private static final byte BOARD = 9;
    private static final byte POST = 10;
    private static final byte SEARCH = 11;
    private static final byte CANCEL = 12;
    private static final byte ACCEPT = 13;
    private static final byte DECLINE = 14;
    /**
     * POLL, CANCEL, DECLINE and GIVE_UP have no case in handleIncomingPacket, so a non-negative
     * reply of these types has its ok flag and reason read and nothing more.
     */
    private static final byte POLL = 15;
    private static final byte GIVE_UP = 16;
    /**
     * No method here sends EXIT; a reply of this type stops its sender and shows the server's
     * closing text, whichever request it answers.
     */
    private static final byte EXIT = 17;

    /**
     * Read once in startApp from the application property and exposed through getServerUrl.
     */
    private static String serverUrl;
    /**
     * Zero means no session: showError then falls back to the main menu. It is set from the LOGIN
     * or REGISTER reply and cleared by logout.
     */
    private static int sessionId;

    public String userName;
    public byte gameId;
    public String gameName;
    public String helpText;
    /**
     * Recomputed by getInboxMessages: unread and total counts of the stored inbox, as in the home
     * label "Inbox (1/2)".
     */
    public int newMessages;
    public int totalMessages;
    /**
     * Kept in the prefs record and copied into each GameSession when a match is found or replayed.
     */
    public int moveTimeLimit;
    /**
     * Must be set before startNewGame, cancelling, polling, giving up or replaying, since those
     * dereference it.
     */
    public GameSession currentMatch;
    /** Shows who moves first and the move time limit before a game; turn-based games want it. */
    public boolean showMatchDetails = true;

    /**
     * Starts at the game's slow period and is then overridden by the prefs record; it is the POLL
     * pause unless a fast poll is asked for.
     */
    private short pollPeriod;
    private Vector requests;
    private Vector responses;
    /**
     * Held only until the account reply arrives, so that a success can store the name and password
     * together.
     */
    private String password;
    /**
     * Remembered when a board is fetched or posted to, because the reply has to set the menu's
     * sendMode to the same room.
     */
    private byte boardRoom;
    /**
     * True from startNewGame until an opponent is found, the search's last reply arrives, or
     * cancelSearch runs.
     */
    private boolean searching;

    public Games(String gameName, byte gameId, String helpText) {
        this.gameName = gameName;
        this.gameId = gameId;
        this.helpText = helpText;
    }

    public abstract void playGame(GameSession session);

    public abstract GameTypeMenu createMenu();

    public abstract short getPollPeriodSlow();

    public abstract short getPollPeriodFast();

    protected void startApp() {
        // MIDP may call startApp again after pauseApp; a non-null requests vector means the thread
        // is already running, so the setup runs only once.
        if (requests != null) {
            return;
        }
        // The menu controller needs this instance before any screen is shown.
        GameMenuController.setGames(this);
        serverUrl = getAppProperty("Playhub-URL");
        requests = new Vector();
        responses = new Vector();
        // The thread must exist before the first send, including the automatic login just below.
        new ServerRequestThread(this, requests, responses).start();
        pollPeriod = getPollPeriodSlow();
        // Counts the stored messages for the home menu's inbox label.
        getInboxMessages();
        try {
            // The layout is an int and then a short, which must match savePreferences; a shorter
            // record throws and falls through to the main menu.
            byte[] prefs = readRecord("prefs");
            if (prefs != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(prefs));
                moveTimeLimit = in.readInt();
                pollPeriod = in.readShort();
            }
            // The stored login is "name\npassword", split at the first newline, so a name can't
            // contain a newline.
            byte[] stored = readRecord("login");
            if (stored != null) {
                String login = new String(stored, "UTF-8");
                int cut = login.indexOf('\n');
                login(login.substring(0, cut), login.substring(cut + 1));
                // The login reply chooses the next screen, so the main menu is skipped.
                return;
            }
        } catch (IOException e) {
        }
        menu().showMainMenu(null);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * notifyDestroyed does not call destroyApp itself, so it is called here first.
     */
    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static int getSessionId() {
        return sessionId;
    }

    public static int getVersion() {
        return 1;
    }

    public static String getReleaseDate() {
        return "1 August 2026";
    }

    private static GameMenuController menu() {
        return GameMenuController.getInstance();
    }

    public final void showError(String text) {
        // A logged-in user gets the error over the home menu; otherwise it goes over the main
        // menu.
        if (sessionId != 0) {
            menu().showHomeMenu(text);
        } else {
            menu().showMainMenu(text);
        }
    }

    // ---- sending ----

    /**
     * Starts a MoveSender for the packet: timeout 0 is a single exchange, -1 repeats for ever. The
     * display shows a screen some time after setCurrent, and an alert at once, so a sender under a
     * splash waits a second before it sends: a quick reply's alert would go under the splash.
     */
    private MoveSender send(OutgoingPacket packet, long initialWait, long timeout, long pause) {
        // Each sender runs on its own thread, so the calling screen code returns at once while the
        // sender queues its packet into the shared vectors.
        MoveSender sender = new MoveSender(this, packet, initialWait, timeout, pause, requests, responses);
        new Thread(sender).start();
        return sender;
    }

    private MoveSender send(OutgoingPacket packet) {
        return send(packet, 0, 0, 0);
    }

    /**
     * The packet body is the name and then the password, both UTF strings.
     */
    private void sendAccount(byte type, String name, String password) {
        userName = name;
        this.password = password;
        OutgoingPacket p = OutgoingPacket.create(type);
        try {
            p.writeUTF(name);
            p.writeUTF(password);
        } catch (IOException e) {
        }
        // The splash is bound to the sender; the reply in handleIncomingPacket picks the next
        // screen.
        menu().startTask("Connecting...", send(p, 1, 0, 0), false);
    }

    public final void register(String name, String password) {
        sendAccount(REGISTER, name, password);
    }

    public final void login(String name, String password) {
        sendAccount(LOGIN, name, password);
    }

    public final void logout() {
        // Only the in-memory session ends; erasing the stored login is left to storeLogin.
        sessionId = 0;
        userName = null;
    }

    /** Keeps the login (name and password on two lines) in the phone; "" erases it. */
    public final void storeLogin(String login) throws IOException {
        if (login.equals("")) {
            try {
                // Deleting the whole store leaves readRecord finding no record on the next start.
                // A store that doesn't exist makes the delete throw, and that is ignored.
                RecordStore.deleteRecordStore("login");
            } catch (Exception e) {
            }
        } else {
            writeRecord("login", login.getBytes("UTF-8"));
        }
    }

    public final void getServerStatus() {
        send(OutgoingPacket.create(STATUS));
    }

    public final void continueAfterInfo() {
        // After the "Account created." info this leads to the STATUS reply, so a new account
        // reaches the notice or home menu the same way a login does.
        getServerStatus();
    }

    public final void requestStats(byte game) {
        OutgoingPacket p = OutgoingPacket.create(STATS);
        try {
            p.writeByte(game);
        } catch (IOException e) {
        }
        send(p);
    }

    public final void requestPersonalDetails() {
        send(OutgoingPacket.create(DETAILS));
    }

    public final void savePersonalDetails(String email, String phone, String greeting) {
        OutgoingPacket p = OutgoingPacket.create(SAVE_DETAILS);
        try {
            p.writeUTF(email);
            p.writeUTF(phone);
            p.writeUTF(greeting);
        } catch (IOException e) {
        }
        send(p);
    }

    public final void fetchMessages(boolean inbox, byte room) {
        // An inbox fetch has no body; a board fetch carries the room byte, which is remembered for
        // the reply.
        OutgoingPacket p = OutgoingPacket.create(inbox ? INBOX : BOARD);
        try {
            if (!inbox) {
                boardRoom = room;
                p.writeByte(room);
            }
        } catch (IOException e) {
        }
        send(p);
    }

    public final void sendMessage(ChatMessage msg, boolean inbox, byte room) {
        OutgoingPacket p = OutgoingPacket.create(inbox ? MAIL : POST);
        try {
            // For a board post the room byte precedes the message, and the message's own write
            // follows for both kinds.
            if (!inbox) {
                boardRoom = room;
                p.writeByte(room);
            }
            msg.write(p);
        } catch (IOException e) {
        }
        send(p);
    }

    // ---- preferences ----

    public final int getMaxMoveTime() {
        return moveTimeLimit;
    }

    public final short getPollPeriod() {
        return pollPeriod;
    }

    public final void setPreferences(int maxMoveTime, short period, boolean flag) {
        // Applies at once but persists only when savePreferences writes the record.
        moveTimeLimit = maxMoveTime;
        pollPeriod = period;
    }

    public final void savePreferences() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(moveTimeLimit);
        out.writeShort(pollPeriod);
        writeRecord("prefs", bytes.toByteArray());
    }

    // ---- the phone's inbox: a record's id is its message's messageId ----

    public final ChatMessage[] getInboxMessages() {
        // Each record holds a read flag followed by the ChatMessage. The record id becomes
        // messageId, so readMessage and deleteMessage can address the record later.
        Vector found = new Vector();
        newMessages = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("inbox", true);
            // There is no filter or comparator, so the order is the record store's own. A failure
            // anywhere stops the walk, and the messages read so far are still returned.
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                ChatMessage msg = new ChatMessage();
                msg.messageId = id;
                msg.read = in.readBoolean();
                msg.read(in);
                if (!msg.read) {
                    newMessages++;
                }
                found.addElement(msg);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        totalMessages = found.size();
        ChatMessage[] msgs = new ChatMessage[found.size()];
        found.copyInto(msgs);
        return msgs;
    }

    private static byte[] inboxRecord(ChatMessage msg) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeBoolean puts the read flag in byte 0 as 1 or 0, and deleteMessages tests that byte
        // directly.
        out.writeBoolean(msg.read);
        msg.write(out);
        return bytes.toByteArray();
    }

    /** Marks the message read. */
    public static String readMessage(ChatMessage msg) {
        // Only an unread message has its record rewritten, with the flag now set.
        if (!msg.read) {
            msg.read = true;
            try {
                RecordStore store = RecordStore.openRecordStore("inbox", true);
                byte[] data = inboxRecord(msg);
                store.setRecord(msg.messageId, data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static String deleteMessage(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("inbox", true);
            store.deleteRecord(id);
            store.closeRecordStore();
            return "Message deleted.";
        } catch (Exception e) {
            // Returns null when the id no longer exists or the store fails.
            return null;
        }
    }

    /** Deletes the read messages (old) or all of them. */
    public static String deleteMessages(boolean old) {
        int deleted = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("inbox", true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                // With old set, only records whose first byte (the read flag) is non-zero go. With
                // it clear, every record goes.
                if (!old || store.getRecord(id)[0] != 0) {
                    store.deleteRecord(id);
                    deleted++;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // For example, deleting three gives "3 messages deleted."; deleting none gives null.
        return deleted == 0 ? null : deleted + " messages deleted.";
    }

    // ---- playing ----

    public final GameTypeMenu getGameTypeMenu() {
        return createMenu();
    }

    public final void customGameSetupFinished() {
        // A multiplayer setup goes to the server search; otherwise the game starts at once on the
        // phone.
        if (currentMatch.multiplayer) {
            startNewGame();
        } else {
            playGame(currentMatch);
        }
    }

    /** Searches for an opponent every 3 s for a minute; the wanted one or anyone. */
    public final void startNewGame() {
        OutgoingPacket p = OutgoingPacket.create(SEARCH);
        try {
            // An empty name stands for any opponent.
            p.writeUTF(currentMatch.opponentName == null ? "" : currentMatch.opponentName);
        } catch (IOException e) {
        }
        // This is set before sending, so Stop on the search splash can cancel.
        searching = true;
        menu().startTask("Searching for opponent...", send(p, 1, 60, 3), true);
    }

    public final void continueSearch() {
        startNewGame();
    }

    /** The search splash's Stop: cancels the search unless an opponent was already found. */
    public final boolean cancelSearch() {
        // Once a SEARCH reply has cleared searching, Stop sends nothing and reports false.
        if (!searching) {
            return false;
        }
        searching = false;
        send(OutgoingPacket.create(CANCEL));
        return true;
    }

    public final void acceptGame() {
        // Uses the same one-second wait, 60 timeout and 3 pause as the search, repeating until the
        // ACCEPT reply says the opponent is ready.
        menu().startTask("Waiting for opponent...", send(OutgoingPacket.create(ACCEPT), 1, 60, 3), false);
    }

    public final void declineGame() {
        send(OutgoingPacket.create(DECLINE));
    }

    public final void startPollingServer(boolean fast) {
        short period = fast ? getPollPeriodFast() : getPollPeriod();
        // Kept on the match so handleIncomingPacket can tell poll replies apart and releasePoller
        // can end the endless repeat.
        currentMatch.poller = send(OutgoingPacket.create(POLL), 0, -1, period);
    }

    public final void sendTransferableToOponent(Transferable t) {
        // The packet's type is the Transferable's own type, and its body is whatever the
        // Transferable writes.
        OutgoingPacket p = OutgoingPacket.create(t.getType());
        try {
            t.write(p);
        } catch (IOException e) {
        }
        send(p);
    }

    public final void giveUpGame() {
        send(OutgoingPacket.create(GIVE_UP));
        currentMatch.releasePoller();
    }

    public final void exitGameToMainMenu() {
        currentMatch.releasePoller();
        menu().showHomeMenu(null);
    }

    public final void playSameOpponentAgain() {
        // The new session carries over only the player, game, time limit and opponent, and
        // replaces currentMatch before the type menu prepares it.
        GameSession session = new GameSession();
        session.playerName = userName;
        session.gameId = gameId;
        session.moveTimeLimit = moveTimeLimit;
        session.opponentName = currentMatch.opponentName;
        currentMatch = session;
        getGameTypeMenu().prepare(session);
    }

    public final void inboxMsgToOponent() {
        menu().showComposeMessage(null, currentMatch.opponentName);
    }

    public final GameSession getCurrentGame() {
        return currentMatch;
    }

    // ---- replies ----

    private static ChatMessage[] readMessages(DataInputStream in) throws IOException {
        // The list is an int count followed by that many messages.
        ChatMessage[] msgs = new ChatMessage[in.readInt()];
        for (int i = 0; i < msgs.length; i++) {
            msgs[i] = new ChatMessage();
            msgs[i].read(in);
        }
        return msgs;
    }

    private static byte[] readPicture(DataInputStream in) throws IOException {
        byte[] picture = new byte[in.readInt()];
        in.readFully(picture);
        // A zero length prefix is returned as null, meaning no picture.
        return picture.length > 0 ? picture : null;
    }

    /** Handles one packet of a reply; last is true for the last reply a repeating sender gets. */
    public final void handleIncomingPacket(IncomingPacket p, MoveSender sender, boolean last) throws IOException {
        // Transferable replies have no ok flag or reason header.
        if (p.type < 0) {
            // Only the game's poll brings the opponent's transferables; the reply to one's own
            // relayed chat or play is its acknowledgement.
            if (sender == currentMatch.poller) {
                Transferable t = currentMatch.controller.createTransferable(p.type);
                t.read(p);
                currentMatch.controller.processIncoming(t);
            }
            return;
        }
        // Every other reply starts with a success flag, and a reason string follows only when it
        // is false.
        boolean ok = p.readBoolean();
        String reason = ok ? null : p.readUTF();
        GameMenuController menu = menu();
        switch (p.type) {
            case REGISTER:
            case LOGIN:
                if (!ok) {
                    // A failure forgets the name and reopens the form that sent it, showing the
                    // server's reason.
                    userName = null;
                    if (p.type == REGISTER) {
                        menu.showRegisterForm(reason);
                    } else {
                        menu.showLoginForm(reason);
                    }
                    return;
                }
                // The session id follows the ok flag, and the login is stored so the next start
                // logs in automatically.
                sessionId = p.readInt();
                storeLogin(userName + "\n" + password);
                if (p.type == REGISTER) {
                    menu.showInfo("Account created.", null);
                } else {
                    getServerStatus();
                }
                return;
            case STATUS:
                String notice = p.readUTF();
                // A non-empty notice is shown on a canvas first; an empty one goes straight to the
                // home menu.
                if (notice.length() > 0) {
                    menu.showCanvas(null, "/res/g.png", notice, null);
                } else {
                    menu.showHomeMenu(null);
                }
                return;
            case STATS:
                menu.showStats(null, p.readInt());
                return;
            case DETAILS:
                // The reply holds email, phone and greeting, then a length-prefixed picture.
                menu.showPersonalDetails(null, p.readUTF(), p.readUTF(), p.readUTF(), readPicture(p));
                return;
            case SAVE_DETAILS:
                menu.showHomeMenu("Personal details saved.");
                return;
            case INBOX:
                ChatMessage[] msgs = readMessages(p);
                try {
                    // Each fetched message is appended with addRecord, which gives it a new id,
                    // and the count goes into the text, such as 2 giving "2 new messages."
                    RecordStore store = RecordStore.openRecordStore("inbox", true);
                    for (int i = 0; i < msgs.length; i++) {
                        byte[] data = inboxRecord(msgs[i]);
                        store.addRecord(data, 0, data.length);
                    }
                    store.closeRecordStore();
                } catch (Exception e) {
                }
                menu.showInbox(msgs.length + " new messages.");
                return;
            case MAIL:
                if (ok) {
                    menu.showInbox("Message sent.");
                } else {
                    // A failed mail reopens the compose form with the reason and no preset
                    // recipient.
                    menu.showComposeMessage(reason, null);
                }
                return;
            case BOARD:
            case POST:
                // Both fetching and posting reply with the room's message list, shown for the room
                // remembered at request time.
                menu.sendMode = boardRoom;
                menu.showMessageBoard(readMessages(p));
                return;
            case SEARCH:
                // Each repeated reply carries a found flag. On true, the sender stops and the
                // match is filled from the name, rating, greeting, first-move flag and picture,
                // read in that order.
                if (p.readBoolean()) {
                    searching = false;
                    sender.stop();
                    currentMatch.opponentName = p.readUTF();
                    currentMatch.opponentRating = p.readInt();
                    String greeting = p.readUTF();
                    currentMatch.firstMove = p.readBoolean() ? 127 : 0;
                    currentMatch.moveTimeLimit = moveTimeLimit;
                    currentMatch.gameId = gameId;
                    menu.showGameInfo(currentMatch, readPicture(p), greeting);
                } else if (last) {
                    searching = false;
                    menu.showSearchPrompt("No opponent found.");
                }
                return;
            case ACCEPT:
                // A refusal stops waiting; a ready flag starts the game; a last reply without it
                // returns home.
                if (!ok) {
                    sender.stop();
                    menu.showHomeMenu(reason);
                } else if (p.readBoolean()) {
                    sender.stop();
                    playGame(currentMatch);
                } else if (last) {
                    menu.showHomeMenu("Your opponent did not answer.");
                }
                return;
            case EXIT:
                sender.stop();
                menu.showExitMessage(p.readUTF());
                return;
        }
    }

    // ---- record stores holding one record ----

    private static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1, and later writes overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
