package com.milerio.commons.xml;

import com.milerio.commons.logger.ILogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * This abstract class allows the loading and saving of XML files.
 * 
 *
 */
public abstract class XMLFileBase
{
	private static final String ATTR_ROOT_VERSION = "version";

	private String m_sError;
	private double m_dVersion;

	private FileReader m_fileReader;
	private FileWriter m_fileWriter;
	private XmlPullParser m_xmlReader;
	private XmlSerializer m_xmlWriter;
	private Map<String, Integer> m_mapTagsRead;
	private Map<Integer, String> m_mapTagsWrite;

	
	/**
	 * Logger to trace the program steps
	 */
	protected ILogger m_logger = null;


	/**
	 * Construct a XML loader
	 * 
	 * @param logger logger used to track the loading/saving process; can be null
	 */
	protected XMLFileBase(ILogger logger)
	{
		m_logger = logger;
		// The tag maps are created only in initRead and initWrite. addTag, getTagIndex and
		// getTagName work only after one of them, as when called from initTagMap.
		reset();
	}               


	/**
	 * Load XML file. If the file has some problems (invalid XML, wrong format or not accessible) 
	 * the method throws an exception.
	 * 
	 * @param sFile file to load (full path)
	 * @throws XMLFileException if the file contains some problems
	 */
	protected void load(String sFile) throws XMLFileException
	{
		try 
		{
			initRead(sFile);
			parseXml(sFile);
		}
		finally{
			cleanup();
		}
	}


	/**
	 * Save the data in the XML file.
	 * @param sFile file to write (full path)
	 * @throws XMLFileException if the data cannot be written, the XML cannot be generated
	 * or there are some access problems.
	 */
	protected void save(String sFile) throws XMLFileException
	{
		try
		{
			initWrite(sFile);
			writeXml(sFile);
		}
		finally {
			cleanup();
		}
	}


	/**
	 * Retrieve the version of the file.
	 * @return version as double (value 0 equals uninitialized or invalid file or value)
	 */
	public double getVersion()
	{
		return m_dVersion;
	}


	/**
	 * Set the version of the XML file (can be invalid)
	 * @param version version to set
	 */
	protected void setVersion(double version)
	{
		m_dVersion = version;
	}
	

	/**
	 * Retrieve the error text (if some errors occurred).
	 * 
	 * @return error text; empty string if no error occurred
	 */
	public String getError()
	{
		return m_sError;
	}


	/**
	 * Store an error about the making process
	 * @param error error message to store
	 */
	protected void setError(String error)
	{
		m_sError = error;
	}


	/**
	 * 
	 * Trace a message using the logger (if available)
	 * 
	 * @param sText message
	 */
	public void trace(String sText)
	{
		if (m_logger != null)
			m_logger.trace(sText);
	}               


	/**
	 * Trace a message using the logger (if available)
	 * 
	 * @param sText message
	 * @param args arguments (if needed)
	 */
	public void trace(String sText, Object ... args)
	{
		if (m_logger != null)
			m_logger.trace(sText, args);
	}               


	/**
	 * Read the root and its children, starting at the root tag.<br/>
	 * <br/>
	 * The method can raise an exception to stop the loading process with an error.
	 * 
	 * @param xmlReader XML reader used to parse
	 * @throws XMLFileException if the file is not still at the beginning of the <root> block
	 */
	protected abstract void parseRoot(XmlPullParser xmlReader) throws XMLFileException;


	/**
	 * Returns the tag index for the root element
	 * 
	 * @return tag index 
	 */
	protected abstract int getTagRoot();


	/**
	 * Returns the lowest version of the XML file compatible with the current implementation
	 * 
	 * @return lowest compatible version
	 */
	protected abstract double getVersionNeeded();


	/**
	 * Initialize the mapping between tag index and XML tag string
	 */
	protected abstract void initTagMap();


