package com.milerio.android.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The input stream producer permits to create a stream to be consumed by a different thread. 
 */
public class ProducerStream extends InputStream {

	/**
	 * Chunks from the add methods pass through this producer; a null chunk from get() is taken as
	 * the end of the stream.
	 */
	private Producer<byte[]> producer;
	/**
	 * Chunk currently being read; offset is the index of its next unread byte, so offset ==
	 * ready.length means it is used up.
	 */
	private byte[] ready;
	private int offset;
	
	/**
	 * Creates a new producer stream
	 */
	public ProducerStream() {
		this.producer = new Producer<byte[]>();
		this.ready = null;
		this.offset = 0;
	}
	
	/**
	 * Disposes the stream 
	 */
	public void dispose() {
		this.producer.dispose();
	}
	
	/**
	 * Adds some bytes to the stream
	 * @param is input stream
	 * @throws IOException
	 */
	public void add(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

	    byte[] buff = new byte[4096];
	    int    size = 0;
	    while ( (size=is.read(buff)) >= 0 ) {
	      bos.write(buff, 0, size);      
	    }
	    this.producer.put(bos.toByteArray());
	}
	
	/**
	 * Adds some bytes to the stream
	 * @param buff buffer
	 * @param offset offset
	 * @param len length
	 */
	public void add(byte[] buff, int offset, int len) {
		byte[] data = null;

		// The whole array is queued without copying, so later writes by the caller into buff show
		// up in the stream; a partial range is copied.
		if (offset == 0 && len==buff.length) {
			data = buff;
		}

		else {
			data = new byte[len];
			for(int i=0; i<len; i++)
				data[i]=buff[offset+i];
		}
		this.producer.put(data);
	}
	
	/**
	 * Adds some bytes to the stream
	 * @param buff buffer
	 */	
	public void add(byte[] buff) {
		// The array itself is queued, not a copy.
		this.producer.put(buff);
	}
	
	private boolean verifyBytesReady() {
		boolean res = true;
		// Fetches a new chunk only when there is none or the current one is fully read; returns
		// false once the producer hands back null.
		while (res && (this.ready == null || this.offset >= this.ready.length)) {
			this.ready = this.producer.get();
			this.offset = 0;
			res = this.ready != null;
		}
		return res;
	}
	
	/**
	 * Reads some bytes
	 */
	public synchronized int read(byte[] buff, int offset, int len) {

	    if(!this.verifyBytesReady()) {
	    	return -1;
	    }
	    
	    // A call never spans chunks, so it may return fewer than len bytes even when more chunks
	    // are queued.
	    int size = this.ready.length - this.offset;
	    if (size>len)
	    	size = len;
	    
	    for(int i=0; i<size; i++)
	    	buff[offset+i]=this.ready[this.offset+i];
	    this.offset += size;
	    
	    return size;
	}
	
	/**
	 * Reads some bytes
	 */
	public int read() throws IOException {
		if(!this.verifyBytesReady())
			return -1;

		// Bytes are signed; adding 0x100 maps them to 0..255, e.g. (byte)0xFF = -1 gives 0x100 - 1
		// = 255.
		int res = this.ready[this.offset++];
		if(res<0)
			res = 0x0100 + res;
		return res;
	}

	/**
	 * Demo: a timer pushes a text package every 200 ms while the main thread reads until read
	 * returns -1.
	 */
	public static void main(String[] args) {
		try {
			// Creates a producer
			final ProducerStream test = new ProducerStream();
			
			// Some bytes enter to the stream
			java.util.Timer timer = new java.util.Timer();
			timer.schedule(new TimerTask() {
			  private ProducerStream producer;
			  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/dd/MM HH:mm:ss.S"); 
			  private StringBuffer buff = new StringBuffer(); 
			  
				@Override
				public void run() {
					// Creates a package
					buff.append("{");
					buff.append("Task "+dateFormat.format(Calendar.getInstance().getTime()));
					buff.append("}");
					
					// To push data to the producer
					producer.add(buff.toString().getBytes());
					// The package text keeps growing and is resent in full on every run until it
					// exceeds 1000 chars, then it starts over.
					if(buff.length()>1000) {
						buff.delete(0, buff.length());						
					}
				}				
				public TimerTask init(ProducerStream test) {
					this.producer = test;
					return this;
				}
			}.init(test), 0, 200);
			
			// Read data from the stream
			byte[] buff = new byte[100];
			while(true) {
				int size = test.read(buff);
				if(size<0) {
					break;
				}
				System.out.println("READ ["+new String(buff, 0, size)+"]");
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
