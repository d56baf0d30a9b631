package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/** The reply format that ServerRequestThread reads: int count, then id, type, length, payload. */
public class ServerRequestThreadTest {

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
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void readsEveryPacketOfAReply() throws Exception {
        IncomingPacket[] packets = read(2, 5000, 5000);
        assertEquals(2, packets.length);
        assertEquals(41, packets[1].id);
        assertEquals(1, packets[1].type);
        assertEquals(5000, packets[1].available());
    }

    @Test
    public void refusesANegativeCountOrLengthAndAReplyThatEndsEarly() throws Exception {
        int[][] bad = {{-1, 3, 3}, {1, -3, 0}, {1, 9000, 4000}};
        for (int i = 0; i < bad.length; i++) {
            try {
                read(bad[i][0], bad[i][1], bad[i][2]);
                fail("read the reply " + i);
            } catch (IOException expected) {
            }
        }
    }
}
