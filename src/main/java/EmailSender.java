/*
 * Turns a table of rows into CSV text and posts it, with an email address, as a URL-encoded form
 * to a fixed HTTP server on its own thread. The constructor does all the formatting and leaves the
 * finished body in postData. run, started through Thread.start, only sends those bytes and checks
 * the reply. The outcome goes back through the StopWatch's showMessage: either a connection error
 * with the exception text, or a confirmation that the data was sent.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/* The email form calls this class to generate the CSV file and then mail the
 * result to the email address specified
 */

public final class EmailSender extends Thread {

    /**
     * Complete form body, built once in the constructor and read only by run, in the form
     * email=<encoded address>&data=<encoded CSV> followed by two CRLF pairs.
     */
    private StringBuffer postData;
    /**
     * Receives the result message that run shows to the user.
     */
    private StopWatch    watch;

    /**
     * Each element of rows must itself be a Vector of cells. Any object works as a cell because
     * its toString is used, and an empty rows Vector yields an empty data field.
     */
    public EmailSender(Vector rows, String emailAddress, StopWatch app) {
        watch = app;
        postData = new StringBuffer("email=" + urlEncode(emailAddress) + "&data=");
        StringBuffer data = new StringBuffer();
        Enumeration rowEnum = rows.elements();
        while (rowEnum.hasMoreElements()) {
            Vector rowData = (Vector)rowEnum.nextElement();
            boolean firstCell = true;
            Enumeration cellEnum = rowData.elements();
            while (cellEnum.hasMoreElements()) {
                String rawCell = cellEnum.nextElement().toString();
                String csvCell = "";
                boolean needQuotes = false;
                for (int c = 0; c < rawCell.length(); c++) {
                    char here = rawCell.charAt(c);
                    if (here == '\"') {
                        // We have a double quote so this must be replaced
                        // with 2 double quotes and the whole expression
                        // encased in a set of quotes
                        csvCell = csvCell + "\"\"";
                        needQuotes = true;
                    } else {
                        csvCell = csvCell + here;
                    }
                }

                // Package the field inside quotes if there is a comma inside it
                if (csvCell.indexOf(",") != -1 || needQuotes) {
                    // Example: the cell a"b becomes a""b in the loop above and then "a""b" here.
                    csvCell = '\"' + csvCell + '\"';
                }

                // Cells within a row are separated by commas, with no comma before the first cell
                // or after the last.
                if (!firstCell) {
                    data.append(',');
                }
                data.append(csvCell);
                firstCell = false;
            }
            // Every row, including the last, ends with CRLF.
            data.append("\r\n");
        }

        // The CSV is encoded as a whole, so its commas, quotes and line breaks reach the server as
        // %2C, %22 and %0D%0A and cannot be confused with the & and = of the form.
        postData.append(urlEncode(data.toString()));
        postData.append("\r\n\r\n");
    }

    public final void run() {
        try {
            HttpConnection http = null;
            DataOutputStream out = null;

            // Content-Length is taken from this same array, so the header always matches the
            // number of bytes written below.
            byte[] sendData = postData.toString().getBytes();

            try {

                // The third argument asks the connection to throw on timeouts.
                http = (HttpConnection)Connector.open("http://www.sender.example:20812/", Connector.WRITE, true);
                http.setRequestMethod(HttpConnection.POST);
                http.setRequestProperty("Content-Type",
                                        "application/x-www-form-urlencoded");
                http.setRequestProperty("Content-Length",
                                        Integer.toString(sendData.length));
                http.setRequestProperty("Connection", "close");

                out = http.openDataOutputStream();
                for(int i = 0; i < sendData.length; i++) {
                    out.writeByte(sendData[i]);
                }
                out.flush();
                // A status outside 200 to 299 becomes an IOException, so it takes the same error
                // path as a network failure.
                int status = http.getResponseCode();
                if (status < 200 || status > 299) {
                    throw new IOException("HTTP response " + status);
                }
            } catch (Exception e) {
                System.out.println(e.toString());
                e.printStackTrace();
                watch.showMessage("Connection Error",
                                  "An error occurred connecting to the network (" + e.toString() + ")");
                // Returning here skips the success message below; the finally block still closes
                // the stream and the connection first.
                return;
            } finally {
                // The stream is closed before the connection. Failures while closing are only
                // logged and do not change the message shown.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (http != null) {
                        http.close();
                    }
                } catch (Exception e) {
                    System.out.println(e.toString());
                    e.printStackTrace();
                }
            }
            watch.showMessage("Data Sent", "Your data has been sent.");
        } catch (Exception e) {
        }
    }


    /**
     * Percent-encodes str for a form body. Control characters, characters from 127 up and the
     * listed punctuation become % followed by uppercase hex; all other characters are copied. A
     * space becomes %20 rather than +.
     */
    private static String urlEncode(String str) {
        StringBuffer out = new StringBuffer();
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int cur = chars[i];
            if (cur > 256 || cur < 0) {
                cur = Math.abs(cur);
                cur = cur - Integer.MAX_VALUE;
            }
            if (cur <= 31 || cur >= 127 || cur == '$' || cur == '&' ||
                cur == '+' || cur == ',' || cur == '/' || cur == ':' ||
                cur == ';' || cur == '=' || cur == '?' || cur == '@' ||
                cur == ' ' || cur == '\"' || cur == '<' || cur == '>' ||
                cur == '#' || cur == '%' || cur == '{' || cur == '}' ||
                cur == '|' || cur == '\\' || cur == '^' || cur == '~' ||
                cur == '[' || cur == ']' || cur == '`')
            {
                String hexStr = Integer.toHexString(cur);
                // Codes below 16 give a single hex digit, so a zero is prepended: a line feed (10)
                // gives a, then 0a, then %0A.
                if (hexStr.length() < 2) {
                    hexStr = "0" + hexStr;
                }
                out.append("%" + hexStr.toUpperCase());
            } else {
                out.append((char)cur);
            }
        }
        return out.toString();
    }

}
