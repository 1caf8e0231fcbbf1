package evbenor.com.mkslaser.Common;

import evbenor.com.mkslaser.Models.LaserInfo;

/**
 * Process-wide state that is back to these values after a process restart.
 */
public class Constants {
    // true: the Wi-Fi link (NettyClient) is used, false: Bluetooth (BluetoothService)
    public static boolean IS_WIFI = true;
    // The last status the links read from the machine
    public static LaserInfo currentLaserInfo = new LaserInfo();
}
