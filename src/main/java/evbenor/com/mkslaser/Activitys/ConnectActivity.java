/*
 * Shows a connection screen that switches between a Wi‑Fi mode and a BLE mode, chosen by the
 * shared Constants.IS_WIFI flag. In Wi‑Fi mode the user types an address or picks one found by an
 * SSDP search, and NettyClient connects to it on port 8080. In BLE mode an EasyBLE scan fills a
 * device list whose tapped entries are handed to BluetoothService. Both clients report through the
 * static mMainHandler, whose messages flip the layouts between their connected and disconnected
 * states. SSDP replies arrive through the static ssdpMainHandler and are deduplicated into mList,
 * while the scan listener is registered in onCreate and removed in onDestroy.
 */
package evbenor.com.mkslaser.Activitys;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.helper.PermissionsRequester2;
import cn.wandersnail.commons.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import evbenor.com.mkslaser.Adapters.IPAddrListAdapter;
import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.SSDP.mySSDP;
import evbenor.com.mkslaser.Service.BluetoothService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

public class ConnectActivity extends BaseActivity implements OnRecyclerViewOnClickListener, View.OnClickListener{
    private static final String TAG = "ConnectActivity";
    private static final long SCAN_PERIOD = 10000;
    private EditText connect_ip_text;

    /**
     * Last RSSI seen for each device address. addDevice writes the entry before it puts the device
     * in deviceList, and addBaodanerToList reads these values to order the list.
     */
    Map<String, Integer> devRssiValues ;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private DeviceAdapter deviceAdapter;
    /**
     * Backing list shared with deviceAdapter, so changes appear after notifyDataSetChanged.
     * addDevice keeps it at about 50 entries.
     */
    LinkedList<Device> deviceList;
    private ListView newDevicesListView;
    /**
     * Static so that NettyClient and BluetoothService, which receive it through getInstance, can
     * post connection events. It is replaced each time onCreate runs.
     */
    public static Handler mMainHandler;
    /**
     * Static target for replies posted by mySSDP.SendMSearchMessage from its background thread. A
     * message with what 1 carries a host address in obj.
     */
    public static Handler ssdpMainHandler;
    /**
     * Scanned devices with exactly this name are kept at the front of the list, ordered by RSSI.
     * Other devices are appended.
     */
    private static final String DEVICE_NAME = "MKS_BLE";


    private NormalDialog normalDialog;
    private IPAddrListAdapter mAdapter;
    /**
     * Host strings found by SSDP and shown in the IP RecyclerView. The list is cleared at the
     * start of each search.
     */
    private List mList;
    private RecyclerView mRecycleView;
    private LinearLayoutManager mlinearLayoutManager;


    private View re_back_btn;
    private View connect_btn;
    private View disconnect_btn;
    private Button ble_connect_btn;
    private Button ble_disconnect_btn;
    private Button ble_search_btn;
    private Button ble_mode_btn;
    private Button wifi_mode_btn;
    private Button ssdp_search_btn;
    /**
     * Address of the last tapped scan entry.
     */
    private String deviceAddress;

