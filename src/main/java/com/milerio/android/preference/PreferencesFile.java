package com.milerio.android.preference;

import android.content.Context;

import com.milerio.android.TApplication;
import com.milerio.android.util.CachedFileState;
import com.milerio.android.util.PropertyGroup;
import com.milerio.commons.app.ITApplication;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.xml.XMLFileBase;
import com.milerio.commons.xml.XMLFileException;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class parses and writes an xml-file with the preferences of a product.
 */
public class PreferencesFile  extends XMLFileBase {
	
	// -------------
	// Private types
	// -------------
	/**
	 * Mode for parsing the xml file.
	 */
	private enum E_Mode {
		/**
		 * parseRoot parses any mode other than MODE_FINDPRODUCT like MODE_LOADPREFERENCES, but
		 * only the two named modes can stop the scan early.
		 */
		MODE_INVALID,			// mode not initialized
		MODE_LOADPREFERENCES,	// for loading the properties
		MODE_FINDPRODUCT		// checking, if properties for a special product are stored
	}
	
	// -------------
	// Private constants
	// -------------
	/**
	 * Tag indexes.
	 */
	final private static int TAG_ROOT = 0; 
	/**
	 * Indexes are bound to element names in initTagMap; TAG_ROOT is the document root returned by
	 * getTagRoot.
	 */
	final private static int TAG_PREFERENCES = 1; 
	final private static int TAG_GROUP = 2; 
	final private static int TAG_PREFERENCE = 3; 
	
	/**
	 * Attributes of group tags.
	 */
	final private static String ATTR_PREFERENCES_PRODUCT = "product";
	/**
	 * Group and setting names share the "name" attribute; the tag tells them apart.
	 */
	final private static String ATTR_GROUP_NAME = "name";
	/**
	 * Written as the 1-based position among sibling groups; parseGroup does not read it, so sub
	 * groups come back in document order.
	 */
	final private static String ATTR_GROUP_INDEX = "index";
	final private static String ATTR_PREFERENCE_NAME = "name";
	
	/**
	 * Supported version of the preferences file.
	 */
	final private static double VERSION_APP = 1.0; 
	
	/**
	 * ID for the file state with the info about the preference file.
	 */
	final private static String PREF_FILE_STATE_ID = "state_preferences.pref";
	
	
	// -------------
	// Private members
	// -------------
	final private static ILogger logger = PreferencesAdmin.logger;
	
	/**
	 * The {@link Context} required to access the local state file store.
	 */
	private Context m_ctx;
	
	/**
	 * Object with application specific information.
	 */
	private ITApplication m_app;
	
	/**
	 * File access object with the cached file state.
	 */
	private CachedFileState m_state;
	
	/**
	 * Holds all properties read from the preferences file.
	 */
	private PropertyGroup m_propGrp;
	
	/**
	 * Mode of parsing.
	 */
	private E_Mode m_eModeParse;
	
	
	// Specific members
	/**
	 * Indicates, if the properties for this product were loaded from the file.
	 */
	private boolean m_bPropertiesLoaded;
	
	/**
	 * Indicates, if properties for a special product were found in the file.
	 */
	private boolean m_bProductFound;
	
	/**
	 * path of the xml file with the preferences
	 */
	private String m_sFileName;
	/**
	 * handle to the xml file with the preferences
	 */
	private File m_file;
	
	/**
	 * Creates and initializes a new {@link PreferencesFile}.
	 * @param ctx the {@link Context} required to access the local state file 
	 * store.
	 * @param application an object with application specific information. 
	 */
	protected PreferencesFile(Context ctx, ITApplication application) {
		super(logger);
		m_ctx = ctx;
		m_app = application;
		// m_state stays null until setPreferencesFileName gets a non-null name; createTest never
		// sets one, so no state is read or written.
		m_state = null;
		m_propGrp = new PropertyGroup();
		m_eModeParse = E_Mode.MODE_INVALID;
	}
		
	/**
	 * Creates a {@link PreferencesFile} and resets it. 
	 * @param app the Android context object.
	 * @param sFileName name of the preference file.
	 * @return the preference file instance.
	 */
	public static PreferencesFile create(TApplication app, String sFileName) {
		// The application serves as both the Context and the ITApplication.
		PreferencesFile pObj = new PreferencesFile(app, app);
		pObj.reset();
		pObj.setPreferencesFileName(sFileName);
		return pObj;
	}

