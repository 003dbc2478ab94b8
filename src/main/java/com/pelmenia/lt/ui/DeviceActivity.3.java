package com.pelmenia.lt.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelmenia.lt.R;
import com.pelmenia.lt.adapter.DeviceAdapter;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.config.ConfigConstants;
import com.pelmenia.lt.download.DownloadThread;
import com.pelmenia.lt.ui.admin.AdminFragment;
import com.pelmenia.lt.ui.admin.AuthorityFragment;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.ui.admin.DeviceCheckFragment;
import com.pelmenia.lt.ui.admin.HomeFragment;
import com.pelmenia.lt.ui.admin.SettingsFragment;
import com.pelmenia.lt.ui.file.FileDownloadUtil;
import com.pelmenia.lt.ui.file.StorageUtil;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.util.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeviceActivity extends BaseActivity implements AdminFragment.OnCommandListener, AuthorityFragment.OnFragmentInteractionListener, ControlFragment.ScanCallback, DeviceCheckFragment.CommandListener, HomeFragment.OnHomeInteractionListener, SettingsFragment.OnFragmentInteractionListener {
    BatteryPair bleManager;

    private Context mContext;
    private BluetoothAdapter bluetoothAdapter;
    private TextView deviceNameView;
    private BleDevice bleDevice = null;
    private byte[] versionBuffer = new byte[64];

    /**
     * Any message clears the shared connected flag; what the message holds is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            connected = false;
        }
    };
    private int bleUpdateState = 0;
    private int batUpdateState = 0;
    private DownloadThread downloader = null;
    private int commandMode = 0;
    private int bleUpdateFailCount = 0;
    private int batUpdateFailCount = 0;
    /**
     * These three are static, so they are shared by every instance of this activity.
     */
    private static String deviceName;
    private static boolean connected;
    private static AlertDialog activeDialog;


    private BleOtaManager bleCommander;
    private Integer commandIndex = 0;
    private int connectMode = 0;
    private boolean locationPrompted = true;
    private int bleRetryCount = 0;
    private int retryCountA = 0;
    private int bleTaskState = 0;

    private String logFileName;

    // Once Bluetooth is switched on, sets up the first advertised device again
    private BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra gives 0, which matches no case and ends in the default
                    // return.
                    int stateX = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (stateX) {
                        case BluetoothAdapter.STATE_ON:

                            importFromClipboard();
                            // A session is built only when none exists yet, and always from the
                            // first advertised device.
                            if (bleDevice == null && advDevices.size() != 0) {
                                deviceNameView.setText((advDevices.get(0).deviceName));
                                BluetoothDevice bluetoothDeviceX = bluetoothAdapter.getRemoteDevice(advDevices.get(0).mac);
                                bleDevice = new BleDevice(bluetoothDeviceX);
                                bleCommander = BleOtaManager.getInstance(bleDevice);
                                bleCommander.setCallback(bleCallback);

                                // The primary battery is set up before the secondary.
                                bleManager.initPrimary(bleDevice.am());

                                Gson gsonX = new Gson();
                                // The advertised hardware id is read as JSON. When it yields null,
                                // the secondary is set up from the MAC instead.
                                Battery batteryX = gsonX.fromJson(advDevices.get(0).hardwareId, Battery.class);
                                if (batteryX != null) {
                                    batteryX.setCanShare(advDevices.get(0).canShare);
                                    batteryX.setUpdateInfo(getUpdateRecord(bleDevice.am()));
                                    batteryX.setSubUpdateInfo(getSubUpdateList(bleDevice.am()));
                                    batteryX.setBleMac(advDevices.get(0).mac);
                                    bleManager.setSecondaryBattery(batteryX);
                                } else {
                                    bleManager.initSecondary(bleDevice.am());
                                }
                                Logger.logDebug("battery ble open");
                                updateConnectionState(0);
                            }
                            // The prompt appears only while location is off. The flag is set back
                            // to true after every STATE_ON, so clearing it suppresses the prompt
                            // only once.
                            if (!isLocationEnabled() && locationPrompted) {
                                showGpsDialog("请开机定位，辅助搜索蓝牙。");
                            }
                            locationPrompted = true;
                            return;
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                        case BluetoothAdapter.STATE_TURNING_ON:
                            return;
                        default:
                            return;
                    }
            }
        }
    };

    private int scanCount = 0;
    private Handler scanRefreshHandler = null;
    private Handler addedRefreshHandler = null;


    private BleOtaManager.OtaCallback bleCallback = new BleOtaManager.OtaCallback() {
        @Override
        public void onSuccess() {
            // A result of 1 takes the optimise path and writes the sub-update record. Any other
            // result takes the full update path.
            if (1 == SdkUtils.compareFirmwareVersion(versionBuffer, bleManager.getSecondaryBattery().getBatVersion().getBytes(), true)) {
                DateFormat simpleDateFormatX = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                Calendar currentTimeX = Calendar.getInstance();
                currentTimeX.setTimeInMillis(System.currentTimeMillis());
                String timeX = simpleDateFormatX.format(currentTimeX.getTime());
                String optimizeX = bleManager.getPrimaryBattery().getParaNo();
                if (null != optimizeX) {
                    timeX += optimizeX;
                }
                if(bleDevice != null){
                    // pendingMac makes the next code 13 event add this battery's ParaNo to the
                    // sub-update record.
                    pendingMac = bleDevice.am();
                    SettingsStore.savePassword(DeviceActivity.this, bleDevice.am()+"sub_update_list"+"1",   timeX);
                    bleManager.getPrimaryBattery().setSubUpdateInfo(getSubUpdateList(bleDevice.am()));
                }
                sendMessage(107, DeviceActivity.this.getResources().getString(R.string.str_tip_bat_optimize_success));
            } else{
                if(bleDevice != null){
                    // This keeps two history slots: slot 2 moves to slot 1, then slot 2 gets the
                    // new entry. An entry looks like "yyyyMMdd HH:mm:ss From: <old id>  To: <new
                    // id>" followed by "\n\r".
                    String updateRecord2 =   SettingsStore.getPassword(DeviceActivity.this,bleDevice.am()+"update_list"+"2");
                    SettingsStore.savePassword(DeviceActivity.this, bleDevice.am()+"update_list"+"1",  updateRecord2);
                    DateFormat simpleDateFormatX = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                    Calendar currentTimeX = Calendar.getInstance();
                    currentTimeX.setTimeInMillis(System.currentTimeMillis());
                    String timeX = simpleDateFormatX.format(currentTimeX.getTime());
                    timeX += " From: " + SdkUtils.buildDeviceId(bleManager.getPrimaryBattery().getBatVersion()) + "  To: " + SdkUtils.buildDeviceId(new String(versionBuffer));
                    SettingsStore.savePassword(DeviceActivity.this, bleDevice.am()+"update_list"+"2",  timeX + "\n\r");
                }
                sendMessage(107, DeviceActivity.this.getResources().getString(R.string.str_tip_bat_update_success));
            }
            commandIndex = 0;
            batUpdateFailCount = 0;
            // A success puts the write interval back to limitR, whatever a failure had set.
            bleCommander.setWriteInterval(ConfigConstants.limitR);
            sendMessage(12, DeviceActivity.this.getResources().getString(R.string.str_tip_bat_update_success));
            sendMessage(13, "XXXXXXX");
            // State 3 stops the automatic battery version check, which runs only from state 0.
            batUpdateState = 3;
            messageHandler.obtainMessage(11, null).sendToTarget();
            Logger.logDebug("success handler start");
            if (bleDevice != null) {
                bleManager.initPrimary(bleDevice.am());
            }
            connectMode = 2;
        }

        @Override
        public void onFailed() {
            commandIndex = 0;
            Logger.logDebug("fail handler start");
            connectMode = 2;
            // A timeout count above 4 picks the third error text.
            if (bleCommander.isTimedOut() > 4) {
                sendMessage(107, DeviceActivity.this.getResources().getString(R.string.str_tip_upgrade_error3));
            } else {
                sendMessage(107, DeviceActivity.this.getResources().getString(R.string.str_tip_upgrade_error1));
            }

            messageHandler.obtainMessage(11, null).sendToTarget();
            // The write interval for the retry follows the failures before this one: first limitT,
            // then limitU, then limitR from the third on. The count goes up only after the choice.
            if (batUpdateFailCount == 0) {
                bleCommander.setWriteInterval(ConfigConstants.limitT);
            } else if (batUpdateFailCount == 1) {
                bleCommander.setWriteInterval(ConfigConstants.limitU);
            } else {
                bleCommander.setWriteInterval(ConfigConstants.limitR);
            }
            sendMessage(11, null);
            ++batUpdateFailCount;
        }

        @Override
        public void onEvent(int codeX, Object dataX) {
            // Any event other than 54 or 57 resets the BLE retry count.
            if ((codeX != 54)&&(codeX != 57)){
                bleRetryCount =0;
            }
            if (13 == codeX) {
                    // pendingMac is cleared here even when no device is set, so the ParaNo is
                    // added at most once per optimise.
                    if (pendingMac!=null) {
                        if (bleDevice != null) {
                            String timeX = bleManager.getPrimaryBattery().getParaNo();
                            timeX = getSubUpdateList(bleDevice.am()) + timeX;
                            SettingsStore.savePassword(DeviceActivity.this, bleDevice.am() + "sub_update_list"+"1",   timeX);
                            bleManager.getPrimaryBattery().setSubUpdateInfo(getSubUpdateList(bleDevice.am()));
                        }
                        pendingMac = null;
                    }
                bleManager.setBatVersion(dataX.toString());
                // A version ending in "MX" turns off timing and sets fixed lock data.
                if (dataX.toString().endsWith("MX")) {
                    bleManager.getPrimaryBattery().setNeedTiming(false);
                    bleManager.getPrimaryBattery().setLockData("000000");
                }

                String string = dataX.toString();
                // Message 50 is false for versions ending in "C8" or shorter than 22 chars.
                // Message 55 is also false for "CC", and in that case the device's canShare is set
                // to 1.
                if (string.endsWith("C8") || string.length() < 22) {
                    sendMessage(50, Boolean.valueOf(false));
                } else {
                    sendMessage(50, Boolean.valueOf(true));
                }

                String string2 = dataX.toString();
                if (string2.endsWith("C8") || string2.endsWith("CC") || string2.length() < 22) {
                    if(bleDevice != null){
                        setCanShareForMac(1, bleDevice.am());
                    }
                    sendMessage(55, Boolean.valueOf(false));

                } else {

                    sendMessage(55, Boolean.valueOf(true));
                }


                DateFormat simpleDateFormatX = new SimpleDateFormat("yyMMddHHmmss");
                // The log file is renamed only while its name is shorter than 25 chars. The new
                // name is "RDG_" + version from index 9 + "_" + 12 time digits + ".txt". A 22-char
                // version gives a 13-char tail and a 34-char name, so the rename happens only
                // once.
                if (logFileName.length() < 25) {
                    String nameX = logFileName;
                    logFileName = "RDG_" + bleManager.getPrimaryBattery().getBatVersion().substring(9) + "_" + simpleDateFormatX.format(new Date()) + ".txt";
                    StorageUtil.renameFile(mContext, nameX, logFileName);
                }

                // The battery check starts only when no BLE update is in state 2, no battery
                // update has begun, no dialog is open and no command is running.
                if ((bleUpdateState != 2) && (batUpdateState == 0) && (null == activeDialog) && (commandIndex == 0)) {
                    checkBatVersion();
                }

            }
            if (17 == codeX) {
                Logger.logDebug("接收到：" + dataX.toString());


                // This is the BLE counterpart of the battery check, gated the same way but the
                // other way round.
                if ((batUpdateState != 2) && (bleUpdateState == 0) && (null == activeDialog) && (commandIndex == 0)) {
                    checkBleVersion();
                }
            }

            if(49 == codeX){
                // The old on/off value is read before it is overwritten with the byte the event
                // carries.
                int index = bleManager.getPrimaryBattery().getBatOnOff();
                bleManager.getPrimaryBattery().setBatOnOff(Byte.valueOf((byte)((Byte)dataX)).byteValue());
                if((index!=0xff) && ((byte)((Byte)dataX) != index)){
                }


            }

            // Every event is passed on after local handling, including codes 13, 17 and 49.
            sendMessage(codeX, dataX);
        }

        @Override
        public void onOtaFinished() {

            if (bleDevice != null) {
                // The BLE update history uses the same two slots as the battery history. The new
                // version is read from versionBuffer up to its string length.
                String string =   SettingsStore.getPassword(DeviceActivity.this, bleDevice.am()+"ble_update_list"+"2");
                SettingsStore.savePassword(DeviceActivity.this, bleDevice.am()+"ble_update_list"+"1",   string);
                DateFormat simpleDateFormatX = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                Calendar currentTimeX = Calendar.getInstance();
                currentTimeX.setTimeInMillis(System.currentTimeMillis());
                String timeX = simpleDateFormatX.format(currentTimeX.getTime());
                timeX += " From: " + BatteryPair.getInstance().getPrimaryBattery().getBleVersion() + "  To: " + new String(versionBuffer, 0, ByteUtils.getStringLength(versionBuffer));
                SettingsStore.savePassword(DeviceActivity.this, bleDevice.am()+"ble_update_list"+"2",  timeX + "\n\r");
            }

            commandIndex = 0;
            bleUpdateFailCount = 0;
            Logger.logDebug("update success handler start");
            Logger.logDebug("ota success : ");
            sendMessage(107, DeviceActivity.this.getResources().getString(R.string.str_tip_ble_update_success));
            // Clearing the BLE version means the next version report is seen as new.
            BatteryPair.getInstance().getPrimaryBattery().setBleVersion(null);
            sendMessage(17, "XXXXXXX");
            // State 3 stops the automatic BLE version check, which runs only from state 0.
            bleUpdateState = 3;
            connectMode = 2;
        }

        @Override
        public void onError() {
            commandIndex = 0;
            Logger.logDebug("updata fail handler start");
            connectMode = 2;
            sendMessage(11, -1);


            sendMessage(107, DeviceActivity.this.getResources().getString(R.string.str_tip_ble_update_fail));
            bleUpdateFailCount++;
        }
    };


    private FileDownloadUtil.DownloadListener userDownloadListener = new FileDownloadUtil.DownloadListener() {
        @Override
        public void onSuccess(File file) {
            Logger.logDebug("user onDownload success");
        }

        @Override
        public void onProgress(int progress) {
            Logger.logDebug("onDownloading");
        }

        @Override
        public void onError(int error) {
            Logger.logDebug("user onDownloadFailed");
        }
    };

    /**
     * Returns 0 for a null MAC or when no advertised device matches; otherwise the first match's
     * value.
     */
    private int getCanShare2(String string) {
        if (string == null) {
            Logger.logDebug("canShare mac is null");
            return 0;
        }
        for (int i = 0; i < this.advDevices.size(); i++) {
            if (((AdvDevice) this.advDevices.get(i)).mac.equals(string)) {
                return ((AdvDevice) this.advDevices.get(i)).canShare;
            }
        }
        return 0;
    }

    /**
     * Only the first matching device is updated, together with the primary battery's canShare. A
     * null or unknown MAC changes nothing.
     */
    private void setCanShareForMac(int i, String string) {
        if (string == null) {
            Logger.logDebug("canShare mac is null");
            return;
        }
        for (int i2 = 0; i2 < this.advDevices.size(); i2++) {
            if (((AdvDevice) this.advDevices.get(i2)).mac.equals(string)) {
                ((AdvDevice) this.advDevices.get(i2)).canShare = i;
                this.bleManager.getPrimaryBattery().setCanShare(i);
                Logger.logDebug("canShare:" + ((AdvDevice) this.advDevices.get(i2)).canShare + i2);
                return;
            }
        }
    }
    private boolean downloading = false;
    private DownloadThread.DownloadListener fileDownloadCallback = new DownloadThread.DownloadListener() {

        @Override
        public void onSuccess(String path) {
            Logger.logDebug("DownLoadUpdateFileThread onSuccess :" + path);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            });
            sendMessage(12, getResources().getString(R.string.str_tip_download_success));
            // The downloaded path is kept in the static deviceName, which the posted runnables
            // read.
            deviceName = path;
            // commandMode 2 starts a battery upgrade with the limitS interval; any other mode
            // starts a BLE upgrade. Neither starts while a command index is set.
            if (commandMode == 2) {
                if (commandIndex == 0) {
                    bleCommander.setWriteInterval(ConfigConstants.limitS);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startBatUpgrade(deviceName);
                        }
                    });
                }
            } else if (commandIndex == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startBleUpgrade(deviceName);
                    }
                });
            }
        }

        @Override
        public void onFailure() {
            Logger.logDebug("DownLoadUpdateFileThread onFail :");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            });
            // Both states go to 3, so neither automatic version check starts again after a failed
            // download.
            bleUpdateState = 3;
            batUpdateState = 3;
            sendMessage(12, getResources().getString(R.string.str_tip_download_fail));
            commandIndex = 0;
        }

        @Override
        public void onProgress(int progress) {
            Logger.logDebug("DownLoadUpdateFileThread progress :" + progress);
        }
    };
    private int scanRound = 0;
    private int connectRound = 0;
    private AdvDevice selectedDevice = null;

    private List<AdvDevice> advDevices = new ArrayList<>();
    private List<AdvDevice> newDevices = new ArrayList<>();
    private int pairState = 0;
    private DeviceAdapter deviceModel = null;
    private int pairRetry = 0;
    private String pendingMac;

    AlertDialog gpsDialog = null;

    private FileDownloadUtil.DownloadListener keyDownloadListener = new FileDownloadUtil.DownloadListener() {
        @Override
        public void onSuccess(File file) {
            Logger.logDebug("下载成功");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(getResources().getString(R.string.str_tips_authorized_success));
                }
            });
            Gson gsonX = new Gson();
            String fileNameX = file.getName();
            try {
                FileInputStream inputStreamX = new FileInputStream(file);

                byte[] buffer = new byte[1024];
                int laynX = 0;
                StringBuilder sbX = new StringBuilder("");

                // The whole file is read into memory before the size check.
                while ((laynX = inputStreamX.read(buffer)) > 0) {
                    sbX.append(new String(buffer, 0, laynX));
                }
                // The size is counted in characters. Content over 8192 chars removes the copy in
                // the files dir under the same name, not the downloaded file.
                if (sbX.toString().length() > 8192) {
                    File key = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + fileNameX);
                    key.delete();
                    // Message 83 is sent on every path, so the caller always hears back once.
                    sendMessage(83, "");
                    return;
                }
                // only checks that the content parses as JSON
                gsonX.fromJson(sbX.toString(), Object.class);
                Logger.logDebug("解析成功");
                // Content that parses is copied into the app files dir under its downloaded name.
                StorageUtil.copyFile(file.getAbsolutePath(), mContext.getFilesDir().getAbsolutePath() + File.separator + fileNameX);

            } catch (JsonSyntaxException e) {
                Logger.logDebug("本地文件异常！");
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                file.delete();
            }
            sendMessage(83, "");
        }

        @Override
        public void onProgress(int progress) {
            Logger.logDebug("key file downloading:" + progress);
        }

        @Override
        public void onError(int error) {
            Logger.logDebug("KEY file download failed!!!!");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(mContext.getResources().getString(R.string.str_tip_download_fail));
                        }
                    });
                }
            });
            sendMessage(83, "");
        }
    };

    private int cmdToggle = 1;
    private int flagA = 0;
    private int flagB = 0;
    private int flagC = 0;
    private int errorCount = 0;
    private int deviceCount = 0;
    private int flagF = 0;
    private int flagG = 0;

}
