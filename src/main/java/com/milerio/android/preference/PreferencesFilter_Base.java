package com.milerio.android.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import com.milerio.android.util.PropertyGroup;
import com.milerio.commons.logger.ILogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Abstract base class which implements the general character of a preferences filter.
 * 
 * <p>This abstract class has to be utilised as base class for all file specific preference filters.
 * 
 * <p>For each preference filter all fields, which correspond to a filtered preference of 
 * the Android preferences system, have to be registered.
 * 
 */
public abstract class PreferencesFilter_Base implements PreferencesFilter {
	
	/**
	 * Shared with PreferencesAdmin, so every filter writes to the same logger instance.
	 */
	protected static ILogger logger = PreferencesAdmin.logger;
	
	/**
	 * This enumeration holds the available data type for preferences. 
	 * 
	 */
	public enum E_DataType {
		/** Marks an unknown data type or undefined value. */
		DT_UNKNOWN, 
		
		/**
		 * PreferencesSerializationHelper stores DT_INT, DT_LONG, DT_FLOAT, DT_TIME and DT_STRING
		 * values as plain strings. Only DT_BOOLEAN and DT_STRINGSET_API_V11 use typed storage.
		 * DT_STRINGSET is also kept as one generated string.
		 */
		DT_BOOLEAN, DT_FLOAT, DT_INT, DT_LONG, 
		DT_STRING, DT_STRINGSET, DT_STRINGSET_API_V11, DT_TIME;
	};
	
	/**
	 * This class represents a preference field. <br>
	 * It holds the field name, data type and an optional default value. 
	 * 
	 */
	protected class Field {
		
		/** The field name. */
		String m_sName;			
		/** The data type of the field. */
		E_DataType m_eDataType; 
		/** The default value as string or {@code null}. */
		String m_sValueDefault;

		/**
		 * Creates an instance of this class with the specified name, data type and 
		 * optional default value.
		 *  
		 * @param sName - the field name.
		 * @param eDataType - the data type of the field.
		 * @param sDefaultValue - the default value as string or {@code null}.
		 */
		Field(String sName, E_DataType eDataType, String sDefaultValue) {
			// The default is kept as text because it is written into the property file unchanged,
			// with no check against the data type.
			m_sName = sName;
			m_eDataType = eDataType;
			m_sValueDefault = sDefaultValue;
		}

		/** @return Returns the field name. */
		String getName() { return m_sName;}
		/** @return Returns the data type of the field. */
		E_DataType getDataType() { return m_eDataType; }
		/** @return Returns the optional default values as string or {@code null}. */
		String getDefaultValue() { return m_sValueDefault; }
	}
	
	private String m_sName;
	/**
	 * Keyed by field name, so a name can be registered only once; addField rejects duplicates.
	 */
	private Map<String, Field> m_mapFields;  // all registered preference fields for this filter
	private Set<String> m_setFieldNames; // all registered field names
	private String m_sVersionFieldName;  // name of the version info field
	/**
	 * Stays -1 when the deprecated constructor is used.
	 */
	private int m_nVersionCurrent;   // the current version of this filter
	private Set<Integer> m_setResourceFiles; // set of resource file IDs which correspond to this filter
	 
	/**
	 * Registers no version field. Version reads then use the key "<not set>" and compare against
	 * -1, so a store without that key never counts as needing migration.
	 */
	@Deprecated
	protected PreferencesFilter_Base(String sName) {
		m_sName = sName;
		m_mapFields = new HashMap<String, Field>();
		m_setFieldNames = new HashSet<String>();

		m_sVersionFieldName = "<not set>";
		m_nVersionCurrent = -1;
		
		m_setResourceFiles = new HashSet<Integer>();
	}

	/** 
	 * Creates an instance of this object using the name of the filter, the name of a field which
	 * holds filter version information and the current filter version. 
	 *  
	 * @param sName the name of the filter as string.
	 * @param sVersionFieldName the field name of the version information as string.
	 * @param nVersionCurrent the current filter version.
	 */
	protected PreferencesFilter_Base(String sName, String sVersionFieldName, int nVersionCurrent) {
		m_sName = sName;
		m_mapFields = new HashMap<String, Field>();
		m_setFieldNames = new HashSet<String>();
		
		m_sVersionFieldName = sVersionFieldName;
		m_nVersionCurrent = nVersionCurrent;

		m_setResourceFiles = new HashSet<Integer>();
		
		try {
			// The version field is registered first, as DT_INT with the current version as its
			// default. An export from a store that lacks the key therefore still writes the
			// current version.
			addField(m_sVersionFieldName, E_DataType.DT_INT, String.valueOf(m_nVersionCurrent));
		}
		catch (PreferenceException e) {
			// this exception should not occur
			logger.fatal("Internal Error: Cannot create version info field '%s'.", e, new Object[]{m_sVersionFieldName});
		}
	}


