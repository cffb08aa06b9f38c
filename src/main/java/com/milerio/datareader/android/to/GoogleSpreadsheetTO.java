/*
 * Holds the settings of a spreadsheet-backed datasource: name, application, user, auth token,
 * spreadsheet, worksheet and the two column names. It passes them between components as a
 * Parcelable and hands itself to GoogleSpreadsheet as that class's Configuration when a datasource
 * is built. Reading a parcel goes through the CREATOR into
 * DatasourceTO.createFromPersistentSource, which calls loadProperties with the stored version.
 * Writing goes through writeProperties, and the two methods must handle the strings in the same
 * order. For version 1 streams, which hold no column names, loadProperties fills them in.
 */
package com.milerio.datareader.android.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.gdata.GoogleSpreadsheet;

public class GoogleSpreadsheetTO extends DatasourceTO implements GoogleSpreadsheet.Configuration {

    /**
     * CREATOR must exist in a class implementing the {@link Parcelable} interface with a public and
     * non-null value for {@link Parcelable#CREATOR}.
     */
    public static final Creator<GoogleSpreadsheetTO> CREATOR = new Creator<GoogleSpreadsheetTO>() {

        /**
         * {@inheritDoc}
         */
        public GoogleSpreadsheetTO createFromParcel(Parcel source) {
            // Wraps the Android parcel in a ParcelSource so the shared DatasourceTO reader can
            // parse it. The cast throws ClassCastException if the returned object is not a
            // GoogleSpreadsheetTO.
            return (GoogleSpreadsheetTO) DatasourceTO.createFromPersistentSource(new ParcelSource(source));
        }

        /**
         * {@inheritDoc}
         */
        public GoogleSpreadsheetTO[] newArray(int size) {
            return new GoogleSpreadsheetTO[size];
        }
    };

    private String name;
    private String application;
    private String user;
    private String authToken;

    /**
     * Spreadsheet and worksheet locate the sheet. The two column names pick which columns hold the
     * timestamp and the data, and are set to Timestamp and Data when loaded from a version 1
     * stream.
     */
    private String spreadsheetName;
    private String worksheetName;
    private String columnTimeName;
    private String columnDataName;

    public GoogleSpreadsheetTO() {
        super();
    }

    public GoogleSpreadsheetTO(GoogleSpreadsheetTO copyFrom) {
        copyFrom(copyFrom);
    }

    /**
     * Copies the base DatasourceTO state through super.copyFrom first, then all eight string
     * fields of this class by reference.
     */
    protected void copyFrom(GoogleSpreadsheetTO copyFrom) {
        super.copyFrom(copyFrom);
        name = copyFrom.name;
        application = copyFrom.application;
        user = copyFrom.user;
        authToken = copyFrom.authToken;
        spreadsheetName = copyFrom.spreadsheetName;
        worksheetName = copyFrom.worksheetName;
        columnTimeName = copyFrom.columnTimeName;
        columnDataName = copyFrom.columnDataName;
    }

