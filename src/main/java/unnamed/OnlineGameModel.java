package unnamed;

import com.cotopia.games.midp.Games;

/** */
public final class OnlineGameModel extends GameModel {

  
  /** */
  public OnlineGameModel(Games games, GameSession session, Board board) {

    super(games, board);
  } // constructor




  /**
   * Sends a single move at (x, y) to the opponent.
   */
  public final void sendPlay(byte x, byte y) {

    Play m = new Play();
    // The destination pair is unused for a single placement and sent as 0, 0.
    m.addMove(x, y, (byte) 0, (byte) 0);

    games.sendTransferableToOponent(m);
  } // sendPlay
  

  public final void cleanReferences() {

    super.cleanReferences();
  } // cleanReferences



  /** */
  public final void showMessage(String message) {
    // make sure we are not accepting input
    ((GameScreen) view).running = false;
    super.showMessage(message);
  }



	/**
	 * Executes an incoming Transferable and gives the game up when the
	 * Play results in outcome 4.
	 *
	 * @param t  the incoming Transferable
	 */
  public final byte processIncoming(Transferable t) {
		
    byte outcome = super.processIncoming(t);
		
		if (!(t instanceof Play)) return outcome;

		// Outcome 4 is treated as a loss; it is checked only for Play, not ChatMessage.
		if (outcome == 4) loseGame();

    return outcome;
	} // processIncoming
	
	

	/**
	 * Gives up the game, stops input and shows the result.
	 */
  public final void loseGame() {

    games.giveUpGame();
    
    // Pauses two seconds before results are shown; this blocks the calling thread.
    try { Thread.sleep(2000); } catch (InterruptedException e) {}

    ((GameScreen) view).running = false;
		view.showResults("You LOST!");
	}
} // class
