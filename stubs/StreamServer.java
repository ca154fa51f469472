/*
 * A stand-in for the streaming server that the app's url and live tracks come from (a
 * Shoutcast-style station, which can't be had here). It listens on 127.0.0.1 only:
 *   /            streams FILE over and over, paced at BITRATE kbps, as the live stream
 *   /files/NAME  serves the file NAME from FILE's folder, for url tracks
 *   /7.html      the station's statistics from its own live state:
 *                current listeners,status,peak,max,unique listeners,bitrate,song title
 * Run: java stubs/StreamServer.java PORT FILE [MAX_LISTENERS [BITRATE [SONG_TITLE]]]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves one audio file on loopback as an endlessly looping live stream paced to the bitrate, plus
 * single files and a statistics line built from the live listener counts.
 */
public class StreamServer {
	private final byte[] stream;
	private final Path folder;
	private final int maxListeners, bitrate;
	private final String songTitle;
	private final AtomicInteger listeners = new AtomicInteger();
	private volatile int peak;
	private final Set<String> unique = ConcurrentHashMap.newKeySet();

	StreamServer(Path file, int maxListeners, int bitrate, String songTitle) throws IOException {
		stream = Files.readAllBytes(file);
		folder = file.toAbsolutePath().getParent();
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java stubs/StreamServer.java PORT FILE [MAX_LISTENERS [BITRATE [SONG_TITLE]]]");
			System.exit(2);
		}
		Path file = Path.of(args[1]);
		String name = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
		StreamServer station = new StreamServer(file, args.length > 2 ? Integer.parseInt(args[2]) : 100,
				args.length > 3 ? Integer.parseInt(args[3]) : 64, args.length > 4 ? args[4] : name);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 16);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", station::handle);
		server.start();
		System.out.println("StreamServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/")) {
				live(exchange);
			} else if (path.equals("/7.html")) {
				int current = listeners.get();
				// The status field is always 1 here, whereas Shoutcast reports 0 when no source is
				// feeding the station.
				String body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + current + ","
						+ 1 + "," + peak + "," + maxListeners + "," + unique.size() + "," + bitrate + ","
						+ songTitle + "</body></html>";
				send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/files/") && !path.contains("..")
					&& Files.isRegularFile(folder.resolve(path.substring(7)))) {
				send(exchange, 200, "audio/x-wav", Files.readAllBytes(folder.resolve(path.substring(7))));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	/** Streams until the listener goes away, counting it as a listener meanwhile. */
	private void live(HttpExchange exchange) throws IOException {
		int now = listeners.incrementAndGet();
		peak = Math.max(peak, now);
		unique.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
				+ exchange.getRequestHeaders().getFirst("User-Agent"));
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			// Shoutcast puts the station name in icy-name, while this stub sends the song title.
			exchange.getResponseHeaders().set("icy-name", songTitle);
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
			for (int position = 0; ; position = (position + chunk) % stream.length) {
				out.write(stream, position, Math.min(chunk, stream.length - position));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener left.
		} finally {
			listeners.decrementAndGet();
		}
	}
}
