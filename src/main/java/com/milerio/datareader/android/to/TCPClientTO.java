/*
 * Holds the settings for a TCP datasource and builds the matching TCPClient or TCPServer from
 * them. In client mode the datasource connects to a host and port; in server mode it works on a
 * port. Values are set through chainable setters, including setHostnamePort, which parses a
 * host:port string. The object is parcelled through the shared DatasourceTO reader and writer,
 * with name, hostname, port and mode in a fixed order.
 */
package com.milerio.datareader.android.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.tcp.TCPClient;
import com.milerio.datareader.tcp.TCPServer;

/**
 * TCP Client TO.
 * <p>
 * This TO delivers the needed properties for TCP Client datasources.
 * 
 */
public class TCPClientTO extends DatasourceTO {

    /**
     * CREATOR must exist in a class implementing the {@link Parcelable} interface with a public and non-null
     * value for {@link Parcelable#CREATOR}.
     */
    public static final Creator<TCPClientTO> CREATOR = new Creator<TCPClientTO>() {

        /**
         * {@inheritDoc}
         */
        public TCPClientTO createFromParcel(Parcel source) {
            return (TCPClientTO) DatasourceTO.createFromPersistentSource(new ParcelSource(source));
        }

        /**
         * {@inheritDoc}
         */
        public TCPClientTO[] newArray(int size) {
            return new TCPClientTO[size];
        }
    };

    /* Parcel variables */
    private String name;
    private String hostname;
    private int port;
    private boolean serverMode;

    /**
     * Default constructor.
     */
    public TCPClientTO() {
        super();
    }

    /**
     * Constructor with base {@link DatasourceTO} ID.
     * 
     * @param datasourceId
     *            base {@link DatasourceTO} ID.
     */
    public TCPClientTO(long datasourceId) {
        super(datasourceId);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return serverMode ? "TCP-Server" : "TCP";
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Resets both fields to the defaults tcpserver and 1234 before parsing, so parts missing from
     * value keep them, and splits at the last colon. host:8080 gives host and 8080, :8080 keeps
     * tcpserver with 8080, and host gives host with 1234. If the port text is not a number,
     * hostname is already set and port stays 1234. A null value leaves both defaults. Failures are
     * printed, never thrown.
     */
    public TCPClientTO setHostnamePort(String value) {
        hostname = "tcpserver";
        port = 1234;

        try {
            int pos = value.lastIndexOf(':');
            if (pos < 0) {
                hostname = value;
            } else {
                if (pos > 0) {
                    hostname = value.substring(0, pos);
                }

                port = Integer.parseInt(value.substring(pos+1));
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return this;
    }

    public boolean isServerMode() {
        return serverMode;
    }
    
    public TCPClientTO setServerMode(boolean value) {
        this.serverMode = value;
        return this;
    }
    
    public TCPClientTO setHostname(String value) {
        this.hostname = value;
        return this;
    }

    public int getPort() {
        return port;
    }

    public TCPClientTO setPort(int value) {
        this.port = value;
        return this;
    }

    public TCPClientTO setName(String value) {
        this.name = value;
        return this;
    }

    @Override
    public boolean validate() {
        // Hostname must be non-empty and port positive even in server mode, where createDatasource
        // does not use the hostname.
        boolean res = true;
        res &= !super.isEmpty(name);
        res &= !super.isEmpty(hostname);
        res &= port > 0;

        return res;
    }

    @Override
    public boolean equals(Object cmp) {

        if (cmp == null || !(cmp instanceof TCPClientTO)) {
            return false;
        }

        // Compares the parcel properties
        boolean res = true;
        TCPClientTO tmp = (TCPClientTO) cmp;
        res &= super.isEquals(name, tmp.name);
        res &= super.isEquals(hostname, tmp.hostname);
        res &= port == tmp.port;
        res &= serverMode == tmp.serverMode;
        // The id is not compared, so TOs with the same settings but different ids are equal.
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
        dest.writeString(hostname);
        dest.writeInt(port);
        // Server mode is written as int 1 or 0, and loadProperties takes only 1 as true.
        dest.writeInt(serverMode ? 1 : 0);
    }

    @Override
    protected int getImplementedVersion() {
        return 1;
    }

    @Override
    protected void loadProperties(PersistentSource parcel, int version) {

        // There is a single layout, so the version argument is not consulted.
        name = parcel.readString();
        hostname = parcel.readString();
        port = parcel.readInt();
        serverMode = parcel.readInt() == 1;
    }

    public Datasource createDatasource(Object service) {
        Datasource ret = null;
        
        // A TCPServer is given only the name, the port and the hexadecimal flag; a TCPClient also
        // gets the hostname.
        if(serverMode) {
            ret = new TCPServer(name, port, super.isHexadecimalOutput());
        }
        else {
            ret = new TCPClient(name, hostname, port, super.isHexadecimalOutput());
        }

        return ret;
    }

    @Override
    public String toString() {
        // Example output: {TCP client #7 datasource, host:1234}. In server mode the stored
        // hostname is still printed.
        StringBuffer res = new StringBuffer();
        res.append("{TCP");
        res.append(serverMode ? " server " : " client ");
        res.append("#" + getId());
        res.append(super.isForwarding() ? " datasink" : " datasource");
        res.append(", " + hostname);
        res.append(":" + port);
        res.append("}");

        return res.toString();
    }
}
