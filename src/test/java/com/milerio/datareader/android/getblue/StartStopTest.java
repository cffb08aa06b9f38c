/*
 * Runs Main from launch through Start, incoming data and Stop with TCP peers on the local machine.
 * It checks the log messages, the Output list, the byte counter and the input's status colour.
 * Each test gets a new service and two peers in start, and stop destroys all three, whether or not
 * the test used the output peer. Data reaches Main's lists from other threads, so every check on
 * that flow polls with AppRun.until.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.milerio.datareader.android.getblue.AppRun.Peer;
import com.milerio.datareader.android.service.DataReaderService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Main from the app's start: a stored TCP input (and output), Start, data, Stop. */
@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

	private ServiceController<DataReaderService> service;
	private Peer in, out;

	@Before
	public void start() throws Exception {
		service = AppRun.service(null);
		in = new Peer();
		out = new Peer();
	}

	@After
	public void stop() throws Exception {
		service.destroy();
		in.close();
		out.close();
	}

	/**
	 * Formats a string resource through the application context, so expected texts can be built
	 * without a Main.
	 */
	private static String string(int resId, Object... args) {
		return RuntimeEnvironment.getApplication().getString(resId, args);
	}

	@Test
	public void tcpInputToOutputList() throws Exception {
		AppRun.storeTcp(in, true);
		ActivityController<Main> controller = AppRun.main(null);
		final Main main = controller.get();
		// Before Start the input shows its type, the unset output a hint, the counter zero, and
		// the tab strip its two titles.
		assertEquals("TCP", AppRun.title(main, R.id.data_io_control_input));
		assertEquals(string(R.string.main_tap_to_select), AppRun.title(main, R.id.data_io_control_output));
		assertEquals(string(R.string.main_msg_bytes_received, "0"), AppRun.text(main, R.id.main_bytes_received));
		assertEquals("Logs\nOutput\n", AppRun.texts(main.findViewById(R.id.pager_sliding_tab_strip)));

		View slider = main.findViewById(R.id.main_command_start);
		// This view toggles: this click starts reading, and a later click on it stops.
		slider.performClick();
		in.accept();
		AppRun.until("connected", () -> AppRun.logs(main).contains(string(R.string.main_msg_connection_ok)));
		assertTrue(AppRun.logs(main).contains(string(R.string.main_msg_connecting, 1)));
		ColorDrawable status = (ColorDrawable) main.findViewById(R.id.data_io_control_input).findViewById(R.id.data_io_control_background).getBackground();
		assertEquals(main.getResources().getColor(R.color.status_connected_background), status.getColor());

		in.write("first line\r\nsecond line\r\n");
		AppRun.until("two rows", () -> AppRun.output(main).size() == 2);
		assertEquals(Arrays.asList("second line", "first line"), AppRun.output(main));
		// The counter reads 21, the length of the two rows' text (10 + 11) without their \r\n
		// endings.
		assertEquals(string(R.string.main_msg_bytes_received, "21"), AppRun.text(main, R.id.main_bytes_received));

		// both lists come back after a recreation
		controller.recreate();
		final Main again = controller.get();
		assertEquals(Arrays.asList("second line", "first line"), AppRun.output(again));
		assertTrue(AppRun.logs(again).contains(string(R.string.main_msg_connection_ok)));

		// stop: no output, so no confirmation
		again.findViewById(R.id.main_command_start).performClick();
		AppRun.until("disconnected", () -> AppRun.logs(again).contains(string(R.string.main_msg_disconnected)));
		// closedByClient shows that the socket was closed from the app's side, not just logged as
		// closed.
		AppRun.until("the peer's end of stream", () -> in.closedByClient());
		controller.destroy();
	}

	@Test
	public void forwardingAndConfirmedStop() throws Exception {
		AppRun.storeTcp(in, true);
		AppRun.storeTcp(out, false);
		ActivityController<Main> controller = AppRun.main(null);
		final Main main = controller.get();
		assertEquals("TCP", AppRun.title(main, R.id.data_io_control_output));

		main.findViewById(R.id.main_command_start).performClick();
		in.accept();
		out.accept();
		AppRun.until("connected", () -> AppRun.logs(main).contains(string(R.string.main_msg_forwarding_connection_ok))
				&& AppRun.logs(main).contains(string(R.string.main_msg_connection_ok)));
		in.write("12345\n");
		// The output peer receives the row without its newline.
		AppRun.until("forwarded data", () -> out.received().equals("12345"));

		// stopping a forwarding asks first
		main.findViewById(R.id.main_command_start).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.main_msg_confirm_service_stop), shadowOf(confirm).getMessage().toString());
		// While the question is unanswered nothing is disconnected; only the positive button stops
		// both connections.
		assertFalse(AppRun.logs(main).contains(string(R.string.main_msg_disconnected)));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.until("both disconnected", () -> AppRun.logs(main).contains(string(R.string.main_msg_disconnected))
				&& AppRun.logs(main).contains(string(R.string.main_msg_forwarding_disconnected)));
		controller.destroy();
	}

	@Test
	public void startAndStopByIntentAction() throws Exception {
		AppRun.storeTcp(in, true);
		// Main started with the start action connects without a click on Start.
		ActivityController<Main> first = AppRun.main(new Intent(string(R.string.application_service_intent_start)));
		in.accept();
		AppRun.until("connected", () -> AppRun.logs(first.get()).contains(string(R.string.main_msg_connection_ok)));
		// Destroying the first Main leaves the input running in the service, where the second Main
		// finds it.
		first.destroy();

		// a later start with the stop action finds the running input in the service and stops it
		ActivityController<Main> second = AppRun.main(new Intent(string(R.string.application_service_intent_stop)));
		AppRun.until("the peer's end of stream", () -> in.closedByClient());
		// The second Main logs the registration of the running source under the stored name
		// "scanner".
		assertTrue(AppRun.logs(second.get()).contains(string(R.string.main_msg_just_registered, "scanner")));
		second.destroy();
	}

	@Test
	public void unlicensedNag() throws Exception {
		AppRun.storeTcp(in, true);
		ActivityController<Main> controller = AppRun.main(null);
		final Main main = controller.get();
		main.findViewById(R.id.main_command_start).performClick();
		in.accept();
		// the nag comes after 7 to 15 rows
		for (int i = 1; i <= 16; i++) {
			in.write("code " + i + "\n");
			final int rows = i;
			AppRun.until("row " + i, () -> AppRun.output(main).size() == rows);
		}
		// After 16 rows the latest dialog must be the nag, and it must still be showing.
		AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.demo_jammer_demo), shadowOf(nag).getMessage().toString());
		assertTrue(nag.isShowing());
		controller.destroy();
	}
}
