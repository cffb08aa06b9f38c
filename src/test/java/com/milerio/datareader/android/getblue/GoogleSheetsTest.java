/*
 * Runs the spreadsheet output end to end against SheetsStandIn, a local HTTPS server started
 * before each test, with two accounts added to the shadow AccountManager. The first test saves a
 * TCP input in Configuration, then starts the service and Main. It configures the output through
 * the chooser and GoogleSpreadsheetEdit, sends two codes over TCP, and reads the rows back from
 * the server. The second test removes the accounts before Save and checks that the editor reports
 * the refusal and that no forwarding is stored.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.milerio.datareader.android.service.DataReaderService;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.android.to.TCPClientTO;
import com.milerio.datareader.android.widget.FormEditText;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.sheets.SheetsStandIn;

/**
 * The Google spreadsheet output from the app's start, against the local stand-in of the Sheets and Drive servers
 * (the pom's argLine maps the Google host names to it and trusts its certificate).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSheetsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SheetsStandIn sheets;

	@Before
	public void start() throws Exception {
		sheets = new SheetsStandIn(new InetSocketAddress("127.0.0.1", 443), new File(System.getProperty("javax.net.ssl.trustStore")), 60000);
		// Two accounts in order: the editor preselects the first, as the second test asserts, and
		// the first test picks the second one through the account chooser.
		shadowOf(AccountManager.get(app)).addAccount(new Account("first@example.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
	}

	@After
	public void stop() {
		sheets.stop();
	}

	private static void type(Activity activity, int id, String text) {
		((FormEditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void tcpPacketsBecomeTimedRowsOfANewSpreadsheet() throws Exception {
		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Configuration configuration = new Configuration(app);
			configuration.setPacketMode(0, 0, "", false);
			// Saved as the input before the service starts, so Main comes up with it already
			// configured; the port is the one ServerSocket(0) picked.
			configuration.saveDatasourceTO("TCP", true, new TCPClientTO().setName("in").setHostname("127.0.0.1").setPort(tcp.getLocalPort()));
			final DataReaderService service = AppRun.service(null).get();
			final Main main = Robolectric.buildActivity(Main.class).setup().get();
			// A non-null pager adapter is the test's sign that Main is connected to the service.
			AppRun.until("the service connection", () -> main.getDataLogPagerAdapter() != null);

			// the output: chooser, then the editor
			main.findViewById(R.id.data_io_control_output).findViewById(R.id.data_io_control_configure_button).performClick();
			ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			// The key's index in getArrayKey(false) is used as the list position, which works only
			// while the chooser lists the output types in that order.
			shadowOf(choices).performItemClick(Arrays.asList(DatasourceList.getInstance(main).getArrayKey(false)).indexOf("GDATA_SPREADSHEET"));
			Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
			final GoogleSpreadsheetEdit edit = Robolectric.buildActivity(GoogleSpreadsheetEdit.class, intent).setup().get();
			// the account through the chooser
			edit.findViewById(R.id.edit_account_button).performClick();
			Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
			// Plays the account picker's answer: RESULT_OK with the chosen name under
			// KEY_ACCOUNT_NAME.
			shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
			type(edit, R.id.gdataspreadsheet_edit_spreadsheet, "Scans");
			type(edit, R.id.gdataspreadsheet_edit_worksheet, "Today");
			type(edit, R.id.gdataspreadsheet_edit_column_time, "Time");
			type(edit, R.id.gdataspreadsheet_edit_column_data, "Scan Data");
			edit.findViewById(R.id.datasource_edit_buttons_btn_ok).performClick();
			// Save obtains a token before it finishes, so the test polls for that; the result is
			// then handed to Main by hand.
			AppRun.until("the token", edit::isFinishing);
			shadowOf(main).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

			// start: a fresh token, then both sides open and the missing spreadsheet is created with its header row
			main.findViewById(R.id.main_command_start).performClick();
			// A 10 ms timeout keeps each polling pass short; a timeout only means that the input
			// has not connected yet.
			tcp.setSoTimeout(10);
			// A one-element array lets the lambda store the accepted socket.
			final Socket[] peer = new Socket[1];
			AppRun.until("the input's connection", () -> {
				try {
					peer[0] = tcp.accept();
				} catch (SocketTimeoutException e) {
					// not yet
				}
				return peer[0] != null;
			});
			AppRun.until("the output's connection", () -> {
				// Returns at the first forwarding entry found, true only when its connectionStatus
				// is 1.
				for (DatasourceTO to : service.get())
					if (to.isForwarding())
						return service.connectionStatus(to.getId()) == 1;
				return false;
			});
			String[] codes = { "4006381333931", "9780201379624" };
			for (int i = 0; i < codes.length; i++) {
				// Row 0 is the header, so after code i the sheet holds i + 2 rows; for example, 2
				// rows after the first code.
				final int count = i + 2;
				peer[0].getOutputStream().write(codes[i].getBytes());
				AppRun.until("row " + (i + 1), () -> sheets.rows("Scans", "Today").size() == count);
			}
			List<List<String>> rows = sheets.rows("Scans", "Today");
			assertEquals(Arrays.asList("Today"), sheets.worksheetTitles("Scans"));
			assertEquals(Arrays.asList("Time", "Scan Data"), rows.get(0));
			for (int i = 0; i < codes.length; i++) {
				assertEquals(codes[i], rows.get(i + 1).get(1));
				// The time column must hold a date-time with a T separator and milliseconds.
				assertTrue(rows.get(i + 1).get(0), rows.get(i + 1).get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
			}
			// A second tap on start stops forwarding before the peer's socket is closed.
			main.findViewById(R.id.main_command_start).performClick();
			peer[0].close();
		}
	}

	@Test
	public void refusedTokenIsReportedByTheEditor() throws Exception {
		// The editor is started directly with the output and type extras, without going through
		// Main.
		Intent intent = new Intent(app, GoogleSpreadsheetEdit.class).putExtra(DatasourceEdit.EXTRA_INPUT, false)
				.putExtra(DatasourceEdit.EXTRA_TYPE, "GDATA_SPREADSHEET");
		final GoogleSpreadsheetEdit edit = Robolectric.buildActivity(GoogleSpreadsheetEdit.class, intent).setup().get();
		// With no account picked, the editor takes the first account that was added.
		assertEquals("first@example.com", edit.AccountName());
		type(edit, R.id.gdataspreadsheet_edit_spreadsheet, "Scans");
		type(edit, R.id.gdataspreadsheet_edit_worksheet, "Today");
		// the account left the device: the sign-in refuses a token for it
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		edit.findViewById(R.id.datasource_edit_buttons_btn_ok).performClick();
		// A ProgressDialog is an AlertDialog too, so it is skipped; the test waits for a showing
		// alert that is not a progress dialog.
		AppRun.until("the refusal", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		});
		CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		// The refusal message must name the preselected account.
		assertTrue(String.valueOf(message), message.toString().contains("first@example.com"));
		assertFalse(edit.isFinishing());
		// After the refusal, Configuration holds no forwarding output.
		assertNull(new Configuration(app).getForwardingTO());
	}
}
