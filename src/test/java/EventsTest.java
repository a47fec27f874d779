/*
 * Works the Events screens as a user would: it creates, edits and deletes events, checks what Save
 * accepts and checks that deleting an event drops its saved timings. newEvent always starts from
 * the main menu, so callers either use it there or continue on the Events list it leads back to.
 */
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventsTest {
	/**
	 * Ends on Save without waiting, so each caller waits for whatever screen or alert its input
	 * should give.
	 */
	static void newEvent(Phone phone, String name, String km, String m, String notes) throws Exception {
		phone.select("Events");
		phone.select("New");
		phone.waitForTitle("New Event");
		phone.type("Event Name:", name);
		phone.type("Lap Distance KM:", km);
		phone.type("Lap Distance M:", m);
		phone.type("Event Notes:", notes);
		phone.command("Save");
	}

	@Test
	public void newEditAndDeleteAnEvent() throws Exception {
		Phone phone = Phone.atMainMenu();
		newEvent(phone, "Track", "1", "200", "Stadium");
		phone.waitForTitle("Events");

		phone.select("Edit");
		phone.select("Track");
		phone.waitForTitle("Edit Event");
		assertEquals("1", phone.field("Lap Distance KM:"));
		assertEquals("200", phone.field("Lap Distance M:"));
		assertEquals("Stadium", phone.field("Event Notes:"));
		phone.type("Event Name:", "Park Run");
		phone.type("Lap Distance KM:", "5");
		phone.command("Save");
		// Saving an edit returns to the Select Event list, which now shows the new name.
		assertArrayEquals(new String[]{"Park Run"}, Phone.entries(phone.waitForTitle("Select Event")));
		phone.command("Back");
		phone.waitForTitle("Events");

		phone.select("Delete");
		phone.select("Park Run");
		phone.waitForTitle("Delete Event");
		assertTrue(phone.text().contains("'Park Run'"));
		// No keeps the event and returns to the list; Yes deletes it and goes back to Events.
		phone.command("No");
		phone.waitForTitle("Select Event");
		phone.select("Park Run");
		phone.waitForTitle("Delete Event");
		phone.command("Yes");
		phone.waitForTitle("Events");
		phone.select("Edit");
		// With the only event gone, Edit shows the No Events alert instead of a list.
		assertEquals("Sorry, you do not have any events defined.", phone.alert("No Events"));
	}

	@Test
	public void savingAnEventChecksItsNameAndDistance() throws Exception {
		Phone phone = Phone.atMainMenu();
		newEvent(phone, "", "0", "0", "");
		phone.alert("Enter Name");
		phone.dismissAlert();

		// an empty distance becomes 0
		phone.type("Event Name:", "Track");
		phone.type("Lap Distance KM:", "");
		phone.type("Lap Distance M:", "");
		phone.command("Save");
		phone.waitForTitle("Events");

		phone.select("New");
		// The existing name differs only in case, and it still counts as a duplicate.
		phone.type("Event Name:", "TRACK");
		phone.command("Save");
		assertEquals("Sorry, you already have an event with the name 'TRACK'", phone.alert("Duplicate Name"));
		phone.dismissAlert();

		phone.type("Event Name:", "Road");
		phone.type("Lap Distance M:", "-");
		phone.command("Save");
		phone.alert("Invalid Distance");
		phone.dismissAlert();
		phone.type("Lap Distance M:", "400");
		phone.command("Save");
		phone.waitForTitle("Events");

		// an edited event may keep its own name, not take another's
		phone.select("Edit");
		phone.select("Track");
		assertEquals("0", phone.field("Lap Distance KM:"));
		assertEquals("0", phone.field("Lap Distance M:"));
		phone.command("Save");
		phone.waitForTitle("Select Event");
		phone.select("Road");
		// Road may not take Track's name even in lower case, while Track was just saved under its
		// own name.
		phone.type("Event Name:", "track");
		phone.command("Save");
		phone.alert("Duplicate Name");
	}

	@Test
	public void deletingAnEventRemovesItsTimings() throws Exception {
		LapRecord track = new LapRecord(1, "Track", "");
		LapRecord road = new LapRecord(2, "Road", "");
		// Timings 1 and 3 belong to Track and timing 2 to Road, so deleting Track should leave
		// only id 2 and a View Times list with Road alone.
		Phone phone = Phone.with(new LapRecord[]{track, road},
			Phone.timing(1, track, 1000, 6000), Phone.timing(2, road, 2000, 5000), Phone.timing(3, track, 3000, 7000));
		phone.select("Events");
		phone.select("Delete");
		phone.select("Track");
		phone.command("Yes");
		phone.waitForTitle("Events");
		assertEquals(1, Phone.savedTimings().size());
		assertEquals(2, Phone.savedTimings().get(0).id);
		phone.command("Back");
		phone.select("View Times");
		Displayable events = phone.waitForTitle("Select Event");
		assertArrayEquals(new String[]{"Road"}, Phone.entries(events));
	}
}
