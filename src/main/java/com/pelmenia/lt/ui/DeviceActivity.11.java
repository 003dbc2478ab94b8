package com.pelmenia.lt.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.Gson;
import com.pelmenia.lt.R;
import com.pelmenia.lt.adapter.DeviceAdapter;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.ui.admin.AdminFragment;
import com.pelmenia.lt.ui.admin.AuthorityFragment;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.ui.admin.DeviceCheckFragment;
import com.pelmenia.lt.ui.admin.HomeFragment;
import com.pelmenia.lt.ui.admin.SettingsFragment;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SettingsStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

public class DeviceActivity extends BaseActivity implements AdminFragment.OnCommandListener, AuthorityFragment.OnFragmentInteractionListener, ControlFragment.ScanCallback, DeviceCheckFragment.CommandListener, HomeFragment.OnHomeInteractionListener, SettingsFragment.OnFragmentInteractionListener {
    private static String deviceName;
    private static Timer timer;
    private static AlertDialog activeDialog;
    private static int STEP_IDLE;
    private BleOtaManager bleCommander;
    BatteryPair bleManager;
    private String pendingMac;
    private String logFileName;
    private TextView deviceNameView;
    private AlertDialog dialogConnecting;
    private AlertDialog alertDialog;
    private AlertDialog tipDialog;
    private TextView tipView;
    private BleDevice bleDevice = null;
    private int connectStep = 0;
    private int bleUpdateState = 0;
    private int batUpdateState = 0;
    private int commandMode = 0;
    private int binFileMode = 0;
    private int bleUpdateFailCount = 0;
    private Integer commandIndex = 0;

