/*
 * Drives the game client's menu interface as one state machine. Each show method builds a screen,
 * registers this object as its command listener and stores a state code in state. commandAction
 * then routes every command to the handler for that code. Handlers read the fields and lists built
 * by the matching show method, then either open another screen or pass the input to the static
 * games object, which calls back later through public methods such as showInbox, showStats or
 * showMessageBoard. Data that must outlast one screen travels from show method to handler in
 * pending. setGames must run before getInstance, because the constructor gets the Display from
 * games.
 */
package unnamed;

import com.cotopia.games.midp.Games;

import java.io.IOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 Builds the menu screens of the game client and dispatches their
 commands according to the screen currently shown.
 */
public final class GameMenuController implements CommandListener {

    /**
     * Obtained once in the constructor for the games MIDlet; every screen change in this class
     * goes through it.
     */
    private Display display;
    /**
     * Static link to the application object, set by setGames before the first getInstance and used
     * by nearly every handler to send requests or read user and game data.
     */
    public static Games games;
    
    /**
     * Holds whichever implicit List was built last: the login menu, the home menu or the chat room
     * list. Handlers read its selected index, so it must be the list built by the show method that
     * set the current state.
     */
    private List mainMenu;
    /**
     * State codes: a show method writes one into state and commandAction matches it. The values,
     * including HOME_MENU and EXIT_FORM declared at the end, only need to differ from each other.
     */
    private static final byte MAIN_MENU = 9;

    /**
     * Form of the current screen for most states; show methods replace it with a new Form each
     * time, so handlers read input from the field objects rather than from this reference.
     */
    private Form form;
    
    private static final byte STATS_FORM = 2;
    
    private static final byte PD_FORM = 3;
    
    private static final byte REG_FORM = 4;
    
    private static final byte LOGIN_FORM = 5;
    
    private static final byte NEW_GAME_FORM = 7;
    
    private static final byte INFO_FORM = 11;
    
    private static final byte PREF_FORM = 15;
    
    private static final byte RESULTS_CANVAS = 16;
    /**
     * Canvas opened by showCanvas, kept so closeBoard can clear it and drop the reference.
     */
    private ResultsScreen board;    

    private static final byte LOG_FORM = 17;
    
    private static final byte ABOUT_FORM = 19;
    
    private static final byte HELP_LIST = 22;
    
    private static final byte HELP_FORM = 23;
    
    private static final byte CHAT_INBOX = 24;
    
    private static final byte MSG_NEW = 25;
    
    private static final byte MSG_TEXT = 26;
    
    private static final byte MSG_READ = 27;
    
    private static final byte CHAT_TYPES = 28;
    
    private static final byte TOPIC_VIEW_FORM = 29;
    private static final byte MSG_POST = 30;
    
    private static final byte SEARCH_FORM = 31;
    
    private static final byte INVITE_FORM = 32;
    
    private static final byte SMS_FORM = 33;

    /**
     * Single alert reused for every message; initUi gives it a FOREVER timeout, and callers set
     * its title and text just before showing it.
     */
    private Alert alert;

    /**
     * Menu icons, loaded only on a colour display; if one file fails to load, it and every icon
     * after it stay null, and the lists then show text alone.
     */
    private Image regImage;
    private Image loginImage;
    private Image helpImage;
    private Image startImage;
    private Image statsImage;
    private Image inboxImage;
    private Image infoImage;
    private Image smsImage;
    private Image prefImage;
    private Image aboutImage;
    private Image logoutImage;
    private Image exitImage;
    private Image unreadImage;
    private Image readImage;
    private Image wallImage;

    /**
     * Shared OK and Cancel commands; most handlers compare by identity, so a screen must add these
     * exact objects for its handler to recognise them.
     */
    private Command okCommand;
    private Command cancelCommand;

    /**
     * Input fields of the current form; each show method recreates the ones it uses and its
     * handler reads them back after OK.
     */
    private TextField nameField;
    private TextField passwordField;
    private TextField emailField;
    private TextField phoneField;
    private TextField greetingField;
    /**
     * Built by showPreferences and read, then set to null, by handlePreferences.
     */
    private ChoiceGroup prefChoice;
    private Gauge moveTimeGauge;
    
    /**
     * Code of the screen now shown; every show method that expects commands sets it before the
     * screen can raise one, because commandAction dispatches on it alone.
     */
    private byte state;
    
    /**
     * Value passed from a show method to a later handler: the inbox ChatMessage array, one
     * ChatMessage being read, a recipient or phone String, or a room or game name used in a title.
     * Handlers cast it to the type they expect, so it must come from the screen whose state is
     * current.
     */
    private Object pending;

    /**
     * Mode byte passed unchanged to games.sendMessage when posting to the message board.
     */
    public byte sendMode;
    
    /**
     * Single controller; null until getInstance and again after release.
     */
    private static GameMenuController instance;

    /**
     * Needs games already set, because Display.getDisplay takes the MIDlet. State starts as
     * HOME_MENU, although no screen is shown yet.
     */
    private GameMenuController() {
        display = Display.getDisplay(games);
        loadImages();
        initUi();
        state = HOME_MENU;
    }

    /**
     * Builds the controller on the first call, or again after release, and otherwise returns the
     * existing one.
     */
    public static GameMenuController getInstance() {
        if (instance == null) {
            return instance = new GameMenuController();
        }
        return instance;
    }

