package com.milerio.datareader.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.datareader.DataConfiguration;

/**
 * DataSource configuration object.
 */
public class DataReaderConfigurationTO implements Parcelable, DataConfiguration {
	private long retriesTimeout=1000;
	private int retriesAttempts=10;
	private long dataTimeout=0;
	private int dataPacketSize=100;
	private String dataSeparator="";
	private boolean includeSeparator=false;
	private String demoText=null;
	private boolean bidirectional=false;
	/**
	 * Starts true and is cleared by any setter given a value that differs from the current one;
	 * only isModified or load set it back to true.
	 */
	protected boolean noChange=true;
	
	/**
	 * Null-safe comparison: two nulls are equal, and null never equals a non-null value.
	 */
	protected boolean isEquals(String value1, String value2) {
		boolean res=value1==null?(value2==null):(value2!=null && value1.equals(value2));
		return res;
	}

	/**
	 * Returns the timeout between reconnection retries.
     * @return The retry timeout.
	 */
	public long getRetriesTimeout() {
		return this.retriesTimeout;
	}

	/**
	 * Sets the timeout between reconnection retries.
     * @param retriesTimeout The retries timeout.
	 */
	public void setRetriesTimeout(long retriesTimeout) {
		// The &= keeps the flag false once cleared. With the default of 10 attempts,
		// setRetriesAttempts(10) leaves it true, setRetriesAttempts(5) clears it, and setting 10
		// again does not restore it.
		this.noChange&=this.retriesTimeout==retriesTimeout;
		this.retriesTimeout = retriesTimeout;
	}

	/**
	 * Returns the number of attempt to reconnect.
	 * @return The number of retries.
	 */
	public int getRetriesAttempts() {
		return this.retriesAttempts;
	}

	/**
	 * Sets the number of reconnections to attempt.
	 * @param retriesAttempts The number of reconnection retries
	 */
	public void setRetriesAttempts(int retriesAttempts) {
		this.noChange&=this.retriesAttempts==retriesAttempts;
		this.retriesAttempts = retriesAttempts;
	}

	/**
	 * Returns the timeout between the sending of the data packets of the
	 * whole message.
	 * @return The data timeout.
	 */
	public long getDataTimeout() {
		return this.dataTimeout;
	}

	/**
	 * Sets the timeout between the sending of data.
	 * @param dataTimeout The data timeout.
	 */
	public void setDataTimeout(long dataTimeout) {
		this.noChange&=this.dataTimeout==dataTimeout;
		this.dataTimeout = dataTimeout;
	}

	/**
	 * Returns the size of the data packets which compose a message.
     * @return The data packet length.
	 */
	public int getDataPacketSize() {
		return this.dataPacketSize;
	}

	/**
	 * Sets the maximum size of a data packets.
	 * @param dataPacketSize The data packet length.
	 */
	public void setDataPacketSize(int dataPacketSize) {
		this.noChange&=this.dataPacketSize==dataPacketSize;
		this.dataPacketSize = dataPacketSize;
	}

	/**
	 * Returns the character to use as separator between multiple sent messages.
     * @return The data separator.
	 */
	public String getDataSeparator() {
		return this.dataSeparator;
	}

	/**
	 * Defines the character to use as separator between multiple sent messages.
	 * @param dataSeparator The data separator
	 */
	public void setDataSeparator(String dataSeparator) {
		this.noChange&=isEquals(this.dataSeparator, dataSeparator);
		this.dataSeparator = dataSeparator;
	}

	/**
	 * Returns true when the separator need to be added at the end of every reading.
     * @return true when the data separator is included.
	 */
	public boolean includeSeparator() {
		return this.includeSeparator;
	}

	/**
	 * Defines whether the separator need to be added at the end of every
	 * reading.
	 * @param includeSeparator true for including the separator
	 */
	public void setIncludeSeparator(boolean includeSeparator) {
		this.noChange&=this.includeSeparator==includeSeparator;
		this.includeSeparator = includeSeparator;
	}

	public static final String DEMO_TEXT="Demo version - please register!";
	
	/**
	 * Returns the text to transmit in case of demo version.
     * @return The text to send as demo.
	 */
	public String getDemoText() {
		// A null demoText means the built-in DEMO_TEXT is used.
		return this.demoText==null?DEMO_TEXT:this.demoText;
	}
	
	/**
	 * Reports whether any value changed since the last call or load, and resets the flag, so a
	 * second call returns false until the next change.
	 */
	public boolean isModified() {
		boolean res=!this.noChange;
		this.noChange=true;
		return res;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match load() exactly; adding a field means changing both places in the
	 * same position.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.retriesTimeout);
		out.writeInt(this.retriesAttempts);
		out.writeLong(this.dataTimeout);
		out.writeInt(this.dataPacketSize);
		out.writeString(this.dataSeparator);
		out.writeInt(this.includeSeparator?1:0);
		out.writeString(this.demoText);
		out.writeInt(this.bidirectional?1:0);
	}
	
	public static final Parcelable.Creator<DataReaderConfigurationTO> CREATOR = 
		new Parcelable.Creator<DataReaderConfigurationTO>() {
			public DataReaderConfigurationTO createFromParcel(Parcel in) {
				DataReaderConfigurationTO res = new DataReaderConfigurationTO();
				res.load(in);
				return res;
			}
	
			public DataReaderConfigurationTO[] newArray(int size) {
				return new DataReaderConfigurationTO[size];
			}
		};
		
	public void load(Parcel in) {
		this.retriesTimeout=in.readLong();
		this.retriesAttempts=in.readInt();
		this.dataTimeout=in.readLong();
		this.dataPacketSize=in.readInt();
		this.dataSeparator=in.readString();
		this.includeSeparator=in.readInt()==1;
		this.demoText=in.readString();
		this.bidirectional=in.readInt()==1;
		// Values read from a parcel do not count as a modification.
		this.noChange=true;
	}
	
	public void setDemoText(String demoText) {
		// An empty text becomes null, so "" and null compare equal and getDemoText falls back to
		// DEMO_TEXT.
		demoText=demoText==null||demoText.length()==0?null:demoText;
		this.noChange&=isEquals(this.demoText, demoText);
		this.demoText = demoText;
	}

	public boolean isBidirectionMode() {
		return this.bidirectional;
	}

	public void setDirectionalMode(boolean bidirectional) {
		this.noChange&=this.bidirectional==bidirectional;
		this.bidirectional=bidirectional;
	}

}
