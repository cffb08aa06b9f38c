/*
 * Keeps the barcode scanner settings in a preference store and binds them to an Android preference
 * screen. Getters and setters read and write keys through TPreferencesExt. Setting flash, silent
 * scan or auto focus also writes a second key under the name that the capture code reads.
 * setPreferenceScreen fills the screen's entries, ties them to the camera scanner entry and
 * registers this object as their change listener. onPreferenceChange then refreshes summaries,
 * enables or disables dependent entries and passes each change on to an optional listener.
 */
package com.milerio.zxing.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CapturePortraitActivity;
import com.google.zxing.client.android.DecodeFormatManager;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.camera.FrontLightMode;
import com.milerio.android.preference.TPreferencesExt;
import com.milerio.android.util.CameraUtils;
import com.milerio.zxing.client.android.preference.PreferencesFilterZxing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

/**
 * The android.preference classes used here are deprecated platform APIs, so the warning is
 * silenced for the whole class.
 */
@SuppressWarnings ("deprecation")
public class ZxingConfiguration implements Preference.OnPreferenceChangeListener {

	private static final String TAG 						= "ZxingPreferences";
 
	// The 1D set is the decode manager's own collection, so both always list the same formats.
	public static final Collection<BarcodeFormat> ONE_D_FORMATS = DecodeFormatManager.ONE_D_FORMATS;
	public static final Collection<BarcodeFormat> TWO_D_FORMATS = EnumSet.of (BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417, 
		 												                              BarcodeFormat.QR_CODE);

	// Shared instance cached by getInstance; it is built without a camera scanner list.
	private static ZxingConfiguration s_instance = null;

	private TPreferencesExt 		 m_preferences;
	// True only while setPreferenceScreen runs, so the change handler can skip the external
	// scanner dialog for the calls made during setup.
	private boolean					 m_bInitializing = false;
	// Stays null unless a createWithCameras factory built it; getCameraScanner,
	// getCameraScannerSelected and the camera scanner entry all read from it.
	private CameraScannerList		 m_cameraScannersList;
	// Context used by getBarcodeFormats to open the default SharedPreferences.
	private Context                 m_ctx;

	// Graphical subfields/parameters (available only with ui version)
	private Preference		m_cameraScanner;			// graphic object to enable/disable camera scanner
	// Starts true and changes only through setPreferenceCameraScannerActive; the scanner entry is
	// enabled only when this and m_bCameraAvailable are both true.
	private boolean			m_bCameraScannerActive;		// camera scanner status active (registered)
	// Starts false and is set from CameraUtils only inside setPreferenceScreen, so the entry stays
	// disabled until a screen has been bound.
	private boolean			m_bCameraAvailable; 		// camera scanner available (hardware)
	private Preference		m_cameraScannerAdvanced;

	// Entries kept from the last bound screen so that a scanner change can enable or disable them;
	// each is null if that screen lacks the key.
	private Preference m_prefAutoFocus;
	private Preference m_prefAutoFocusCompatibilityMode;

	private Preference m_prefAutoFocusDelay;

	private Preference m_prefBarcode1DList;

	private Preference m_prefBarcode2DList;

	private Preference m_prefFlashEnabled;

	private Preference m_prefSilentScan;
	// Optional callback; it is told about every preference change that onPreferenceChange handles.
	private ZxingConfigurationListener m_listener;



	// Protected so that instances come from the static factories, which decide whether the scanner
	// list exists.
	protected ZxingConfiguration (Context ctx, TPreferencesExt preferences) {
		this.m_preferences = preferences;
		this.m_ctx         = ctx;
		this.m_listener    = null;

		// initialization of fields for camera scanner
		// enabled(*)/disabled for this application
		// (*) on init we use full capabilities, then
		//     user can disable all with preferences.
		this.m_bCameraScannerActive = true;
		this.m_bCameraAvailable     = false;  // false because we want to check
	}


	// Uses the context held by the preferences object; no camera scanner list is created.
	public static ZxingConfiguration createWithoutCameras (TPreferencesExt preferences) {
		ZxingConfiguration res = new ZxingConfiguration (preferences.getContext(), preferences);
		return res;
	}

