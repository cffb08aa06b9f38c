/*
 * Exports the settings from the settings screen to the XML preference file, changes them, then
 * imports the file and checks that the old values return. The import is driven two ways: as the
 * result of the settings screen's file pick, and at application start from a file in Download.
 * Every test first resets the PreferencesAdmin singleton and reloads the preferences of the
 * Robolectric application, so each start sees the current files. A Configuration built on that
 * application holds the packet settings, and CommonConfiguration holds the password checked after
 * each import.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.milerio.android.CommonConfiguration;
import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.android.preference.PreferencesFilterCommon;
import com.milerio.datareader.android.getblue.Preferences;
import com.milerio.android.util.FileUtil;
import com.milerio.datareader.android.getblue.Configuration;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings exported to the XML preference file and imported back: from the settings screen and from Download at start. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesExportImportTest {

	/**
	 * The Robolectric application of the current test; start() binds the admin to it.
	 */
	private TApplication app;

	/** The admin is a process-wide singleton: bind it to this test's application, as its start does. */
	@Before
	public void start() throws Exception {
		// Clearing s_instance through reflection makes the next loadPreferences create a fresh
		// admin. Calling start() again therefore acts like a new application start.
		Field instance = PreferencesAdmin.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = (TApplication) RuntimeEnvironment.getApplication();
		app.loadPreferences();
	}

	private File exportFromSettings(Configuration conf) {
		// Timeout 1500, packet size 17, and the separator as the escaped text "\r\n";
		// assertImported expects that text back as a real carriage return and line feed.
		conf.setPacketMode(1500, 17, "\\r\\n", true);
		CommonConfiguration.getInstance(app).setPasswordDecoded("pw");
		CommonPreferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		prefs.onPreferenceClick(prefs.findPreference(PreferencesFilterCommon.PREF_COMMON_PREFERENCES_EXPORT));
		File file = new File(PreferencesAdmin.getInstance().getFileExport());
		// The export toast names the exact path of the written file.
		assertEquals(app.getString(R.string.commons_preferences_export_preferences_message, file.getPath()),
				ShadowToast.getTextOfLatestToast());
		assertTrue(file.isFile());
		// Overwrites every exported value and the password after the export. A later import can
		// pass assertImported only if it restores them from the file.
		conf.setPacketMode(10, 99, ";", false);
		CommonConfiguration.getInstance(app).clearPassword();
		return file;
	}

	private static void assertImported(Configuration conf) {
		assertEquals(17, conf.getDataPacketSize());
		assertEquals(1500, conf.getDataTimeout());
		assertEquals("\r\n", conf.getDataSeparator());
		assertTrue(conf.includeSeparator());
		assertEquals("pw", CommonConfiguration.getInstance(conf.getContext()).getPasswordDecoded());
	}

	private CommonPreferences importFromSettings(File file) {
		CommonPreferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// Feeds the picked file straight to onActivityResult with request code 111, as if the file
		// chooser had returned it.
		prefs.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return prefs;
	}

	@Test
	public void exportThenImportFromTheSettings() {
		Configuration conf = new Configuration(app);
		File file = exportFromSettings(conf);
		importFromSettings(file);
		assertEquals(app.getString(R.string.commons_preferences_import_preferences_message, file.getPath()),
				ShadowToast.getTextOfLatestToast());
		assertImported(conf);
	}

	@Test
	public void fileInDownloadIsImportedAtStartOnce() throws Exception {
		Configuration conf = new Configuration(app);
		File exported = exportFromSettings(conf);
		// A copy of the export is placed in Download under the preference file name, where the
		// next start looks for it.
		File download = FileUtil.getDownloadFile(app.getString(R.string.commons_preference_file_name));
		FileUtil.createPath(download.getPath(), false);
		FileUtil.copyFile(exported, download);

		// At start the file is imported, renamed with the suffix ".imported", and reported by a
		// toast naming the Download path.
		start();
		assertImported(conf);
		assertFalse(download.exists());
		assertTrue(new File(download.getPath() + ".imported").isFile());
		assertEquals(app.getString(R.string.commons_preferences_import_preferences_message, download.getPath()),
				ShadowToast.getTextOfLatestToast());

		// After the rename a second start finds no file, so the changed packet size of 99 must
		// survive.
		conf.setPacketMode(10, 99, ";", false);
		start();
		assertEquals(99, conf.getDataPacketSize());
	}

	@Test
	public void missingOrBrokenFileLeavesTheSettings() throws Exception {
		Configuration conf = new Configuration(app);
		conf.setPacketMode(10, 99, ";", false);
		File missing = new File(app.getFilesDir(), "none.xml");
		importFromSettings(missing);
		// The error toast is only compared as a prefix, formatted with an empty reason, because
		// the reason differs by failure.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(
				app.getString(R.string.commons_preferences_import_preferences_error, missing.getPath(), "")));

		File broken = new File(app.getFilesDir(), "broken.xml");
		FileWriter out = new FileWriter(broken);
		// An unclosed XML fragment, so parsing fails partway through the file.
		out.write("<preference_file version=\"1.0\"><milerio_preferences");
		out.close();
		importFromSettings(broken);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(
				app.getString(R.string.commons_preferences_import_preferences_error, broken.getPath(), "")));
		// Neither failed import may change the packet size of 99 or set a password.
		assertEquals(99, conf.getDataPacketSize());
		assertNull(CommonConfiguration.getInstance(app).getPasswordDecoded());
	}
}
