/*
 * Describes a file used either as input or as output, with a display name, a file path and, for
 * output, whether records are plain or timestamped. The settings are stored and read through a
 * PersistentSource with booleans as ints. createDatasource turns them into a FileSource whose mode
 * number is chosen from the two flags.
 */
package com.milerio.datareader.android.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.file.FileSource;

/**
 * File source TO class
 */
public class FileSourceTO extends DatasourceTO {

	/**
	 * Reads through the base class factory from a ParcelSource and casts the result.
	 */
	public static final Parcelable.Creator<FileSourceTO> CREATOR = new Parcelable.Creator<FileSourceTO>() {

		@Override
		public FileSourceTO createFromParcel( Parcel source ) {
			return (FileSourceTO) createFromPersistentSource( new ParcelSource( source ) );
		}

		@Override
		public FileSourceTO[] newArray( int size ) {
			return new FileSourceTO[size];
		}

	};

	private String name;
	private String fileName;
	/**
	 * true when the file is read, false when it is written.
	 */
	private boolean input;
	/**
	 * Only affects output files; createDatasource ignores it in input mode.
	 */
	private boolean hasPlainData;

	public FileSourceTO() {
		super();
	}

	public FileSourceTO( long id ) {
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
		return "FILE";
	}

	/**
	 * @return the file name
	 */
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * @param name the file name to set
	 */
	public void setFileName( String name ) {
		this.fileName = name;
	}

	/**
	 * @return the input
	 */
	public boolean isInput() {
		return this.input;
	}

	/**
	 * @param input the input to set
	 */
	public void setInput( boolean input ) {
		this.input = input;
	}

	/**
	 * @param name the name to set
	 */
	public void setName( String name ) {
		this.name = name;
	}

	/**
	 * @return the hasPlainData
	 */
	public boolean hasPlainData() {
		return this.hasPlainData;
	}

	/**
	 * @param hasPlainData the hasPlainData to set
	 */
	public void setPlainData( boolean hasPlainData ) {
		this.hasPlainData = hasPlainData;
	}

	@Override
	public boolean validate() {
		boolean res = true;
		res &= !super.isEmpty( this.name );
		// Both the display name and the path are needed; the flags have no invalid values.
		res &= !super.isEmpty( this.fileName );
		return res;
	}

	@Override
	public boolean equals( Object obj ) {
		boolean res = true;
		res &= obj != null && ( obj instanceof FileSourceTO );
		if ( res ) {
			FileSourceTO ts = (FileSourceTO) obj;
			res &= super.isEquals( this.name, ts.name );
			res &= super.isEquals( this.fileName, ts.fileName );
			res &= this.input == ts.input;
			res &= this.hasPlainData == ts.hasPlainData;
			// Hexadecimal output is held by the base class but is still part of equality.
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
		dest.writeString( this.name );
		dest.writeString( this.fileName );
		// Booleans are stored as 1 or 0, and loadProperties treats any other number as false.
		dest.writeInt( ( this.input ) ? 1 : 0 );
		dest.writeInt( ( this.hasPlainData ) ? 1 : 0 );
	}

	@Override
	protected int getImplementedVersion() {
		// The version 1 layout is name, file name, input flag, then plain flag.
		return 1;
	}

	@Override
	protected void loadProperties( PersistentSource parcel, int serialVersion ) {
		// Reads the same layout for every version.
		this.name = parcel.readString();
		this.fileName = parcel.readString();
		this.input = ( parcel.readInt() == 1 );
		this.hasPlainData = ( parcel.readInt() == 1 );
	}

	@Override
	public Datasource createDatasource( Object extra ) {
		// data format of the file: 0 when reading, otherwise 4 (plain) or 2 (timestamped)
		int mode = ( this.input ) ? 0
				: ( this.hasPlainData ) ? 4 : 2;
		// An input file always gets mode 0, so a reading file marked as plain still uses 0.
		return new FileSource( this.fileName, mode, super.isHexadecimalOutput() );
	}

	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append( "{File " );
		res.append( "#" + getId() );
		// Builds text such as "{File #3 datasink out.txt writing plain}".
		res.append( ( super.isForwarding() ) ? " datasink" : " datasource" );
		res.append( " " + this.fileName );
		res.append( ( this.input ) ? " reading" : " writing" );
		res.append( ( this.hasPlainData ) ? " plain" : " timestamped" );
		res.append( "}" );
		return res.toString();
	}
}
