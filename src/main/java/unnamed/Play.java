package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Container class for the players moves (metadata).
 * Use this class to groups info about all the moves made by the player during the player's Play.
 */
public final class Play implements Transferable {

	// message shown when the game is over, or null
	public String gameOverMessage = null;
	
	// the actual moves during a Play
	public Vector moves;

  /** */
  public Play() {
		moves = new Vector(2);
  } // constructor


  /**
   * Adds a move from (x1, y1) to (x2, y2).
   */
  public final void addMove(byte x1, byte y1, byte x2, byte y2) {

		moves.addElement(new byte[] {x1, y1, x2, y2});
  }

	public final void clearMoves() {

		moves.removeAllElements();
	} // clearMoves


  /** */
  public final void write(DataOutputStream out) throws IOException {

		// A boolean flag precedes the message so null survives the round trip.
		if (gameOverMessage == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeUTF(gameOverMessage);
		}
		
		// Writes the number of moves first:
		out.writeByte(moves.size());
		
		if (moves.size() > 0) {
			
			Enumeration detailer = moves.elements();
			
			// Then writes the moves themselves (writing each byte separately):
			byte[] bcoords;
			while (detailer.hasMoreElements()) {
				bcoords = ((byte[]) detailer.nextElement());
				out.writeByte(bcoords[0]);
				out.writeByte(bcoords[1]);
				out.writeByte(bcoords[2]);
				out.writeByte(bcoords[3]);
			}
		}
	}

	/** */
  public final void read(DataInputStream in) throws IOException {

		if (in.readBoolean()) {
			gameOverMessage = in.readUTF();
		}
		// Signed byte, matching write; read appends to the existing moves rather than replacing
		// them.
		byte detailTotal = in.readByte();
		
		byte[] detail;
		for (int i = 0; i < detailTotal; i++) {

			detail = new byte[4];
			detail[0] = in.readByte();
			detail[1] = in.readByte();
			detail[2] = in.readByte();
			detail[3] = in.readByte();
			
			moves.addElement(detail);
		}	}



	public final String toString() {
		StringBuffer moveBuf = new StringBuffer();
		
		moveBuf.append("[Play] messageGameOver: " + gameOverMessage + ", ");
		
		Enumeration moveEnum = moves.elements();
		byte[] move;
		while (moveEnum.hasMoreElements()) {
			move = (byte[]) moveEnum.nextElement();

			moveBuf.append("from " + move[0] + ", " + move[1] + " to " + move[2] + ", " +
																																			move[3]);
			if (moveEnum.hasMoreElements()) moveBuf.append("\n");
		}
		
		return moveBuf.toString();
	} // toString



	public final byte getType() {
		// Matches the -2 case in GameModel.createTransferable.
		return -2;
	} // getType
} // class
