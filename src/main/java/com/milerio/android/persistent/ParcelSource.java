package com.milerio.android.persistent;

import android.os.Parcel;

/**
 * Values are kept in an android.os.Parcel and read back by position, so reads must follow the
 * same order and types as the writes. Booleans go as ints (1 = true).
 */
public class ParcelSource implements PersistentSource {

	private Parcel parcel;

	public ParcelSource(Parcel parcel) {
		this.parcel = parcel;
	}

	@Override
	public int readInt() {
		return parcel.readInt();
	}

	@Override
	public long readLong() {
		return parcel.readLong();
	}

	@Override
	public String readString() {
		return parcel.readString();
	}

	@Override
	public boolean readBoolean() {
		return parcel.readInt() == 1;
	}

	@Override
	public void writeInt(int value) {
		parcel.writeInt(value);
	}

	@Override
	public void writeLong(long value) {
		parcel.writeLong(value);
	}

	@Override
	public void writeString(String value) {
		parcel.writeString(value);
	}

	@Override
	public void writeBoolean(boolean value) {
		parcel.writeInt(value ? 1 : 0);
	}

}