    public GoogleSpreadsheetTO(long datasourceId) {
        super(datasourceId);
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the {@link #name} to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplication() {
        return application;
    }

    /**
     * @param application
     *            the {@link #application} to set
     */
    public void setApplication(String application) {
        this.application = application;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUser() {
        return user;
    }

    /**
     * @param user
     *            the {@link #user} to set
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * {@inheritDoc}
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * @param authToken
     *            the {@link #authToken} to set
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * {@inheritDoc}
     */
    public String getType() {
        // Fixed type key for this kind of datasource; it does not depend on any field.
        return "GDATA_SPREADSHEET";
    }

    /**
     * {@inheritDoc}
     */
    public String getSpreadsheetName() {
        return spreadsheetName;
    }

    /**
     * @param spreadsheetName
     *            the {@link #spreadsheetName} to set
     */
    public void setSpreadsheetName(String spreadsheetName) {
        this.spreadsheetName = spreadsheetName;
    }

    /**
     * {@inheritDoc}
     */
    public String getWorksheetName() {
        return worksheetName;
    }

    /**
     * @param worksheetName
     *            the {@link #worksheetName} to set
     */
    public void setWorksheetName(String worksheetName) {
        this.worksheetName = worksheetName;
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnTimeName() {
        return columnTimeName;
    }

    /**
     * @param columnTimeName
     *            the {@link #columnTimeName} to set
     */
    public void setColumnTimeName(String columnTimeName) {
        this.columnTimeName = columnTimeName;
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnDataName() {
        return columnDataName;
    }

    /**
     * @param columnDataName
     *            the {@link #columnDataName} to set
     */
    public void setColumnDataName(String columnDataName) {
        this.columnDataName = columnDataName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validate() {
        // Starts true and ANDs in each check, so every field is tested and the result is false if
        // any of the six required strings fails isEmpty. The two column names are not checked.
        boolean res = true;
        res &= !super.isEmpty(name);
        res &= !super.isEmpty(application);
        res &= !super.isEmpty(user);
        res &= !super.isEmpty(authToken);
        res &= !super.isEmpty(spreadsheetName);
        res &= !super.isEmpty(worksheetName);

        return res;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object cmp) {

        // Rejects null and any object that is not a GoogleSpreadsheetTO or a subclass of it.
        if (cmp == null || !(cmp instanceof GoogleSpreadsheetTO)) {
            return false;
        }

        boolean res = true;
        GoogleSpreadsheetTO tmp = (GoogleSpreadsheetTO) cmp;

        // Compares all eight settings with the base isEquals helper, plus the hexadecimal output
        // flag. The id is not compared, so two datasources with identical settings but different
        // ids are equal.
        res &= super.isEquals(name, tmp.name);
        res &= super.isEquals(application, tmp.application);
        res &= super.isEquals(user, tmp.user);
        res &= super.isEquals(authToken, tmp.authToken);
        res &= super.isEquals(spreadsheetName, tmp.spreadsheetName);
        res &= super.isEquals(worksheetName, tmp.worksheetName);
        res &= super.isEquals(columnDataName, tmp.columnDataName);
        res &= super.isEquals(columnTimeName, tmp.columnTimeName);
        res &= super.isHexadecimalOutput() == tmp.isHexadecimalOutput();

        return res;
    }

    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeProperties(PersistentSource dest) {

        // Writes the eight strings in a fixed order, data column before time column.
        // loadProperties reads them back in exactly this order, so any change to the layout must
        // be made in both methods and paired with a new number from getImplementedVersion.
        dest.writeString(name);
        dest.writeString(application);
        dest.writeString(user);
        dest.writeString(authToken);

        dest.writeString(spreadsheetName);
        dest.writeString(worksheetName);
        dest.writeString(columnDataName);
        dest.writeString(columnTimeName);
    }

    /**
     * {@inheritDoc} Version 2 adds support for columns DATA and TIMESTAMP
     * 
     * @see #columnTimeName
     * @see #columnDataName
     */
    @Override
    protected int getImplementedVersion() {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadProperties(PersistentSource parcel, final int version) {

        name = parcel.readString();
        application = parcel.readString();
        user = parcel.readString();
        authToken = parcel.readString();

        spreadsheetName = parcel.readString();
        worksheetName = parcel.readString();
        // Only version 1 is treated as the old layout and gets the fixed names Data and Timestamp.
        // Every other version reads the data name and then the time name, matching
        // writeProperties.
        if (version == 1) {
            columnDataName = "Data";
            columnTimeName = "Timestamp";
        } else {
            columnDataName = parcel.readString();
            columnTimeName = parcel.readString();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Datasource createDatasource(Object service) {
        // Hands this object to GoogleSpreadsheet as its Configuration; the service argument is not
        // used.
        return new GoogleSpreadsheet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Leaves out the name, application and auth token, giving for example {Google Spreadsheet
        // #5 datasource, user u, spreadsheetName s, worksheetName w}. When isForwarding is true,
        // datasink is printed in place of datasource.
        StringBuffer res = new StringBuffer();
        res.append("{Google Spreadsheet ");
        res.append("#" + getId());
        res.append(super.isForwarding() ? " datasink" : " datasource");
        res.append(", user " + user);
        res.append(", spreadsheetName " + spreadsheetName);
        res.append(", worksheetName " + worksheetName);
        res.append("}");

        return res.toString();
    }
}
