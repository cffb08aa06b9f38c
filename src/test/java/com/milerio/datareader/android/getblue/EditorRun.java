package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.milerio.datareader.android.widget.FormEditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user's way from Main to an editor and back: control, chooser, editor, Save, Start. */
final class EditorRun {

	private EditorRun() {
	}

	/** The launcher screen, bound to the service. */
	static Main main() throws Exception {
		return launch().get();
	}

	static ActivityController<Main> launch() throws Exception {
		AppRun.service(null);
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Taps the input or output control and picks the entry with this label in the chooser. */
	static void choose(Main main, boolean input, String label) {
		main.findViewById(input ? R.id.data_io_control_input : R.id.data_io_control_output)
				.findViewById(R.id.data_io_control_configure_button).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = chooser.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (label.equals(items.getItem(i).toString())) {
				shadowOf(chooser).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError(label + " is not offered");
	}

	/** The editor Main started for the chosen entry. */
	static <T extends Activity> Editor<T> editor(Main main, Class<T> editorClass) {
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(editorClass.getName(), started.intent.getComponent().getClassName());
		Editor<T> editor = new Editor<T>();
		editor.main = main;
		editor.started = started;
		editor.controller = Robolectric.buildActivity(editorClass, started.intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	static class Editor<T extends Activity> {
		Main main;
		ShadowActivity.IntentForResult started;
		ActivityController<T> controller;

		T get() {
			return controller.get();
		}

		Editor<T> set(int id, String text) {
			((FormEditText) get().findViewById(id)).setText(text);
			return this;
		}

		String text(int id) {
			return ((FormEditText) get().findViewById(id)).getText().toString();
		}

		/** The text field inside a form field. */
		EditText field(int id) {
			ViewGroup form = (ViewGroup) get().findViewById(id);
			for (int i = 0; i < form.getChildCount(); i++)
				if (form.getChildAt(i) instanceof EditText)
					return (EditText) form.getChildAt(i);
			throw new AssertionError("no text field");
		}

		/** Taps Save; the editor closes and hands its result to Main. */
		void save() {
			get().findViewById(R.id.datasource_edit_buttons_btn_ok).performClick();
			assertTrue("the editor refused: " + alert(), get().isFinishing());
			shadowOf(main).receiveResult(started.intent, shadowOf(get()).getResultCode(), shadowOf(get()).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
		}

		/** Taps Save on a mistake: the editor stays open and tells why. */
		String refused() {
			ShadowAlertDialog.reset();
			get().findViewById(R.id.datasource_edit_buttons_btn_ok).performClick();
			assertFalse(get().isFinishing());
			return alert();
		}
	}

	/** The message of the alert on screen, if any. */
	static String alert() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = dlg == null || !dlg.isShowing() ? null : shadowOf(dlg).getMessage();
		return message == null ? null : message.toString();
	}

	/** Taps the start slider. */
	static void start(Main main) {
		main.findViewById(R.id.main_command_start).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
