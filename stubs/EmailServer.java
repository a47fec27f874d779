import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/*
 * Stand-in for the sending server of Email Times (the product's own service at
 * www.sender.example:20812, which is not part of this project). It takes the
 * form-encoded POST that EmailSender makes, decodes its "email" and "data"
 * fields and writes the CSV it received into the outbox folder, in a file named
 * after the address, instead of mailing it.
 *
 * Run it on its own with the JDK:  java stubs/EmailServer.java [port] [outbox]
 * (port 20812 and folder outbox by default).
 */

public class EmailServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 20812;
		File outbox = new File(args.length > 1 ? args[1] : "outbox");
		outbox.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> receive(exchange, outbox));
		server.start();
		System.out.println("Email server on port " + port + ", writing to " + outbox.getAbsolutePath());
	}

	private static void receive(HttpExchange exchange, File outbox) throws IOException {
		String email = null;
		String data = null;
		// EmailSender encodes characters over 127 as single bytes, so the form is read as ISO-8859-1
		for (String field : read(exchange.getRequestBody()).split("&")) {
			int equals = field.indexOf('=');
			String name = equals < 0 ? field : field.substring(0, equals);
			String value = equals < 0 ? "" : URLDecoder.decode(field.substring(equals + 1), "ISO-8859-1");
			if (name.equals("email")) email = value;
			else if (name.equals("data")) data = value;
		}
		int status;
		String answer;
		if (!"POST".equals(exchange.getRequestMethod()) || email == null || email.isEmpty() || data == null) {
			status = 400;
			answer = "expected a POST of email and data";
		} else {
			File csv = new File(outbox, email.replaceAll("[^A-Za-z0-9@._-]", "_") + ".csv");
			try (Writer out = new OutputStreamWriter(new FileOutputStream(csv), "ISO-8859-1")) {
				out.write(data);
			}
			status = 200;
			answer = "Sent " + data.split("\r\n").length + " rows to " + email;
			System.out.println(answer + ": " + csv.getPath());
		}
		byte[] body = answer.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
		return bytes.toString("ISO-8859-1");
	}
}
