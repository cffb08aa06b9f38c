package com.milerio.zxing.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.util.Log;

import com.milerio.android.DeviceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Descriptors manager for CameraScanner objects.
 * 
 * In charge of loading the external activities available
 * in the device. The external activities are detected
 * in background (in the device for the installed apps)
 * and correctly ordered.
 */
public class CameraScannerList implements Comparator<CameraScanner> {

	private class ScannerLoader implements Runnable {
		private Context m_ctx;

		ScannerLoader(Context ctx) {
			m_ctx = ctx.getApplicationContext();
		}

		@Override
		public void run() {
			PackageManager pm = m_ctx.getPackageManager();

			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			List<ResolveInfo> lstActivities = pm.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);

			List<CameraScanner> lstScannersExt = new ArrayList<CameraScanner>(lstActivities.size());
			for (int j = 0; j < lstActivities.size(); j++) {
				if (lstActivities.get(j).activityInfo.exported) {
					lstScannersExt.add(new CameraScannerIntent(pm, lstActivities.get(j)));
				}
			}

			onExternalScannersLoaded(lstScannersExt);
		}
	}

	private static CameraScannerList s_this;

	private Map<String, CameraScanner> m_mapScannersInternal;
	private List<CameraScanner> m_lstScannersExternal;
	private List<CameraScanner> m_lstScanners;

	private String[] m_asScannerNames;
	private String[] m_asScannerKeys;
	private Thread m_thread;
	private ScannerLoader m_loader;

	/**************************************************************************************/
	/*
	/* Construction
	/*
	/**************************************************************************************/

	protected CameraScannerList(Context ctx) {
		this.m_mapScannersInternal = new HashMap<String, CameraScanner>();
		this.m_lstScannersExternal = null;
		this.m_lstScanners = new ArrayList<CameraScanner>();

		this.m_asScannerNames = null;
		this.m_asScannerKeys = null;

		// load the external camera scanners in background
		m_loader = new ScannerLoader(ctx);
		m_thread = new Thread(m_loader, "Camera Scanner Loader");
		reloadExternalScanners(false);
	}

	/**
	 * Creates the single instance of this manager.
	 * (singleton)
	 */
	public static CameraScannerList create(Context ctx) {
		if (s_this == null) {
			s_this = new CameraScannerList(ctx);
		}
		return s_this;
	}

	/**
	 * Returns the single instance of this
	 * manager.
	 */
	public static CameraScannerList instance() {
		if (s_this == null) {
			throw new NullPointerException("Internal Error: CameraScannerList.create not called!");
		}
		return s_this;
	}

	/**************************************************************************************/
	/*
	/* Public members
	/*
	/**************************************************************************************/

	/**
	 * Register the internal scanners of this activity.
	 */
	public synchronized void registerCameraScanners(Context ctx,
			Class<?> activityLandscape, Class<?> activityPortrait) {

		CameraScannerInternal.setCameraScannerActivities(activityLandscape, activityPortrait);

		if (DeviceFactory.androidVersion < 8) {
			addInternalScanner(CameraScannerInternal.createLandscape(ctx, true));

		} else {
			addInternalScanner(CameraScannerInternal.createLandscape(ctx, false));
			addInternalScanner(CameraScannerInternal.createPortrait(ctx));
			addInternalScanner(CameraScannerInternal.createSystem(ctx));
		}

		buildScannerList();
	}

	/**
	 * Registers an additional camera scanner
	 * together with the internal ones.
	 */
	public synchronized void registerCameraScanner(CameraScanner cameraScanner) {
		addInternalScanner(cameraScanner);
		buildScannerList();
	}

	/**
	 * Requests to reload the external camera scanners,
	 * programming the task in the loader thread.
	 * 
	 * @param bSynchronous true to block the calling method until the
	 *                     thread is finished, false for non-blocking.
	 */
	public final void reloadExternalScanners(boolean bSynchronous) {
		if (m_thread.getState() == Thread.State.TERMINATED) {
			m_thread = new Thread(m_loader, "Camera Scanner Loader");
		}
		if (!m_thread.isAlive()) {
			m_thread.start();
		}
		if (bSynchronous) {
			try {
				m_thread.join(1000);

			} catch (InterruptedException ex) {
				Log.w(getClass().getSimpleName(), "Loader Thread interrupted.");
			}
		}
	}

	/**
	 * Returns the current number of camera scanners
	 */
	public synchronized int size() {
		return m_lstScanners.size();
	}

	/**
	 * Returns true if there is no loaded scanner,
	 * false otherwise.
	 */
	public synchronized boolean isEmpty() {
		return m_lstScanners.isEmpty();
	}

	/**
	 * Returns the position of the provided key
	 * in the internal index, -1 if there is no
	 * any matching.
	 */
	public synchronized int getIndex(Object oKey) {
		int nInx = -1;
		if (m_asScannerKeys != null) {
			for (int j = 0; j < m_asScannerKeys.length; j++) {
				if (m_asScannerKeys[j].equals(oKey)) {
					nInx = j;
					break;
				}
			}
		}
		return nInx;
	}

	/**
	 * Returns the name of the camera scanner
	 * matching the provided key, or null.
	 */
	public String getName(Object oKey) {
		CameraScanner cs = getCameraScanner(oKey != null ? oKey.toString() : null);
		return cs != null ? cs.getName() : null;
	}

	/**
	 * Returns the CameraScanner matching the provided
	 * key, or null if it is not found.
	 */
	public synchronized CameraScanner getCameraScanner(String sKey) {
		CameraScanner scannerRes = null;
		if (sKey != null) {
			for (CameraScanner scanner: m_lstScanners) {
				if (scanner.getKey().equals(sKey)) {
					scannerRes = scanner;
					break;
				}
			}
		}
		return scannerRes;
	}

	/**
	 * Returns the default camera scanner from the
	 * list of active scanners.
	 */
	public synchronized CameraScanner getDefaultCameraScanner() {
		List<CameraScanner> list = m_lstScanners;
		return (list.size() == 0) ? null : list.get(0);
	}

	/**
	 * Populates the provided {@link ListPreference} with the scanners
	 * currently available. If there is none, the entries arrays will
	 * be initialized to an empty string array.
	 */
	public synchronized void populate(ListPreference lp) {
		Log.i("JDOE", "populate list preferences => " + m_lstScanners);

		boolean bInit =
			((m_asScannerKeys != null) && (m_asScannerNames != null));

		String[] asNames = bInit ? m_asScannerNames : new String[0];
		String[] ss = bInit ? m_asScannerKeys : new String[0];

		lp.setEntries(asNames);
		lp.setEntryValues(ss);
	}

	/**************************************************************************************/
	/*
	/* Methods to update the internal fields.
	/*
	/**************************************************************************************/

	/**
	 * Invoked from the ScannerLoader thread when the
	 * external scanners have been loaded.
	 *
	 * Synchronous because it is entry point from other thread
	 */
	protected synchronized void onExternalScannersLoaded(List<CameraScanner> lstScanners) {
		setExternalScannerList(lstScanners);
		buildScannerList();
	}

	protected void buildScannerList() {
		m_lstScanners.clear();
		for(CameraScanner cameraScanner : m_mapScannersInternal.values()) {
			m_lstScanners.add(cameraScanner);
		}
		if (m_lstScannersExternal != null) {
			m_lstScanners.addAll(m_lstScannersExternal);
		}
		Collections.sort(m_lstScanners, this);

		buildCacheLists();
	}

	protected void buildCacheLists() {
		String[] names = new String[m_lstScanners.size()];
		String[] keys = new String[m_lstScanners.size()];
		for (int j = 0; j < names.length; j++) {
			names[j] = m_lstScanners.get(j).getName();
			keys[j] = m_lstScanners.get(j).getKey();
		}
		m_asScannerNames = names;
		m_asScannerKeys = keys;
	}

	@Override
	public int compare(CameraScanner lhs, CameraScanner rhs) {
		boolean lhsExternal = lhs instanceof CameraScannerIntent;
		boolean rhsExternal = rhs instanceof CameraScannerIntent;

		return (lhsExternal && !rhsExternal) ? +1 :
			(!lhsExternal && rhsExternal) ? -1 :
				lhs.getName().compareTo(rhs.getName());
	}

	/**************************************************************************************/
	/*
	/* Private members
	/*
	/**************************************************************************************/

	private void addInternalScanner(CameraScanner scanner) {
		m_mapScannersInternal.put(scanner.getKey(), scanner);
	}

	protected void setExternalScannerList(List<CameraScanner> lstScannersExternal) {
		m_lstScannersExternal = lstScannersExternal;
	}
}
