/*
 * Drives ExtendedKeyboard through KeyboardRun against a DataReaderService that is built by hand
 * and handed out as the binder for its component. One test registers a TCP client input that reads
 * from a local server socket, and checks that packets reach the edited field only after a keyboard
 * output is saved. The other long-presses the mode change key and checks which activity each
 * option starts. The service field is shared between startService and the @After method.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.inputmethodservice.Keyboard;
import android.text.InputType;
import android.view.View;

import com.milerio.android.barcodekbd.KeyboardRun;
import com.milerio.android.barcodekbd.activity.DataModifierListEditor;
import com.milerio.datareader.android.service.DataReaderConfigurationTO;
import com.milerio.datareader.android.service.DataReaderService;
import com.milerio.datareader.android.service.DataReaderServiceBinding;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.android.to.KeyboardTO;
import com.milerio.datareader.android.to.TCPClientTO;

/** The data reader's keyboard output: ExtendedKeyboard types the packets the service reads into the focused field. */
@RunWith(RobolectricTestRunner.class)
public class ExtendedKeyboardTest {

	/**
	 * Set only by startService; stays null in a test that never calls it, which is why stop checks
	 * it.
	 */
	private ServiceController<DataReaderService> service;

	@After
	public void stop() {
		// Runs after every test, so KeyboardRun's shared state does not carry over to the next
		// one.
		KeyboardRun.reset();
		if (service != null) {
			service.destroy();
		}
	}

	/** Robolectric runs no service on bindService: the manifest's DataReaderService is created here. */
	private void startService() {
		// Both tests call this before they build the keyboard or a binding, so every bindService
		// call for DataReaderService receives this instance's binder.
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(DataReaderService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataReaderService.class),
				service.get().onBind(null));
	}

	/**
	 * Polls done, idling KeyboardRun on each pass and sleeping 10 ms between passes, and fails
	 * after about 5 seconds with "no " plus what; for example, a stuck third packet fails as "no
	 * packet 2".
	 */
	private static void until(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
			KeyboardRun.idle();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what);
			}
		}
	}

	@Test
	public void packetsReadByTheServiceAreTypedDemoTextReplacesSome() throws Exception {
		startService();
		KeyboardRun run = new KeyboardRun(ExtendedKeyboard.class);
		run.field.setId(View.generateViewId());
		run.edit(InputType.TYPE_CLASS_TEXT, 0, "com.example");

		// an input as Main opens it: a TCP client to a scanner on this machine, one packet per line
		try (ServerSocket scanner = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// accept waits at most 5 seconds for the service's client to connect; after that it
			// throws SocketTimeoutException and the test fails.
			scanner.setSoTimeout(5000);
			Application app = RuntimeEnvironment.getApplication();
			DataReaderServiceBinding control = new DataReaderServiceBinding(app,
					new android.content.Intent(app, DataReaderService.class), null, null);
			KeyboardRun.idle();
			DataReaderConfigurationTO config = new DataReaderConfigurationTO();
			new Configuration(app).updateDataReaderConfigurationTO(config, false);
			// The port is the one ServerSocket(0) picked, so the registered TCP client connects to
			// the scanner socket above.
			DatasourceTO input = control.register(new TCPClientTO().setName("scanner").setHostname("127.0.0.1")
					.setPort(scanner.getLocalPort()), config);
			assertTrue(control.open(input));
			try (Socket socket = scanner.accept()) {
				OutputStream out = socket.getOutputStream();
				// nothing is typed until the user picks the keyboard as the output
				out.write("x\r\n".getBytes("US-ASCII"));
				out.flush();
				// A second's wait with the field still empty shows that "x" was not typed while no
				// keyboard output was saved.
				Thread.sleep(1000);
				KeyboardRun.idle();
				assertEquals("", run.text());
				new Configuration(app).saveDatasourceTO(DatasourceList.TYPE_KEYBOARD, false, new KeyboardTO(app));
				String demo = app.getString(R.string.forwarding_demo_text);
				// unlicensed: 1 of 8 to 15 packets is replaced by the demo text
				StringBuilder expected = new StringBuilder();
				int demos = 0;
				// 16 packets: with one demo text in every 8 to 15, a rate of 1 in 8 gives 2 demo
				// texts and a rate of 1 in 15 gives 1, hence the bounds 1 and 2 below.
				for (int j = 0; j < 16; j++) {
					// Only the text added after this packet is compared, so earlier packets and
					// demo texts do not affect the check.
					String before = run.text();
					out.write(("p" + j + "\r\n").getBytes("US-ASCII"));
					out.flush();
					until("packet " + j, () -> run.text().length() > before.length());
					String typed = run.text().substring(before.length());
					if (typed.equals(demo)) {
						demos++;
					} else {
						// startsWith allows for anything typed after "p" plus j, such as a line
						// end.
						assertTrue(typed, typed.startsWith("p" + j));
					}
				}
				assertTrue("demo texts " + demos, demos >= 1 && demos <= 2);
			}
			control.close(false);
		}
	}

	@Test
	public void optionsOpenTheKeyboardSettingsRulesAndPicker() throws Exception {
		startService();
		KeyboardRun run = new KeyboardRun(ExtendedKeyboard.class).edit(InputType.TYPE_CLASS_TEXT, 0, "com.example");
		// the data reader's keyboard has no scan key: a comma in its place
		assertEquals(",", String.valueOf(run.key(-103).label));
		String[] names = { ExtendedKeyboardPreferences.class.getName(), DataModifierListEditor.class.getName() };
		// The menu is opened anew on each pass: item 0 must start ExtendedKeyboardPreferences and
		// item 1 DataModifierListEditor, and the third item is never picked.
		for (int which = 0; which < names.length; which++) {
			run.longPress(Keyboard.KEYCODE_MODE_CHANGE);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(3, dialog.getListView().getAdapter().getCount());
			shadowOf(dialog).clickOnItem(which);
			KeyboardRun.idle();
			// The started activity is read from the application's shadow.
			assertEquals(names[which], shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}
		// A freshly built preferences screen must not contain the KEYBOARD_SETTINGS_LINK
		// preference.
		ExtendedKeyboardPreferences settings = Robolectric.buildActivity(ExtendedKeyboardPreferences.class).setup().get();
		assertTrue(settings.getPreferenceScreen().findPreference("KEYBOARD_SETTINGS_LINK") == null);
	}
}
