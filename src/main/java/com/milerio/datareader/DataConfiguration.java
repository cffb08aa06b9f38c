/*
 * Supplies retry settings plus the timeout, packet size and separator rules for cutting incoming
 * data.
 */
package com.milerio.datareader;

public interface DataConfiguration {

    long getRetriesTimeout();

    int getRetriesAttempts();

    long getDataTimeout();

    int getDataPacketSize();

    String getDataSeparator();

    boolean includeSeparator();

}
