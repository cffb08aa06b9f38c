/*
 * Stand-in for the vendor framework class of the Arbor Gladius 5 (system service "gpio"), which only that device's
 * firmware provides. It opens the port of a GPIO device file.
 */
package android.hardware;

public class GpioManager {

    public GpioPort openGpioPort(String path) {
        return new GpioPort(path);
    }
}