	public static ZxingConfiguration createWithoutCameras (Context ctx) {
		// Builds its own TPreferencesExt over the given context.
		ZxingConfiguration res = new ZxingConfiguration (ctx, new TPreferencesExt (ctx, true));
		return res;
	}

	// Builds the scanner list and, when asked, registers CaptureActivity and
	// CapturePortraitActivity as built-in scanners.
	public static ZxingConfiguration createWithCameras (TPreferencesExt preferences, boolean bAddInternalScanners) {
		ZxingConfiguration res = createWithoutCameras (preferences);	
		res.initCameraScannerList (res.m_ctx, bAddInternalScanners);
		return res;
	}

	public static ZxingConfiguration createWithCameras (Context ctx, boolean bAddInternalScanners) {
		ZxingConfiguration res = createWithoutCameras (ctx);	
		res.initCameraScannerList (res.m_ctx, bAddInternalScanners);
		return res;
	}

	// Lazy and unsynchronized; the first call's context is kept for the life of the process, and
	// later contexts are ignored.
	public static ZxingConfiguration getInstance (Context ctx) { 
		if (s_instance == null) s_instance = createWithoutCameras (ctx);
		return s_instance;
	}

	// The list must exist before setPreferenceScreen or any scanner lookup runs.
	private void initCameraScannerList (Context ctx, boolean addInternalScanners) {
		this.m_cameraScannersList = CameraScannerList.create (ctx);
		if (addInternalScanners)
			this.m_cameraScannersList.registerCameraScanners (ctx, CaptureActivity.class, CapturePortraitActivity.class);
	}

	// ******************************************************************************
	// Preference setup
	// ******************************************************************************


