import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the StopWatch MIDlet in MicroEmulator, headless and in this JVM, with
 * file RMS under target/home, and works its screens as a user does: commands,
 * list choices, text fields and keys go through the host's display.
 */
public class Phone {
	public final StopWatch midlet;
	private final DisplayAccess host;

	/** Starts the MIDlet; a new phone has an empty record store. */
	public static Phone start(boolean newPhone) throws Exception {
		// Home is under the build directory, so the file RMS lives there. A new phone deletes
		// .microemulator to start with empty stores.
		File home = new File("target/home").getAbsoluteFile();
		System.setProperty("user.home", home.getPath());
		if (newPhone) delete(new File(home, ".microemulator"));
		// each start is a new VM on the phone: the MIDlet's statics begin again
		StopWatch.isStartInstanceRunning = false;
		// Without this reset, the second start in the same JVM would see the flags of the first.
		VservManager.startMainApp = false;
		// The system class loader puts the MIDlet in this JVM's classes. The cast below and the
		// static resets above then act on the same classes.
		Headless.main(new String[]{"--rms", "file", "--device", "org/microemu/device/large/device.xml", "--usesystemclassloader", "StopWatch"});
		return new Phone((StopWatch)MIDletBridge.getCurrentMIDlet());
	}

	/** Starts a new phone and goes through the splash screen to the main menu. */
	public static Phone atMainMenu() throws Exception {
		return toMainMenu(start(true));
	}

	private Phone(StopWatch midlet) {
		this.midlet = midlet;
		// Key and command events are sent through this display access, as a user's input would be.
		this.host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * Children are deleted first because File.delete fails on a directory that is not empty. A
	 * missing file is ignored.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}

	public Displayable current() {
		// The display is null until the MIDlet has created it.
		return midlet.display == null ? null : midlet.display.getCurrent();
	}

	public interface Check { boolean test(Displayable d) throws Exception; }

