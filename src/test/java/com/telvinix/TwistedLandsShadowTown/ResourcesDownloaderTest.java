package com.telvinix.TwistedLandsShadowTown;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telvinix.sf.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesDownloaderTest {
	private final byte[] body = new byte[5000];
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private String url;
	private File dest;

	@Before
	public void serve() throws Exception {
		// Seed 1 makes the body the same on every run.
		new java.util.Random(1).nextBytes(body);
		// Port 0 lets the system pick a free port, and url uses the port that was bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/res.zip", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String range = exchange.getRequestHeaders().getFirst("Range");
				// Records each request's Range header in arrival order, as "null" when the header
				// is absent.
				ranges.add(String.valueOf(range));
				// Strips every non-digit, so "bytes=1200-" gives 1200. Only open-ended ranges are
				// served correctly.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				// A range gets status 206 and the remaining length, for example 5000 - 1200 = 3800
				// bytes.
				exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
				exchange.getResponseBody().write(body, from, body.length - from);
				exchange.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/res.zip";
		// The downloader keeps partial data as tmp_<name> beside dest and renames it to <name>
		// when complete.
		dest = new File(Game.create().get().getExternalFilesDir(), "res.zip");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void write(File file, int length) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(body, 0, length);
		out.close();
	}

	@Test
	public void stoppedDownloadResumesWithRangeAndIsRenamed() throws Exception {
		// A 1200-byte partial file that the download must resume rather than restart.
		write(new File(dest.getParentFile(), "tmp_res.zip"), 1200);
		assertTrue(ResourcesDownloader.downloadFile(url));
		Game.until(new Callable<Boolean>() {
			public Boolean call() {
				return dest.exists() && !ResourcesDownloader.isDownloading();
			}
		});
		byte[] got = new byte[body.length];
		RandomAccessFile file = new RandomAccessFile(dest, "r");
		assertEquals(body.length, file.length());
		file.readFully(got);
		file.close();
		assertArrayEquals(body, got);
		assertFalse(new File(dest.getParentFile(), "tmp_res.zip").exists());
		// The first request has no range because it reads the length. The second resumes at byte
		// 1200.
		assertEquals(asList("null", "bytes=1200-"), ranges);
	}

	@Test
	public void completeFileIsNotFetchedAgain() throws Exception {
		// dest already holds all 5000 bytes, so the length request must be the only one.
		write(dest, body.length);
		assertTrue(ResourcesDownloader.downloadFile(url));
		assertEquals(body.length, ResourcesDownloader.getDownloadedLength());
		// Only the request that reads the length.
		assertEquals(asList("null"), ranges);
	}

	@Test
	public void stopDuringASlowReadKeepsTheWorkerBusyUntilItEnds() throws Exception {
		// The handler waits on this until the test has stopped the download.
		final CountDownLatch release = new CountDownLatch(1);
		server.createContext("/slow.zip", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body, 0, 1000);
				// Flushed, so the downloader can report 1000 bytes before the stall.
				exchange.getResponseBody().flush();
				// Only the download itself, which asks for a range, stalls.
				if (exchange.getRequestHeaders().getFirst("Range") != null) {
					try {
						// The wait is capped at 5 seconds so a failing test does not block the
						// server thread forever.
						release.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				exchange.getResponseBody().write(body, 1000, body.length - 1000);
				exchange.close();
			}
		});
		String slow = url.replace("res.zip", "slow.zip");
		assertTrue(ResourcesDownloader.downloadFile(slow));
		Game.until(new Callable<Boolean>() {
			public Boolean call() {
				return ResourcesDownloader.getDownloadedLength() == 1000;
			}
		});
		// Stopping does not end a blocked read. The worker stays busy, and a new download is
		// refused until the read returns.
		ResourcesDownloader.stopDownload();
		assertTrue(ResourcesDownloader.isDownloading());
		assertFalse(ResourcesDownloader.downloadFile(slow));
		// Unblocks the read. The worker must then notice the stop and finish.
		release.countDown();
		Game.until(new Callable<Boolean>() {
			public Boolean call() {
				return !ResourcesDownloader.isDownloading();
			}
		});
	}
}
