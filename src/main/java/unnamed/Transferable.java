package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that can be transfered by means of I/O Streams.
 */
public interface Transferable {

  /**
   * Writes the object's fields in the exact order read expects.
   */
  public void write(DataOutputStream out) throws IOException;

  public void read(DataInputStream in) throws IOException;

  /**
   * Type tag used to pick the concrete class on receipt.
   */
  public byte getType();
}
