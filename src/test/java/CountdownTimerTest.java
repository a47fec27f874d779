/*
 * Drives the countdown timer through the emulated phone: it fills the Timer Settings form, starts
 * the timer with keys and reads the running total back from the StopWatchScreen, in hundredths of
 * a second. One test watches a timer that stops at zero and counts the device's vibrate calls.
 * Another watches a timer that runs on past zero and is then reset. A third checks the form's
 * error alerts and the duration the form hands to the timer.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CountdownTimerTest {
	/**
	 * Fills the form in screen order, then waits for the timer, since the display changes
	 * asynchronously; as the tests below use it, mode 0 stops at zero and mode 1 runs on past it.
	 */
	static StopWatchScreen startTimer(Phone phone, String hours, String minutes, String seconds, int mode) throws Exception {
		phone.select("Countdown Timer");
		phone.waitForTitle("Timer Settings");
		phone.type("Hours:", hours);
		phone.type("Minutes:", minutes);
		phone.type("Seconds:", seconds);
		phone.choose("Timing Mode", mode);
		phone.command("Continue");
		return (StopWatchScreen)phone.waitFor("timer", d -> d instanceof StopWatchScreen);
	}

	static long duration(StopWatchScreen timer) throws Exception {
		// timerDuration is private, so it is read by reflection, and setAccessible must come
		// before getLong or the read is refused.
		Field field = StopWatchScreen.class.getDeclaredField("timerDuration");
		field.setAccessible(true);
		return field.getLong(timer);
	}

	@Test
	public void countsDownStopsAtZeroAndVibratesInTheLastSeconds() throws Exception {
		Phone phone = Phone.atMainMenu();
		Device device = DeviceFactory.getDevice();
		List<Integer> vibrations = Collections.synchronizedList(new ArrayList<>());
		// The proxy records each vibrate argument and forwards every call to the real device, so
		// the app behaves as before; the finally block puts the real device back for later tests.
		DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, (proxy, method, args) -> {
			if (method.getName().equals("vibrate")) vibrations.add((Integer)args[0]);
			return method.invoke(device, args);
		}));
		try {
			// Two runs check that a second countdown after Done behaves like the first; before
			// keeps each run's vibrations apart.
			for (int run = 0; run < 2; run++) {
				int before = vibrations.size();
				StopWatchScreen timer = startTimer(phone, "0", "0", "1", 0);
				phone.key('1');
				Thread.sleep(1800);
				long stoppedAt = timer.getLapData().totalTime();
				// After 1.8 s, a one-second countdown must show 1.00 to 1.49 s, and the same value
				// 0.3 s later, which shows it stopped rather than ran on.
				assertTrue("stopped at " + stoppedAt, stoppedAt >= 100 && stoppedAt < 150);
				Thread.sleep(300);
				assertEquals(stoppedAt, timer.getLapData().totalTime());
				assertTrue("vibrations " + vibrations, vibrations.size() - before >= 3);
				phone.command("Done");
				phone.waitForTitle("Main Menu");
			}
		} finally {
			DeviceFactory.setDevice(device);
		}
	}

	@Test
	public void countsDownThenUpPastZeroAndResets() throws Exception {
		Phone phone = Phone.atMainMenu();
		StopWatchScreen timer = startTimer(phone, "0", "0", "1", 1);
		phone.gameKey(Canvas.FIRE);
		Thread.sleep(1800);
		phone.gameKey(Canvas.FIRE);
		long stoppedAt = timer.getLapData().totalTime();
		// In mode 1 the total keeps growing past zero, so after 1.8 s it is at least 1.70 s.
		assertTrue("ran " + stoppedAt, stoppedAt >= 170);
		Thread.sleep(300);
		assertEquals(stoppedAt, timer.getLapData().totalTime());
		phone.command("Reset");
		Thread.sleep(100);
		assertEquals(0, timer.getLapData().totalTime());
		phone.command("Done");
		phone.waitForTitle("Main Menu");
	}

	@Test
	public void theSettingsAreCheckedAndGiveTheTimerItsDuration() throws Exception {
		Phone phone = Phone.atMainMenu();
		String[][] invalid = {
			{"-", "0", "0", "Sorry, you must enter valid time values."},
			{"-1", "0", "0", "Sorry, you must enter a valid hour value (0 to 99)"},
			{"0", "60", "0", "Sorry, you must enter a valid minute value (0 to 59)"},
			{"0", "0", "60", "Sorry, you must enter a valid second value (0 to 59)"},
			{"0", "0", "0", "Sorry, you must enter a positive duration."}};
		for (String[] values : invalid) {
			phone.select("Countdown Timer");
			phone.waitForTitle("Timer Settings");
			assertEquals("0", phone.field("Hours:"));
			assertEquals("0", phone.field("Seconds:"));
			phone.type("Hours:", values[0]);
			phone.type("Minutes:", values[1]);
			phone.type("Seconds:", values[2]);
			phone.choose("Timing Mode", 1);
			phone.command("Continue");
			assertEquals(values[3], phone.alert("Invalid Value"));
			phone.dismissAlert();
			phone.command("Back");
			phone.waitForTitle("Main Menu");
		}
		phone.select("Countdown Timer");
		phone.waitForTitle("Timer Settings");
		assertEquals(0, phone.chosen("Timing Mode"));
		phone.command("Back");
		phone.waitForTitle("Main Menu");
		StopWatchScreen timer = startTimer(phone, "1", "2", "3", 0);
		// 1 h 2 min 3 s is 3723 s, or 372300 hundredths, and the timer is expected to hold 99
		// more: 372399.
		assertEquals(3723 * 100 + 99, duration(timer));
	}
}