	/**
	 * Creates a test file instance. Should only be used for test purposes.
	 * @param application an object with application specific information. 
	 * @return the preference file instance.
	 */
	public static PreferencesFile createTest(ITApplication application) {
		// A null Context is usable here only because no file name is set, so no CachedFileState is
		// created.
		PreferencesFile pObj = new PreferencesFile(null, application);
		pObj.reset();
		return pObj;
	}
	
	/**
	 * Resets the given instance.
	 */
	@Override
	protected void reset() {
		setPropertiesLoaded(false);
		setProductFound(false);
		super.reset();
	}
	
	// ---------
	// access
	// ---------
	/**
	 * Loads the preferences contained in the XML preference file.
	 * @return the property group with all properties found in the file.
	 */
	public PropertyGroup loadPreferences() {
		return loadPreferences(m_sFileName);
	}
	
	/**
	 * Loads the preferences contained in the given XML preference file.
	 * @param sFile name of the preference XML file.
	 * @return the property group with all properties found in the file.
	 */
	public PropertyGroup loadPreferences(String sFile) {
		logger.debug("PreferencesFile.loadPreferences: IN, File='%s'", sFile);
		PropertyGroup grp;
		try {
			// Clear all properties
			m_propGrp.clear();
			
			// Parse the file
			setMode(E_Mode.MODE_LOADPREFERENCES);
			// Entries for this product are parsed into m_propGrp; the result is that same object,
			// not a copy, and the next load clears it again.
			load(sFile);
			// After a successful parse the cached file state is written; isFileChanged later
			// compares it with the file's size and modification time.
			grp = getPropertyGroup();
			
			// Finally update state information for preferences file
			if( m_state != null )
				m_state.write();
		} catch( XMLFileException ex ) {
			// Something went wrong
			grp = new PropertyGroup();
			// Failure yields a fresh empty group, never null; the message is kept through
			// setError.
			setError("Error occurred: "+ex.getMessage()+"\n");
		}
		logger.debug("PreferencesFile.loadPreferences: OUT");
		return grp;
	}
	
	/**
	 * Finds out, if a preferences file contains settings for the product
	 * specified in the factory object.
	 * @param sFile name of the xml file with the preferences
	 * @return <br><b><code>true</code>: </b>The preferences file contains 
	 * settings for the product.<br><b><code>false</code>:</b> The preferences
	 * file does not exist or doesn't contain any settings for the product.
	 */
	public boolean findProduct(String sFile) {
		boolean bProductFound;
		try {
			// Parse the file
			setMode(E_Mode.MODE_FINDPRODUCT);
			// Found only if a milerio_preferences element carries this product's id; any
			// XMLFileException gives false.
			load(sFile);
			bProductFound = isProductFound();
		} catch( XMLFileException ex ) {
			// Something went wrong
			bProductFound = false;
			setError("Error occurred: "+ex.getMessage()+"\n");
		}
		return bProductFound;
	}
	
	/**
	 * This method saves all preferences specified in the given property group
	 * to the preferences file which was specified during creation of this file.
	 * @param propGrp contains all properties to be stored in the default 
	 * preference file.
	 */
	public void savePreferences(PropertyGroup propGrp) {
		savePreferences(m_sFileName, propGrp);
	}
	
	/**
	 * This method saves all preferences specified in the given property group
	 * to the given preferences file.
	 * @param sFile name of the preference XML file.
	 * @param propGrp contains all properties to be stored in the default 
	 * preference file.
	 */
	public void savePreferences(String sFile, PropertyGroup propGrp) {
		logger.debug("PreferencesFile.savePreferences: IN, File='%s'", sFile);
		try {
			// The caller's group becomes the internal group without a copy; a later
			// loadPreferences clears it in place.
			setPropertyGroup(propGrp);
			// Errors are recorded through setError and not rethrown, so callers have to check the
			// error to detect a failed save.
			save(sFile);
		} catch( XMLFileException ex ) {
			setError("Error occurred: "+ex.getMessage()+"\n");
		}
		
		logger.debug("PreferencesFile.savePreferences: OUT");
	}