    /**
     * Bound to the main looper, so timeoutTask always runs on the UI thread.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected final Runnable timeoutTask = new DeviceTask();

    private String fileHash = null;
    private int actionStep = STEP_IDLE;
    private int actionState = 0;
    private int connectMode = 0;
    private boolean busy2 = false;
    private boolean enabled = true;
    private boolean cancelled = false;
    private int bleRetryCount = 0;
    private boolean downloading = false;

    private List<AdvDevice> advDevices = new ArrayList<>();
    private List<AdvDevice> newDevices = new ArrayList<>();
    private int pairState = 0;
    private DeviceAdapter deviceModel = null;
    private int flagB = 0;
    private int flagC=0;
    private int deviceCount=0;
    private int errorCount=0;
    private int flagF=0;
    private int flagG =0;


    private void startScan2() {
        flagG =1;
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onLeScan(final BleDevice bleDevice2) {
                super.onLeScan(bleDevice2);
                synchronized (bleDevice2) {
                    Logger.logDebug("onLeScan" +bleDevice2.getMac() + "-->" + bleDevice2.getRssi());
                    runOnUiThread(() -> updateDeviceRssi(bleDevice2));
                    String parseName = ByteUtils.parseRecordString(bleDevice2.getScanRecord());

                    if (parseName != null) {
                        Logger.logDebug("parseName:" + parseName);
                        if (parseName.equals("RDG_xxxxxxxxxxxx")) {

                        }

                    } else {
                        Logger.logWarn("parseName: error");
                    }
                    // When the scan record yields no RDG_ name, the advertised name is tried
                    // instead. A device with neither is ignored.
                    if (parseName == null || !parseName.startsWith("RDG_")) {
                        parseName = bleDevice2.getName();
                        if (parseName == null || !parseName.startsWith("RDG_"))
                            return;
                    }
                    // Builds the ID from the first four characters of the name plus the MAC with
                    // its colons removed. For example, "AA:BB:CC:DD:EE:FF" gives
                    // "RDG_AABBCCDDEEFF". The substrings assume the 17-character colon form of the
                    // MAC; a shorter string throws StringIndexOutOfBoundsException.
                    String hardwareId = parseName.substring(0, 4) + bleDevice2.getMac().substring(0, 2) + bleDevice2.getMac().substring(3, 5) + bleDevice2.getMac().substring(6, 8) + bleDevice2.getMac().substring(9, 11) + bleDevice2.getMac().substring(12, 14) + bleDevice2.getMac().substring(15, 17);

                    if (bleDevice == null) {
                        // Past the filter above, hardwareId always begins with "RDG_", so only the
                        // signal strength decides whether this device is adopted.
                        if (hardwareId.startsWith("RDG")) {

                            // Only a device stronger than -55 dBm is bound, and only while no
                            // device is bound yet. The first one that qualifies wins.
                            if (bleDevice2.getRssi() > -55) {

                                errorCount=0;
                                flagC=0;
                                flagF=0;
                                deviceCount=0;
                                bleDevice = bleDevice2;


                                bleCommander = BleOtaManager.getInstance(bleDevice);
                                bleCommander.setCallback(bleCallback);

                                runOnUiThread(() -> {
                                    // The scan is cancelled only while this scan is still flagged
                                    // as running. Clearing the flag stops a later adoption from
                                    // cancelling it again.
                                    if(flagG ==1){
                                        BleManager.getInstance().cancelScan();
                                    }
                                    flagG=0;
                                    // The device is marked 3 only when no devices are saved yet;
                                    // otherwise it starts at 0.
                                    int canShare = (advDevices.size() == 0 ? 3 : 0);

                                    AdvDevice device = new AdvDevice(bleDevice.getDevice(), bleDevice.getRssi(), bleDevice.getScanRecord(), hardwareId, bleDevice.getMac(), (byte) canShare);

                                    bleManager.initPrimary(device.mac);

                                    //检查是否存在相应的配对信息
                                    for (int index = 0; index < advDevices.size(); index++) {
                                        if (advDevices.get(index).mac.equals(device.mac)) {
                                            Gson gson = new Gson();
                                            // The saved entry's hardwareId field is parsed as
                                            // Battery JSON. A null result falls back to a fresh
                                            // secondary battery.
                                            Battery tempBatObject = gson.fromJson(advDevices.get(index).hardwareId, Battery.class);
                                            if (tempBatObject != null) {
                                                tempBatObject.setUpdateInfo(getUpdateRecord(device.mac));
                                                tempBatObject.setSubUpdateInfo(getSubUpdateList(device.mac));
                                                tempBatObject.setCanShare(advDevices.get(index).canShare);
                                                // The MAC is taken from the first saved entry,
                                                // whichever entry matched.
                                                tempBatObject.setBleMac(advDevices.get(0).mac);
                                                bleManager.setSecondaryBattery(tempBatObject);
                                            } else {
                                                bleManager.initSecondary(device.mac);
                                            }

                                            deviceNameView.setText(advDevices.get(index).deviceName);

                                            if (dialogConnecting != null && dialogConnecting.isShowing()) {
                                                dialogConnecting.dismiss();

                                            }
                                            // A known device returns here, so the rename dialog is
                                            // shown only for a device with no saved pairing.
                                            return;
                                        }
                                    }

                                    bleManager.initSecondary(device.mac);

                                    runOnUiThread(() -> {
                                        if (device.deviceName != null) {
                                            deviceNameView.setText(device.deviceName);
                                        }
                                    });
                                    showRenameDialog(device);
                                    if (dialogConnecting != null && dialogConnecting.isShowing()) {
                                        dialogConnecting.dismiss();
                                    }
                                });
                                // This runs on the scan callback thread, before the UI lambda
                                // above has run.
                                updateConnectionState(0);
                            }

                        }
                        // Other RDG devices are collected for the selection list, except the
                        // placeholder name unless pairing is active. A MAC already listed only
                        // refreshes its RSSI, so the list holds no duplicates.
                        if (!hardwareId.equals("RDG_xxxxxxxxxxxx") || pairState == 1) {
                            for (int index = 0; index < newDevices.size(); index++) {
                                if (newDevices.get(index).mac.equals(bleDevice2.getMac())) {
                                    runOnUiThread(() -> {
                                        updateDeviceRssi(bleDevice2);
                                    });

                                    return;
                                }
                            }
                            String mac2 = bleDevice2.getMac();
                            AdvDevice device = new AdvDevice(bleDevice2.getDevice(), bleDevice2.getRssi(), bleDevice2.getScanRecord(), hardwareId, bleDevice2.getMac(), (byte) 0);
                            newDevices.add(device);
                            if (deviceModel != null) {

                                deviceModel.notifyDataSetChanged();
                            }
                        }
                        runOnUiThread(() -> updateDeviceRssi(bleDevice2));
                    }


                }

            }

            @Override
            public void onScanning(BleDevice bleDevice2) {
                Logger.logDebug("onScanning" +bleDevice2.getMac() + "-->" + bleDevice2.getRssi());
            }

            @Override
            public void onScanFinished(List<BleDevice> bleDevices) {


            }

            @Override
            public void onScanStarted(boolean b) {


            }


        });

    }

    /**
     * 连接设备
     *
     * @param device 要连接的目标设备
     */
    private void connectDevice(BleDevice device) {
        BleManager.getInstance().connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() { //连接时回调，状态连接时回调
                updateConnectionState(1);

            }

            @Override
            public void onConnectFail(BleDevice bleDevice2, BleException exception) {  //连接错误回调
                Logger.logDebug("Ble connect ex:" + exception.toString());
                if (bleDevice != null && !bleDevice2.getMac().equals(bleDevice.getMac())) {
                    return;
                }
                runOnUiThread(() -> {
                    dismissLoading();
                });

                updateConnectionState(3);
                //update UI
                runOnUiThread(() -> {

                    if (dialogConnecting == null || !dialogConnecting.isShowing()) {
                        showConnectErrorDialog();
                    }
                });

            }

            //连接成功回调
            @Override
            public void onConnectSuccess(BleDevice bleDevice2, BluetoothGatt gatt, int status) {
                // A saved device found beyond index 1 is moved to index 1 and the list is saved.
                // For example, [A,B,C,D] becomes [A,D,B,C] when D connects. Entries 0 and 1 are
                // never moved.
                if (advDevices.size() > 2) {
                    if (!bleDevice2.getMac().equals(advDevices.get(0).mac) && !bleDevice2.getMac().equals(advDevices.get(1).mac)) {
                        for (int i = 2; i < advDevices.size(); i++) {
                            if (advDevices.get(i).mac.equals(bleDevice2.getMac())) {
                                AdvDevice tempDev = advDevices.get(i);
                                advDevices.remove(tempDev);
                                advDevices.add(1, tempDev);
                                SettingsStore.saveDevices(advDevices, DeviceActivity.this);
                                break;
                            }
                        }
                    }
                }
                // The reordering above applies to any connected device; everything below applies
                // only to the bound device.
                if (bleDevice == null || !bleDevice.getMac().equals(bleDevice2.getMac())) {
                    return;
                }
                updateConnectionState(2);
                runOnUiThread(() -> {
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showLoading(getResources().getString(R.string.str_downloading));
                    }
                });
                // Resets per-session state so nothing from an earlier connection carries into this
                // one.
                bleRetryCount = 0;
                cancelled = false;
                busy2 = false;
                downloading = false;

                commandIndex = 0;

                actionStep = STEP_IDLE;

                actionState = 0;
                connectStep = 0;

                // After one or two failed BLE upgrades, the upgrade restarts with the last
                // selected file. From the third failure on, it is not retried.
                if (bleUpdateFailCount > 0 && bleUpdateFailCount < 3) {
                    if (commandIndex == 0) {
                        startBleUpgrade(deviceName);
                    }
                }

                // The log file is named "RDG_<battery version from index 9>_<yyMMddHHmmss>.txt",
                // or "RDG_<yyMMddHHmmss>.txt" when there is no version. A version shorter than 9
                // characters throws.
                if (bleManager.getPrimaryBattery().getBleMac() != null && bleManager.getPrimaryBattery().getBleMac().equals(bleDevice2.getMac())) {
                    DateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
                    if (bleManager.getSecondaryBattery().getBatVersion() != null)
                        logFileName = "RDG_" + bleManager.getSecondaryBattery().getBatVersion().substring(9) + "_" + formatter.format(new Date()) + ".txt";
                    else logFileName = "RDG_" + formatter.format(new Date()) + ".txt";
                    bleManager.initPrimary(bleDevice2.getMac());

                } else {
                    DateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
                    logFileName = "RDG_" + formatter.format(new Date()) + ".txt";

                }
                // The primary battery is initialised for the bound device whichever branch ran
                // above.
                if (bleDevice != null) {
                    bleManager.initPrimary(bleDevice.getMac());
                }


                for (int index = 0; index < advDevices.size(); index++) {
                    if (bleDevice != null && advDevices.get(index).mac.equals(bleDevice.getMac())) {
                        // Sharing state 1 from the saved entry is carried over to the primary
                        // battery.
                        if (advDevices.get(index).canShare == 1) {
                            bleManager.getPrimaryBattery().setCanShare(1);
                        }
                    }

                }
                // A pending MAC that names a different device is dropped.
                if (pendingMac != null && !pendingMac.equals(bleDevice.getMac())) {
                    pendingMac = null;
                }
                bleManager.getPrimaryBattery().setIsConnect(1);
                Logger.logDebug("mBleDevice.getBattery()" + bleManager.getPrimaryBattery().getUpdateInfo());
                if (bleCommander != null) {
                    bleCommander.setLogEnabled(true);
                }
                if (bleDevice != null) {
                    bleManager.getPrimaryBattery().setUpdateInfo(getUpdateRecord(bleDevice.getMac()));
                    bleManager.getPrimaryBattery().setSubUpdateInfo(getSubUpdateList(bleDevice.getMac()));
                }
                bleUpdateState = 0;
                batUpdateState = 0;
                flagB = 0;
                enabled = true;
                sendMessage(12, getResources().getString(R.string.str_tip_discovered_services));
                connectMode = 1;
                updateConnectionState(2);

                busy2 = true;
                connectStep = 0;
                fileHash = null;
                busy2 = false;
                // Removing first keeps a single pending timeoutTask. It runs 3000 ms after a
                // successful connect.
                mainHandler.removeCallbacks(timeoutTask);
                mainHandler.postDelayed(timeoutTask, 3000);

            }