	/**
	 * Opens and initializes the file for loading.
	 * 
	 * @param sFile file to open
	 * @throws XMLFileException if the file cannot be accessed or the XML reader cannot be created
	 */
	protected void initRead(String sFile) throws XMLFileException
	{
		trace("XMLFileBase.initRead: IN; file ='%s'", sFile); 

		// Fresh maps keep tags from an earlier load or save from remaining. reset must run before
		// the file is opened because it clears the reader and writer fields.
		m_mapTagsRead = new HashMap<String, Integer>();
		m_mapTagsWrite = new HashMap<Integer, String>();
		initTagMap();
		reset();
		
		try {
			m_fileReader = new FileReader(sFile);
			trace("XMLFileBase.initRead: reader created'");
		} catch (FileNotFoundException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}

		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName returns the local name, so tag lookup ignores prefixes.
			factory.setNamespaceAware(true);
			m_xmlReader = factory.newPullParser();
			m_xmlReader.setInput(new BufferedReader(m_fileReader));
			trace("XMLFileBase.initRead: XML reader initialized'");
		} catch (XmlPullParserException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}
	}


	/**
	 * Opens and initializes the file for saving.
	 * 
	 * @param sFile file to open
	 * @throws XMLFileException if the file cannot be accessed or the XML writer cannot be created
	 */
	protected void initWrite(String sFile) throws XMLFileException
	{
		trace("XMLFileBase.initWrite: IN; file ='%s'", sFile); 

		m_mapTagsRead = new HashMap<String, Integer>();
		m_mapTagsWrite = new HashMap<Integer, String>();
		initTagMap();
		reset();
		
		try {
			m_fileWriter = new FileWriter(sFile);
			trace("XMLFileBase.initWrite: writer created'");
		} catch (IOException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}

		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			m_xmlWriter = factory.newSerializer();
			m_xmlWriter.setOutput(new BufferedWriter(m_fileWriter));
			trace("XMLFileBase.initWrite: XML writer initialized'");
		} catch (IOException | XmlPullParserException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}
	}


	/**
	 * Closes the underlying file streams only; the buffered wrappers are not closed, so pending
	 * output must already be flushed, as writeXml does.
	 */
	private void cleanup() throws XMLFileException
	{
		try 
		{
			if (m_fileReader != null)
				m_fileReader.close();
			if (m_fileWriter != null)
				m_fileWriter.close();
			trace("XMLFileBase.cleanup: file closed'");	
		} catch (IOException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}
	}


	/**
	 * Reset the status of the class (used to reuse the loader)
	 */
	protected void reset()
	{
		m_fileReader = null;
		m_fileWriter = null;
		m_xmlReader = null;
		m_xmlWriter = null;
		m_dVersion = 0.0;
		m_sError = "";
	}


	/**
	 * Parse the XML file, checking the root tag and handing it to {@link #parseRoot(XmlPullParser)}.
	 * 
	 * @param sFile file to parse
	 * @throws XMLFileException if the XML parsing fails
	 */
	protected void parseXml(String sFile) throws XMLFileException
	{
		trace("XMLFileBase.parseXml: IN");
		try {
			int eventType = m_xmlReader.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// Every start tag seen at this level is checked as the root. parseRoot must
				// therefore consume the root block through its end tag; otherwise the next nested
				// start tag fails the root check.
				switch(eventType){
					case XmlPullParser.START_TAG:
						checkRoot(sFile);
						parseRoot(m_xmlReader);
						break;                  
				}
				eventType = m_xmlReader.next();
			}
		} catch (XmlPullParserException | IOException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}
		trace("XMLFileBase.parseXml: OUT");
	}


	/**
	 * Check if the file XML has a valid root tag
	 * 
	 * @param sFile file to check
	 * @throws XMLFileException if the root tag is invalid
	 */
	protected void checkRoot(String sFile) throws XMLFileException
	{
		int nTag = getTagIndex(m_xmlReader);
		if (nTag != getTagRoot())
			throw new XMLFileException("The file '"+sFile+"' does not have a valid format.");

		trace("XMLFileBase.checkRoot: Root found");
		if (!checkAndSetVersion(m_xmlReader))
			throw new XMLFileException("Version of XML file is not valid for application.\n"+
					"(Application: '"+getVersionNeeded()+"', File: '"+getVersion()+"')");

		trace("XMLFileBase.checkRoot: version ok");
	}


	/**
	 * Write the content of the list in the XML file
	 * 
	 * @param sFile file where to write the data
	 * @throws XMLFileException if the write of the XML fails
	 */
	protected void writeXml(String sFile) throws XMLFileException
	{
		trace("XMLFileBase.writeXml: IN");
		try {
			m_xmlWriter.startDocument("UTF-8", null);
			String sTagRoot = getTagName(getTagRoot());
			m_xmlWriter.startTag(null, sTagRoot);    
			// The file is stamped with the lowest version this code accepts, which
			// checkAndSetVersion reads back on load.
			m_xmlWriter.attribute(null, ATTR_ROOT_VERSION, String.valueOf(getVersionNeeded()));    

			writeRoot(m_xmlWriter);

			m_xmlWriter.endTag(null, sTagRoot);
			m_xmlWriter.endDocument();
			// Pushes the buffered output on to the file writer. cleanup closes only the
			// FileWriter, which would not empty the BufferedWriter in front of it.
			m_xmlWriter.flush();
		} catch (IOException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}

		trace("XMLFileBase.writeXml: OUT");
	}


	/**
	 * Write into the XML file the root and its children
	 * @param xmlWriter XML file writer
	 * @throws XMLFileException if the XML file cannot be written
	 */
	protected void writeRoot(XmlSerializer xmlWriter) throws XMLFileException
	{
	}


	/**
	 * Skip a tag content.
	 * 
	 * @param xmlReader XML reader used to parse
	 * @throws XMLFileException if XML parser reports some errors 
	 */
	protected void skipTag(XmlPullParser xmlReader) throws XMLFileException
	{
		try {
			boolean bExit = false;
			// Expects the reader on the start tag to skip. nScope counts open child tags, and the
			// end tag that takes it below zero belongs to the starting tag, where the reader is
			// left. For <a><b/></a>: b opens (1), b closes (0), a closes (-1) and the loop stops.
			int eventType = xmlReader.getEventType();
			int nScope = 0;
			while (!bExit && (eventType != XmlPullParser.END_DOCUMENT))
			{
				eventType = xmlReader.next();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						nScope++;
						break;
					case XmlPullParser.END_TAG:
						if (--nScope < 0)
							bExit = true;
						else bExit = false;
						break;
				}
			}
		} catch (XmlPullParserException | IOException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}
	}


	/**
	 * Parse a value contained into a simple tag.
	 * 
	 * @param xmlReader XML reader used to parse
	 * @return the text content of the tag
	 * @throws XMLFileException if the reader reports an error while parsing
	 */
	protected String parseValue(XmlPullParser xmlReader) throws XMLFileException
	{
		try {
			String sValue = null;
			boolean bExit = false;
			// Expects the reader on the value's start tag. Child tags are skipped whole, so their
			// end tags never reach this switch and only the enclosing end tag stops the loop. Only
			// the last text piece is kept: <v>a<x/>b</v> yields "b", and an element without text
			// yields null.
			int eventType = xmlReader.getEventType();
			while (!bExit && (eventType != XmlPullParser.END_DOCUMENT))
			{
				eventType = xmlReader.next();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						skipTag(xmlReader);
						break;
					case XmlPullParser.END_TAG:
						bExit = true;
						break;
					case XmlPullParser.TEXT:
						sValue = xmlReader.getText();
						break;
				}
			}
					
			return sValue;			
		} catch (XmlPullParserException | IOException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}
	}


	/**
	 * Write the value of a simple tag (tag with only a textual content)
	 * 
	 * @param xmlWriter XML writer to use
	 * @param nTag tag index to set
	 * @param sValue string to write
	 * @throws XMLFileException if the writer reports an error while writing
	 */
	protected void writeValue(XmlSerializer xmlWriter, int nTag, String sValue) throws XMLFileException
	{
		try {
			String sTagName = getTagName(nTag);
			xmlWriter.startTag(null, sTagName);    
			xmlWriter.text((sValue == null) ? "" : sValue);
			xmlWriter.endTag(null, sTagName);

		} catch (IllegalArgumentException | IllegalStateException | IOException ex) {
			throw new XMLFileException(ex.getMessage(), ex);
		}
	}


	/**
	 * Check if the version of the XML file (attribute "version" of the root tag) is compatible
	 * with the version required.
	 * 
	 * @param reader XML reader to use
	 * @return true if the version of the file is compatible, false otherwise
	 */
	protected boolean checkAndSetVersion(XmlPullParser reader)
	{
		try 
		{
			// A missing or unparsable version counts as 0.
			String sVersion = getAttributeValue(reader, ATTR_ROOT_VERSION, "0");
			setVersion(Double.parseDouble(sVersion));
		} catch (NumberFormatException e) {
			setVersion(0.0);
		}

		// Only the whole parts are compared: a file at 2.1 passes when 2.9 is needed, and a file
		// at 1.9 fails when 2.0 is needed.
		return ((int)getVersion()) >= ((int)getVersionNeeded());
	}


	/**
	 * Check the tag at the current position of the XML reader. The returned value is the
	 * tag index so that the user can check is a valid tag was read.
	 * 
	 * @param reader XML reader to use
	 * @return tag index read 
	 */
	protected int getTagIndex(XmlPullParser reader)
	{
		Integer intTag = m_mapTagsRead.get(reader.getName());
		// Names not registered through addTag map to -1.
		return (intTag == null) ? -1: intTag.intValue();
	}


	/**
	 * Convert a tag index into its string representation 
	 * 
	 * @param nIndex tag index
	 * @return tag's string representation 
	 */
	protected String getTagName(int nIndex)
	{
		return m_mapTagsWrite.get(nIndex);
	}


	/**
	 * Search for an attribute and retrieve its string value. If is not found, the
	 * default value <code>sDefault</code> is returned.
	 * 
	 * @param reader XML reader used to parse
	 * @param sAttribute attribute to search
	 * @param sDefault default value to return if the attribute is not found
	 * @return the attribute's string value, or if not present the <code>sDefault</code> value 
	 */
	protected String getAttributeValue(XmlPullParser reader, String sAttribute, String sDefault)
	{
		String sValue = reader.getAttributeValue(null, sAttribute);        
		if (sValue == null)
			sValue = sDefault;

		return sValue;
	}


	/**
	 * Add a new tag (mapping the tag to its textual representation) 
	 * 
	 * @param sTag string to use as tag
	 * @param nTagIndex tag index to bind with the string
	 */
	protected void addTag(String sTag, int nTagIndex)
	{
		// Both directions are registered. A duplicate index keeps both strings readable but writes
		// the last one added: addTag("a",1) then addTag("b",1) reads "a" and "b" as 1 and writes 1
		// as "b".
		m_mapTagsRead.put(sTag, nTagIndex);
		m_mapTagsWrite.put(nTagIndex, sTag);
	}
}