	/**
	 * Copies the registered fields first, then the custom properties, and calls
	 * onFinished_fromInternalToFile last. A field missing from the store is written only if it has
	 * a default; otherwise it is left out of the file. The helper only reads here, so no editor is
	 * opened and nothing needs committing.
	 */
	@Override
	public void fromInternalToFile(TPreferencesExt prefsSrc, PropertyGroup propGrpDest) throws PreferenceException {
		
		logger.debug("PreferencesFilter_Base.fromInternalToFile: IN");
		
		// retrieve all field names and the properties of the destination property group
		Set<String> setFields = getFieldNames();
		// The destination properties are filled in place.
		Properties propsDest = propGrpDest.getProperties();
		
		PreferencesSerializationHelper prefsSrcCheck = 
			new PreferencesSerializationHelper(prefsSrc.getPreferences());
		
		// copy all standard fields
		for(String sFieldName : setFields) {
			// Note: not all registered fields are currently available. Filters can handle this. 
			//       But we have to be tolerant, if there are not all registered 
			//       fields currently available.
			
			// check if source field currently available
			if(prefsSrc.contains(sFieldName) == true) {
			
				// retrieve field definition
				Field field = m_mapFields.get(sFieldName);
				
				logger.debug("PreferencesFilter_Base.fromInternalToFile: FIELD: '%1$s', DT: '%2$s'", sFieldName, field.getDataType());
				
				// copy all internal/public preferences to the properties group
				switch(field.getDataType()) {
				// The contains() check above keeps these getters from returning null, which
				// Properties.setProperty would reject. A key stored with a different type than
				// registered makes the string getters fail on read.
				case DT_BOOLEAN:
					propsDest.setProperty(sFieldName, prefsSrcCheck.getPreferenceBoolean(sFieldName)); 
					break;
					
				case DT_FLOAT:
					propsDest.setProperty(sFieldName, prefsSrcCheck.getPreferenceFloat(sFieldName));
					break;
					
				case DT_INT:
					propsDest.setProperty(sFieldName, prefsSrcCheck.getPreferenceInt(sFieldName));
					break;
					
				case DT_LONG:
					propsDest.setProperty(sFieldName, prefsSrcCheck.getPreferenceLong(sFieldName));
					break;
					
				case DT_STRING:
					propsDest.setProperty(sFieldName, prefsSrcCheck.getPreferenceString(sFieldName));
					break;
					
				case DT_STRINGSET:
					propsDest.setProperty(sFieldName, prefsSrcCheck.getPreferenceStringSet(sFieldName));
					break;
					
				case DT_STRINGSET_API_V11:
					propsDest.setProperty(sFieldName, prefsSrcCheck.getPreferenceStringSetV11(sFieldName));
					break;
				
				case DT_TIME:
					propsDest.setProperty(sFieldName, prefsSrcCheck.getPreferenceTime(sFieldName));
					break;
				} 
			}
			else {
				// set default value if field is not currently available, but default value exists
				if(m_mapFields.containsKey(sFieldName)) {
					Field field = m_mapFields.get(sFieldName);
					if(field.getDefaultValue() != null) {
						// The default text is written as is, e.g. version field default "3" for
						// current version 3.
						propsDest.setProperty(sFieldName, field.getDefaultValue());
					}
				}
			}
		}
		
		logger.debug("PreferencesFilter_Base.fromInternalToFile: standard fields copied");
		
		// copy all custom fields to the destination properties group
		copyCustomPropertiesToFile(prefsSrc, propGrpDest);
		
		logger.debug("PreferencesFilter_Base.fromInternalToFile: custom fields copied");
		
		// Reached only when neither copy step threw.
		onFinished_fromInternalToFile();
		
		logger.debug("PreferencesFilter_Base.fromInternalToFile: OUT");
	}
	

