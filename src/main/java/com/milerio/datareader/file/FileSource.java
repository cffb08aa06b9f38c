/*
 * Reads from or appends to a file as a Datasource, in one of three modes fixed at construction:
 * read, write with a timestamp prefix per record, or plain write. openConnection opens a
 * FileInputStream or an appending FileOutputStream, optionally wrapped in HexadecimalOutputStream.
 * read and write refuse to run while getStatus, which is recomputed from file permissions on each
 * call, is below 210. closeConnection closes both streams and wakes any thread blocked in read on
 * a write-mode source; dispose closes and then drops the file.
 */
package com.milerio.datareader.file;

import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.util.HexadecimalOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@link File} implementation for {@link Datasource}
 * 
 */
public class FileSource implements Datasource, Datasource.Info {

	public static final String TYPE = "FILE";
	
	public static final int DATA_READ = 0;
	public static final int DATA_WRITE = 2;
	public static final int DATA_WRITE_PLAIN = 4;

	/**
	 * Shared by all instances; SimpleDateFormat isn't thread-safe, hence the lock around format in
	 * write.
	 */
	private static final SimpleDateFormat SDF_DATA = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	private File file;
	private int dataType;
	private int status;

	private InputStream deviceIn;
	private OutputStream deviceOut;
	private boolean hexadecimalOutput;
	
	
	public FileSource(String fileName, int type, boolean hexadecimalOutput) {
		this(new File(fileName), type, hexadecimalOutput);
	}

	/**
	 * Status starts at 210; for the write modes the parent directories are created up front so the
	 * later FileOutputStream can open the file.
	 */
	public FileSource(File file, int type, boolean hexadecimalOutput) {
		this.file = file;
		this.dataType = type;
		this.status = 210;
		this.deviceIn = null;
		this.deviceOut = null;
		this.hexadecimalOutput = hexadecimalOutput;

		switch (dataType) {
		case DATA_WRITE:
		case DATA_WRITE_PLAIN:
			// Make sure requested directory exists
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			break;

		}
	}

	/**
	 * @see com.milerio.datareader.Datasource#getInfo()
	 */
	@Override
	public Datasource.Info getInfo() {
		return this;
	}

	/**
	 * @see com.milerio.datareader.Datasource#getName()
	 */
	@Override
	public String getName() {
		return file.getAbsolutePath();
	}

	/**
	 * @see com.milerio.datareader.Datasource#getType()
	 */
	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * @see com.milerio.datareader.Datasource#dispose()
	 */
	@Override
	public void dispose() {
		try {
			closeConnection();
		} catch (DatasourceException ex) {
			ex.printStackTrace();
		}
		// With file null, getStatus returns 0 from then on, so every later open, read or write
		// throws.
		file = null;
		status = 0;
	}

	/**
	 * @see com.milerio.datareader.Datasource#closeConnection()
	 */
	@Override
	public void closeConnection() throws DatasourceException {
		if (deviceIn != null) {
			try {
				deviceIn.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (deviceOut != null) {
			try {
				deviceOut.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		deviceIn = null;
		deviceOut = null;
		// Wakes a read() waiting on a sink, which then returns -1.
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * @see com.milerio.datareader.Datasource#getStatus()
	 */
	@Override
	public int getStatus() {
		// A write target that doesn't exist yet counts as 210, since the appending
		// FileOutputStream will create it on open.
		if (file == null) {
			status = 0;
		} else {
			switch (dataType) {
			case DATA_READ:
				if (!file.canRead()) {
					status = 110;
				} else {
					status = 210;
				}
				break;
			case DATA_WRITE:
			case DATA_WRITE_PLAIN:
				if (file.exists() && !file.canWrite()) {
					status = 110;
				} else {
					status = 210;
				}
				break;
			}
		}
		return status;
	}

	/**
	 * @see com.milerio.datareader.Datasource#openConnection()
	 */
	@Override
	public void openConnection() throws DatasourceException {
		if (getStatus() < 210) {
			throw new DatasourceException(90);
		}
		try {
			// Only the stream matching the mode is opened, and an already open stream is kept, so
			// repeated opens don't reopen the file.
			if (dataType == DATA_READ && deviceIn == null) {
				deviceIn = new FileInputStream(file);
				deviceOut = null;
			} else if (dataType != DATA_READ && deviceOut == null) {
				deviceIn = null;
				// true appends, so reopening keeps earlier records.
				deviceOut = new FileOutputStream(file, true);
				if (hexadecimalOutput) {
					deviceOut = new HexadecimalOutputStream(deviceOut);
				}
			}
		} catch (IOException ex) {
			status = 0;
			throw new DatasourceException(90, "Invalid file " + file.getAbsolutePath());
		} catch (Throwable ex) {
			status = 0;
			throw new DatasourceException(90, ex);
		}
	}

	/**
	 * @see com.milerio.datareader.Datasource#isConnected()
	 */
	@Override
	public boolean isConnected() throws DatasourceException {
		return (deviceIn != null) || (deviceOut != null);
	}

	/**
	 * @see com.milerio.datareader.Datasource#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] buff, int offset, int len) throws DatasourceException {
		if (getStatus() < 210) {
			throw new DatasourceException(100);
		}
		try {
			// A write-mode source has no input stream; read blocks until closeConnection notifies,
			// then reports end of stream with -1, and an interrupt becomes error 200.
			if (deviceIn == null) {
				synchronized (this) {
					wait();
				}
				return -1;
			} else {
				return deviceIn.read(buff, offset, len);
			}
		} catch (Exception ex) {
			throw new DatasourceException(200, ex);
		}
	}

	/**
	 * @see com.milerio.datareader.Datasource#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] buff, int offset, int len) throws DatasourceException {
		if (getStatus() < 210) {
			throw new DatasourceException(100);
		}
		// Writing before openConnection is ignored without error.
		if (deviceOut != null) {
			try {
				switch (dataType) {
				// Each record becomes one line: formatted timestamp, a tab, the bytes, then a
				// newline; with hex output the whole line, timestamp included, passes through
				// HexadecimalOutputStream.
				case DATA_WRITE:
					byte[] arr;
					synchronized (SDF_DATA) {
						arr = SDF_DATA.format(new Date()).getBytes();
					}
					deviceOut.write(arr, 0, arr.length);
					deviceOut.write('\t');
					deviceOut.write(buff, offset, len);
					deviceOut.write('\n');
					break;
				case DATA_WRITE_PLAIN:
					// Plain mode adds no separators, so consecutive writes run together.
					deviceOut.write(buff, offset, len);
					break;
				}
			} catch (Exception ex) {
				throw new DatasourceException(200, ex);
			}
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Describes the path and mode; after dispose the path appears as null.
		StringBuffer res = new StringBuffer();
		res.append("{File ");
		res.append(file != null ? file.getAbsolutePath() : null);
		switch (dataType) {
		case DATA_READ:
			res.append(" reading");
			break;
		case DATA_WRITE:
			res.append(" writing with timestamp");
			break;
		case DATA_WRITE_PLAIN:
			res.append(" writing");
			break;
		}
		res.append("}");
		return res.toString();
	}
}
