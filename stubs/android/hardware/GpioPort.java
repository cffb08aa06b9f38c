/*
 * Stand-in for the vendor framework class of the Arbor Gladius 5, which only that device's firmware provides: the GPIO
 * port that switches the barcode scan engine on and off.
 */
package android.hardware;

public class GpioPort {
    protected final String path;
    protected boolean scanning;

    public GpioPort(String path) {
        this.path = path;
    }

    public void startScan() {
        scanning = true;
    }

    public void stopScan() {
        scanning = false;
    }

    public void clearScanFlag() {
        scanning = false;
    }
}
