/*
 * Describes a camera bar-code scanner app as a name plus the package and activity class that
 * handle the scan action, or as a chooser entry that leaves the choice to the system. getKey
 * identifies an entry for lookups and preferences, getIntent builds the launch intent, and
 * compareTo places the chooser ahead of real apps. The datasource it creates is a ProxyDatasource,
 * so scanned data comes in through that proxy rather than through this object.
 */
package com.milerio.datareader.android.to;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.util.ProxyDatasource;

/**
 * Camera Bar-Code Scanner TO class
 */
public class CameraScannerTO extends DatasourceTO implements Comparable<CameraScannerTO> {

	public static final Parcelable.Creator<CameraScannerTO> CREATOR = new Parcelable.Creator<CameraScannerTO>() {

		@Override
		public CameraScannerTO createFromParcel( Parcel source ) {
			return (CameraScannerTO) createFromPersistentSource( new ParcelSource( source ) );
		}

		@Override
		public CameraScannerTO[] newArray( int size ) {
			return new CameraScannerTO[size];
		}

	};

	/**
	 * Used both as the intent action and, when stored in packageName, as the marker of the chooser
	 * entry.
	 */
	public static final String BARCODE_SCANNER_ACTION = "com.google.zxing.client.android.SCAN";

	private String name;
	private String packageName;
	private String className;

	public CameraScannerTO() {
		super();
		this.name = null;
		this.packageName = null;
		this.className = null;
	}

	public CameraScannerTO( String name ) {
		super();
		this.name = name;
		// The action string in packageName and an empty class name mark the chooser entry;
		// getIntent then sets no component.
		this.packageName = BARCODE_SCANNER_ACTION;
		this.className = "";
	}

	public CameraScannerTO( String name, String packageName, String className ) {
		super();
		this.name = name;
		this.packageName = packageName;
		this.className = className;
	}

	public CameraScannerTO( PackageManager pm, ResolveInfo ri ) {
		// Takes the user-visible label and the handling activity from a resolved intent match.
		this.name = ri.loadLabel( pm ).toString();
		this.packageName = ri.activityInfo.packageName;
		this.className = ri.activityInfo.name;
	}

	public String getKey() {
		return this.packageName + "@" + this.className;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return this.packageName;
	}

	/**
	 * @return the activityName
	 */
	public String getClassName() {
		return this.className;
	}

	public Intent getIntent() {
		Intent res = new Intent( BARCODE_SCANNER_ACTION );
		// Expects packageName to be set. For any entry other than the chooser, the intent is bound
		// to that package and class, so only that app handles it.
		if ( !this.packageName.equals( BARCODE_SCANNER_ACTION ) ) {
			ComponentName cn = new ComponentName( this.packageName, this.className );
			res.setComponent( cn );
		}
		return res;
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * @return the type
	 */
	@Override
	public String getType() {
		return "PROXY";
	}

	@Override
	protected int getImplementedVersion() {
		return 1;
	}

	@Override
	protected void loadProperties( PersistentSource parcel, int serialVersion ) {
		this.name = parcel.readString();
		this.packageName = parcel.readString();
		this.className = parcel.readString();
	}

	@Override
	public Datasource createDatasource( Object extra ) {
		// extra is not used; only the name is passed on.
		return new ProxyDatasource( this.name );
	}

	@Override
	public boolean validate() {
		boolean res = true;
		res &= !super.isEmpty( this.name );
		// className is not checked, because the chooser entry keeps it empty.
		res &= !super.isEmpty( this.packageName );
		return res;
	}

	@Override
	public boolean equals( Object obj ) {
		boolean res = true;
		res &= obj != null && ( obj instanceof CameraScannerTO );
		if ( res ) {
			CameraScannerTO ts = (CameraScannerTO) obj;
			res &= super.isEquals( this.name, ts.name );
			res &= super.isEquals( this.packageName, ts.packageName );
			res &= super.isEquals( this.className, ts.className );
		}
		return res;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeProperties( PersistentSource dest ) {
		dest.writeString( this.name );
		dest.writeString( this.packageName );
		dest.writeString( this.className );
	}

	@Override
	public String toString() {
		return this.name + "(" + this.packageName + "|" + this.className + ")";
	}

	@Override
	public int compareTo( CameraScannerTO another ) {
		// An entry with an empty class name (the chooser) sorts before the others, and the rest
		// sort by name. Expects className and name to be non-null.
		return ( this.className.length() == 0 ) ? -1 : ( another.className.length() == 0 ) ? 1 : this.name.compareTo( another.name );
	}

}
