/*
 * Validates a license through the bound DataReaderService and reports the result to one
 * ValidationListener at a time. validate sends the stored key to the service when the binding is
 * active. Otherwise it records whether to retry. The service's licenseValidated callback is then
 * handled according to state: it retries, starts validation, or passes the result on.
 * onServiceLicenseValidated stores the expiration, notifies the listener and resets to
 * NO_VALIDATION, so a new validate call is accepted. The other service and connection callbacks
 * are empty or only log.
 */
package com.milerio.datareader.android.getblue;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.android.service.DataReaderService;
import com.milerio.datareader.android.service.DataReaderServiceBinding;
import com.milerio.license.ILicense;

/**
 * Class used to validate a license directly through the service.
 *  - If the service license is already valid, no validation is executed.
 *  - If the service license is not validated, the user license is validated.
 */
public class ServiceLicense implements 
		ILicense<String>, DataReaderService.Listener, ServiceConnection {
	
	/**
	 * States read by licenseValidated to decide whether a service event is a result to report or a
	 * trigger to start validating.
	 */
	private static final int NO_VALIDATION = 1;
	private static final int WAIT_VALIDATION = 2;
	private static final int VALIDATING = 3;
	
	private static final ILogger logger = LoggerFactory.getLogger("GetBlueDeviceLicense");
	
	/**
	 * Binding created by ServiceManager.launch, with this object as both the service listener and
	 * the connection callback.
	 */
	private DataReaderServiceBinding cn;
	private String requestData = null;
	
	private int state = NO_VALIDATION;
	private ValidationListener listener = null;
	/**
	 * Holds -1 until the first validate call, 0 while a validation is pending, and then the
	 * expiration reported by the service.
	 */
	private long expirationDate = -1;
	
	public ServiceLicense(Context context) throws Exception {
		//Launch the service
		cn = ServiceManager.launch(context, this, this);
	}
	
	@Override
	public void dispose() {
		//Release the service
		cn.dispose();
	}
	
	@Override
	public String get() {
		return requestData;
	}
	
	@Override
	public long getExpirationDate() {
		return expirationDate;
	}
	
	@Override
	public int getType() {
		// Returns one fixed code when no key has been set and a different one once set has stored
		// a key.
		return requestData == null ? 79 : 77;
	}
	
	@Override
	public void set(String requestData) {
		this.requestData = requestData;
	}
	
	@Override
	public boolean validate(ValidationListener l) {
		boolean res = true;
		// A different listener is refused while one is pending, but the same listener may restart
		// its own validation.
		if (listener != null && listener != l) {
			logger.warn("Previous validation is running!");
			res = false;
			
		} else {
			expirationDate = 0;
			listener = l;
			
			//Validate the license through the service
			if (!cn.isActive()) {
				// Without a connection the key cannot be sent. WAIT_VALIDATION makes the next
				// service event retry, but only when a key exists to send.
				logger.warn("No connection to the service: wait!");
				state = requestData != null ? WAIT_VALIDATION : NO_VALIDATION;
				
			} else {
				//Launch the validation and wait the event
				logger.debug("ServiceLicense> Sending the license key to the service");
				state = VALIDATING;
				cn.setLicenseKey(requestData);
			}
		}
		return res;
	}

	@Override
	public void connecting(long id, int attempt) {}

	@Override
	public void connection(long id, DatasourceException exception) {}

	@Override
	public void read(long id, byte[] b, int off, int len) {}

	@Override
	public void read(long id, DatasourceException b) {}

	@Override
	public void disconnected(long id, DatasourceException exception) {}

	@Override
	public void redirection(long id, int type, int state,
			DatasourceException exception) {}

	@Override
	public void bluetoothStopping() {}

	@Override
	public void bluetoothStarted(DatasourceException exception) {}
	
	@Override
	public void licenseValidated(long expiration, String description) {
		logger.debug("ServiceLicense#licenseValidated " + expiration + " - " + description);
		
		//Check the expiration date
		switch (state) {
		case NO_VALIDATION:
			// A non-positive expiration in the idle state means the service holds no valid
			// license, so validation starts with whatever listener is stored.
			if (expiration <= 0) {
				//Invalid license: start the license validation
				logger.info("onLicenseValidated start validation for invalid license " + expiration);
				validate(listener);
				
			} else {
				logger.debug("onLicenseValidated NO_VALIDATION: notify the service license");
				
				//Notify the license result
				onServiceLicenseValidated(expiration, description);
			}
			break;
			
		// The earlier validate call found no connection; this event shows the service is
		// reachable, so the key is sent now.
		case WAIT_VALIDATION:
			logger.debug("onLicenseValidated WAIT_VALIDATION: start validation for user key");
			
			//Validate the user key
			validate(listener);
			break;
			
		case VALIDATING:
			logger.debug("onLicenseValidated VALIDATING: notify the service license");
			
			//Notify the license result
			onServiceLicenseValidated(expiration, description);
			break;
			
		default:
			logger.error("onLicenseValidated " + state + ": ignored event!!!!");
		}
	}
	
	/**
	 * Clearing the listener and state here is what lets validate accept a new listener afterwards.
	 */
	private void onServiceLicenseValidated(long expiration, String description) {
		//Store the expiration
		expirationDate = expiration;
		
		//Notify the listener
		if (listener != null) {
			logger.debug("onServiceLicenseValidated: propagate the validation result");
			// The description from the service is passed on, with null as the last argument.
			listener.onValidation(this, description, null);
			
		} else {
			logger.warn("onServiceLicenseValidated: no listener available");
			
		}
		
		//Reset the listener
		state = NO_VALIDATION;
		listener = null;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		logger.debug("ServiceLicense> Service connected");
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		logger.debug("ServiceLicense> Service disconnected");
	}
}
