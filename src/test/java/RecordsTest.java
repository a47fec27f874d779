/*
 * Checks byte round trips for events and timings, the average speeds in a timing's report, and the
 * record store helpers on an emulated phone.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RecordsTest {
	@Test
	public void eventsAndTimingsComeBackFromTheirBytes() {
		LapRecord event = new LapRecord(7, "Park Run", "Sunday, 9am");
		event.setDistance(5, 20);
		LapRecord read = new LapRecord(0);
		// The two events are compared by toString, so every field it shows must survive toBytes
		// and fromBytes.
		read.fromBytes(event.toBytes());
		assertEquals(event.toString(), read.toString());

		Timing timing = Phone.timing(3, event, 1765400000000L, 6000, 4512, 7);
		Timing back = new Timing();
		back.fromBytes(timing.toBytes());
		assertEquals(3, back.id);
		assertEquals(7, back.eventId);
		assertEquals(1765400000000L, back.date.getTime());
		assertEquals(timing.formatSpeedReport(event), back.formatSpeedReport(event));
	}

	@Test
	public void theAverageSpeedIsGivenForLapsOverASecondOfAnEventWithADistance() {
		LapRecord event = new LapRecord(1, "Track", "");
		// Laps are in hundredths and the distance below is 1 km 500 m. Lap 1, at 60 s, gives 1.5
		// km per 1/60 h, which is 90.0 km/h. Lap 2, exactly 1 s, gets no average. Lap 4, at 401 s,
		// gives 13.47 km/h, shown as 13.4, so the figure is cut to one decimal rather than
		// rounded.
		Timing timing = Phone.timing(1, event, 0, 6000, 100, 101, 40100, 3600100);
		String noDistance = timing.formatSpeedReport(event);
		assertEquals(-1, noDistance.indexOf("Avg."));
		event.setDistance(1, 500);
		String report = timing.formatSpeedReport(event);
		assertEquals(report, noDistance.replace("1: 00:01'00\"00\n", "1: 00:01'00\"00 (Avg. 90.0km/h)\n")
			.replace("3: 00:00'01\"01\n", "3: 00:00'01\"01 (Avg. 5346.5km/h)\n")
			.replace("4: 00:06'41\"00\n", "4: 00:06'41\"00 (Avg. 13.4km/h)\n")
			.replace("5: 10:00'01\"00\n", "5: 10:00'01\"00 (Avg. 0.1km/h)\n"));
	}

	@Test
	public void aStoreIsCreatedOnItsFirstSaveAndAMissingOneReadsEmpty() throws Exception {
		Phone phone = Phone.start(true);
		phone.waitFor("splash", d -> phone.has(d, "Continue"));
		// A store that was never saved reads as null, and the read helpers turn null into 0 and
		// the empty string.
		assertNull(RecordStoreUtil.loadBytes("missing"));
		assertEquals(0, RecordStoreUtil.readInt(RecordStoreUtil.loadBytes("missing")));
		assertEquals("", RecordStoreUtil.readString(RecordStoreUtil.loadBytes("missing")));
		RecordStoreUtil.saveInt(42, "count");
		RecordStoreUtil.saveInt(43, "count");
		assertEquals(43, RecordStoreUtil.readInt(RecordStoreUtil.loadBytes("count")));
		RecordStoreUtil.saveString("a@b.example", "address");
		assertEquals("a@b.example", RecordStoreUtil.readString(RecordStoreUtil.loadBytes("address")));
		RecordStoreUtil.deleteStore("count");
		assertEquals(false, RecordStoreUtil.storeExists("count"));
	}
}