    /**
     * Precondition: an instance exists, since instance is dereferenced before any check. It drops
     * the images, widgets and the instance itself, so the next getInstance builds everything
     * again.
     */
    public static void release() {
        instance.releaseImages();
        instance.releaseUi();
        instance = null;
        System.gc();
    }
    
    public static void setGames(Games games) {
        GameMenuController.games = games;        
    }

    /**
     * Routes by state, not by the Displayable, so a command is handled as belonging to whichever
     * screen last set state. The HOME_MENU and MAIN_MENU handlers ignore cmd and act on the list's
     * selected index. Handlers that need the source screen, such as the text boxes, also receive
     * d, and any unknown state is ignored.
     */
    public final void commandAction(Command cmd, Displayable d) {
        switch (state) {
            case HOME_MENU:
                handleHomeMenu();
                return;
            case MAIN_MENU:
                handleMainMenu();
                return;
            case RESULTS_CANVAS:
                closeBoard(cmd);
                return;
            case STATS_FORM:
                closeStats();
                return;
            case PD_FORM:
                handlePersonalDetails(cmd);
                return;
            case CHAT_INBOX:
                handleInbox(cmd, d);
                return;
            case MSG_READ:
                handleMessage(cmd);
                return;
            case MSG_NEW:
                handleCompose(cmd);
                return;
            case MSG_TEXT:
                handleMessageBox(cmd, d);
                return;
            case MSG_POST:
                handlePostMessage(cmd, d);
                return;
            case HELP_LIST:
                handleHelpMenu(cmd);
                return;
            case HELP_FORM:
                backToHome();
                return;
            case ABOUT_FORM:
                closeAbout();
                return;
            case LOG_FORM:
                handleLogout(cmd);
                return;
            case REG_FORM:
                handleRegister(cmd);
                return;
            case PREF_FORM:
                handlePreferences(cmd);
                return;
            case INFO_FORM:
                continueAfterInfo();
                return;
            case NEW_GAME_FORM:
                handleGameInfo(cmd);
                return;
            case LOGIN_FORM:
                handleLogin(cmd);
                return;
            case EXIT_FORM:
                exitApp();
                return;
            case CHAT_TYPES:
                handleChatChoice(cmd);
                return;
            case TOPIC_VIEW_FORM:
                handleMessageBoard(cmd);
                return;
            case SEARCH_FORM:
                handleSearchPrompt(cmd);
                return;
            case INVITE_FORM:
                handleInvite(cmd);
                return;
            case SMS_FORM:    
                sendSms(cmd, d);
                return;
            default:
                return;
        }

    }
    
    /**
     * Passes no listener to the ResultsScreen and leaves state unchanged, so commands raised
     * meanwhile still go to the handler of the previous state.
     */
    public final void showBoard(String title, byte[] data) {
        ResultsScreen screen = new ResultsScreen(null, data, title, null);
        display.setCurrent(screen);
        
    }
    
    /**
     * Sets RESULTS_CANVAS, so closeBoard handles the canvas commands. It returns the canvas size
     * as a two-element array, width first, then height, for the caller to lay out its content.
     */
    public final int[] showCanvas(String alertText, String filename, String text, Command exitCmd) {
        state = RESULTS_CANVAS;

        // A default command labelled OK is created here; closeBoard recognises it by label, since
        // it is a different object from okCommand.
        if (exitCmd == null) {
            exitCmd = new Command("OK", Command.OK, 1);
        }
        board = new ResultsScreen(this, filename, text, exitCmd);
        if (alertText == null) {
            display.setCurrent(board);
        } else {
            alert.setTitle("");
            alert.setString(alertText);
            // The alert is shown first, and the board appears once the alert is dismissed.
            display.setCurrent(alert, board);
        }
        return new int[]{board.getWidth(), board.getHeight()};
    }

    /**
     * Only a command labelled OK closes the board, and other commands are ignored. After freeing
     * the canvas it asks games for the server status and shows no screen itself.
     */
    private void closeBoard(Command cmd) {
        if (cmd.getLabel().equals("OK")) {
            board.clear();
            board = null;
            System.gc();
            games.getServerStatus();
        }
    }

    /**
     * The info form takes the INFO_FORM state, so its OK command calls
     * games.continueAfterInfo.
     */
    public final void showInfo(String title, byte[] info) {

        state = INFO_FORM;
        
        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.setCommandListener(this);
        form.setTitle("");
        form.append(new StringItem("INFO: ", title));
        if (info == null) {
            display.setCurrent(form);
            
        } else {
            // With image bytes, an alert showing the decoded image comes first, and the INFO form
            // appears once it is dismissed.
            Alert captcha = new Alert("", "", Image.createImage(info, 0, info.length - 1), AlertType.INFO);
            display.setCurrent(captcha, form);
        }
        
        
    }

    
    /**
     * The INFO_FORM handler does not check which command fired; any command continues through
     * games.
     */
    private static void continueAfterInfo() {
        games.continueAfterInfo();
    }

    /**
     * Menu for a user who is not logged in; the order of entries must match the indices handled in
     * handleMainMenu.
     */
    public final void showMainMenu(String title) {
        state = MAIN_MENU;
        mainMenu = new List("Choose option:", Choice.IMPLICIT);
        mainMenu.setCommandListener(this);
        mainMenu.append("Create new account", regImage);
        mainMenu.append("Login to existing account", loginImage);
        mainMenu.append("Help", helpImage);
    
        if (title == null) {
            display.setCurrent(mainMenu);
        } else {
            alert.setTitle("");
            alert.setString(title);
            // The screen first, then the alert over it: setCurrent(alert, screen) leaves the
            // screen it replaces unhidden, whose text field then keeps the select key.
            display.setCurrent(mainMenu);
            display.setCurrent(alert);
        }
    }

