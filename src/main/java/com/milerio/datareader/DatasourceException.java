/*
 * An exception that carries an integer error code alongside its message. The code groups are
 * device errors (70–90), connection errors (100–103) and data errors (200–201). The message comes
 * from getErrorDescription for the code, from the cause, or from the caller, depending on the
 * constructor.
 */
package com.milerio.datareader;

public class DatasourceException extends Exception {
    public static final long serialVersionUID = 1L;

    /**
     * The same text that getErrorDescription returns for ERR_CONNECTION_MAX_ATTEMPTS.
     */
    public static final String MSG_CONNECTION_MAX_ATTEMPTS = "Too attempts";

    public static final int ERR_DEVICE_SERVICE_STOPPED = 70;
    public static final int ERR_DEVICE_SERVICE_STARTING = 80;
    public static final int ERR_DEVICE_NOT_FOUND = 85;
    public static final int ERR_DEVICE_NOT_USABLE = 90;


    public static final int ERR_CONNECTION_NONE = 100;
    public static final int ERR_CONNECTION_OPENING = 101;
    public static final int ERR_CONNECTION_MAX_ATTEMPTS = 102;
    public static final int ERR_CONNECTION_CLOSING = 103;

	public static final int ERR_DATA_READING = 200;
    public static final int ERR_DATA_WRITING = 201;


	private int errorCode;


	/**
	 * For example, code 85 gives the message "Device not found (BT ACTIVE? USB CONNECTED?)".
	 */
	public DatasourceException(int errorCode) {
		super(getErrorDescription(errorCode));
		this.errorCode = errorCode;
	}

	/**
	 * Takes the cause's message, or a null message when the cause is null.
	 */
	public DatasourceException(int errorCode, Throwable cause) {
		super((cause != null) ? cause.getMessage() : null, cause);
		this.errorCode = errorCode;
	}

	public DatasourceException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

    public DatasourceException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }


	public int getErrorCode() {
		return errorCode;
	}


	/** Returns a message that describes the error defined by errorCode. */
	public static String getErrorDescription(int errorCode) {
		String desc;

		// Codes with no case here, such as 999, give "Unknow error code 999".
		switch (errorCode) {
            case ERR_DEVICE_SERVICE_STOPPED:
                desc = "The device service is stopped";
                break;

            case ERR_DEVICE_SERVICE_STARTING:
                desc = "Error while starting the device service";
                break;

            case ERR_DEVICE_NOT_FOUND:
                desc = "Device not found (BT ACTIVE? USB CONNECTED?)";
                break;

            case ERR_DEVICE_NOT_USABLE:
                desc = "Device is unusable (BT PAIRING? USB PERMISSION?)";
                break;



            case ERR_CONNECTION_MAX_ATTEMPTS:
                desc = "Too attempts";
                break;

            case ERR_CONNECTION_NONE:
                desc = "No connection is active";
                break;

            case ERR_CONNECTION_OPENING:
                desc = "Error while opening connection";
                break;

            case ERR_CONNECTION_CLOSING:
                desc = "Error while closing connection";
                break;


            case ERR_DATA_READING:
                desc = "Error while reading data";
                break;

            case ERR_DATA_WRITING:
                desc = "Error while writing data";
                break;

			default:
				desc = "Unknow error code " + errorCode;
				break;
		}

		return desc;
	}
}
