/*
 * Collects a game's setup before play. prepare either shows a four-item list or, when the session
 * names an opponent, fills in multiplayer setup at once. Both paths store setupData as [Boolean
 * multiplayer, Integer delay] on the session and then call customGameSetupFinished. Multiplayer
 * and Easy use 60000, Medium 50000 and Hard 40000. prepare must run first, because commandAction
 * writes to the session it stores.
 */
package unnamed;

import com.cotopia.games.midp.Games;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class GameTypeMenu implements CommandListener {

    private Games game;
    private Display display;
    private GameSession session;
    private List menu;
    public GameTypeMenu(Games game) {
        this.game = game;
        display = game.getDisplay();
    }
    /**
     * A session with an opponent's name skips the menu and always starts multiplayer, with the
     * setupData of the MultiPlayer choice.
     */
    public final void prepare(GameSession session) {
        this.session = session;
        if (this.session.opponentName == null || this.session.opponentName.equals("")) {
            showMenu();
        } else {
            session.multiplayer = true;
            session.setupData = new Object[]{new Boolean(true), new Integer(60000)};
            game.customGameSetupFinished();
        }
    }
    private void showMenu() {
        // An IMPLICIT list fires commandAction at once on a selection.
        menu = new List("Select game type:", List.IMPLICIT, new String[]{"MultiPlayer", "Single Easy", "Single Medium", "Single Hard"}, null);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }
    public final void commandAction(Command c, Displayable d) {
        int idx, delay;
        // The selected index follows the order of the list's items.
        if ((idx = menu.getSelectedIndex()) == 0) {
            session.multiplayer = true;
            session.setupData = new Object[]{new Boolean(true), new Integer(60000)};
            game.customGameSetupFinished();
            return;
        }
        // Index 3 (Single Hard), and any later index, gets 40000.
        if (idx == 1) {
            delay = 60000;
        } else if (idx == 2) {
            delay = 50000;
        } else {
            delay = 40000;
        }
        session.multiplayer = false;
        session.setupData = new Object[]{new Boolean(false), new Integer(delay)};
        game.customGameSetupFinished();
    }
}
