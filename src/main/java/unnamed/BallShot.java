/*
 * Sets the game's title, a byte code and its help text, and starts one game when playGame is
 * called. playGame unpacks the choice made in GameTypeMenu and builds one Board, held by both the
 * OnlineGameModel controller and the GameScreen view. It links controller and view to each other
 * and to the session, runs the view on its own thread, starts polling only in multiplayer, and
 * then shows the view.
 */
package unnamed;

import com.cotopia.games.midp.Games;

import javax.microedition.lcdui.Display;

public class BallShot extends Games {

    public BallShot() {
        super("Ball Shot", (byte) 10, "Connect 3 balls of the same color to pop them. All balls that are no longer connected to the top are sent to the opponent. To see in-game menu press '*' or '#'. In multiplayer mode when a message is received from opponent a letter icon appears, to view the message press '*' or '#'.");
        super.showMatchDetails = false;
    }

    public void playGame(GameSession gameSession) {
        GameModel controller;
        GameScreen view;
        Object[] setupData;
        boolean multiplayer;
        int delay;
        System.gc();
        // setupData holds [Boolean multiplayer, Integer delay], built by GameTypeMenu.
        setupData = (Object[]) gameSession.setupData;
        multiplayer = ((Boolean) setupData[0]).booleanValue();
        delay = ((Integer) setupData[1]).intValue();
        Board board = new Board();
        controller = new OnlineGameModel(this, gameSession, board);
        view = new GameScreen(board, super.getDisplay(), multiplayer, delay);
        // Both links are in place before the view thread starts and before polling begins.
        controller.view = view;
        view.setHandler(controller);
        gameSession.controller = controller;
        (new Thread(view)).start();
        if (multiplayer) {
            controller.startPolling();
        }
        Display.getDisplay(this).setCurrent(view);
    }

    public final GameTypeMenu createMenu() {
        return new GameTypeMenu(this);
    }

    public short getPollPeriodSlow() {
        return 8;
    }

    /**
     * Slow and fast polling both use the same period of 8.
     */
    public short getPollPeriodFast() {
        return 8;
    }
}
