/*
 * Keeps one process-wide list of installed scanner apps that answer the scan action, with a
 * chooser entry at its head, for lookups by key and for filling a ListPreference. load rebuilds
 * the list from the PackageManager at most once per given period, and get, getIndex, toArray and
 * setListPreference all read the array it last stored. No locking guards the singleton or the
 * array.
 */
package com.milerio.datareader.android.to;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;

import com.milerio.datareader.android.getblue.R;

import java.util.Arrays;
import java.util.List;

public class CameraScannerTOList {

	private static CameraScannerTOList instance = null;

	/**
	 * The first Context passed is kept for the life of the singleton; later calls ignore their
	 * argument.
	 */
	public static CameraScannerTOList getInstance( Context context ) {
		if ( instance == null ) {
			instance = new CameraScannerTOList( context );
		}
		return instance;
	}

	private Context ctx;
	private CameraScannerTO cameraScannerChooser;
	private CameraScannerTO[] cameraScanners;
	private long lastRead;

	private CameraScannerTOList( Context context ) {
		super();
		this.ctx = context;
		this.cameraScannerChooser = new CameraScannerTO(
				this.ctx.getString( R.string.preferences_bc_camera_scanner_values_NO_DEFAULT_SCANNER ) );
		this.cameraScanners = null;
		this.lastRead = 0;
		// A period of 0 forces an immediate query.
		load( 0 );
	}

	/**
	 * Returns true when the stored array was replaced or cleared. Returns false when the query is
	 * skipped because the last read is newer than validPeriod milliseconds, or when the number of
	 * entries is unchanged. For example, with validPeriod 60000 and a read 10 s ago, nothing is
	 * queried.
	 */
	public boolean load( long validPeriod ) {
		boolean isLoaded;
		long currentTime = System.currentTimeMillis();

		if ( currentTime - this.lastRead < validPeriod ) {
			isLoaded = false;
		}
		else {
			this.lastRead = System.currentTimeMillis();
			PackageManager pm = this.ctx.getPackageManager();
			Intent intent = new Intent( CameraScannerTO.BARCODE_SCANNER_ACTION );
			List<ResolveInfo> list = pm.queryIntentActivities( intent, PackageManager.GET_SIGNATURES );

			// Drops activities that are not exported, walking backwards so that removing an entry
			// does not shift the ones not yet checked.
			for ( int index = list.size() - 1; index >= 0; index-- ) {
				if ( !list.get( index ).activityInfo.exported ) {
					list.remove( index );
				}
			}

			if ( list.size() == 0 ) {
				this.cameraScanners = null;
				isLoaded = true;
			}
			else {
				// Slot 0 holds the chooser, so a single scanner app yields an array of 2.
				CameraScannerTO[] arr = new CameraScannerTO[list.size() + 1];
				arr[0] = this.cameraScannerChooser;
				for ( int index = 1; index < arr.length; index++ ) {
					arr[index] = new CameraScannerTO( pm, list.get( index - 1 ) );
				}

				// Only the length is compared, so a list of the same size with different apps
				// keeps the old array.
				if ( this.cameraScanners != null && this.cameraScanners.length == arr.length ) {
					isLoaded = false;
				}
				else {
					// compareTo moves the chooser (empty class name) to the front and orders the
					// apps by name.
					Arrays.sort( arr );
					this.cameraScanners = arr;
					isLoaded = true;
				}
			}
		}
		return isLoaded;
	}

	public int size() {
		int size = ( this.cameraScanners == null ) ? 0 : this.cameraScanners.length;

		// The chooser plus a single app reports 1; array lengths 0, 2 and 3 give sizes 0, 1 and 3.
		return ( size == 2 ) ? 1 : size;
	}

	/**
	 * Returns the entry whose key matches, or the chooser when none matches and showChooserIfNull
	 * is set. A null key never matches.
	 */
	public CameraScannerTO get( String key, boolean showChooserIfNull ) {
		CameraScannerTO result = null;

		int size = ( this.cameraScanners == null ) ? 0 : this.cameraScanners.length;
		for ( int i = 0; key != null && i < size; i++ ) {
			if ( key.equals( this.cameraScanners[i].getKey() ) ) {
				result = this.cameraScanners[i];
				break;
			}
		}

		if ( result == null && showChooserIfNull ) {
			result = this.cameraScannerChooser;
		}
		return result;
	}

	/**
	 * Returns the array position of the key, with the chooser counted at 0, or -1 when nothing
	 * matches or the key is null.
	 */
	public int getIndex( String key ) {
		int index = -1;

		int size = ( this.cameraScanners == null ) ? 0 : this.cameraScanners.length;
		for ( int i = 0; key != null && i < size; i++ ) {
			if ( key.equals( this.cameraScanners[i].getKey() ) ) {
				index = i;
				break;
			}
		}

		return index;
	}

	public CameraScannerTO[] toArray() {
		// Returns the stored array itself, or null when no app was found.
		return this.cameraScanners;
	}

	/**
	 * Names become the shown entries and keys become the stored values, in array order. Returns
	 * the count, which is 0 with empty arrays when nothing was loaded.
	 */
	public int setListPreference( ListPreference lp ) {
		int size = ( this.cameraScanners == null ) ? 0 : this.cameraScanners.length;

		String entries[] = new String[size];
		String entryValues[] = new String[size];
		for ( int i = 0; i < size; i++ ) {
			entries[i] = this.cameraScanners[i].getName();
			entryValues[i] = this.cameraScanners[i].getKey();
		}

		lp.setEntries( entries );
		lp.setEntryValues( entryValues );

		return size;
	}

}
