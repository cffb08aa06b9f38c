/*
 * Sends BOOT_COMPLETED with each start-on-boot setting and checks the alarm that follows. NONE
 * schedules nothing. For the other settings, starting the alarm's saved intent creates the service
 * with the stored TCP source. boot stores the source and the setting, broadcasts, runs the main
 * looper and returns the next scheduled alarm. startedByAlarm builds the service from that intent
 * and runs one start command. The service field is set only when an alarm starts a service, so
 * stop destroys it only then.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.milerio.datareader.android.getblue.AppRun.Peer;
import com.milerio.datareader.android.getblue.preference.PreferencesFilterGetBlue;
import com.milerio.datareader.android.service.DataReaderService;
import com.milerio.datareader.android.service.DatasourceTO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Start on boot: ServiceManager gets BOOT_COMPLETED, an alarm starts the service with the stored sources. */
@RunWith(RobolectricTestRunner.class)
public class StartOnBootTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Peer in;
	private ServiceController<DataReaderService> service;

	public StartOnBootTest() throws Exception {
		in = new Peer();
	}

	@After
	public void stop() throws Exception {
		if (service != null)
			service.destroy();
		in.close();
	}

	/** Boots with the setting and returns the alarm ServiceManager scheduled, if any. */
	private ShadowAlarmManager.ScheduledAlarm boot(String startup) {
		AppRun.storeTcp(in, true);
		// commit writes at once, so the boot receiver reads the new setting.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PreferencesFilterGetBlue.PREF_STARTUP_ON_BOOT, startup).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	private DataReaderService startedByAlarm(ShadowAlarmManager.ScheduledAlarm alarm) {
		// The alarm is never fired. The test requires it to be set more than five seconds ahead,
		// then uses its intent directly.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 5000);
		service = AppRun.service(shadowOf(alarm.operation).getSavedIntent());
		// Delivers one start command with no flags and start id 1, as the system would when the
		// alarm fires.
		service.startCommand(0, 1);
		return service.get();
	}

	@Test
	public void startedOpensTheStoredInput() throws Exception {
		final DataReaderService started = startedByAlarm(boot("SERVICE_STARTED"));
		in.accept();
		final DatasourceTO[] tos = started.get();
		assertEquals(1, tos.length);
		assertEquals("scanner", tos[0].getName());
		// SERVICE_STARTED opens the stored input, so its status reaches 1 once the peer accepts.
		AppRun.until("connected", () -> started.connectionStatus(tos[0].getId()) == 1);
	}

	@Test
	public void serviceOnlyRegistersWithoutOpening() throws Exception {
		DataReaderService started = startedByAlarm(boot("SERVICE_ONLY"));
		DatasourceTO[] tos = started.get();
		assertEquals(1, tos.length);
		// SERVICE_ONLY registers the source without opening it; its status stays -1 and the peer
		// never accepts.
		assertEquals(-1, started.connectionStatus(tos[0].getId()));
	}

	@Test
	public void noneSchedulesNothing() throws Exception {
		assertNull(boot("NONE"));
	}
}
