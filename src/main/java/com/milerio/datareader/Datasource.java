/*
 * A connection-oriented byte source with a readiness status. DataReader calls openConnection only
 * when the status is STATUS_USABLE or an unknown value.
 */
package com.milerio.datareader;

/**
 * Defines a source to read datas
 */
public interface Datasource {

    int STATUS_UNAVAILABLE = 0;
    int STATUS_AVAILABLE = 10;
    int STATUS_REACHABLE = 110;
    int STATUS_USABLE = 210;

    // Info
    interface Info {

        String getType();

        String getName();

    }

    Info getInfo();

    int getStatus();

    // Connection
    boolean isConnected() throws DatasourceException;

    void openConnection() throws DatasourceException;

    void closeConnection() throws DatasourceException;

    // Data
    int read(byte[] buffer, int offset, int size) throws DatasourceException;

    void write(byte[] buffer, int offset, int size) throws DatasourceException;

    void dispose() throws DatasourceException;
}
