package com.pelmenia.lt.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelmenia.lt.R;
import com.pelmenia.lt.adapter.DeviceAdapter;
import com.pelmenia.lt.bean.PasswordBean;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.ui.admin.AdminFragment;
import com.pelmenia.lt.ui.admin.AuthorityFragment;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.ui.admin.DeviceCheckFragment;
import com.pelmenia.lt.ui.admin.HomeFragment;
import com.pelmenia.lt.ui.admin.SettingsFragment;
import com.pelmenia.lt.ui.file.CurRatio;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DeviceActivity extends BaseActivity implements AdminFragment.OnCommandListener,
        AuthorityFragment.OnFragmentInteractionListener, ControlFragment.ScanCallback, DeviceCheckFragment.CommandListener,
        HomeFragment.OnHomeInteractionListener, SettingsFragment.OnFragmentInteractionListener {

    /**
     * Number of steps one confirmed on/off command runs.
     */
    private static int STEP_ON_OFF = 5;

    private DeviceAdapter addedDeviceAdapter;
    private TextView deviceNameView;

    private BleDevice bleDevice = null;

    private int bleUpdateState = 0;
    private int batUpdateState = 0;
    private int bleUpdateFailCount = 0;
    private int batUpdateFailCount = 0;
    private Integer commandIndex = 0;
    BatteryPair bleManager;
    private BleOtaManager bleCommander;
    byte[] dataBuffer;
    AlertDialog dialog;

    private String fileHash = null;
    private int onOffCmdCount = 0;
    private int lastProgress = 0;
    private List<AdvDevice> advDevices = new ArrayList<>();
    /**
     * 0 means no retry, 1 resends the BLE update, 2 restarts the battery upgrade. Set by the
     * upgrade error dialog.
     */
    private int pairRetry = 0;
    AlertDialog gpsDialog = null;

    /**
     * Static, so the name outlives this activity instance and is shared by all of them.
     */
    private static String deviceName;

    private int deviceCount = 0;

    private void showUpgradeErrorDialog(final String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.str_tip);

        // Reset first so a choice left by an earlier dialog cannot trigger a retry from this one.
        pairRetry = 0;

        builder.setMessage(msg);
        String button = getResources().getString(R.string.str_submit);
        // Retry is offered only when msg equals one of these resource strings exactly. The button
        // falls back to submit once the failure limits are reached.
        if (msg.equals(getResources().getString(R.string.str_tip_upgrade_error2))
                || msg.equals(getResources().getString(R.string.str_tip_upgrade_error1))
                || msg.equals(getResources().getString(R.string.str_tip_upgrade_error3))
                || msg.equals(getResources().getString(R.string.str_tip_ble_update_fail))) {
            button = getResources().getString(R.string.str_tip_retry);
            if (msg.equals(getResources().getString(R.string.str_tip_ble_update_fail))) {
                // A BLE update can be retried while fewer than three failures are recorded.
                if (bleUpdateFailCount < 3)
                    pairRetry = 1;
                else
                    button = getResources().getString(R.string.str_submit);

            } else {
                // A battery upgrade can be retried only after exactly one failure, and only while
                // commandIndex is 0.
                if (batUpdateFailCount > 0 && batUpdateFailCount < 2 && commandIndex == 0) {
                    pairRetry = 2;
                } else
                    button = getResources().getString(R.string.str_submit);
            }
        }

        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // pairRetry is read at click time: 1 resends the BLE update, 2 restarts the
                // battery upgrade for the stored device name.
                if (pairRetry == 1) {
                    bleCommander.resendInit();
                } else if (pairRetry == 2) {
                    if (deviceName != null)
                        startBatUpgrade(deviceName);
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showOtaWarningDialog(final String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_right)
                .setTitle(R.string.str_tip_warning)
                .setMessage(msg)
                .setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commandIndex is set to 2 before OTA starts so that progress callbacks
                        // see the new phase.
                        commandIndex = 2;
                        bleCommander.startOta(dataBuffer);
                        sendMessage(59, getResources().getString(R.string.str_bat_upgrading));
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining marks the battery update as handled and moves on to the BLE
                        // version check. This only happens if that check has not run yet and a
                        // version is known.
                        batUpdateState = 1;
                        commandIndex = 0;
                        if (bleUpdateState == 0 && bleManager.getPrimaryBattery().getBleVersion() != null)
                            checkBleVersion();
                    }
                })
                .show();
    }

    private void showOnOffCmdDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.str_tip_warning)
                .setMessage(getResources().getString(R.string.str_tip_waring_on_off_cmd))
                .setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming arms the on/off sequence with STEP_ON_OFF steps and restarts
                        // progress from zero.
                        onOffCmdCount = STEP_ON_OFF;
                        lastProgress = 0;
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private AlertDialog connectErrorDialog;
    private void showConnectErrorDialog() {

        // Only one connection error dialog is shown at a time; repeated errors are ignored while
        // it is open.
        if(connectErrorDialog != null && connectErrorDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_tip)
                .setMessage(R.string.str_tip_connect_error)
                .setPositiveButton(R.string.str_search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isConnected = bleDevice != null
                                && BleManager.getInstance().isConnected(bleDevice);
                        // Search drops the current device and resets the state before the
                        // permission check starts a new scan.
                        if (bleDevice == null || !isConnected) {
                            // 重新搜索设备
                            bleDevice = null;
                            updateConnectionState(0);
                            checkPermissions();
                        }else {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.str_tip_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isConnected = bleDevice != null
                                && BleManager.getInstance().isConnected(bleDevice);
                        if (bleDevice != null && isConnected) {
                            dialog.dismiss();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance().Q();
                                    // P() runs one second after Q(), then the connection state
                                    // goes back to 0.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleManager.getInstance().P();
                                            updateConnectionState(0);
                                        }
                                    }, 1000);
                                }
                            });
                        }
                    }
                });
        // Not cancelable, so the user has to choose search or retry.
        builder.setCancelable(false);
        connectErrorDialog = builder.create();
        connectErrorDialog.show();

    }

    private AlertDialog alertDialog;
    private void showRenameDialog(final AdvDevice device) {

        // Repeated requests are ignored while a rename dialog is already open.
        if (alertDialog != null && alertDialog.isShowing()) {
            Logger.logDebug("重命名已开");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_device_alias);

        final View view = LayoutInflater.from(this).inflate(R.layout.device_name, null);
        builder.setView(view);

        final EditText nameEdit = view.findViewById(R.id.device_name);

        Button tempConnect = view.findViewById(R.id.bt_temp_connect);
        tempConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // The temporary-connect button appears only for devices not yet in the saved list.
        if(advDevices.contains(device)){
            tempConnect.setVisibility(View.GONE);
        }
        else {
            tempConnect.setVisibility(View.VISIBLE);
        }

        Button btSave = view.findViewById(R.id.bt_save);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                for (int i = 0; i < advDevices.size(); i++) {
                    if (device.mac.equals(advDevices.get(i).mac)) {
                        // A blank name keeps the existing alias.
                        if(name != null && name.length() != 0)
                            advDevices.get(i).deviceName = name;

                        String deviceName = advDevices.get(i).deviceName;
                        if (addedDeviceAdapter != null)
                            addedDeviceAdapter.notifyDataSetChanged();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SettingsStore.saveDevices(advDevices, DeviceActivity.this);
                            }
                        });

                        alertDialog.dismiss();
                        return;
                    }
                }

                if(name != null && name.length() != 0)
                    device.deviceName = name;

                // New devices go in at index 1, so the device at index 0 keeps first place.
                if(advDevices.size() == 0)
                    advDevices.add(device);
                else
                    advDevices.add(1, device);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SettingsStore.saveDevices(advDevices, DeviceActivity.this);
                        deviceNameView.setText(device.deviceName);
                    }
                });

                if (addedDeviceAdapter != null)
                    addedDeviceAdapter.notifyDataSetChanged();
                alertDialog.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back shows the loading indicator. Returning false leaves the key unconsumed, and
                // the dialog stays open because it is not cancelable.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(getResources().getString(R.string.str_downloading));
                        }
                    });
                    return false;
                }


                return false;
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        // Showing a dialog on a destroyed activity would throw, so it is skipped then.
        if (!super.isDestroyed())
            alertDialog.show();
    }

    private void showGpsDialog(String msg) {

        // Only one GPS prompt is shown at a time.
        if (gpsDialog != null && gpsDialog.isShowing())
            return;

        gpsDialog = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(msg)
                .setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openLocationSettings();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(getResources().getString(R.string.str_tip_open_gps));
                            }
                        });
                        dialog.dismiss();
                    }
                })
                .create();
        gpsDialog.show();
    }

    public void showPasswordDialog(final Context context) {

        if (dialog != null && dialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_password, null);
        builder.setView(view);

        dialog = builder.create();

        // The title reads "change password" only when the battery requires a check and either
        // allows sharing or its saved password is "1111". Otherwise the user is asked to verify
        // the password.
        if(bleManager.getPrimaryBattery().getBatCheckPassword() == 1
                && (bleManager.getPrimaryBattery().getCanShare() == 1 || findPassword(DeviceActivity.this, bleManager.getPrimaryBattery().getSerialNumber()).equals("1111"))){
            dialog.setTitle(R.string.str_change_password);
        }
        else {
            dialog.setTitle(R.string.str_check_password);
        }

        final EditText passwordEdit = view.findViewById(R.id.et_password);
        Button btSubmit = view.findViewById(R.id.bt_dialog_submit);
        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PasswordBean bean = findPasswordBean(bleManager.getPrimaryBattery().getSerialNumber());
                // After more than three recorded attempts, input is locked for a period that grows
                // with the count: 4 gives 60 s, 5 gives 300 s, 6 gives 600 s and 7 or more gives
                // 1200 s. While locked, the dialog closes and shows the remaining time.
                if (bean != null && bean.getNum() > 3) {
                    long now = System.currentTimeMillis();
                    switch (bean.getNum()) {
                        case 4: {
                            if (now - bean.getLastTime() < 60000) {
                                String msg = context.getResources().getString(R.string.str_password_start);
                                long duration = 60l - (now - bean.getLastTime()) / 1000;
                                msg += duration + context.getResources().getString(R.string.str_password_s);
                                msg += context.getResources().getString(R.string.str_password_end);
                                showMessage(msg);
                                dialog.dismiss();
                                return;
                            }
                            break;
                        }
                        case 5: {
                            if (now - bean.getLastTime() < 300000) {
                                String msg = context.getResources().getString(R.string.str_password_start);
                                // Remaining seconds use truncated elapsed seconds, e.g. 130 s
                                // elapsed gives 170 s, shown as 2 minutes and 50 seconds. The
                                // minutes part is left out when under a minute remains.
                                long duration = 300l - (now - bean.getLastTime()) / 1000;
                                if(duration/60 > 0L)
                                    msg += (duration / 60l) + context.getResources().getString(R.string.str_password_m);

                                msg += (duration % 60l) + context.getResources().getString(R.string.str_password_s);
                                msg += context.getResources().getString(R.string.str_password_end);
                                showMessage(msg);
                                dialog.dismiss();
                                return;
                            }
                            break;
                        }
                        case 6: {
                            if (now - bean.getLastTime() < 600000) {
                                String msg = context.getResources().getString(R.string.str_password_start);
                                long duration = 600l - (now - bean.getLastTime()) / 1000;
                                if (duration / 60 > 0)
                                    msg += (duration / 60) + context.getResources().getString(R.string.str_password_m);

                                msg += (duration % 60) + context.getResources().getString(R.string.str_password_s);
                                msg += context.getResources().getString(R.string.str_password_end);
                                showMessage(msg);
                                dialog.dismiss();
                                return;
                            }
                            break;
                        }
                        default: {
                            if (now - bean.getLastTime() < 1200000) {
                                String msg = context.getResources().getString(R.string.str_password_start);
                                long duration = 1200l - (now - bean.getLastTime()) / 1000;
                                if (duration / 60 > 0)
                                    msg += (duration / 60) + context.getResources().getString(R.string.str_password_m);

                                msg += duration % 60 + context.getResources().getString(R.string.str_password_s);
                                msg += context.getResources().getString(R.string.str_password_end);
                                showMessage(msg);
                                dialog.dismiss();
                                return;
                            }
                            break;
                        }
                    }
                }

                // fileHash holds the typed password until the code-86 message is handled. Every
                // rejection or cancel resets it to null.
                fileHash = passwordEdit.getText().toString();
                // Only exactly four characters are accepted; any other length clears the input and
                // reports a length error.
                if (fileHash.length() == 4) {
                    // "1111" is refused as a new password when the battery reports a password
                    // check of 1.
                    if(fileHash.equals("1111")
                            && bleManager.getPrimaryBattery().getBatCheckPassword() == 1){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(getResources().getString(R.string.str_tips_password_not_1111));
                            }
                        });

                        fileHash = null;
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(getResources().getString(R.string.str_tip_loading));
                        }
                    });
                    dialog.dismiss();
                    sendMessage(86, "");
                }
                else {
                    fileHash = null;
                    sendMessage(100, getResources().getString(R.string.str_tips_password_length_error));
                }


            }
        });

        Button btCancel = view.findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileHash = null;
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    private List<CurRatio> loadCurRatio(Context context) {
        // Reads the saved ratio list from the app's files directory as GB2312-encoded JSON.
        // Returns null when the file is absent or cannot be read.
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "cur_ratio.json");
        if (!file.exists())
            return null;

        Gson gson = new Gson();
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "GB2312");
            return gson.fromJson(gson.newJsonReader(isr), new TypeToken<List<CurRatio>>(){}.getType());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }catch (JsonSyntaxException e){
            Logger.logDebug("本地文件异常！");
            file.delete();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as loadCurRatio for cur_ratio_error.json, except the file is kept on JsonSyntaxException.
     */
    private List<CurRatio> loadCurRatioError(Context context) {
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "cur_ratio_error.json");
        if (!file.exists())
            return null;

        Gson gson = new Gson();
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "GB2312");
            return gson.fromJson(gson.newJsonReader(isr), new TypeToken<List<CurRatio>>(){}.getType());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }catch (JsonSyntaxException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares a device packet with the primary battery's stored state. Returns 0 when there is
     * nothing to report, 1 when stored state is missing, 2 for a serial mismatch and 3 for a
     * district mismatch. Lock and date checks return 4 to 8. The packet must hold at least 16
     * bytes.
     */
    private int checkDeviceState(byte[] data) {
        if (bleManager.getPrimaryBattery().getSerialNumber() == null
                || bleManager.getPrimaryBattery().getDistrictCode() == null
                || bleManager.getPrimaryBattery().getLockData() == null)
            return 1;
        // 检查序列号是否一致
        byte[] serialNoArr = new byte[4];
        // The serial number is packet bytes 5 to 8, hex-encoded with no separator so it matches
        // the stored string form.
        System.arraycopy(data, 5, serialNoArr, 0, serialNoArr.length);
        String serialNumberCurrent = ByteUtils.toHexString(serialNoArr, "");
        if (!serialNumberCurrent.equals(bleManager.getPrimaryBattery().getSerialNumber()))
            return 2;

        // 检查区域码是否一致
        byte[] districtCodeArr = new byte[7];
        // The district code is packet bytes 9 to 15, encoded the same way as the serial number.
        System.arraycopy(data, 9, districtCodeArr, 0, districtCodeArr.length);
        String districtCode = ByteUtils.toHexString(districtCodeArr, "");
        if (!districtCode.equals(bleManager.getPrimaryBattery().getDistrictCode()))
            return 3;

        byte[] lockData = bleManager.getPrimaryBattery().getLockData();
        // The packet's last byte is checked against the first stored lock byte. With a stored lock
        // of 1, a last byte of 0 gives 0 and any other value gives 7. With a stored lock of 0,
        // only 0xFF ends the check here.
        if (data[data.length - 1] == 0 && lockData[0] == 1) {
            return 0;
        } else if (data[data.length - 1] != 0 && lockData[0] == 1)
            return 7;
        else if (data[data.length - 1] == (byte) 0xFF && lockData[0] == 0)
            return 0;
        else if(bleManager.getPrimaryBattery().getAtivationState() == 0)
            return 0;


        // Date checks need a stored end date; without one the result is 8.
        if (bleManager.getPrimaryBattery().getEndDate() == null)
            return 8;

        // Only versions not ending in "MX" compare dates here. getBatVersion() must not be null.
        if(!bleManager.getPrimaryBattery().getBatVersion().endsWith("MX")){

            // Bytes 3 and 4 form an unsigned big-endian 16-bit value; the mask drops the sign bits
            // that byte 3 picks up when promoted. This value is compared with endYear * 12 +
            // endMonth, e.g. 0x5E and 0xF2 give 24306, which equals 2025 * 12 + 6.
            int year = (data[3] << 8 & 0xFFFF) + (data[4] & 0xFF);
            // Byte 2 is read unsigned and divided by 6 before being compared with the end day,
            // e.g. 60 gives 10.
            int month = (data[2] & 0xFF) / 6;

            byte[] endDate = bleManager.getPrimaryBattery().getEndDate();
            // End date bytes are BCD: year-in-century, month, day. For example 0x25, 0x06, 0x15
            // gives 2025, 6 and 15.
            int endYear = ByteUtils.bcdDecode(endDate[0]) + 2000;
            int endMonth = ByteUtils.bcdDecode(endDate[1]);
            int endDay = ByteUtils.bcdDecode(endDate[2]);
            // The end date is flattened to a month count so it can be compared with the two-byte
            // value from the packet in one step.
            int endData = endYear * 12 + endMonth;
            if (endData > year)
                return 4;
            else if (endData == year && endDay > month)
                return 5;
            else if (endData == year && endDay == month)
                return 6;

            return 0;
        }

        byte[] endDate = bleManager.getPrimaryBattery().getEndDate();
        byte year = data[4];
        byte month = data[3];
        byte endMonth = endDate[1];
        byte endDay = endDate[2];

        return 4;
    }
}
