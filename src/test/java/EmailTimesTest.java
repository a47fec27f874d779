/*
 * Checks the Email Times screen against a small HTTP server on this machine. The JVM proxy
 * settings route the app's request for its named host to that server, which keeps the request line
 * and body for the test to read. One test expects the CSV of every lap and the address saved for
 * next time. Another expects a server error to be reported, and a third expects a refused
 * connection to be reported.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EmailTimesTest {
	static final LapRecord TRACK = new LapRecord(1, "Track", "");
	static final LapRecord PARK = new LapRecord(2, "Park \"Run\", Café", "");
	static final LapRecord GYM = new LapRecord(3, "Gym", "");

	/** The app's named host reaches this machine through the JVM's HTTP proxy setting. */
	static void pointSenderAt(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** A sending server on this machine that keeps what it is sent and answers with the given status. */
	static HttpServer sender(int status, String[] received) throws Exception {
		// Port 0 lets the system choose a free port, which is then read back for the proxy
		// setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// received[0] joins the method, the request URI and the Content-Type; the URI is
			// absolute because the request arrives as a proxy request.
			received[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Content-Type");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) >= 0;) body.write(b);
			// Decoding as ISO-8859-1 maps each byte to one character, so the encoded body compares
			// exactly as sent.
			received[1] = body.toString("ISO-8859-1");
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		pointSenderAt(server.getAddress().getPort());
		return server;
	}

	static Phone sendTo(String address) throws Exception {
		// Two Track timings and one for the event whose name holds quotes and a comma; 6000 and
		// 4500 hundredths show as 01'00 and 00'45.
		Timing first = Phone.timing(1, TRACK, 1000, 6000, 4500);
		Timing second = Phone.timing(2, TRACK, 2000, 5000);
		Timing third = Phone.timing(3, PARK, 3000, 3000);
		Phone phone = Phone.with(new LapRecord[]{TRACK, PARK, GYM}, first, second, third);
		phone.select("Email Times");
		phone.waitForTitle("Email Times");
		phone.type("Email Address", address);
		phone.command("Continue");
		return phone;
	}

	@Test
	public void emailTimesPostsEveryLapAsCsvAndSaysDataSent() throws Exception {
		String[] received = new String[2];
		HttpServer server = sender(200, received);
		try {
			Phone phone = sendTo("Runner@Example.com");
			phone.waitForTitle("Data Sent");
			assertEquals("Your data has been sent.", phone.text());
			phone.command("Continue");
			phone.waitForTitle("Main Menu");
		} finally {
			server.stop(0);
		}
		assertEquals("POST http://www.sender.example:20812/ application/x-www-form-urlencoded", received[0]);
		String prefix = "email=Runner%40Example.com&data=";
		assertTrue(received[1], received[1].startsWith(prefix + "Event%20Name%2CDate%2CLap%20Times%0D%0ATrack%2C"));
		assertTrue(received[1], received[1].contains("%22Park%20%22%22Run%22%22%2C%20Caf%E9%22%2C"));
		// In the decoded CSV, a timing's first row carries the name, date and first lap, and its
		// later laps leave both name and date empty. A further timing of the same event leaves
		// only the name empty. Fields holding a quote or comma are quoted, with inner quotes
		// doubled.
		String csv = URLDecoder.decode(received[1].substring(prefix.length()), "ISO-8859-1");
		String date = Phone.timing(0, TRACK, 1000).formatDate();
		assertEquals("Event Name,Date,Lap Times\r\n"
			+ "Track," + date + ",\"00:01'00\"\"00\"\r\n"
			+ ",,\"00:00'45\"\"00\"\r\n"
			+ "," + Phone.timing(0, TRACK, 2000).formatDate() + ",\"00:00'50\"\"00\"\r\n"
			+ "\"Park \"\"Run\"\", Café\"," + Phone.timing(0, TRACK, 3000).formatDate() + ",\"00:00'30\"\"00\"\r\n"
			+ "\r\n\r\n", csv);

		// the address is there again the next time
		Phone phone = Phone.restart();
		phone.select("Email Times");
		phone.waitForTitle("Email Times");
		// The address typed with capitals comes back lowercased after a restart, while the request
		// above carried it as typed.
		assertEquals("runner@example.com", phone.field("Email Address"));
	}

	@Test
	public void emailTimesAnsweredWithAnErrorSaysConnectionError() throws Exception {
		HttpServer server = sender(500, new String[2]);
		try {
			Phone phone = sendTo("runner@example.com");
			phone.waitForTitle("Connection Error");
			assertTrue(phone.text(), phone.text().endsWith("(java.io.IOException: HTTP response 500)"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void emailTimesWithNoServerSaysConnectionError() throws Exception {
		int port;
		// Closing the socket at once leaves a port with nothing listening, so the app's connection
		// is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		pointSenderAt(port);
		Phone phone = sendTo("runner@example.com");
		phone.waitForTitle("Connection Error");
		assertTrue(phone.text(), phone.text().startsWith("An error occurred connecting to the network (java.net.ConnectException"));
		phone.command("Continue");
		phone.waitForTitle("Main Menu");
	}
}
