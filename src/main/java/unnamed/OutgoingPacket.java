package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Non-synchronized, wrapping facade for ByteArrayOutputStream
 */
public final class OutgoingPacket extends DataOutputStream {

  /** underlying buffer */
  private ByteArrayOutputStream buf;

  /** generated id */
  private static long nextId;

  /** id */
  public long id;
  
  /** type of this packet */
  public byte type;

  public String label;

  /** */
  private OutgoingPacket(ByteArrayOutputStream buf, byte type) {
    super(buf);
    this.buf = buf;
    this.type = type;
    // Ids are assigned in creation order from a shared unsynchronized counter.
    this.id = nextId++;
  }


  /** */
  public static OutgoingPacket create(byte type) {
    return new OutgoingPacket(new ByteArrayOutputStream(), type);
  } // create


  /**
   * Writes this packet to a DataOutputStream specified,
   * passing the id, the type and finally the bytes in the buffer.
   */
  public final void writeTo(DataOutputStream out) throws IOException {
    
    // Frame layout: 8-byte id, 1-byte type, 4-byte length, then the payload.
    out.writeLong(id);
    out.writeByte(type);
    byte[] bytes = buf.toByteArray();
    out.writeInt(bytes.length);
    out.write(bytes);

    // Closing ByteArrayOutputStream has no effect; the buffer can still be read.
    buf.close();
  } // writeTo


  /** */
  public final String toString() {
    return super.toString();
  } // toString
} // class OutgoingPacket
