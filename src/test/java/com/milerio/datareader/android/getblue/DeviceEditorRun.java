package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milerio.datareader.android.service.DataReaderService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The data reader app from its start, with one input chosen through Main's chooser and its editor. */
public class DeviceEditorRun {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<DataReaderService> service;
	final ActivityController<Main> controller;
	final Main main;

	/** Robolectric runs no service on bindService: the manifest's service is created here and its binder handed on. */
	DeviceEditorRun() {
		service = Robolectric.buildService(DataReaderService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataReaderService.class),
				service.get().onBind(null));
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	void stop() {
		controller.pause().stop().destroy();
		service.destroy();
	}

	/** Runs the main looper until the condition holds (5 s at most). */
	static void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The rows a list shows, each ended by '|'. */
	static String rows(ListAdapter adapter, ViewGroup parent) {
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			res.append(text(adapter.getView(i, null, parent))).append('|');
		return res.toString();
	}

	/** The texts a view shows, blank-separated. */
	static String text(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder res = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				res.append(' ').append(text(((ViewGroup) view).getChildAt(i)));
		return res.toString().replaceAll(" +", " ").trim();
	}

	/** Main's input chooser with the given entry picked: the editor it starts. */
	<T extends DatasourceEdit<?>> T openInputEditor(int labelId, Class<T> editorClass) {
		main.findViewById(R.id.data_io_control_input).findViewById(R.id.data_io_control_configure_button).performClick();
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (text(items.getAdapter().getView(i, null, items)).equals(app.getString(labelId)))
				shadowOf(items).performItemClick(i);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(editorClass, intent).setup().get();
	}

	/** OK on the editor; its result goes back to Main, which registers the input; then the start button. */
	void saveAndStart(DatasourceEdit<?> editor) {
		editor.findViewById(R.id.datasource_edit_buttons_btn_ok).performClick();
		assertTrue("editor closed", editor.isFinishing());
		shadowOf(main).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		main.findViewById(R.id.main_command_start).performClick();
	}

	/** Main's Output (tab 1) or Logs (tab 0) list. */
	String list(int tab) {
		return rows(((LogFragment) main.getDataLogPagerAdapter().getItem(tab)).getLogAdapter(), new ListView(main));
	}
}