	/**
	 * Copies all custom/filter specific properties into the specified properties group.
	 * <p>This method is called from {@link #fromInternalToFile(TPreferencesExt, PropertyGroup)} 
	 * when all filter fields have been copied.
	 * <p>This method can be overridden from derived classes to copy added fields which are 
	 * not registered at the filter or to check additional side conditions.
	 * <p>The default implementation does nothing.
	 * 
	 * @param prefsSrc - the source preferences.
	 * @param propGrpDest - the destination properties group.
	 * 
	 * @throws PreferenceException in case of an error.
	 */
	public void copyCustomPropertiesToFile(TPreferencesExt prefsSrc, PropertyGroup propGrpDest) throws PreferenceException {
	}
	
	/**
	 * This method is called when all fields have been copied from preferences
	 * to a property group.
	 * <p>This method is called in the method 
	 * {@link #fromInternalToFile(TPreferencesExt, PropertyGroup)} after all 
	 * preferences have been copied successfully to the property group.
	 * <p>The default implementation does nothing.<br> 
	 * Can be overridden by derived filter class if required.
	 */
	public void onFinished_fromInternalToFile() {
	}

	/**
	 * Import order: migrate legacy keys, copy registered fields, copy custom properties, commit,
	 * then call onFinished_fromFileToInternal. Fields absent from the file keep their stored
	 * values.
	 */
	@Override
	public void fromFileToInternal(PropertyGroup propGrpSrc, TPreferencesExt prefsDest) throws PreferenceException {
		
		logger.debug("PreferencesFilter_Base.fromFileToInternal: IN");
		
		// retrieve all fields, all fields names and the property group
		Properties propsSrc = propGrpSrc.getProperties();
		PreferencesSerializationHelper prefsDestCheck = new PreferencesSerializationHelper(prefsDest.getPreferences());
				
		// Legacy migration of the source properties runs before this loop, so keys renamed by
		// migrateLegacyFields are imported under their current names.
		Set<String> setFields = getFieldNames();
		
		// Are legacy fields to be converted?
		if(isToBeMigrated(propsSrc) == true) {
			// migrate fields if requested
			migrateLegacyFields(propsSrc);			
		}

		// copy all standard fields from the property group to the preferences field
		for(String sFieldName : setFields) {
			// check if property field is available because due to forward/backward compatibility 
		    // the available fields can vary between different sources, versions of preferences.
			// We have to tolerate editors with less fields (backward compatibility) and inspectors
			// with more features (forward compatibility)
			// So only available import fields are copied 
			if(propsSrc.containsKey(sFieldName) == true) {
				// retrieve internal field definition 
				Field field = m_mapFields.get(sFieldName);
				
				
				logger.debug("PreferencesFilter_Base.fromFileToInternal: FIELD: '%1$s', DT: '%2$s'", sFieldName, field.getDataType());

				// Setters only queue edits on the helper's editor. The registered version field is
				// imported like any other field, so the stored version becomes the file's version.
				// A value that fails to parse throws and nothing is committed.
				switch(field.getDataType()) {
				case DT_BOOLEAN:
					prefsDestCheck.setPreferenceBoolean(sFieldName, propsSrc.getProperty(sFieldName));
					break;
					
				case DT_FLOAT:
					  prefsDestCheck.setPreferenceFloat(sFieldName, propsSrc.getProperty(sFieldName));
					break;

				case DT_INT:
					prefsDestCheck.setPreferenceInt(sFieldName, propsSrc.getProperty(sFieldName));
					break;

				case DT_LONG:
					prefsDestCheck.setPreferenceLong(sFieldName, propsSrc.getProperty(sFieldName));
					break;
					
				case DT_STRING:
					prefsDestCheck.setPreferenceString(sFieldName, propsSrc.getProperty(sFieldName));
					break;
				
				case DT_STRINGSET:
					prefsDestCheck.setPreferenceStringSet(sFieldName, propsSrc.getProperty(sFieldName));
					break;
					
				case DT_STRINGSET_API_V11:
					prefsDestCheck.setPreferenceStringSetV11(sFieldName, propsSrc.getProperty(sFieldName));
					break;
					
				case DT_TIME:
					prefsDestCheck.setPreferenceTime(sFieldName, propsSrc.getProperty(sFieldName));
					break;
				}
			}			
		}
		logger.debug("PreferencesFilter_Base.fromFileToInternal: standard fields copied");
		
		// copy all custom fields from the property group to the preferences field
		copyCustomPropertiesToInternal(propGrpSrc, prefsDest);
		
		logger.debug("PreferencesFilter_Base.fromFileToInternal: custom fields copied");

		// Commits every queued standard-field write at once. If any earlier step throws, close is
		// never reached and those writes are dropped. onFinished_fromFileToInternal runs only
		// after a successful commit.
		prefsDestCheck.close();
		
		onFinished_fromFileToInternal();
		
		logger.debug("PreferencesFilter_Base.fromFileToInternal: OUT");		
	}
	