	/**
	 * Does nothing.
	 */
	public void deletePreferenceFiles() {
	}
	
	// ---------
	// parse methods
	// ---------
	/**
	 * Parses preference file.
	 *  
	 * @param xmlReader the {@link XmlPullParser}
	 * @throws XMLFileException if parsing was not successful.
	 */
	@Override
	protected void parseRoot(XmlPullParser xmlReader) throws XMLFileException {
		logger.debug("PreferencesFile.parseRoot: IN");
		try {
			boolean bExit = false;
			int eventType = xmlReader.getEventType();
			// Each sub-parser consumes its element through the matching END_TAG, so the first
			// END_TAG seen here closes the root.
			while( !bExit && (eventType  != XmlPullParser.END_DOCUMENT)) {
				eventType = xmlReader.next();
				switch(eventType) {
				case XmlPullParser.START_TAG: 		
					// parse element (group) only if neither the product or nor 
					// any preference (depending on the selected parse-mode) has 
					// been found so far
					int nTag = getTagIndex(xmlReader);
					E_Mode eMode = getMode();
					// Once the end criterion holds, later milerio_preferences elements are skipped,
					// so the first block matching this product wins; other tags are always
					// skipped.
					if( (nTag != TAG_PREFERENCES) || isEndCriterionFound(eMode) )
						skipTag(xmlReader);
					else {
						// Mode dependant parsing
						switch( eMode ) {
							case MODE_FINDPRODUCT :
								parsePreferencesForProduct(xmlReader);
								break;
							case MODE_LOADPREFERENCES :
							default:
								parsePreferences(xmlReader);
								break;
						}
					}
					break;
				case XmlPullParser.END_TAG: 
					// End of the root tag reached
					bExit = true;
					break;
				}
			}
	    } catch( XmlPullParserException | IOException e ) {
	    	throw new XMLFileException(e.getMessage(), e);
	    }
    
	    logger.debug("PreferencesFile.parseRoot: OUT");
	}
	
	/**
	 * Parses the group with the preferences values
	 *  
	 * @param xmlReader the {@link XmlPullParser}
	 * @throws XMLFileException if parsing was not successful.
	 */
	private void parsePreferences(XmlPullParser xmlReader) 
			throws XMLFileException {
		logger.debug("PreferencesFile.parsePreferences: IN");

		// A missing product attribute defaults to "0" and a non-numeric one leaves 0, so such
		// blocks match only a product id of 0.
		int nProduct = 0;
		try {
			String sProduct = getAttributeValue(
					xmlReader, ATTR_PREFERENCES_PRODUCT, "0");
			nProduct = Integer.parseInt(sProduct);
		} catch( NumberFormatException e) {
			// may occur, if the value isn't numeric
		}

		// The top element has no name attribute, hence bParseTag false; its settings and groups go
		// straight into the internal group.
		if (nProduct == m_app.getProductId()) {
			// parse the preferences for our product
			parseGroup(xmlReader, getPropertyGroup(), false);
			// Setting this flag makes parseRoot skip every later milerio_preferences element.
			setPropertiesLoaded(true);	// nothing goes wrong so far
		} else {
			// these are not our preferences
			skipTag(xmlReader);
		}

		logger.debug("PreferencesFile.parsePreferences: OUT");
	}
	
