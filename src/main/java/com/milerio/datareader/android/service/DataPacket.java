/*
 * Holds a private copy of a byte range together with its creation time and a forwarding flag, and
 * carries it across process boundaries as a Parcelable. Text views decode the bytes with a given
 * charset, with the platform default, or as hexadecimal.
 */
package com.milerio.datareader.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.datareader.util.HexadecimalOutputStream;

import java.io.UnsupportedEncodingException;

/**
 * Class which represent a buffer of data.
 */
public class DataPacket implements Parcelable {
	private boolean fromForwarding;
	private byte[] arr;
	private long timestamp;

	public DataPacket(byte[] buff, int offset, int len, boolean isForwarding) {
		this.fromForwarding=isForwarding;
		// Copies the range so that later changes to the caller's buffer don't affect the packet;
		// an offset plus length beyond the buffer makes arraycopy throw.
		this.arr=new byte[len];
		System.arraycopy(buff, offset, this.arr, 0, len);
		this.timestamp=System.currentTimeMillis();
	}

	public DataPacket(byte[] buff, boolean isForwarding) {
		this(buff, 0, buff.length, isForwarding);
	}

	public DataPacket(String data, boolean isForwarding) {
		// String.getBytes() with no argument encodes with the platform default charset.
		this(data.getBytes(), isForwarding);
	}

	public boolean isFromForwarding() {
		return this.fromForwarding;
	}

	public byte[] getBytes() {
		return this.arr;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public String getText(String charset) throws UnsupportedEncodingException {
		return new String(this.arr, charset);
	}

	public String getTextUtf8() {
		// Decodes with the platform default charset, which is UTF-8 on Android.
		return new String(this.arr);
	}

	public String getTextHexadecimal() {
		return HexadecimalOutputStream.toHexString(this.arr);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(timestamp);
		out.writeInt(fromForwarding?1:0);
		// The length goes before the array so the private constructor can size its buffer before
		// readByteArray, which expects a matching length.
		out.writeInt(arr.length);
		out.writeByteArray(arr);
	}

	public static final Parcelable.Creator<DataPacket> CREATOR = 
		new Parcelable.Creator<DataPacket>() {
			public DataPacket createFromParcel(Parcel in) {
				return new DataPacket(in);
			}
	
			public DataPacket[] newArray(int size) {
				return new DataPacket[size];
			}
		};
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them, so changing one order
	 * without the other breaks unparceling; the timestamp is restored, not reset.
	 */
	private DataPacket(Parcel in) {
		this.timestamp=in.readLong();
		this.fromForwarding=in.readInt()==1;
		int len=in.readInt();
		this.arr=new byte[len];
		in.readByteArray(this.arr);
	}

}
