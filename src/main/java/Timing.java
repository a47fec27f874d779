/*
 * Holds one timed session: an id, an event id, a start date and an ordered list of lap lengths in
 * hundredths of a second, each stored as a Long. The report methods sum the laps and render them
 * through formatTime or formatTimeShort. formatSpeedReport also derives an average speed for each
 * lap from a LapRecord distance. toBytes and fromBytes write and read the same fixed binary
 * layout, so a stored Timing can be rebuilt field by field, and any change to one must be mirrored
 * in the other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class Timing {
    public int  id;
    public int  eventId;
    public Date date;
    /**
     * Every element must be a Long, because all readers cast to Long.
     */
    private Vector lapTimes;

    public Timing() {
        date = new Date();
        lapTimes = new Vector();
    }

    public final void addLap(Long lapLength) {
        lapTimes.addElement(lapLength);
    }

    /**
     * Wraps the primitive so it matches the Long elements the other methods expect.
     */
    public final void addLap(long lapLength) {
        lapTimes.addElement(new Long(lapLength));
    }

    /**
     * Lists each lap numbered from 1, then the sum of all laps. With no laps the report ends with
     * Total:00:00'00"00.
     */
    public final String toString() {
        String report =
            "ID:" + id + "  Event ID:" + eventId + "  Date:" + formatDate() + "\n" +
            "Lap Times:\n";
        long totalTime = 0;
        for (int i = 0; i<lapTimes.size(); i++) {
            long curLength = ((Long)lapTimes.elementAt(i)).longValue();
            report = report + (i+1) + ": " + formatTime(curLength) + "\n";
            totalTime = totalTime + curLength;
        }
        report = report + "Total:" + formatTime(totalTime);

        return report;
    }

    /**
     * formatSpeedReport
     * @param rec   the record holding the lap distance
     * @return the lap times report, with the average speed of each lap when a distance is set
     */

    public final String formatSpeedReport(LapRecord rec) {
        // Distance in metres, built from the record's kilometre and metre parts. A value of zero
        // or less turns off the speed figures.
        int lapInM = rec.distanceKm * 1000 + rec.distanceM;

        String report =
            "Date: " + formatDate() + "\n" +
            "Lap Times:\n";
        long totalTime = 0;
        for (int i = 0; i<lapTimes.size(); i++) {
            long curLength = ((Long)lapTimes.elementAt(i)).longValue();
            report = report + (i+1) + ": " + formatTime(curLength);
            // Laps of one second or less (100 hundredths) get no speed figure, which also keeps
            // curLength from being zero in the division.
            if (lapInM > 0 && curLength > 100) {
                // Metres per hundredth of a second times 3600000 gives km/h scaled by 10000. For
                // example, 1000 m in 7000 hundredths gives 514285, which is 51 whole km/h with
                // first decimal (514285 - 510000) / 1000 = 4, shown as 51.4km/h. The long literal
                // keeps the product from overflowing int.
                long avgKmh = (lapInM * 3600000L) / curLength;
                long avgKmhInt = avgKmh/10000;
                long avgKmhDec = (avgKmh-(avgKmhInt*10000))/1000;
                report = report + " (Avg. " + avgKmhInt + "." + avgKmhDec + "km/h)\n";
            } else {
                report = report + "\n";
            }
            totalTime = totalTime + curLength;
        }
        report = report + "Total: " + formatTime(totalTime);

        return report;
    }



    /**
     * Short label of day/month/two-digit year plus the total in formatTimeShort form. The month is
     * shifted from Calendar's 0-based numbering to 1 to 12.
     */
    public final String formatSummary() {
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        long total = 0;
        for (int i = 0; i<lapTimes.size(); i++) {
            long curLength = ((Long)lapTimes.elementAt(i)).longValue();
            total = total + curLength;
        }
        String formattedDate = Integer.toString(now.get(Calendar.YEAR));
        // Drops the first two digits of the year, which assumes a four-digit year.
        formattedDate = formattedDate.substring(2);
        return now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + formattedDate +
            " (" + formatTimeShort(total) + ")";
    }

    public final long totalTime() {
        long total = 0;
        for (int i = 0; i<lapTimes.size(); i++) {
            long curLength = ((Long)lapTimes.elementAt(i)).longValue();
            total = total + curLength;
        }
        return total;
    }

    public final String formatTotal() {
        return formatTime(totalTime());
    }

    public final int lapCount() {
        return lapTimes.size();
    }

    public final String formatLap(int index) {
        return formatTime(((Long)lapTimes.elementAt(index)).longValue());
    }

    /**
     * Renders date in the default time zone as day, month name, year and 12-hour time with am or
     * pm. Calendar.MONTH runs from 0 to 11, matching the array index.
     */
    public final String formatDate() {
        final String[] months = {
            "Jan", "Feb", "Mar", "Apr", "May", "June","July", "Aug", "Sep",
            "Oct", "Nov", "Dec"
        };

        Calendar now = Calendar.getInstance();
        now.setTime(date);

        String dateStr = "" + now.get(Calendar.DATE) + " " + months[now.get(Calendar.MONTH)] +
            " " + now.get(Calendar.YEAR) + " ";
        // Calendar.HOUR reports noon and midnight as 0, which a 12-hour clock shows as 12.
        if (now.get(Calendar.HOUR) == 0) {
            dateStr = dateStr + "12";
        } else {
            dateStr = dateStr + now.get(Calendar.HOUR);
        }
        dateStr = dateStr + ":" + padTwo(now.get(Calendar.MINUTE));
        if (now.get(Calendar.AM_PM) == Calendar.AM) {
            dateStr = dateStr + "am";
        } else {
            dateStr = dateStr + "pm";
        }
        return dateStr;
    }

    /**
     * Splits hundredths into hours, minutes, seconds and hundredths by successive division. For
     * example, 372345 gives 1 hour with 12345 left, then 2 minutes with 345 left, then 3 seconds
     * and 45 hundredths, printed as 01:02'03"45. Hours of 100 or more are printed in full.
     */
    private String formatTime(long raw) {
        // Raw is in hundredths of a second
        long hours = raw / 360000;
        raw = raw - (hours*360000);
        long minutes = raw / 6000;
        raw = raw - (minutes*6000);
        long seconds = raw / 100;
        raw = raw - (seconds*100);
        long hundredths = raw;

        return padTwo(hours) + ":" + padTwo(minutes) + "'" + padTwo(seconds) + "\"" + padTwo(hundredths);

    }

    /**
     * Same split as formatTime, but the hours field and its colon appear only when at least one
     * whole hour is present.
     */
    private String formatTimeShort(long raw) {
        // Raw is in hundredths of a second
        long hours = raw / 360000;
        raw = raw - (hours*360000);
        long minutes = raw / 6000;
        raw = raw - (minutes*6000);
        long seconds = raw / 100;
        raw = raw - (seconds*100);
        long hundredths = raw;

        String formattedTime = "";

        if (hours > 0) {
            formattedTime = formattedTime + padTwo(hours) + ":";
        }
        formattedTime = formattedTime + padTwo(minutes) + "'" + padTwo(seconds) + "\"" + padTwo(hundredths);

        return formattedTime;
    }

    /**
     * Adds one leading zero below 10; larger values print unchanged.
     */
    private static String padTwo(long number) {
        if (number < 10) {
            return "0" + number;
        } else {
            return Long.toString(number);
        }
    }

    /**
     * Changes the existing Date object in place rather than replacing it.
     */
    public final void setDate(long time) {
        date.setTime(time);
    }

    /**
     * Layout: id and eventId (4 bytes each), date in milliseconds (8), lap count (4), then each
     * lap (8). Three laps give 4+4+8+4+24 = 44 bytes.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(stream);

        try {
            dataOut.writeInt(id);
            dataOut.writeInt(eventId);
            dataOut.writeLong(date.getTime());
            dataOut.writeInt(lapTimes.size());
            for (int i = 0; i < lapTimes.size(); i++) {
                Long lap = (Long)lapTimes.elementAt(i);
                dataOut.writeLong(lap.longValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

       return stream.toByteArray();

    }

    /**
     * Reads the fields in the order toBytes writes them, and replaces the lap list first. If data
     * ends early, the exception is printed: fields reached before that point hold their new
     * values, the rest keep their old ones, and the lap list holds only the laps read.
     */
    public final void fromBytes(byte[] data) {
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
        try {
            lapTimes = new Vector();
            id = dataIn.readInt();
            eventId = dataIn.readInt();
            date = new Date(dataIn.readLong());
            int numLaps = dataIn.readInt();
            for (int i = 0; i<numLaps; i++) {
                lapTimes.addElement(new Long(dataIn.readLong()));
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

}
