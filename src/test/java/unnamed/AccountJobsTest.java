/*
 * Drives the client end to end through the Phone helpers against a running server: the main menu
 * and its help, account creation and login with their refusals, the automatic login from a stored
 * login until logout, preferences surviving a restart, the About, Help and EXIT items, and a
 * stopped then restarted server. start runs once for the class and fresh before each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.cotopia.games.midp.Games;

public class AccountJobsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Before
    public void newPhone() throws Exception {
        fresh();
    }

    private static void closes() throws Exception {
        // Exiting counts as done once the bridge no longer reports a Games MIDlet as current.
        await("Ball Shot to close", new Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof Games);
            }
        });
    }

    private static void hidesThePassword() throws Exception {
        TextField password = (TextField) ((Form) shows("Enter password:")).get(1);
        // Constraints combine an input type with flag bits, so PASSWORD is masked out before
        // comparing.
        assertEquals(TextField.PASSWORD, password.getConstraints() & TextField.PASSWORD);
    }

    @Test
    public void firstStartShowsTheMainMenuAndItsHelp() throws Exception {
        shows("Create new account", "Login to existing account", "Help");
        choose("Help");
        shows("Choose 'Register new' if you are a new player.");
        dismiss();
        shows("Create new account");
    }

    @Test
    public void createNewAccount() throws Exception {
        new Player("taken");
        choose("Create new account");
        hidesThePassword();
        press("OK");
        // An empty form reports both missing fields at once, joined by a newline.
        shows("Please enter your name.\nPlease enter password.");
        dismiss();
        type("taken", "pw");
        press("OK");
        shows("The name taken is taken.");
        dismiss();
        type("newcomer", "pw");
        press("OK");
        // After the info alert, the status notice is skipped, and the home menu shows "Inbox
        // (0/0)" because the new account has no stored messages.
        shows("INFO: Account created.");
        press("OK");
        skipNotice();
        shows("Welcome newcomer", "Play Game", "Inbox (0/0)", "EXIT");
    }

    @Test
    public void loginRefusesAWrongPasswordAndTakesTheRightOne() throws Exception {
        new Player("known");
        choose("Login to existing account");
        hidesThePassword();
        // An empty name is refused on the phone before the wrong password is tried against the
        // server.
        type("", "pw");
        press("OK");
        shows("Please enter your name.");
        dismiss();
        type("known", "wrong");
        press("OK");
        shows("Wrong name or password.");
        dismiss();
        type("known", "secret");
        press("OK");
        skipNotice();
        shows("Welcome known");
    }

    @Test
    public void theNextStartLogsInByItselfUntilLogout() throws Exception {
        register("regular");
        // The restart finds the stored login and logs in by itself, so the welcome screen appears
        // with no form.
        restart();
        skipNotice();
        shows("Welcome regular");
        choose("Logout");
        press("Cancel");
        shows("Welcome regular");
        choose("Logout");
        // Confirming logout must also erase the stored login, since the next restart then shows
        // the main menu.
        press("OK");
        shows("You must create a new account");
        restart();
        shows("Create new account");
    }

    @Test
    public void preferencesAreSavedAcrossAStart() throws Exception {
        register("tidy");
        choose("Preferences");
        Form form = (Form) shows("Max move time", "Move check period");
        ((Gauge) form.get(0)).setValue(42);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        press("OK");
        shows("Welcome tidy");
        restart();
        skipNotice();
        shows("Welcome tidy");
        choose("Preferences");
        form = (Form) shows("Max move time");
        assertEquals(42, ((Gauge) form.get(0)).getValue());
        assertTrue(((ChoiceGroup) form.get(1)).isSelected(0));
    }

    @Test
    public void aboutHelpAndExit() throws Exception {
        register("curious");
        choose("About");
        // The version text comes from getVersion.
        shows("Game name: Ball Shot", "Version: 1", "Released: 1 August 2026");
        press("OK");
        choose("Help");
        shows("Connect 3 balls of the same color to pop them.");
        press("OK");
        choose("EXIT");
        closes();
    }

    @Test
    public void aLostServerFailsTheRequestAndARestartedOneEndsTheSession() throws Exception {
        register("unlucky");
        server.stop();
        choose("See Stats");
        // The connection failure can take a long time to surface, so the screen is polled every
        // half second for up to a minute.
        for (long end = System.currentTimeMillis() + 60000; !describe(current()).contains("Internet connection failure.")
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
        }
        shows("Internet connection failure.");
        dismiss();
        startServer();
        choose("See Stats");
        // The restarted server no longer accepts the old session, so the next request reports the
        // session ended and OK closes the game.
        shows("Your session has ended. Please start the game again.");
        press("OK");
        closes();
    }
}
