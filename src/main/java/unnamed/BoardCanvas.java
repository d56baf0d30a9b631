/*
 * Full-screen board canvas that also drives the game's other screens: in-game and post-game option
 * lists, a results screen, a message text box and a chat history form. Each show method records
 * screenId before switching the Display. commandAction listens to all those screens and uses that
 * id to pass list choices to the GameModel, send chat or move between screens. setHandler must be
 * called before any command arrives.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BoardCanvas extends GameCanvas implements CommandListener {
    /* The current display. */
    public Display display;
    /* Our model. */
    public GameModel handler;
    public ImageBank engine;
    private int screenWidth;
    private int screenHeight;
    /* Our board's top/left offset location. */
    public int offsetX = 0;
    public int offsetY = 0;
    /* Id of the screen currently shown. */
    public byte screenId;

    /**
     * Chat history shared by showMessage and the send path in commandAction; both insert at index
     * 0, so the newest message is on top.
     */
    public Form chatForm= new Form("");
    /**
     * commandAction recognises the text box's OK by identity against this field, so
     * showMessageInput replaces it with the instance it adds to the box.
     */
    public Command okCommand=new Command("OK", Command.OK, 1);
    public Command cancelCommand=new Command("Cancel", Command.CANCEL, 1);    


    /* Our constructor. */
    public BoardCanvas(Display display, boolean addGameOptions) {
        super(false);
        setFullScreenMode(true);
        this.display = display;

        screenWidth = getWidth();
        screenHeight = getHeight();

        //recalculate offsets
        computeOffsets();
        chatForm.setCommandListener(this);
        // The BACK-typed command labelled OK returns to the board and the OK-typed Send message
        // opens the input box; commandAction tells them apart by command type, not label.
        chatForm.addCommand(new Command("OK", Command.BACK, 1));
        chatForm.addCommand(new Command("Send message", Command.OK, 1));
        chatForm.setTitle("Show chat");

    }

    /* Centers a 128x128 board on the screen. */
    private void computeOffsets() {
        // Example: a 176x208 screen gives offsetX 24 and offsetY 40; screens smaller than 128 give
        // negative offsets.
        this.offsetX = (this.screenWidth - 128) / 2;
        this.offsetY = (this.screenHeight - 128) / 2;
    }

    public final void setHandler(GameModel handler) {
        this.handler = handler;
        repaint();
    }

    public final void cleanup() {
        System.out.println("Board calling cleanReferencesForExit()");
        handler = null;
        // engine must already be set, as it is dereferenced here.
        engine.releaseImages();
        engine = null;
        okCommand=null;
        cancelCommand=null;

        System.gc();
    }

    /* Repaint the whole board; the arguments are not used. */
    public final void refresh(byte square, boolean refreshCaret) {
        repaintAll();
    }

    /* Repaint the whole canvas. */
    public final void repaintAll() {
        repaint(0, 0, screenWidth, screenHeight);
    }

    public final void showResults(String message) {
        screenId = 105;
        final String filename = "/res/g.png";
        System.out.println("\tShowing ResultsScreen from BOARD game Message: " + message + " File: " + filename);
        // The results screen passes this command to commandAction on any key press, and screenId
        // 105 then leads to the post-game options.
        ResultsScreen resultsScreen = new ResultsScreen(this, filename, message, new Command("OK", Command.OK, 1));
        display.setCurrent(resultsScreen);
    }

    public final void showMessageInput() {
        screenId = 103;
        TextBox t = new TextBox("Send message", null, 100, 0);
        t.setMaxSize(t.getMaxSize());

        okCommand=new Command("OK", Command.OK, 1);
        cancelCommand=new Command("Cancel", Command.CANCEL, 1);
        t.addCommand(okCommand);
        t.addCommand(cancelCommand);
        t.setCommandListener(this);

        display.setCurrent(t);
    }

    public final void showMessage(final ChatMessage message) {
        screenId = 104;
        // A null message or one with empty text adds nothing and just shows the form with its
        // existing history.
        if ((message != null) && (message.text.length() > 0)) {
            StringItem item = new StringItem("[" + message.sender + "] : ", message.text);
            chatForm.insert(0, item);

        }
        display.setCurrent(chatForm);
    }

    /** Shows a chat message to the player; null shows the chat form as it is. */
    public abstract void showChat(ChatMessage message);

    public final void showOptions() {
        screenId = 101;
        final String[] commands = GameModel.inGameMenuLabels();
        if ((commands == null) || (commands.length == 0)) {
            return;
        }
        // The list is IMPLICIT, so choosing an item fires its select command straight into
        // commandAction, which hands the selected index to the model.
        List m = new List("Choose option:", Choice.IMPLICIT, commands, (Image[]) GameModel.inGameMenuData());
        m.setCommandListener(this);
        display.setCurrent(m);


    }

    public void showAltOptions() {
        screenId = 102;
        final String[] commands = GameModel.postGameMenuLabels();
        if ((commands == null) || (commands.length == 0)) {
            return;
        }
        List m = new List("Choose option:", Choice.IMPLICIT, commands, (Image[]) GameModel.postGameMenuData());
        m.setCommandListener(this);
        display.setCurrent(m);


    }

    public void commandAction(Command command, Displayable displayable) {
        System.out.println("in command action with command: " + command.getLabel() + " displayable: " + displayable.toString() + " this.currentScreenId: " + screenId);

        if (screenId == 101) {
            int index = ((List) displayable).getSelectedIndex();
            handler.onInGameCommand(index);
        } else if (screenId == 102) {
            int index = ((List) displayable).getSelectedIndex();
            handler.onPostGameCommand(index);
        } else if (screenId == 105) {
            showAltOptions();
        } else if (screenId == 103) {
            // Cancel skips sending, and either way the board is shown again; the ChatMessage
            // returned by the model supplies the sender and text stored in the history.
            if ((command == okCommand) ) {
                String message = ((TextBox) displayable).getString();
                ChatMessage sent = handler.sendChat(message);
                StringItem item = new StringItem("[" + sent.sender + "] : ", sent.text);
                chatForm.insert(0, item);
            }
            showBoard();
        } else if (screenId == 104) {
            if (command.getCommandType() == Command.BACK) {
                showBoard();
            } else {
                showMessageInput();
            }
        }
        System.gc();
    }

    public final void showBoard() {
        screenId = 100;
        display.setCurrent(this);
    }
}
