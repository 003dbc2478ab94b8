package com.pelmenia.lt.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.clj.fastble.data.BleDevice;
import com.pelmenia.lt.R;
import com.pelmenia.lt.adapter.DeviceAdapter;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.download.DownloadThread;
import com.pelmenia.lt.ui.admin.AdminFragment;
import com.pelmenia.lt.ui.admin.AuthorityFragment;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.ui.admin.DeviceCheckFragment;
import com.pelmenia.lt.ui.admin.HomeFragment;
import com.pelmenia.lt.ui.admin.SettingsFragment;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.util.SettingsStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceActivity extends BaseActivity implements HomeFragment.OnHomeInteractionListener, ControlFragment.ScanCallback, SettingsFragment.OnFragmentInteractionListener, AuthorityFragment.OnFragmentInteractionListener, AdminFragment.OnCommandListener, DeviceCheckFragment.CommandListener {

    private static final int UPDATE_STATE_CONFIRM = 1;
    private static final int UPDATE_STATE_PROMPT = 2;

    private static final int DEVICE_MODE_BLE = 1;
    private static final int DEVICE_MODE_BAT = 2;

    private static final int BIN_MODE_BETA = 1;

    private String filesDir;
    private String bleVersionTag;
    BatteryPair bleManager;
    private static Handler countdownHandler;
    private static Timer timer;
    byte[] dataBuffer;
    private ProgressBar progressBar;
    private TextView progressText;
    private AlertDialog progressDialog;
    private DeviceAdapter addedDeviceAdapter;
    private BleOtaManager bleCommander;
    private BluetoothAdapter bluetoothAdapter;

    private int bleUpdateState = 0; // 0 - not checked, 1 - checked latest, 2 - not latest
    private int batUpdateState = 0; // 0 - not checked, 1 - checked latest, 2 - not latest
    private int commandMode = 0; // 1 - ble mode, 2 - battery mode

    private int binFileMode = 0;   // 0 - representing production bin file; 1 - representing beta bin file
    private Integer commandIndex = 0; // 0 - idle, 1 - checking firmware, 2 - upgrading
    private static AlertDialog activeDialog;
    private Handler scanRefreshHandler = null;
    private Handler addedRefreshHandler = null;
    private boolean downloading = false;
    private DownloadThread downloader = null;
    private byte[] versionBuffer = new byte[64];
    private List<AdvDevice> advDevices = new ArrayList<>();
    private List<AdvDevice> newDevices = new ArrayList<>();
    private DeviceAdapter deviceModel = null;
    private int counter = 0;

    private void importFromClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) return;
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) return;
        if (item.getText() == null) return;
        String content = item.getText().toString();
        if (content.length() <= 33) return;

        // full encrypted import
        if (content.startsWith("RDG:") && content.endsWith("RDG11")) {
            String encryptedPayload = content.substring(4);
            String encryptedPassword = encryptedPayload.substring(0, 16);
            String currentEnterpriseKey = SdkUtils.getShareKey(this);
            byte[] keyBytes = BleOtaManager.decryptDes(ByteUtils.hexToBytes(currentEnterpriseKey), ByteUtils.hexToBytes(encryptedPassword));
            String decryptedPayload = ByteUtils.toHexString(keyBytes, "");
            if (decryptedPayload.length() != 12) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getResources().getString(R.string.str_tips_data_len_error));
                    }
                });
                sendMessage(100, getResources().getString(R.string.str_tips_check_password_failed));
                return;
            }
            String importedPassword = decryptedPayload.substring(8);
            String importedDeviceId = decryptedPayload.substring(0, 8);
            String macAndName = encryptedPayload.substring(16);
            String mac = macAndName.substring(0, 17);
            String deviceName = macAndName.substring(17);
            deviceName = deviceName.substring(0, deviceName.length() - 5);
            boolean exists = false;
            for (int index = 0; index < advDevices.size(); ++index) {
                if (advDevices.get(index).mac.equals(mac)) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("text", ""));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getResources().getString(R.string.str_tip_added_device));
                    }
                });
                return;
            }
            savePassword(this, importedDeviceId, importedPassword);
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
            AdvDevice advDevice;
            if (advDevices.size() == 0) {
                advDevice = new AdvDevice(bluetoothDevice, 0, new byte[16], deviceName, mac, (byte) 3);
            } else {
                advDevice = new AdvDevice(bluetoothDevice, 0, new byte[16], deviceName, mac, (byte) 0);
            }
            advDevices.add(advDevice);
            SettingsStore.saveDevices(advDevices, this);
            clipboardManager.setPrimaryClip(ClipData.newPlainText("text", ""));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(getResources().getString(R.string.str_tip_add_success));
                }
            });
            return;
        } else if (content.startsWith("RDG:") && content.endsWith("RDG")) {
            String payload = content.substring(4);
            if (payload.startsWith("MAC:")) {
                String macAndName = payload.substring(4);
                String mac = macAndName.substring(0, 17);
                String deviceName = macAndName.substring(17);
                if (deviceName.startsWith("NAME:")) {
                    deviceName = deviceName.substring(5);
                    deviceName = deviceName.substring(0, deviceName.length() - 3);
                } else {
                    return;
                }
                boolean exists = false;
                for (int index = 0; index < advDevices.size(); ++index) {
                    if (advDevices.get(index).mac.equals(mac)) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("text", ""));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getResources().getString(R.string.str_tip_added_device));
                        }
                    });
                    return;
                }
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
                AdvDevice advDevice;
                if (advDevices.size() == 0) {
                    advDevice = new AdvDevice(bluetoothDevice, 0, new byte[16], deviceName, mac, (byte) 3);
                } else {
                    advDevice = new AdvDevice(bluetoothDevice, 0, new byte[16], deviceName, mac, (byte) 0);
                }
                advDevices.add(advDevice);
                SettingsStore.saveDevices(advDevices, this);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("text", ""));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getResources().getString(R.string.str_tip_add_success));
                    }
                });
            }
        }
    }

    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 0x12);
    }

    public boolean isLocationEnabled() {
        boolean mightLocation = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF) {
                    mightLocation = true;
                }
            } catch (Settings.SettingNotFoundException exc) {
                exc.printStackTrace();
            }
            return mightLocation;
        } else {
            String MODE = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(MODE);
        }
    }

    private void showCountdownDialog(String messageString, int delaySeconds, Context context) {

        if (timer != null) return;
        if (activeDialog != null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.str_tip_update);
        final TextView vTip = new TextView(context);
        builder.setView(vTip);
        vTip.setText(messageString + "\r\n" + context.getResources().getString(R.string.str_tip_automatically_update) + delaySeconds + context.getResources().getString(R.string.str_tip_timing));
        builder.setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendMessage(58, 1);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                activeDialog = null;
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                downloading = false;
                sendMessage(58, 0);
                activeDialog = null;
            }
        });
        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(false);
        activeDialog.setCancelable(false);
        activeDialog.show();
        // execute a timer with a refresh rate of 1s
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            int mSeconds = delaySeconds;

            @Override
            public void run() {
                if (mSeconds > 0) {
                    --mSeconds;
                } else if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                Message message = new Message();
                message.what = mSeconds;
                countdownHandler.sendMessage(message);
            }
        };
        // first tick after 1s, then every 1s
        timer.schedule(task, 1000L, 1000L);
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what > 0) {
                    vTip.setText(messageString + "\r\n" + context.getResources().getString(R.string.str_tip_automatically_update) + msg.what + context.getResources().getString(R.string.str_tip_timing));
                } else if (msg.what == 0) {
                    if (activeDialog != null) {
                        if (activeDialog.isShowing()) {
                            activeDialog.dismiss();
                            activeDialog = null;
                        }
                    }
                    sendMessage(58, 1);
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                } else {
                    if (activeDialog != null) {
                        if (activeDialog.isShowing()) {
                            activeDialog.dismiss();
                        }
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    private void showProgressDialog(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog. Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog_layout, null);
        builder.setView(view);
        TextView vTitle = (TextView) view.findViewById(R.id.tv_progress_dialog_tips);
        vTitle.setText(message);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_dialog_bar);
        progressText = (TextView) view.findViewById(R.id.tv_progress);
        progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public boolean hasBluetoothAdapter(Context context) {
        return getBluetoothAdapter(context) != null;
    }

    public BluetoothAdapter getBluetoothAdapter(Context context) {
        synchronized (this) {
            if (bluetoothAdapter == null) {
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return bluetoothAdapter;
    }

    public void updateDeviceRssi(BleDevice bleDevice) {
        if (deviceModel != null) {
            for (int i = 0; i < newDevices.size(); i++) {
                if (newDevices.get(i).mac.equals(bleDevice.am()))
                    newDevices.get(i).rssi = bleDevice.getRssi();
            }
            if (scanRefreshHandler == null) {
                scanRefreshHandler = new Handler();
                scanRefreshHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanRefreshHandler = null;
                        deviceModel.notifyDataSetChanged();
                    }
                }, 300);
            }
        }
        if (addedDeviceAdapter != null) {
            for (int i = 0; i < advDevices.size(); i++) {
                if (advDevices.get(i).mac.equals(bleDevice.am()))
                    advDevices.get(i).rssi = bleDevice.getRssi();
            }
            if (addedRefreshHandler == null) {
                addedRefreshHandler = new Handler();
                addedRefreshHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addedRefreshHandler = null;
                        addedDeviceAdapter.notifyDataSetChanged();
                    }
                }, 300);
            }
        }
    }

    private void checkBleVersion() {
        bleVersionTag = readVersionField(bleManager.getPrimaryBattery().getBleVersion().substring(0, 9));
        if (bleVersionTag != null && bleVersionTag.length() > 0) {
            int newBleVersionId = Integer.parseInt(bleVersionTag.substring(9, 11), 10);
            String versionFlag = bleManager.getPrimaryBattery().getBleVersion().substring(9, 11);
            if (versionFlag.equals("EN_")) {
                bleUpdateState = UPDATE_STATE_CONFIRM;
                return;
            }
            int oldBleVersionId = Integer.parseInt(versionFlag, 10);
            if (SettingsStore.isUpdateEnabled(this)) {
                if (oldBleVersionId < newBleVersionId) {
                    bleUpdateState = UPDATE_STATE_PROMPT;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                        }
                    });
                    sendMessage(38, getResources().getString(R.string.str_tip_ble_update));
                } else {
                    bleUpdateState = UPDATE_STATE_CONFIRM;
                }
            } else {
                bleUpdateState = UPDATE_STATE_CONFIRM;
            }
        }
    }

    private void checkBatVersion() {
        if (bleManager.getPrimaryBattery().getBatVersion() == null) return;
        String modelCode;
        if (bleManager.getPrimaryBattery().getBatVersion().length() < 22) {
            modelCode = "C8";
        } else {
            modelCode = bleManager.getPrimaryBattery().getBatVersion().substring(21);
        }
        String searchingPrefix = null;
        if (downloading) {
            if (bleManager.getPrimaryBattery().getBatVersion().substring(9, 10).equals("T")) {
                searchingPrefix = bleManager.getPrimaryBattery().getBatVersion().substring(0, 9) + "V";
                searchingPrefix += bleManager.getPrimaryBattery().getBatVersion().substring(10, 11);
            } else {
                searchingPrefix = bleManager.getPrimaryBattery().getBatVersion().substring(0, 11);
            }
        } else {
            searchingPrefix = bleManager.getPrimaryBattery().getBatVersion().substring(0, 11);
        }
        String batVersionTag = readVersionField(searchingPrefix + modelCode);
        String batParaVersionTag = readVersionField(searchingPrefix + modelCode + "_PN");
        if (SettingsStore.isUpdateEnabled(this)) {
            if (batVersionTag != null) {
                int checkResult = SdkUtils.compareFirmwareVersion(batVersionTag.getBytes(), bleManager.getPrimaryBattery().getBatVersion().getBytes(), true);
                if (checkResult == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                        }
                    });
                    batUpdateState = UPDATE_STATE_PROMPT;
                    sendMessage(37, getResources().getString(R.string.str_tip_bat_update));
                } else {
                    if (batParaVersionTag != null) {
                        if (bleManager.getPrimaryBattery().getParaNo() == null) {
                            batUpdateState = UPDATE_STATE_PROMPT;
                            sendMessage(37, getResources().getString(R.string.str_tip_bat_update_para));
                            return;
                        }
                        String newParaNo = batParaVersionTag.substring(6, 9);
                        String oldParaNo = bleManager.getPrimaryBattery().getParaNo().substring(6, 9);
                        if (Integer.parseInt(newParaNo) > Integer.parseInt(oldParaNo)) {
                            batUpdateState = UPDATE_STATE_PROMPT;
                            sendMessage(37, getResources().getString(R.string.str_tip_bat_update_para));
                            return;
                        }
                    }
                    if (downloading) {
                        sendMessage(107, getResources().getString(R.string.str_tip_not_update));
                    }
                    batUpdateState = UPDATE_STATE_CONFIRM;
                }
            }
        }
    }

    private void startBetaBatDownload() {
        commandMode = DEVICE_MODE_BAT;
        String modelCode;
        if (bleManager.getPrimaryBattery().getBatVersion().length() < 22) {
            modelCode = "C8";
        } else {
            modelCode = bleManager.getPrimaryBattery().getBatVersion().substring(21);
        }
        String searchingPrefix = null;
        if (downloading) {
            if (bleManager.getPrimaryBattery().getBatVersion().substring(9, 10).equals("T")) {
                searchingPrefix = bleManager.getPrimaryBattery().getBatVersion().substring(0, 9) + "V";
                searchingPrefix += bleManager.getPrimaryBattery().getBatVersion().substring(10, 11);
            } else {
                searchingPrefix = bleManager.getPrimaryBattery().getBatVersion().substring(0, 11);
            }
        } else {
            searchingPrefix = bleManager.getPrimaryBattery().getBatVersion().substring(0, 11);
        }
        String url = "http://www.firmware-host.example/download/" + searchingPrefix + modelCode + "/update_rdg_battery_beta.bin";
        downloader = new DownloadThread(url, filesDir, "update_rdg_battery_beta.bin", fileDownloadCallback);
        downloader.start();
    }

    private void startFirmwareDownload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(getResources().getString(R.string.str_downloading));
            }
        });
        if (commandMode == DEVICE_MODE_BAT) {
            if (bleManager.getPrimaryBattery().getBatVersion() == null) return;
            String modelCode;
            if (bleManager.getPrimaryBattery().getBatVersion().length() < 22) {
                modelCode = "C8";
            } else {
                modelCode = bleManager.getPrimaryBattery().getBatVersion().substring(21);
            }
            String searchingPrefix = null;
            if (downloading) {
                if (bleManager.getPrimaryBattery().getBatVersion().substring(9, 10).equals("T")) {
                    searchingPrefix = bleManager.getPrimaryBattery().getBatVersion().substring(0, 9) + "V";
                    searchingPrefix += bleManager.getPrimaryBattery().getBatVersion().substring(10, 11);
                } else {
                    searchingPrefix = bleManager.getPrimaryBattery().getBatVersion().substring(0, 11);
                }
            } else {
                searchingPrefix = bleManager.getPrimaryBattery().getBatVersion().substring(0, 11);
            }
            String url = "http://www.firmware-host.example/download/" + searchingPrefix + modelCode + "/update_rdg_battery.bin";
            downloader = new DownloadThread(url, filesDir, "update_rdg_battery.bin", fileDownloadCallback);
            downloader.start();
        } else if (commandMode == DEVICE_MODE_BLE) {
            if (bleManager.getPrimaryBattery().getBleVersion() == null) return;
            String url = "http://www.firmware-host.example/download/" + bleManager.getPrimaryBattery().getBleVersion().substring(0, 9) + "/bt_module.bin";
            commandMode = DEVICE_MODE_BLE;
            downloader = new DownloadThread(url, filesDir, "bt_module.bin", fileDownloadCallback);
            downloader.start();
        }
    }

    private synchronized void startBleUpgrade(String filePath) {
        synchronized (commandIndex) {
            if (commandIndex != 0) {
                return;
            }
            commandIndex = 1;
            byte[] firmwareBytes = readFirmware(filePath);
            if (firmwareBytes == null) {
                sendMessage(12, getResources().getString(R.string.str_tip_open_file_exception));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("firmware null");
                    }
                });
                commandIndex = 0;
                return;
            }
            if (!extractBleHeader(firmwareBytes)) {
                sendMessage(12, getResources().getString(R.string.str_tip_file_exception));
                commandIndex = 0;
                return;
            }
            Logger.logDebug("updata handler close");
            commandIndex = 2;
            bleCommander.startBleOta(firmwareBytes);
            sendMessage(59, getResources().getString(R.string.str_ble_upgrading));
        }
    }

    private synchronized void startBatUpgrade(String filePath) {
        synchronized (commandIndex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            });
            if (commandIndex != 0) {
                return;
            }
            if (bleManager.getPrimaryBattery().getBatVersion() == null) return;
            commandIndex = 1;
            dataBuffer = readFileBytes(filePath);
            if (dataBuffer == null) {
                sendMessage(12, getResources().getString(R.string.str_tip_open_file_exception));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("firmware null");
                    }
                });
                commandIndex = 0;
                return;
            }

            if (parseBatHeader(dataBuffer)) {

            } else {
                if (!updateBatVersion(dataBuffer)) {
                    Logger.logDebug("firmware error");
                    sendMessage(12, getResources().getString(R.string.str_tip_file_exception));
                    commandIndex = 0;
                    return;
                }
            }

            if (binFileMode == BIN_MODE_BETA) { }
            else {
                if (bleManager.getPrimaryBattery().getBatVersion() == null) return;
                int resultCode = SdkUtils.compareFirmwareVersion(versionBuffer, bleManager.getPrimaryBattery().getBatVersion().getBytes(), false);
                if (resultCode == 0 || resultCode == 2 || resultCode == 1) {

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    if (resultCode == -4) {
                        sendMessage(12, getResources().getString(R.string.str_tip_latest_version));
                    } else {
                        sendMessage(12, getResources().getString(R.string.str_tip_version_exception));
                    }
                    commandIndex = 0;
                    return;
                }
                // old devices cannot be updated
                if ((bleManager.getPrimaryBattery().getBatVersion().length() < 22 || bleManager.getPrimaryBattery().getBatVersion().endsWith("C8"))
                        && (bleManager.getPrimaryBattery().getBatVersion().substring(10, 11).equals("2") || bleManager.getPrimaryBattery().getBatVersion().substring(10, 11).equals("1"))) {
                    sendMessage(70, getResources().getString(R.string.str_tip_old_devices));
                    return;

                }
            }
            Logger.logDebug("updata handler close");
            commandIndex = 2;
            if (bleManager.getPrimaryBattery().getBatVersion().endsWith("PQ")) {
                bleCommander.startPanOta(dataBuffer);
            } else {
                bleCommander.startOta(dataBuffer);
            }
            if (SdkUtils.compareFirmwareVersion(versionBuffer, bleManager.getPrimaryBattery().getBatVersion().getBytes(), true) == 1) {
                sendMessage(59, getResources().getString(R.string.str_bat_optimization));
            } else {
                sendMessage(59, getResources().getString(R.string.str_bat_upgrading));
            }
        }
    }

}
