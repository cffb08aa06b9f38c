/*
 * Base input method that shows one of four keyboard layouts built by subclasses, turns key presses
 * into text or key events on the current editor, and replays outside data through rules from a
 * data modifier. The lifecycle sets things up in order: onCreate reads device and ringer state,
 * onInitializeInterface builds the layouts, onCreateInputView creates the view, and onStartInput
 * picks the layout for each editor. Settings are reloaded lazily: a preference change only sets a
 * flag, and the next onStartInput rereads the beep and vibration options. m_kbdCurrent, the view's
 * keyboard and m_bCapsLock together hold the layout and shift state that the key handlers read and
 * change.
 */
package com.milerio.android.keyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.MetaKeyKeyListener;
import android.view.HapticFeedbackConstants;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.milerio.android.Device;
import com.milerio.android.TApplication;
import com.milerio.android.barcodekbd.DataModifier;
import com.milerio.android.barcodekbd.SimulateKeys;
import com.milerio.android.barcodekbd.SimulateKeys.DataEntry;
import com.milerio.android.barcodekbd.SimulateKeys.DelayEntry;
import com.milerio.android.barcodekbd.SimulateKeys.Entry;
import com.milerio.android.barcodekbd.SimulateKeys.KeyEventEntry;
import com.milerio.android.barcodekbd.SimulateKeys.NowEntry;
import com.milerio.android.barcodekbd.SimulateKeys.TextEntry;

import java.util.Date;