    /**
     * Index 2 (Help) rebuilds the same menu with the help text in the alert instead of opening a
     * help screen; an index of -1 or any other value matches no case and does nothing.
     */
    private void handleMainMenu() {
        switch (mainMenu.getSelectedIndex()) {
            case 0:
                showRegisterForm(null);
                return;
            case 1:
                showLoginForm(null);
                return;
            case 2:
                showMainMenu("Choose 'Register new' if you are a new player. Choose 'Login existing' if you have a login name and password already.");
                return;
        }
    }

    /**
     * A non-null title is a prompt or error shown in the alert over the form. The fields are new
     * and empty on each call, so text typed before a validation failure is lost.
     */
    public final void showRegisterForm(String title) {
        state = REG_FORM;
        nameField = null;
        passwordField = null;

        nameField = new TextField("Enter name:", "", 16, TextField.EMAILADDR);
        passwordField = new TextField("Enter password:", "", 16, TextField.PASSWORD);

        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        form.setTitle("Create new account");
        form.append(nameField);
        form.append(passwordField);
        if (title == null) {
            display.setCurrent(form);
        } else {
            alert.setTitle("");
            alert.setString(title);
            display.setCurrent(alert, form);
        }
    }

    /**
     * Checks both fields before any request. For example, an empty name and an empty password give
     * two lines in one alert over a fresh form. On success it only calls games.register, and the
     * next screen comes from the games side.
     */
    private void handleRegister(Command cmd) {

        StringBuffer errorMessage = new StringBuffer(0);
        if (cmd == okCommand) {
            if (nameField.getString().equals("")) {
                errorMessage.append("Please enter your name.\n");
            }
            if (passwordField.getString().equals("")) {
                errorMessage.append("Please enter password.\n");
            }
            if (errorMessage.toString().length() == 0) {
                games.register(nameField.getString(), passwordField.getString());
            } else {
                showRegisterForm(errorMessage.toString());
            }
        } else if (cmd == cancelCommand) {
            showMainMenu("You must create a new account or login to an existing account on the Playhub server.");
        }

    }

    /**
     * Same layout as the register form, but the LOGIN_FORM state routes OK and Cancel to
     * handleLogin.
     */
    public final void showLoginForm(String title) {

        state = LOGIN_FORM;
        nameField = null;
        passwordField = null;

        nameField = new TextField("Enter name:", "", 16, TextField.EMAILADDR);
        passwordField = new TextField("Enter password:", "", 16, TextField.PASSWORD);

        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        form.setTitle("Login to existing account");
        form.append(nameField);
        form.append(passwordField);


        if (title == null) {
            display.setCurrent(form);
        } else {
            alert.setTitle("");
            alert.setString(title);
            display.setCurrent(alert, form);
        }
    }

    /**
     * Both fields must be non-empty; failures reopen the login form with the collected messages.
     * On success it only calls games.login and shows nothing itself.
     */
    private void handleLogin(Command cmd) {

        StringBuffer errorMessage = new StringBuffer(0);
        if (cmd == okCommand) {
            if (nameField.getString().equals("")) {
                errorMessage.append("Please enter your name.\n");
            }
            if (passwordField.getString().equals("")) {
                errorMessage.append("Please enter password.\n");
            }
            if (errorMessage.toString().length() == 0) {
                games.login(nameField.getString(), passwordField.getString());
            } else {
                showLoginForm(errorMessage.toString());
            }
        } else if (cmd == cancelCommand) {
            showMainMenu("You must create a new account or login to an existing account on the Playhub server.");
        }

    }
    
    /**
     * Menu for a logged-in user. The inbox label reads the counts from games when the menu is
     * built; for example, 2 new of 5 total gives "Inbox (2/5)", and it is only refreshed when this
     * method runs again. The order of entries must match cases 0 to 10 in handleHomeMenu.
     */
    public final void showHomeMenu(String title) {
        state = HOME_MENU;
        mainMenu = new List("Choose option:", Choice.IMPLICIT);
        mainMenu.setCommandListener(this);
        mainMenu.setTitle("Welcome " + games.userName);
        mainMenu.append("Play Game", startImage);
        mainMenu.append("See Stats", statsImage);
        mainMenu.append("Inbox (" + games.newMessages + "/" + games.totalMessages + ")", inboxImage);
        mainMenu.append("Message Board", wallImage);
        mainMenu.append("Invite a Friend", smsImage);
        mainMenu.append("Personal Details", infoImage);
        mainMenu.append("Preferences", prefImage);
        mainMenu.append("Help", helpImage);
        mainMenu.append("About", aboutImage);
        mainMenu.append("Logout", logoutImage);
        mainMenu.append("EXIT", exitImage);
    
        if (title == null) {
            display.setCurrent(mainMenu);
        } else {
            alert.setTitle("");
            alert.setString(title);
            // The screen first, then the alert over it: setCurrent(alert, screen) leaves the
            // screen it replaces unhidden, whose text field then keeps the select key.
            display.setCurrent(mainMenu);
            display.setCurrent(alert);
        }
    }

