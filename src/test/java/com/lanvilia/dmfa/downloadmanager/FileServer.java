package com.lanvilia.dmfa.downloadmanager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** A file server on 127.0.0.1 for the download tests: with or without Range support, it records what it was asked. */
public class FileServer implements AutoCloseable {
	/**
	 * The seed-5 bytes filled in by the constructor stay the same on every run, so a test can
	 * compare a downloaded file with this array.
	 */
	public volatile byte[] body = new byte[100003];
	public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	public volatile Headers lastHeaders;
	public volatile boolean acceptRanges = true;
	/**
	 * Zero means the body is served; any other value is sent as the status, with the five-byte
	 * body "error".
	 */
	public volatile int status = 0;
	/** While set, answers that do not start at byte 0 send half their bytes and wait for it. */
	public volatile CountDownLatch gate;
	/** Answers drop the connection halfway through this many times. */
	public final AtomicInteger drops = new AtomicInteger();
	private final HttpServer server;

	public FileServer() throws IOException {
		new Random(5).nextBytes(body);
		// Port 0 lets the system choose a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::answer);
		server.start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void answer(HttpExchange exchange) throws IOException {
		lastHeaders = exchange.getRequestHeaders();
		String range = exchange.getRequestHeaders().getFirst("Range");
		ranges.add(range);
		if (status != 0) {
			exchange.sendResponseHeaders(status, 5);
			exchange.getResponseBody().write("error".getBytes());
			exchange.close();
			return;
		}
		int from = 0, to = body.length - 1;
		if (acceptRanges && range != null) {
			// Only "bytes=from-to" with both ends given is understood.
			String[] ends = range.substring(6).split("-");
			from = Integer.parseInt(ends[0]);
			// The end is clamped to the last byte, e.g. "bytes=0-999999" on 100003 bytes is served
			// as 0-100002.
			to = Math.min(to, Integer.parseInt(ends[1]));
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		}
		int length = to - from + 1;
		// The "bytes=0-1" probe is never dropped and, through the short-circuit, does not use up a
		// drop.
		boolean probe = "bytes=0-1".equals(range) && acceptRanges, drop = !probe && drops.getAndDecrement() > 0;
		// Answers from byte 0 never wait, so only the later parts of a split download are held.
		CountDownLatch wait = range != null && range.startsWith("bytes=0-") ? null : gate;
		// a dropped answer is chunked: the client can only tell it was cut off then
		exchange.sendResponseHeaders(range != null && acceptRanges ? 206 : 200, drop ? 0 : length);
		OutputStream out = exchange.getResponseBody();
		try {
			if (wait != null || drop) {
				// For 100003 bytes the first 50001 are sent, then the other 50002.
				out.write(body, from, length / 2);
				out.flush();
				if (wait == null)
					throw new IOException("dropped"); // the server closes the connection, with no last chunk
				wait.await();
				out.write(body, from + length / 2, length - length / 2);
			} else
				out.write(body, from, length);
			exchange.close();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
