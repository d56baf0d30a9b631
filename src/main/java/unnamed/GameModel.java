/*
 * Connects the game logic, the view and the Games object for one match. Incoming Transferables go
 * to processIncoming: a chat is shown in the view, and each move of a Play is applied with
 * gameLogic.handleInput and then drawn with view.refresh. The menu handlers map command ids to
 * view or Games actions. view is never set here, so it must be assigned before processIncoming,
 * showMessage, onInGameCommand or cleanReferences runs. Every post-game command calls
 * cleanReferences first, which nulls view and gameLogic, so methods that use them must not run
 * after it.
 */
package unnamed;

import com.cotopia.games.midp.Games;

import java.util.Date;
import java.util.Vector;

/** */
public abstract class GameModel {


  /** */
  public Games      games;

  /** */
  public BoardCanvas view;

  /** */
	public Board      gameLogic;


  /** */
  public final Transferable createTransferable(byte type) {
    // -2 matches Play.getType(); any code other than the two listed is logged and yields null.
    switch (type) {
      case -1: return new ChatMessage();
      case -2: return new Play();
    }

    System.out.println("request for unknown transferableType: " + type + " returning null.");
    return null;
  }


  /** */
  public GameModel(Games games, Board board) {

    this.games      = games;
    this.gameLogic  = board;
  } // constructor

  /** 
   * Starts polling the server for the players moves.
   */
  public final void startPolling() {
      games.startPollingServer(false);
  }

  /**
	 * Executes a Transferable recived from server. Chat messages are shown, the moves of a Play
	 * are executed one by one and the view is updated as they are executed.
	 *
	 * @param t  the incoming Transferable
	 * @return the outcome of the last executed move
	 */
	public byte processIncoming(Transferable t) {
		
    if (t instanceof ChatMessage) {
      view.showChat((ChatMessage) t);
      return 6;
    }

    // 6 comes back unchanged when t is neither a chat nor a Play, or when the Play has no moves.
    byte outcome = 6;

		if (!(t instanceof Play)) return outcome;
    
		Play p = (Play) t;
		Vector moves = p.moves;
		System.out.println(   "executing OPONENTS play - there are " + moves.size() +
																																		" moves in the play!");

		try {
			
			int totalMoves = moves.size();
			for (int i = 0; i < totalMoves; i++) {
				
				System.out.println("Executing move # " + i);
				
				// Each element is four bytes in Play.addMove order: x1, y1, x2, y2.
				byte[] move = ((byte[]) moves.elementAt(i));
				
				outcome = gameLogic.handleInput(move[0], move[1], move[2], move[3]);

				view.refresh(outcome, true);
				
				// Outcome 2 is only logged, and the loop goes on to the next move.
				if (outcome == 2) {
					System.out.println("This is BAD - we got an invalid move from the server.");
				}
				
				// delay between moves
				if (i < totalMoves - 1) try {
					// No pause follows the last move, so a three-move Play blocks the caller for
					// about 3 seconds.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

      // Clears the local outbox's moves once the opponent's play has run; the cast assumes the
      // outbox is a Play.
      if (gameLogic.getOutbox() != null)
        ((Play) gameLogic.getOutbox()).clearMoves();
			
		} catch (IllegalMoveException e) {
			// This exception ends the loop early, which skips the remaining moves and the outbox
			// clear; the game-over message below is still shown.
			System.err.println("This is BAD - server sent us Illegal play from oponent " +
																						"- it should have cought it!!");
			e.printStackTrace();
		}

		// if there's a message, show user the reason.
		if (p.gameOverMessage != null)
			showMessage(p.gameOverMessage);
			
    return outcome;
	} // processIncoming



  /** */
  public void showMessage(String message) {

    // The poll is released, then the thread blocks five seconds before results appear.
    games.getCurrentGame().releasePoller();
    
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    
		// then bring the form
		view.showResults(message);
  } // showMessage



  /** */
  public final ChatMessage sendChat(String text) {

    GameSession session = games.getCurrentGame();
    // With no current session, nothing is sent and the caller gets null.
    if (session == null) return null;

    ChatMessage message = new ChatMessage(session.playerName, session.opponentName, text, new Date());
    games.sendTransferableToOponent(message);

    return message;
  } // sendChat



  
  
  
  /** */
  public final void giveUp(boolean showOptions) {

    games.giveUpGame();

    if (showOptions)
      view.showAltOptions();
  } // giveUp
  




	/** */
  public void cleanReferences() {

    System.out.println("Model.java -cleanReferences()");
    view.cleanup();

    gameLogic = null;
    view = null;
    System.gc();
  }
  


  /** */
  public static String[] inGameMenuLabels() {

    String[] menuItems = {
			"Back",
			"Show chat",
			"Send message",
			"Give up",
		};
    return menuItems;
  } // inGameMenuLabels



  /** */
  public static Object[] inGameMenuData() {
    return null;
  }



  /** */
  public final int onInGameCommand(int commandId) {

    switch (commandId) {
      case 0:
        System.out.println("---------IN_GAME BACK---------");
        view.showBoard();
        break;

      case 1:
        System.out.println("---------IN_GAME SHOW CHAT---------");
        view.showChat(null);
        break;
        
      case 2:
        System.out.println("---------IN_GAME WHITE MSG---------");
        view.showMessageInput();
        break;
        
      case 3:
        System.out.println("---------IN-GAME GIVE UP---------");
        giveUp(true);
        break;
        
		}

    // Returns 3 for any id, including unmatched ids, which do nothing.
    return 3;
  }





  /** */
  public static String[] postGameMenuLabels() {

    String[] labels = {
      "Main menu",
      "Play again",
      "Message opponent",
    };
    
    
    return labels;
  } // postGameMenuLabels



  /** */
  public static Object[] postGameMenuData() {
    return null;
  }



  /** */
  public final int onPostGameCommand(int commandId) {

    switch (commandId) {
      case 1:
        System.out.println("---------PLAY AGAIN ---------");
        cleanReferences();
        // Any exception from replaying is printed and swallowed, so the menu handler still returns
        // 2.
        try { games.playSameOpponentAgain(); }
        catch (Exception e) { e.printStackTrace(); }
        break;
        
      case 2:
        System.out.println("---------SEND MESSAGE TO INBOX---------");
        cleanReferences();
        games.inboxMsgToOponent();
        break;
        
      case 0:
        System.out.println("---------POST-GAME EXIT---------");
        cleanReferences();
        games.exitGameToMainMenu();
        break;
    }

    return 2;
  }
} // class
