// Stand-in for the EasyBLE library: the events an observer gets (on the main thread here).
package cn.wandersnail.ble;

import java.util.UUID;

/**
 * This stub never raises onConnectFailed, onRequestFailed or onIndicationChanged; EasyBLE does on
 * failures.
 */
public interface EventObserver {
    default void onConnectionStateChanged(Device device) {
    }

    default void onConnectFailed(Device device, int failType) {
    }

    default void onRequestFailed(Request request, int failType, int gattStatus, Object value) {
    }

    default void onNotificationChanged(Request request, boolean isEnabled) {
    }

    default void onIndicationChanged(Request request, boolean isEnabled) {
    }

    default void onCharacteristicWrite(Request request, byte[] value) {
    }

    default void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
    }
}
