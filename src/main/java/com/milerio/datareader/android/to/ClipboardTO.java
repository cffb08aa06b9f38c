/*
 * Describes a clipboard datasource by a single name, stores that name through a PersistentSource,
 * and creates a ClipboardSource from it when given a Context.
 */
package com.milerio.datareader.android.to;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.clipboard.ClipboardSource;

/**
 * Clipboard TO class
 */
public class ClipboardTO extends DatasourceTO {

	/**
	 * Reads through the base class factory from a ParcelSource and casts the result.
	 */
	public static final Parcelable.Creator<ClipboardTO> CREATOR = new Parcelable.Creator<ClipboardTO>() {

		@Override
		public ClipboardTO createFromParcel( Parcel source ) {
			return (ClipboardTO) createFromPersistentSource( new ParcelSource( source ) );
		}

		@Override
		public ClipboardTO[] newArray( int size ) {
			return new ClipboardTO[size];
		}

	};

	private String name;

	public ClipboardTO() {
		super();
	}

	public ClipboardTO( long id ) {
		super( id );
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
		return "CLIPBOARD";
	}

	/**
	 * @param name The name
	 * @return this TO
	 */
	public ClipboardTO setName( String name ) {
		// Returns this so that calls can be chained.
		this.name = name;
		return this;
	}

	@Override
	public boolean validate() {
		// Only the name is required.
		return !super.isEmpty( this.name );
	}

	@Override
	public boolean equals( Object obj ) {
		boolean res = true;
		res &= obj != null && ( obj instanceof ClipboardTO );
		if ( res ) {
			ClipboardTO ts = (ClipboardTO) obj;
			res &= super.isEquals( this.name, ts.name );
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
	}

	@Override
	protected int getImplementedVersion() {
		// The version 0 layout holds only the name, and loadProperties reads it the same way for
		// any version.
		return 0;
	}

	@Override
	protected void loadProperties( PersistentSource parcel, int serialVersion ) {
		this.name = parcel.readString();
	}

	@Override
	public Datasource createDatasource( Object extra ) {
		// extra must be a Context, otherwise the cast throws ClassCastException.
		return new ClipboardSource( (Context) extra, this.name );
	}

	@Override
	public String toString() {
		return "{Cliboard " + this.name + "}";
	}
}
