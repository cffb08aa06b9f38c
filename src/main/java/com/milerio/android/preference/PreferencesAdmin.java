package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.util.FileUtil;
import com.milerio.android.util.MediaUtil;
import com.milerio.android.util.PropertyGroup;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class is responsible to allow users to load, download, export or save their
 * preferences. It will take care of correct formatting of the
 * application-specific preferences file.
 * 
 */
public class PreferencesAdmin {

	// Singleton Instance
	private static PreferencesAdmin s_instance= null;

	// Logger
	protected static ILogger logger= LoggerFactory.getLogger("TEC-IT Preferences");

	// Files
	private String m_sFileImport;
	/**
	 * Created lazily by getImportFile and rebuilt whenever the requested path changes.
	 */
	private PreferencesFile m_fileImport;
	private String m_sFileExport;
	private PreferencesFile m_fileExport;
	private String m_sFileDownload;
	private PreferencesFile m_fileDownload;

	// Application
	private Context m_context;
	private TPreferencesExt m_preferences;

	// Filters
	private Map<String, PreferencesFilter> m_mapFilters;
	/**
	 * The union of field names over all registered filters. It rejects duplicates and flags stored
	 * keys that no filter declares.
	 */
	private Set<String> m_setFieldNames;

	protected PreferencesAdmin(TApplication application, TPreferencesExt prefs) {

		m_context= application;

		// Get default preference file names
		String sFileDefault= m_context.getString(com.milerio.android.commons.R.string.commons_preference_file_name);

		// preferences download file = <publicdir>/Download/<default.name>
		m_sFileDownload= FileUtil.getDownloadFile(sFileDefault).getAbsolutePath();
		logger.trace("PreferencesAdmin.PreferencesAdmin: m_sFileDownload='%s'", m_sFileDownload);

		// preferences export file = <privatedir>/<properties>/<default.name>
		try {
			m_sFileExport= FileUtil.getApplicationFolderFile(application, sFileDefault).getAbsolutePath();
		} catch (IOException e) {
			// Something went wrong try an export file <publicdir>/<default.name>
			m_sFileExport= FileUtil.getExternalFile(sFileDefault).getAbsolutePath();
		}
		logger.trace("PreferencesAdmin.PreferencesAdmin: m_sFileExport='%s'", m_sFileExport);

		// preferences import file = last export file
		m_sFileImport= m_sFileExport;
		logger.trace("PreferencesAdmin.PreferencesAdmin: m_sFileImport='%s'", m_sFileImport);

		// create file access objects
		m_fileDownload= PreferencesFile.create(application, m_sFileDownload);
		// No import file object is created here; getImportFile builds it on first use.
		m_fileExport= PreferencesFile.create(application, m_sFileExport);

		// Store the preferences
		m_preferences= prefs;

		// Initialise the filter storage
		m_mapFilters= new HashMap<String, PreferencesFilter>();

		// Initialise Fields storage to avoid duplicate names
		m_setFieldNames= new HashSet<String>();
	}

	/**
	 * The first call wins. Later calls return the existing instance and ignore their arguments.
	 */
	public static PreferencesAdmin create(TApplication application, TPreferencesExt prefs) {

		if (s_instance == null) {
			// Instance create
			s_instance= new PreferencesAdmin(application, prefs);
		}

		return s_instance;
	}

	public void registerFilter(PreferencesFilter filter) throws PreferenceException {

		String sFilter= filter.getName();
		// Names are checked before anything is stored, so a rejected filter leaves no trace.
		// Legacy migration runs before inflatePreferences.
		if (m_mapFilters.containsKey(sFilter)) {
			throw new PreferenceException("Internal Exception: Preference filter with name '" + sFilter + "' already exists.");
		}

		// check and add field names to mapper
		checkAndAddFieldNames(sFilter, filter.getFieldNames());

		// add the filter
		m_mapFilters.put(sFilter, filter);

		// check and migrate the obsolete preference fields
		filter.checkAndMigrateLegacyFields(m_preferences);

		// add the preference items
		filter.inflatePreferences(m_context);
	}