	public void setPreferenceScreen (final PreferenceScreen ps) {
		// Raised first so that the onPreferenceChange calls below do not open the external scanner
		// dialog.
		this.m_bInitializing = true;
		final Context ctx = ps.getContext();
		Preference pref;
		
		// Entries are tied to the scanner entry only when the screen has one.
		boolean bScannerSettingFound = ps.findPreference (PreferencesFilterZxing.PREF_CAMERA_SCANNER) != null;
		
		pref = this.setOnPreferenceChangeListener (ps, PreferencesFilterZxing.PREF_AUTO_FOCUS_ENABLED);
		if (pref != null) {
			if (bScannerSettingFound) pref.setDependency (PreferencesFilterZxing.PREF_CAMERA_SCANNER);
			((CheckBoxPreference)pref).setChecked (this.isAutoFocusEnabled());
		}
		this.m_prefAutoFocus = pref;
		// The delay entry starts enabled only if auto focus is on, and its summary shows the
		// stored delay.
		pref = this.setOnPreferenceChangeListener (ps, PreferencesFilterZxing.PREF_AUTO_FOCUS_DELAY);
		if (pref != null) {
			if (bScannerSettingFound) pref.setDependency (PreferencesFilterZxing.PREF_CAMERA_SCANNER);

			this.m_prefAutoFocusDelay = pref;
			
			this.m_prefAutoFocusDelay.setEnabled (this.isAutoFocusEnabled());
			this.m_prefAutoFocusDelay.setSummary (ctx.getString (R.string.zxing_preferences_auto_focus_delay_summary, this.getAutoFocusDelay()));
		}
		pref =  ps.findPreference (PreferencesFilterZxing.PREF_AUTO_FOCUS_COMPATIBILITY_MODE);
		if (pref != null && bScannerSettingFound) pref.setDependency (PreferencesFilterZxing.PREF_CAMERA_SCANNER);
		this.m_prefAutoFocusCompatibilityMode = pref;
		
		
		pref = ps.findPreference (PreferencesFilterZxing.PREF_BATCH_ENABLED);
		if (pref != null) {
			if (bScannerSettingFound) pref.setDependency (PreferencesFilterZxing.PREF_CAMERA_SCANNER);
			((CheckBoxPreference)pref).setChecked (this.isBatchEnabled());
		}
		// The pause text is filled from storage, and the handler is then run directly with the
		// long value to set the summary.
		pref = this.setOnPreferenceChangeListener (ps, PreferencesFilterZxing.PREF_BATCH_PAUSE);
		if (pref != null) {
			pref.setDependency (PreferencesFilterZxing.PREF_BATCH_ENABLED);
			long pause = this.getBatchPause();
			((EditTextPreference)pref).setText (String.valueOf(pause));
			this.onPreferenceChange (pref, pause);
		}
		
		// Both format lists are kept so a later scanner change can enable or disable them.
		pref = this.setOnPreferenceChangeListener (ps, PreferencesFilterZxing.PREF_BARCODE_1D_LIST);
		if (pref != null && bScannerSettingFound) pref.setDependency (PreferencesFilterZxing.PREF_CAMERA_SCANNER);
		this.m_prefBarcode1DList = pref;
		
		pref = this.setOnPreferenceChangeListener (ps, PreferencesFilterZxing.PREF_BARCODE_2D_LIST);
		if (pref != null && bScannerSettingFound) pref.setDependency (PreferencesFilterZxing.PREF_CAMERA_SCANNER);
		this.m_prefBarcode2DList = pref;
		
		pref = this.setOnPreferenceChangeListener (ps, PreferencesFilterZxing.PREF_FLASH_ENABLED);
		if (pref != null) {
			if (bScannerSettingFound) pref.setDependency (PreferencesFilterZxing.PREF_CAMERA_SCANNER);
			((CheckBoxPreference)pref).setChecked (this.isFlashEnabled());
		}
		this.m_prefFlashEnabled = pref;
		
		pref = this.setOnPreferenceChangeListener (ps, PreferencesFilterZxing.PREF_SILENT_SCAN);
		if (pref != null) {
			if (bScannerSettingFound) pref.setDependency (PreferencesFilterZxing.PREF_CAMERA_SCANNER);
			((CheckBoxPreference)pref).setChecked (this.isSilentScanEnabled());
		}
		
		this.m_prefSilentScan = pref;

		// The stored charset name is matched against the resource's entry values. The list shows
		// index 0 when nothing matches or when getDefaultCharSetName returns null.
		pref = this.setOnPreferenceChangeListener (ps, PreferencesFilterZxing.PREF_DEFAULT_CHARSET);
		if (pref != null) {
			final String[] values = ctx.getResources ().getStringArray (R.array.zxing_preferences_charset_entryValues);
			
			String selected = this.getDefaultCharSetName ();
			int i, selectedIndex = 0;
			// Setting selected to null on a match ends the loop, so the first match wins. For
			// example, a match at values[2] gives selectedIndex 2 and the loop stops.
			for (i = 0; selected != null && i < values.length; i++) {
				if (values[i].equals (selected)) {
					selectedIndex = i;
					selected      = null;
				}
			}
			((ListPreference)pref).setValueIndex (selectedIndex);
			if (bScannerSettingFound) pref.setDependency (PreferencesFilterZxing.PREF_CAMERA_SCANNER);
		}

		
		// fill list of camera scanners
		this.m_bCameraAvailable = CameraUtils.isCameraAvailable (ctx);
		// Left null when the screen has no scanner entry; the advanced entry below then starts
		// disabled.
		CameraScanner cameraScannerSelected = null;
		// Reading the scanner list here needs an instance made by a createWithCameras factory.
		pref = this.setOnPreferenceChangeListener (ps, PreferencesFilterZxing.PREF_CAMERA_SCANNER);
		if (pref != null) {
			ListPreference lp = (ListPreference) pref;
			this.m_cameraScannersList.populate (lp);
			// Falls back to the list's default scanner when the stored key is missing or unknown.
			cameraScannerSelected = this.getCameraScannerSelected ();
			// select input system in list
			String value = cameraScannerSelected == null ? null : cameraScannerSelected.getKey ();
			lp.setValue (value);
			// Runs the handler with the selection so that dependent entries match an internal or
			// external scanner; m_cameraScannerAdvanced is still unset at this point, so the
			// handler skips it.
			this.onPreferenceChange (pref, value);
			
			// A camera must be present and the scanner option active; otherwise the entry stays
			// disabled.
			pref.setEnabled (this.m_bCameraAvailable && this.m_bCameraScannerActive);				
			if (!this.m_bCameraAvailable)
				pref.setSummary (R.string.zxing_preferences_camera_scanner_summary_no_scanner);
			else 
				pref.setSummary (ctx.getString (R.string.zxing_preferences_camera_scanner_summary, cameraScannerSelected.getName()));

			this.m_cameraScanner = pref;
		}
		
		// Setup "preference_camera_scanner_advanced" entry
		pref = ps.findPreference (PreferencesFilterZxing.PREF_CAMERA_SCANNER_ADVANCED);
		if (pref != null) {			
			pref.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
				@Override
				public boolean onPreferenceClick (Preference preference) {
					// The scanner is looked up again at click time, so the intent belongs to the
					// current selection.
					Intent intent = ZxingConfiguration.this.getCameraScannerSelected().getAdvancedSettings (ctx);
					if (intent != null) ctx.startActivity (intent);
					// Reports the click as handled only if an activity was started.
					return intent != null;
				}
			});
			pref.setDependency (PreferencesFilterZxing.PREF_CAMERA_SCANNER);
			// At setup the advanced entry also needs a camera to be present; later scanner changes
			// do not check this.
			this.setCameraScannerAdvancedEnabled (pref, cameraScannerSelected, true);
			this.m_cameraScannerAdvanced = pref;
		}
		pref = this.setOnPreferenceChangeListener(ps, PreferencesFilterZxing.PREF_HISTORY_SIZE);
		if (pref != null) {
			int iValue = this.getHistorySize ();
			// The stored size becomes the default value, and the handler shows it in the summary.
			pref.setDefaultValue (iValue);
			this.onPreferenceChange (pref, iValue);
		}
		// Cleared last so that only user changes made after setup show the external scanner
		// dialog.
		this.m_bInitializing = false;
	}
	
	// Enabled only for a non-null scanner that is not a CameraScannerIntent. When
	// bEnableOnlyIfAvailable is set, a camera must also be present.
	private void setCameraScannerAdvancedEnabled (Preference preference, CameraScanner scanner, boolean bEnableOnlyIfAvailable) {
		if (preference != null) {
			boolean bEnabled = scanner != null && !(scanner instanceof CameraScannerIntent);
			if (bEnabled && bEnableOnlyIfAvailable) bEnabled = CameraUtils.isCameraAvailable (preference.getContext());
			preference.setEnabled (bEnabled);
		}
	}
	
	// Returns null without registering anything when the screen lacks the key; callers test for
	// null.
	private Preference setOnPreferenceChangeListener (PreferenceScreen ps, String sKey) {
		Preference pref = ps.findPreference (sKey);
		if (pref != null) pref.setOnPreferenceChangeListener (this);
		return pref;
	}

	// Returning true lets Android store the new value. False is returned for a null preference or
	// an unknown scanner key.
	@Override
	public boolean onPreferenceChange (Preference preference, Object newValue) {
		boolean res = false;
		if (preference != null) {
			res          = true;
			final Context ctx = preference.getContext ();
			String key   = preference.getKey ();

			if (key.equals (PreferencesFilterZxing.PREF_AUTO_FOCUS_ENABLED)) {
				this.setAutoFocusEnabled ((Boolean)newValue);
				if (this.m_prefAutoFocusDelay != null)
					this.m_prefAutoFocusDelay.setEnabled ((Boolean)newValue);
			} else if (key.equals (PreferencesFilterZxing.PREF_AUTO_FOCUS_DELAY)) {
				if (this.m_prefAutoFocusDelay != null)
					try {
						if (((String)newValue).length() == 0) {
							this.m_prefAutoFocusDelay.setSummary (ctx.getString (R.string.zxing_preferences_auto_focus_delay_summary, "0"));
						}
						else {
							this.m_prefAutoFocusDelay.setSummary (ctx.getString (R.string.zxing_preferences_auto_focus_delay_summary, newValue));
						}
					}
					catch (ClassCastException ex) {
						this.m_prefAutoFocusDelay.setSummary (ctx.getString (R.string.zxing_preferences_auto_focus_delay_summary, newValue));
					}
			} else if (key.equals (PreferencesFilterZxing.PREF_BATCH_PAUSE)) {
				try {
				preference.setSummary (ctx.getString (R.string.zxing_preferences_batch_pause_summary, newValue));
				}
				catch (ClassCastException ex) {
					preference.setSummary (ctx.getString (R.string.zxing_preferences_batch_pause_summary, "1000"));	
				}
			} else if (key.equals (PreferencesFilterZxing.PREF_FLASH_ENABLED)) {
				this.setFlashEnabled ((Boolean)newValue);
			} else if (key.equals (PreferencesFilterZxing.PREF_SILENT_SCAN))
				this.setSilentScanEnabled ((Boolean)newValue);
			else if (key.equals (PreferencesFilterZxing.PREF_CAMERA_SCANNER)) {
				// An unknown key rejects the change before the listener is called.
				CameraScanner cs = this.m_cameraScannersList.getCameraScanner (newValue.toString());
				if (cs == null) return false;
				
				// Every camera-specific option below is disabled while an external scanner is
				// chosen.
				final boolean isExternalScanner = !cs.isInternal();

				// Show message if switching on external scanner
				if (!this.m_bInitializing && isExternalScanner) {
					AlertDialog.Builder builder  = new AlertDialog.Builder (ctx);             
					builder.setTitle (R.string.zxing_preferences_external_scanner_selected_dialog_title);           
					builder.setMessage (R.string.zxing_preferences_external_scanner_selected_dialog_message);
					builder.setPositiveButton (R.string.zxing_preferences_external_scanner_selected_dialog_ok, null);
					builder.show ();
				}
	
				// Enable/disable options/settings depending on the chosen camera
				if (this.m_prefAutoFocus != null) this.m_prefAutoFocus.setEnabled (!isExternalScanner);
				// The delay needs both an internal scanner and auto focus enabled.
				if (this.m_prefAutoFocusDelay != null) this.m_prefAutoFocusDelay.setEnabled (!isExternalScanner && this.isAutoFocusEnabled());
				if (this.m_prefAutoFocusCompatibilityMode != null) this.m_prefAutoFocusCompatibilityMode.setEnabled (!isExternalScanner);
				
				if (this.m_prefBarcode1DList != null) this.m_prefBarcode1DList.setEnabled (!isExternalScanner);
				if (this.m_prefBarcode2DList != null) this.m_prefBarcode2DList.setEnabled (!isExternalScanner);
				
				if (this.m_prefFlashEnabled != null) this.m_prefFlashEnabled.setEnabled (!isExternalScanner);
				
				
				if (this.m_prefSilentScan != null) this.m_prefSilentScan.setEnabled (!isExternalScanner);
				
				preference.setSummary (ctx.getString (R.string.zxing_preferences_camera_scanner_summary, cs.getName()));
				// After setup the advanced entry follows the scanner type alone, without checking
				// for a camera.
				this.setCameraScannerAdvancedEnabled (this.m_cameraScannerAdvanced, cs, false);
			} else if (key.equals (PreferencesFilterZxing.PREF_HISTORY_SIZE)) {
				preference.setSummary (ctx.getString (R.string.zxing_preferences_history_size_summary, newValue));
			}
			
			// Runs for every handled key, including keys that none of the branches above match.
			if (this.m_listener != null)
				this.m_listener.onZxingPreferenceChanged (preference, newValue);
		}
		return res;
	}


	// ******************************************************************************
	// Getter/Setter
	// ******************************************************************************

	public CameraScanner getCameraScannerSelected () {
		return this.getCameraScanner (this.m_preferences.readString_DefResource (PreferencesFilterZxing.PREF_CAMERA_SCANNER, R.string.ZXING_CAMERA_SCANNER));
	}

	// A null key, a lookup that throws or a lookup that finds nothing all give the list's default
	// scanner.
	public CameraScanner getCameraScanner (String sKey) {
		CameraScanner res = null; 
		if (sKey != null) try {
			res = this.m_cameraScannersList.getCameraScanner (sKey);
		} catch (Throwable ex) {
			Log.e (TAG, "Error while creating barcode scanner from " + sKey, ex);
		}
		if (res == null) res = this.m_cameraScannersList.getDefaultCameraScanner ();
		return res;
	}

	public boolean setCameraScannerSelected (Object key) {
		// Writes the key as given and does not check it against the scanner list.
		return this.m_preferences.writeString (PreferencesFilterZxing.PREF_CAMERA_SCANNER, key);
	}
	
	public boolean isBatchEnabled () {
		return this.m_preferences.readBoolean_DefResource (PreferencesFilterZxing.PREF_BATCH_ENABLED, R.bool.ZXING_BATCH_ENABLED);
	}
	
	public boolean setBatchEnabled (Object enabled) {
		return this.m_preferences.writeBoolean (PreferencesFilterZxing.PREF_BATCH_ENABLED, enabled);
	}
	
	public long getBatchPause () {
		// Stored as a string and read back as a long, with the default taken from a resource.
		return this.m_preferences.readLong_FromString_DefResource (PreferencesFilterZxing.PREF_BATCH_PAUSE, R.integer.ZXING_BATCH_PAUSE);
	}
	
	public boolean setBatchPause (Object pause) {
		return this.m_preferences.writeLong_ToString (PreferencesFilterZxing.PREF_BATCH_PAUSE, pause);
	}

	public boolean isFlashEnabled() {
		return this.m_preferences.readBoolean_DefResource (PreferencesFilterZxing.PREF_FLASH_ENABLED, R.bool.ZXING_FLASH_ENABLED);
	}

	public boolean setFlashEnabled (boolean bEnabled) {
		// The zxing key is updated only after a successful write.
		boolean bOk = this.m_preferences.writeBoolean (PreferencesFilterZxing.PREF_FLASH_ENABLED, bEnabled);
		if (bOk) this.updateFlashEnabled_ToZxing ();
		return bOk;
	}

	/**
	 * Update flash enabled status in Zxing's SharedPreferences
	 * This method is necessary because Zxing uses its own flash option preference
	 * to enable/disable flashlight.
	 */
	public void updateFlashEnabled_ToZxing () {
		// Writes the front light mode key read by the capture code, ON or OFF from the stored
		// flash flag.
		this.m_preferences.writeString (
				"preferences_front_light_mode",
				this.isFlashEnabled() ? FrontLightMode.ON.toString() : FrontLightMode.OFF.toString());
	}

	// Only ON maps to true; any other mode, AUTO included, gives false.
	public static boolean frontLightModeToFlashEnabled (FrontLightMode eMode) {
		boolean bEnabled;
		switch (eMode) {
		case ON:
			bEnabled = true;
			break;
		default:
			bEnabled = false;
		}
		return bEnabled;
	}

	public boolean isSilentScanEnabled() {
		return this.m_preferences.readBoolean_DefResource (PreferencesFilterZxing.PREF_SILENT_SCAN, R.bool.ZXING_SILENT_SCAN);
	}

	public boolean setSilentScanEnabled (boolean bEnabled) {
		boolean bOk = this.m_preferences.writeBoolean (PreferencesFilterZxing.PREF_SILENT_SCAN, bEnabled);
		if (bOk) this.updateSilentScan_ToZxing ();
		return bOk;
	}
	private void updateSilentScan_ToZxing() {
		// Written inverted: silent scan on turns the beep key off.
		this.m_preferences.setBoolean ("preferences_play_beep", !this.isSilentScanEnabled());
	}

	public boolean isAutoFocusEnabled() {
		// Defaults to true when nothing is stored, with no resource default.
		return this.m_preferences.readBoolean (PreferencesFilterZxing.PREF_AUTO_FOCUS_ENABLED, true);
	}

	public boolean setAutoFocusEnabled (boolean bEnabled) {
		boolean bOk = this.m_preferences.writeBoolean (PreferencesFilterZxing.PREF_AUTO_FOCUS_ENABLED, bEnabled);
		if (bOk) this.updateAutoFocusEnabled_ToZxing();
		return bOk;
	}
	
	private void updateAutoFocusEnabled_ToZxing() {
		this.m_preferences.writeBoolean ("preferences_auto_focus", this.isAutoFocusEnabled());
	}
	
	
	public boolean isAutoFocusCompatibilityMode() {
		// Defaults to false when nothing is stored.
		return this.m_preferences.getBoolean (PreferencesFilterZxing.PREF_AUTO_FOCUS_COMPATIBILITY_MODE, false);
	}

	public int getHistorySize () {
		return this.m_preferences.readInt_FromString_DefResource (PreferencesFilterZxing.PREF_HISTORY_SIZE, R.integer.ZXING_HISTORY_SIZE);
	}

	public String getDefaultCharSetName () {
		String value = this.m_preferences.readString (PreferencesFilterZxing.PREF_DEFAULT_CHARSET, null);
		// Both an unset value and the DEFAULT entry give null, meaning no charset is forced.
		if (value == null || value.equals ("DEFAULT")) value = null;
		return value;
	}


	public boolean setDefaultCharSet (Object value) {
		return this.m_preferences.writeString (PreferencesFilterZxing.PREF_DEFAULT_CHARSET, value);
	}

	// Reads the default SharedPreferences of m_ctx directly rather than going through
	// m_preferences.
	public Collection<BarcodeFormat> getBarcodeFormats() {

		List<BarcodeFormat> barcodeFormats = new ArrayList<BarcodeFormat>();
		List<String> barcodeFormatsStrings = new ArrayList<String>();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_ctx);

		// The 1D and 2D selections are merged into one list; a name in both sets appears twice.
		barcodeFormatsStrings.addAll(prefs.getStringSet(PreferencesFilterZxing.PREF_BARCODE_1D_LIST, new HashSet<>()));
		barcodeFormatsStrings.addAll(prefs.getStringSet(PreferencesFilterZxing.PREF_BARCODE_2D_LIST, new HashSet<>()));

		// No selected format at all means every BarcodeFormat value is allowed.
		if (barcodeFormatsStrings.size() == 0) {
			// no format selected: use all formats
			barcodeFormats = new ArrayList<BarcodeFormat>(Arrays.asList(BarcodeFormat.values()));
		} else {
			for (int i = 0; i < barcodeFormatsStrings.size(); i++) {
				// Each stored name must match a BarcodeFormat constant; valueOf throws
				// IllegalArgumentException for any other name.
				barcodeFormats.add(BarcodeFormat.valueOf(barcodeFormatsStrings.get(i)));
			}
		}
		return barcodeFormats;
	}

	public long getAutoFocusDelay () {
		return this.m_preferences.readLong_FromString_DefResource (PreferencesFilterZxing.PREF_AUTO_FOCUS_DELAY, R.integer.ZXING_AUTO_FOCUS_DELAY);
	}

	// ******************************************************************************
	// Graphic/Options Getter/Setter
	// ******************************************************************************

	public boolean isPreferenceCameraScannerActive () {
		return this.m_bCameraScannerActive;
	}

	// Updates the bound scanner entry straight away, if there is one; a camera must still be
	// present for it to be enabled.
	public void setPreferenceCameraScannerActive (boolean bEnabled) {
		this.m_bCameraScannerActive = bEnabled;
		if (this.m_cameraScanner != null)
			this.m_cameraScanner.setEnabled (this.m_bCameraAvailable && this.m_bCameraScannerActive);
	}

	public ZxingConfigurationListener getListener() {
		return this.m_listener;
	}

	public void setListener (ZxingConfigurationListener listener) {
		this.m_listener = listener;
	}	

	public interface ZxingConfigurationListener {
		public void onZxingPreferenceChanged (final Preference preference, Object newValue);
	}

	// Copies all three mirrored settings to the keys the capture code reads, in case they have
	// gone out of step with the stored values.
	public void updateZxingPreferences () {
		this.updateFlashEnabled_ToZxing ();
		this.updateSilentScan_ToZxing ();
		this.updateAutoFocusEnabled_ToZxing ();		
	}
}
