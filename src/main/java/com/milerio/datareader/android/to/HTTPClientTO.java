/*
 * Carries the settings of an HTTP datasource across process boundaries as a Parcelable and turns
 * them into an HTTPClient. The settings are a display name, a target URI, a GET or POST choice,
 * the parameter names for data and timestamp, and an optional user name and password. Parcels are
 * read by the CREATOR through DatasourceTO.createFromPersistentSource, which calls loadProperties
 * with the stored version. They are written by writeProperties in the same field order.
 */
package com.milerio.datareader.android.to;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.http.HTTPClient;

public class HTTPClientTO extends DatasourceTO {

    /**
     * CREATOR must exist in a class implementing the {@link Parcelable} interface with a public and
     * non-null value for {@link Parcelable#CREATOR}.
     */
    public static final Creator<HTTPClientTO> CREATOR = new Creator<HTTPClientTO>() {

        /**
         * {@inheritDoc}
         */
        public HTTPClientTO createFromParcel(Parcel source) {
            // Uses the same shared reader as the other TOs; the parsed object is cast to this type
            // and the cast fails if it is a different TO.
            return (HTTPClientTO) DatasourceTO.createFromPersistentSource(new ParcelSource(source));
        }

        /**
         * {@inheritDoc}
         */
        public HTTPClientTO[] newArray(int size) {
            return new HTTPClientTO[size];
        }
    };

    private String name;
    private String URI;
    private boolean usePostMethod;
    private String paramData;
    private String paramTimestamp;
    private String credentialUserPassword;
    private String credentialUserName;

    public HTTPClientTO() {
        super();
    }

    public HTTPClientTO(long datasourceId) {
        super(datasourceId);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return "HTTP";
    }

    public String getURI() {
        return URI;
    }

    public void setURI(String uri) {
        URI = uri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean usePostMethod() {
        return usePostMethod;
    }

    public void setUsePostMethod(boolean usePostMethod) {
        this.usePostMethod = usePostMethod;
    }

    /**
     * Parameter names that carry the data and the timestamp. validate requires both, and they are
     * compared and stored, but createDatasource does not pass them to HTTPClient.
     */
    public String getParamData() {
        return paramData;
    }

    public void setParamData(String paramData) {
        this.paramData = paramData;
    }

    public String getParamTimestamp() {
        return paramTimestamp;
    }

    public void setParamTimestamp(String paramTime) {
        this.paramTimestamp = paramTime;
    }

    public String getCredentialUserPassword() {
        return credentialUserPassword;
    }

    public void setCredentialUserPassword(String credentialUserPassword) {
        this.credentialUserPassword = credentialUserPassword;
    }

    public String getCredentialUserName() {
        return credentialUserName;
    }

    public void setCredentialUserName(String credentialUserName) {
        this.credentialUserName = credentialUserName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validate() {
        // Name, URI and both parameter names must be non-empty. Each check is ANDed into res, so a
        // single false makes the result false.
        boolean res = true;
        res &= !super.isEmpty(name);
        res &= !super.isEmpty(URI);
        res &= !super.isEmpty(paramData);
        res &= !super.isEmpty(paramTimestamp);

        // Credentials are optional

        return res;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object cmp) {

        if (cmp == null || !(cmp instanceof HTTPClientTO)) {
            return false;
        }

        boolean res = true;
        HTTPClientTO tmp = (HTTPClientTO) cmp;

        // Compares every stored setting, including the password, plus the hexadecimal output flag;
        // the id is not compared.
        res &= super.isEquals(name, tmp.name);
        res &= super.isEquals(URI, tmp.URI);
        res &= usePostMethod == tmp.usePostMethod;
        res &= super.isEquals(paramData, tmp.paramData);
        res &= super.isEquals(paramTimestamp, tmp.paramTimestamp);
        res &= super.isEquals(credentialUserName, tmp.credentialUserName);
        res &= super.isEquals(credentialUserPassword, tmp.credentialUserPassword);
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
    public void writeProperties(PersistentSource dest) {
        dest.writeString(name);
        dest.writeString(URI);
        // The boolean goes out as 1 or 0, and loadProperties treats only 1 as true.
        dest.writeInt(usePostMethod ? 1 : 0);
        dest.writeString(paramData);
        dest.writeString(paramTimestamp);
        dest.writeString(credentialUserName);
        dest.writeString(credentialUserPassword);
    }

    /**
     * {@inheritDoc} Version 2 adds support for credentials
     * 
     * @see #getCredentialUserName()
     * @see #getCredentialUserPassword()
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
        URI = parcel.readString();
        usePostMethod = (parcel.readInt() == 1);
        paramData = parcel.readString();
        paramTimestamp = parcel.readString();
        // Only version 2 streams carry the credentials. For version 1, the two credential fields
        // keep whatever value they already had, which is null unless they were set earlier.
        if (version == 2) {
            credentialUserName = parcel.readString();
            credentialUserPassword = parcel.readString();
        }

        // Logs each load at info level under the DATAREADER tag, together with the version that
        // was read.
        Log.i("DATAREADER", "From parcel (" + version + "): " + this);
    }

    /**
     * {@inheritDoc}
     */
    public Datasource createDatasource(Object service) {
        // Credentials may be null here because validate does not require them. The POST choice is
        // applied to the client after it is constructed.
        HTTPClient res = new HTTPClient(name, URI, credentialUserName, credentialUserPassword, super
                .isHexadecimalOutput());
        res.usePostMethod(usePostMethod);
        return res;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Example output with no credentials set: {HTTP client #3 datasource, URI by GET(d,t),
        // credentials (null,null)}.
        StringBuffer res = new StringBuffer();
        res.append("{HTTP client ");
        res.append("#" + getId());
        res.append(super.isForwarding() ? " datasink" : " datasource");
        res.append(", " + URI);
        res.append(usePostMethod ? " by POST" : " by GET");
        res.append("(" + paramData);
        res.append("," + paramTimestamp);
        res.append("), credentials (" + credentialUserName);
        // The password is masked so it never ends up in logs
        res.append("," + (credentialUserPassword == null ? null : "***"));
        res.append(")}");
        return res.toString();
    }
}