	/**
	 * Copies all custom(filter specific) properties from the specified properties group
	 * to the specified preferences.
	 * <p>This method is called from {@link #fromFileToInternal(PropertyGroup, TPreferencesExt)} 
	 * when all filter fields have been copied.
	 * <p>This method can be overridden from derived classes to copy added fields which are 
	 * not registered at the filter or to check additional side conditions.
	 * <p>The default implementation does nothing.
	 * 
	 * @param propGrpSrc - the source properties group.
	 * @param prefsDest - the destination preferences.
	 * @throws PreferenceException in case of an error.
	 */
	public void copyCustomPropertiesToInternal(PropertyGroup propGrpSrc, TPreferencesExt prefsDest) throws PreferenceException  {
	}
	
	/**
	 * This method is called when all fields have been copied from a property group
	 * to preferences.
	 * <p>This method is called in the method 
	 * {@link #fromFileToInternal(PropertyGroup, TPreferencesExt)} after all 
	 * properties have been copied successfully to the preferences.
	 * <p>The default implementation does nothing.<br> 
	 * Can be overridden by derived filter class if required.
	 */
	public void onFinished_fromFileToInternal() {
	}

	/**
	 * Both decisions are taken before migrating, so migration cannot change them. The version is
	 * also rewritten when migration is skipped for an empty store, so a fresh install gets the
	 * current version and is not migrated later. Example: current version 3, stored "2", non-empty
	 * store, so legacy fields are migrated and then "3" is written.
	 */
	@Override
	public void checkAndMigrateLegacyFields(TPreferencesExt prefs) {
		boolean bMigrate = isToBeMigrated(prefs);
		boolean bVersionChanged = (readPreferenceVersion(prefs) != getVersionCurrent()); 
		
		// Are legacy fields to be converted?
		if(bMigrate == true) {
			// migrate fields if requested
			migrateLegacyFields(prefs);
		}
			
		// Is the convert to new version requested?
		if(bVersionChanged == true) {	
			// upgrade version in preferences store
			writePreferenceVersion(prefs);
		}
	}
	
	@Override
	public void inflatePreferences(Context ctx) {
		Set<Integer> setRes = getResourceFiles();
		
		for(Integer nResourceId : setRes) {
			// With readAgain set to true, Android reapplies the XML defaults on every call. It
			// fills only keys that have no value and never overwrites existing values.
			PreferenceManager.setDefaultValues(ctx, nResourceId, true);
		}
	}
		
	/**  
     * Converts legacy fields from a preferences store.
     * <p>This method is to be overridden in every filter 
     * which supports field migration.
     * <P>The default implementation does nothing.
     * 
	 * @param prefs the preferences to be migrated.
	 * @see #checkAndMigrateLegacyFields(TPreferencesExt)
	 */
	protected void migrateLegacyFields(TPreferencesExt prefs) {
	}

	/**
     * Converts legacy fields from a properties group.
     * <p>This method is to be overridden in every filter 
     * which supports field migration.
     * <P>The default implementation does nothing.
     * 
	 * @param props the properties to be migrated.
	 * @see #fromFileToInternal(PropertyGroup, TPreferencesExt)
	 */
	protected void migrateLegacyFields(Properties props) {
	}

