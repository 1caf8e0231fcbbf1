/*
 * Keeps one Bluetooth LE link to a laser engraver through the EasyBLE library: it connects, writes
 * text commands to the write characteristic, reads replies from the notify characteristic, and
 * reports to a UI Handler through numbered messages. For a file upload, a reader thread turns the
 * file into frames and fills a queue. The device's replies pace the transfer, because each "ok"
 * that arrives while sending takes the next frame off the queue and writes it. Stopping takes two
 * steps: setStopSendFile only marks a stop as pending, later "ok" replies decide when stopSendFile
 * sends the stop frame, and the "ok" after that clears the pending mark. Incoming text is buffered
 * until CRLF, and each complete "<...>" line is parsed as a status report into stored preferences.
 */
package evbenor.com.mkslaser.Service;

import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.ConnectionConfiguration;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.EventObserver;
import cn.wandersnail.ble.Request;
import cn.wandersnail.ble.RequestBuilderFactory;
import cn.wandersnail.ble.WriteCharacteristicBuilder;
import cn.wandersnail.ble.WriteOptions;
import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.Tag;
import cn.wandersnail.commons.poster.ThreadMode;
import cn.wandersnail.commons.util.StringUtils;
import cn.wandersnail.commons.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;

/**
 * Used as a singleton registered with EasyBLE as an event observer. Upload and stop flags are
 * shared between the reader thread, the polling threads and the EasyBLE callbacks, so each of them
 * sees the same state.
 */
public class BluetoothService implements EventObserver {
    private static BluetoothService bleService = null;
    private static List<PrinterFiles> datas;
    private static String espFileString = "";
    /**
     * Counts writes that expect a reply since the last notification. Any notification resets it,
     * and writeData disconnects once it passes 10.
     */
    private static int hasSendCount = 0;
    private Device currentDevice;
    /**
     * Received text not yet ended by CRLF. It carries over between notifications so that a line
     * split across packets is parsed only once it is whole.
     */
    private static String bleString = "";
    /**
     * Set when a Jog status is seen while the light is being closed, so that a later Idle status
     * can send M5.
     */
    private static boolean isJob = false;
    private static boolean mIsError = false; // 用来记录是否有报error,用来判断是否需要ok
    private static boolean misStopping = false; // 用来记录是否正在终止线程，用来判断是否需要ok,(在当前包数据写完前，之后的数据不写，直接停止)
    private static boolean misCancel = false; // 用来记录终止是否为取消上传
    private Connection connection;
    public Boolean isConnect = false;
    private boolean getStatus = true;// 是否要不停的获取机器的状态，true:需要不停获取，false:不需要不停的获取
    private boolean isPrinting = false;
    /**
     * Tag placed on every upload and stop write, so that onCharacteristicWrite counts only those
     * writes.
     */
    private final String requestId = UUID.randomUUID().toString();// 自定义的请求ID
    private boolean sending = false;//用来记录是否正在上传
    /**
     * totalLength is the file size in bytes and sentLength the upload bytes confirmed written;
     * updateProgress uses their ratio.
     */
    private long totalLength = 0;
    private long sentLength = 0;
    /**
     * Frames waiting for an "ok". The reader thread adds to it and the reply handler removes from
     * it. The reader sleeps while it holds more than 500 frames, which keeps memory bounded for
     * large files.
     */
    private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();
    private int sendCounts = 0, stopCounts = 0, okCounts = 0;// 用来记录写入的包数、停止时的包数和返回的ok数
    private long lastUpdateUiTime;
    /**
     * sends counts every write callback and recvs every notification. They are only reset and
     * logged.
     */
    private int sends = 0;
    private int recvs = 0;
    private Thread myThread;
    private ParcelUuid writeCharacteristic;
    private ParcelUuid writeService;

    /**
     * Static and replaced on every getInstance call, so messages go to the Handler passed in most
     * recently.
     */
    private static Handler handler;

    /**
     * The instance and its observer registration are created only on the first call. Later calls
     * only swap the Handler.
     */
    public static BluetoothService getInstance(Handler h) {
        handler = h;
        if (bleService == null) {
            bleService = new BluetoothService();
            EasyBLE.getInstance().registerObserver(bleService);
        }
        return bleService;
    }

