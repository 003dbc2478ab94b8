package com.pelmenia.lt.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bean.PasswordBean;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.ui.admin.AdminFragment;
import com.pelmenia.lt.ui.admin.AuthorityFragment;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.ui.admin.DeviceCheckFragment;
import com.pelmenia.lt.ui.admin.HomeFragment;
import com.pelmenia.lt.ui.admin.SettingsFragment;
import com.pelmenia.lt.ui.file.StorageUtil;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class DeviceActivity extends BaseActivity implements AdminFragment.OnCommandListener, AuthorityFragment.OnFragmentInteractionListener, ControlFragment.ScanCallback, DeviceCheckFragment.CommandListener, HomeFragment.OnHomeInteractionListener, SettingsFragment.OnFragmentInteractionListener {
    private final static int REQUEST_ENABLE_BT = 2;
    private static String appDataDir;
    private static Timer timer;


    private BluetoothAdapter bluetoothAdapter;
    private LinearLayout contentLayout;
    private TextView hintText;
    private Context mContext;
    private AlertDialog dialogConnecting;
    private AlertDialog connectDialog;
    private AlertDialog alertDialog;
    private AlertDialog progressDialog;
    private TextView btnDeviceTab, btnCheckTab, btnControlTab, btnSetTab, batteryText, pressureText, deviceNameView;
    private TextView stateText;
    private int flagG = 0;
    private boolean locationPrompted = true;
    // 设备类
    private BleDevice bleDevice = null;
    private BleDevice lastConnectedDevice = null;
    // Handler用于在主线程中处理定时任务
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final Runnable timeoutTask = new DeviceActivity.DeviceTask();
    BatteryPair bleManager;
    private static boolean connected;//退出全局判断
    /*
     * 1 while the check tab is selected, 0 for the other tabs
     * */
    private int checksum = 0;
    private static AlertDialog activeDialog;

    /*
     * 退出系统方法
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            connected = false;
        }
    };
    private List<AdvDevice> advDevices = new ArrayList<>();
    private AuthorityControl authorityControl;
    private int deviceCount = 0;
    private BleOtaManager bleCommander;
    private List<PasswordBean> passwordList;

    /**
     * Returns the password of the first entry whose ID matches, or the fallback when the ID is
     * null or no entry matches.
     */
    private String findPassword(Context context, String id) {

        if (id == null) return "1111";
        for (int i = 0; i < passwordList.size(); i++) {
            PasswordBean bean = passwordList.get(i);
            if (bean.getID().equals(id)) return bean.getPassword();
        }
        return "1111";
    }

    /**
     * Only a 4-character numeric password is stored; anything else is ignored without error and
     * the file is left untouched.
     */
    private void savePassword(Context context, String id, String password) {
        if (id == null || password == null || password.length() != 4 || !SdkUtils.isNumeric(password))
            return;
        if (passwordList == null) {
            passwordList = new ArrayList();
        }
        boolean isNew = true;
        // The loop does not stop at the first match, so every entry with this ID is updated the
        // same way.
        for (int i = 0; i < passwordList.size(); i++) {
            PasswordBean bean = passwordList.get(i);
            if (bean.getID().equals(id)) {
                // Saving a password restarts that entry's time and resets its counter to 0.
                bean.setLastTime(System.currentTimeMillis());
                bean.setNum(0);
                bean.setPassword(password);
                isNew = false;
            }
        }
        if (isNew) {
            PasswordBean bean = new PasswordBean(id, System.currentTimeMillis(), 0);
            bean.setPassword(password);
            passwordList.add(bean);
        }
        savePasswordFile();
    }

    /**
     * Rewrites the whole file from the in-memory list each time (append is false), so the list is
     * the only source of the saved contents.
     */
    private void savePasswordFile() {
        FileOutputStream fos = null;
        Gson gson = new Gson();
        String jsonStr = gson.toJson(passwordList);
        File file = new File(appDataDir + File.separator + "pds.json");
        try {
            fos = new FileOutputStream(file, false);
            fos.write(jsonStr.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the saved entries from pds.json as GB2312. A missing file gives an empty list rather
     * than null.
     */
    public static List<PasswordBean> loadPasswordFile() {
        File file = new File(appDataDir + File.separator + "pds.json");
        if (!file.exists()) return new ArrayList<>();
        Gson gson = new Gson();
        FileInputStream fis;
        List<PasswordBean> logBeanList;
        try {
            fis = new FileInputStream(file);
            // The charset must match how the file is read back by every caller, or non-ASCII IDs
            // will not match in findPassword.
            InputStreamReader isr = new InputStreamReader(fis, "GB2312");
            JsonReader reader = gson.newJsonReader(isr);
            logBeanList = (List<PasswordBean>) gson.fromJson(reader, new TypeToken<List<PasswordBean>>() {
            }.getType());
            return logBeanList;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            Logger.logDebug("本地文件异常！");
            file.delete();
        }
        return new ArrayList<>();
    }


    /**
     * Resets all six tabs to black before highlighting one. hintText records the selected tab so a
     * repeated click on it does nothing.
     */
    private void selectTab(TextView textView) {
        btnDeviceTab.setTextColor(Color.BLACK);
        btnCheckTab.setTextColor(Color.BLACK);
        batteryText.setTextColor(Color.BLACK);
        btnControlTab.setTextColor(Color.BLACK);
        btnSetTab.setTextColor(Color.BLACK);
        pressureText.setTextColor(Color.BLACK);
        textView.setTextColor(Color.BLUE);
        hintText = textView;
    }

    private void initViews() {
        btnDeviceTab = (TextView) findViewById(R.id.bt_device_fragment);
        btnDeviceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hintText == btnDeviceTab)return;
                checksum = 0;
                if (bleCommander != null)
                    bleCommander.setLogEnabled(true);
                selectTab(btnDeviceTab);
                getFragmentManager().beginTransaction().replace(R.id.fm_show, HomeFragment.newInstance("111", "2222")).commit();

            }
        });

        btnCheckTab = (TextView) findViewById(R.id.bt_check_fragment);
        // A null authority hides the tab; it is shown only when the permission value is exactly 1.
        if (authorityControl == null || authorityControl.getLookVol() != 1)
            btnCheckTab.setVisibility(View.GONE);
        else
            btnCheckTab.setVisibility(View.VISIBLE);
        btnCheckTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hintText == btnCheckTab)return;
                // Only the check tab sets checksum to 1 and leaves logging as it was; every other
                // tab sets 0 and re-enables logging.
                checksum = 1;
                selectTab(btnCheckTab);
                getFragmentManager().beginTransaction().replace(R.id.fm_show, DeviceCheckFragment.newInstance("111", "2222")).commit();

            }
        });

        batteryText = (TextView) findViewById(R.id.bt_manage_fragment);
        if (authorityControl == null || authorityControl.getAccountManagement() != 1)
            batteryText.setVisibility(View.GONE);
        else
            batteryText.setVisibility(View.VISIBLE);
        batteryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hintText == batteryText)return;
                checksum = 0;
                if (bleCommander != null)
                    bleCommander.setLogEnabled(true);
                selectTab(batteryText);
                getFragmentManager().beginTransaction().replace(R.id.fm_show, AuthorityFragment.newInstance("111", "2222")).commit();

            }
        });

        btnControlTab = (TextView) findViewById(R.id.bt_control_fragment);
        btnControlTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (hintText == btnControlTab)return;
                checksum = 0;
                if (bleCommander != null)
                    bleCommander.setLogEnabled(true);
                selectTab(btnControlTab);

                getFragmentManager().beginTransaction().replace(R.id.fm_show, ControlFragment.newInstance("111", "2222")).commit();

            }
        });

        pressureText = (TextView) findViewById(R.id.tv_gen_code);
        // Shown when at least one of these six permissions is 1; hidden when all are not 1 or the
        // authority is null.
        if (authorityControl == null || (authorityControl.getGenRechargeCode1() != 1 &&
                authorityControl.getClearEeprom() != 1 && authorityControl.getGenUnlockCode() != 1 && authorityControl.getSetDistrictCode() != 1
                && authorityControl.getSetChangbao() != 1 && authorityControl.getGenChangeModeCode1() != 1))
            pressureText.setVisibility(View.GONE);
        else
            pressureText.setVisibility(View.VISIBLE);
        pressureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hintText == pressureText)return;
                checksum = 0;
                if (bleCommander != null)
                    bleCommander.setLogEnabled(true);
                selectTab(pressureText);
                getFragmentManager().beginTransaction().replace(R.id.fm_show, AdminFragment.newInstance("111", "2222")).commit();
            }
        });

        btnSetTab = (TextView) findViewById(R.id.bt_set_fragment);
        btnSetTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hintText == btnSetTab)return;
                checksum = 0;
                if (bleCommander != null) bleCommander.setLogEnabled(true);
                selectTab(btnSetTab);
                getFragmentManager().beginTransaction().replace(R.id.fm_show, SettingsFragment.newInstance("111", "2222")).commit();
            }
        });

        deviceNameView = (TextView) findViewById(R.id.tv_add);
        contentLayout = (LinearLayout) findViewById(R.id.ll_add);
        stateText = (TextView) findViewById(R.id.tv_connect_state);

        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bleDevice is cleared before the connection check, so checkEnvironment will not
                // treat the old device as current. State 3 is reported only if it was still
                // connected.
                if (bleDevice != null) {
                    lastConnectedDevice = bleDevice;
                    bleDevice = null;
                    if (BleManager.getInstance().isConnected(lastConnectedDevice)) {
                        BleManager.getInstance().c(lastConnectedDevice);
                        updateConnectionState(3);
                    }

                }
                // Runs whether or not a device was set.
                checkPermissions();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Any result for this request, granted or not, opens the device selection dialog.
            case REQUEST_ENABLE_BT:
                showDeviceSelectDialog();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // flagG is reset on every pause, so the call only runs for the first pause after it is set
        // to 1.
        if (flagG == 1) BleManager.getInstance().N();
        flagG = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Showing dialogs are dismissed here so none stays attached to a destroyed window.
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        if(dialogConnecting != null && dialogConnecting.isShowing()){
            dialogConnecting.dismiss();
        }
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // The timer is static, so it is cancelled and nulled here to keep it from outliving this
        // instance.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if(activeDialog != null && activeDialog.isShowing()){
            activeDialog.dismiss();
        }
        // Removes the pending timeout so it cannot run against a destroyed activity.
        mainHandler.removeCallbacks(timeoutTask);
        // Throws if the receiver is not registered, so registration must always happen before
        // this.
        unregisterReceiver(btStateReceiver);
    }

    // Checks system version, Bluetooth and location state, and restores the first advertised device if none is set
    private void checkEnvironment() {
        // The dialog does not return here; the remaining checks still run until the user confirms.
        if (Build.VERSION.SDK_INT < 19) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.str_tip_system_too_low);
            builder.setCancelable(false);
            builder.setNeutralButton(
                    R.string.str_submit,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }


        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // This runs on every resume, so the check keeps a second prompt from stacking on one
            // still showing.
            if (connectDialog != null && connectDialog.isShowing())
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.str_tip_open_ble);
            builder.setCancelable(false);
            builder.setNeutralButton(
                    R.string.str_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.setNegativeButton(
                    R.string.str_submit,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BleManager.getInstance().P();

                        }
                    });
            connectDialog = builder.create();
            connectDialog.show();
        } else {
            if ((!isLocationEnabled())) {
                // The prompt is skipped once when locationPrompted is false, then re-armed for
                // later resumes.
                if (locationPrompted)
                    showGpsDialog(getResources().getString(R.string.str_tip_open_gps1));
            }
            locationPrompted = true;
            if (bleDevice != null && BleManager.getInstance().isConnected(bleDevice)) {
                updateConnectionState(2);
            } else if (bleDevice == null && advDevices.size() != 0
                    && (dialogConnecting == null || !dialogConnecting.isShowing())) {
                deviceNameView.setText(advDevices.get(0).deviceName);
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(advDevices.get(0).mac);
                bleDevice = new BleDevice(device);
                bleCommander = BleOtaManager.getInstance(bleDevice);
                bleCommander.setCallback(bleCallback);
                bleManager.initPrimary(bleDevice.am());
                Battery battery = new Gson().fromJson(advDevices.get(0).hardwareId, Battery.class);
                // If the stored hardware JSON gives no Battery, the secondary side is initialised
                // from the device instead.
                if (battery != null) {
                    battery.setUpdateInfo(getUpdateRecord(bleDevice.am()));
                    battery.setSubUpdateInfo(getSubUpdateList(bleDevice.am()));
                    battery.setCanShare(advDevices.get(0).canShare);
                    battery.setBleMac(advDevices.get(0).mac);
                    bleManager.setSecondaryBattery(battery);
                } else
                    bleManager.initSecondary(bleDevice.am());
                Logger.logDebug("canShare" + String.valueOf(advDevices.get(0).canShare));
                Logger.logDebug("battery check ble");
                updateConnectionState(0);
            }
            importFromClipboard();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkEnvironment();
        // Old logs are cleaned off the main thread so resuming is not held up by file work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StorageUtil.cleanOldLogs(mContext);
            }
        }).start();
        bleManager.setStrID(getAppDeviceId());
        // Scanning restarts only if the connecting dialog survived the pause.
        if (dialogConnecting != null && dialogConnecting.isShowing()) {
            startScan();
            startScan2();
        }
    }

    /**
     * Back never reaches super, so the default back action does not close the activity; exit()
     * decides instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
	 * 退出系统
	 */
    private void exit() {
        // Two presses within 2000 ms are needed to leave. The first sets the flag and shows a
        // toast; the delayed message clears the flag again.
        if (!connected) {
            connected = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_tips_exit_program), Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
        }
    }
}