    private LinearLayout wifi_mode_layout;
    private LinearLayout ble_mode_layout;
    private PermissionsRequester2 permissionsRequester;
    private Intent intent = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            Log.d(TAG, "run: mLeScanCallback0");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run: mLeScanCallback1");
                }
            });
        }
    };

    /**
     * Connects to the tapped scan entry through BluetoothService. The result comes back as a
     * message on mMainHandler.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Device device = deviceList.get(position);
            // The tap is acted on only when the device has a name or an address.
            if(device.getName() != null || device.getAddress() != null){
                Log.i("BluetoothListActivity", "click! rssi = "+String.valueOf(devRssiValues.get(device.getAddress())));
                deviceAddress = deviceList.get(position).getAddress();
                BluetoothService.getInstance(mMainHandler).connect(deviceList.get(position));
            }


        }
    };

    /**
     * Receives EasyBLE scan events. Results are moved to the main thread before they touch the
     * list and its adapter.
     */
    private final ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanStart() {
            // Rebuilds the options menu so that it reflects the scan starting or stopping.
            invalidateOptionsMenu();
        }

        @Override
        public void onScanStop() {
            invalidateOptionsMenu();
        }

        @Override
        public void onScanResult(final Device device, boolean isConnectedBefore) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run: mLeScanCallback1");
                    addDevice(device, device.getRssi());
                }
            });
        }

        // Each error code shows its own message. Codes 0, 3 and 4 also request a permission, and
        // unknown codes are ignored.
        @Override
        public void onScanError(int errorCode, String errorMsg) {

            switch (errorCode){
                case 0:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError1));

                    requestLocalPermiss();

                    break;
                case 1:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError2));
                    break;
                case 2:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError6));
                    break;
                case 3:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError3));
                    requestBleScanPermiss();
                    break;
                case 4:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError4));
                    requestBleConnectPermiss();
                    break;
                case 5:
                    ToastUtils.showShort(getResources().getString(R.string.ScanError5));
                    break;
                default:
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);


        Log.i(TAG, "onCreate: ");


        populateList();
        initUI();
        // Handles connection events from whichever client is active. what 0 and 7 restore the
        // disconnected layout and 6 the connected one, and Constants.IS_WIFI picks the Wi‑Fi or
        // BLE layout in each case.
        mMainHandler = new Handler(){
            @Override
            public void handleMessage(Message message) {
                switch (message.what){
                    case 0:
                        if(Constants.IS_WIFI) dealDisConnect();
                        else bleDealDisConnect();
                        Toast.makeText(ConnectActivity.this, R.string.connectFail,Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        if(Constants.IS_WIFI) dealConnect();
                        else bleDealConnect();
                        Toast.makeText(ConnectActivity.this, R.string.connectSuccess,Toast.LENGTH_SHORT).show();
                        break;
                    case 7:
                        if(Constants.IS_WIFI) dealDisConnect();
                        else bleDealDisConnect();
                        Toast.makeText(ConnectActivity.this, R.string.disconnect,Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }

            }
        };

        // Handles SSDP replies. Each new address refreshes the list at once.
        ssdpMainHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        Log.i("ssdpMainHandler----",msg.obj.toString());
                        String ip = msg.obj.toString();
                        // An address formatted by InetAddress.toString starts with a slash when
                        // there is no host name. Dropping the slash leaves text that toConnect can
                        // use.
                        if(ip.startsWith("/")){
                            ip = ip.substring(1);
                        }
                        // The same host can reply more than once during a search, so only the
                        // first reply is added.
                        if(!mList.contains(ip)){
                            mList.add(ip);
                        }

                        initSSDPData();
                        break;
                    default:
                        break;

                }

            }
        };

        handler = new Handler();

        // 设置蓝牙 初始化蓝牙
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();

        // Without a Bluetooth adapter the activity closes at once, and the scan listener is never
        // registered.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "no_support_BLE", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        // Results reach scanListener only while it is registered. onDestroy removes it.
        EasyBLE.getInstance().addScanListener(scanListener);

    }

    //过滤当前app中定义的所需权限
    private List<String> getNeedPermissions() {
        // The location permission depends on the app's target SDK: fine location for Q and later,
        // coarse before that. The two Bluetooth runtime permissions are added only when the device
        // itself runs S or later.
        List<String> permissionList = new ArrayList<String>();
        if(getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q){
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        else{
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        return permissionList;
    }

    /**
     * Must run before any scan result or tap arrives, because addDevice and the click listener use
     * the list and map created here.
     */
    private void populateList() {
        /* Initialize device list container */
        Log.d(TAG, "populateList");
        deviceList = new LinkedList<Device>();

        deviceAdapter = new DeviceAdapter(this, deviceList);
        devRssiValues = new HashMap<String, Integer>();


        newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
    }

    /**
     * Adds a scan result once per address. Devices whose display name matches DEVICE_NAME are
     * sorted in, and other devices are appended while there is room.
     */
    private void addDevice(Device device, int rssi) {

        boolean deviceFound = false;
        String newDeviceName;

        Log.i("addDevice", "newDeviceName = "+device.toString());

        // Duplicates are detected by address, so a device seen again keeps its first position and
        // stored RSSI.
        for (Device listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {

                deviceFound = true;
                break;
            }
        }

        if (!deviceFound){
            // The display name falls back to the address when the device reports no name. An empty
            // result is skipped.
            newDeviceName = device.getAddress();

            if(device.getName() != null)
                newDeviceName = device.getName();

            if(newDeviceName.equals(""))
                return;

            Log.i("BluetoothListActivity", "newDeviceName = "+device.toString());

            // A matching device is always inserted, and if that takes the list past 50 the last
            // entry is dropped. For example, at 50 entries an insertion makes 51, and pollLast
            // brings the count back to 50. Other devices are appended only while fewer than 50 are
            // listed.
            if( newDeviceName.equals(DEVICE_NAME)){
                devRssiValues.put(device.getAddress(), rssi);
                addBaodanerToList(device, rssi);
                if(deviceList.size() > 50){
                    deviceList.pollLast();
                }
            }else{
                if(deviceList.size() < 50) {
                    devRssiValues.put(device.getAddress(), rssi);
                    deviceList.add(device);
                }
            }

            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inserts the device among the leading DEVICE_NAME entries in descending RSSI order. It counts
     * matching entries and inserts before the first one with a weaker signal. For example, with
     * listed values -40 and -60, a new -50 goes in at index 1. If no listed entry is weaker, the
     * device goes at index baodanerNum, right after the counted entries, which keeps all matches
     * at the front.
     */
    private void addBaodanerToList(Device device, int rssi) {
        int baodanerNum = 0;

        for(int i=0; i<deviceList.size(); i++){
            if(deviceList.get(i).getName() == null){
                continue;
            }
            if(deviceList.get(i).getName().equals(DEVICE_NAME)){
                baodanerNum ++;
                // The map lookup has a value for every listed device, because addDevice stores
                // each RSSI before adding the device.
                if(rssi > devRssiValues.get(deviceList.get(i).getAddress())){
                    deviceList.add(i, device);
                    return;
                }
            }
        }

        deviceList.add(baodanerNum, device);
    }

    /**
     * Wi‑Fi layout while disconnected: the address field and SSDP search are enabled, and the
     * result list stays hidden until a search starts.
     */
    public void dealDisConnect(){
        wifi_mode_layout.setVisibility(View.VISIBLE);
        ble_mode_layout.setVisibility(View.GONE);

        disconnect_btn.setVisibility(View.GONE);
        connect_btn.setVisibility(View.VISIBLE);
        mRecycleView.setVisibility(View.GONE);

        ssdp_search_btn.setVisibility(View.VISIBLE);
        connect_ip_text.setEnabled(true);
        ssdp_search_btn.setEnabled(true);
    }

    /**
     * Wi‑Fi layout while connected: editing and searching are locked, and the field is refilled
     * from the saved address, with a default when none is stored.
     */
    public void dealConnect(){
        wifi_mode_layout.setVisibility(View.VISIBLE);
        ble_mode_layout.setVisibility(View.GONE);

        disconnect_btn.setVisibility(View.VISIBLE);
        connect_btn.setVisibility(View.GONE);
        mRecycleView.setVisibility(View.GONE);

        ssdp_search_btn.setVisibility(View.GONE);
        connect_ip_text.setEnabled(false);
        ssdp_search_btn.setEnabled(false);

        connect_ip_text.setText(PrefUtil.getInstance().get("ipAddress","192.168.100.1"));
    }

    /**
     * BLE layout while disconnected: the scan button and the device list are shown.
     */
    public void bleDealDisConnect(){
        wifi_mode_layout.setVisibility(View.GONE);
        ble_mode_layout.setVisibility(View.VISIBLE);
        ble_disconnect_btn.setVisibility(View.GONE);

        ble_search_btn.setVisibility(View.VISIBLE);
        newDevicesListView.setVisibility(View.VISIBLE);
    }

    /**
     * BLE layout while connected: the scan button and the device list are hidden.
     */
    public void bleDealConnect(){
        wifi_mode_layout.setVisibility(View.GONE);
        ble_mode_layout.setVisibility(View.VISIBLE);

        ble_disconnect_btn.setVisibility(View.VISIBLE);
        ble_search_btn.setVisibility(View.GONE);
        newDevicesListView.setVisibility(View.GONE);
    }

    /**
     * Saves the address, then connects on the print task executor instead of the calling thread.
     * The reconnect counter is reset before each manual attempt, the port is fixed at 8080, and
     * the outcome arrives on mMainHandler.
     */
    public void toConnect(String ip){
        PrefUtil.getInstance().put("ipAddress",ip);
        AppContext.getPrintTask().execute(new Runnable() {
            @Override
            public void run() {

                NettyClient.getInstance(mMainHandler).setReconnectNum(0);
                NettyClient.getInstance(mMainHandler).connect(ip,8080);

            }
        });
    }
    /**
     * Binds views and listeners and selects the mode button from Constants.IS_WIFI. It then asks
     * the active client for its status and shows the matching connected or disconnected layout.
     */
    public void initUI() {
        wifi_mode_btn = findViewById(R.id.wifiMode);
        wifi_mode_btn.setOnClickListener(this);

        ble_mode_btn = findViewById(R.id.bleMode);
        ble_mode_btn.setOnClickListener(this);

        wifi_mode_layout = findViewById(R.id.wifi_mode_layout);
        ble_mode_layout = findViewById(R.id.ble_mode_layout);

        if(Constants.IS_WIFI){
            wifi_mode_btn.setSelected(true);
            ble_mode_btn.setSelected(false);
            wifi_mode_layout.setVisibility(View.VISIBLE);
            ble_mode_layout.setVisibility(View.GONE);
        }
        else{
            wifi_mode_btn.setSelected(false);
            ble_mode_btn.setSelected(true);
            wifi_mode_layout.setVisibility(View.GONE);
            ble_mode_layout.setVisibility(View.VISIBLE);
        }

        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);

        connect_btn = findViewById(R.id.connect_btn);
        connect_btn.setOnClickListener(this);

        disconnect_btn = findViewById(R.id.disconnect_btn);
        disconnect_btn.setOnClickListener(this);

        ssdp_search_btn = findViewById(R.id.ssdp_search);
        ssdp_search_btn.setOnClickListener(this);

        ble_connect_btn = findViewById(R.id.ble_connect);
        ble_connect_btn.setOnClickListener(this);

        ble_disconnect_btn = findViewById(R.id.ble_disconnect);
        ble_disconnect_btn.setOnClickListener(this);

        ble_search_btn = findViewById(R.id.ble_search);
        ble_search_btn.setOnClickListener(this);

        connect_ip_text = findViewById(R.id.connect_ip);
        // Restores the last used address, with a fixed default when none is saved.
        connect_ip_text.setText(PrefUtil.getInstance().get("ipAddress","192.168.100.1"));

        mList = new ArrayList<String>();
        mRecycleView = (RecyclerView)findViewById(R.id.IP_list_recyclerView);

        mlinearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        // The adapter is built over mList itself, and initSSDPData later rebuilds it over the same
        // list.
        mAdapter = new IPAddrListAdapter(mList);
        mRecycleView.setLayoutManager(mlinearLayoutManager);
        mRecycleView.setAdapter(mAdapter);
        mAdapter.setOnItemClick(this);

        if(Constants.IS_WIFI){
            if(NettyClient.getInstance(mMainHandler).getConnectStatus()){
                dealConnect();
            }
            else{
                dealDisConnect();
            }
        }
        else{
            if(BluetoothService.getInstance(mMainHandler).getConnectStatus()){
                bleDealConnect();
            }
            else{
                bleDealDisConnect();
            }
        }
    }

    public void initData(List list){
        list.add("182.168.100.1");
        list.add("182.168.100.2");
        list.add("182.168.100.3");
    }

    // Rebuilds the adapter so the list shows the current SSDP results
    public void initSSDPData(){
        mAdapter = new IPAddrListAdapter(mList);
        mRecycleView.setAdapter(mAdapter);
        mAdapter.setOnItemClick(this);
    }



    @Override
    public void onClick(View v){

        switch (v.getId()){
            case R.id.bleMode:
                // A mode change is refused while the current transport is connected. The status is
                // read from the client of the mode being left.
                boolean status;
                if(Constants.IS_WIFI) status = NettyClient.getInstance(mMainHandler).getConnectStatus();
                else status = BluetoothService.getInstance(mMainHandler).getConnectStatus();
                if(!status){
                    Constants.IS_WIFI = false;
                    wifi_mode_btn.setSelected(false);
                    ble_mode_btn.setSelected(true);
                    bleDealDisConnect();
                }else{
                    Toast.makeText(this, "请先断开连接",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.wifiMode:
                boolean status1;
                if(Constants.IS_WIFI) status1 = NettyClient.getInstance(mMainHandler).getConnectStatus();
                else status1 = BluetoothService.getInstance(mMainHandler).getConnectStatus();
                if(!status1){
                    Constants.IS_WIFI = true;
                    wifi_mode_btn.setSelected(true);
                    ble_mode_btn.setSelected(false);
                    dealDisConnect();
                }else{
                    Toast.makeText(this, "请先断开连接",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ble_connect:
                // Sends the string "?" over the current BLE link.
                BluetoothService.getInstance(mMainHandler).writeData("?");
                break;
            case R.id.ble_disconnect:
                if(BluetoothService.getInstance(mMainHandler).getConnectStatus()){
                    BluetoothService.getInstance(mMainHandler).disConnect();
                }
                break;
            case R.id.ble_search:
                // Scanning needs EasyBLE to be initialized; otherwise the tap does nothing.
                if (!EasyBLE.getInstance().isInitialized()) {
                    return;
                }
                // Any running scan is stopped first, so each tap restarts scanning.
                EasyBLE.getInstance().stopScan();
                doStartScan();
                break;
            case R.id.connect_btn:
                String ip = connect_ip_text.getText().toString();
                PrefUtil.getInstance().put("ipAddress", ip);
                toConnect(ip);

                break;
            case R.id.disconnect_btn:
                // Resets the saved job state, then closes the Netty link, both on the print task
                // executor. Nothing happens when no link is up.
                if(Constants.IS_WIFI){
                    if(NettyClient.getInstance(mMainHandler).getConnectStatus()){
                        AppContext.getPrintTask().execute(new Runnable() {
                            @Override
                            public void run() {
                                PrefUtil.getInstance().put("currentFiles","");
                                PrefUtil.getInstance().put("currentProgress","0");
                                PrefUtil.getInstance().put("currentStatus","");
                                PrefUtil.getInstance().put("ReturnValue","ok");
                                PrefUtil.getInstance().put("engravingName","UNKNOW");
                                PrefUtil.getInstance().put("isgettingFiles",false);
                                NettyClient.getInstance(mMainHandler).handleDisconnect();
                            }
                        });
                    }
                }
                else{
                    if(BluetoothService.getInstance(mMainHandler).getConnectStatus()){
                        BluetoothService.getInstance(mMainHandler).disConnect();
                    }
                }
                break;
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.ssdp_search:
                // Starts a search: old results are cleared and the SSDP M-SEARCH runs on its own
                // thread. After 10 seconds a main-thread callback sets mySSDP.isstop, calls
                // closeSSDP and re-enables the button, so another search cannot start before then.
                mRecycleView.setVisibility(View.VISIBLE);
                Log.i("openSSDP---","---");
                ssdp_search_btn.setEnabled(false);
                mList.clear();
                initSSDPData();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mySSDP.isstop = false;
                        mySSDP.SendMSearchMessage(ssdpMainHandler);
                    }
                }).start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mySSDP.isstop = true;
                        ssdp_search_btn.setEnabled(true);
                        mySSDP.closeSSDP();
                    }
                }, 10*1000);

                break;
        }
    }

    @Override
    public void onItemClick(View v, String data, int position){
        // Asks for confirmation before connecting to the tapped SSDP address. Only the confirm
        // button calls toConnect.
        Log.i("onItemClick:",  "---"+position + data + v.getId());
        normalDialog = ToolUtil.openDialog(this);

        normalDialog.setTitle(getResources().getString(R.string.confirm_connect) + data + '?');
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));

        // Sizes the dialog from the display at 90 percent of its width and 45 percent of its
        // height, truncated to int. On a 1080 by 2160 screen that gives 972 by 972 pixels.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = (int) (size.x * 0.9f);
        int height = (int) (size.y * 0.45f);

        normalDialog.setSize(width, height);
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }

            @Override
            public void Other() {
                toConnect(data);
                normalDialog.dismiss();
            }
        });

        normalDialog.show();
    }

    @Override
    public void onItemClick(View v, PrinterFiles data, int position) {

    }

    @Override
    public void onItemClick(View v, FileInfo data, int position) {
        // File entries are only logged here.
        Log.i("onItemClick:",  "-FileInfo--"+position + data + v.getId());
    }

    @Override
    protected void onResume(){
        Log.i("ConnectActivity","onResume");
        super.onResume();
    }


    /**
     * Stops an active scan and removes the listener so results are no longer delivered to this
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup is skipped when EasyBLE was never initialized.
        if (EasyBLE.getInstance().isInitialized()) {
            EasyBLE.getInstance().stopScan();
            EasyBLE.getInstance().removeScanListener(scanListener);
        }
    }

    private void doStartScan() {
        // The quiet stop ends any active scan, so startScan always begins a new one. Its results
        // reach scanListener.
        EasyBLE.getInstance().stopScanQuietly();
        EasyBLE.getInstance().startScan();

    }

    /**
     * ListView adapter over the same list object as deviceList, so notifyDataSetChanged in
     * addDevice is enough to refresh it.
     */
    class DeviceAdapter extends BaseAdapter {
        Context context;
        List<Device> devices;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List<Device> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewGroup vg;

            // A recycled row is reused; a new row is inflated without a parent.
            if (view != null) {
                vg = (ViewGroup) view;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.item_device, null);
            }

            vg.setMinimumHeight(60);

            Device device = devices.get(position);

            final TextView tvname = ((TextView) vg.findViewById(R.id.name));

            String address = device.getAddress();
            // Each row shows the device name, or the address when the name is null, which matches
            // the name fallback in addDevice.
            if(device.getName() != null)
                tvname.setText(device.getName());
            else
                tvname.setText(address);
            return vg;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as IDs, so inserting a device shifts the IDs of the rows after it.
            return position;
        }

    }
}