    /**
     * Several entries only send a request (stats, personal details), and the screen they lead to
     * is shown later through the public show methods.
     */
    private void handleHomeMenu() {
        switch (mainMenu.getSelectedIndex()) {
            case 0:
                startGame();
                return;
            case 1:
                // showStats uses pending as its form title, so the game name is stored before the
                // request goes out.
                pending = games.gameName;
                games.requestStats(games.gameId);
                return;
            case 2:
                showInbox(null);
                return;
            case 3:
                showChat(null, "Message Board", CHAT_TYPES);
                return;
            case 4:
                showInvite();
                return;
            case 5:
                games.requestPersonalDetails();
                return;
            case 6:
                showPreferences(null);
                return;
            case 7:
                showHelp(games.helpText);
                return;
            case 8:
                showAbout();
                return;
            case 9:
                showLogout();
                return;
            case 10:
                games.exitApp();
                return;
        }
    }

    /**
     * Shared by most later screens; null and the empty string are treated alike, so an empty
     * status text returned by games shows no alert.
     */
    private void showWithAlert(Displayable d, String alertText) {
        if (alertText == null || alertText.equals("")) {
            display.setCurrent(d);
        } else {
            alert.setTitle("");
            alert.setString(alertText);
            // The screen first, then the alert over it: setCurrent(alert, screen) leaves the
            // screen it replaces unhidden, whose text field then keeps the select key.
            display.setCurrent(d);
            display.setCurrent(alert);
        }
    }
    
    /**
     * The current user, the game id and the move time limit are loaded into a new GameSession before a
     * game starts. When the game provides no game type menu, the new game is requested right away.
     */
    private static void startGame() {
        GameSession session = new GameSession();
        session.playerName = games.userName;
        session.gameId = games.gameId;
        session.moveTimeLimit = games.moveTimeLimit;
        // Stored on games before the branch, so both the menu path and the direct start work with
        // this same session.
        games.currentMatch = session;
        GameTypeMenu menu;
        if ((menu = games.getGameTypeMenu()) == null) {
            games.startNewGame();
        } else {
            menu.prepare(session);
        }
    }

    /**
     * Rebuilds the list from games on each call, so read marks and deletions show up. Entry i
     * matches msgs[i], which handleInbox uses through pending. The delete commands are added only
     * when at least one message exists.
     */
    public final void showInbox(String alertText) {
        state = CHAT_INBOX;
        ChatMessage[] msgs = games.getInboxMessages();
        pending = msgs;
        List msgList = new List("Inbox", Choice.IMPLICIT);
        Image img;
        for (int i = 0; i < msgs.length; i++) {
            // Each message gets the read or unread icon according to its read flag.
            img = (msgs[i].read ? readImage : unreadImage);
            msgList.append(msgs[i].sender, img);
        }
        msgList.setCommandListener(this);
        msgList.addCommand(new Command("Back", Command.BACK, 1));
        msgList.addCommand(new Command("Send message", Command.SCREEN, 1));        
        msgList.addCommand(new Command("Check messages", Command.SCREEN, 1));
        if (msgs.length > 0) {
            msgList.addCommand(new Command("Delete old", Command.SCREEN, 1));
            msgList.addCommand(new Command("Delete all", Command.SCREEN, 1));
        }
        showWithAlert(msgList, alertText);
    }

    /**
     * Apart from SELECT_COMMAND, commands are matched by label. Delete old passes true and Delete
     * all passes false to deleteMessages, and the returned text is shown as the alert of the
     * rebuilt inbox; a null or empty result shows no alert.
     */
    private void handleInbox(Command cmd, Displayable d) {
        List msgList = (List) d;
        int selected = msgList.getSelectedIndex();
        if (cmd == List.SELECT_COMMAND) {
            showMessage(((ChatMessage[]) pending)[selected]);
        } else if (cmd.getLabel().equals("Back")) {
            pending = null;
            showHomeMenu(null);
        } else if (cmd.getLabel().equals("Send message")) {            
            showComposeMessage(null, null);
        } else if (cmd.getLabel().equals("Check messages")) {
            // Check messages asks games to fetch with true and room 0, where the board fetch
            // passes false and a room id; no screen is shown here.
            games.fetchMessages(true, (byte) 0);
        } else if (cmd.getLabel().equals("Delete all")) {
            showInbox(Games.deleteMessages(false));
        } else if (cmd.getLabel().equals("Delete old")) {
            showInbox(Games.deleteMessages(true));
        }
    }

    /**
     * Games.readMessage is called while this screen is built, and any text it returns appears in
     * an alert over the message. pending holds the message, so Reply and Delete know which one is
     * meant.
     */
    private void showMessage(ChatMessage msg) {
        state = MSG_READ;
        Form msgForm = new Form("Read message");

        DateField dateSent = new DateField("Date written:", DateField.DATE_TIME);
        dateSent.setDate(msg.sentAt);
        msgForm.append(new StringItem("[" + msg.sender + "] : ", msg.text));
        msgForm.append(dateSent);

        msgForm.addCommand(new Command("Back", Command.BACK, 1));
        msgForm.addCommand(new Command("Reply", Command.SCREEN, 1));        
        msgForm.addCommand(new Command("Delete", Command.SCREEN, 1));
        pending = msg;
        msgForm.setCommandListener(this);
        showWithAlert(msgForm, Games.readMessage(msg));
    }

    /**
     * Reply fills the recipient with the original sender. Delete passes the message id and shows
     * the returned text over the rebuilt inbox.
     */
    private void handleMessage(Command cmd) {
        ChatMessage msg = (ChatMessage) pending;
        if (cmd.getLabel().equals("Reply")) {
            showComposeMessage(null, msg.sender);
            return;
        } else if (cmd.getLabel().equals("Delete")) {
            showInbox(Games.deleteMessage(msg.messageId));
            return;
        } else if (cmd.getLabel().equals("Back")) {
            showInbox(null);
            return;
        }
    }

