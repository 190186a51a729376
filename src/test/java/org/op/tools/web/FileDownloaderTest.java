/*
 * Runs FileDownloader against an in-process HTTP server on a free loopback port. The server sends
 * a fixed block of random bytes either at once or slowly. A helper starts a download, collects
 * progress values and waits for the single finished event. That event carries null on success or
 * the failure otherwise. The tests check the written bytes, the MD5 check, cancelling, and that
 * nothing is left on disk after a failure.
 */
package org.op.tools.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class FileDownloaderTest {

	private static final byte[] DATA = new byte[300000];
	private static HttpServer server;
	private static String base;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// A fixed seed makes the 300000 bytes, and so their MD5, the same on every run.
		new Random(7).nextBytes(DATA);
		// Port 0 lets the system pick a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", ex -> {
			ex.sendResponseHeaders(200, DATA.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(DATA);
			}
		});
		server.createContext("/slow", ex -> {
			ex.sendResponseHeaders(200, DATA.length);
			try (OutputStream out = ex.getResponseBody()) {
				// 300 chunks of 1000 bytes with 50 ms pauses take about 15 s, far longer than the
				// 5 s the cancel test allows.
				for (int i = 0; i < DATA.length; i += 1000) {
					out.write(DATA, i, 1000);
					out.flush();
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// client went away
			}
		});
		// A cached pool lets a slow response that is still sending run beside other requests.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static String md5() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(DATA)) {
			// Builds upper-case hex of the 16-byte digest, the form passed to the downloader.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/** Runs a download and returns what the finished observers got (a marker object for null). */
	private Object download(String path, File dest, String md5, boolean cancel, CopyOnWriteArrayList<Double> progress) throws Exception {
		BlockingQueue<Object> result = new LinkedBlockingQueue<>();
		FileDownloader d = new FileDownloader();
		// LinkedBlockingQueue refuses null, so success is queued as the string ok.
		d.observerFinished.add(e -> result.add(e == null ? "ok" : e));
		d.observerProgress.add(p -> progress.add(p));
		d.beginDownload(base + path, dest.getPath(), md5, DATA.length);
		if (cancel) {
			// Waits up to 200 x 50 ms = 10 s for the first progress value, so the cancel lands
			// mid-transfer.
			for (int i = 0; i < 200 && progress.isEmpty(); i++) {
				Thread.sleep(50);
			}
			d.cancel();
		}
		Object r = result.poll(20, TimeUnit.SECONDS);
		assertTrue("no finished event", r != null);
		return r;
	}

	@Test
	public void downloadsFileAndChecksMd5() throws Exception {
		// The sub folder does not exist yet, so the download must create it.
		File dest = new File(tmp.getRoot(), "sub/ffmpeg");
		CopyOnWriteArrayList<Double> progress = new CopyOnWriteArrayList<>();
		assertEquals("ok", download("/file", dest, md5(), false, progress));
		assertArrayEquals(DATA, Files.readAllBytes(dest.toPath()));
		assertEquals(1.0, progress.get(progress.size() - 1), 0);
	}

	@Test
	public void refusesMd5MismatchAndRemovesFile() throws Exception {
		File dest = new File(tmp.getRoot(), "ffmpeg");
		Object r = download("/file", dest, "0123456789abcdef0123456789abcdef", false, new CopyOnWriteArrayList<>());
		assertTrue(String.valueOf(r), r instanceof DownloadMd5MismatchException);
		// The rule gives each test a fresh folder, so an empty listing shows the rejected file was
		// deleted.
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void cancelStopsSlowDownload() throws Exception {
		File dest = new File(tmp.getRoot(), "ffmpeg");
		CopyOnWriteArrayList<Double> progress = new CopyOnWriteArrayList<>();
		long t = System.currentTimeMillis();
		Object r = download("/slow", dest, null, true, progress);
		assertTrue(String.valueOf(r), r instanceof InterruptedException);
		assertTrue(System.currentTimeMillis() - t < 5000);
		assertFalse(progress.isEmpty());
		assertTrue(progress.get(progress.size() - 1) < 1.0);
		assertEquals(0, tmp.getRoot().list().length);
	}
}