	/** Display.setCurrent is asynchronous: waits for the screen expected. */
	public Displayable waitFor(String what, Check check) throws Exception {
		// Polls every 20 ms for up to 15 s. An exception from the check ends the wait at once.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Displayable d = current();
			if (d != null && check.test(d)) return d;
		}
		Displayable d = current();
		fail("waited for " + what + ", screen is " + d + " '" + (d == null ? "" : d.getTitle()) + "'");
		// Never reached, because fail throws.
		return null;
	}

	public Displayable waitForTitle(String title) throws Exception {
		return waitFor(title, d -> title.equals(d.getTitle()));
	}

	/** Waits for an alert with this title and returns its text. */
	public String alert(String title) throws Exception {
		return ((Alert)waitFor("alert " + title, d -> d instanceof Alert && title.equals(d.getTitle()))).getString();
	}

	public void dismissAlert() throws Exception {
		Displayable alert = waitFor("alert", d -> d instanceof Alert);
		host.commandAction(Alert.DISMISS_COMMAND, alert);
		// Returns once another screen has replaced the alert.
		waitFor("alert gone", d -> d != alert);
	}

	@SuppressWarnings("unchecked")
	private static Vector<Command> commands(Displayable d) throws Exception {
		// Displayable has no public way to list its commands, so the method is reached through
		// reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<Command>)m.invoke(d);
	}

	public boolean has(Displayable d, String label) throws Exception {
		for (Command c : commands(d)) if (c.getLabel().equals(label)) return true;
		return false;
	}

	/** Chooses the command with this label on the current screen. */
	public void command(String label) throws Exception {
		// Waiting for a screen that has the label keeps a command from landing on the screen
		// before a switch. The first command with that label is used.
		Displayable d = waitFor("command " + label, s -> has(s, label));
		for (Command c : commands(d)) if (c.getLabel().equals(label)) {
			host.commandAction(c, d);
			return;
		}
	}

	/** Chooses the entry with this text in the current list. */
	public void select(String entry) throws Exception {
		List list = (List)waitFor("list with " + entry, d -> d instanceof List && indexOf((List)d, entry) >= 0);
		// Selects the entry and then sends SELECT_COMMAND, as an implicit list does on fire.
		list.setSelectedIndex(indexOf(list, entry), true);
		host.commandAction(List.SELECT_COMMAND, list);
	}

	private static int indexOf(List list, String entry) {
		for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(entry)) return i;
		return -1;
	}

	public static String[] entries(Displayable list) {
		String[] entries = new String[((List)list).size()];
		for (int i = 0; i < entries.length; i++) entries[i] = ((List)list).getString(i);
		return entries;
	}

	private Item item(String label) throws Exception {
		Form form = (Form)waitFor("form", d -> d instanceof Form);
		// Uses the first item with this label. A missing label fails the test with an
		// AssertionError.
		for (int i = 0; i < form.size(); i++) if (label.equals(form.get(i).getLabel())) return form.get(i);
		throw new AssertionError("no field " + label + " on " + form.getTitle());
	}

	public void type(String label, String text) throws Exception {
		((TextField)item(label)).setString(text);
	}

	public String field(String label) throws Exception {
		return ((TextField)item(label)).getString();
	}

	public void choose(String label, int index) throws Exception {
		((ChoiceGroup)item(label)).setSelectedIndex(index, true);
	}

	public int chosen(String label) throws Exception {
		return ((ChoiceGroup)item(label)).getSelectedIndex();
	}

	/** The text of the current form. */
	public String text() throws Exception {
		Form form = (Form)waitFor("form", d -> d instanceof Form);
		StringBuilder text = new StringBuilder();
		// Only StringItems count, joined in form order with no separator.
		for (int i = 0; i < form.size(); i++) if (form.get(i) instanceof StringItem) text.append(((StringItem)form.get(i)).getText());
		return text.toString();
	}

	/** Presses a key on the current canvas. */
	public void key(int keyCode) throws Exception {
		host.keyPressed(keyCode);
		host.keyReleased(keyCode);
		// Gives the canvas time to handle the press before the next step.
		Thread.sleep(100);
	}

	public void gameKey(int gameAction) throws Exception {
		// The current screen must be a Canvas. It maps the game action to this device's key code.
		key(((Canvas)current()).getKeyCode(gameAction));
	}

	/** A new phone whose record store holds these events and timings, saved as StopWatch does, restarted to its main menu. */
	public static Phone with(LapRecord[] events, Timing... timings) throws Exception {
		Phone phone = start(true);
		// Stores are written while the first start sits on the splash, and the restart then loads
		// them.
		phone.waitFor("splash", s -> phone.has(s, "Continue"));
		ByteArrayOutputStream eventBytes = new ByteArrayOutputStream();
		for (LapRecord event : events) chunk(eventBytes, event.toBytes());
		RecordStoreUtil.saveBytes(eventBytes.toByteArray(), "events");
		// The counters are set one past the count. This assumes the events and timings are
		// numbered from 1 up.
		RecordStoreUtil.saveInt(events.length + 1, "event_uid");
		ByteArrayOutputStream timingBytes = new ByteArrayOutputStream();
		for (Timing timing : timings) chunk(timingBytes, timing.toBytes());
		// With no timings the times store is never created, and it reads as missing.
		if (timings.length > 0) RecordStoreUtil.saveBytes(timingBytes.toByteArray(), "times");
		RecordStoreUtil.saveInt(timings.length + 1, "time_uid");
		return restart();
	}

	/** Starts the MIDlet again on the same phone and goes to the main menu. */
	public static Phone restart() throws Exception {
		return toMainMenu(start(false));
	}

	private static Phone toMainMenu(Phone phone) throws Exception {
		phone.command("Continue");
		phone.waitForTitle("Main Menu");
		return phone;
	}

	/**
	 * Each record is a 4-byte big-endian length followed by its bytes. savedTimings reads the same
	 * layout back.
	 */
	private static void chunk(ByteArrayOutputStream bytes, byte[] data) throws Exception {
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(data.length);
		out.write(data);
	}

	public static Timing timing(int id, LapRecord event, long date, long... laps) {
		Timing timing = new Timing();
		timing.id = id;
		timing.eventId = event.id;
		timing.setDate(date);
		for (long lap : laps) timing.addLap(lap);
		return timing;
	}

	/** The timings in the record store, in their saved order. */
	public static java.util.List<Timing> savedTimings() throws Exception {
		java.util.List<Timing> timings = new ArrayList<>();
		byte[] stored = RecordStoreUtil.loadBytes("times");
		// A missing store gives an empty list.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored == null ? new byte[0] : stored));
		while (in.available() > 0) {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			Timing timing = new Timing();
			timing.fromBytes(data);
			timings.add(timing);
		}
		return timings;
	}

	/** The MIDlet has told the host it is destroyed. */
	public void waitForDestroyed() throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Done once the bridge's current MIDlet is no longer this one.
			if (MIDletBridge.getCurrentMIDlet() != midlet) return;
		}
		assertTrue("MIDlet still running", MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