	/**
	 * Registers a new preference field to this filter.
	 * 
	 * @param sFieldName the field name as string.
	 * @param eDataType the data type as {@link E_DataType} enumeration.
	 * @param sDefaultValue the optional default value.
	 * @throws PreferenceException in case of an error.
	 */
	protected final void addField(String sFieldName, E_DataType eDataType, String sDefaultValue) throws PreferenceException {
		// reject multiple configurations for the same key
		if(m_mapFields.containsKey(sFieldName) == true) {
			// This also fires when a subclass registers the version field name again, since the
			// constructor has already added it.
			throw new PreferenceException("Internal Exception: Preference filter '" +
					m_sName + "' already contains field '" + 
					sFieldName + "'.");
		}

		m_mapFields.put(sFieldName, new Field(sFieldName, eDataType, sDefaultValue)); 
	}
	
	/**
	 * Registers a new preference field to this filter.
	 * <p> no default value is set.
	 * 
	 * @param sFieldName the field name as string.
	 * @param eDataType the data type as {@link E_DataType} enumeration.
	 * @throws PreferenceException in case of an error.
	 */
	protected final void addField(String sFieldName, E_DataType eDataType) throws PreferenceException {
		// reject multiple configurations for the same key
		if(m_mapFields.containsKey(sFieldName) == true) {
			throw new PreferenceException("Internal Exception: Preference filter '" +
					m_sName + "' already contains field '" + 
					sFieldName + "'.");
		}
		
		m_mapFields.put(sFieldName, new Field(sFieldName, eDataType, null)); 
	}
	
	/**
	 * Removes a previously registered field from the filter.
	 * 
	 * @param sFieldName the name of the field to be removed.
	 * @return Returns true if the field has been removed, false otherwise.
	 */
	protected boolean removeField(String sFieldName) {
		// The version field can be removed like any other field. An unknown name returns false and
		// changes nothing.
		boolean bDone = false;
		
		if(m_mapFields.containsKey(sFieldName) == true) {
			m_mapFields.remove(sFieldName);
			bDone = true;
		}
		return bDone;
	}

	/**
	 * Checks if the field 'sFieldLegacy' of the preferences 'prefs' has a value and
	 * if so replace the value for field 'sField' with the value from field 'sFieldLegacy'.
	 * The legacy field is removed afterwards.
	 * 
	 * @param prefs the preferences to be edited.
	 * @param sField the name of the field that has to be updated.
	 * @param sFieldLegacy the name of the legacy field that has to be checked.
	 */
	protected void replaceLegacyField(TPreferencesExt prefs, String sField, String sFieldLegacy) {
		// check if field names are equal or not
		if(sField.equals(sFieldLegacy) == true) {
			// Equal names are rejected because the value is copied and then the legacy key is
			// removed, which would delete the value just written.
			throw new IllegalArgumentException("Parameters sField and sFieldLegacy must not be equal: '" + 
					sField + "'.");
		}

		// change preferences only if 'sFieldLegacy' contains an entry
		if(prefs.contains(sFieldLegacy) == true) {			
			PreferencesSerializationHelper prefsCheck = 
				new PreferencesSerializationHelper(prefs.getPreferences());
			
			// The target must be registered, since its data type selects both the typed read of
			// the legacy key and the typed write.
			Field field = m_mapFields.get(sField);
			if(field == null) {
				throw new IllegalArgumentException("Invalid or unknown field name: '" + sField + "'.");
			}
			
			// The legacy key is removed and the edits committed only after the typed copy
			// succeeds. On failure the error is logged, not rethrown, the legacy key stays and the
			// queued write is not committed.
			try {
				logger.debug("PreferencesFilter_Base.replaceLegacyField: FIELD_LEGACY: '%1$s', FIELD: '%2$s', DT: '%3$s'", sFieldLegacy, sField, field.getDataType());
				
				// setup preference copy depending on its type
				switch(field.getDataType()) {
				case DT_BOOLEAN:
					prefsCheck.setPreferenceBoolean(sField, prefsCheck.getPreferenceBoolean(sFieldLegacy));
					break;
					
				case DT_FLOAT:
					  prefsCheck.setPreferenceFloat(sField, prefsCheck.getPreferenceFloat(sFieldLegacy));
					  break;
					
				case DT_INT:
					prefsCheck.setPreferenceInt(sField, prefsCheck.getPreferenceInt(sFieldLegacy));
					break;
					
				case DT_LONG:
					prefsCheck.setPreferenceLong(sField, prefsCheck.getPreferenceLong(sFieldLegacy));
					break;
					
				case DT_STRING:
					prefsCheck.setPreferenceString(sField, prefsCheck.getPreferenceString(sFieldLegacy));
					break;
					
				case DT_STRINGSET:
					prefsCheck.setPreferenceStringSet(sField, prefsCheck.getPreferenceStringSet(sFieldLegacy));
					break;
				
				case DT_STRINGSET_API_V11:
					prefsCheck.setPreferenceStringSetV11(sField, prefsCheck.getPreferenceStringSetV11(sFieldLegacy));
					break;
				
				case DT_TIME:
					prefsCheck.setPreferenceTime(sField, prefsCheck.getPreferenceTime(sFieldLegacy));
					break;
				}
				
				// delete the legacy field
				prefs.remove(sFieldLegacy);
				
				// close preferences and commit changes
				prefsCheck.close();
				
			}
			catch (PreferenceException e) {
				logger.error("Cannot convert the legacy field '%1$s' to field: '%2$s.", e, new Object[]{sFieldLegacy, sField});				
			}
		}
	}