public abstract class SoftKeyboard extends InputMethodService implements
		KeyboardView.OnKeyboardActionListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Values passed to KeyCharacterMap.load in onCreate; which one is used depends on the device's
	 * Android version.
	 */
	private static final int KEY_MAP_FULL = -1;
	private static final int KEY_MAP_ALPHA = 3;

	protected static final String TASK_LOG = "Example SoftKeyboard";

	/**
	 * Layout for the current editor: onStartInput sets it, onFinishInput resets it to letters, and
	 * onStartInputView shows it.
	 */
	private LatinKeyboard m_kbdCurrent;

	private LatinKeyboard m_kbdLetters;
	private LatinKeyboard m_kbdSymbols;
	private LatinKeyboard m_kbdSymbolsShifted;
	private LatinKeyboard m_kbdNumeric;

	private boolean m_bDisableFullscreenMode;
	/**
	 * True while preferences need rereading; it starts true so the first onStartInput loads them.
	 */
	private boolean m_bPropertiesChanged;
	/**
	 * Set by a shift long press (-101) or by shifting into the shifted symbols layout; while it is
	 * true, typing a character does not release shift.
	 */
	private boolean m_bCapsLock;
	private boolean m_bBeepEnabled;

	private KeyboardView m_viewInput;

	private AudioManager m_audioManager;
	private boolean m_bSilentMode;
	/**
	 * Haptic constant passed to performHapticFeedback, or -1 when vibration is off.
	 */
	private int m_nStateVibration;

	private DataModifier m_dataModifier;

	private long m_lMetaState;

	private KeyCharacterMap m_keyCharacterMap;

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		m_bPropertiesChanged = true;
		m_bCapsLock = false;
		m_nStateVibration = -1;
		m_bBeepEnabled = false;
		m_bSilentMode = false;

		m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (m_audioManager != null) {
			// Reads the ringer mode once now; the receiver keeps it current afterwards.
			updateRingerMode();

			IntentFilter filter = new IntentFilter(
					AudioManager.RINGER_MODE_CHANGED_ACTION);
			registerReceiver(m_receiverChangeRingerMode, filter);
		}

		Device hDevice = ((TApplication) super.getApplication()).getDevice();
		// Fullscreen mode is turned off on large or bigger screens; onEvaluateFullscreenMode reads
		// this flag.
		m_bDisableFullscreenMode = hDevice.getScreenLayoutSize() >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;

		m_keyCharacterMap = KeyCharacterMap.load(hDevice.getAndroidVersion() >= 11 ? KEY_MAP_FULL
				: KEY_MAP_ALPHA);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		// The receiver is only registered when the audio service exists, so it is only
		// unregistered in that case.
		if (m_audioManager != null)
			unregisterReceiver(m_receiverChangeRingerMode);
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		return m_bDisableFullscreenMode ? false : super
				.onEvaluateFullscreenMode();
	}

	@Override
	public void onInitializeInterface() {
		m_kbdLetters = createLettersKeyboard();
		m_kbdSymbols = createSymbolsKeyboard();
		m_kbdSymbolsShifted = createSymbolsShiftedKeyboard();
		m_kbdNumeric = createNumericKeyboard();
	}

	@Override
	public View onCreateInputView() {
		m_viewInput = createKeyboardView();
		m_viewInput.setOnKeyboardActionListener(this);
		// -1 means vibration is off, so haptic feedback is enabled only when a real feedback
		// constant is stored.
		m_viewInput.setHapticFeedbackEnabled(m_nStateVibration >= 0);
		changeKeyboard(null, m_kbdLetters);

		return m_viewInput;
	}

	protected DataModifier createDataModifier(EditorInfo attribute,
			boolean bPropertiesChanged) {
		return null;
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean bRestarting) {
		super.onStartInput(attribute, bRestarting);
		// A new data modifier is asked for on every input start, and it is given the reload flag
		// before that flag is cleared below.
		m_dataModifier = createDataModifier(attribute, m_bPropertiesChanged);

		if (m_bPropertiesChanged) {
			Configuration conf = reloadConfiguration();

			// Keyboard beep enabled
			m_bBeepEnabled = conf.isKeyboardBeepEnabled();

			// Keyboard vibration enabled
			boolean bKeyboardVibrationEnabled = conf
					.isKeyboardVibrationEnabled();
			// -1 turns vibration off; otherwise newer devices get a keyboard tap and older ones a
			// long press.
			if (!bKeyboardVibrationEnabled)
				m_nStateVibration = -1; // Vibration disabled
			else {
				Device hDevice = ((TApplication) super.getApplication())
						.getDevice();
				if (hDevice.getAndroidVersion() >= 8)
					m_nStateVibration = HapticFeedbackConstants.KEYBOARD_TAP; // supported
																				// from
																				// Android
																				// v2.2
				else
					m_nStateVibration = HapticFeedbackConstants.LONG_PRESS;
			}
			if (m_viewInput != null)
				m_viewInput.setHapticFeedbackEnabled(bKeyboardVibrationEnabled);

			// All loaded
			m_bPropertiesChanged = false;
		}

		// A restarted input keeps its meta key state, while a fresh one starts with none.
		if (!bRestarting)
			m_lMetaState = 0;

		LatinKeyboard kbdPrevious = m_kbdCurrent;
		// Number, date/time and phone fields ask for the symbols layout. Text and every other
		// class ask for letters, which the data modifier may still turn into symbols, and then
		// take shift from the editor's caps mode.
		switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
		case InputType.TYPE_CLASS_NUMBER:
		case InputType.TYPE_CLASS_DATETIME:
		case InputType.TYPE_CLASS_PHONE:
			m_kbdCurrent = getKeyboardLayout(true, bRestarting);
			break;

		case InputType.TYPE_CLASS_TEXT:
			m_kbdCurrent = getKeyboardLayout(false, bRestarting);
			updateShiftKeyState(attribute);
			break;

		default:
			m_kbdCurrent = getKeyboardLayout(false, bRestarting);
			updateShiftKeyState(attribute);
		}

		m_kbdCurrent.setImeOptions(getResources(), attribute);

		// The previous layout is passed so the new one can copy key state from it in updateKeys.
		changeKeyboard(kbdPrevious, m_kbdCurrent);
	}

	protected LatinKeyboard getKeyboardLayout(boolean bNumeric,
			boolean bRestarting) {
		// Only a letters request can be overridden, so numeric fields always get symbols; a text
		// field whose modifier's useSymbolLayout returns true also gets m_kbdSymbols.
		if (!bNumeric && m_dataModifier != null)
			bNumeric = m_dataModifier.useSymbolLayout();

		return bNumeric ? m_kbdSymbols : m_kbdLetters;
	}

	public static int getOptionAction(EditorInfo attribute) {
		// Keeps the action bits and the no-enter flag, so a field with only the no-enter flag
		// still gives a value other than IME_ACTION_UNSPECIFIED.
		return attribute.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
	}

	@Override
	public void onFinishInput() {
		super.onFinishInput();

		setCandidatesViewShown(false);

		m_kbdCurrent = m_kbdLetters;
		if (m_viewInput != null)
			m_viewInput.closing();
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean bRestarting) {
		super.onStartInputView(attribute, bRestarting);

		m_viewInput.setKeyboard(m_kbdCurrent);
		m_viewInput.closing();
	}

	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent clsKeyEvent) {
		switch (nKeyCode) {
		case KeyEvent.KEYCODE_ENTER:
			// Enter is reported as not handled so the system passes it on.
			return false;

		case KeyEvent.KEYCODE_BACK:
			// Only the first back press goes to the view, which may take it; if the view does not,
			// control falls through to the default handling.
			if (clsKeyEvent.getRepeatCount() == 0 && m_viewInput != null) {
				if (m_viewInput.handleBack())
					return true;
			}

		default:
			return super.onKeyDown(nKeyCode, clsKeyEvent);
		}
	}

	@Override
	public boolean onKeyUp(int nKeyCode, KeyEvent event) {
		// Keeps the tracked meta state in step with released keys.
		m_lMetaState = MetaKeyKeyListener.handleKeyUp(m_lMetaState, nKeyCode,
				event);

		return super.onKeyUp(nKeyCode, event);
	}

	private void updateShiftKeyState(EditorInfo attr) {
		// Shift is only updated while the letters layout is on screen; the symbols layouts keep
		// their own shift state.
		if (attr != null && m_viewInput != null
				&& m_kbdLetters == m_viewInput.getKeyboard()) {

			boolean bCapitalized = false;

			EditorInfo editorInfo = getCurrentInputEditorInfo();
			// Caps mode is only asked of a real editor; with TYPE_NULL, shift stays off unless
			// caps lock is on.
			if (editorInfo != null && editorInfo.inputType != InputType.TYPE_NULL) {
				bCapitalized = getCurrentInputConnection().getCursorCapsMode(
						attr.inputType) != 0;
			}

			m_viewInput.setShifted(m_bCapsLock || bCapitalized);
		}
	}

	public boolean keyDownUp(int keyEventCode) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			// A down event followed by an up event makes one full key press.
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing without an input view; otherwise the dialog window is bound to the view's
	 * window token as an attached dialog so the service can show it.
	 */
	public void showDialog(Dialog dlg) {
		if (m_viewInput != null) {
			Window clsWindow = dlg.getWindow();
			WindowManager.LayoutParams lpWindow = clsWindow.getAttributes();
			lpWindow.token = m_viewInput.getWindowToken();
			lpWindow.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			clsWindow.setAttributes(lpWindow);
			clsWindow
					.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			dlg.show();
		}
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		// Every key gives haptic feedback before its action.
		vibrate();

		switch (primaryCode) {
		case Keyboard.KEYCODE_DELETE:
			handleBackspace();
			break;

		case Keyboard.KEYCODE_SHIFT:
			// A short shift press clears caps lock, so handleShift toggles instead of locking.
			m_bCapsLock = false;
			handleShift();
			break;

		case Keyboard.KEYCODE_CANCEL:
			handleClose();
			break;

		case Keyboard.KEYCODE_MODE_CHANGE:
			if (m_viewInput != null) {
				Keyboard clsCurrentKeyboard = m_viewInput.getKeyboard();
				// Mode change does nothing on the numeric layout; from either symbols layout it
				// returns to letters, and from letters it goes to symbols.
				if (clsCurrentKeyboard != m_kbdNumeric) {
					if (clsCurrentKeyboard == m_kbdSymbols
							|| clsCurrentKeyboard == m_kbdSymbolsShifted) {
						changeKeyboard(clsCurrentKeyboard, m_kbdLetters);
					} else {
						changeKeyboard(clsCurrentKeyboard, m_kbdSymbols);
					}
				}
			}
			else {
				// Without a view, handleCharacter returns false and nothing is typed.
				handleCharacter(primaryCode, keyCodes);
			}
			break;

		case -100: // option dialog
			Dialog dlg = createOptionDialog();
			showDialog(dlg);
			break;

		case -101: // shift lock
			m_bCapsLock = true;
			handleShift();
			break;

		case -104: // n with tilde
			handleCharacter(Character.codePointAt("\u00f1", 0), keyCodes);
			break;

		case -103: // special key, comma by default
			// A subclass can take the special key in onKeySpecial; when that returns false, a
			// comma is typed.
			if (!onKeySpecial())
				handleCharacter(Character.codePointAt(",", 0), keyCodes);
			break;
		
		case '\n':
			// The editor's own action is tried first, and a plain Enter key press goes out only
			// when no action was sent.
			if (!super.sendDefaultEditorAction(true))
				keyDownUp(KeyEvent.KEYCODE_ENTER);
			break;

		default:
			handleCharacter(primaryCode, keyCodes);
		}
	}

	@Override
	public void onText(CharSequence text) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			ic.beginBatchEdit();
			ic.commitText(text, 0);
			ic.endBatchEdit();

			// Shift state is recomputed after the commit because the caps mode at the cursor may
			// have changed.
			updateShiftKeyState(getCurrentInputEditorInfo());
		}
	}

	private boolean handleBackspace() {
		// Sends one delete key press; the result of keyDownUp is not checked, so this returns true
		// either way.
		keyDownUp(KeyEvent.KEYCODE_DEL);
		return true;
	}

	private boolean handleShift() {
		if (m_viewInput != null) {
			Keyboard clsCurrentKeyboard = m_viewInput.getKeyboard();
			if (m_kbdLetters == clsCurrentKeyboard) {
				// On letters, shift toggles, but while caps lock is on it stays shifted.
				m_viewInput.setShifted(m_bCapsLock || !m_viewInput.isShifted());
			} else if (clsCurrentKeyboard == m_kbdSymbols) {
				// Going to shifted symbols marks both symbols layouts shifted and sets caps lock,
				// so typed symbols keep this layout until shift is pressed again.
				m_kbdSymbols.setShifted(true);
				m_kbdSymbolsShifted.setShifted(true);

				changeKeyboard(clsCurrentKeyboard, m_kbdSymbolsShifted);
				m_bCapsLock = true;
			} else if (clsCurrentKeyboard == m_kbdSymbolsShifted) {
				// Shift on shifted symbols goes back to plain symbols; onKey has already cleared
				// caps lock.
				m_kbdSymbolsShifted.setShifted(false);
				m_kbdSymbols.setShifted(false);

				changeKeyboard(clsCurrentKeyboard, m_kbdSymbols);
			}

			return true;
		}

		return false;
	}

	protected void updateKeyboard(Keyboard clsKeyboard) {
		// With no data modifier the flag is false, so plain symbols show tab and shifted symbols
		// show @.
		boolean bReplaceTapWithAt = m_dataModifier == null ? false : m_dataModifier.isReplaceTabWithAtEnabled();

		// The two symbols layouts always show opposite keys: when the modifier asks for the
		// replacement, plain symbols get @ and shifted symbols get tab.
		if (clsKeyboard == m_kbdSymbols) {
			setKeyboardKeyTabOrAt(clsKeyboard, !bReplaceTapWithAt);
		} else if (clsKeyboard == m_kbdSymbolsShifted) {
			setKeyboardKeyTabOrAt(clsKeyboard, bReplaceTapWithAt);
		}
	}

	private void setKeyboardKeyTabOrAt(Keyboard clsKeyboard, boolean bShowTab) {
		// The key at list index 10 has its label and first code overwritten in place, so the
		// change stays on that layout object; code 9 is the tab character and 64 is @.
		Keyboard.Key clsKeyTabOrAt = clsKeyboard.getKeys().get(10);
		if (bShowTab) {
			clsKeyTabOrAt.label = "\u21E5";
			clsKeyTabOrAt.codes[0] = 9;
		} else {
			clsKeyTabOrAt.label = "@";
			clsKeyTabOrAt.codes[0] = 64;
		}
	}

	public boolean changeKeyboard() {
		// Returns false when no layout has been chosen yet; otherwise it reapplies the tab/@
		// setting and shows the current layout if a view exists.
		if (m_kbdCurrent == null)
			return false;
		else {
			updateKeyboard(m_kbdCurrent);

			if (m_viewInput != null) {
				m_viewInput.setKeyboard(m_kbdCurrent);
			}

			return true;
		}
	}

	public void changeLettersKeyboard() {
		// Rebuilds the letters layout and makes it current; the caller still has to show it.
		m_kbdLetters = createLettersKeyboard();
		m_kbdCurrent = m_kbdLetters;
	}

	public boolean changeKeyboard(boolean bReloadKeyboardLetters) {
		// The old layout is captured before any reload so updateKeys can copy state from it into
		// the rebuilt letters layout.
		Keyboard kbdOld = m_kbdCurrent;

		if (bReloadKeyboardLetters)
			changeLettersKeyboard();

		return changeKeyboard(kbdOld, m_kbdCurrent);
	}

	private boolean changeKeyboard(Keyboard clsOldKeyboard,
			Keyboard clsNewKeyboard) {
		// Key state is carried over only between two different layout objects.
		if (clsOldKeyboard != clsNewKeyboard
				&& clsNewKeyboard instanceof LatinKeyboard)
			((LatinKeyboard) clsNewKeyboard).updateKeys(clsOldKeyboard);

		// The tab/@ setting is applied even without a view; the return value only tells whether a
		// view was updated.
		updateKeyboard(clsNewKeyboard);

		if (m_viewInput == null)
			return false;
		else {
			m_viewInput.setKeyboard(clsNewKeyboard);
			return true;
		}
	}

	private boolean handleCharacter(int primaryCode, int[] keyCodes) {
		if (m_viewInput == null)
			return false;
		else {
			char chr;
			// Shifted input is upper-cased, so code 97 becomes 'A'; handleShift then releases a
			// one-shot shift, while caps lock keeps it.
			if (m_viewInput.isShifted()) {
				chr = (char) Character.toUpperCase(primaryCode);

				if (!m_bCapsLock)
					handleShift();
			} else {
				chr = (char) primaryCode;
			}

			String sText = String.valueOf(chr);
			// Commits with the cursor placed after the new text.
			getCurrentInputConnection().commitText(sText, 1);

			return true;
		}
	}

	public void handleClose() {
		// Hides the input window, then lets the view do its closing work.
		this.requestHideSelf(0);

		if (m_viewInput != null)
			m_viewInput.closing();
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeLeft() {
		// A left swipe deletes one character and a down swipe hides the keyboard; right and up
		// swipes do nothing.
		handleBackspace();
	}

	@Override
	public void swipeDown() {
		handleClose();
	}

	@Override
	public void swipeUp() {
	}

	@Override
	public void onPress(int primaryCode) {
		vibrate();

		// The click is skipped when the ringer is silent or beep is off; the vibration before it
		// happens either way.
		if (!m_bSilentMode && m_bBeepEnabled)
			playKeyClick(primaryCode);
	}

	@Override
	public void onRelease(int primaryCode) {

	}

	public void startActivity(Class<? extends Activity> clazz) {
		startActivity(new Intent(this, clazz));
	}

	@Override
	public void startActivity(Intent intent) {
		// The keyboard is hidden first, and FLAG_ACTIVITY_NEW_TASK is needed because a service has
		// no activity task to start into.
		this.handleClose();

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only marks the settings stale; the next onStartInput rereads them.
		m_bPropertiesChanged = true;
	}

	private void updateRingerMode() {
		// Only RINGER_MODE_SILENT counts as silent, so vibrate mode still allows clicks.
		m_bSilentMode = m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
	}

	private boolean playKeyClick(int primaryCode) {
		if (m_audioManager == null)
			return false;
		else {
			int nSound = AudioManager.FX_KEYPRESS_STANDARD;

			// Delete, Enter and space each get their own sound and every other key uses the
			// standard click; the negative volume plays it at the default level.
			switch (primaryCode) {
			case Keyboard.KEYCODE_DELETE:
				nSound = AudioManager.FX_KEYPRESS_DELETE;
				break;

			case '\n':
				nSound = AudioManager.FX_KEYPRESS_RETURN;
				break;

			case 32:
				nSound = AudioManager.FX_KEYPRESS_SPACEBAR;
				break;
			}

			m_audioManager.playSoundEffect(nSound, -1.0f);

			return true;
		}
	}

	private void vibrate() {
		// Skipped when vibration is off (-1) or there is no view; FLAG_IGNORE_GLOBAL_SETTING makes
		// feedback happen even if the system touch-feedback setting is off.
		if (m_nStateVibration >= 0 && m_viewInput != null)
			m_viewInput.performHapticFeedback(m_nStateVibration,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}

	/**
	 * Refreshes the silent flag whenever the ringer-mode broadcast arrives.
	 */
	private BroadcastReceiver m_receiverChangeRingerMode = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateRingerMode();
		}
	};

	protected boolean hasEditorFocus() {
		EditorInfo ed = getCurrentInputEditorInfo();
		// An editor counts as focused when the keyboard is shown or the current editor has a field
		// id other than -1.
		return isInputViewShown() || (ed != null && ed.fieldId != -1);
	}

	public void sendText(final String sExternalData, boolean bImmediately) {
		if (bImmediately)
			simulateText(sExternalData);
		else
			sendTextWhenEditorIsOpen(sExternalData, 20, 50);
	}

	protected void sendTextWhenEditorIsOpen(final String sExternalData,
			final int nRetries, final int nDelay) {
		// Each retry reposts itself with one fewer try, so with 20 tries 50 ms apart the text goes
		// out once an editor has focus or, at the latest, after about one second.
		if (!hasEditorFocus() && nRetries > 0) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					sendTextWhenEditorIsOpen(sExternalData, nRetries - 1,
							nDelay);
				}

			}, nDelay);
			return;
		}

		simulateText(sExternalData);
	}

	public void simulateText(String sExternalData) {
		// Without rules, the data is committed as one string. With rules, the entries run in
		// order: data entries send the outside data, delay entries wait, key entries press keys,
		// now entries send the date and time, and text entries send fixed text.
		SimulateKeys rules = m_dataModifier == null ? null : m_dataModifier.getDataModifier();
		if (rules == null) {
			simulateUserEntry(sExternalData, false);
		} else {
			boolean res = true;
			for (int j = 0; j < rules.size(); j++) {
				Entry entry = rules.get(j);

				if (entry instanceof DataEntry)
					res = simulateUserEntry(sExternalData, m_dataModifier.isDataSentAsKeystrokes());
				else if (entry instanceof DelayEntry)
					res = ((DelayEntry) entry).waitTime();
				else if (entry instanceof KeyEventEntry) {
					KeyEventEntry ske = (KeyEventEntry) entry;
					res = simulateUserEntry(ske.getKeyEvent(), ske.getRepeat(), m_dataModifier.isDataSentAsKeystrokes());
				}
				else if (entry instanceof NowEntry) {
					String text = getNowText();
					res = simulateUserEntry(text, m_dataModifier.isDataSentAsKeystrokes());
				}
				else if (entry instanceof TextEntry) {
					String text = ((TextEntry) entry).getText();
					res = simulateUserEntry(text, m_dataModifier.isDataSentAsKeystrokes());
				}
				else
					TApplication.error("SimulateKeys.KeyEntry unsupported: " + entry);

				// A failed entry is only logged, and the later entries still run.
				if (!res)
					TApplication.warn(entry + " failed");
			}
		}
	}
	
	protected boolean onKeySpecial () {
		return false;
	}

	private String getNowText() {
		Date now = new Date();

		java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);

		// Date and time use the user's locale formats, joined by one space.
		return dateFormat.format(now) + " " + timeFormat.format(now);
	}

	private boolean simulateUserEntry(String text, boolean bUseKeyStrokes) {
		boolean res = true;
		InputConnection ic = getCurrentInputConnection();
		// No connection or null text counts as failure.
		if (ic != null && text != null) {
			if (bUseKeyStrokes) {
				// Keystroke mode turns the characters into key events from the loaded character
				// map; if the map gives no events, nothing is sent and the result stays true.
				KeyEvent[] keyEvents = m_keyCharacterMap
						.getEvents(text.toCharArray());
				for (int j = 0; keyEvents != null && j < keyEvents.length; j++)
					res &= ic.sendKeyEvent(keyEvents[j]);
			} else {
				// Text mode commits the whole string in one batch, and a false from any of the
				// three calls makes the result false.
				res &= ic.beginBatchEdit();
				res &= ic.commitText(text, 1);
				res &= ic.endBatchEdit();
			}
		}
		else {
			res = false;
		}

		return res;
	}

	private boolean simulateUserEntry(int nKeyCode, int nRepeat,
			boolean bUseKeyStrokes) {
		if (bUseKeyStrokes) {
			boolean result = true;

			// Each repeat is a full down/up press; with a repeat of 0, nothing is sent and true is
			// returned.
			for (int k = 0; k < nRepeat; k++)
				result &= keyDownUp(nKeyCode);

			return result;
		} else {
			String text = null;

			// In text mode, DPAD center becomes the editor's action when the field has an action
			// or the no-enter flag.
			if (nKeyCode == KeyEvent.KEYCODE_DPAD_CENTER && getOptionAction(getCurrentInputEditorInfo()) != EditorInfo.IME_ACTION_UNSPECIFIED)
				return sendDefaultEditorAction(true);

			try {
				// Looks up the character the key makes with no meta keys; 0 or an error leaves the
				// text null, which then fails below.
				int nUnicodeChar = m_keyCharacterMap.get(nKeyCode, 0);
				if (nUnicodeChar != 0) {
					char[] chars = Character.toChars(nUnicodeChar);
					text = String.valueOf(chars);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			// Repeats are joined into one string, so a repeat of 3 for a key that makes 'a'
			// commits "aaa"; a repeat of 0 or 1 commits the character once.
			if (text != null && nRepeat > 1) {
				StringBuffer buff = new StringBuffer();

				for (int k = 0; k < nRepeat; k++)
					buff.append(text);

				text = buff.toString();
			}

			return simulateUserEntry(text, false);
		}
	}

	/**
	 * Subclasses supply the view, the four layouts, the options dialog and the settings source.
	 */
	protected abstract KeyboardView createKeyboardView();
	protected abstract LatinKeyboard createLettersKeyboard();
	protected abstract LatinKeyboard createNumericKeyboard();
	protected abstract LatinKeyboard createSymbolsKeyboard();
	protected abstract LatinKeyboard createSymbolsShiftedKeyboard();
	protected abstract Dialog createOptionDialog();
	protected abstract Configuration reloadConfiguration();
	
	/**
	 * Settings that onStartInput reads after a preference change.
	 */
	public interface Configuration {
		boolean isKeyboardBeepEnabled();
		boolean isKeyboardVibrationEnabled();
	}
}
