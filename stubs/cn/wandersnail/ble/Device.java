// Stand-in for the EasyBLE library: a scanned BLE device (one registered peripheral).
package cn.wandersnail.ble;

public class Device {
    final Peripheral peripheral;
    ConnectionState connectionState = ConnectionState.DISCONNECTED;

    Device(Peripheral peripheral) {
        this.peripheral = peripheral;
    }

    public String getName() {
        return peripheral.getName();
    }

    public String getAddress() {
        return peripheral.getAddress();
    }

    public int getRssi() {
        return peripheral.getRssi();
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public String toString() {
        return getName() + "(" + getAddress() + ", " + getRssi() + ")";
    }
}
