package com.mivorio.dev781143.app1024885;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the remote server of the screens' remote entries, for the start runner and the tests (it runs on the
 * host JVM, not on a device). Serves on 127.0.0.1:PORT (system property standin.port, default 18765):
 * /audio/remote.wav and /audio/episode1..3.wav (short tones), /live (a live stream with Shoutcast headers), /7.html and
 * /live/7.html (its Shoutcast status page) and /feed.xml (an RSS podcast feed whose items are the episodes).
 */
public final class StandInServer {
	public static final int PORT = Integer.getInteger("standin.port", 18765);
	public static final String BASE_URL = "http://127.0.0.1:" + PORT;
	public static final String STATUS_PAGE = "<html><body>3,1,7,100,2,128,Stand-in Song</body></html>";

	private static HttpServer server;

	private StandInServer() {
	}

	/** Starts the server once per JVM; when another copy already holds the port, that one serves. Returns the base URL. */
	public static synchronized String start() throws IOException {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			} catch (BindException e) {
				return BASE_URL;
			}
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(final HttpExchange exchange) throws IOException {
					serve(exchange);
				}
			});
			server.start();
		}
		return BASE_URL;
	}

	static void serve(final HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type;
		if (path.matches("/audio/(remote|episode[123])\\.wav")) {
			body = tone(440);
			type = "audio/x-wav";
		} else if (path.equals("/live")) {
			exchange.getResponseHeaders().add("icy-name", "Stand-in Radio");
			exchange.getResponseHeaders().add("icy-br", "128");
			body = tone(330);
			type = "audio/x-wav";
		} else if (path.equals("/7.html") || path.equals("/live/7.html")) {
			body = STATUS_PAGE.getBytes(StandardCharsets.UTF_8);
			type = "text/html";
		} else if (path.equals("/feed.xml")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
					+ "<title>Stand-in Podcast</title><description>Episodes served by the stand-in server</description>");
			for (int i = 1; i <= 3; i++) {
				xml.append("<item><title>Episode ").append(i).append("</title><description>Stand-in episode ").append(i)
						.append("</description><enclosure url=\"").append(BASE_URL).append("/audio/episode").append(i)
						.append(".wav\" type=\"audio/x-wav\" length=\"8044\"/></item>");
			}
			body = xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
			type = "application/rss+xml";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** One second of an 8 kHz, 8-bit mono sine tone as a WAV file. */
	static byte[] tone(final int hz) {
		int n = 8000;
		ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		for (int i = 0; i < n; i++) {
			wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
		}
		return wav.array();
	}
}
