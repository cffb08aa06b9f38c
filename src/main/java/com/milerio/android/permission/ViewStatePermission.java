/*
 * Holds the state of one permission request: a list of permission names plus Bluetooth and GPS
 * flags. It is filled either from the launching Intent or from a saved Bundle, and written back to
 * a Bundle by saveState. Both loaders clear the list first, so a repeated load replaces the old
 * names instead of appending to them.
 */
package com.milerio.android.permission;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class ViewStatePermission {

	private static final String FIELD_PERMISSIONS= "PERMISSIONS";
	private static final String FIELD_BLUETOOTH= "BLUETOOTH";
	private static final String FIELD_GPS= "GPS";

	/**
	 * Must stay an ArrayList, because saveState casts it to ArrayList when putting it into the
	 * Bundle.
	 */
	private List<String> m_lstPermissions= new ArrayList<String>();
	private boolean m_bRequestedBluetooth= false;
	private boolean m_bRequestedGps= false;
	
	void loadState(Bundle bdlSrc) {
		clearPermissions();
		// A missing key yields null, which addPermissions skips, so the list is left empty.
		addPermissions(bdlSrc.getStringArrayList(FIELD_PERMISSIONS));
		// getBoolean gives false when the key is absent, matching the Intent defaults used below.
		setRequestedBluetooth(bdlSrc.getBoolean(FIELD_BLUETOOTH));
		setRequestedGps(bdlSrc.getBoolean(FIELD_GPS));
	}
	
	void saveState(Bundle bdlDest) {
		bdlDest.putStringArrayList(FIELD_PERMISSIONS, (ArrayList<String>) m_lstPermissions);
		bdlDest.putBoolean(FIELD_BLUETOOTH, m_bRequestedBluetooth);
		bdlDest.putBoolean(FIELD_GPS, m_bRequestedGps);
	}

	void loadStateFromIntent(Intent intent){
		clearPermissions();
		addPermissions(intent.getStringArrayListExtra(PermissionActivity.PARAM_PERMISSIONS));
		setRequestedBluetooth(intent.getBooleanExtra(PermissionActivity.PARAM_BLUETOOTH, false));
		setRequestedGps(intent.getBooleanExtra(PermissionActivity.PARAM_GPS, false));
	}

	private void clearPermissions() {
		m_lstPermissions.clear();
	}

	private void addPermissions(List<String> lstPermissions) {
		if (lstPermissions != null) {
			m_lstPermissions.addAll(lstPermissions);
		}
	}

	List<String> getPermissions() {
		// Returns the live list, not a copy; a caller's changes alter what saveState writes.
		return m_lstPermissions;
	}

	boolean isRequestedBluetooth() {
		return m_bRequestedBluetooth;
	}

	private void setRequestedBluetooth(boolean bRequestBluetooth) {
		m_bRequestedBluetooth= bRequestBluetooth;
	}

	boolean isRequestedGps() {
		return m_bRequestedGps;
	}

	private void setRequestedGps(boolean bRequestGps) {
		m_bRequestedGps= bRequestGps;
	}
}
