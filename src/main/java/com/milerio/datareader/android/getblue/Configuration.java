/*
 * Reads and writes the app's settings through the inherited preference accessors, keyed by the
 * constants imported from PreferencesFilterGetBlue, and turns them into the values the data reader
 * service and the soft keyboard use. Datasource settings are stored as JSON text under a key made
 * of a direction prefix plus the datasource type. Saving one also records that type as the current
 * input or output type, so getDatasourceTO and getForwardingTO read back whatever was saved last
 * for each direction. updateDataReaderConfigurationTO copies settings into a service transfer
 * object, and setRawMode and setPacketMode write the flags it branches on.
 */
package com.milerio.datareader.android.getblue;

import static com.milerio.datareader.android.getblue.preference.PreferencesFilterGetBlue.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.milerio.android.ApplicationPreferences;
import com.milerio.android.barcodekbd.DataModifierList;
import com.milerio.android.keyboard.SoftKeyboard;
import com.milerio.android.persistent.JSONSource;
import com.milerio.android.preference.TPreferencesExt;
import com.milerio.datareader.android.service.DataReaderConfigurationTO;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.android.to.DataHistoryTO;

public class Configuration extends ApplicationPreferences implements
		SoftKeyboard.Configuration {
	/**
	 * Values returned by getStartupOnBoot; unknown stored text gives -1, which matches none of
	 * them.
	 */
	public static final int STARTUP_NONE = 0;
	public static final int STARTUP_SERVICE_STARTED = 1;
	public static final int STARTUP_SERVICE_ONLY = 2;

	public Configuration(Context ctx) {
		super(ctx);
	}

	public boolean showDataAsExadecimal() {
		return super.getBooleanPreference(PREF_HEXADECIMAL_EDITOR, false);
	}

	public int getDataPacketSize() {
		return super.getIntPreference(PREF_DATA_PACKET_SIZE,
				R.integer.preferences_DATA_PACKET_SIZE, true);
	}

	/**
	 * Expands backslash escapes in the stored separator: backslash-n, backslash-r and backslash-t
	 * become newline, carriage return and tab. Any other escaped character keeps both characters,
	 * so stored backslash-r backslash-n becomes CR LF, while backslash-x stays backslash-x.
	 */
	public String getDataSeparator() {
		String value = super.getStringPreference(PREF_DATA_SEPARATOR,
				R.string.preferences_DATA_SEPARATOR);
		if (value != null) {
			StringBuffer res = new StringBuffer();
			for (int j = 0; j < value.length(); j++) {
				char chr = value.charAt(j);
				// The bounds check sends a backslash in the last position to the else branch, so
				// it is appended literally.
				if (chr == '\\' && (j + 1 < value.length())) {
					j++;
					switch (value.charAt(j)) {
					case 'n':
						res.append("\n");
						break;
					case 'r':
						res.append("\r");
						break;
					case 't':
						res.append("\t");
						break;
					default:
						// Appends the backslash together with the character after it, since j has
						// already been advanced past the backslash.
						res.append(value.substring(j - 1, j + 1));
						break;
					}
				} else {
					res.append(chr);
				}
			}
			value = res.toString();
		}
		return value;
	}

	public long getDataTimeout() {
		return super.getLongPreference(PREF_DATA_TIMEOUT,
				R.integer.preferences_DATA_TIMEOUT, true);
	}

	public boolean includeSeparator() {
		return super.getBooleanPreference(PREF_INCLUDE_SEPARATOR, false);
	}

	public int getRetriesAttempts() {
		return super.getIntPreference(PREF_CONNECTION_ATTEMPTS,
				R.integer.preferences_CONNECTION_ATTEMPTS, true);
	}

	public long getRetriesTimeout() {
		return super.getLongPreference(PREF_CONNECTION_PAUSE,
				R.integer.preferences_CONNECTION_PAUSE, true);
	}

	protected String getBarcodeScannerSelected() {
		return super.getStringPreference(PREF_CAMERA_SCANNER, null);
	}

	public boolean isShowResponseEnabled() {
		return super.getBooleanPreference(PREF_FORWARD_SHOW_RESPONSE, false);
	}

	/**
	 * Maps the stored choice to a constant: missing or "NONE" gives STARTUP_NONE, and any other
	 * unrecognised text gives -1.
	 */
	public int getStartupOnBoot() {
		String value = super.getStringPreference(PREF_STARTUP_ON_BOOT, null);
		int res = -1;
		if (value == null || value.equals("NONE")) {
			res = STARTUP_NONE;
		} else if (value.equals("SERVICE_STARTED")) {
			res = STARTUP_SERVICE_STARTED;
		} else if (value.equals("SERVICE_ONLY")) {
			res = STARTUP_SERVICE_ONLY;
		}
		return res;
	}

	public String getDatasourceType(boolean isInput) {
		return getDatasourceType(super.getSharedPreferences(), isInput);
	}

	public static String getDatasourceType(Context ctx, boolean isInput) {
		return getDatasourceType(PreferenceManager
				.getDefaultSharedPreferences(ctx), isInput);
	}

	/**
	 * Static form so callers without a Configuration instance can read the type; it answers "NONE"
	 * when nothing is stored.
	 */
	public static String getDatasourceType(SharedPreferences props,
			boolean isInput) {
		return props.getString(isInput ? PREF_INPUT_TYPE : PREF_OUTPUT_TYPE,
				"NONE");
	}

	/**
	 * The key is "IN-" or "OUT-" followed by the type, so each direction keeps its own settings
	 * for the same type.
	 */
	protected String getDatasourceProperty(String type, boolean isInput) {
		return super.getStringPreference((isInput ? "IN-" : "OUT-") + type,
				null);
	}

	/**
	 * Both writes always run, because &= evaluates its right side each time. The result is true
	 * only if both report success, and the type becomes current even when the first write fails.
	 */
	protected boolean setDatasourceProperty(String type, boolean isInput,
			String value) {
		boolean res = true;
		res &= super.setStringPreference((isInput ? "IN-" : "OUT-") + type,
				value);
		res &= super.setStringPreference(isInput ? PREF_INPUT_TYPE
				: PREF_OUTPUT_TYPE, type);
		return res;
	}

	public int getMaxDataRows() {
		return super.getIntPreference(PREF_MAX_ROWS_DATA, 0, false);
	}

	/**
	 * Serialises the history to JSON text and stores it as a single string preference.
	 */
	public boolean saveDataHistory(DataHistoryTO to) {
		JSONSource source = new JSONSource();
		to.write(source);
		return super.setStringPreference(PREF_DATA_HISTORY, source.toString());
	}

	/**
	 * Never returns null: missing text or a parse failure, which is only printed, yields a new
	 * empty DataHistoryTO.
	 */
	public DataHistoryTO getDataHistory() {
		String text = super.getStringPreference(PREF_DATA_HISTORY, null);
		DataHistoryTO res = null;
		if (text != null)
			try {
				JSONSource source = new JSONSource(text);
				res = DataHistoryTO.createFromJSON(source);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		if (res == null) {
			res = new DataHistoryTO();
		}
		return res;
	}

	public DatasourceTO getDatasourceTO() {
		String type = super.getStringPreference(PREF_INPUT_TYPE, null);
		return getDatasourceTO(type, true);
	}

	public DatasourceTO getForwardingTO() {
		String type = super.getStringPreference(PREF_OUTPUT_TYPE, null);
		return getDatasourceTO(type, false);
	}

	public boolean isKeyboardEnabled() {
		String type = super.getStringPreference(PREF_OUTPUT_TYPE, null);
		return (type != null && type.equals("KEYBOARD"));
	}

	/**
	 * Returns null when the stored text is missing or empty, or when parsing fails. On success the
	 * forwarding flag is set true for output and false for input, whatever the JSON held.
	 */
	public DatasourceTO getDatasourceTO(String type, boolean isInput) {
		String value = getDatasourceProperty(type, isInput);
		DatasourceTO res = null;
		if (value != null && value.length() > 0) {
			try {
				JSONSource source = new JSONSource(value);
				res = DatasourceTO.createFromJSON(source);
				res.setForwarding(!isInput);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * A null TO stores an empty string, which getDatasourceTO reads as absent, while the type
	 * still becomes current. If serialisation fails, the error is logged and false is returned
	 * before any preference is written.
	 */
	public boolean saveDatasourceTO(String type, boolean isInput,
			DatasourceTO to) {
		boolean result = false;
		String data;
		if (to == null) {
			data = "";
		} else {
			try {
				JSONSource source = new JSONSource();
				// Sets the forwarding flag to match the direction before writing.
				to.setForwarding(!isInput);
				to.write(source);
				data = source.toString();
			} catch (Throwable ex) {
				Log.e("GetBlue Demo",
						"Error while saving json object for " + type, ex);
				return result;
			}
		}
		result = setDatasourceProperty(type, isInput, data);
		return result;
	}

	public boolean isShowTraceLogsEnabled() {
		return super.getBooleanPreference(PREF_FORWARD_SHOW_TRACE_LOGS, false);
	}

	/**
	 * Fills the service configuration from one of three branches, checked in this order:
	 * forwarding, raw mode, then packet mode. Retry timeout and attempts are copied in every
	 * branch.
	 */
	public void updateDataReaderConfigurationTO(DataReaderConfigurationTO to,
			boolean isForwarding) {
		// Forwarding uses zero data timeout, zero packet size and an empty separator, and adds the
		// bidirectional flag and the demo text resource.
		if (isForwarding) {
			to.setRetriesTimeout(getRetriesTimeout());
			to.setRetriesAttempts(getRetriesAttempts());
			to.setDataTimeout(0);
			to.setDataPacketSize(0);
			to.setDataSeparator("");
			to.setIncludeSeparator(false);
			boolean bBiDirectional= isBidirectionalModeEnabled();
			to.setDirectionalMode(bBiDirectional);
			Log.i("configuration","bidirectional: "+ bBiDirectional);
			to.setDemoText(super.getContext().getString(
					R.string.forwarding_demo_text));
		} else if (isRawModeEnabled()) {
			to.setRetriesTimeout(getRetriesTimeout());
			to.setRetriesAttempts(getRetriesAttempts());
			to.setDataTimeout(0);
			to.setDataPacketSize(0);
			// Raw mode ignores the stored separator, timeout and packet size and uses this fixed
			// separator text. Only the include-separator flag comes from preferences.
			to.setDataSeparator("(\\n|\\r)");
			to.setIncludeSeparator(includeSeparator());
		} else {
			// Packet mode copies every stored data setting, including the escape-expanded
			// separator.
			to.setRetriesTimeout(getRetriesTimeout());
			to.setRetriesAttempts(getRetriesAttempts());
			to.setDataTimeout(getDataTimeout());
			to.setDataPacketSize(getDataPacketSize());
			to.setDataSeparator(getDataSeparator());
			to.setIncludeSeparator(includeSeparator());
		}
	}

	public boolean isRawModeEnabled() {
		return super.getBooleanPreference(PREF_RAW_MODE, false);
	}

	/**
	 * Sets only the raw flag and the include-separator flag; the stored timeout, packet size and
	 * separator are left untouched for a later switch back to packet mode.
	 */
	public void setRawMode(boolean includeSeparator) {
		super.setBooleanPreference(PREF_RAW_MODE, true);
		super.setBooleanPreference(PREF_INCLUDE_SEPARATOR, includeSeparator);
	}

	public void setPacketMode(long dataTimeout, int packetSize,
			String separator, boolean includeSeparator) {
		super.setBooleanPreference(PREF_RAW_MODE, false);
		super.setLongPreference(PREF_DATA_TIMEOUT, dataTimeout);
		super.setIntPreference(PREF_DATA_PACKET_SIZE, packetSize);
		super.setStringPreference(PREF_DATA_SEPARATOR, separator);
		super.setBooleanPreference(PREF_INCLUDE_SEPARATOR, includeSeparator);
	}

	/**
	 * Builds a new list over the same shared preferences on every call and loads it before
	 * returning.
	 */
	public DataModifierList getSendDataPolicies() {
		DataModifierList res = new DataModifierList(new TPreferencesExt(
				getContext(), getSharedPreferences(), true));
		res.load();
		return res;
	}

	public float getFontSizeLogs() {
		return toFloat(PREF_FONT_SIZE_LOGS, 14);
	}

	public float getFontSizeData() {
		return toFloat(PREF_FONT_SIZE_DATA, 14);
	}

	/**
	 * Font sizes are stored as strings; a missing value or one that fails to parse falls back to
	 * the caller's default (14 for both callers).
	 */
	private float toFloat(String key, float defaultValue) {
		float res = defaultValue;
		String value = super.getSharedPreferences().getString(key, null);
		if (value != null) {
			try {
				res = Float.parseFloat(value);
			} catch (Throwable e) {
			}
		}
		return res;
	}

	@Override
	public boolean isKeyboardBeepEnabled() {
		// The keyboard keys are literal strings rather than imported constants.
		return super.getBooleanPreference("KEYBOARD_BEEP", false);
	}

	@Override
	public boolean isKeyboardVibrationEnabled() {
		return super.getBooleanPreference("KEYBOARD_VIBRATION", false);
	}

	public boolean isBidirectionalModeEnabled() {
		return super.getBooleanPreference(PREF_FORWARD_BIDIRECTIONAL_MODE,
				false);
	}

	public void setBidirectionalModeEnabled(boolean enabled) {
		super.setBooleanPreference(PREF_FORWARD_BIDIRECTIONAL_MODE, enabled);
	}

}