            @Override //设备断开连接回调
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice2, BluetoothGatt gatt, int status) {

                Logger.logDebug("onDisConnected");

                // Disconnects of devices other than the bound one are ignored.
                if (bleDevice == null || !bleDevice.getMac().equals(bleDevice2.getMac())) {
                    return;
                }

                cancelled = false;
                busy2 = false;
                downloading = false;
                actionStep = STEP_IDLE;
                actionState = 0;
                connectStep = 0;
                updateConnectionState(0);
                // Clearing the command queue keeps queued commands from being sent on the next
                // connection.
                bleCommander.setOtaState(0xFF);
                bleCommander.clearCommandQueue();

                // Update state 3 selects connectMode 3; any other state selects 1.
                if (bleUpdateState == 3) {
                    Logger.logDebug("延迟连接 3.5s");
                    connectMode = 3;
                } else {
                    connectMode = 1;
                }
                if (bleCommander != null) {
                    bleCommander.setLogEnabled(true);
                }


                bleManager.getPrimaryBattery().setIsConnect(0);
                messageHandler.obtainMessage(11, null).sendToTarget();
                if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog = null;
                }

                // The shared static timer is stopped so it does not run past this connection.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                runOnUiThread(() -> dismissLoading());
            }

        });
    }

    /**
     * 动态权限申请方法
     */
    private void checkPermissions() {
        // With Bluetooth off, the user is only told, and no permission is requested.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Toast.makeText(this, "请先打开蓝牙", Toast.LENGTH_LONG).show();
            return;
        }
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        // Granted permissions are handled at once; the rest are requested with code 2. Only
        // ACCESS_FINE_LOCATION has any handling.
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                handlePermission(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions(this, deniedPermissions, 2);
        }
    }

    private void handlePermission(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION: {
                // On M and later, location must be on for BLE scanning. Cancel closes the
                // activity. The settings screen returns through request code 18.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled2()) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("当前手机扫描蓝牙需要打开定位功能")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setPositiveButton("前往设置",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 转到手机设置界面，用户设置GPS
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, 18);

                                        }
                                    })
                            .setCancelable(false)
                            .show();
                } else {
                    // Any bound device is disconnected and forgotten before a new one is chosen.
                    if (bleDevice != null) {
                        BleManager.getInstance().disconnect(bleDevice);
                        bleDevice = null;
                    }

                    showDeviceSelectDialog();

                }
            }

            break;
        }
    }

    /**
     * 检测GPS是否打开
     */
    private boolean isLocationEnabled2() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) return false;
        // Only the GPS provider is checked; network location alone counts as off.
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If location is still off on return from settings, nothing further happens.
        if (requestCode == 18) {
            if (isLocationEnabled2()) {
                showDeviceSelectDialog();
            }
            return;
        }
        // Codes 1 and 3 expect a "path" extra. The path is stored statically so a retried BLE
        // upgrade can reuse it.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1 || requestCode == 3)) {
            deviceName = data.getStringExtra("path");
            Logger.logDebug(deviceName);
            if (3 == requestCode) {
                sendMessage(129, deviceName);
            } else {
                // The file kind comes from its path: "batter" gives 2, then "module" gives 1,
                // otherwise 0. A path containing both gives 2. "." in these patterns does not
                // match a line break.
                if (Pattern.matches(".*batter.*", deviceName)) {
                    commandMode = 2;
                } else if (Pattern.matches(".*module.*", deviceName)) {
                    commandMode = 1;
                } else
                    commandMode = 0;

                // Mode 1 starts the upgrade right away and is cleared afterwards, so it applies to
                // one pick only. Otherwise the path is handed on through message 14.
                if (binFileMode == 1) {
                    if (commandMode == 2) {
                        startBatUpgrade(deviceName);
                    } else {
                        startBleUpgrade(deviceName);
                    }
                    binFileMode = 0;
                } else {
                    sendMessage(14, deviceName);
                }
            }


        }
    }

    /**
     * Must run before showTip, which uses tipView and tipDialog without checking them.
     */
    private void initTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_tips, null);
        builder.setView(inflate);
        tipView = (TextView) inflate.findViewById(R.id.tv_tips);
        tipDialog = builder.create();
    }

    /**
     * Reuses the single dialog, so a new tip replaces the text of one already showing.
     */
    private void showTip(String s) {
        tipView.setText(s);
        tipDialog.show();
    }
}
