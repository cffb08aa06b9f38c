/*
 * Sends text to a connected TCP peer through SendDataEdit in each of its three modes, then checks
 * that bad hexadecimal input is refused and what history the editor keeps. openEditor clicks
 * Main's send button and builds the editor from the intent Main started. It keeps that intent, so
 * send can return the editor's result to Main, which then writes to the peer. The peer's received
 * text accumulates, so each expected string includes everything sent before it.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.milerio.datareader.android.getblue.AppRun.Peer;
import com.milerio.datareader.android.service.DataReaderService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Send data to the input from Main: plain, hexadecimal and escaped text, and the history. */
@RunWith(RobolectricTestRunner.class)
public class SendDataTest {

	private final ServiceController<DataReaderService> service = AppRun.service(null);
	private final Peer in;
	/**
	 * The intent of the editor opened last; send returns it with the result, so Main sees the
	 * result as the answer to its own request.
	 */
	private Intent editorIntent;

	public SendDataTest() throws Exception {
		in = new Peer();
	}

	@After
	public void stop() throws Exception {
		service.destroy();
		in.close();
	}

	private SendDataEdit openEditor(Main main) {
		main.findViewById(R.id.data_io_control_input).findViewById(R.id.data_io_control_send_data_button).performClick();
		editorIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SendDataEdit.class, editorIntent).setup().get();
	}

	/**
	 * Mode 0 is plain text, 1 hexadecimal and 2 escaped text, as the sends in the test show.
	 */
	private static void type(SendDataEdit editor, int mode, String text) {
		((Spinner) editor.findViewById(R.id.send_data_edit_mode)).setSelection(mode);
		((EditText) editor.findViewById(R.id.send_data_edit_editor)).setText(text);
		editor.findViewById(R.id.send_data_edit_send).performClick();
	}

	private void send(Main main, int mode, String text, final String expected) throws Exception {
		SendDataEdit editor = openEditor(main);
		type(editor, mode, text);
		// The editor finishes only when the text converts. Its result code and result intent are
		// then passed to Main by hand with receiveResult.
		assertTrue(editor.isFinishing());
		shadowOf(main).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		AppRun.until(expected, () -> in.received().equals(expected));
	}

	@Test
	public void plainHexEscapeAndHistory() throws Exception {
		AppRun.storeTcp(in, true);
		ActivityController<Main> controller = AppRun.main(null);
		final Main main = controller.get();
		main.findViewById(R.id.main_command_start).performClick();
		in.accept();
		// Sending starts only after the connection message is logged, so no text is written before
		// the peer is connected.
		AppRun.until("connected", () -> AppRun.logs(main).contains(main.getString(R.string.main_msg_connection_ok)));

		send(main, 0, "hi ", "hi ");
		// "41 42" arrives as AB, and "x\\ty" arrives as x, a tab and y, so after three sends the
		// peer holds "hi ABx\ty".
		send(main, 1, "41 42", "hi AB");
		send(main, 2, "x\\ty", "hi ABx\ty");

		// a hexadecimal text that doesn't convert: alert, nothing sent
		SendDataEdit editor = openEditor(main);
		// "4G" is not a hexadecimal byte. The editor stays open, shows an alert whose message
		// takes 3 as its argument, and sends nothing.
		type(editor, 1, "41 4G");
		assertFalse(editor.isFinishing());
		assertEquals(main.getString(R.string.send_data_edit_msg_invalid_text, 3),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// the editor opens with the last entry, the history holds the three, newest first
		editor = openEditor(main);
		EditText text = (EditText) editor.findViewById(R.id.send_data_edit_editor);
		Spinner mode = (Spinner) editor.findViewById(R.id.send_data_edit_mode);
		assertEquals("x\\ty", text.getText().toString());
		assertEquals(2, mode.getSelectedItemPosition());
		editor.findViewById(R.id.send_data_edit_btn_history).performClick();
		ListView history = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.data_history_list);
		assertEquals(3, history.getAdapter().getCount());
		// Position 1 of the newest-first history is the hexadecimal entry; picking it restores the
		// entry's mode along with its text.
		history.performItemClick(null, 1, 1);
		assertEquals("41 42", text.getText().toString());
		assertEquals(1, mode.getSelectedItemPosition());
		// The refused text was not stored, so the saved history still holds exactly three entries.
		assertEquals(3, new Configuration(RuntimeEnvironment.getApplication()).getDataHistory().size());
		controller.destroy();
	}
}
