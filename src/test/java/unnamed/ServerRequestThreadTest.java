/*
 * Checks the private static readPackets, called through reflection, against hand-built replies,
 * both well-formed and broken. It also checks that a MoveSender, given a shared inbox, takes only
 * the failure placeholder and leaves a reply that no sender takes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** The reply format that ServerRequestThread reads: int count, then id, type, length, payload. */
public class ServerRequestThreadTest {

    /**
     * Writes count, then |count| packets with id 40 + i, type i, the declared length and bytesSent
     * zero bytes. Setting bytesSent below length builds a reply that ends early. For example,
     * read(2, 5000, 5000) makes 4 + 2 × 5013 = 10030 bytes.
     */
    private static IncomingPacket[] read(int count, int length, int bytesSent) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for (int i = 0; i < Math.abs(count); i++) {
            out.writeLong(40 + i);
            out.writeByte(i);
            out.writeInt(length);
            out.write(new byte[bytesSent], 0, bytesSent);
        }
        Method readPackets = ServerRequestThread.class.getDeclaredMethod("readPackets", DataInputStream.class);
        readPackets.setAccessible(true);
        try {
            return (IncomingPacket[]) readPackets.invoke(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that callers catch the IOException itself.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void readsEveryPacketOfAReply() throws Exception {
        IncomingPacket[] packets = read(2, 5000, 5000);
        assertEquals(2, packets.length);
        // The second packet carries id 40 + 1 and type 1.
        assertEquals(41, packets[1].id);
        assertEquals(1, packets[1].type);
        assertEquals(5000, packets[1].available());
    }

    @Test
    public void refusesANegativeCountOrLengthAndAReplyThatEndsEarly() throws Exception {
        // Each row is {count, length, bytesSent}: a negative count (one packet is still written,
        // through abs), a negative length, and 9000 bytes declared with only 4000 present.
        int[][] bad = {{-1, 3, 3}, {1, -3, 0}, {1, 9000, 4000}};
        for (int i = 0; i < bad.length; i++) {
            try {
                read(bad[i][0], bad[i][1], bad[i][2]);
                fail("read the reply " + i);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void aSenderFindsItsStopSignalBehindAReplyThatNoSenderTakes() throws Exception {
        Vector outbox = new Vector();
        Vector inbox = new Vector();
        IncomingPacket[] stale = {IncomingPacket.create(-7, new byte[0], (byte) 4)};
        inbox.addElement(stale);
        // A failed request's placeholder, which stops the sender that takes it.
        inbox.addElement(new IncomingPacket[]{IncomingPacket.create(-1, new byte[0], (byte) 100)});
        Thread sender = new Thread(new MoveSender(null, OutgoingPacket.create((byte) 4), 0, 0, 0, outbox, inbox));
        sender.setDaemon(true);
        sender.start();
        sender.join(5000);
        assertTrue("the sender still waits", !sender.isAlive());
        assertEquals(1, inbox.size());
        // Checks identity, not just size: the unclaimed reply keeps its place in the inbox,
        // untouched.
        assertTrue(inbox.firstElement() == stale);
    }
}