    /**
     * The notify characteristic is CHARACTERISTIC_UUID, enabled in setNotification. Every write
     * goes to CHARACTERISTIC_UUID_WRITE under SERVICE_UUID.
     */
    private final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID CHARACTERISTIC_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID CHARACTERISTIC_UUID_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Resets upload, stop, error and reply counters so that flags from an earlier session do not
     * carry into the new link. The timeouts are 10 s to connect and 1 s per request, with no
     * automatic reconnect. Later writes use the stored connection.
     */
    public void connect(Device device) {
        sends = 0;
        recvs = 0;
        sending = false;
        misStopping = false;
        mIsError = false;
        misCancel = false;
        sendCounts = 0;
        sentLength = 0;
        hasSendCount = 0;
        getStatus = true;
        currentDevice = device;
        ConnectionConfiguration configuration = new ConnectionConfiguration();
        configuration.setConnectTimeoutMillis(10000);
        configuration.setRequestTimeoutMillis(1000);
        configuration.setAutoReconnect(false);
        configuration.setUseAutoConnect(false);

        connection = EasyBLE.getInstance().connect(device, configuration);
    }

    /**
     * Does nothing when no device is stored. isConnect is cleared later, by the DISCONNECTED event
     * in onConnectionStateChanged, not here.
     */
    public void disConnect() {
        if (currentDevice != null) {
            EasyBLE.getInstance().disconnectConnection(currentDevice);
            currentDevice = null;
        }
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public boolean getConnectStatus() {
        return isConnect;
    }

    public void setGetStatus(boolean status) {
        getStatus = status;
    }

    public boolean getGetStatus() {
        return getStatus;
    }

    // 获取机器的状态的线程，每1秒获取一次
    public void getStatusThead() {
        // Sends "?" status queries once a second. Both flags are checked only before each query,
        // so the loop can run up to one more second after either flag turns false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("EasyBLE", "getStatusThead：" + (isConnect ? "已连接" : "未连接") + (getStatus ? "正在获取" : "未获取"));
                    while (isConnect && getStatus) {
                        writeData("?");
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 正在关灯时，每0.5秒获取一次机器的状态，共counts次
    public void getStatusTheadIsclosingLight(int counts) {
        // Sends exactly counts "?" queries 0.5 s apart. Unlike getStatusThead, it does not check
        // isConnect or getStatus.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < counts; i++) {
                        Log.i("getStatuclosingLight", "run: " + i);
                        writeData("?");
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 发送Gcode到机器
    public void writeData(String value) {
        if (!isConnect) {
            Log.d("bleserver", "writeData--error：isConnect=" + isConnect + ",value=" + value);
        }
        Log.d("bleserver", "writeData：sends=" + sends + ",Data=" + value);
        // Commands that engraveUtils.CMDWithoutOK marks as getting no reply are not counted. Any
        // other write raises hasSendCount, so the 11th write in a row without a notification
        // triggers disconnect.
        if (!engraveUtils.CMDWithoutOK(value.getBytes())) {
            hasSendCount++;
        }
        if (hasSendCount > 10) {
            Log.e("bleserver", "writeData：超过10次无返回，则断开连接");
            disConnect();
        }

        WriteCharacteristicBuilder builder = new RequestBuilderFactory().getWriteCharacteristicBuilder(
                SERVICE_UUID,
                CHARACTERISTIC_UUID_WRITE,
                value.getBytes()
        );
        // Each text command is split into 20-byte packages, 5 ms apart, and every package waits
        // for its write result.
        WriteOptions options = new WriteOptions.Builder()
                .setPackageSize(20)// 拆包后每一包最多多少个字节
                .setPackageWriteDelayMillis(5)// 每一包之间的延时
                .setRequestWriteDelayMillis(10)// 每两个请求之间的延时
                .setWaitWriteResult(true)// 是否等待写结果的回应
                .setWriteType(WRITE_TYPE_DEFAULT)// 写类型
                .build();
        builder.setWriteOptions(options);
        connection.execute(builder.build());
    }

    // 返回当前是否在发送
    public boolean getIsSending() {
        Log.e("-------", "getIsSending---sending=" + sending + "---misStopping=" + misStopping);
        // Stays true after sending is cleared while a stop is still pending, so callers keep
        // treating the transfer as busy until the stop's "ok" arrives.
        return sending || misStopping;
    }

    // 上传文件线程
    public void sendFile(String fileName) {
        Log.d("sendFile", "fileName==" + fileName);
        // 用字节流读取刻录文件
        new Thread(() -> {
            File file = null;
            InputStream io = null;
            // Reads the file from the app's first external files directory.
            String dir = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null)[0].getAbsolutePath();

            file = new File(dir, fileName);
            try {
                io = new FileInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the file cannot be opened, the thread ends before sending is set, so no upload
            // state changes.
            if (io == null) {
                ToastUtils.showShort("文件打开失败");
                return;
            }
            totalLength = file.length();
            Log.d("totalLength", "totalLength=" + totalLength);
            sentLength = 0;
            sending = true;
            queue.clear();

            byte[] bt1 = new byte[20];
            byte[] b1 = new byte[15];
            try {
                int len = io.read(b1);
                int toLen = len;
                if (len != -1) {
                    // 0A A0 marks a full 15-byte chunk. 1A A2 marks a shorter chunk, which is the
                    // last one of the file.
                    if (len == 15) {
                        bt1[0] = 0x0a;
                        bt1[1] = (byte) 0xA0;
                    } else {
                        bt1[0] = 0x1A;
                        bt1[1] = (byte) 0xA2;
                    }
                    Log.i("TAG", "sendFile: " + String.valueOf(len));
                    bt1[2] = (byte) len;
                    System.arraycopy(b1, 0, bt1, 3, len);

                    // The trailer goes right after the data, at len+3 and len+4, and so moves with
                    // the chunk length.
                    bt1[len + 2 + 1] = (byte) 0xA0;
                    bt1[len + 2 + 2] = 0x0a;
                    WriteCharacteristicBuilder builder = new RequestBuilderFactory().getWriteCharacteristicBuilder(
                            SERVICE_UUID,
                            CHARACTERISTIC_UUID_WRITE,
                            bt1
                    );
                    WriteOptions options = new WriteOptions.Builder()
                            .setPackageSize(20)// 拆包后每一包最多多少个字节
                            .setPackageWriteDelayMillis(5)// 每一包之间的延时
                            .setRequestWriteDelayMillis(10)// 每两个请求之间的延时
                            .setWaitWriteResult(true)// 是否等待写结果的回应
                            .setWriteType(WRITE_TYPE_DEFAULT)// 写类型
                            .build();
                    builder.setWriteOptions(options);
                    builder.setTag(requestId);
                    connection.execute(builder.build());
                    // The first chunk has gone out, so the loop starts with the next one.
                    b1 = new byte[15];
                    len = io.read(b1);
                    toLen += len;
                }
                // Frames are only queued here; the "ok" handler in preDealESPMassage writes them.
                // Clearing sending, by error or stop, ends the reading early.
                while (sending && len != -1) {
                    if (queue.size() > 500) {
                        Thread.sleep(100); // 根据实际情况调整
                        continue;
                    }

                    byte[] bt = new byte[20];
                    if (len == 15) {
                        bt[0] = 0x0a;
                        bt[1] = (byte) 0xA0;
                    } else {
                        bt[0] = 0x1A;
                        bt[1] = (byte) 0xA2;
                    }

                    bt[2] = (byte) len;
                    System.arraycopy(b1, 0, bt, 3, len);
                    bt[len + 2 + 1] = (byte) 0xA0;
                    bt[len + 2 + 2] = 0x0a;
                    queue.add(bt);
                    b1 = new byte[15];
                    len = io.read(b1);
                    toLen += len;
                }

                io.close();
                Log.i("TAG", "toLen=" + toLen);
                Log.d("totalLength", "totalLength=" + totalLength);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * Reads the file in 5000-byte blocks. Each block gets a 4-byte header (marker, then the length
     * as big-endian 16 bits), then its data in pieces of at most 500 bytes, then A0 0A. For a last
     * block of 1234 bytes, the header is 1A A2 04 D2, the pieces are 500, 500 and 234 bytes, and
     * the end is A0 0A. The first header is written at once; everything else is queued.
     */
    public void sendFile_new(String fileName) {
        Log.d("sendFile_new", "fileName==" + fileName);
        // 用字节流读取刻录文件
        new Thread(() -> {
            File file = null;
            InputStream io = null;
            String dir = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null)[0].getAbsolutePath();

            file = new File(dir, fileName);
            try {
                io = new FileInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (io == null) {
                ToastUtils.showShort("文件打开失败");
                return;
            }
            totalLength = file.length();
            Log.d("totalLength", "totalLength=" + totalLength);
            sentLength = 0;
            okCounts = 0;
            stopCounts = 0;
            sending = true;
            queue.clear();

            byte[] bt1 = new byte[4];
            byte[] b1 = new byte[5000];
            try {
                // The stop and error flags are reset here, so a stop requested before this thread
                // starts is lost.
                misStopping = false;
                sendCounts = 0;
                mIsError = false;
                misCancel = false;

                int len = io.read(b1);
                if (len != -1) {
                    // A read never returns more than 5000, so this is true only for a full block.
                    if (len >= 5000) {
                        bt1[0] = 0x0a;
                        bt1[1] = (byte) 0xA0;
                    } else {
                        bt1[0] = 0x1A;
                        bt1[1] = (byte) 0xA2;
                    }
                    // A full block of 5000 (0x1388) gives 13 88 in bytes 2 and 3.
                    bt1[2] = (byte) ((len & 0xFF00) >> 8);
                    bt1[3] = (byte) (len & 0x00FF);

                    WriteCharacteristicBuilder builder = new RequestBuilderFactory().getWriteCharacteristicBuilder(
                            SERVICE_UUID,
                            CHARACTERISTIC_UUID_WRITE,
                            bt1
                    );
                    // A package size of 4 sends the header as one package.
                    WriteOptions options = new WriteOptions.Builder()
                            .setPackageSize(4)// 拆包后每一包最多多少个字节
                            .setPackageWriteDelayMillis(5)// 每一包之间的延时
                            .setRequestWriteDelayMillis(10)// 每两个请求之间的延时
                            .setWaitWriteResult(true)// 是否等待写结果的回应
                            .setWriteType(WRITE_TYPE_DEFAULT)// 写类型
                            .build();
                    builder.setWriteOptions(options);
                    builder.setTag(requestId);
                    connection.execute(builder.build());
                }
                int sendLen = 500;
                // The first block's header was already written above, so the first pass skips it
                // and queues only the data.
                boolean isFirst = true;
                // Once a stop is pending, no new block is queued. Frames already in the queue keep
                // being drained by the "ok" handler until stopSendFile clears it.
                while (sending && !misStopping && len != -1) {
                    if (queue.size() > 500) {
                        Thread.sleep(100); // 根据实际情况调整
                        continue;
                    }

                    byte[] btLen = new byte[4];
                    if (len < 5000 && !isFirst) {
                        btLen[0] = 0x1A;
                        btLen[1] = (byte) 0xA2;
                        btLen[2] = (byte) ((len & 0xFF00) >> 8);
                        btLen[3] = (byte) (len & 0x00FF);
                        queue.add(btLen);
                    } else if (!isFirst) {
                        btLen[0] = 0x0a;
                        btLen[1] = (byte) 0xA0;
                        btLen[2] = (byte) ((len & 0xFF00) >> 8);
                        btLen[3] = (byte) (len & 0x00FF);
                        queue.add(btLen);
                    }

                    // A full block gives 5000 / 500 = 10 pieces and no remainder. A block of 1234
                    // gives 2 pieces and a remainder of 234.
                    int fullPieces = len / sendLen;
                    int remainder = len % sendLen;

                    for (int i = 0; i < fullPieces; i++) {
                        byte[] bt = new byte[sendLen];
                        System.arraycopy(b1, sendLen * i, bt, 0, sendLen);
                        queue.add(bt);
                    }
                    if (remainder > 0) {
                        byte[] bt = new byte[remainder];
                        System.arraycopy(b1, sendLen * fullPieces, bt, 0, remainder);
                        queue.add(bt);
                    }
                    // The end marker closes each block. The stop logic in preDealESPMassage
                    // watches for it to see where a block ends.
                    byte[] bend = new byte[2];
                    bend[0] = (byte) 0xA0;
                    bend[1] = 0x0a;
                    queue.add(bend);

                    b1 = new byte[5000];
                    len = io.read(b1);
                    isFirst = false;
                }
                io.close();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    //设置不再发送文件，并发送停止指令
    public void stopSendFile(boolean cancel) {
        if (sending) {
            Log.e("stopSendFile", "主线程取消上传---stopSendFile");
            sending = false;
            queue.clear();
            byte[] bt = new byte[5];
            bt[0] = 0x1A;
            bt[1] = (byte) 0xA1;
            bt[2] = 0x0;
            bt[3] = (byte) 0xA0;
            bt[4] = 0x0a;

            WriteCharacteristicBuilder builder = new RequestBuilderFactory().getWriteCharacteristicBuilder(
                    SERVICE_UUID,
                    CHARACTERISTIC_UUID_WRITE,
                    bt
            );
            WriteOptions options = new WriteOptions.Builder()
                    .setPackageSize(5)// 拆包后每一包最多多少个字节
                    .setPackageWriteDelayMillis(5)// 每一包之间的延时
                    .setRequestWriteDelayMillis(10)// 每两个请求之间的延时
                    .setWaitWriteResult(true)// 是否等待写结果的回应
                    .setWriteType(WRITE_TYPE_DEFAULT)// 写类型
                    .build();
            builder.setWriteOptions(options);
            builder.setTag(requestId);
            connection.execute(builder.build());
            Log.d("EasyBLE", "stopSendFile写入：" + StringUtils.toHex(bt, " "));
        }
    }

    /**
     * Only marks the stop. preDealESPMassage sends the stop frame on a later "ok". A stop that is
     * not a cancel also sets mIsError.
     */
    public void setStopSendFile(boolean isCancel) {
        Log.e("setStopSendFile", "主线程取消上传---setStopSendFile");
        misStopping = true;
        misCancel = isCancel;
        mIsError = !isCancel;
    }

    /**
     * Ends the upload locally without writing a stop frame. It resets the flags, queue and
     * progress counters so that the next upload starts clean.
     */
    public void setErrorSendFile() {
        Log.e("setErrorSendFile", "主线程上传error---setErrorSendFile");
        sending = false;
        misStopping = false;
        misCancel = false;
        mIsError = true;
        queue.clear();
        sentLength = 0;
        okCounts = 0;
    }

    /**
     * Throttled to one update every 200 ms. Message 20 carries the percent as a 2-decimal string
     * in obj and as an integer in arg1: for 2500 of 10000 bytes, that is "25.00" and 25.
     */
    private void updateProgress() {
        long current = System.currentTimeMillis();
        if (current - lastUpdateUiTime < 200) {
            return;
        }
        lastUpdateUiTime = System.currentTimeMillis();
        float fraction = 0;
        if (totalLength == 0) {
            fraction = 0;
        } else {
            fraction = sentLength * 1.0f / totalLength;
        }

        // sentLength counts frame bytes, not file bytes. In sendFile, 20 bytes are counted for
        // each 15 file bytes, so the ratio can pass 1 and is capped here.
        if (fraction > 1) {
            fraction = 1;
        }
        Message msg = new Message();
        msg.what = 20;
        msg.obj = new DecimalFormat("#0.00").format(fraction * 100);
        msg.arg1 = (int) (fraction * 100);
        handler.sendMessage(msg);
    }

    // 清除之前记录的文件数据
    public void clearEspFileString() {
        espFileString = "";
    }

    @Override
    public void onConnectFailed(Device device, int errorCode) {
        switch (errorCode) {
            case 3:
                ToastUtils.showShort("连接失败：缺少连接权限");
                break;
            case 1:
                ToastUtils.showShort("连接失败：达到最大重连次数限制");
                break;
            case 2:
                ToastUtils.showShort("连接失败：设备不支持连接");
                break;
        }
    }

    @Override
    public void onRequestFailed(Request request, int failType, int gattStatus, Object value) {
        // Only gatt status 6 shows a toast.
        switch (gattStatus) {
            case 6:
                ToastUtils.showShort("请求不支持");
                break;
        }
    }

    @Observe//默认触发线程是调用了注册时所在的线程
    @RunOn(ThreadMode.MAIN)//指定运行线程
    @Tag("onConnectionStateChanged")//设置标志，此标志需要跟发送时设置的标志一致才能接收到信息
    @Override
    public void onConnectionStateChanged(Device device) {
        Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) + ", 连接状态：" + device.getConnectionState());
        switch (device.getConnectionState()) {
            case DISCONNECTED:
                isConnect = false;
                Message msg = new Message();
                msg.what = 7;
                handler.sendMessage(msg);
                break;
            case SERVICE_DISCOVERED:
                isConnect = true;
                Message m = new Message();
                m.what = 6;
                handler.sendMessage(m);
                setNotification();
                Log.d("EasyBLE", "主线程：getMtu==" + connection.getMtu());
                // 连接成功后立刻修改mtu
                EasyBLE.getInstance().getConnection(device).execute(new RequestBuilderFactory().getChangeMtuBuilder(503).setCallback(new MtuChangeCallback() {
                    @Override
                    public void onMtuChanged(Request request, int mtu) {
                        Log.d("EasyBLE", "MTU修改成功，新值：" + mtu);
                    }

                    @Override
                    public void onRequestFailed(Request request, int failType, int gattStatus, Object value) {

                    }
                }).build());
                break;
            default:
                break;
        }
    }

    // 设置notification
    private void setNotification() {
        new RequestBuilderFactory().getSetNotificationBuilder(SERVICE_UUID, CHARACTERISTIC_UUID, true).build().execute(connection);
    }

    @Observe//默认触发线程是调用了注册时所在的线程
    @Override
    public void onNotificationChanged(Request request, boolean enabled) {
        Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) + ", 通知/Indication：" + ((enabled) ? "开启" : "关闭"));

        // Each time notifications are enabled, one more polling thread is started.
        if (enabled) {
            //连接成功，开始不停的获取设备状态
            getStatusThead();
        }
    }

    @Override
    public void onIndicationChanged(Request request, boolean enabled) {
    }

    @Override
    public void onCharacteristicWrite(Request request, byte[] writtenValue) {
        sends++;
        if (sending && requestId.equals(request.getTag())) {
            if (writtenValue.length > 4) {
                sentLength += writtenValue.length;
            }
            sendCounts++;
        }
    }

    @Override
    public void onCharacteristicChanged(Device device, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        // The bytes are decoded with the platform's default charset.
        Log.d("EasyBLE", "主线程收到设备主动发送来的数据：" + new String(value));
        recvs++;
        preDealESPMassage(new String(value));
    }

    private void preDealESPMassage(String value) { //////////////// 上传文件 ///////////////////////
        bleString = bleString + value;
        // Any reply at all counts as an answer for the write limit in writeData.
        hasSendCount = 0;
        // An "error" during upload aborts it: the queue is dropped and message 21 is sent. The
        // check looks at this notification only, not at the buffered text.
        if (sending && value.toLowerCase().contains("error")) {
            mIsError = true;
            Log.d("onCharacteristicWrite", "mIsError---发送出错");
            sending = false;
            // 清空queue
            queue.clear();


            Message msg = new Message();
            msg.what = 21;
            handler.sendMessage(msg);
        } else if (!sending && misStopping && value.toLowerCase().contains("ok")) {
            // 停止后收到的ok
            Log.e("preDealESPMassage", "主线程取消上传--成功");
            misStopping = false; // 停止完成

            if (misCancel) {
                Message msg = new Message();
                msg.what = 23;
                handler.sendMessage(msg);
            }
        } else if (sending && value.toLowerCase().contains("ok")) {
            // 计数加1
            okCounts++;
            // With a stop pending, the stop frame is sent when sendCounts is a multiple of 12. For
            // example, 24 sends it and 25 does not.
            int count = sendCounts % 12;
            if (misStopping && count == 0) {
                stopSendFile(misCancel);
            } else if (misStopping && stopCounts == okCounts) {
                Log.e("preDealESPMassage", "主线程取消上传2--stopCounts == okCounts" + "-count=" + count + ",stopCounts=" + stopCounts + ",okCounts=" + okCounts);
                // 表明之前所有的数据都发完了，需要发送停止
                stopSendFile(misCancel);
            } else if (sending) {
                // An empty queue at an "ok" means the last frame was answered, so the upload
                // completes and message 22 is sent.
                if (queue.isEmpty()) {
                    // queue为空，上传完成
                    sending = false;
                    queue.clear();

                    Message msg = new Message();
                    msg.what = 22;
                    handler.sendMessage(msg);
                } else {

                    byte[] val = queue.remove();
                    WriteCharacteristicBuilder builder = new RequestBuilderFactory().getWriteCharacteristicBuilder(
                            SERVICE_UUID,
                            CHARACTERISTIC_UUID_WRITE,
                            val
                    );
                    // The package size equals the frame length, so each frame goes as a single
                    // package.
                    WriteOptions options = new WriteOptions.Builder()
                            .setPackageSize(val.length)// 拆包后每一包最多多少个字节
                            .setPackageWriteDelayMillis(2)// 每一包之间的延时
                            .setRequestWriteDelayMillis(1)// 每两个请求之间的延时
                            .setWaitWriteResult(true)// 是否等待写结果的回应
                            .setWriteType(WRITE_TYPE_DEFAULT)// 写类型
                            .build();
                    builder.setWriteOptions(options);
                    builder.setTag(requestId);
                    connection.execute(builder.build());

                    if (!misStopping) {
                        updateProgress();
                    } else {
                        Log.d("preDealESPMassage", "主线程正在取消，准备写入：" + StringUtils.toHex(val, " "));
                        // Only the 2-byte block end A0 0A from sendFile_new matches this; sendFile
                        // frames start with 0A or 1A. This marks where the current block ends.
                        if (val[0] == (byte) 0xA0 && val[1] == (byte) 0x0A) {
                            Log.e("preDealESPMassage", "主线程取消上传2---发送A0 0A，准备取消");
                            stopCounts = sendCounts + 1;
                        }
                    }
                }
            }
        }

        // Complete lines are processed, and an unfinished tail is kept. For "<Idle|..>\r\n<Ru",
        // the status line is parsed and "<Ru" waits for the rest. Only lines of the form "<...>"
        // are treated as status reports.
        if (bleString.contains("\r\n")) {
            String separator = "\r\n";
            String[] values = bleString.split(separator);
            if (bleString.endsWith(separator)) {
                bleString = "";
            } else {
                bleString = values[values.length - 1];
            }
            for (String s : values) {
                // 只有开头为<并且结尾为>时，才解析为状态信息
                if (s.startsWith("<") && s.endsWith(">")) {
                    dealESPMassage(s);
                }
            }

            // The raw notification is also forwarded as message 5 when it holds "ok", "error" or
            // "bounds".
            if (value.toLowerCase().contains("ok") || value.toLowerCase().contains("error") || value.toLowerCase().contains("bounds")) {
                Message m = new Message();
                m.what = 5;
                m.obj = value;
                handler.sendMessage(m);
            }
        } else {
            // Without a CRLF, the whole buffer so far is parsed and forwarded on every
            // notification, while the buffer is kept.
            ToolUtil.getLaserInfoFromString(bleString);

            Message msg = new Message();
            msg.what = 5;
            msg.obj = bleString;
            handler.sendMessage(msg);
        }


        // A reply containing "error:67" is also sent as message 8.
        if (value.toLowerCase().contains("error:67")) {
            Message msg = new Message();
            msg.what = 8;
            msg.obj = value;
            handler.sendMessage(msg);
        }

        // While the isgettingFiles preference is set, replies build up a file listing. "[SD Free:"
        // ends it and parses it; the error strings end it without parsing. Every reply in between
        // is forwarded as message 4.
        if (PrefUtil.getInstance().get("isgettingFiles", false)) {
            espFileString += value;
            if (espFileString.contains("error 120")
                    || espFileString.contains("error:60")
                    || espFileString.contains("No SD Card")) {
                PrefUtil.getInstance().put("isgettingFiles", false);
            }
            if (espFileString.contains("[SD Free:")) {
                PrefUtil.getInstance().put("isgettingFiles", false);
                dealespFileString(espFileString);
                espFileString = "";
            }
            Log.e("bleString---------2", bleString);
            Message msg = new Message();
            msg.what = 4;
            msg.obj = value;
            handler.sendMessage(msg);
        }

        // Stores the latest reply that contains "ok" in the ReturnValue preference.
        if (value.toLowerCase().contains("ok")) {
            PrefUtil.getInstance().put("ReturnValue", value);
        }
    }


    /**
     * During the light-closing sequence, a Jog status followed by an Idle status sends M5 and
     * clears the isclosingLight preference. The first "|" field sets currentStatus: Idle and Jog
     * give IDLE, Run gives PRINTING, Hold gives PAUSE, and Alarm sends "$X".
     */
    private void dealESPMassage(String value) {
        if (value.toLowerCase().contains("jog") && (PrefUtil.getInstance().get("isclosingLight", false))) {
            Log.i("isJob---------", "");
            isJob = true;
        } else if (value.toLowerCase().contains("idle") && (PrefUtil.getInstance().get("isclosingLight", false)) && isJob) {
            Log.i("no isJob---------", "");
            writeData("M5\n");
            PrefUtil.getInstance().put("isclosingLight", false);
            isJob = false;
        }
        ToolUtil.getLaserInfoFromString(value);
        Message m = new Message();
        m.what = 5;
        m.obj = value;
        handler.sendMessage(m);
        String[] lines = (value).split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.contains("<") && line.contains(">")) {
                String[] fields = line.split("\\|");

                for (int j = 0; j < fields.length; j++) {
                    String field = fields[j];
                    if (j == 0) {

                        if (field.toLowerCase().contains("idle") || field.toLowerCase().contains("jog")) {
                            PrefUtil.getInstance().put("currentStatus", "IDLE");
                            isPrinting = false;
                        } else if (field.toLowerCase().contains("run")) {
                            PrefUtil.getInstance().put("currentStatus", "PRINTING");
                            isPrinting = true;
                        } else if (field.toLowerCase().contains("hold")) {
                            PrefUtil.getInstance().put("currentStatus", "PAUSE");
                            isPrinting = true;
                        } else if (field.toLowerCase().contains("alarm")) {
                            writeData("$X\n");
                        }
                    }
                    if (j == fields.length - 1) {
                        // For a last field such as "SD:45.2,/test.nc>", currentProgress becomes
                        // "45.2" and engravingName becomes "test.nc".
                        if (field.contains("SD:") && field.contains(",")) {
                            // 获取SD卡信息：刻录进度和刻录文件名
                            String[] parts = field.split(",");
                            PrefUtil.getInstance().put("currentProgress", parts[0].split(":")[1]);
                            // Takes the text after the first "/" of the second field and drops its
                            // last character (the closing ">").
                            String name = parts[1].split("/")[1].substring(0, parts[1].split("/")[1].length() - 1);
                            PrefUtil.getInstance().put("engravingName", name);
                        }
                    }
                }
            }
        }
    }

    /**
     * The decoded list is kept in the static datas and reduced to .nc names.
     */
    private void dealespFileString(String valus) {
        datas = GcodeHelper.decodeFileListForESP(valus);
        dealFliesList(datas);
    }

    /**
     * The .nc check ignores case. Each matching name is followed by "#$", as in "a.nc#$b.nc#$". An
     * empty list stores "".
     */
    private void dealFliesList(List<PrinterFiles> list) {
        String names = "";
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i).getFileName();
            if (name.toLowerCase().endsWith(".nc")) {
                names = names + name + "#$";
            }
        }
        Log.i("dealFliesList--", names);
        PrefUtil.getInstance().put("currentFiles", names);
    }
}