	/**
	 * Checks if the field 'sFieldLegacy' of the property group 'props' has a value and
	 * if so replace the value for field 'sField' with the value from field 'sFieldLegacy'.
	 * The legacy field is removed afterwards.
	 * 
	 * @param props the properties to be edited.
	 * @param sField the name of the field that has to be updated.
	 * @param sFieldLegacy the name of the legacy field that has to be checked.
	 */
	protected void replaceLegacyField(Properties props, String sField, String sFieldLegacy) {
		// retrieve value from legacy field
		String sValue = props.getProperty(sFieldLegacy);
		
		// change preferences only if 'sFieldLegacy' contains an entry
		if(sValue != null) {
			// Overwrites sField even if it already has a value. A missing legacy key leaves both
			// keys untouched.
			props.setProperty(sField, sValue);
			props.remove(sFieldLegacy);
		}
	}
	
	/** 
	 * Checks if the preference version has to be updated to the current version from the specified preferences. 
	 *  
	 * @param prefs the preferences.
	 * @return returns true if the upgrade has to be performed, false otherwise.
	 */
	protected boolean isToBeMigrated(TPreferencesExt prefs) {
		// retrieve current version
		int nVersionPrefs = readPreferenceVersion(prefs);
		
		// are legacy fields integrated?
		// Note: When the preferences exists, preferences were created with a different version,
		//       but if there are no preferences, this means that we have
		//       a fresh installation and it is not necessary to update the preferences 
		//       with legacy fields
		return (nVersionPrefs != getVersionCurrent() &&
				prefs.calcCount() > 0);
	}
	
	/** 
	 * Checks if the preference version has to be updated to the current version from the 
	 * specified properties group. 
	 *  
	 * @param props the properties.
	 * @return returns true if the upgrade has to be performed, false otherwise.
	 */
	protected boolean isToBeMigrated(Properties props) {
		// retrieve current version
		int nVersionPrefs = readPreferenceVersion(props);
		
		// are legacy fields integrated?
		// Note: When the preferences exists, preferences were created with a different version,
		//       but if there are no preferences, this means that we have
		//       a fresh installation and it is not necessary to update the preferences 
		//       with legacy fields
		return (nVersionPrefs != getVersionCurrent() &&
				props.isEmpty() == false);
	}

	/** 
	 * Registers a PreferenceScreen resource file for this filter.
	 * 
	 * @param nResourceId The resource id of an XML PreferenceScreen file. 
	 */
	protected final void registerResourceFile(int nResourceId) throws PreferenceException {
		// Duplicate IDs collapse in the set. Inflation order follows set iteration, not
		// registration order.
		m_setResourceFiles.add(nResourceId);
	}
	
	/** 
	 * Reads the preference version from the specified preferences.
	 * 
	 * @param prefs the preference source.
	 * @return Returns the version as integer value or -1 if not available.
	 */
	protected int readPreferenceVersion(TPreferencesExt prefs) {
		// retrieve current version
		return prefs.readInt_FromString(getVersionFieldName(), -1);
	}
	
