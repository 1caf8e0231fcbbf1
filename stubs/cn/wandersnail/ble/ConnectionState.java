// Stand-in for the EasyBLE library: the connection states it reports.
package cn.wandersnail.ble;

public enum ConnectionState {
    DISCONNECTED, CONNECTED, SERVICE_DISCOVERED
}
