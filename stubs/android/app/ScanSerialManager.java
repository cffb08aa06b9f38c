/*
 * Stand-in for the vendor framework class of the Arbor Gladius 5 (system service "scan_serial"), which only that
 * device's firmware provides. It keeps the receivers registered for serial scan data; on the device the scan engine
 * sends each read to them as a Message with the registered "what" and the text in the Bundle key "read_text".
 */
package android.app;

import java.util.HashMap;
import java.util.Map;

import android.os.IBinder;

public class ScanSerialManager {
    protected final Map<IBinder, Integer> receivers = new HashMap<IBinder, Integer>();

    public void registerForReadSerialData(IBinder binder, int what) {
        receivers.put(binder, what);
    }

    public void unRegisterForReadSerialData(IBinder binder) {
        receivers.remove(binder);
    }
}
