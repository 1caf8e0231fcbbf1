// Stand-in only, not part of the EasyBLE library: a BLE peripheral living in this process. The
// EasyBLE stand-in finds the ones registered with EasyBLE.addPeripheral when it scans.
package cn.wandersnail.ble;

import java.util.function.Consumer;

public interface Peripheral {
    String getName();

    String getAddress();

    int getRssi();

    /** Called on connect; notifier delivers a notification (onCharacteristicChanged). */
    void onConnect(Consumer<byte[]> notifier);

    /** One package written to the write characteristic, as split by the write options. */
    void onWrite(byte[] value);

    void onDisconnect();
}
