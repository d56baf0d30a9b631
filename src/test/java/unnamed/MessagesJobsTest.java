package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.DataInputStream;
import java.util.Date;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registers a fresh player as me before each test, then drives the inbox, mail, message boards,
 * stats and personal details. Other Player accounts talk to the server directly through ask with
 * the same type codes Games uses: 7 for INBOX, 8 for MAIL and 9 for BOARD. Their replies begin
 * with the ok flag.
 */
public class MessagesJobsTest {

    private String me;

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Before
    public void aNewPlayer() throws Exception {
        me = newPlayer("player");
    }

    private void mail(Player from, String text) throws Exception {
        // Mails me as another player with a MAIL packet and requires its success flag.
        assertTrue(from.ask(8, new ChatMessage(from.name, me, text, new Date(0))).readBoolean());
    }

    @Test
    public void inboxBringsEachMessageOnceAndReadsRepliesAndDeletes() throws Exception {
        Player writer = new Player("writer" + players);
        mail(writer, "first");
        mail(writer, "second");
        choose("Inbox (0/0)");
        press("Check messages");
        // The first check fetches both mails, and the second finds none new.
        shows("2 new messages.");
        dismiss();
        press("Check messages");
        shows("0 new messages.");
        dismiss();
        choose(writer.name);
        shows("Read message", "[" + writer.name + "] : ");
        press("Back");
        press("Back");
        // Opening one message marks it read, so the label counts 1 unread of 2.
        shows("Inbox (1/2)");
        choose("Inbox");
        choose(writer.name);
        press("Reply");
        Form compose = (Form) shows("Send message");
        assertEquals(writer.name, ((TextField) compose.get(0)).getString());
        press("Cancel");
        // Delete old removes only the read message; Delete all then removes the other.
        press("Delete old");
        shows("1 messages deleted.");
        dismiss();
        press("Delete all");
        shows("1 messages deleted.");
        dismiss();
        mail(writer, "third");
        press("Check messages");
        dismiss();
        choose(writer.name);
        press("Delete");
        shows("Message deleted.");
        dismiss();
        press("Back");
        shows("Inbox (0/0)");
    }

    @Test
    public void sendMessageAsksForRecipientAndTextAndReachesTheOtherPlayer() throws Exception {
        Player friend = new Player("friend" + players);
        choose("Inbox");
        press("Send message");
        // The phone checks for an empty recipient and then empty text; only after that does the
        // server refuse the unknown name.
        press("OK");
        shows("Please enter the message recipient.");
        dismiss();
        type("nobody");
        press("OK");
        press("Send");
        shows("Please enter the message text.");
        dismiss();
        type("hello");
        press("Send");
        shows("There is no player nobody.");
        dismiss();
        type(friend.name);
        press("OK");
        type("hello friend");
        press("Send");
        shows("Message sent.");
        // The friend's own INBOX fetch must return exactly one message, sent by me with the typed
        // text.
        DataInputStream inbox = friend.ask(7, new byte[0]);
        assertTrue(inbox.readBoolean());
        assertEquals(1, inbox.readInt());
        ChatMessage got = new ChatMessage();
        got.read(inbox);
        assertEquals(me, got.sender);
        assertEquals("hello friend", got.text);
        dismiss();
        press("Send message");
        press("Cancel");
        shows("Inbox");
    }

    @Test
    public void messageBoardsListAndTakePostsPerRoom() throws Exception {
        choose("Message Board");
        choose("Main chat");
        shows("Main chat Message Board");
        press("Send");
        type("hi all " + me);
        press("Send");
        shows("Main chat Message Board", "[" + me + "]: hi all " + me);
        DataInputStream board = new Player("reader" + players).ask(9, new byte[]{-1});
        assertTrue(board.readBoolean());
        ChatMessage seen = new ChatMessage();
        // The reader keeps the last message of the room's list, which must be this post.
        for (int n = board.readInt(); n > 0; n--) {
            seen.read(board);
        }
        assertEquals("hi all " + me, seen.text);
        press("Back");
        choose("Message Board");
        choose("Ball Shot");
        Form room = (Form) shows("Ball Shot Message Board");
        // Posts are kept per room, so the other room must not show it.
        assertTrue(!describe(room).contains("hi all " + me));
        press("Back");
        shows("Welcome " + me);
    }

    @Test
    public void seeStatsShowsThePointsFromTheServer() throws Exception {
        choose("See Stats");
        // A new account has 0 points.
        shows("Ball Shot Statistics", "Points: 0");
        press("OK");
        shows("Welcome " + me);
    }

    @Test
    public void personalDetailsAreSavedAndComeBack() throws Exception {
        choose("Personal Details");
        shows("Personal Details", "Enter your email:");
        type("me@example.org", "555", "hello there");
        press("OK");
        shows("Personal details saved.");
        dismiss();
        choose("Personal Details");
        press("Cancel");
        choose("Personal Details");
        // Cancel must not change the details, so the reopened form still shows the saved values.
        shows("Enter your email:me@example.org", "Enter your phone:555", "Enter your greeting:hello there");
    }
}
