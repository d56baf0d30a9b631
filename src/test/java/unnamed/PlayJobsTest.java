/*
 * Drives Ball Shot on the headless phone through what a user does: single-player games,
 * multiplayer matches, declines, a search that finds no one, and a friend invite. Each multiplayer
 * test adds a rival, a Phone.Player that sends request frames straight to PlayhubServer using the
 * codes it reads: 11 search, 13 accept, 14 decline, 4 stats, and -1 or -2 to relay a chat or a
 * play. The phone starts once per class. Before each test, newPlayer erases the record stores,
 * restarts the MIDlet and registers a new account, so every test begins on "Welcome <name>". Every
 * wait goes through await, which fails after 20 s and names the screen then shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayJobsTest {

    /**
     * The account registered before this test, the prefix plus Phone's shared counter, e.g.
     * "gamer3" for the third test.
     */
    private String me;
    /**
     * Built with the same counter as me, so "rival3" stands beside "gamer3". PlayhubServer refuses
     * a name that is already registered, so each test needs new names.
     */
    private Player rival;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Picks a free port, starts PlayhubServer on it and launches the MIDlet with a JAD that
        // points at that port. Later tests restart the MIDlet inside this same emulator.
        start();
    }

    @Before
    public void aNewPlayer() throws Exception {
        // A new account each time means the player starts with no points and no match left over
        // from an earlier test.
        me = newPlayer("gamer");
    }

    /**
     * Writes a string in readUTF's format: a two-byte length, then the bytes. For example, utf("")
     * is two zero bytes, and PlayhubServer's fits treats an empty wanted name as "anyone".
     */
    private static byte[] utf(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    /**
     * Returns only once the game canvas is current, so callers never cast a list or an alert to
     * GameScreen.
     */
    private static GameScreen screen() throws Exception {
        await("the game", new Condition() {
            public boolean holds() {
                return current() instanceof GameScreen;
            }
        });
        return (GameScreen) current();
    }

    /**
     * Sends the key code the canvas maps to the game action, first as a press and then as a
     * release.
     */
    private static void key(GameScreen screen, int gameAction) {
        screen.keyPressed(screen.getKeyCode(gameAction));
        screen.keyReleased(screen.getKeyCode(gameAction));
    }

    /** The rival searches for the phone's player (or anyone) until the two are paired. */
    private void rivalSearches(final String wanted) throws Exception {
        // Sends search requests about every 50 ms until PlayhubServer pairs the two players. The
        // first boolean is the reply's ok flag, the second says a match exists. Each search
        // refreshes the rival's searchedAt, and the server drops searchers idle for more than 10
        // s.
        await("a pairing", new Condition() {
            public boolean holds() throws Exception {
                DataInputStream found = rival.ask(11, utf(wanted));
                return found.readBoolean() && found.readBoolean();
            }
        });
        // The server pairs the players first; this then waits for the phone's own screen to show
        // the pairing.
        shows("New game info", "Opponent's name: " + rival.name);
    }

    private GameScreen startMatch() throws Exception {
        choose("Play Game");
        choose("MultiPlayer");
        rival = new Player("rival" + players);
        // An empty wanted name lets the rival take any opponent. The server pairs it with the
        // first fitting player in its searching list, and the phone, already searching, becomes
        // the match's first player.
        rivalSearches("");
        // The rival is new, so the server reports 0 points for it.
        shows("Opponent's rating: 0");
        press("OK");
        // Reads only the ok flag, which is false if the match was declined. Whether both sides
        // have accepted is the second boolean, left unread here.
        assertTrue(rival.ask(13, new byte[0]).readBoolean());
        return screen();
    }

    /**
     * Masks off the alpha byte so that only the colour is compared, e.g. 0xFF112233 becomes
     * 0x112233.
     */
    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    private void sendToPhone(Transferable t) throws Exception {
        // PlayhubServer answers ok even when it has no match to relay to, so this assertion shows
        // only that the request was taken.
        assertTrue(rival.ask(t.getType(), t).readBoolean());
    }

    @Test
    public void singlePlayerShootsAndItsMenuWorks() throws Exception {
        choose("Play Game");
        shows("Select game type:", "MultiPlayer", "Single Easy", "Single Medium", "Single Hard");
        choose("Single Easy");
        final GameScreen screen = screen();
        // The Easy board starts with nine balls by BoardTest's count.
        assertEquals(9, BoardTest.balls(screen.game));
        key(screen, Canvas.FIRE);
        await("the shot ball to stop", new Condition() {
            public boolean holds() {
                // Either outcome counts as the shot having settled: ten balls if it stuck, fewer
                // than nine if balls were removed.
                return BoardTest.balls(screen.game) == 10 || BoardTest.balls(screen.game) < 9;
            }
        });
        key(screen, Canvas.GAME_C);
        shows("Back", "Set manual controls", "Quit game");
        choose("Back");
        // After Back, this game-action key opens the list that offers manual controls.
        key(screen(), Canvas.GAME_D);
        choose("Set manual controls");
        assertTrue(!screen().cursor.paused);
        key(screen, Canvas.GAME_C);
        // Once manual controls are set, the menu offers the opposite choice.
        shows("Set automatic controls");
        choose("Quit game");
        shows("Welcome " + me);
    }

    @Test
    public void aBallOnALineThroughTheScreensCornerGoesAlongIt() throws Exception {
        choose("Play Game");
        choose("Single Easy");
        final GameScreen screen = screen();
        final Board board = screen.game;
        // Row 0 is all one colour, and the right half of row 4 stands over the pointer's end.
        for (int col = 0; col < board.cells[0].length; col++) {
            board.cells[0][col] = 1;
            board.cells[4][col] = (byte) (col < board.cells[4].length / 2 ? 0 : 1);
        }
        final int before = BoardTest.balls(board);
        // Launched from the pointer's end, away from an origin twice as far from (0, 0): the line
        // of travel passes left of row 4's balls.
        short x = screen.cursor.ballX, y = screen.cursor.ballY;
        screen.overlay = new Ball((byte) 2, screen, (short) (2 * x), (short) (2 * y), x, y);
        await("the ball to stop", new Condition() {
            public boolean holds() {
                // Exactly one more ball means the overlay ball has come to rest on the board.
                return BoardTest.balls(board) == before + 1;
            }
        });
        // Looks in row 1 for a cell of the ball's colour 2 to find where the ball stopped.
        boolean underRowZero = false;
        for (int col = 0; col < board.cells[1].length; col++) {
            underRowZero |= board.cells[1][col] == 2;
        }
        assertTrue("the ball stopped below row 4", underRowZero);
    }

    @Test
    public void aBallInTheLastRowEndsASinglePlayerGame() throws Exception {
        choose("Play Game");
        choose("Single Hard");
        GameScreen screen = screen();
        // Aims one pixel inside the leftmost cell of row 7. For example, boardTop 20 and cellSize
        // 16 give y = 20 + 112 + 1 = 133.
        screen.playAt((byte) 1, screen.boardLeft + 1, screen.boardTop + 7 * screen.cellSize + 1);
        shows("Welcome " + me);
    }

    @Test
    public void multiplayerAttackChatGiveUpAndAfterTheGame() throws Exception {
        final GameScreen screen = startMatch();
        Play attack = new Play();
        // One move whose second byte is 3; the assertion below expects three balls on the phone's
        // board.
        attack.addMove((byte) 0, (byte) 3, (byte) 0, (byte) 0);
        sendToPhone(attack);
        await("the attack to fill 3 cells", new Condition() {
            public boolean holds() {
                return BoardTest.balls(screen.game) == 3;
            }
        });
        sendToPhone(new ChatMessage(rival.name, me, "good luck", new Date()));
        // PlayhubServer hands the chat to the phone only when the phone polls (type 15), so this
        // gives the phone time to collect it before the menu is opened.
        Thread.sleep(9000);
        key(screen, Canvas.GAME_C);
        shows("Show chat", "[" + rival.name + "] : good luck");
        press("OK");
        key(screen(), Canvas.GAME_C);
        shows("Back", "Show chat", "Send message", "Give up");
        choose("Send message");
        type("thanks");
        press("OK");
        // Polls as the rival until a ChatMessage (type -1) arrives, skipping any plain replies.
        assertEquals("thanks", ((ChatMessage) rival.awaitFromOpponent(-1)).text);
        key(screen(), Canvas.GAME_D);
        // The server then credits one point to the winner in the match's game and queues for the
        // rival a Play carrying "You WON!" with no moves.
        choose("Give up");
        shows("Main menu", "Play again", "Message opponent");
        assertEquals("You WON!", ((Play) rival.awaitFromOpponent(-2)).gameOverMessage);
        // The match's game byte comes from the second searcher's request, here the rival's fixed
        // 10. So the rival's stats for game 10 read 1 after this single win.
        DataInputStream stats = rival.ask(4, new byte[]{10});
        assertTrue(stats.readBoolean());
        assertEquals(1, stats.readInt());
        choose("Message opponent");
        Form compose = (Form) shows("Send message");
        // The compose form's first field arrives already holding the opponent's name.
        assertEquals(rival.name, ((TextField) compose.get(0)).getString());
    }

    @Test
    public void aBallInTheLastRowLosesAndPlayAgainMeetsTheSameOpponent() throws Exception {
        GameScreen screen = startMatch();
        screen.game.fillRows(7);
        Play attack = new Play();
        // A five-ball attack onto a board filled by fillRows(7); the test expects it to cost the
        // phone the game.
        attack.addMove((byte) 0, (byte) 5, (byte) 0, (byte) 0);
        sendToPhone(attack);
        shows("You LOST!");
        Image shown = Image.createImage(screen.getWidth(), screen.getHeight());
        // Paints the canvas into an off-screen image so its pixels can be read back.
        screen.paint(shown.getGraphics());
        // Samples the centre of cell (7, 0) in the painted image and in the engine's image for
        // that cell's colour. For example, cellSize 16 gives half = 8 and the point (boardLeft +
        // 8, boardTop + 120).
        int half = screen.cellSize / 2;
        assertEquals("the last row shows its balls", rgb((Image) screen.engine.getImage(screen.game.cells[7][0]), half, half),
                rgb(shown, screen.boardLeft + half, screen.boardTop + 7 * screen.cellSize + half));
        assertEquals("You WON!", ((Play) rival.awaitFromOpponent(-2)).gameOverMessage);
        ((ResultsScreen) current()).keyPressed(-6);
        choose("Play again");
        // This time the rival names the phone's player. PlayhubServer's fits pairs them only if
        // the phone's wanted name is empty or the rival's.
        rivalSearches(me);
        press("OK");
        assertTrue(rival.ask(13, new byte[0]).readBoolean());
        screen();
        key(screen(), Canvas.GAME_C);
        choose("Give up");
        choose("Main menu");
        shows("Welcome " + me);
    }

    @Test
    public void eitherSideMayDecline() throws Exception {
        choose("Play Game");
        choose("MultiPlayer");
        rival = new Player("rival" + players);
        rivalSearches("");
        // PlayhubServer marks the match declined and clears the rival's match, so the phone's
        // accept is refused with the text shown next.
        rival.ask(14, new byte[0]);
        press("OK");
        shows("Your opponent declined the game.");
        dismiss();
        choose("Play Game");
        choose("MultiPlayer");
        // The rival's match was cleared by its decline, so it can search and be paired again.
        rivalSearches("");
        press("Cancel");
        shows("Welcome " + me);
        DataInputStream accept = rival.ask(13, new byte[0]);
        // The phone's Cancel left the match declined, so the server answers the rival's accept
        // with a false ok flag and the reason.
        assertTrue(!accept.readBoolean());
        assertEquals("Your opponent declined the game.", accept.readUTF());
    }

    @Test
    public void aSearchThatFindsNoOneAsksToGoOnAndStopCancelsIt() throws Exception {
        choose("Play Game");
        choose("MultiPlayer");
        // No rival exists during this minute, so nothing can pair with the phone.
        Thread.sleep(60000);
        shows("No opponent found. Continue searching?");
        press("OK");
        press("Stop");
        shows("Welcome " + me);
        rival = new Player("late" + players);
        DataInputStream search = rival.ask(11, utf(""));
        assertTrue(search.readBoolean());
        // False shows that the phone is no longer in PlayhubServer's searching list.
        assertTrue("the cancelled search was paired", !search.readBoolean());
    }

    @Test
    public void inviteAFriendSendsTheSmsAndGoesHome() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes the SMS Connection's println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            choose("Invite a Friend");
            type("5551234");
            press("OK");
            shows("Message:");
            press("OK");
            shows("Welcome " + me);
            // The SMS may be printed after the home screen appears, so this waits up to 40 × 50 ms
            // for it.
            for (int i = 0; i < 40 && !printed.toString().contains("SMS to"); i++) {
                Thread.sleep(50);
            }
        } finally {
            // Restores the console in finally, so a failed step does not leave the output captured
            // for later tests.
            System.setOut(console);
        }
        assertTrue(printed.toString(), printed.toString().contains("SMS to sms://5551234: Visit: http://mobile.example\n"));
    }
}
