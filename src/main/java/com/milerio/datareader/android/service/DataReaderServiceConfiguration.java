/*
 * Supplies datasources by index, each with its reader configuration and a flag saying whether to
 * open it, once a Context has been set.
 */
package com.milerio.datareader.android.service;

import android.content.Context;

/**
 * DataReaderService configuration.
 */
public interface DataReaderServiceConfiguration {
	public static final String EXTRA_CLASSNAME="com.milerio.datareader.android.service.DataReaderServiceConfiguration";
	
	void setContext(Context ctx);

	int getDatasourceCount();

	DatasourceTO getDatasourceTO(int index);

	DataReaderConfigurationTO getDataReaderConfigurationTO(int index);

	boolean openDatasource(int index);
	
}
