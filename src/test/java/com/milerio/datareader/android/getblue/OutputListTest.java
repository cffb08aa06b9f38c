/*
 * Drives Main's context menus for the Output and Logs lists, and the log's full-screen toggle,
 * under Robolectric against a running DataReaderService and a local TCP peer. Each test stores a
 * TCP input aimed at the peer with AppRun.storeTcp, builds Main, presses Start and feeds rows
 * through the peer. Menu entries are then picked through choose, which builds the menu the way
 * Main would and selects an entry by its title. JUnit makes a new instance for each test, so each
 * test gets its own service and peer, and stop releases both afterwards.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.milerio.datareader.android.getblue.AppRun.Peer;
import com.milerio.datareader.android.service.DataReaderService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The output list's and the log's menus, and the log in full screen. */
@RunWith(RobolectricTestRunner.class)
public class OutputListTest {

	/**
	 * Holds the file the save entry writes; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Built along with the test instance, so it exists before any test step runs; stop destroys
	 * it.
	 */
	private final ServiceController<DataReaderService> service = AppRun.service(null);
	private final Peer in;

	public OutputListTest() throws Exception {
		in = new Peer();
	}

	@After
	public void stop() throws Exception {
		service.destroy();
		in.close();
	}

	/** Picks an entry of the context menu Main builds for the list. */
	private static void choose(Main main, ListView list, int titleResId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		main.onCreateContextMenu(menu, list, null);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(main.getString(titleResId))) {
				main.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu entry " + main.getString(titleResId));
	}

	/**
	 * Searches the view tree depth-first and returns the first EditText it meets, or null if there
	 * is none; this reaches the save dialog's path field without knowing its id.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText res = findEditText(((ViewGroup) view).getChildAt(i));
			if (res != null)
				return res;
		}
		return null;
	}

	@Test
	public void outputAndLogMenus() throws Exception {
		AppRun.storeTcp(in, true);
		ActivityController<Main> controller = AppRun.main(null);
		final Main main = controller.get();
		main.findViewById(R.id.main_command_start).performClick();
		// Waits for the service's connection to the peer; the write below only has a reader once
		// it is accepted.
		in.accept();
		in.write("alpha\nbeta\n");
		// Rows arrive on another thread, so the test polls for them instead of asserting at once.
		AppRun.until("two rows", () -> AppRun.output(main).size() == 2);
		// Pager page 1 is the Output list and page 0 the Logs list, the same order as the tab
		// titles asserted in StartStopTest.
		ListView output = ((LogFragment) main.getDataLogPagerAdapter().getItem(1)).getListView();
		ListView logs = ((LogFragment) main.getDataLogPagerAdapter().getItem(0)).getListView();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);

		// a tap on the older row, then copy line
		output.performItemClick(null, 1, 1);
		// Position 1 holds alpha because the list shows the newest row first, while copy all joins
		// the rows oldest first, giving "alpha\nbeta".
		choose(main, output, R.string.main_menu_list_data_copy_line);
		assertEquals("alpha", clipboard.getText().toString());
		choose(main, output, R.string.main_menu_list_data_copy_all);
		assertEquals("alpha\nbeta", clipboard.getText().toString());

		// The mail entry starts a chooser wrapping an intent whose extra text is the same
		// oldest-first join.
		choose(main, output, R.string.main_menu_list_data_mail);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("alpha\nbeta", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// The "saved" directory doesn't exist yet, so the save must create the parent folder
		// before it writes the file.
		File file = new File(folder.getRoot(), "saved/data.txt");
		choose(main, output, R.string.main_menu_list_data_save);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		findEditText(save.getWindow().getDecorView()).setText(file.getPath());
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper, so the file is complete before it is read back.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(2, lines.size());
		// Each saved line is a timestamp shaped like yyyy/MM/dd HH:mm:ss.SSS, then a tab, then the
		// row text. The first line is matched in full, and the assertion message shows that line
		// if it fails.
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\talpha"));
		assertTrue(lines.get(1).endsWith("\tbeta"));
		assertEquals(main.getString(R.string.main_msg_data_saved, file.getAbsolutePath()), ShadowToast.getTextOfLatestToast());

		// Clearing the output leaves the logs alone, which the size check confirms before the logs
		// are cleared through their own menu.
		choose(main, output, R.string.main_menu_list_data_clear);
		assertEquals(Collections.emptyList(), AppRun.output(main));
		assertTrue(AppRun.logs(main).size() > 0);
		choose(main, logs, R.string.main_menu_list_logs_clear);
		assertEquals(Collections.emptyList(), AppRun.logs(main));
		controller.destroy();
	}

	@Test
	public void logFullScreen() throws Exception {
		AppRun.storeTcp(in, true);
		ActivityController<Main> controller = AppRun.main(null);
		final Main main = controller.get();
		// Gives the window focus and runs the looper, so the layout has real heights before they
		// are compared.
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		final View parent = main.findViewById(R.id.parent_view);
		final View log = main.findViewById(R.id.main_view_log);
		final View io = main.findViewById(R.id.main_view_io);
		// At start the log fills the parent minus the I/O panel.
		assertEquals(parent.getHeight() - io.getHeight(), log.getHeight());

		shadowOf(main).clickMenuItem(R.id.main_menu_toggle_log_fullscreen);
		// Advances the main looper's clock by one second, so delayed work posted by the toggle
		// runs before the heights are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(parent.getHeight(), log.getHeight());

		shadowOf(main).clickMenuItem(R.id.main_menu_toggle_log_fullscreen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(parent.getHeight() - io.getHeight(), log.getHeight());
		controller.destroy();
	}
}