	public boolean loadPreferencesDownload(boolean bRenameAfter, boolean bShowMsg) {

		String sFileImport= m_fileDownload.getPreferencesFileName();

		// The .imported suffix keeps the file from being picked up by the next download import.
		String sFileImported= sFileImport + ".imported";

		boolean bLoaded= false;
		String sMsg= "";

		// Check preference file is available
		boolean bFileVisible= m_fileDownload.isPreferencesFileAvailable();
		// Availability is captured before loading, so a missing download file shows no error
		// toast.
		try {
			// import properties
			loadPreferences(m_fileDownload);
			// loading worked
			bLoaded= true;

			// The rename happens only after a successful load. A rename failure is logged, but
			// bLoaded stays true.
			if (bRenameAfter) {
				// rename the properties file to avoid repeating import
				FileUtil.moveFile(sFileImport, sFileImported);

				// scan used files
				MediaUtil.scanFiles(m_context, new String[] { sFileImport, sFileImported });
			}

		} catch (PreferenceException e) {
			// Only a load failure fills sMsg; an empty message suppresses the error toast.
			sMsg= e.getLocalizedMessage();
			logger.warn("PreferencesAdmin.loadPreferences: NO Properties loaded:\n%s", sMsg);
		} catch (IOException ex) {
			logger.warn("PreferencesAdmin.loadPreferences: Could not rename preference file '%1$s' to '%2$s':\n%3$s", sFileImport, sFileImported, ex
					.getLocalizedMessage());
		}

		if (bShowMsg) {
			if (bLoaded) {
				sMsg= m_context.getString(R.string.commons_preferences_import_preferences_message, sFileImport);
				Toast.makeText(m_context, sMsg, Toast.LENGTH_LONG).show();
			} else {
				// Not available is not an error for download file
				if (bFileVisible && sMsg.length() > 0) {
					sMsg= m_context.getString(R.string.commons_preferences_import_preferences_error, sFileImport, sMsg);
					Toast.makeText(m_context, sMsg, Toast.LENGTH_LONG).show();
				}
			}
		}

		return bLoaded;
	}

	public void loadPreferences(String sFilePath) throws PreferenceException {
		loadPreferences(getImportFile(sFilePath));
	}

	private void loadPreferences(PreferencesFile filePref) throws PreferenceException {
		logger.trace("PreferencesAdmin.loadPreferences: IN");

		// Load the file
		PropertyGroup propGrp= filePref.loadPreferences();

		// An empty group counts as failure, with the file's error text as the message.
		if (propGrp.isEmpty()) {
			// no fields to import
			throw new PreferenceException(filePref.getError());
		}

		logger.trace("PreferencesAdmin.loadPreferences: Properties loaded");

		// Set the preferences from the file fields
		if (!propGrp.isEmpty()) {
			applyInputFilters(propGrp, m_preferences);
		}

		// check all fields imported ...
		logFields(false);

		logger.trace("PreferencesAdmin.loadPreferences: OUT");
	}

	public void savePreferences() throws PreferenceException {
		try {
			// Create export file structure
			FileUtil.createPath(m_fileExport.getPreferencesFileName(), false);

			savePreferences(m_fileExport);
		} catch (IOException e) {
			// The IOException is not attached as the cause.
			throw new PreferenceException("Cannot create the preference file '" + m_fileExport.getPreferencesFileName() + "'");
		}
	}

	public void savePreferences(String sFilePath) throws PreferenceException {
		try {
			// Create export file structure
			FileUtil.createPath(sFilePath, false);

			// This also makes sFilePath the current import path, so a later import defaults to the
			// file just saved.
			savePreferences(getImportFile(sFilePath));
		} catch (IOException e) {
			throw new PreferenceException("Cannot create the preference file '" + sFilePath + "'");
		}
	}

	public void savePreferences(PreferencesFile filePref) throws PreferenceException {
		logger.trace("PreferencesAdmin.savePreferences: IN");

		// Create the property group filled with data
		PropertyGroup propGrp= applyOutputFilters(m_preferences);

		// Save preferences to file
		if (!propGrp.isEmpty()) {
			// Nothing is written when no filter produced output, but the error check below still
			// runs.
			filePref.savePreferences(propGrp);
		}

		// Check the result of saving the preferences
		String sMsgErr= filePref.getError();
		// The file reports errors through getError rather than throwing, so a non-empty message
		// means failure.
		if ((sMsgErr != null) && (sMsgErr.length() != 0)) {
			String sMsg= String.format("PreferencesAdmin.savePreferences: Properties could not be saved:\n%s", filePref.getError());
			logger.warn(sMsg);
			throw new PreferenceException(sMsg);
		}

		// scan export file
		String sFileName= filePref.getPreferencesFileName();
		MediaUtil.scanFile(m_context, sFileName);

		logger.trace("PreferencesAdmin.savePreferences: OUT");
	}