    /**
     * First step of sending a private message: only the recipient is asked for here, and the text
     * follows in a separate TextBox. A null nickname leaves the field empty.
     */
    public final void showComposeMessage(String alertText, String nickname) {
        state = MSG_NEW;
        nameField = null;
        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        form.setTitle("Send message");
        
        nameField = new TextField("To:", nickname == null ? "" : nickname, 16, TextField.EMAILADDR);
        form.append(nameField);
        showWithAlert(form, alertText);
    }

    /**
     * Any command other than Cancel continues, because OK is not checked. The recipient is kept in
     * pending for handleMessageBox.
     */
    private void handleCompose(Command cmd) {
        if (cmd == cancelCommand) {
            showInbox(null);
            return;
        }
        
        if ( (nameField.getString() == null) || (nameField.getString().equals("")) ) {
            showComposeMessage("Please enter the message recipient.", null);
            return;
        }
        
        pending = nameField.getString();
        showMessageBox(null);
        
    }

    /**
     * Text box for up to 500 characters, with a Send command created here and the shared Cancel
     * command.
     */
    private void showMessageBox(String alertText) {
        state = MSG_TEXT;
        TextBox msgBox = new TextBox("New message", "", 500, TextField.ANY);
        msgBox.addCommand(new Command("Send", Command.OK, 1));
        msgBox.addCommand(cancelCommand);
        msgBox.setCommandListener(this);
        showWithAlert(msgBox, alertText);
    }

    /**
     * Cancel is compared by identity, and any other command sends. The message takes its recipient
     * from pending, the current time and the logged-in user as sender; the screen shown next is
     * left to games.
     */
    private void handleMessageBox(Command cmd, Displayable d) {
        if (cmd == cancelCommand) {
            pending = null;
            showInbox(null);
            return;
        }

        TextBox msgBox = (TextBox) d;
        if ( (msgBox.getString() == null) || (msgBox.getString().equals("")) ) {
            showMessageBox("Please enter the message text.");
            return;
        }
        
        ChatMessage msg = new ChatMessage();
        msg.recipient = (String) pending;
        msg.text = msgBox.getString();
        msg.sentAt = new Date();
        msg.sender = games.userName;
        games.sendMessage(msg, true, (byte) 0);
        pending = null;
    }
    