	/**
	 * Parses a group and fills the given property group object
	 *  
	 * @param xmlReader the {@link XmlPullParser}
	 * @param grp the property group that should be filled
	 * @param bParseTag indicates, if the current tag should be parsed
	 * @throws XMLFileException if parsing was not successful.
	 */
	protected void parseGroup(XmlPullParser xmlReader, PropertyGroup grp, 
			boolean bParseTag) throws XMLFileException {
		logger.debug("PreferencesFile.parseGroup: IN");
		try {
			if( bParseTag ) {
				grp.setName(getAttributeValue(xmlReader, ATTR_GROUP_NAME, ""));
				// Sub groups must be named; writeGroup enforces the same rule when writing.
				if( grp.getName().length() == 0 )
					// no empty group names allowed
					throw new XMLFileException("Empty group name not allowed!");
			}
			
			boolean bExit = false;
			int eventType = xmlReader.getEventType();
			while( !bExit && (eventType  != XmlPullParser.END_DOCUMENT)) {
				eventType = xmlReader.next();
				switch(eventType) {
				case XmlPullParser.START_TAG: 		
					int nTag = getTagIndex(xmlReader);
					if( nTag == TAG_PREFERENCE ) {
						parsePreference(xmlReader, grp.getProperties());
					} else if( nTag == TAG_GROUP ) {
						// create temporary group structure for this level
						PropertyGroup grpSub = new PropertyGroup();
						// The sub group is added only after it parsed completely.
						parseGroup(xmlReader, grpSub, true);
						grp.addGroup(grpSub);
					} else {
						// Skip unknown tag
						skipTag(xmlReader);
					}
					break;
				case XmlPullParser.END_TAG: 
					// End of the group tag reached
					bExit = true;
					break;
				}
			}
	    } catch( XmlPullParserException | IOException e ) {
	    	throw new XMLFileException(e.getMessage(), e);
	    }
		logger.debug("PreferencesFile.parseGroup: OUT");
	}
	
	/**
	 * Parses a preference entry and inserts it into the given properties object.
	 *  
	 * @param xmlReader the {@link XmlPullParser}
	 * @param props the properties that should contain the property entry
	 * @throws XMLFileException if parsing was not successful.
	 */
	private void parsePreference(XmlPullParser xmlReader, Properties props)
			throws XMLFileException {
		logger.debug("PreferencesFile.parsePreference: IN");

		// A setting without a name is still read through its end tag, then dropped instead of
		// being stored under an empty key.
		String sName = getAttributeValue(xmlReader, ATTR_PREFERENCE_NAME, "");
		String sValue = "";

		try {
			boolean bExit = false;
			int eventType = xmlReader.getEventType();
			while( !bExit && (eventType  != XmlPullParser.END_DOCUMENT)) {
				eventType = xmlReader.next();
				switch(eventType) {
				case XmlPullParser.TEXT:
					sValue = xmlReader.getText();
					break;
				case XmlPullParser.END_TAG: 
					// Store value
					bExit = true;
					break;
				}
			}
			
			if (sName.length() > 0) {	// important for the initial preference file
				props.put(sName, sValue);
			}
			
			logger.debug("PreferencesFile.parsePreference: NAME/VALUE='%1$s/%2$s'", sName, sValue);

	    } catch( XmlPullParserException | IOException e ) {
	    	throw new XMLFileException(e.getMessage(), e);
	    }
		logger.debug("PreferencesFile.parsePreference: OUT");
	}

	/**
	 * Searches for a preferences group in the file specifically for the given
	 * product.
	 * 
	 * @param xmlReader the {@link XmlPullParser}
	 * @throws XMLFileException if parsing was not successful.
	 */
	private void parsePreferencesForProduct(XmlPullParser xmlReader) 
			throws XMLFileException {

		// retrieve the product id from the current preference group
		int nProduct = 0;
		// Same product matching as parsePreferences: a missing or non-numeric id counts as 0.
		try {
			String sProduct = getAttributeValue(xmlReader,
					ATTR_PREFERENCES_PRODUCT, "0");
			nProduct = Integer.parseInt(sProduct);
		} catch (NumberFormatException e) {
			// may occur, if the value isn't numeric
		}

		// check, if the current product is our product
		if (nProduct == m_app.getProductId()) {
			setProductFound(true);
		}
		// skip all inner tags
		skipTag(xmlReader);
	}

	/**
	 * Writes the contained preference values of a preference file
	 * @param xmlWriter the xml serializer to write the file content
	 * @throws XMLFileException if writing to the given writer failed.
	 */
	@Override
	protected void writeRoot(XmlSerializer xmlWriter) throws XMLFileException {
		writePreferences(xmlWriter);
	}
	