	public void logFields(boolean bOnlyMissing) {

		// Get all preference fields
		SharedPreferences prefs= m_preferences.getPreferences();
		Map<String, ?> mapPrefs= prefs.getAll();
		Set<String> setKeysPrefs= mapPrefs.keySet();

		for (String sKeyPrefs : setKeysPrefs) {
			// Stored keys that no registered filter declares are logged as errors, because they
			// would not be exported or imported.
			if (!m_setFieldNames.contains(sKeyPrefs)) {
				logger.error("+++ MISSING +++ '%s'", sKeyPrefs);
			} else {
				if (!bOnlyMissing) {
					logger.info("+++ FOUND   +++ '%s'", sKeyPrefs);
				}
			}
		}
	}

	private PreferencesFile getImportFile(String sFilePath) {

		// The file object is reused while the path is unchanged.
		if ((m_fileImport == null) || (!m_fileImport.getPreferencesFileName().equals(sFilePath))) {
			// The import file changed so create a new one
			m_sFileImport= sFilePath;
			// The cast holds because the constructor stores the TApplication as m_context.
			m_fileImport= PreferencesFile.create((TApplication) m_context, sFilePath);
		}

		return m_fileImport;
	}

	protected void applyInputFilters(PropertyGroup propsSrc, TPreferencesExt prefsDest) throws PreferenceException {

		// Iterate on all registered filters
		Set<String> setKeys= m_mapFilters.keySet();
		// HashMap order is unspecified, so filters must not depend on running in a particular
		// order.
		for (String sKey : setKeys) {
			// apply the filter
			m_mapFilters.get(sKey).fromFileToInternal(propsSrc, prefsDest);
		}
	}

	protected PropertyGroup applyOutputFilters(TPreferencesExt prefsSrc) throws PreferenceException {

		// Create destination property group
		PropertyGroup propsDest= new PropertyGroup();

		// Iterate on all registered filters
		Set<String> setKeys= m_mapFilters.keySet();
		for (String sKey : setKeys) {
			// apply the filter
			m_mapFilters.get(sKey).fromInternalToFile(prefsSrc, propsDest);
		}

		return propsDest;
	}

	protected void checkAndAddFieldNames(String sFilter, Set<String> setFieldNamesNew) throws PreferenceException {

		// assure all field names are new
		for (String sFieldName : setFieldNamesNew) {
			// Every name is checked before any is added, so a clash leaves the registered names
			// unchanged.
			if (m_setFieldNames.contains(sFieldName)) {
				throw new PreferenceException("Internal Exception: Field name already exists: Filter: '" + sFilter + "' Field Name:'" + sFieldName + "'");
			}
		}

		// all was OK add the field names
		m_setFieldNames.addAll(setFieldNamesNew);
	}

	/**
	 * Prints a property group
	 * 
	 * @param sTitle
	 *            The title used for output
	 * @param grp
	 *            The property group to print
	 */
	private void printPropertyGroup(String sTitle, PropertyGroup grp) {
		logger.debug(String.format("%1$s -- {\n%2$s} -- %3$s\n\n", sTitle, grp.toString(), sTitle));
	}

	/**
	 * Prints a preferences group
	 * 
	 * @param sTitle
	 *            The title used for output
	 * @param prefs
	 *            The preferences to print
	 */
	private void printPreferences(String sTitle, TPreferencesExt prefs) {
		Map<String, ?> mapPrefs= prefs.getPreferences().getAll();
		Set<String> setPrefs= mapPrefs.keySet();
		String[] asKeys= setPrefs.toArray(new String[setPrefs.size()]);
		// Sorted so that the log output is stable between runs.
		Arrays.sort(asKeys);

		StringBuilder sb= new StringBuilder(String.format("%s -- {\n", sTitle));

		for (String sKey : asKeys) {
			sb.append(String.format("  %1$s = '%2$s';\n", sKey, mapPrefs.get(sKey)));
		}

		sb.append(String.format("} -- %s\n\n", sTitle));

		logger.debug(sb.toString());
	}

	// ------------------
	// GETTERS / SETTERS
	// ------------------

	public static PreferencesAdmin getInstance() {
		// Null until create has been called.
		return s_instance;
	}

	/**
	 * Returns the current preferences import file.
	 * 
	 * @return The current preference import file.
	 */
	public String getFileImport() {
		return m_sFileImport;
	}

	/**
	 * Set the current preferences import file.
	 * 
	 * @param sFileImport
	 *            The preferences import file to set.
	 */
	public void setFileImport(String sFileImport) {
		// Changes only the reported path; getImportFile compares against the current file object
		// instead.
		m_sFileImport= sFileImport;
	}

	/**
	 * Returns the current preferences export file.
	 * 
	 * @return The current preferences export file.
	 */
	public String getFileExport() {
		return m_sFileExport;
	}

	/**
	 * Returns the current preferences download file.
	 * 
	 * @return The current preferences download file.
	 */
	public String getFileDownload() {
		return m_sFileDownload;
	}

}
