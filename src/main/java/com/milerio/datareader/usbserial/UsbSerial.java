/*
 * Declares the line settings a USB serial datasource works with (stop bits, parity, data bits and
 * baud rate) and a chip type looked up from USB vendor and product IDs.
 */
package com.milerio.datareader.usbserial;

import com.milerio.datareader.Datasource;

/**
 * Settings of a USB serial data source.
 */
public interface UsbSerial extends Datasource{

	public enum DataStop {
		STOP_1_BIT, STOP_2_BIT
	}

	public enum DataParity {
		NONE, ODD, EVEN
	}

	public enum DataBits {
		DATA_7_BIT, DATA_8_BIT
	}

	public enum DataRate {
		BAUD_300,
		BAUD_600,
		BAUD_1200,
		BAUD_2400,
		BAUD_4800,
		BAUD_9600,
		BAUD_14400,
		BAUD_19200,
		BAUD_38400,
		BAUD_57600,
		BAUD_115200,
		BAUD_230400,
		BAUD_460800;
	}

	public enum Chip {
		FTDI, PROFILIC, UNKNOWN;
		
		/**
		 * Matches exact vendor/product pairs: two pairs give PROFILIC and one gives FTDI. Any
		 * other pair gives UNKNOWN, including a listed vendor with a different product.
		 */
		public static Chip getChip(int vendorId, int productId) {
			if (vendorId == 1659 && productId == 8963 //
					|| vendorId == 1453 && productId == 4026) {
				return PROFILIC;
			} else if (vendorId == 1027 && productId == 24577) {
				return FTDI;
			} else {
				return UNKNOWN;
			}
		}
	}

	public static final String TYPE = "UsbSerial";
}
