/*
 * Describes a Bluetooth data link as either a client that connects to a device address or a server
 * that offers a named service, and turns that description into a live datasource. Settings are
 * filled through the setters, checked by validate, and written and read through a PersistentSource
 * in a fixed field order that loadProperties also accepts from older layouts. createDatasource
 * picks a BluetoothServer or a BluetoothClient from the server-mode flag, so the same object
 * yields a different endpoint depending on which mode setter ran last.
 */
package com.milerio.datareader.android.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;
import com.milerio.bluetooth.TBluetoothAdapter;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.bt.BluetoothClient;
import com.milerio.datareader.bt.BluetoothServer;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Bluetooth Client TO class
 */
public class BluetoothClientTO extends DatasourceTO {

	/**
	 * Rebuilds instances from a Parcel by wrapping it in a ParcelSource and letting the base class
	 * factory read it; the result is cast, so the stored data must describe this type.
	 */
	public static final Parcelable.Creator<BluetoothClientTO> CREATOR = new Parcelable.Creator<BluetoothClientTO>() {

		@Override
		public BluetoothClientTO createFromParcel( Parcel source ) {
			return (BluetoothClientTO) createFromPersistentSource( new ParcelSource( source ) );
		}

		@Override
		public BluetoothClientTO[] newArray( int size ) {
			return new BluetoothClientTO[size];
		}

	};

	private String name;
	private String address;
	private boolean isServerMode;
	private String serviceName;
	private boolean isInsecureEnabled;

	public BluetoothClientTO() {
		super();
	}

	public BluetoothClientTO( long id ) {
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
		return "BLUETOOTH-CLIENT";
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return this.address;
	}

	/**
	 * @param name The name of the Bluetooth devices connect to
	 */
	public void setName( String name ) {
		this.name = name;
	}

	/**
	 * @param address the address to connect to
	 */
	public void setAddress( String address ) {
		// Addresses are stored upper-cased, so "00:1a:2b:3c:4d:5e" and "00:1A:2B:3C:4D:5E" end up
		// as the same stored value and compare equal in equals.
		this.address = ( address == null ) ? null : address.toUpperCase();
	}

	/**
	 * @return true if the server mode is activated
	 */
	public boolean isServerMode() {
		return this.isServerMode;
	}

	/**
	 * @param serviceName the name to server mode use
	 */
	public void setServerMode( String serviceName ) {
		// Server mode needs a service name, because validate rejects server mode with an empty
		// one.
		this.isServerMode = true;
		this.serviceName = serviceName;
	}

	/**
	 * Set mode to client
	 */
	public void setClientMode() {
		this.isServerMode = false;
		// An empty service name is accepted here, because validate only requires one in server
		// mode.
		this.serviceName = "";
	}

	@Override
	public boolean validate() {
		boolean res = true;
		res &= !super.isEmpty( this.name );
		res &= !super.isEmpty( this.address );
		// Passes when a service name is present or the object is in client mode.
		res &= !super.isEmpty( this.serviceName ) || !this.isServerMode;
		if ( res ) {
			// Starts false so that an exception from the match leaves the result invalid.
			res = false;
			try {
				// Six colon-separated pairs of word characters: "00:11:22:AA:BB:CC" matches, while
				// "0011:22:AA:BB:CC" does not. The address is checked in server mode too.
				String pattern = "^(\\w\\w):(\\w\\w):(\\w\\w):(\\w\\w):(\\w\\w):(\\w\\w)$";
				res = Pattern.matches( pattern, this.address );
			}
			catch ( PatternSyntaxException exc ) {
				/* Discard exception */
			}
		}
		return res;
	}

	/**
	 * @return true if insecure connection is allowed
	 */
	public boolean isInsecureEnabled() {
		return this.isInsecureEnabled;
	}

	/**
	 * @param isInsecureEnabled <code>true</code> if insecure connection is allowed
	 */
	public void setInsecureEnabled( boolean isInsecureEnabled ) {
		this.isInsecureEnabled = isInsecureEnabled;
	}

	@Override
	public boolean equals( Object obj ) {
		boolean res = true;
		res &= obj != null && ( obj instanceof BluetoothClientTO );
		if ( res ) {
			BluetoothClientTO ts = (BluetoothClientTO) obj;
			res &= super.isEquals( this.name, ts.name );
			res &= super.isEquals( this.address, ts.address );
			res &= this.isServerMode == ts.isServerMode;
			res &= super.isEquals( this.serviceName, ts.serviceName );
			res &= this.isInsecureEnabled == ts.isInsecureEnabled;
			// Hexadecimal output is held by the base class but is still part of equality here.
			res &= isHexadecimalOutput() == ts.isHexadecimalOutput();
		}
		return res;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeProperties( PersistentSource dest ) {
		// The field order must match the default branch of loadProperties; changing it means
		// raising getImplementedVersion and adding a branch for the old layout.
		dest.writeString( this.name );
		dest.writeString( this.address );
		dest.writeBoolean( this.isServerMode );
		dest.writeString( this.serviceName );
		dest.writeBoolean( this.isInsecureEnabled );
	}

	@Override
	protected int getImplementedVersion() {
		// Version 4 is the layout writeProperties produces; values stored in older layouts are
		// read by the branches in loadProperties.
		return 4;
	}

	@Override
	protected void loadProperties( PersistentSource parcel, int serialVersion ) {
		this.name = parcel.readString();
		this.address = parcel.readString();

		// Each older layout holds fewer fields. Version 1 stored only name and address, version 2
		// added the server flag and used a fixed service name, version 3 added the service name,
		// and version 4 or later adds the insecure flag.
		switch (serialVersion) {
		case 1:
			this.isServerMode = false;
			this.serviceName = "";
			this.isInsecureEnabled = false;
			break;

		case 2:
			this.isServerMode = parcel.readBoolean();
			this.serviceName = "GetBlue SPP";
			this.isInsecureEnabled = false;
			break;

		case 3:
			this.isServerMode = parcel.readBoolean();
			this.serviceName = parcel.readString();
			this.isInsecureEnabled = false;
			break;

		default:
			this.isServerMode = parcel.readBoolean();
			this.serviceName = parcel.readString();
			this.isInsecureEnabled = parcel.readBoolean();
			break;
		}
	}

	@Override
	public Datasource createDatasource( Object extra ) {
		// extra must be a TBluetoothAdapter, otherwise the cast throws ClassCastException. Server
		// mode uses the service name and ignores the address and insecure flag; client mode uses
		// the address and insecure flag and ignores the service name.
		TBluetoothAdapter adapter = (TBluetoothAdapter) extra;
		return ( this.isServerMode ) ? new BluetoothServer( adapter, this.name, this.serviceName, super.isHexadecimalOutput() )
				: new BluetoothClient( adapter, this.name, this.address, this.isInsecureEnabled, super.isHexadecimalOutput() );
	}

	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append( "{Bluetooth " );
		if ( this.isServerMode ) {
			res.append( "server (" );
			res.append( this.serviceName );
			res.append( ")" );
		}
		else {
			res.append( "client" );
		}
		// Builds text such as "{Bluetooth client #7 datasource, Reader - 00:11:22:AA:BB:CC}".
		res.append( " #" + getId() );
		res.append( ( super.isForwarding() ) ? " datasink" : " datasource" );
		res.append( ", " + this.name );
		res.append( " - " + this.address );
		res.append( "}" );
		return res.toString();
	}
}