	/** 
	 * Writes the current preference version to the specified preferences store.
	 * 
	 * @param prefs the preferences to be updated.
	 */
	protected void writePreferenceVersion(TPreferencesExt prefs) {		
		// replace version with current version
		try {
			// The version is stored as a string through setPreferenceInt, matching the
			// string-based read in readPreferenceVersion. Failures are logged and the old version
			// stays.
			PreferencesSerializationHelper prefsCheck = 
				new PreferencesSerializationHelper(prefs.getPreferences());
		
			prefsCheck.setPreferenceInt(getVersionFieldName(), 
					String.valueOf(getVersionCurrent()));
			
			prefsCheck.close();
		}
		catch (PreferenceException e) {
			logger.error("Cannot write version info to field '%s'",  e, new Object[]{getVersionFieldName()});			
		}
	}
	
	/** 
	 * Reads the preference version from the specified properties. 
	 *  
	 * @param props The properties holding the version information.
	 * @return Returns the version as integer value or -1 if not available. 
	 */
	protected int readPreferenceVersion(Properties props) {
		// A missing key yields the default "-1" and so -1. Text such as "abc" also ends as -1. "2"
		// yields 2.
		int nVersionPrefs = -1;
		
		// retrieve current version
		try {
			// Note: Property 'getVersionFieldName()' cannot be returned as
			//		 Integer value because text values like "abc" cannot be
			//		 converted to numeric values, instead a NumberFormatException
			//		 is thrown.
			nVersionPrefs = Integer.parseInt(props.getProperty(getVersionFieldName(), "-1")); 			
		}
		catch (NumberFormatException e) {
			// ignore error
		}
		
		return nVersionPrefs;
	}
	
	/**
	 * Example: buildFieldName("gen", "mode") gives "gen.mode".
	 */
	protected static String buildFieldName(String sFilter, String sField) {
		return sFilter + "." + sField;
	}
	
	/* ------------------------------------------------------------------------
	 * Preferences Helper Methods
	 * ------------------------------------------------------------------------
	 */

	protected int parsePreferenceInt(String sKey, String sValue) throws PreferenceException {
		try {
			// A null or non-numeric value becomes a PreferenceException carrying the key and the
			// rejected text.
			return Integer.parseInt(sValue);
		} catch(NumberFormatException ex) {
			throw new PreferenceException(sKey, sValue, ex);		
		}		
	}
	
	protected long parsePreferenceLong(String sKey, String sValue) throws PreferenceException {
		try {
			return Long.parseLong(sValue);
		} catch(NumberFormatException ex) {
			throw new PreferenceException(sKey, sValue, ex);		
		}		
	}

	protected boolean parsePreferenceBoolean(String sKey, String sValue) throws PreferenceException {
		try {
			// Any text other than "true" in any case, including null, yields false.
			return Boolean.parseBoolean(sValue);				
		} catch(NumberFormatException ex) {
			throw new PreferenceException(sKey, sValue, ex);		
		}		
	}

	
	/* -----------------------------------------------------------------------
	 * Getter methods
	 * -----------------------------------------------------------------------
	 */
	
	/** 
	 * Returns the name of this filter.
	 * 
	 *  @return the name as string.
	 */
	@Override
	public String getName() {
		return m_sName;
	}
	
	/**
	 * Returns a set of available field names. 
	 * 
	 * @return the set of field names as Set<String> object.
	 */
	@Override
	public Set<String> getFieldNames() {
		if(m_setFieldNames.isEmpty() == true) {		
			m_setFieldNames.addAll(m_mapFields.keySet());
		}
		return m_setFieldNames;
	}

	
	/** 
	 * Returns the field name of the preference filter's version in the properties file.
	 *  
	 * @return the field name as string.
	 */
	public final String getVersionFieldName() {
		return m_sVersionFieldName;
	}
	
	/**
	 * Returns the current version of a preference filter.
	 *  
	 * @return the current version as integer value.
	 */
	public final int getVersionCurrent() {
		return m_nVersionCurrent;
	}
	
	/** 
	 * Returns the associated PreferenceScreen resource files. 
	 * 
	 * @return Returns a set containing all registered PreferenceScreen resource file IDs.
	 * 		   Returns an empty set if no PreferenceScreen resources exist.
	 */
	public Set<Integer> getResourceFiles() {
		// Returns the internal set itself, so changes by the caller change this filter's
		// registrations.
		return m_setResourceFiles;
	}
	
	/**
	 * Returns the shared static logger instance.
	 * 
	 * @return The logger instance.
	 */
	protected static ILogger getLogger() {
		return logger;
	}
}
