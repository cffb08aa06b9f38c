/*
 * Contract for storing and retrieving int, long, String and boolean values through matching read
 * and write calls.
 */
package com.milerio.android.persistent;

public interface PersistentSource {

	public abstract int readInt();

	public abstract long readLong();

	public abstract String readString();

	public abstract boolean readBoolean();

	public abstract void writeInt(int value);

	public abstract void writeLong(long value);

	public abstract void writeString(String value);

	public abstract void writeBoolean(boolean value);

}
