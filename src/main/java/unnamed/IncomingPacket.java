package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A received packet, readable through the DataInputStream methods.
 */
public final class IncomingPacket extends DataInputStream {

  public long id;

  /** type of this packet */
  public byte type;

	private IncomingPacket(long id, ByteArrayInputStream in, byte type) {
    // Reads come from the given byte array; the id and type are carried alongside the payload.
    super(in);
    this.id = id;
    this.type = type;
  }


  /** */
  public static IncomingPacket create(long id, byte[] buf, byte type) {
    // Wraps the payload without copying it, so later changes to buf show up in reads.
    return new IncomingPacket(id, new ByteArrayInputStream(buf), type);
  } // create


  /** */
  public final String toString() {
    return super.toString();
  } // toString
} // class IncomingPacket