	/**
	 * Writes the preference data to a xml file
	 *  
	 * @param xmlWriter the xml serializer to write the file content
	 * @throws XMLFileException if writing to the given writer failed.
	 */
	private void writePreferences(XmlSerializer xmlWriter) 
			throws XMLFileException {
		logger.debug("PreferencesFile.writePreferences: IN");

		try {
			// The product attribute is what parsePreferences matches against the reading
			// application's product id.
			String sTagPreferences = getTagName(TAG_PREFERENCES);
			xmlWriter.startTag(null, sTagPreferences);
			xmlWriter.attribute(null, ATTR_PREFERENCES_PRODUCT, 
					String.valueOf(m_app.getProductId()));
			PropertyGroup grp = getPropertyGroup();
			// The top group is written without its own group tag and with index 0, mirroring
			// parseGroup with bParseTag false.
			writeGroup(xmlWriter, grp, 0, false);
			xmlWriter.endTag(null, sTagPreferences);
		} catch( IllegalArgumentException | IllegalStateException | 
				IOException e ) {
			throw new XMLFileException(e.getMessage(), e);
		}

		logger.debug("PreferencesFile.writePreferences: OUT");
	}

	/**
	 * Write all entries contained in the property group which is given as 
	 * parameter to the properties file.
	 * 
	 * @param xmlWriter the xml serializer to write the file content 
	 * @param grp the property group
	 * @param nInx index of the group in the current hierarchy level
	 * @param bWriteTag writes an extra tag to be able to separate the groups 
	 * on each level
	 * @throws XMLFileException if writing to the given writer failed.
	 */
	protected void writeGroup(XmlSerializer xmlWriter, PropertyGroup grp, 
			int nInx, boolean bWriteTag) throws XMLFileException {
		logger.debug("PreferencesFile.writeGroup: IN");

		String sTagGroup = null;
		try {
			// Write group start tag
			if (bWriteTag) {
				sTagGroup = getTagName(TAG_GROUP);
				xmlWriter.startTag(null, sTagGroup);

				// sub groups require a name
				if ((grp.getName() == null) || (grp.getName().length() == 0)) {
					// Mirrors the parse-side rule, so every written sub group can be read back.
					throw new XMLFileException("A sub group may not have an "
							+ "empty name.");
				}

				xmlWriter.attribute(null, ATTR_GROUP_NAME, grp.getName());
				xmlWriter.attribute(null, ATTR_GROUP_INDEX, String.valueOf(nInx));
			}

			// write all properties contained in the current group
			Properties props = grp.getProperties();
			String asPropNames[] = props.keySet().toArray(
					new String[props.size()]);
			// Sorting the names gives a stable file layout independent of the Properties hash
			// order.
			Arrays.sort(asPropNames);
			for( String sName : asPropNames )
				writePreference(xmlWriter, sName, props.getProperty(sName));

			// parse all property groups of the lower hierarchy level
			for (int i = 0; i < grp.getCountGroups(); i++) {
				// Index is 1-based: the first sub group is written with index 1.
				writeGroup(xmlWriter, grp.getGroup(i), i + 1, true);
			}

			// Write group end tag
			if (bWriteTag)
				xmlWriter.endTag(null, sTagGroup);

		} catch (IOException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}
		logger.debug("PreferencesFile.writeGroup: OUT");
	}

	/**
	 * Write a single preference property entry to the xml-file
	 *  
	 * @param xmlWriter the xml serializer to write the file content 
	 * @param sName name of the preference property
	 * @param sValue value of the  preference property
	 * @throws XMLFileException if writing was not successful.
	 */
	private void writePreference(XmlSerializer xmlWriter, String sName, 
			String sValue) throws XMLFileException {
		logger.debug("PreferencesFile.writePreference: IN");

		try {
			String sTagPreference = getTagName(TAG_PREFERENCE);
			xmlWriter.startTag(null, sTagPreference);
			xmlWriter.attribute(null, ATTR_PREFERENCE_NAME, sName);
			xmlWriter.text(sValue);
			xmlWriter.endTag(null, sTagPreference);
		} catch( IllegalArgumentException | IllegalStateException | 
				IOException e ) {
			throw new XMLFileException(e.getMessage(), e);
		}
		logger.debug("PreferencesFile.writePreference: OUT");
	}

	
	// ---------
	// utilities
	// ---------
	/**
	 * Finds out, if the preferences file was changed after the last backup of
	 * its content into the preferences.
	 * @return <br><b><code>true</code>: </b>The preferences file has either
	 * been not read before or its content has been changed since the last load
	 * of the content.<br><b><code>false</code>:</b> The preferences file hasn't
	 * been changed since the last read of the content, or it is not available.
	 */
	public boolean isFileChanged() {
		boolean bChanged;
		// A file name is set only through setPreferencesFileName, which always creates m_state, so
		// m_state is non-null here.
		if( isPreferencesFileAvailable() ) {
			// Cached state
			boolean bInit = m_state.isInitialized();
			// File state 
			boolean bSizeChanged = m_file.length() != m_state.getSize();
			// Any size difference counts, but the date counts only if it is newer than the cached
			// one; e.g. a file restored with an older timestamp and the same size is not reported.
			boolean bDateChanged = m_file.lastModified() > m_state.getLastModified();
			// Check states
			if( !bInit )
				logger.debug("PreferencesFile.isFileChanged: Not yet initialized.");
			else if( bSizeChanged )
				logger.debug("PreferencesFile.isFileChanged: Size Changed.");
			else if( bDateChanged )
				logger.debug("PreferencesFile.isFileChanged: Date Changed.");
			// Result
			bChanged = !bInit || bSizeChanged || bDateChanged;
		} else {
			logger.debug("PreferencesFile.isFileChanged: No preferences file.");
			// With no file name set or no file on disk there is nothing to reload, so false.
			bChanged = false;
		}
		// Result
		return bChanged;
	}
	
