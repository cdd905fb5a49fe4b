/*
 * Downloads one file at a time into the external files directory and resumes a partial tmp_ file
 * with an HTTP Range request. All state is static: downloadFile sets up the transfer on the
 * calling thread and starts a worker, while the getters and isDownloading let callers poll
 * progress. stopDownload asks the worker to halt and keeps the partial file for the next call.
 */
package com.telvinix.TwistedLandsShadowTown;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ResourcesDownloader {
	/**
	 * Taken from the first connection's header; HttpURLConnection gives -1 when the server sends
	 * none.
	 */
	private static int contentLength;
	private static int downloaded = 0;
	private static volatile boolean downloading;
	private static volatile boolean threadShouldStop;
	private static Thread thread;
	
	public static int getContentLength() {
		return contentLength;
	}
	
	/**
	 * Locks the same Thread object the worker locks around each update; before any download there
	 * is no thread, so the plain value is returned.
	 */
	public static int getDownloadedLength() {
		if (thread == null)
			return downloaded;
		synchronized(thread) {
			return downloaded;
		}
	}
	
	public static boolean downloadFile(String sourceLink) {
		if (isDownloading())
			return false;
		threadShouldStop = false;
		downloaded = 0;
		contentLength = 0;
		downloading = false;
		URL url = null;
		try {
			url = new URL(sourceLink);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		
		HttpURLConnection tmpConnection = null;
		try {
			tmpConnection = (HttpURLConnection) url.openConnection();
			// A separate connection only reads the length and is disconnected before any body is
			// fetched.
			contentLength = tmpConnection.getContentLength();
		} catch (IOException e) {
			return false;
		} finally {
			if (tmpConnection != null)
				tmpConnection.disconnect();
		}
		
		File extDir = MainActivity.self().getExternalFilesDir();
		// The local name is the last URL path segment: a link ending in /res.zip gives res.zip and
		// tmp_res.zip.
		final String destFilePath = sourceLink.substring(sourceLink.lastIndexOf("/") + 1);
		final File tmpDestFile = new File(extDir, "tmp_" + destFilePath);
		final File destFile = new File(extDir, destFilePath);
		
		if (destFile.exists()) {
			// A finished file counts only if no temp file remains and its size equals the server's
			// length.
			if (tmpDestFile.exists() || destFile.length() != contentLength)
				destFile.delete();
			else {
				downloaded = contentLength;
				return true;
			}
		}
		
		if (tmpDestFile.exists())
			downloaded = (int)tmpDestFile.length();
		
		if (downloaded == contentLength) {
			tmpDestFile.renameTo(destFile);
			return true;
		}
		
		final HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			return false;
		}
		// Example: a 4096-byte temp file sends bytes=4096- and is opened for appending, so the new
		// bytes follow the old ones.
		connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
		connection.setDoInput(true);

		final BufferedInputStream in;
		try {
			in = new BufferedInputStream(connection.getInputStream());
		} catch (IOException e) {
			connection.disconnect();
			return false;
		}
		
		final FileOutputStream fos;
		try {
			if (downloaded == 0)
				fos = new FileOutputStream(tmpDestFile);
			else
				fos = new FileOutputStream(tmpDestFile, true);
		} catch (FileNotFoundException e) {
			try {
				in.close();
			} catch (IOException e1) {
			}
			connection.disconnect();
			return false;
		}

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
			    final BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
				byte[] data = new byte[1024];
				try {
					int count;
					do {
						count = in.read(data, 0, 1024);
						if (count < 0)
							break;
						bout.write(data, 0, count);
						synchronized(thread) {
							downloaded += count;
						}
					} while (!threadShouldStop);
				} catch (IOException e) {
				} finally {
					try {
						bout.close();
					} catch (IOException e1) {}
					try {
						in.close();
					} catch (IOException e) {}
					connection.disconnect();
					// Renamed only if the whole length arrived and no stop came; a stopped or failed
					// download keeps the temp file for resuming.
					if (downloaded == contentLength && !threadShouldStop) {
						if (destFile.exists())
							destFile.delete();
						tmpDestFile.renameTo(destFile);
					}
				}
				downloading = false;
			}
		});
		
		// Set before start, so a worker that finishes at once clears it.
		downloading = true;
		thread.start();
		return true;
	}
	
	public static boolean isDownloading() {
		return downloading;
	}
	
	public static void onActivityDestroy() {
		stopDownload();
	}
	
	public static void resetDownload(String destFile) {
		stopDownload();
		File file = new File(destFile);
		if (file.exists())
			file.delete();
	}
	
	public static void stopDownload() {
		if (isDownloading()) {
			if (thread.isAlive()) {
				threadShouldStop = true;
				try {
					thread.join(1000);
				} catch (InterruptedException e) {
				}
			}
			// A worker still blocked in a read clears the flag itself when it ends.
			if (!thread.isAlive())
				downloading = false;
		}
	}
}
