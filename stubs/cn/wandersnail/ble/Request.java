// Stand-in for the EasyBLE library: one request to a connection (write, set notification or change MTU).
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.MtuChangeCallback;

public class Request {
    enum Type { WRITE, NOTIFICATION, MTU }

    final Type type;
    UUID service;
    UUID characteristic;
    byte[] value;
    WriteOptions options = new WriteOptions.Builder().build();
    boolean enable;
    int mtu;
    MtuChangeCallback callback;
    String tag;

    Request(Type type) {
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public void execute(Connection connection) {
        connection.execute(this);
    }
}
