package com.evnotro.kulbirjhinjer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** Runs stubs/StreamServer.java on a free port of 127.0.0.1 for a test. */
final class StreamServerProcess implements AutoCloseable {
	final String base;
	private final Process process;

	StreamServerProcess(String... extraArgs) throws Exception {
		this(0, extraArgs);
	}

	/** On this port, or on a free one for 0. */
	StreamServerProcess(int port, String... extraArgs) throws Exception {
		// Binding port 0 and closing the socket at once yields a port number that is free for the
		// child to use.
		if (port == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		base = "http://127.0.0.1:" + port + "/";
		String[] command = new String[4 + extraArgs.length];
		// Uses the Java installation that runs the tests, which must be able to run a .java source
		// file directly.
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "stubs/StreamServer.java";
		command[2] = String.valueOf(port);
		command[3] = "stubs/files/live.wav";
		System.arraycopy(extraArgs, 0, command, 4, extraArgs.length);
		// Output is discarded, so an unread pipe can never block the child.
		process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls /7.html every 100 ms for up to 30 s; the first complete read means the server is
		// up. If the child exits or time runs out, it is destroyed and construction fails.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(base + "7.html").openConnection();
				try (InputStream in = connection.getInputStream()) {
					in.readAllBytes();
					return;
				}
			} catch (IOException e) {
				if (System.currentTimeMillis() > end || !process.isAlive()) {
					process.destroy();
					throw new IllegalStateException("StreamServer did not start", e);
				}
			}
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
