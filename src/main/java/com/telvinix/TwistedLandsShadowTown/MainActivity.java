/*
 * Prepares game resources in the external files directory before running the inherited Init,
 * showing a spinner with a percentage while a background thread works. Init picks one of three
 * paths from what is on disk: copy game.pack and game.xml out of the installed APK, verify and
 * extract a downloaded resources.zip, or start at once. Worker threads report progress and outcome
 * only through handler posts, so unpackCurrent, the text view and startMainActivity are touched on
 * the thread that created the activity. onDestroy and the back key stop an unpack in progress, and
 * onStart and onStop pair the billing, analytics and location calls.
 */
package com.telvinix.TwistedLandsShadowTown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevan.android.sdk.PersistentLocationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Scanner;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class MainActivity extends com.telvinix.sf.MainActivity {
	private Thread unpackThread;
	/**
	 * Read only by copyFile, between 4096-byte chunks of the APK copy; the resources.zip worker
	 * never checks it.
	 */
	private volatile boolean threadShouldExit = false;
	/**
	 * Byte counts behind the percentage display; unpackCurrent grows only inside handler posts.
	 */
	long unpackTotal = 0;
	long unpackCurrent = 0;
	private TextView textView = null;
	private LinearLayout layout = null;
	private Handler handler = new Handler();
	private PersistentLocationManager persistentLocationManager;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Waits up to a second for the unpack worker, then stops any running static download.
		stopUnpackThread();
		ResourcesDownloader.onActivityDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A null inherited gameThread means the game has not started yet, so back during unpacking
		// cancels the copy and closes the activity; the key still goes on to the superclass.
		if (gameThread == null && keyCode == KeyEvent.KEYCODE_BACK) {
			stopUnpackThread();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void Init() {
		File extDir = getExternalFilesDir();
		File fullVersionFlag = new File(extDir, "full_version.txt");
		File fullVersionResources = new File(extDir, "resources.zip");
		// No flag and no archive means the lite build, copied from the APK with lite_version as
		// its CRC record. An archive on disk is unpacked whatever the flag says, and the flag
		// alone means the files are already in place.
		if ((!fullVersionFlag.exists()) && (!fullVersionResources.exists())) {
			unpackInternalFiles(new File(extDir, "lite_version"), extDir);
		}
		else if (fullVersionResources.exists())
			UnpackFullVersion(extDir, fullVersionResources);
		else
			startMainActivity();
	}
	
	private void UnpackNeedFullVersionTxt(File outDir) {
        InputStream src = null;
        OutputStream dest = null;
        try {            
            // The asset is copied on every start; any IO error is swallowed, leaving at most a
            // partial file, and the game still starts.
            src = getAssets().open("need_full_version.txt");
            if (src == null)
            	return;
            dest = new FileOutputStream(new File(outDir, "need_full_version.txt"));
            byte[] buffer = new byte[4096];
            int noOfBytes;
            while ((noOfBytes = src.read(buffer)) != -1) {
                dest.write(buffer, 0, noOfBytes);
            }
        } catch (IOException e) {}
        finally {
        	if (src != null)
        		try {
					src.close();
				} catch (IOException e) {}
			if (dest != null)
				try {
					dest.close();
				} catch (IOException e) {}
			}
	}
	
	/**
	 * Posted to the handler because workers call this; both the OK button and cancelling the
	 * dialog finish the activity.
	 */
	private void onUnpackError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setCancelable(true)
			    .setTitle("Error")
			    .setMessage("Error while unpacking resources.")
			    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
			    	@Override
			        public void onClick(DialogInterface dialog, int which) {
			    		finish();
			    }
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}

	private void onUnpackComplete() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				startMainActivity();
			}
		});
	}
	
	/**
	 * Children are removed depth first because File.delete fails on a non-empty directory; the
	 * result reports only whether path itself was removed, so a missing path returns false.
	 */
	static public boolean deleteDirectory(File path) {
		if(path.exists()) {
			File[] files = path.listFiles();
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}
	
	private void showUnpackProgress() {
		layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		ProgressBar progressBar;
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView = new TextView(this, null, android.R.attr.textAppearanceLarge);
		layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // This must run before any incrementUnpackProgress post, which writes to textView.
        setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	private void incrementUnpackProgress(final int incProgress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				unpackCurrent += incProgress;
				// Example: unpackTotal 2000 and unpackCurrent 500 show 25%; the cast to long
				// truncates, so 1999 of 2000 shows 99%.
				textView.setText((long)(((double)unpackCurrent / (double)unpackTotal) * 100.0) + "%");
			}
		});
	}
	
	private void setUnpackProgressMax(final long maxProgress) {
		// Must be set before the first increment runs, since the percentage divides by it.
		unpackTotal = maxProgress;
	}
	
	private void UnpackFullVersion(final File outDir, final File fullVersionResources) {
		showUnpackProgress();
		unpackThread = new Thread(new Runnable() {
			@Override
			public void run() {
		        byte[] buf = new byte[4096];
		        ZipInputStream extractStream;
		        ZipInputStream crcStream = null;
			    try {
			    	// A first pass over the archive's directory sums the uncompressed entry sizes
			    	// to size the progress display.
			    	ZipFile file = new ZipFile(fullVersionResources);
			    	long maxProgress = 0;
			        for (ZipEntry entry : Collections.list(file.entries()))
			        	maxProgress += entry.getSize();
			        file.close();
			        // Each byte is counted twice, once by the CRC pass and once by extraction:
			        // entries of 300 and 700 bytes give a total of 2000, and the display reaches
			        // 50% when verification ends.
			        setUnpackProgressMax(2*maxProgress);//need unpacking and copying to external dir
			        
			        CRC32 crc32 = new CRC32();
			        ZipEntry zipEntry;
			        // Every entry is streamed and its computed CRC32 compared with the stored one
			        // before anything is written, so a corrupt archive changes no file in outDir.
			        crcStream = new ZipInputStream(new FileInputStream(fullVersionResources));
			        for (zipEntry = crcStream.getNextEntry(); zipEntry != null; zipEntry = crcStream.getNextEntry()) {
						maxProgress += zipEntry.getSize();
						if (!zipEntry.isDirectory()) {
							crc32.reset();
							for (int count; (count = crcStream.read(buf, 0, 4096)) > -1; ) {
								crc32.update(buf, 0, count);
								incrementUnpackProgress(count);
							}
							if (crc32.getValue() != zipEntry.getCrc())
								throw new RuntimeException("crc error");
						}
						crcStream.closeEntry();
					}
			    }
			    catch (Exception e) {
			    	if (crcStream != null)
						try {
							crcStream.close();
						} catch (IOException e1) {
						}
			    	// Any verification failure, a CRC mismatch included, deletes the archive and
			    	// still starts the game with the files already present, so the next Init takes
			    	// one of the other paths.
			    	if (fullVersionResources.exists())//bad file
			    		fullVersionResources.delete();
			    	onUnpackComplete();
			    	return;			    	
			    }
				try {
					crcStream.close();
				} catch (IOException e) {
				}
			    try {
			    	extractStream = new ZipInputStream(new FileInputStream(fullVersionResources));				
			    } catch (FileNotFoundException e) {
			    	onUnpackError();
					return;
				}
			    try {
			        String entryName;
			        File newFile;
			        FileOutputStream fileoutputstream;
			        ZipEntry zipEntry;
			        // The trailing separator makes the prefix test strict: with outDir /a/b, an
			        // entry resolving to /a/bc/x fails the check, as does one named ../x.
			        String outDirPath = outDir.getCanonicalPath() + File.separator;
			        for (zipEntry = extractStream.getNextEntry(); zipEntry != null; zipEntry = extractStream.getNextEntry()) {	    	
			            entryName = zipEntry.getName();
			            newFile = new File(outDir, entryName);
			            if (!newFile.getCanonicalPath().startsWith(outDirPath))
			            	throw new IOException("Invalid zip entry: " + entryName);
			            // Whatever already sits at the target, a file or a whole directory tree,
			            // is removed first so the archive's copy replaces it.
			            if (newFile.isDirectory())
			    			deleteDirectory(newFile);
			            else if (newFile.isFile())
			    			newFile.delete();
			            if (!zipEntry.isDirectory()) {
			                fileoutputstream = new FileOutputStream(newFile);             
			                try {
			                	for (int count; (count = extractStream.read(buf, 0, 4096)) > -1; ) {
			                		fileoutputstream.write(buf, 0, count);
			                		incrementUnpackProgress(count);
			                	}
			                } finally {
			                	fileoutputstream.close();
			                }
			            }
			            else
			            	newFile.mkdir();
			            extractStream.closeEntry();
			        }
			       
			        extractStream.close();
				}
			    catch (Exception e) {
			    	try {
			    		extractStream.close();
			    	} catch (IOException e1) {
			    	}
					onUnpackError();
					return;
				}
			    // The archive is deleted only after every entry is extracted; an extraction error
			    // keeps it and shows the error dialog, so the next launch tries again.
			    fullVersionResources.delete();
			    onUnpackComplete();
			}
		});
		unpackThread.start();
	}
	
	private void unpackInternalFiles(final File liteVersionFlag, final File outDir) {
		showUnpackProgress();
		final ZipFile apk;
		try {
			apk = new ZipFile(getPackageResourcePath());
		} catch (IOException e1) {
			e1.printStackTrace();
			onUnpackError();
			return;
		}
		// Entries are read straight from the APK, and their stored CRCs let a later launch spot a
		// changed APK without reading the data.
		final ZipEntry gamePackEntry = apk.getEntry("assets/game.pack");
		final ZipEntry gameXmlEntry = apk.getEntry("assets/game.xml");
		if (gamePackEntry == null || gameXmlEntry == null) {
			Log.e("s14", "Can't find entry for game.pack or game.xml");
			onUnpackError();
			try {
				apk.close();
			} catch (IOException e) {
			}
			return;
		}
		
		final long apkGamePackCrc = gamePackEntry.getCrc();
		final long apkGameXmlCrc = gameXmlEntry.getCrc();
		setUnpackProgressMax(gameXmlEntry.getSize() + gamePackEntry.getSize());
		final File destGamePack = new File(outDir, "game.pack");
		final File destGameXml = new File(outDir, "game.xml");
		// lite_version holds the two CRCs from the last finished copy as "packCrc xmlCrc"; both
		// numbers must parse and match the APK entries to skip copying.
		if (destGamePack.exists() && destGameXml.exists() && liteVersionFlag.exists()) {
			long fsGamePackCrc = -1;
			long fsGameXmlCrc = -1;
			int loadCount = 0;
			try {
				Scanner scanner = new Scanner(new FileInputStream(liteVersionFlag));
				if (scanner.hasNextLong()) {
					++loadCount;
					fsGamePackCrc = scanner.nextLong();
				}
				if (scanner.hasNextLong()) {
					++loadCount;
					fsGameXmlCrc = scanner.nextLong();
				}
				scanner.close();
			} catch (FileNotFoundException e) {
			}
			if (loadCount == 2 && apkGamePackCrc == fsGamePackCrc && apkGameXmlCrc == fsGameXmlCrc) {
				onUnpackComplete();//not need file copying
				try {
					apk.close();
				} catch (IOException e) {
				}
				return;
			}
		}
		// Removing the record before copying means an interrupted or failed copy leaves none, so
		// the next launch copies again.
		if (liteVersionFlag.exists())
			liteVersionFlag.delete();
		unpackThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Append false truncates any old copy; copyFile closes both streams whether or
					// not it succeeds.
					copyFile(new FileOutputStream(destGamePack, false), apk.getInputStream(gamePackEntry));
					copyFile(new FileOutputStream(destGameXml, false), apk.getInputStream(gameXmlEntry));
				} catch (Exception e) {//file io exception, zip exception, interrupted exception
					e.printStackTrace();
					onUnpackError();
					try {
						apk.close();
					} catch (IOException e1) {
					}
					return;
				}
				try {
					// The record is written only after both files have been copied completely.
					liteVersionFlag.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					onUnpackError();
					return;
				}
				FileWriter outFile;
				try {
					outFile = new FileWriter(liteVersionFlag);
				} catch (IOException e) {
					if (liteVersionFlag.exists())
						liteVersionFlag.delete();
					e.printStackTrace();
					onUnpackError();
					return;
				}
				PrintWriter out = new PrintWriter(outFile);
				out.print(apkGamePackCrc); out.print(' ');
				out.print(apkGameXmlCrc);
				out.close();
				onUnpackComplete();
				try {
					apk.close();
				} catch (IOException e) {
				}
			}
			private void copyFile(OutputStream dest, InputStream src) throws Exception {
				try {
					byte[] buffer = new byte[4096];
					int noOfBytes;
					while ((noOfBytes = src.read(buffer)) != -1) {
						// Checked once per 4096-byte chunk; the InterruptedException takes the
						// error path in run, which shows the dialog.
						if (threadShouldExit)
							throw new InterruptedException();
						dest.write(buffer, 0, noOfBytes);
						incrementUnpackProgress(noOfBytes);
					}
				} finally {
					if (src != null)
						src.close();
					if (dest != null)
						dest.close();
				}
			}
		});
		unpackThread.start();
	}
	
	private void stopUnpackThread() {
		// Waits at most one second; a worker still running after that is left to end on its own.
		if (unpackThread != null && unpackThread.isAlive()) {
			threadShouldExit = true;//for unpack from apk
			try {
				unpackThread.join(1000);
			} catch (InterruptedException e) {}
		}
	}
	
	private void startMainActivity() {
		// The asset is refreshed before the inherited start sequence, either directly from Init or
		// from a handler post.
		UnpackNeedFullVersionTxt(getExternalFilesDir());
		super.Init();
	}
	
	@Override
	protected void onStop() {
		InAppBilling.self().onActivityStop();
		FlurryAgent.onEndSession(this);
		// persistentLocationManager is created in onStart, which the activity lifecycle runs
		// before onStop.
		persistentLocationManager.setLocationTracking(false);
		persistentLocationManager.setNotificationsDelivery(false);
		super.onStop();
	}
	
    @Override
    protected void onStart() {
    	InAppBilling.self().onActivityStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// A new manager is made on every start, and its stored settings are read off the calling
		// thread; the service starts only if tracking or notifications are enabled.
		persistentLocationManager = new PersistentLocationManager(this);
		Thread ralnevanThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean trackLocation = persistentLocationManager.isTrackingLocation();
		        boolean deliverNotifications = persistentLocationManager.isDeliveringNotifications();
		        if (trackLocation || deliverNotifications) {
		            persistentLocationManager.startService();    
		        }
			}
		});
		ralnevanThread.start();
		
    	super.onStart();
    }
}
