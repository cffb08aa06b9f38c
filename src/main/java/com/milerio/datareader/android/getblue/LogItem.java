/*
 * Log entry holding a creation time, a source code, a level and a text, which can be passed
 * between components as a Parcelable. Levels are the small ints ERROR through UNREGISTERED, and
 * sources are character codes. writeToParcel and the private Parcel constructor must keep the same
 * field order.
 */
package com.milerio.datareader.android.getblue;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;

public class LogItem implements Parcelable {

	public final static int ERROR = 0;

	public final static int DISCONNECTED_SYSTEM = 1;

	public final static int DISCONNECTED_USER = 2;

	public final static int CONNECTING = 3;

	public final static int CONNECTED = 4;

	public final static int REDIRECTING = 5;

	public final static int REDIRECTING_ERROR = 6;

	public final static int REGISTERED = 7;

	public final static int UNREGISTERED = 8;

	/**
	 * Source codes are the character values 'A', 'D' and 'F', stored as int.
	 */
	public final static int SOURCE_APPLICATION = 'A';

	public final static int SOURCE_DATASOURCE = 'D';

	public final static int SOURCE_FORWARDING = 'F';

	/**
	 * Formats only the time of day, to milliseconds; the date is dropped.
	 */
	private static final SimpleDateFormat SDF_LOGS = new SimpleDateFormat("HH:mm:ss.SSS");

	private long timestamp;

	private int source;

	private int level;

	private String description;

	/**
	 * fromForwarding picks SOURCE_FORWARDING and otherwise SOURCE_DATASOURCE; SOURCE_APPLICATION
	 * needs the int constructor.
	 */
	public LogItem(int level, String description, boolean fromForwarding) {
		this.timestamp = System.currentTimeMillis();
		this.source = fromForwarding ? SOURCE_FORWARDING : SOURCE_DATASOURCE;
		this.description = description;
		this.level = level;
	}

	public LogItem(int level, String description, int source) {
		this.timestamp = System.currentTimeMillis();
		this.source = source;
		this.description = description;
		this.level = level;
	}

	public int getLevel() {
		return this.level;
	}

	public int getSource() {
		return this.source;
	}

	public String getDescription() {
		return this.description;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public String getTimestampString() {
		// A timestamp 1.5 seconds past 10:00 local time gives "10:00:01.500".
		return SDF_LOGS.format(this.timestamp);
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		// Only the description is returned; a null description appends as "null".
		buff.append(this.description);

		return buff.toString();
	}

	// Parcelable implementation ---------------------------------------------

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as timestamp, source, level, description, and read back in that same order by
		// the Parcel constructor.
		dest.writeLong(this.timestamp);
		dest.writeInt(this.source);
		dest.writeInt(this.level);
		dest.writeString(this.description);
	}

	public static final Parcelable.Creator<LogItem> CREATOR = new Parcelable.Creator<LogItem>() {
		@Override
		public LogItem createFromParcel(Parcel in) {
			return new LogItem(in);
		}

		@Override
		public LogItem[] newArray(int size) {
			return new LogItem[size];
		}
	};

	private LogItem(Parcel in) {
		this.timestamp = in.readLong();
		this.source = in.readInt();
		this.level = in.readInt();
		this.description = in.readString();
	}

}
