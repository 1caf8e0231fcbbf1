// Stand-in for the EasyBLE library: scans and connects to the peripherals registered in this process.
package cn.wandersnail.ble;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.util.ToastUtils;

public class EasyBLE {
    private static final String TAG = "EasyBLE";
    private static final long SCAN_PERIOD = 10000;
    private static final EasyBLE instance = new EasyBLE();
    private static final List<Peripheral> peripherals = new CopyOnWriteArrayList<>();
    private final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private final List<ScanListener> scanListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private Application application;
    private boolean scanning = false;
    private int scanId = 0;// 每次开始或停止扫描都加1，旧的扫描线程据此退出

    public static EasyBLE getInstance() {
        return instance;
    }

    // 模拟的外设，扫描时都会被找到
    public static void addPeripheral(Peripheral peripheral) {
        if (!peripherals.contains(peripheral)) {
            peripherals.add(peripheral);
        }
    }

    public static void removePeripheral(Peripheral peripheral) {
        peripherals.remove(peripheral);
    }

    public void initialize(Application application) {
        this.application = application;
        ToastUtils.init(application);
    }

    public boolean isInitialized() {
        return application != null;
    }

    public void registerObserver(EventObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void addScanListener(ScanListener listener) {
        if (!scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }

    public void removeScanListener(ScanListener listener) {
        scanListeners.remove(listener);
    }

    public synchronized void startScan() {
        if (!isInitialized() || scanning) {
            return;
        }
        int error = -1;
        // Below Android 12 nothing is checked here, while a real scan on those versions needs
        // location permission before any device is found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (application.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                error = 3;
            } else if (application.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                error = 4;
            }
        }
        if (error != -1) {
            final int code = error;
            Log.e(TAG, "startScan: error " + code);
            post(() -> {
                for (ScanListener l : scanListeners) l.onScanError(code, "permission missing");
            });
            return;
        }
        scanning = true;
        final int id = ++scanId;
        post(() -> {
            for (ScanListener l : scanListeners) l.onScanStart();
        });
        // 扫描结果在后台线程回调
        new Thread(() -> {
            for (Peripheral p : peripherals) {
                if (id != scanId) return;
                Device device = devices.computeIfAbsent(p.getAddress(), a -> new Device(p));
                for (ScanListener l : scanListeners) l.onScanResult(device, false);
            }
            try {
                Thread.sleep(SCAN_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (EasyBLE.this) {
                if (id == scanId) stopScan();
            }
        }).start();
    }

    public synchronized void stopScan() {
        if (scanning) {
            stopScanQuietly();
            post(() -> {
                for (ScanListener l : scanListeners) l.onScanStop();
            });
        }
    }

    public synchronized void stopScanQuietly() {
        scanning = false;
        scanId++;
    }

    /**
     * The configuration is never read, so its connect and request timeouts and reconnect flags
     * change nothing here, unlike in EasyBLE.
     */
    public Connection connect(Device device, ConnectionConfiguration configuration) {
        Connection connection = connections.get(device.getAddress());
        if (connection == null) {
            connection = new Connection(device);
            connections.put(device.getAddress(), connection);
            connection.open();
        }
        return connection;
    }

    public void disconnectConnection(Device device) {
        Connection connection = connections.remove(device.getAddress());
        if (connection != null) {
            connection.close();
        }
    }

    public Connection getConnection(Device device) {
        return connections.get(device.getAddress());
    }

    // 所有观察者回调都在主线程执行
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // 状态在主线程上按顺序改变，观察者读到的就是这次的状态
    void changeState(Device device, ConnectionState state) {
        post(() -> {
            device.connectionState = state;
            Log.i(TAG, device + ": " + state);
            for (EventObserver o : observers) o.onConnectionStateChanged(device);
        });
    }

    List<EventObserver> getObservers() {
        return observers;
    }
}
