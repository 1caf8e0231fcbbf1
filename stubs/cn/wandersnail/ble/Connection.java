// Stand-in for the EasyBLE library: a connection to a peripheral; requests run in order on its own thread.
package cn.wandersnail.ble;

import android.util.Log;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.wandersnail.ble.callback.MtuChangeCallback;

public class Connection {
    private static final String TAG = "EasyBLE";
    private final Device device;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile int mtu = 23;
    private boolean closed = false;
    // 开启通知后才把外设的数据交给观察者
    private volatile UUID notifyService;
    private volatile UUID notifyCharacteristic;

    Connection(Device device) {
        this.device = device;
    }

    public int getMtu() {
        return mtu;
    }

    public synchronized void execute(Request request) {
        if (closed) {
            Log.e(TAG, "execute: connection closed");
            return;
        }
        worker.execute(() -> run(request));
    }

    synchronized void open() {
        worker.execute(() -> {
            EasyBLE.getInstance().changeState(device, ConnectionState.CONNECTED);
            device.peripheral.onConnect(this::notifyValue);
            EasyBLE.getInstance().changeState(device, ConnectionState.SERVICE_DISCOVERED);
        });
    }

    // 断开前已排队的请求不再执行
    synchronized void close() {
        closed = true;
        worker.execute(() -> {
            device.peripheral.onDisconnect();
            EasyBLE.getInstance().changeState(device, ConnectionState.DISCONNECTED);
        });
        worker.shutdown();
    }

    private void notifyValue(byte[] value) {
        UUID service = notifyService, characteristic = notifyCharacteristic;
        if (characteristic == null) {
            return;
        }
        EasyBLE.post(() -> {
            for (EventObserver o : EasyBLE.getInstance().getObservers()) {
                o.onCharacteristicChanged(device, service, characteristic, value);
            }
        });
    }

    private void run(Request request) {
        synchronized (this) {
            if (closed) return;
        }
        try {
            switch (request.type) {
                case WRITE:
                    // 按包大小拆包，依次写给外设
                    WriteOptions options = request.options;
                    for (int i = 0; i < request.value.length; i += options.packageSize) {
                        if (i > 0) Thread.sleep(options.packageWriteDelayMillis);
                        device.peripheral.onWrite(Arrays.copyOfRange(request.value, i, Math.min(request.value.length, i + options.packageSize)));
                    }
                    EasyBLE.post(() -> {
                        for (EventObserver o : EasyBLE.getInstance().getObservers()) o.onCharacteristicWrite(request, request.value);
                    });
                    Thread.sleep(options.requestWriteDelayMillis);
                    break;
                case NOTIFICATION:
                    // Only one notifying characteristic is kept, so enabling another replaces it
                    // and disabling any clears it; a real link keeps notifications per
                    // characteristic.
                    notifyService = request.enable ? request.service : null;
                    notifyCharacteristic = request.enable ? request.characteristic : null;
                    EasyBLE.post(() -> {
                        for (EventObserver o : EasyBLE.getInstance().getObservers()) o.onNotificationChanged(request, request.enable);
                    });
                    break;
                case MTU:
                    // The requested MTU is taken as is and the change always succeeds; on Android
                    // the MTU reported back is the negotiated one, which can be smaller.
                    mtu = request.mtu;
                    MtuChangeCallback callback = request.callback;
                    if (callback != null) EasyBLE.post(() -> callback.onMtuChanged(request, request.mtu));
                    break;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