    /**
     * Vibrates for 1000 ms to draw attention before showing the proposed match.
     * session.opponentName must not be null, since equals is called on it.
     */
    public final void showGameInfo(GameSession session, byte[] userPicture, String opponentMessage) {
        display.vibrate(1000);
        state = NEW_GAME_FORM;
        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        form.setTitle("New game info");
        form.append(new StringItem("Opponent's name: ", session.opponentName));
        // Picture choice: the robot image from the JAR for the opponent "robot", otherwise the
        // opponent's picture bytes, otherwise a placeholder from the JAR. If a JAR image fails to
        // load, the picture is simply left out.
        if (session.opponentName.equals("robot")) {
            try {
                form.append(new ImageItem("", Image.createImage("/res/r.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
            } catch (IOException ex) {
            }
        } else if (userPicture != null) {
            form.append(new ImageItem("", Image.createImage(userPicture, 0, userPicture.length), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        } else {
            try {
                form.append(new ImageItem("", Image.createImage("/res/n.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
            } catch (IOException ex) {
            }
        }
        form.append(new StringItem("Opponent says: ", opponentMessage));
        form.append(new StringItem("Opponent's rating: ", Integer.toString(session.opponentRating)));
        // The first-move and time-limit lines appear only when games enables match details.
        if (games.showMatchDetails) {
            // A firstMove value of 127 means this player moves first.
            form.append(new StringItem("First move: ", (session.firstMove == 127 ? "You " : "Opponent ")));
            form.append(new StringItem("Time limit for move: ", Integer.toString(session.moveTimeLimit) + " sec"));
        }
        display.setCurrent(form);
    }

    /**
     * OK only accepts and leaves the next screen to games; Cancel declines and returns to the home
     * menu.
     */
    private void handleGameInfo(Command cmd) {
        if (cmd == okCommand) {
            games.acceptGame();
        } else if (cmd == cancelCommand) {
            games.declineGame();
            showHomeMenu(null);
        }
    }
    
    /**
     * Starts the splash on its own thread and shows it at once. The splash gets games, the title,
     * the MoveSender and the cancel flag, and state is left unchanged.
     */
    public final void startTask(String title, MoveSender sender, boolean canBeCancelled) {
        SplashCanvas splash = new SplashCanvas(games, title, sender, canBeCancelled);
        new Thread(splash).start();
        display.setCurrent(splash);
    }

    /**
     * The message is followed by a fixed question; for example, "No opponent found." becomes "No
     * opponent found. Continue searching?".
     */
    public final void showSearchPrompt(String message) {
        state = SEARCH_FORM;
        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        form.append(message + " " + "Continue searching?");
        display.setCurrent(form);
    }

    /**
     * Only the shared OK continues the search; any other command returns to the home menu.
     */
    private void handleSearchPrompt(Command cmd) {
        if (cmd == okCommand) {
            games.continueSearch();
        } else {
            showHomeMenu(null);
        }
    }
    
    /**
     * The OK command here is a new object rather than okCommand; the EXIT_FORM handler ends the
     * application on any command.
     */
    public final void showExitMessage(String title) {
        state = EXIT_FORM;
        Form exitForm = new Form("EXIT");        
        exitForm.append(new StringItem("EXIT", title));        
        exitForm.addCommand(new Command("OK", Command.OK, 1));
        exitForm.setCommandListener(this);
        display.setCurrent(exitForm);
    }

    private static void exitApp() {
        
        games.exitApp();
        
    }
    
    /**
     * Replaces phoneField, including the one from the personal details form. The number typed here
     * goes to pending for the SMS step.
     */
    private void showInvite() {
        state = INVITE_FORM;
        form = new Form("Invite a Friend");
        phoneField = new TextField("Phone#:", "", 32, TextField.PHONENUMBER);
        phoneField.setString("");
        form.append(phoneField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Relabels phoneField first, whichever command fired, back to the label it has on the personal
     * details form. Only Cancel is checked, so any other command moves on to the text.
     */
    private void handleInvite(Command cmd) {
        phoneField.setLabel("Enter your phone:");
        if (cmd == cancelCommand) {
            showHomeMenu(null);
        } else {
            pending = phoneField.getString();
            showSmsBox();
        }
    }
    
    /**
     * Editable invitation text of up to 100 characters, filled in before display; it uses the
     * shared OK and Cancel commands.
     */
    private void showSmsBox() {
        state = SMS_FORM;
        TextBox invitationBox = new TextBox("Message:", null, 100, TextField.ANY);
        invitationBox.setString("Visit: http://mobile.example\n");
        invitationBox.addCommand(okCommand);
        invitationBox.addCommand(cancelCommand);
        invitationBox.setCommandListener(this);
        display.setCurrent(invitationBox);
    }
    
    /**
     * On OK, the text is sent in the background to the number held in pending. The home menu is
     * shown right away in both cases, without waiting for the send to finish.
     */
    private void sendSms(Command cmd, Displayable d) {
        final TextBox smsBox = (TextBox) d;
        if (cmd == okCommand) {
            final String dest = (String) pending;
            // The SMS is sent on its own thread so the UI is not blocked
            (new Thread(new Runnable() {

                // Final copies of the number and the box, for use inside the thread.
                private final String phone = dest;
                private final TextBox box = smsBox;

                public void run() {
                    String addr = new StringBuffer().append("sms://").append(phone).toString();
                    TextMessage msg = null;
                    try {
                    
                        // Opens a message connection, builds a text message to the same address
                        // with the box text, then sends and closes. Any Throwable, including a
                        // permission refusal, ends the thread without notice.
                        MessageConnection smsconn = (MessageConnection) Connector.open(addr);
                        msg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
                        msg.setAddress(addr);
                        msg.setPayloadText((box.getString()));
                        smsconn.send(msg);
                        smsconn.close();
                        return;
                    } catch (Throwable e) {
                        return;
                    }
                }
            })).start();
        }
        showHomeMenu(null);
    }
    
    /**
     * Reads the current settings to seed the controls. If reading throws, the gauge starts at 0
     * and the period stays 0, which selects Slow unless getPollPeriodFast itself returns 0.
     */
    private void showPreferences(String alertText) {
        state = PREF_FORM;

        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        
        
        int moveTime = 0;
        int pollperiod = 0;
        try {
            moveTime = games.getMaxMoveTime();
            pollperiod = games.getPollPeriod();
        } catch (Exception e) {
        }
        
        
        // Interactive gauge from 0 to 60, in whatever unit getMaxMoveTime uses.
        moveTimeGauge = new Gauge("Max move time", true, 60, moveTime); 
        
        prefChoice = new ChoiceGroup("Move check period", Choice.EXCLUSIVE,
                new String[]{"Fast ", "Slow "}, null);
        // Fast is selected only when the stored period equals the fast value exactly; any other
        // value shows Slow.
        if (pollperiod == games.getPollPeriodFast()) {
            prefChoice.setSelectedIndex(0, true);
        } else {
            prefChoice.setSelectedIndex(1, true);
        }
        form.setTitle("Preferences");
        form.append(moveTimeGauge);
        form.append(prefChoice);
        showWithAlert(form, alertText);

    }

    
    /**
     * Index 0 maps to the fast period and 1 to the slow one, the same mapping showPreferences
     * uses. The settings are applied and then saved. If either call throws, the error path returns
     * before the gauge and choice references are cleared. Cancel skips saving and just returns
     * home.
     */
    private void handlePreferences(Command cmd) {
        if (cmd == okCommand) {           
            int maxMoveTime = moveTimeGauge.getValue(); 
            short pollPeriod = prefChoice.getSelectedIndex() == 0 ? games.getPollPeriodFast() : games.getPollPeriodSlow() ;
            try {
                games.setPreferences(maxMoveTime, pollPeriod, false);
                games.savePreferences();
            } catch (Exception e) {
                // The error alert stays up over the home menu.
                showHomeMenu("Application error!");
                return;
            }
            
        }
        moveTimeGauge = null;
        prefChoice = null;
        showHomeMenu(null);
    }
    
    
    /**
     * All three fields are recreated and filled with the given values; by MIDP rules, setString
     * throws IllegalArgumentException for text longer than the field size, such as an email over
     * 32 characters.
     */
    public final void showPersonalDetails(String alertText, String email, String phoneNumber, String greeting, byte[] image) {
        state = PD_FORM;
        emailField = new TextField("Enter your email:", "", 32, TextField.ANY);
        phoneField = new TextField("Enter your phone:", "", 32, TextField.PHONENUMBER);
        greetingField = new TextField("Enter your greeting:", "", 64, TextField.ANY);
        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        emailField.setString(email);
        phoneField.setString(phoneNumber);
        greetingField.setString(greeting);
        form.setTitle("Personal Details");
        form.append(emailField);
        form.append(phoneField);
        form.append(greetingField);
        // Without an image, a placeholder and an upload hint are shown. Both sit in one try, so if
        // the placeholder fails to load, the hint is left out too.
        if (image != null) {
            ImageItem imageItem = new ImageItem("Your image: ", 
                        Image.createImage(image, 0, image.length),
                        ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
            form.append(imageItem);
        } else {
            try {
                ImageItem noImage = new ImageItem("No image: ",
                        Image.createImage("/res/n.png"),
                        ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
                form.append(noImage);
                form.append("Upload your image at http://www.portal.example, it is displayed to your opponent before every game.");                
            } catch (IOException ex) {
            }
        }
        showWithAlert(form, alertText);
    }

    /**
     * OK only sends the three values and leaves the next screen to games; any other command
     * returns home without saving.
     */
    private void handlePersonalDetails(Command cmd) {
        if (cmd == okCommand) {
            String email = emailField.getString();
            String phone = phoneField.getString();
            String greeting = greetingField.getString();
            games.savePersonalDetails(email, phone, greeting);
            return;
        } 
        showHomeMenu(null);
    }
    
    /**
     * Offers two rooms, the main chat and the current game's room, in the order handleChatChoice
     * relies on. toWhere becomes the state, so the caller chooses which handler gets the choice.
     */
    private void showChat(String alertText, String label, byte toWhere) {
           state = toWhere;
           
           String[] choices = new String[]{"Main chat", games.gameName};
           mainMenu = new List(label, Choice.IMPLICIT, choices, null);
           mainMenu.setCommandListener(this);
           mainMenu.addCommand(new Command("Back", Command.BACK, 1));
           showWithAlert(mainMenu, alertText);
    }
    
    /**
     * The selected index is read before Back is checked. Room ids follow the names by index: index
     * 0 is room -1 for the main chat, and index 1 is the game's id. For example, with gameId 5,
     * the second entry fetches room 5. The room name goes to pending for the board title.
     */
    private void handleChatChoice(Command cmd) {
        int selected = mainMenu.getSelectedIndex();
        if (cmd.getLabel().equals("Back")) {
            showHomeMenu(null);
            return;
        }
        final String[] roomNames = new String[]{"Main chat", games.gameName};
        pending = roomNames[selected];
        final byte[] rooms = new byte[]{-1, games.gameId};
        games.fetchMessages(false, rooms[selected]);
    }
    
    /**
     * The title starts with the room name that handleChatChoice left in pending. Each message adds
     * a text item and a date field, so n messages give 2n items.
     */
    public final void showMessageBoard(ChatMessage[] msgs) {
        state = TOPIC_VIEW_FORM;
        Form msgBoard = new Form((String) pending + " " + "Message Board");
        msgBoard.setCommandListener(this);
        for (int i = 0; i < msgs.length; i++) {
            msgBoard.append(new StringItem("[" + msgs[i].sender + "]: ", msgs[i].text + "\n"));
            DateField dateSent = new DateField("Date written:", DateField.DATE_TIME);
            dateSent.setDate(msgs[i].sentAt);
            msgBoard.append(dateSent);
        }        
        msgBoard.addCommand(new Command("Back", Command.BACK, 1));
        msgBoard.addCommand(new Command("Send", Command.SCREEN, 1));
        showWithAlert(msgBoard, null);        
    }
    
    /**
     * Only a command labelled Send opens the post box; Back and any other command return home.
     */
    private void handleMessageBoard(Command cmd) {
        if (cmd.getLabel().equals("Send")) {
            showPostMessage(null);
        } else {
            showHomeMenu(null);
        }
    }
    
    /**
     * Same layout as the private message box, but the MSG_POST state routes its commands to
     * handlePostMessage.
     */
    private void showPostMessage(String alertText) {
        state = MSG_POST;
        TextBox msgBox = new TextBox("New message", "", 500, TextField.ANY);
        msgBox.addCommand(new Command("Send", Command.OK, 1));
        msgBox.addCommand(cancelCommand);
        msgBox.setCommandListener(this);
        showWithAlert(msgBox, alertText);        
    }
    
    /**
     * Send is matched by label. The post is built with an empty recipient and sent with false and
     * sendMode, where private messages use true and 0; any other command returns home.
     */
    private void handlePostMessage(Command cmd, Displayable d) {
        if (cmd.getLabel().equals("Send")) {
            TextBox msgBox = (TextBox) d;
            ChatMessage msg = new ChatMessage(games.userName, "", msgBox.getString(), new Date());
            games.sendMessage(msg, false, sendMode);
        } else {
            showHomeMenu(null);
        }
    }
    
    /**
     * Back returns home; any other command opens the help text from games.
     */
    private void handleHelpMenu(Command cmd) {
        mainMenu.getSelectedIndex();
        if (cmd.getLabel().equals("Back")) {
            showHomeMenu(null);
            return;
        }
        showHelp(games.helpText);
        
    }
    
    /**
     * OK is the only command, and the HELP_FORM state sends any command back to the home menu.
     */
    private void showHelp(String helpString) {
        state = HELP_FORM;
        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.setCommandListener(this);

        form.setTitle("Help");
        form.append(new StringItem("", helpString));
        display.setCurrent(form);
        
        
    }
    
    private void backToHome() {
        showHomeMenu(null);
    }

    /**
     * The title uses the game name that handleHomeMenu put in pending before requesting stats, and
     * primaryStat appears as the points line.
     */
    public final void showStats(String alertText, int primaryStat) {

        state = STATS_FORM;
        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.setCommandListener(this);
        form.setTitle((String) pending + " " + "Statistics");
        form.append(new StringItem("Points: ", Integer.toString(primaryStat)));
        form.append(new StringItem("More: ", "For more stats use your phone to visit http://mobile.example"));
        
        showWithAlert(form, alertText);
        

    }

    private void closeStats() {
        showHomeMenu(null);
    }

    /**
     * Version and release date come from static Games methods, and the version is shown as an
     * integer.
     */
    private void showAbout() {
        state = ABOUT_FORM;
        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.setCommandListener(this);
        form.setTitle("About");
        form.append(new StringItem("Game name: ", games.gameName));
        form.append(new StringItem("Version: ", Integer.toString(Games.getVersion())));
        form.append(new StringItem("Released: ", Games.getReleaseDate()));
        form.append(new StringItem("More: ", "Check out http://mobile.example from your mobile phone for more free games, high scores and more. Don't forget to visit http://www.portal.example for latest news."));
        
        display.setCurrent(form);
    }

    private void closeAbout() {
        showHomeMenu(null);
    }

    /**
     * Confirmation screen; the choice is handled in handleLogout.
     */
    private void showLogout() {

        state = LOG_FORM;
        form = null;
        form = new Form("");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        form.setTitle("Logout");
        form.append(new StringItem("INFO: ", "Erase your login information? (only if you need to change login name)"));

        display.setCurrent(form);
    }

    /**
     * OK clears the stored login with an empty string, logs out and shows the login menu. If any
     * of these calls throws, the exception is dropped and the logout screen stays up.
     */
    private void handleLogout(Command cmd) {
        if (cmd == okCommand) {
            try {
                games.storeLogin("");
                games.logout();
                showMainMenu("You must create a new account or login to an existing account on the Playhub server.");
            } catch (Exception e) {
            }
        } else {
            showHomeMenu(null);
        }
    }

    /**
     * Creates the shared alert, the commands and the default widgets that show methods later
     * replace or reuse; okCommand and cancelCommand must exist before any show method adds them.
     */
    private void initUi() {

        loadImages();

        nameField = new TextField("Enter name:", "", 16, TextField.EMAILADDR);
        passwordField = new TextField("Enter password:", "", 16, TextField.PASSWORD);
        emailField = new TextField("Enter your email:", "", 32, TextField.ANY);
        phoneField = new TextField("Enter your phone:", "", 32, TextField.PHONENUMBER);
        greetingField = new TextField("Enter your greeting:", "", 64, TextField.ANY);

        alert = new Alert("Connecting..");
        // A FOREVER timeout means every message stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);


        new ChoiceGroup("", Choice.EXCLUSIVE);

        mainMenu = new List("",Choice.IMPLICIT);
        mainMenu.setCommandListener(this);

        form = new Form("");
        form.setCommandListener(this);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);

    }

    /**
     * Icons load only when the display reports colour. They share one try block, so a failure
     * stops loading at that file.
     */
    private void loadImages() {
        
        if (display.isColor()) {

            try {

                regImage = Image.createImage("/res/i/reg.png");
                loginImage = Image.createImage("/res/i/login.png");
                helpImage = Image.createImage("/res/i/help.png");
                startImage = Image.createImage("/res/i/start.png");
                statsImage = Image.createImage("/res/i/stats.png");
                inboxImage = Image.createImage("/res/i/inbox.png");
                infoImage = Image.createImage("/res/i/info.png");
                smsImage = Image.createImage("/res/i/sms.png");
                prefImage = Image.createImage("/res/i/pref.png");
                aboutImage = Image.createImage("/res/i/about.png");
                logoutImage = Image.createImage("/res/i/logout.png");
                exitImage = Image.createImage("/res/i/exit.png");
                unreadImage = Image.createImage("/res/i/unread.png");
                readImage = Image.createImage("/res/i/read.png");
                wallImage = Image.createImage("/res/i/wall.png");

            } catch (IOException ex) {
            }
        }
    }
    
    /**
     * Clears every widget reference so the garbage collector can reclaim them; the screen
     * currently on the display is not changed.
     */
    private void releaseUi() {
        releaseImages();
        
        nameField = null;
        passwordField = null;
        emailField = null;
        phoneField = null;
        greetingField = null;

        alert = null;

        okCommand = null;
        cancelCommand = null;

        mainMenu = null;
        form = null;
        System.gc();
        
    }
    
    /**
     * Drops the icon references; loadImages reloads them when a new instance is built.
     */
    private void releaseImages() {
        regImage = null;
        loginImage = null;
        helpImage = null;
        startImage = null;
        statsImage = null;
        inboxImage = null;
        infoImage = null;
        smsImage = null;
        prefImage = null;
        aboutImage = null;
        logoutImage = null;
        exitImage = null;
        unreadImage = null;
        readImage = null;
        wallImage = null;
        
        System.gc();
    }
    
    /**
     * State set by the constructor and by showHomeMenu; commandAction sends it to handleHomeMenu.
     */
    private static final byte HOME_MENU = 0;
    
    /**
     * State set by showExitMessage; any command in this state ends the application through games.
     */
    private static final byte EXIT_FORM = 12;
}
