// Stand-in for the EasyBLE library: scan callbacks.
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Device;

public interface ScanListener {
    void onScanStart();

    void onScanStop();

    void onScanResult(Device device, boolean isConnectedBefore);

    void onScanError(int errorCode, String errorMsg);
}
