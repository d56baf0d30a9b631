/*
 * Writes a ChatMessage or a Play, reads the bytes back into a fresh object from
 * OnlineGameModel.createTransferable for the same type code, and compares the fields.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import org.junit.Test;

/** ChatMessage and Play as they travel: written, then read back as GameModel makes them. */
public class TransferableTest {

    private static Transferable roundTrip(Transferable t) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        t.write(new DataOutputStream(bytes));
        // Only createTransferable is used, so the model is built with nulls.
        Transferable back = new OnlineGameModel(null, null, null).createTransferable(t.getType());
        back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return back;
    }

    @Test
    public void aChatMessageComesBackWhole() throws Exception {
        ChatMessage back = (ChatMessage) roundTrip(new ChatMessage("ann", "bob", "hi, bob", new Date(1234567L)));
        assertEquals("ann", back.sender);
        assertEquals("bob", back.recipient);
        assertEquals("hi, bob", back.text);
        // The date comes back as its millisecond count.
        assertEquals(1234567L, back.sentAt.getTime());
    }

    @Test
    public void aPlayComesBackWithAndWithoutItsMessage() throws Exception {
        Play play = new Play();
        play.addMove((byte) 0, (byte) 5, (byte) 2, (byte) 7);
        play.addMove((byte) 1, (byte) -2, (byte) 3, (byte) 4);
        Play back = (Play) roundTrip(play);
        // A Play written without a message reads back with a null message.
        assertNull(back.gameOverMessage);
        assertEquals(2, back.moves.size());
        // Each move comes back as a four-byte array, and a negative byte such as -2 survives the
        // trip.
        assertArrayEquals(new byte[]{1, -2, 3, 4}, (byte[]) back.moves.elementAt(1));
        play.gameOverMessage = "You WON!";
        // The second trip checks the opposite case: a message with zero moves.
        play.clearMoves();
        back = (Play) roundTrip(play);
        assertEquals("You WON!", back.gameOverMessage);
        assertEquals(0, back.moves.size());
    }
}