	/**
	 * Check for the end criterion for the parsing process.
	 * @param eMode the mode for the parsing process.
	 * @return <code>true</code> if the defined end criterion was found,
	 * otherwise <code>false</code>.
	 */
	private boolean isEndCriterionFound(E_Mode eMode) {
		boolean bEndCriterionFound;
		switch( eMode ) {
			case MODE_FINDPRODUCT :
				bEndCriterionFound = isProductFound();
				break;
			case MODE_LOADPREFERENCES :
				bEndCriterionFound = isPropertiesLoaded();
				break;
			default:
				bEndCriterionFound = false;
				break;
		}
		return bEndCriterionFound;
	}

	// ---------
	// Interface with XMLFileBase
	// ---------
	/**
	 * Initialize the required tags.
	 * 
	 */
	@Override
	protected void initTagMap() {
		// These element names define the file format; renaming one stops existing files from being
		// read.
		addTag("preference_file", TAG_ROOT);
		addTag("milerio_preferences", TAG_PREFERENCES);
		addTag("group", TAG_GROUP);
		addTag("setting", TAG_PREFERENCE);
	}

	@Override
	protected double getVersionNeeded() {
		return VERSION_APP;
	}

	@Override
	protected int getTagRoot() {
		return TAG_ROOT;
	}

	// ---------
	// members
	// ---------
	/**
	 * Indicates, if settings for this product were found in the preferences 
	 * file.
	 * @return <br><b><code>true</code>: </b>Settings for this product were 
	 * found.
	 * <br><b><code>false</code>:</b> No settings for this product were found.
	 */
	public boolean isProductFound() {
		return m_bProductFound;	
	}
	
	/**
	 * Sets the flag indicating, if settings for this product were found in 
	 * the preferences file.
	 * @param productFound <br><b><code>true</code>: </b>Settings for this 
	 * product were found.
	 * <br><b><code>false</code>:</b> No settings for this product were found.
	 */
	private void setProductFound(boolean productFound) {
		this.m_bProductFound = productFound;	
	}
	
	/**
	 * Indicates, if the properties have been read from a preferences file for 
	 * this product.
	 * @return <br><b><code>true</code>: </b>The properties have been read from 
	 * a preferences file for this product.
	 * <br><b><code>false</code>:</b> The properties have not been read from 
	 * a preferences file for this product.
	 */
	protected boolean isPropertiesLoaded() {
		return m_bPropertiesLoaded;
	}
	
	/**
	 * Sets the flag indicating, if the properties for this product have been 
	 * loaded.
	 * @param propertiesLoaded <br><b><code>true</code>: </b>The properties 
	 * have been loaded correctly for this product.<br><b><code>false</code>:</b>
	 * The properties have not been loaded yet or some problems might have 
	 * happened during loading them.
	 */
	protected void setPropertiesLoaded(boolean propertiesLoaded) {
		this.m_bPropertiesLoaded = propertiesLoaded;
	}
	
