/*
 * Covers timing with the stopwatch and reading saved timings back: lap keys and commands, View
 * Times with its lap graph and details, Manage Times lists and deletes, persistence across
 * restarts, and a countdown that leaves no timing behind. withTimings stores Track, Gym and Run
 * with ids 1 to 3, and only Track has a distance, 400 m, so only its details show average speeds.
 * Lap values are in hundredths of a second.
 */
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimesTest {
	static final LapRecord TRACK = new LapRecord(1, "Track", "");
	static final LapRecord GYM = new LapRecord(2, "Gym", "");
	static final LapRecord RUN = new LapRecord(3, "Run", "");
	static {
		TRACK.setDistance(0, 400);
	}

	static Phone withTimings(Timing... timings) throws Exception {
		return Phone.with(new LapRecord[]{TRACK, GYM, RUN}, timings);
	}

	@Test
	public void newTimingRecordsLapsAndSavesOnResetAndDone() throws Exception {
		Phone phone = Phone.atMainMenu();
		phone.select("New Timing");
		assertEquals("Sorry, you do not have any events defined.", phone.alert("No Events"));
		phone.dismissAlert();
		EventsTest.newEvent(phone, "Track", "0", "400", "");
		phone.waitForTitle("Events");
		phone.command("Back");
		phone.select("New Timing");
		phone.select("Track");
		StopWatchScreen watch = (StopWatchScreen)phone.waitFor("stopwatch", d -> d instanceof StopWatchScreen);
		assertEquals("Track", watch.title);

		// Key '1' starts the watch, which the New Lap command shows; key '3' and New Lap each end
		// a lap, and FIRE stops the watch and offers Reset.
		phone.key('1');
		phone.waitFor("running", d -> phone.has(d, "New Lap"));
		Thread.sleep(300);
		phone.key('3');
		Thread.sleep(300);
		phone.command("New Lap");
		Thread.sleep(300);
		phone.gameKey(Canvas.FIRE);
		phone.waitFor("stopped", d -> phone.has(d, "Reset"));
		// Pressed while stopped, '3' ends the first timing, saved with three laps, before '1'
		// starts a second timing that Done saves with one lap.
		phone.key('3');
		phone.key('1');
		Thread.sleep(300);
		phone.key('1');
		phone.command("Done");
		phone.waitForTitle("Main Menu");

		List<Timing> saved = Phone.savedTimings();
		assertEquals(2, saved.size());
		assertEquals(3, saved.get(0).lapCount());
		assertEquals(1, saved.get(1).lapCount());
		// The first timing needs at least 0.9 s for its three 0.3 s waits, and the second at least
		// 0.3 s.
		assertTrue(saved.get(0).totalTime() >= 90 && saved.get(1).totalTime() >= 30);
	}

	@Test
	public void viewTimesShowsTheGraphDetailsWithAverageSpeedAndDeletes() throws Exception {
		// Track gets three timings (60 s + 45 s, 50 s and 72 s), Gym none and Run one.
		Phone phone = withTimings(Phone.timing(1, TRACK, 1000, 6000, 4500), Phone.timing(2, TRACK, 2000, 5000),
			Phone.timing(3, TRACK, 3000, 7200), Phone.timing(4, RUN, 4000, 3000));
		phone.select("View Times");
		phone.select("Gym");
		// An event with no timings gives the No Times alert, and one with a single timing opens
		// its details directly instead of the graph.
		phone.alert("No Times");
		phone.dismissAlert();

		phone.select("Run");
		phone.waitForTitle("Time Details");
		assertTrue(phone.text().contains("1: 00:00'30\"00\nTotal: 00:00'30\"00"));
		phone.command("Back");

		phone.select("Track");
		LapGraph graph = (LapGraph)phone.waitFor("graph", d -> d instanceof LapGraph);
		assertEquals(3, graph.getLapCount());
		phone.gameKey(Canvas.FIRE);
		phone.waitForTitle("Time Details");
		// 400 m in 60 s is 24.0 km/h, and in 45 s it is 32.0 km/h.
		assertTrue(phone.text().contains("1: 00:01'00\"00 (Avg. 24.0km/h)\n2: 00:00'45\"00 (Avg. 32.0km/h)\nTotal: 00:01'45\"00"));
		phone.command("Back");
		phone.waitFor("graph", d -> d == graph);
		// RIGHT moves to the 50 s timing, and two LEFT presses from there reach the 72 s one.
		phone.gameKey(Canvas.RIGHT);
		phone.command("Details");
		assertTrue(phone.text().contains("1: 00:00'50\"00 (Avg. 28.8km/h)"));
		phone.command("Back");
		phone.waitFor("graph", d -> d == graph);
		phone.gameKey(Canvas.LEFT);
		phone.gameKey(Canvas.LEFT);
		phone.command("Details");
		assertTrue(phone.text().contains("1: 00:01'12\"00 (Avg. 20.0km/h)"));

		phone.command("Delete");
		phone.waitForTitle("Delete Timing");
		phone.command("No");
		phone.waitFor("graph", d -> d == graph);
		phone.command("Details");
		phone.command("Delete");
		phone.command("Yes");
		// Each Yes returns to the graph once it holds one timing fewer; with a single timing left,
		// the delete opens that timing's details instead.
		phone.waitFor("graph", d -> d == graph && graph.getLapCount() == 2);
		phone.command("Details");
		phone.command("Delete");
		phone.command("Yes");
		phone.waitForTitle("Time Details");
		assertTrue(phone.text().contains("1: 00:00'50\"00"));
		phone.command("Back");
		phone.waitFor("graph", d -> d == graph);
		// The 72 s and 105 s Track timings are gone, leaving the 50 s one and Run's.
		assertEquals(2, Phone.savedTimings().size());
	}

	@Test
	public void theGraphOfTimingsWithTheSameTotalIsDrawn() throws Exception {
		Phone phone = withTimings(Phone.timing(1, TRACK, 1000, 6000), Phone.timing(2, TRACK, 2000, 2500, 3500));
		phone.select("View Times");
		phone.select("Track");
		LapGraph graph = (LapGraph)phone.waitFor("graph", d -> d instanceof LapGraph);
		// Both timings total 60 s; the test passes if painting into an off-screen image of the
		// canvas's size does not throw.
		graph.paint(Image.createImage(graph.getWidth(), graph.getHeight()).getGraphics());
	}

	@Test
	public void manageTimesViewsAndDeletesTimingsAndSavesThemInDateOrder() throws Exception {
		// The timings are given out of date order: ids 1 to 4 have dates 3000, 1000, 2000 and
		// 4000.
		Phone phone = withTimings(Phone.timing(1, TRACK, 3000, 7200), Phone.timing(2, TRACK, 1000, 6000),
			Phone.timing(3, TRACK, 2000, 5000), Phone.timing(4, TRACK, 4000, 3000));
		phone.select("Manage Times");
		phone.waitForTitle("Times");
		phone.select("View");
		phone.select("Track");
		Displayable list = phone.waitForTitle("Select Timing");
		assertEquals(4, Phone.entries(list).length);
		// The Select Timing list keeps the stored order, so its first entry is id 1 at 72 s and
		// its second is id 2.
		assertTrue(Phone.entries(list)[0].endsWith(" (01'12\"00)"));
		phone.select(Phone.entries(list)[1]);
		String details = phone.alert("Details");
		assertEquals("ID:2  Event ID:1  Date:" + Phone.timing(0, TRACK, 1000).formatDate() + "\nLap Times:\n1: 00:01'00\"00\nTotal:00:01'00\"00", details);
		phone.dismissAlert();
		phone.command("Back");
		phone.waitForTitle("Select Event");
		phone.command("Back");
		phone.waitForTitle("Main Menu");

		phone.select("Manage Times");
		phone.select("Delete");
		phone.select("Track");
		Displayable timings = phone.waitForTitle("Select Timing");
		phone.select(Phone.entries(timings)[3]);
		phone.waitForTitle("Delete Timing");
		assertTrue(phone.text().contains("(00'30\"00)'?"));
		phone.command("No");
		phone.waitFor("timing list", d -> d == timings);
		phone.select(Phone.entries(timings)[3]);
		phone.command("Yes");
		phone.waitForTitle("Times");
		// After the 30 s timing is deleted, the store holds the rest in date order: 60 s, 50 s, 72
		// s.
		List<Timing> saved = Phone.savedTimings();
		assertEquals(3, saved.size());
		assertEquals(6000, saved.get(0).totalTime());
		assertEquals(5000, saved.get(1).totalTime());
		assertEquals(7200, saved.get(2).totalTime());

		phone.select("New");
		phone.select("Track");
		phone.waitFor("stopwatch", d -> d instanceof StopWatchScreen);
	}

	@Test
	public void eventsAndTimingsAreThereAgainAfterARestart() throws Exception {
		Phone phone = Phone.atMainMenu();
		EventsTest.newEvent(phone, "Track", "0", "400", "");
		phone.waitForTitle("Events");
		phone.select("New");
		phone.type("Event Name:", "Road");
		phone.command("Save");
		phone.waitForTitle("Events");
		phone.command("Back");
		phone.select("New Timing");
		phone.select("Road");
		phone.key('1');
		Thread.sleep(200);
		phone.key('1');
		phone.command("Done");
		phone.waitForTitle("Main Menu");

		phone = Phone.restart();
		phone.select("View Times");
		// Events keep the order they were created in, and Road's one timing opens straight into
		// its details.
		assertArrayEquals(new String[]{"Track", "Road"}, Phone.entries(phone.waitForTitle("Select Event")));
		phone.select("Road");
		phone.waitForTitle("Time Details");
		phone.command("Delete");
		phone.command("Yes");
		phone.waitForTitle("Select Event");
		phone.command("Back");
		phone.select("Events");
		phone.select("Delete");
		phone.select("Track");
		phone.command("Yes");
		phone.select("Delete");
		phone.select("Road");
		phone.command("Yes");
		phone.waitForTitle("Events");

		// Both events were deleted before this restart, so New Timing finds none.
		phone = Phone.restart();
		phone.select("New Timing");
		phone.alert("No Events");
	}

	@Test
	public void aCountdownIsNotSavedAsATimingOfTheNextEvent() throws Exception {
		Phone phone = withTimings();
		phone.select("Countdown Timer");
		phone.type("Seconds:", "5");
		phone.command("Continue");
		phone.waitFor("timer", d -> d instanceof StopWatchScreen);
		phone.key('1');
		Thread.sleep(300);
		phone.key('1');
		phone.command("Done");
		phone.select("New Timing");
		phone.select("Gym");
		phone.waitFor("stopwatch", d -> d instanceof StopWatchScreen);
		phone.command("Done");
		phone.waitForTitle("Main Menu");
		// Zero saved timings means the countdown's run did not become a Gym timing, and Done on a
		// stopwatch never started saved nothing.
		assertEquals(0, Phone.savedTimings().size());
	}
}
