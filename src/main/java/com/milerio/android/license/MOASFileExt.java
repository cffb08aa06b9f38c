package com.milerio.android.license;

import android.content.Context;

import com.milerio.android.util.CachedFileState;
import com.milerio.android.util.FileUtil;
import com.milerio.commons.app.ITApplication;
import com.milerio.commons.logger.ILogger;
import com.milerio.license.moas.MOASFile;

import java.io.File;
import java.io.IOException;

/**
 * MOAS license file kept in the internal memory of the application and
 * synchronized with a copy in the download directory.
 */
public class MOASFileExt extends MOASFile
{
    /**
     * Name of the store in which CachedFileState keeps the size and modification time last
     * recorded for the external file. isExternalFileChanged compares against these values.
     */
    private static final String LIC_FILE_STATE_ID       = "state_license.pref";

    /**
     * Static, because the constructor passes it to super() before any instance field exists.
     */
    private static ILogger      logger = LicenseInfo.logger;
    private File                m_fileExternal;
    private File                m_fileInternal;
    private Context             m_context;
    private CachedFileState     m_state;
    private boolean             m_bLicenseDataDirty;

    /**
     * Constructs the MOAS File for license files in the internal file system of
     * the application and providing logging support via {@code ILogger}.
     *
     * @param ctx
     *            The application context
     * @param application
     *            The application
     * @param sFileName
     *            The license copied to the application internal file system
     */
    public MOASFileExt(Context ctx, ITApplication application, String sFileName)
    {
        // The file fields and m_state stay null until setLicenseFileName runs with a non-null
        // name. create() does that, so construct through create() unless a dummy is wanted.
        super(application, sFileName, logger);
        m_context = ctx;
        m_state = null;
        m_bLicenseDataDirty = false;
        logger.trace("LIC: MOASFileExt: file name='%s'", sFileName);
    }

    /**
     * Creates and initializes a new instance of this class.
     *
     * @param ctx       The application context
     * @param app       The application
     * @param sFileName The license file name of the application
     */
    public static MOASFileExt create(Context ctx, ITApplication app, String sFileName)
    {
        // The constructor does not resolve any paths. This call builds the external and internal
        // File objects and reads the stored state.
        MOASFileExt moasFile = new MOASFileExt(ctx, app, sFileName);
        moasFile.setLicenseFileName(sFileName);
        return moasFile;
    }

    /**
     * Constructs a DUMMY instance of this class without context, application
     * and file name.
     */
    public static MOASFileExt createDummy()
    {
        // No file name is ever set. The existence checks return false, the name getters return
        // null, and synchronizeLicenseFile throws a NullPointerException.
        return new MOASFileExt(null, null, null);
    }

    /**
     * Copies the license file from external storage to internal memory of the
     * app and extracts the license data if external file is different to
     * internal file.
     */
    public void synchronizeLicenseFile() throws IOException
    {
        // Precondition: setLicenseFileName was called with a non-null name, otherwise
        // m_fileExternal is null here.
        String sFileExt = m_fileExternal.getAbsolutePath();
        logger.trace("LIC: MOASFileExt.synchronizeLicenseFile: IN");
        logger.trace("LIC: MOASFileExt.synchronizeLicenseFile: internal='%s'", m_fileInternal.getAbsolutePath());
        logger.trace("LIC: MOASFileExt.synchronizeLicenseFile: external='%s'", sFileExt);

        if (isExternalFileChanged())
        {
            // The internal copy is overwritten only when findProduct accepts the external file.
            if (findProduct(sFileExt))
            {
                copyLicenseFileToInternalMemory();
                logger.trace("LIC: MOASFileExt.synchronizeLicenseFile: license file copied.");
            }
            else
            {
                logger.trace("LIC: MOASFileExt.synchronizeLicenseFile: license file NOT copied.");
            }
            // Whether or not the file was copied, the state is written and the dirty flag is
            // raised. isLicenseDataChanged then reports true until loadLicense runs again.
            m_state.write();
            setLicenseDataDirty();
        }
    }

    /**
     * Copies the external license file to the internal memory of the
     * application
     *
     * @throws IOException
     */
    public void copyLicenseFileToInternalMemory() throws IOException
    {
        FileUtil.copyFile(m_fileExternal, m_fileInternal);
    }

    /**
     * Deletes the licence files from the internal memory of the application.
     */
    public void deleteLicenseFiles()
    {
        // Only the internal copy is removed; the file in the download directory stays. A failed
        // delete is logged and not reported to the caller.
        if (doesInternalFileExist())
        {
            logger.trace("LIC: MOASFileExt.deleteLicenseFiles: try to delete internal file.");
            boolean bDeleted = m_fileInternal.delete();
            if ( ! bDeleted )
            {
                logger.warn("Could not delete internal file '%s'.", m_fileInternal.getAbsolutePath());
            }
        }
    }