	/**
	 * Returns the property group with the properties read or written to 
	 * preference file.
	 * @return the group of properties related to the file.
	 */
	public PropertyGroup getPropertyGroup() {
		return m_propGrp;
	}
	
	/**
	 * Sets the property group containing all properties that should be written 
	 * to the preferences file belonging to this product.
	 * @param grp the properties to store to the file.
	 */
	protected void setPropertyGroup(PropertyGroup grp) {
		m_propGrp = grp;
	}
	
	/**
	 * Retrieves the name of the file, which stores the preferences for the 
	 * product belonging to this factory.
	 * @return the preferences file name, <code>null</code> if not set or if
	 * {@link #setPreferencesFileName(String)} was called with a 
	 * <code>null</code> argument.
	 */
	public String getPreferencesFileName() {
		return m_sFileName;
	}
	
	/**
	 * Sets the name of the file, which stores the preferences for this product.
	 * @param sFileName name of the file with the product's preferences.
	 */
	public void setPreferencesFileName(String sFileName) {
		// A null name clears the file and its state; the no-argument load and save then pass a
		// null file name.
		if( sFileName == null ) {
			m_sFileName = null;
			m_file = null;
			m_state = null;
		} else {
			m_file = new File(sFileName);
			// Stored as an absolute path so later lookups do not depend on the working directory.
			m_sFileName = m_file.getAbsolutePath();
			// Initialize the cached file state
			m_state = new CachedFileState(m_ctx, PREF_FILE_STATE_ID, m_file, logger);
			// Reads the previously cached size and date, which isFileChanged compares against.
			m_state.read();
		}
	}
	
	/**
	 * Checks, if a preference file is set (to be precise, if it has been set to 
	 * a valid file name) and if the file does really exist.
	 * @return <br><b><code>true</code>: </b>A preference file is set and the 
	 * file does really exist. <br><b><code>false</code>: </b>A preference file 
	 * is not set or the set file does not exist. 
	 */
	public boolean isPreferencesFileAvailable() {
		// Checks existence on every call, so a file deleted after being set reports false.
		return (m_sFileName != null) && (new File(m_sFileName)).exists();
	}
	
	/**
	 * Returns the mode of parsing during processing.
	 * @return the parse mode
	 */
	protected E_Mode getMode() {
		return m_eModeParse;
	}
	
	/**
	 * Sets the mode for the parsing process.
	 * @param modeParse the parse mode to be used.
	 */
	protected void setMode(E_Mode modeParse) {
		this.m_eModeParse = modeParse;
	}
	
	// ---------
	// test function
	// ---------
	public static void main(String[] args) {
		String sFilePreferences = "preference_file.xml";
		// Only a milerio_preferences block with product="5010" is loaded in this run.
		int nProductId = 5010;
	 
		try {
			ITApplication app = new ITApplication() {
				// Implementation of an instance of ITApplication 
				private int productId;
				
				@Override
				public String getProductVersion() {
					return "0.0.1";
				}
				
				@Override
				public String getProductName() {
					return "TOASTest";
				}
				
				@Override
				public String getProductFolderName() {
					return "TOAS Test";
				}
				
				@Override
				public String getSerialNumber() {
					return null;
				}
				
				@Override
				public String getSystemId() {
					return "xxxx";
				}
				
				@Override
				public String getDeviceId_2() {
					return getSystemId();
				}
				
				@Override
				public String getImeiNumber() {
					return null;
				}
				
				@Override
				public int getProductId() {
					return productId;
				}
				
				@Override
				public int getProductKind() {
					return 1;
				}
				
				@Override
				public X509Certificate getCertificate() {
					return null;
				}
				
				ITApplication init(int nProductId) 
						throws Exception {
					this.productId = nProductId;
					return this;
				}
			}.init(nProductId);
			 
			// No file name is set, so no cached state is read or written during this run.
			PreferencesFile prefFile = createTest(app);

			PropertyGroup grp = prefFile.loadPreferences(sFilePreferences);
			// loadPreferences never returns null; an empty group means either no matching block or
			// a parse error.
			if ((grp == null) || grp.isEmpty()) {
				System.out.println("No properties found!\n");
				System.err.println(prefFile.getError());
				
			} else {
				System.out.println("Properties: \n"+ "'"+grp.toString()+"'");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
