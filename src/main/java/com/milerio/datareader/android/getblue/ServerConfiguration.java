package com.milerio.datareader.android.getblue;

import android.content.Context;

import com.milerio.datareader.android.service.DataReaderConfigurationTO;
import com.milerio.datareader.android.service.DataReaderServiceConfiguration;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.android.to.KeyboardTO;

import java.util.ArrayList;

/**
 * DataReaderConfiguration implementation that loads the configurations from
 * the application {@link Configuration default configuration} properties. 
 * This interface can be used by the service to start an autonomous activation.
 */
public class ServerConfiguration implements DataReaderServiceConfiguration {

	private ArrayList<DatasourceTO> datasources;
	private ArrayList<DataReaderConfigurationTO> configurations;
	private boolean connect;
	
	@Override
	public void setContext(Context ctx) {
		Configuration configuration = new Configuration(ctx);
		
		//Initialize the lists
		datasources = new ArrayList<DatasourceTO>(2);
		configurations = new ArrayList<DataReaderConfigurationTO>(2);
		
		//Load the datasources
		for (int i=0; i<2; ++i) {
			//Read the configuration for one datasource
			DatasourceTO datasource;
			if (i == 0) {
				datasource = configuration.getDatasourceTO();
			} else {
				datasource = configuration.getForwardingTO();
			}
			
			//Add the valid datasources
			DataReaderConfigurationTO dataReaderConfiguration;
			if (datasource != null && !(datasource instanceof KeyboardTO)) {
				//** Valid datasource: store the configurations
				//Set the datasource
				datasources.add(datasource);
				
				//Set the configuration
				dataReaderConfiguration = new DataReaderConfigurationTO();
				// The flag selects the forwarding configuration. Both lists are appended together,
				// so the same index refers to matching entries.
				configuration.updateDataReaderConfigurationTO(dataReaderConfiguration, i==1);
				
				//Set the configuration in the list
				configurations.add(dataReaderConfiguration);
			} 
		}
		
		//Connect on boot
		connect = configuration.getStartupOnBoot() == 1;
	}

	@Override
	public int getDatasourceCount() {
		return datasources.size();
	}
	
	@Override
	public DatasourceTO getDatasourceTO(int index) {
		return datasources.get(index);
	}
	
	@Override
	public DataReaderConfigurationTO getDataReaderConfigurationTO(int index) {
		return configurations.get(index);
	}
	
	@Override
	public boolean openDatasource(int index) {
		return connect;
	}
	
}
