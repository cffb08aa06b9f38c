/*
 * Stores values in a JSONArray, in order, behind the PersistentSource interface. Each write
 * appends one element, and each read takes the element at a cursor that moves one slot per call.
 * Values must therefore be read back in the order and with the types they were written. toString
 * gives the array text, which the String constructor parses back.
 */
package com.milerio.android.persistent;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONSource implements PersistentSource {

	private JSONArray parcel;
	private int index;

	public JSONSource() {
		this.parcel = new JSONArray();
		// The cursor starts at -1 here, so the first read fails, returns its fallback, and leaves
		// the cursor at 0.
		this.index = -1;
	}

	/**
	 * @param encode
	 * @throws JSONException
	 */
	public JSONSource(String encode) throws JSONException {
		this.parcel = new JSONArray(encode);
		// A parsed array is read from its first element.
		this.index = 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.android.persistent.PersistentSource#readInt()
	 */
	@Override
	public int readInt() {
		int ret;
		try {
			// The cursor moves even when the get throws, so a bad slot does not block later reads.
			// A stored -1 and a failed read both return -1.
			ret = parcel.getInt(index++);
		} catch (JSONException ex) {
			ret = -1;
			ex.printStackTrace();
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.android.persistent.PersistentSource#readLong()
	 */
	@Override
	public long readLong() {
		long ret;
		try {
			ret = parcel.getLong(index++);
		} catch (JSONException ex) {
			ret = -1;
			ex.printStackTrace();
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.android.persistent.PersistentSource#readString()
	 */
	@Override
	public String readString() {
		String ret;
		try {
			// A failed read returns null, so callers must accept null strings.
			ret = parcel.getString(index++);
		} catch (JSONException ex) {
			ret = null;
			ex.printStackTrace();
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.android.persistent.PersistentSource#readBoolean()
	 */
	@Override
	public boolean readBoolean() {
		boolean ret;
		try {
			ret = parcel.getBoolean(index++);
		} catch (JSONException ex) {
			ret = false;
			ex.printStackTrace();
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.android.persistent.PersistentSource#writeInt(int)
	 */
	@Override
	public void writeInt(int value) {
		// put appends at the end, independent of the read cursor.
		parcel.put(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.android.persistent.PersistentSource#writeLong(long)
	 */
	@Override
	public void writeLong(long value) {
		parcel.put(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.android.persistent.PersistentSource#writeString(java.lang.
	 * String)
	 */
	@Override
	public void writeString(String value) {
		parcel.put(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.milerio.android.persistent.PersistentSource#writeBoolean(boolean)
	 */
	@Override
	public void writeBoolean(boolean value) {
		parcel.put(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Compact array text, accepted by the String constructor.
		return parcel.toString();
	}

}
