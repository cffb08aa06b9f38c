/*
 * Base for datasource descriptions that serialize through a PersistentSource, so the same code
 * serves both Parcels and JSON. write() emits a version tag, the concrete class name, the id, the
 * forwarding and hex flags, the subclass version, and then the subclass properties.
 * createFromPersistentSource reverses this. It reads the tag, instantiates the named subclass
 * reflectively, restores the base fields according to the tag, and passes the remaining stream and
 * the subclass version to loadProperties. Any failure yields null.
 */
package com.milerio.datareader.android.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.milerio.android.persistent.JSONSource;
import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;
import com.milerio.datareader.Datasource;

/**
 * DatasourceTO: DataTransportObject for exchanging Datasource data over the two
 * sides of the (remote) service.
 */
public abstract class DatasourceTO implements Parcelable, Datasource.Info {

	private boolean isForwarding, hexadecimalOutput;
	private long id;

	public DatasourceTO() {
		super();
		// -1 stands for no assigned id; the id is set later through setId.
		this.id=-1;
		this.isForwarding = false;
	}
	
	public DatasourceTO(long id) {
		super();
		this.id=id;
		this.isForwarding = false;
	}
	
	/**
	 * Copies only the base-class fields, not subclass properties.
	 */
	protected void copyFrom(DatasourceTO that) {
		this.id=that.id;
		this.isForwarding=that.isForwarding;
		this.hexadecimalOutput=that.hexadecimalOutput;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id=id;
	}

	public void setForwarding(boolean isForwarding) {
		this.isForwarding=isForwarding;
	}

	public boolean isForwarding() {
		return this.isForwarding;
	}
	
	public boolean isHexadecimalOutput() {
		return this.hexadecimalOutput;
	}

	public void setHexadecimalOutput(boolean hexadecimalOutput) {
		this.hexadecimalOutput = hexadecimalOutput;
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	protected boolean isEmpty(String s) {
		return s==null || s.trim().length()==0;
	}

	/**
	 * Null-aware equality: two nulls are equal, and null never equals non-null.
	 */
	protected boolean isEquals(String s1, String s2) {
		return s1==null?s2==null:s2!=null && s1.equals(s2);
	}
	
	public abstract Datasource createDatasource(Object context);

	protected abstract void loadProperties(PersistentSource in, int version);

	protected abstract void writeProperties(PersistentSource out);

	protected abstract int getImplementedVersion();

	public void write(PersistentSource out) {
		// Always writes the newest tag; the reader also accepts version 1 and untagged data.
		out.writeString(VERSION_2);
		
		// The reader instantiates this class name through newInstance, so each subclass needs an
		// accessible no-argument constructor.
		out.writeString(this.getClass().getName());
		out.writeLong(this.id);
		out.writeBoolean(this.isForwarding);
		out.writeBoolean(this.hexadecimalOutput);
		// This version is handed back to loadProperties, so a subclass can tell which property
		// layout it is reading.
		out.writeInt(this.getImplementedVersion());
		this.writeProperties(out);
	}

	public abstract boolean validate();

	/* 1) Parcel */
	public void writeToParcel(Parcel out, int flags) {
		this.write(new ParcelSource(out));
	}
	
	public static final Parcelable.Creator<DatasourceTO> CREATOR = new Parcelable.Creator<DatasourceTO>() {
		public DatasourceTO createFromParcel(Parcel in) {
			return createFromPersistentSource(new ParcelSource(in));
		}

		public DatasourceTO[] newArray(int size) {
			return new DatasourceTO[size];
		}
	};

	/* 2) JSON */
	public static DatasourceTO createFromJSON(JSONSource in) {
		return createFromPersistentSource(in);
	}

	/* POOL OF PERSISTENT */
	private static final String VERSION_1="1";
	private static final String VERSION_2="2";
	
	protected static DatasourceTO createFromPersistentSource(PersistentSource in) {
		DatasourceTO res = null;
		String className=null;
		try {
			String v1=in.readString();
			int vi=0;
			// A first string longer than 10 characters can't be a version tag, so it is taken as
			// the class name of untagged data, marked by vi = -1.
			if (v1.length()>10) {
				// Version 0: the first string is already the class name
				className=v1;
				vi=-1;
			} else {
				className=in.readString();
			}
			
			// Map legacy class names out of the getblue package
			if (className != null)
				className = className.replace(".getblue.",".");
			
			// Loads the class without initializing it and checks its type before newInstance runs,
			// so a named class that isn't a DatasourceTO is never constructed.
			Class<?> clazz = Class.forName(className, false, DatasourceTO.class.getClassLoader());
			if (!DatasourceTO.class.isAssignableFrom(clazz))
				throw new Exception("Class "+className+" is not a DatasourceTO");
			res = clazz.asSubclass(DatasourceTO.class).newInstance();

			if (vi==-1) {
				// Untagged data holds only the id; the flags keep their defaults, and
				// loadProperties receives version -1.
				res.id=in.readLong();
			} else if (v1.equals(VERSION_1)) {
				res.id=in.readLong();
				res.isForwarding=in.readInt()==1;
				// Version 1 stores its flags as ints; the second int is read and dropped, and
				// there is no hex flag, so it is set to false.
				in.readInt();
				res.hexadecimalOutput=false;
				vi=in.readInt();
			} else if (v1.equals(VERSION_2)) {
				res.id=in.readLong();
				res.isForwarding=in.readBoolean();
				res.hexadecimalOutput=in.readBoolean();
				vi=in.readInt();
			} else
				throw new Exception("Unknown DatasourceTO version "+v1);
			
			// Any exception up to and including this call, such as an unknown tag, a missing class
			// or a subclass read error, is caught below.
			res.loadProperties(in, vi);
		} catch (Throwable e) {
			// Callers get null instead of an exception; the logged name is null if the failure
			// happened before the class name was read.
			res = null;
			Log.e("TEC-IT", "Datasource "+className+" unknown", e);
		}

		
		return res;
	}

}
