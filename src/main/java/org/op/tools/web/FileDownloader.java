package org.op.tools.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;

/**
 * Downloads a file on a worker thread. observerProgress gets 0..1; observerFinished gets null on
 * success, an InterruptedException after cancel(), a DownloadMd5MismatchException on a wrong
 * checksum, otherwise the failure. On failure no file is left at the destination.
 */
public class FileDownloader {

	public final List<Delegs.ExceptionObserver> observerFinished = new CopyOnWriteArrayList<>();
	public final List<Delegs.DoubleObserver> observerProgress = new CopyOnWriteArrayList<>();

	private volatile boolean cancelled = false;
	private volatile HttpGet request = null;

	/**
	 * Starts the download and returns at once.
	 * @param md5 expected MD5 as hex (any case); null or empty: not checked
	 * @param expectedSize expected size in bytes; 0 or less: not checked
	 */
	public void beginDownload(final String url, final String destination, final String md5, final int expectedSize) {
		cancelled = false;
		ThreadTools.runInThread(new Runnable() {
			@Override
			public void run() {
				Exception result = null;
				File dest = new File(destination);
				File part = new File(destination + ".part");
				try {
					download(url, part, md5, expectedSize);
					Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e) {
					result = cancelled ? new InterruptedException("download cancelled") : e;
					part.delete();
					JavaApplication.log(e);
				}
				for (Delegs.ExceptionObserver o : observerFinished) {
					o.invoke(result);
				}
			}
		});
	}

	/** Stops a running download; the finished observers get an InterruptedException. */
	public void cancel() {
		cancelled = true;
		HttpGet r = request;
		if (r != null) {
			r.abort();
		}
	}

	private void download(String url, File part, String md5, int expectedSize) throws Exception {
		HttpRequestHelper helper = new HttpRequestHelper();
		request = (HttpGet) helper.GetRequest(url, false);
		if (cancelled) {
			throw new InterruptedException();
		}
		HttpResponse response = helper.getClient().execute(request);
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		if (status != 200 || entity == null) {
			throw new IOException("HTTP " + status + " from " + url);
		}
		long total = expectedSize > 0 ? expectedSize : entity.getContentLength();
		MessageDigest digest = MessageDigest.getInstance("MD5");
		long done = 0;
		File parent = part.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (InputStream in = entity.getContent(); OutputStream out = Files.newOutputStream(part.toPath())) {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				if (cancelled) {
					throw new InterruptedException();
				}
				out.write(buffer, 0, n);
				digest.update(buffer, 0, n);
				done += n;
				if (total > 0) {
					notifyProgress(Math.min(1.0, (double) done / total));
				}
			}
		}
		if (cancelled) {
			throw new InterruptedException();
		}
		if (expectedSize > 0 && done != expectedSize) {
			throw new IOException("Downloaded " + done + " bytes, expected " + expectedSize);
		}
		if (md5 != null && !md5.isEmpty()) {
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			if (!hex.toString().equalsIgnoreCase(md5.trim())) {
				throw new DownloadMd5MismatchException("MD5 " + hex + " instead of " + md5);
			}
		}
		notifyProgress(1.0);
	}

	private void notifyProgress(double progress) {
		for (Delegs.DoubleObserver o : observerProgress) {
			o.invoke(progress);
		}
	}
}
