/*
 * Background worker that sends queued OutgoingPackets to the game server by HTTP POST and queues
 * the decoded replies. run waits on the shared requests Vector and handles requests oldest first
 * while holding its lock. For each request it appends one IncomingPacket array to the shared
 * responses Vector and notifies waiters, so replies arrive in request order. sendRequest writes a
 * handshake and the packet, and readPackets and readBytes parse the length-prefixed reply.
 */
package unnamed;

import com.cotopia.games.midp.Games;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequestThread extends Thread {
    private Games games;
    private Vector requests;
    private Vector responses;
    /**
     * Set inside the requests lock and cleared after it is released, so a batch with several
     * failures shows the error once.
     */
    private boolean connectionError = false;

    public ServerRequestThread(Games games, Vector requests, Vector responses) {
        this.games = games;
        this.requests = requests;
        this.responses = responses;
    }

    public final void run() {
        while (true) {
            synchronized (requests) {
                while (requests.size() == 0) {
                    try {
                        requests.wait();
                    } catch (InterruptedException e) {
                    }
                }

                while (requests.size() > 0) {
                    // The packet stays queued until its reply is ready, and the lock is held
                    // meanwhile, so other threads synchronizing on requests wait for the whole
                    // batch.
                    OutgoingPacket outgoingPacket = (OutgoingPacket) requests.firstElement();
                    IncomingPacket[] packetArray = null;

                    final long now = System.currentTimeMillis();
                    // The deadline is checked only after a failed try, with 5 second sleeps
                    // between tries; quick failures give tries near 0, 5, ... 35 s, and the first
                    // failure after 35 s gives up.
                    long endTime = now + (35 * 1000);
                    while (packetArray == null) {
                        packetArray = sendRequest(outgoingPacket);
                        if (packetArray == null) {
                            if (endTime < System.currentTimeMillis()) {
                                packetArray = new IncomingPacket[1];
                                // Placeholder reply with id -1, no data and type 100, so the
                                // consumer still gets one array for this request.
                                packetArray[0] = IncomingPacket.create(-1, new byte[0], (byte) 100);
                                connectionError = true;
                                break;
                            }
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    requests.removeElement(outgoingPacket);

                    synchronized (responses) {
                        responses.addElement(packetArray);
                        responses.notifyAll();
                    }
                }
            }

            if (connectionError) {
                connectionError = false;
                games.showError("Internet connection failure.");
            }
        }
    }

    private IncomingPacket[] sendRequest(OutgoingPacket outgoingPacket) {
        IncomingPacket[] serverResponses = null;

        HttpConnection con = null;
        DataOutputStream out = null;
        DataInputStream in = null;

        try {
            // A non-null label on the packet is used as the URL instead of the default server URL.
            final String connectionString = outgoingPacket.label == null ? Games.getServerUrl() : outgoingPacket.label;
            /* Open a connection to the servlet, and get output/input streams. */
            con = (HttpConnection) Connector.open(connectionString, Connector.READ_WRITE);
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Content-Type", "application/octet-stream");
            // The handshake is user name (UTF), game id byte, session id int and a constant byte
            // 1, followed by the packet's own bytes.
            out = con.openDataOutputStream();

            /* Write our handshake. */
            out.writeUTF(GameMenuController.games.userName);
            out.writeByte(games.gameId);
            out.writeInt(Games.getSessionId());

            out.writeByte(1);

            /* Write the packet. */
            outgoingPacket.writeTo(out);

            /* Clean up. */
            out.flush();
            out.close();

            /* Open a read connection to get the server's response. */
            in = con.openDataInputStream();

            /* Read the server's response packets. */
            serverResponses = readPackets(in);

            /* Clean up. */
            in.close();

        } catch (Exception e) {
        	// Any failure, including a bad count or a short reply, returns null so run retries;
        	// finally still closes the connection.
        	return null;
        } finally {
            try {
                /* Always close the connection. */
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
            }
            System.gc();
        	
        }
        return serverResponses;
    }

    private static IncomingPacket[] readPackets(DataInputStream in) throws IOException {
        // Reply is an int count, then per packet a long id, a byte type, an int length and the
        // data; a count of 0 gives an empty array.
        int packetCount = in.readInt();
        if (packetCount < 0) {
            throw new IOException("Invalid packet count");
        }
        Vector received = new Vector();
        for (int i = 0; i < packetCount; i++) {
            final long packetId = in.readLong();
            final byte packetType = in.readByte();

            int length = in.readInt();
            byte[] data = readBytes(in, length);
            received.addElement(IncomingPacket.create(packetId,  data, packetType));
        }

        IncomingPacket[] packets = new IncomingPacket[received.size()];
        received.copyInto(packets);
        return packets;
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid packet length");
        }
        // Reads in chunks of at most 4096 bytes; e.g. length 10000 needs at least three reads
        // (4096, 4096, 1808). Length 0 yields an empty array.
        final byte[] chunk = new byte[Math.min(length, 4096)];
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }
}
