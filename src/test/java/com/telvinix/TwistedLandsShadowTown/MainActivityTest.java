package com.telvinix.TwistedLandsShadowTown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinix.sf.Game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The launcher unpacks here, and every file check reads from here.
	 */
	private final File extDir = app.getExternalFilesDir(null);

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1; )
			out.write(b);
		in.close();
		return out.toByteArray();
	}

	private byte[] file(String name) throws Exception {
		return read(new FileInputStream(new File(extDir, name)));
	}

	private static long crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	/** Names ending in "/" are directories; every other name is followed by its text. */
	private static void zip(File file, String... entries) throws Exception {
		// Entries alternate between a name and its text, but a directory name takes no text.
		// ("d/", "d/a.txt", "x") makes one directory and one file.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i++) {
			out.putNextEntry(new ZipEntry(entries[i]));
			// The pre-increment moves past the text, so the next loop step reads a name.
			if (!entries[i].endsWith("/"))
				out.write(entries[++i].getBytes("UTF-8"));
		}
		out.close();
	}

	/**
	 * Waits for any alert dialog to appear, then returns its message.
	 */
	private static String errorShown() throws Exception {
		Game.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void liteLaunchUnpacksOnceThenStartsTheGame() throws Exception {
		ActivityController<MainActivity> controller = Game.create();
		// The first content child is the unpack progress view. Its second child shows the percent
		// text.
		ViewGroup progress = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		Game.play(controller);
		assertEquals("100%", ((TextView) progress.getChildAt(1)).getText().toString());
		byte[] pack = read(app.getAssets().open("game.pack"));
		byte[] xml = read(app.getAssets().open("game.xml"));
		assertArrayEquals(pack, file("game.pack"));
		assertArrayEquals(xml, file("game.xml"));
		// The lite_version flag holds the CRC32 values of game.pack and game.xml, separated by one
		// space, for example "123 456".
		assertEquals(crc(pack) + " " + crc(xml), new String(file("lite_version"), "UTF-8"));
		assertArrayEquals(read(app.getAssets().open("need_full_version.txt")), file("need_full_version.txt"));

		// The CRCs match the flag, so the second launch copies nothing.
		new FileOutputStream(new File(extDir, "game.pack")).close();
		Game.play();
		assertEquals(0, file("game.pack").length);
	}

	@Test
	public void startOpensAnalyticsAndTheSdkAndStopEndsThem() throws Exception {
		// Not bound here (that needs the push server): every started intent is a startService.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, "com.ralnevan.android.sdk.MainService"));
		ActivityController<MainActivity> controller = Game.create();
		Game.play(controller);
		Game.until(new Callable<Boolean>() {
			public Boolean call() {
				// Drains the started services until one has an explicit component and no
				// SERVICE_ACTION extra.
				for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
					if (intent.getComponent() != null && intent.getStringExtra("SERVICE_ACTION") == null)
						return true;
				return false;
			}
		});
		// Pausing and then stopping must end the analytics session and switch off notification
		// delivery and location updates.
		controller.pause().stop();
		String name = MainActivity.class.getName();
		assertEquals("session started for YOUR_FLURRY_API_KEY in " + name, ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		assertEquals("session ended in " + name, ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
		SharedPreferences preferences = app.getSharedPreferences("AppPreferences", 0);
		assertFalse(preferences.getBoolean("DELIVER_NOTIFICATIONS", true));
		assertFalse(preferences.getBoolean("DO_LOCATION_UPDATES", true));
	}

	@Test
	public void apkWithoutTheGameEntriesShowsTheError() throws Exception {
		File other = new File(extDir, "other.apk");
		zip(other, "assets/other.txt", "x");
		// The launcher reads the apk named by this resource dir. Pointing it at a zip without the
		// game entries makes unpacking fail.
		Object apk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
		String resDir = ReflectionHelpers.getField(apk, "mResDir");
		ReflectionHelpers.setField(apk, "mResDir", other.getPath());
		try {
			Game.create();
		} finally {
			// Restored in finally, so later tests read the real apk even if create throws.
			ReflectionHelpers.setField(apk, "mResDir", resDir);
		}
		assertEquals("Error while unpacking resources.", errorShown());
		// A failed unpack leaves no partial game.pack behind.
		assertFalse(new File(extDir, "game.pack").exists());
	}

	@Test
	public void fullVersionResourcesAreExtractedAndDeletedBeforeTheGame() throws Exception {
		// Nested directories are created inside the external dir, and the archive is deleted
		// before the game starts.
		zip(new File(extDir, "resources.zip"), "data/", "data/level.txt", "one", "full_version.txt", "two");
		Game.play();
		assertEquals("one", new String(file("data/level.txt"), "UTF-8"));
		assertEquals("two", new String(file("full_version.txt"), "UTF-8"));
		assertFalse(new File(extDir, "resources.zip").exists());
	}

	@Test
	public void corruptArchiveIsDeletedAndTheGameStarts() throws Exception {
		// An archive that is not a zip is removed, not retried, and the game still starts.
		FileOutputStream out = new FileOutputStream(new File(extDir, "resources.zip"));
		out.write("not a zip".getBytes("UTF-8"));
		out.close();
		Game.play();
		assertFalse(new File(extDir, "resources.zip").exists());
	}

	@Test
	public void zipPathCheck() throws Exception {
		// An entry resolving inside the dir is taken; one in a sibling whose name starts with the
		// dir's name is not.
		String sibling = "../" + extDir.getName() + "2/evil.txt";
		// a/../b.txt resolves to b.txt inside the dir and is written. The sibling entry then
		// raises the error.
		zip(new File(extDir, "resources.zip"), "a/", "a/../b.txt", "inside", sibling, "outside");
		Game.create();
		assertEquals("Error while unpacking resources.", errorShown());
		assertEquals("inside", new String(file("b.txt"), "UTF-8"));
		assertFalse(new File(extDir, sibling).exists());
	}
}