    @Override
    public String loadLicense(String sLicfilename)
    {
        String sLicKey = super.loadLicense(sLicfilename);
        // The loaded data now matches the internal file, so the pending change is consumed.
        clearLicenseDataDirty();
        return sLicKey;
    }

    /**
     * Checks in internal and external memory for any available license file
     *
     * @return True if there is one or both kinds of files available
     */
    @Override
    public boolean isLicenseFileAvailable()
    {
        // An external file alone is enough, even before it has been copied inside.
        return doesInternalFileExist() || doesExternalFileExist();
    }

    /**
     * Returns whether there are license file stored in the external memory of
     * the application
     *
     * @return true, if there is an external license file
     */
    public boolean doesExternalFileExist()
    {
        return (m_fileExternal != null && m_fileExternal.exists());
    }

    /**
     * Returns whether there are license file stored in the internal memory of
     * the application
     *
     * @return true, if there is an internal license file
     */
    public boolean doesInternalFileExist()
    {
        return (m_fileInternal != null && m_fileInternal.exists());
    }

    /**
     * Checks if there is an external copy of the license file if the external
     * file is different from the internal file in size or date.
     *
     * @return <code>true</code> if external file exists and the size or the
     *         last time modified are different to the internal file, and
     *         <code>false</code> otherwise
     */
    public boolean isExternalFileChanged()
    {
        boolean bChanged = false;
        if (doesExternalFileExist())
        {
            boolean bInternalExist = doesInternalFileExist();
            // Size counts as changed on any difference, but date only when the external file is
            // newer. An older file of the same size is ignored.
            boolean bSizeChanged = (m_fileExternal.length() != m_state.getSize());
            boolean bDateChanged = (m_fileExternal.lastModified() > m_state.getLastModified());

            // Only the first matching reason is logged, although several may apply.
            if (!bInternalExist)
            {
                logger.trace("LIC: MOASFileExt.isExternalFileChanged: No internal license file.");
            }
            else
            if (bSizeChanged)
            {
                logger.trace("LIC: MOASFileExt.isExternalFileChanged: Size Changed.");
            }
            else
            if (bDateChanged)
            {
                logger.trace("LIC: MOASFileExt.isExternalFileChanged: Date Changed.");
            }

            // A missing internal copy counts as a change even when the recorded size and date
            // match.
            bChanged = ( !bInternalExist || bSizeChanged || bDateChanged );
        }
        else
        {
            logger.trace("LIC: MOASFileExt.isExternalFileChanged: No external license file.");
        }
        return bChanged;
    }

    /**
     * Returns the absolute path of the external storage license file
     *
     * @return The absolute path of the external storage license file
     */
    public String getExternalFileName()
    {
        return m_fileExternal == null? null : m_fileExternal.getAbsolutePath();
    }

    /**
     * Returns the absolute path of the internal storage license file
     *
     * @return The absolute path of the internal storage license file
     */
    public String getInternalFileName()
    {
        return m_fileInternal == null? null : m_fileInternal.getAbsolutePath();
    }

    /**
     * Stores the given file name as a license file name.
     *
     * @param sFileName
     *            The license file (path and file) name to use
     */
    @Override
    public void setLicenseFileName(String sFileName)
    {
        logger.trace("LIC: MOASFileExt.setLicenseFileName: file name='%s'", sFileName);

        // A null name clears both files and the state. Every later existence check returns false,
        // so m_state is never read.
        if (sFileName == null)
        {
            m_fileExternal = null;
            m_fileInternal = null;
            super.setLicenseFileName(null);
            m_state = null;
            return;
        }

        m_fileExternal = FileUtil.getDownloadFile(sFileName);
        m_fileInternal = FileUtil.getInternalFile(m_context, sFileName);
        // The base class loads from the internal path, never directly from the download directory.
        super.setLicenseFileName(m_fileInternal.getAbsolutePath());
        // The state tracks the external file and is read at once, so the first comparison uses the
        // stored values.
        m_state = new CachedFileState(m_context, LIC_FILE_STATE_ID, m_fileExternal, logger);
        m_state.read();
    }

    /**
     * Returns whether the license data was changed since it was last loaded,
     * or the external license file has changed.
     *
     * @return <code>true</code> if the license data changed,
     *         otherwise <code>false</code>
     */
    public boolean isLicenseDataChanged()
    {
        // The file check runs live, so this is true as soon as a new external file appears, before
        // synchronizeLicenseFile.
        return m_bLicenseDataDirty || isExternalFileChanged();
    }

    /**
     * Sets the dirty flag of the {@link #isLicenseDataChanged()} status to
     * true.
     */
    protected void setLicenseDataDirty()
    {
        m_bLicenseDataDirty = true;
    }

    /**
     * Clears the dirty flag of the {@link #isLicenseDataChanged()} status to
     * false.
     */
    protected void clearLicenseDataDirty()
    {
        m_bLicenseDataDirty = false;
    }
}
