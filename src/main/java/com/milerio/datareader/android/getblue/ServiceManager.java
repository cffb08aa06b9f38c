package com.milerio.datareader.android.getblue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.milerio.datareader.android.service.DataReaderService;
import com.milerio.datareader.android.service.DataReaderServiceBinding;

/**
 * Helper class used for managing the {@link DataReaderService} service.<br> 
 * This class opens the connection to DataReader service and activates the
 * service on boot.
 */
public class ServiceManager extends BroadcastReceiver {

	/**
	 * Launch the service and create the communication 
	 */
	public static DataReaderServiceBinding launch(Context context, DataReaderService.Listener drl, ServiceConnection sc) {
		
		//Launch the service
		DataReaderServiceBinding res;
		// Returns null when binding fails, so callers receive null instead of an exception.
		try {
			Intent intent = new Intent(context, DataReaderService.class);
			res = new DataReaderServiceBinding(context, intent, drl, sc);
			
		} catch (Exception ex) {
			res = null;
			Log.e("GetBlue Demo", "Impossible to bind the service", ex);
		}
		
		return res;
	}
	
	private void launch(Context context, boolean connect) {
		Log.i("GetBlue Demo", "Boot complete: activate the service...");
		
		//Create the intent
		Intent intent = new Intent(context, DataReaderService.class);
		
		//Set the configuration class
		intent.putExtra("com.milerio.datareader.android.service.DataReaderServiceConfiguration", ServerConfiguration.class.getName());
		
		//Set the time
		long initial = System.currentTimeMillis() + 10000;
		
		PendingIntent sender = PendingIntent.getService(context,  0, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, initial, sender);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//Test if it is boot_completed
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Configuration configuration = new Configuration(context);
			// Startup-on-boot values 1 and 2 both schedule the service. Any other value leaves it
			// unstarted.
			switch (configuration.getStartupOnBoot()) {
			case 1:
				//Launch the service and start the connection
				launch(context, true);
				break;
				
			case 2:
				//Launch the service and wait for a connection
				launch(context, false);
				break;
				
			default:
				break;
			}
		}
	}
}
