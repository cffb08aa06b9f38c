/*
 * Callback through which a device connection hands over a ready USB2SerialAdapter or reports a
 * failure as one of the integer error codes below plus a message.
 */
package zennotor.apps.usb2seriallib;

public interface AdapterConnectionListener
{
    public static final int ERROR_DEVICE_CONNECTION = 0;
    public static final int ERROR_INTERFACE = 1;
    public static final int ERROR_CLAIM_INTERFACE = 2;
    public static final int ERROR_ENDPOINTS = 3;
    public static final int ERROR_UNKNOWN_IDS = 4;
    
    public void onAdapterConnected(USB2SerialAdapter adapter);
    public void onAdapterConnectionError(int errorCode, String errString);
}
