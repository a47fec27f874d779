/*
 * Checks the Options skin choice and its storage, the Instructions sections and the About alert.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OptionsHelpAboutTest {
	/**
	 * Reads the single ARGB pixel at (10, 10); the skin test compares backgrounds by this one
	 * pixel.
	 */
	static int pixel(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 10, 10, 1, 1);
		return rgb[0];
	}

	static void chooseSkin(Phone phone, int skin) throws Exception {
		phone.select("Options");
		phone.waitForTitle("Options");
		phone.choose("Stopwatch Skin", skin);
		phone.command("Done");
	}

	@Test
	public void anotherSkinIsSavedAndRebuildsTheStopwatchOnItsBackground() throws Exception {
		Phone phone = Phone.with(new LapRecord[]{new LapRecord(1, "Track", "")});
		// Done on a new skin shows the loading canvas while the stopwatch is rebuilt, then the
		// main menu; the choice is stored as an int in skin_option.
		chooseSkin(phone, 2);
		phone.waitFor("loading screen", d -> d instanceof AnimationCanvas);
		phone.waitForTitle("Main Menu");
		assertEquals(2, RecordStoreUtil.readInt(RecordStoreUtil.loadBytes("skin_option")));
		phone.select("New Timing");
		phone.select("Track");
		StopWatchScreen watch = (StopWatchScreen)phone.waitFor("stopwatch", d -> d instanceof StopWatchScreen);
		// The background must match watch_2.png and differ from watch_0.png at the sampled pixel.
		assertEquals(pixel(Image.createImage("/watch_2.png")), pixel(watch.background));
		assertTrue(pixel(Image.createImage("/watch_0.png")) != pixel(watch.background));
		phone.command("Done");
		phone.waitForTitle("Main Menu");

		// After a restart the Options form shows the stored skin again.
		phone = Phone.restart();
		phone.select("Options");
		assertEquals(2, phone.chosen("Stopwatch Skin"));
		phone.command("Done");
		phone.waitForTitle("Main Menu");
	}

	@Test
	public void instructionsShowEachSectionAndGoBack() throws Exception {
		Phone phone = Phone.atMainMenu();
		phone.select("Instructions");
		assertArrayEquals(new String[]{"Overview", "Events", "Making Timings", "Viewing Times", "Deleting Times",
			"Countdown Timer", "Email Times", "Options"}, Phone.entries(phone.waitForTitle("Instructions")));
		phone.select("Countdown Timer");
		phone.waitForTitle("Countdown Timer");
		assertTrue(phone.text().startsWith("To start a new countdown timing select 'Countdown Timer'"));
		phone.command("Back");
		phone.waitForTitle("Instructions");
		phone.command("Back");
		phone.waitForTitle("Main Menu");
	}

	@Test
	public void aboutShowsWhoBringsTheApplication() throws Exception {
		Phone phone = Phone.atMainMenu();
		phone.select("About");
		// Only the opening of the About text is checked.
		assertTrue(phone.alert("About").startsWith("This application is brought to you by Acme Mobile Ltd."));
	}
}
