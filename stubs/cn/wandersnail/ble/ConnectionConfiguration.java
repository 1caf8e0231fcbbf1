// Stand-in for the EasyBLE library: connection settings (the simulated link connects at once and never times out).
package cn.wandersnail.ble;

public class ConnectionConfiguration {
    int connectTimeoutMillis;
    int requestTimeoutMillis;
    boolean autoReconnect;
    boolean useAutoConnect;

    public ConnectionConfiguration setConnectTimeoutMillis(int millis) {
        connectTimeoutMillis = millis;
        return this;
    }

    public ConnectionConfiguration setRequestTimeoutMillis(int millis) {
        requestTimeoutMillis = millis;
        return this;
    }

    public ConnectionConfiguration setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        return this;
    }

    public ConnectionConfiguration setUseAutoConnect(boolean useAutoConnect) {
        this.useAutoConnect = useAutoConnect;
        return this;
    }
}
