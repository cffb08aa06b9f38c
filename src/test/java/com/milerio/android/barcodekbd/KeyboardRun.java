package com.milerio.android.barcodekbd;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Test plumbing: a text field in an activity, the IME bound to it as the system binds an input method
 * (onCreate, onInitializeInterface, onCreateInputView, start of input), and touches on its keys.
 */
public class KeyboardRun {
	public final Activity activity;
	public final EditText field;
	public final CameraKeyboard ime;
	public KeyboardView view;
	/** The key codes of the key presses the IME sent. */
	public final java.util.List<Integer> keys = new java.util.ArrayList<Integer>();
	private EditorInfo info;
	private final ServiceController<? extends CameraKeyboard> controller;
	private static final java.util.List<KeyboardRun> RUNNING = new java.util.ArrayList<KeyboardRun>();

	public KeyboardRun(Class<? extends CameraKeyboard> imeClass) {
		activity = Robolectric.setupActivity(Activity.class);
		field = new EditText(activity);
		LinearLayout layout = new LinearLayout(activity);
		layout.addView(field);
		activity.setContentView(layout);
		field.requestFocus();
		controller = Robolectric.buildService(imeClass).create();
		ime = controller.get();
		RUNNING.add(this);
		ime.onInitializeInterface();
		view = (KeyboardView) ime.onCreateInputView();
		ime.setInputView(view);
		try {
			// what the view does when its window attaches (the IME window is not shown here)
			Method gestures = KeyboardView.class.getDeclaredMethod("onAttachedToWindow");
			gestures.setAccessible(true);
			gestures.invoke(view);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Starts input in the field as the system does for a newly focused editor. */
	public KeyboardRun edit(int inputType, int imeOptions, String packageName) throws Exception {
		info = new EditorInfo();
		info.inputType = inputType;
		info.imeOptions = imeOptions;
		info.packageName = packageName;
		info.fieldId = field.getId();
		field.setInputType(inputType);
		field.setImeOptions(imeOptions);
		final EditText target = field;
		// key events go to the field as the window would dispatch them
		InputConnection ic = new InputConnectionWrapper(field.onCreateInputConnection(new EditorInfo()), true) {
			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					keys.add(event.getKeyCode());
				}
				return target.dispatchKeyEvent(event);
			}
		};
		Method start = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class, EditorInfo.class,
				boolean.class);
		start.setAccessible(true);
		start.invoke(ime, ic, info, false);
		ime.onStartInputView(info, false);
		idle();
		return this;
	}

	public Keyboard.Key key(int code) {
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			if (key.codes[0] == code) {
				return key;
			}
		}
		throw new AssertionError("no key " + code);
	}

	private void touch(int action, Keyboard.Key key, long downTime) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				key.x + key.width / 2f + view.getPaddingLeft(), key.y + key.height / 2f + view.getPaddingTop(), 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	/** Taps the key that sends the code. */
	public KeyboardRun tap(int code) {
		Keyboard.Key key = key(code);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, key, down);
		touch(MotionEvent.ACTION_UP, key, down);
		idle();
		return this;
	}

	public KeyboardRun type(String text) {
		for (char c : text.toCharArray()) {
			tap(c);
		}
		return this;
	}

	/** Holds the key down until the view reports a long press. */
	public KeyboardRun longPress(int code) {
		Keyboard.Key key = key(code);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, key, down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_UP, key, down);
		idle();
		return this;
	}

	public String text() {
		return field.getText().toString();
	}

	/**
	 * After a test: unbinds the input methods it started (their receivers live in the process-wide broadcast
	 * manager) and forgets the singletons that hold the test's application, so the next test's application builds
	 * its own.
	 */
	public static void reset() {
		for (KeyboardRun run : RUNNING) {
			run.controller.destroy();
		}
		RUNNING.clear();
		String[][] singletons = { { "com.milerio.android.barcodekbd.CameraConfiguration", "s_instance" },
				{ "com.milerio.zxing.client.android.ZxingConfiguration", "s_instance" },
				{ "com.milerio.zxing.client.android.CameraScannerList", "s_this" },
				{ "com.milerio.android.barcodekbd.AndroidApplications$Factory", "instance" },
				{ "com.milerio.android.preference.PreferencesAdmin", "s_instance" } };
		try {
			for (String[] singleton : singletons) {
				java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
