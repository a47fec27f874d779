/*
 * Checks start-up and exit: the loading canvas with Exit, the splash with Continue, the main
 * menu's entries, a key press leaving the splash, and the exit splash shown before the MIDlet
 * ends.
 */
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
	@Test
	public void startsThroughLoadingAndSplashToTheMainMenu() throws Exception {
		Phone phone = Phone.start(true);
		phone.waitFor("loading screen", d -> d instanceof AnimationCanvas && phone.has(d, "Exit"));
		phone.waitFor("splash screen", d -> d instanceof AnimationCanvas && phone.has(d, "Continue"));
		phone.command("Continue");
		Displayable menu = phone.waitForTitle("Main Menu");
		assertArrayEquals(new String[]{"New Timing", "Events", "View Times", "Manage Times", "Countdown Timer",
			"Email Times", "Options", "Instructions", "About", "Exit"}, Phone.entries(menu));
	}

	@Test
	public void anyKeyOnTheSplashShowsTheMainMenu() throws Exception {
		Phone phone = Phone.start(true);
		phone.waitFor("splash screen", d -> d instanceof AnimationCanvas && phone.has(d, "Continue"));
		// A digit key, not a command, leaves the splash.
		phone.key('5');
		phone.waitForTitle("Main Menu");
	}

	@Test
	public void exitShowsTheExitSplashForFiveSecondsThenEndsTheMIDlet() throws Exception {
		Phone phone = Phone.atMainMenu();
		phone.select("Exit");
		phone.waitFor("exit splash", d -> d instanceof SplashScreen);
		long shown = System.currentTimeMillis();
		phone.waitForDestroyed();
		long seconds = (System.currentTimeMillis() - shown) / 1000;
		// The whole seconds between the exit splash appearing and the MIDlet ending must fall from
		// 4 to 7, which allows for polling around a five-second wait.
		assertTrue("exit splash shown " + seconds + "s", seconds >= 4 && seconds <= 7);
	}
}
