package com.pelmenia.lt.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.config.ConfigConstants;
import com.pelmenia.lt.ui.admin.AdminFragment;
import com.pelmenia.lt.ui.admin.AuthorityFragment;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.ui.admin.DeviceCheckFragment;
import com.pelmenia.lt.ui.admin.HomeFragment;
import com.pelmenia.lt.ui.admin.SettingsFragment;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SettingsStore;
import java.util.ArrayList;
import java.util.List;

public class DeviceActivity extends BaseActivity implements
        AdminFragment.OnCommandListener,
        AuthorityFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        HomeFragment.OnHomeInteractionListener,
        DeviceCheckFragment.CommandListener,
        ControlFragment.ScanCallback {

    // 定义命令执行的步骤
    private static int STEP_IDLE = 0;
    private static int STEP_WRITE_DC = 1;
    private static int STEP_ACTION_CODE = 2;
    private static int STEP_MODE_CHECK = 4;
    private static int STEP_ON_OFF = 5;
    /**
     * Steps 21 and 22 are only handled while actionState is 21.
     */
    private static int STEP_SET_LOCK_VALUE = 21;
    private static int STEP_CHECK_STATUS = 22;

    // 蓝牙连接设备信息
    private BleDevice bleDevice = null;
    private int reconnectCount = 0;
    private boolean autoConnect = true;

    private BleOtaManager bleCommander;
    private int connectStep = 0;

    private TextView btnCheckTab;

    private TextView hintText;

    private Integer commandIndex = 0;

    /**
     * DeviceTask posts itself through this handler, so when scheduled here it runs on the main
     * thread.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final Runnable timeoutTask = new DeviceTask();

    private String activationCode;

    private String fileHash = null;
    private int commandCount = 0;

    private int crc = 0;
    private long startTime = 0;
    private int actionStep = STEP_IDLE;
    private int actionState = 0;
    private int onOffCmdCount = 0;

    private int lastProgress = 0;
    private byte[] payload;
    private int connectMode = 0;
    private boolean busy2 = false;
    private int batChangeTime = 0;
    private boolean cancelled = false;
    AlertDialog dialog;

    BatteryPair bleManager;
    private String areaCode;
    private int connectState = 0;
    private List<AdvDevice> advDevices = new ArrayList<>();
    private int cmdToggle = 1;
    private int deviceCount = 0;

    /**
     * Polling task for the connected device. Each pass through the connected branch ends in
     * exactly one postDelayed of itself, so the loop keeps going until something removes
     * timeoutTask from mainHandler. Posting it a second time would start a second chain and double
     * the poll rate.
     */
    private class DeviceTask implements Runnable {

        @Override
        public void run() {
            Logger.logDebug("循环中1！！！updateStatus : " + commandIndex);
            if (bleDevice == null) {
                mainHandler.postDelayed(timeoutTask, 1000);
                return;
            }
            // When R() returns false, nothing is sent and the check repeats after 2 seconds.
            if (!BleManager.getInstance().R()) {
                mainHandler.postDelayed(timeoutTask, 2000);
                return;
            }
            // Passes the server time, or null when none is available.
            if (getServerTime() != null) {
                bleManager.setNowDate(getServerTime());
            } else {
                bleManager.setNowDate(null);
            }

            // connectMode requests a one-off extra wait of 1, 3 or 4 seconds. It is reset to 0 so
            // the following pass proceeds normally.
            if (connectMode == 1) {
                connectMode = 0;
                mainHandler.postDelayed(timeoutTask, 1000);
                return;
            }
            if (connectMode == 2) {
                connectMode = 0;
                mainHandler.postDelayed(timeoutTask, 3000);
                return;
            }
            if (connectMode == 3) {
                connectMode = 0;
                mainHandler.postDelayed(timeoutTask, 4000);
                return;
            }
            // The checks below run in priority order, and each one that returns skips everything
            // after it. The order is connectMode delay, then version read, then busy2, then
            // password, then on/off, then idle polling, then action steps. Reordering them changes
            // which command wins on a tick.
            if (bleDevice != null && BleManager.getInstance().isConnected(bleDevice)) {

                reconnectCount = 0;
                // The connection state is only pushed when it changes to 2, so the UI is not
                // updated on every tick.
                if (connectState != 2) {
                    updateConnectionState(2);
                }
                bleManager.setIsConnect(1);
                // While commandIndex is non-zero, the only command is a BLE version read. It is
                // skipped once the version ends in "PQ", and polling slows to every 10 seconds.
                if (commandIndex != 0) {
                    if (bleManager.getPrimaryBattery().getBatVersion() == null
                            || !bleManager.getPrimaryBattery().getBatVersion().endsWith("PQ")) {
                        bleCommander.readBleVersion();
                    }
                    mainHandler.postDelayed(timeoutTask, 10000);
                    return;
                }
                // Nothing below runs until busy2 is true. Until then, message 53 is repeated every
                // 500 ms.
                if (!busy2) {
                    sendMessage(53, "");
                    mainHandler.postDelayed(timeoutTask, 500);
                    return;
                }
                boolean b = cancelled;
                // The password is resent every 500 ms while fileHash is set and no dialog is
                // showing. Mode 0 is used when batCheckPassword is 1, and mode 1 otherwise. If no
                // password can be built, fileHash is cleared so it is not retried, and the pass
                // continues.
                if (fileHash != null && (dialog == null || !dialog.isShowing())) {
                    byte[] password = null;
                    if (bleManager.getPrimaryBattery().getBatCheckPassword() != 1) {
                        password = bleManager.getPrimaryBattery().genPassword(1, fileHash);
                    } else {
                        password = bleManager.getPrimaryBattery().genPassword(0, fileHash);
                    }

                    if (password != null) {
                        bleCommander.sendRaw(942, password, password.length);
                        mainHandler.postDelayed(timeoutTask, 500);
                        return;
                    } else {
                        sendMessage(100, getResources().getString(R.string.str_tips_data_error));
                        fileHash = null;
                    }
                }

                // This compares the counter with STEP_ON_OFF (5), not a step field. The block
                // resends lastProgress every 500 ms until the reported on/off value equals it,
                // then resets both counters. A reported 0xFF means the value is not known yet, so
                // 0xFF is sent instead.
                if (STEP_ON_OFF == onOffCmdCount) { // on off 数据发送
                    bleCommander.clearCommandQueue();
                    if (bleManager.getBatVersionType() > 1 || bleManager.getPrimaryBattery().getBatOnOff() != 0xFF) {
                        if (bleManager.getPrimaryBattery().getBatOnOff() != 0xFF) {
                            sendMessage(12, getResources().getString(R.string.str_tip_cmd_on_off));
                            if (bleManager.getPrimaryBattery().getBatOnOff() != lastProgress) {
                                bleCommander.sendByteCommand((byte) lastProgress);
                            } else {
                                onOffCmdCount = STEP_IDLE;
                                lastProgress = 0;
                            }
                        } else {
                            bleCommander.sendByteCommand((byte) 0xFF);
                        }
                        mainHandler.postDelayed(timeoutTask, 500);
                        return;
                    } else { // old on off 数据上报
                        // Older versions with no reported state get one status query and fall
                        // through to normal polling.
                        onOffCmdCount = STEP_IDLE;
                        lastProgress = 0;
                        bleCommander.sendStatusQuery();
                    }
                }

                if (actionStep == STEP_IDLE && actionState == 0) {
                    // Every 5th idle tick saves the secondary battery and reloads the device list.
                    // For example, ticks 5, 10 and 15.
                    connectStep++;
                    if (connectStep % 5 == 0) {
                        bleManager.getSecondaryBattery().saveBattery(DeviceActivity.this, bleDevice.am());
                        advDevices = SettingsStore.loadDevices(DeviceActivity.this);
                    }

                    // While the version is unknown, odd ticks send only a version probe and
                    // return, alternating 515 and 259. Tick 1 sends 515, tick 3 sends 259, tick 5
                    // sends 515.
                    if (connectStep % 2 == 1 && bleManager.getPrimaryBattery().getBatVersion() == null) {
                        bleCommander.clearCommandQueue();
                        if (cmdToggle == 1) {
                            bleCommander.sendRaw(515, null, 0);
                        } else {
                            bleCommander.sendRaw(259, null, 0);
                        }
                        if (cmdToggle == 1) {
                            cmdToggle = 2;
                        } else {
                            cmdToggle = 1;
                        }
                        mainHandler.postDelayed(timeoutTask, 500);
                        return;
                    }

                    // This is a reference comparison. It is true only when both fields hold the
                    // same view object, including both being null.
                    if (btnCheckTab == hintText) {
                        commandCount = 0;
                        if (bleManager.getPrimaryBattery().getBasisMin() == null) {
                            bleCommander.sendRaw(950, null, 0);
                            commandCount++;
                        }
                        if (bleManager.getPrimaryBattery().getUseType() == -1) {
                            bleCommander.sendRaw(948, null, 0);
                            commandCount++;
                        }

                        if (crc != 0) {

                            bleCommander.sendRaw(898, null, 0);
                            commandCount++;

                            if (startTime % 10 == 0) {

                                bleCommander.sendRaw(928, null, 0);
                                commandCount++;
                            }

                            if (startTime % 5 == 0) {

                                bleCommander.sendRaw(899, null, 0);
                                commandCount++;
                            }
                            if (startTime % 10 == 0) {

                                bleCommander.sendRaw(958, null, 0);
                                commandCount++;

                                if (bleManager.getPrimaryBattery().getBatVersion() != null && bleManager.getPrimaryBattery().getBatVersion().endsWith("GD")) {

                                    commandCount++;
                                    bleCommander.sendRaw(960, null, 0);
                                }
                            }

                            sendMessage(54, getResources().getString(R.string.str_current) + ":" + bleManager.getPrimaryBattery().getBatTotalCur1() + "\r\n");
                            sendMessage(54, "FC:" + bleManager.getPrimaryBattery().getParaVol1() + "、" + bleManager.getPrimaryBattery().getParaVol2() + "\r\n");
                            // startTime counts commands sent, not ticks, so the %5 and %10
                            // schedule drifts with how many commands went out. From 0: 898, 928,
                            // 899 and 958 make it 4. The next tick sends only 898, giving 5. The
                            // one after sends 898 and 899, giving 7.
                            startTime += commandCount;
                        } else {
                            sendQueryCommands();
                            buildStatusText();
                        }

                        autoConnect = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });

                        // The next poll waits limitR per queued command. If nothing was counted
                        // the delay is zero, unlike the other branch, which adds one.
                        mainHandler.postDelayed(timeoutTask, ConfigConstants.limitR * commandCount);
                        return;
                    } else {
                        commandCount = 0;
                        sendPendingQueries();
                        sendQueryCommands();
                        checkActivation();
                        buildStatusText();
                        // The +1 keeps the delay at least limitR even when no command was counted.
                        mainHandler.postDelayed(timeoutTask, ConfigConstants.limitR * (commandCount + 1));
                        return;
                    }

                } else if (actionState == 21 && payload != null && payload.length > 30) {
                    if (actionStep == STEP_SET_LOCK_VALUE) {
                        byte[] data = new byte[1];
                        data[0] = (byte) batChangeTime;
                        bleCommander.sendRaw(940, data, data.length);
                    } else if (actionStep == STEP_CHECK_STATUS) {
                        if (checkDeviceState(payload) == 0 || checkDeviceState(payload) == 4) {
                            // payload is modified in place: its first two bytes are replaced by
                            // the checksum before the first 15 bytes are sent. Later ticks
                            // therefore see the patched payload.
                            byte[] check = ByteUtils.checksum(payload, 2, 15);
                            byte[] token = new byte[15];
                            System.arraycopy(check, 0, payload, 0, 2);
                            System.arraycopy(payload, 0, token, 0, token.length);
                            bleCommander.sendRaw(915, token, token.length);
                        } else if (checkDeviceState(payload) == 5 || checkDeviceState(payload) == 6) {
                            actionStep = STEP_MODE_CHECK;
                        } else {
                            actionStep = STEP_IDLE;
                            payload = null;
                        }
                    }

                    // This waits until the battery has reported a mode, meaning mode is not -1. A
                    // payload[35] of 0 counts as "already set", and the state is cleared.
                    if (actionStep == STEP_MODE_CHECK && bleManager.getPrimaryBattery().getMode() != -1) {
                        Logger.logDebug("temp 35 : " + payload[35]);
                        if (bleManager.getPrimaryBattery().getMode() != payload[35] && payload[35] != 0) {
                            byte[] encrypt = new byte[15];
                            // Copies 13 bytes, payload[2..14], into the same positions. Bytes 0
                            // and 1 are left for the checksum.
                            System.arraycopy(payload, 2, encrypt, 2, encrypt.length - 2);
                            if (payload[35] == 1) {
                                // Only target modes 1 and 2 override byte 2. Any other value keeps
                                // the copied byte.
                                encrypt[2] = (byte) 0xFB;
                            } else if (payload[35] == 2) {
                                encrypt[2] = (byte) 0xFA;
                            }
                            byte[] checks = ByteUtils.checksum(encrypt, 2, 15);
                            System.arraycopy(checks, 0, encrypt, 0, 2);
                            bleCommander.sendRaw(915, encrypt, encrypt.length);
                        } else {//设置成功后清空数据
                            payload = null;
                            actionStep = STEP_IDLE;
                            actionState = 0;

                            // These fields go back to their "unknown" values (null, -1 and -2), so
                            // they are read again from the device. Setting mode to -1 also stops
                            // the mode check above from running until a new mode is reported.
                            bleManager.getPrimaryBattery().setDistrictCode(null);
                            bleManager.getPrimaryBattery().setRtc(null);
                            bleManager.getPrimaryBattery().setStartDate(null);
                            bleManager.getPrimaryBattery().setMode(-1);
                            bleManager.getPrimaryBattery().setEndDate(null);
                            bleManager.getPrimaryBattery().setAtivationState(-1);
                            bleManager.getPrimaryBattery().setPrestoreMonth(-2);
                            bleManager.getPrimaryBattery().setLockData(null);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getResources().getString(R.string.str_tip_send_data_success));
                                    dismissLoading();
                                }
                            });
                        }
                    }
                }

                // Step 15 resends the same frame every 3 seconds for as long as actionStep stays
                // 15. This method never changes it while EEPROM data is present.
                if (actionStep == 15) {
                    byte[] password = new byte[66];
                    if (BatteryPair.getInstance().getPrimaryBattery().getEppromData() != null) {

                        // The EEPROM data must hold at least 66 bytes, or the copy throws.
                        System.arraycopy(BatteryPair.getInstance().getPrimaryBattery().getEppromData(), 0, password, 0, password.length);
                        // Only bytes 0-3 and 8 and 9 are patched, and only for actionState 1-11.
                        // Any other state sends the EEPROM copy unchanged.
                        switch (actionState) {
                            case 1:
                                password[0] = 3;
                                password[1] = 1;
                                password[2] = 12;
                                password[3] = 20;
                                password[8] = 0x29;
                                password[9] = 0x00;

                                break;
                            case 2:
                                password[0] = 3;
                                password[1] = 1;
                                password[2] = 12;
                                password[3] = 30;
                                password[8] = 0x20;
                                password[9] = 0x00;
                                break;
                            case 3:
                                password[0] = 3;
                                password[1] = 2;
                                password[2] = 12;
                                password[3] = 40;
                                password[8] = 0x12;
                                password[9] = 0x00;
                                break;
                            case 4:
                                password[0] = 3;
                                password[1] = 2;
                                password[2] = 24;
                                password[3] = 12;
                                password[8] = 0x16;
                                password[9] = 0x00;
                                break;
                            case 5:
                                password[0] = 3;
                                password[1] = 2;
                                password[2] = 24;
                                password[3] = 16;
                                password[8] = 0x13;
                                password[9] = 0x00;
                                break;
                            case 6:
                                password[0] = 3;
                                password[1] = 1;
                                password[2] = 24;
                                password[3] = 15;
                                password[8] = 0x32;
                                password[9] = 0x00;
                                break;
                            case 7:
                                password[0] = 3;
                                password[1] = 1;
                                password[2] = 24;
                                password[3] = 20;
                                password[8] = 0x29;
                                password[9] = 0x00;
                                break;
                            case 8:
                                password[0] = 3;
                                password[1] = 19;
                                password[2] = 24;
                                password[3] = (byte) 0x8c;
                                password[8] = 0x28;
                                password[9] = 0x00;
                                break;
                            case 9:
                                password[0] = 3;
                                password[1] = 19;
                                password[2] = 24;
                                password[3] = (byte) 0xc8;
                                password[8] = 0x64;
                                password[9] = 0x00;
                                break;
                            case 10:
                                password[0] = 1;
                                password[1] = 2;
                                password[2] = 12;
                                password[3] = 20;
                                password[8] = 0x3c;
                                password[9] = 0x00;
                                break;
                            case 11:
                                password[0] = 1;
                                password[1] = 2;
                                password[2] = 12;
                                password[3] = 30;
                                password[8] = 0x20;
                                password[9] = 0x00;
                                break;
                        }
                        bleCommander.clearCommandQueue();
                        bleCommander.sendRaw(534, password, password.length);
                        mainHandler.postDelayed(timeoutTask, 3000);
                        return;
                    } else {
                        // With no EEPROM data the step is abandoned and polling resumes after 300
                        // ms.
                        actionState = 0;
                        actionStep = 0;
                        mainHandler.postDelayed(timeoutTask, 300);
                        return;
                    }
                }

                if (actionState == 1) {
                    bleCommander.clearCommandQueue();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(getResources().getString(R.string.str_tips_activating));
                        }
                    });

                    // This branch only resends the command for the current step. It does not
                    // advance actionStep.
                    if (actionStep == STEP_WRITE_DC) {
                        byte[] dc = new byte[7];
                        dc[0] = (byte) 0xFF;
                        dc[1] = (byte) 0xFF;
                        dc[2] = (byte) 0xFF;
                        dc[3] = (byte) 0xFF;
                        dc[4] = (byte) 0xFF;
                        dc[5] = (byte) 0xFF;
                        dc[6] = (byte) 0xFF;
                        Logger.logDebug(" ACTION_STEP_WRITE_DC actionDC: " + areaCode);
                        // areaCode must decode to at most 7 bytes, or the copy throws. Bytes it
                        // does not cover stay 0xFF.
                        if (areaCode != null) {
                            byte[] temp = ByteUtils.hexToBytes(areaCode);
                            System.arraycopy(temp, 0, dc, 0, temp.length);
                            bleCommander.sendRaw(909, dc, 7);
                        } else {
                            actionStep = STEP_IDLE;
                            actionState = 0;
                            areaCode = null;
                            sendMessage(100, getResources().getString(R.string.str_tip_abnormal_area_code));
                        }

                    } else if (actionStep == STEP_ACTION_CODE) {
                        byte[] code = bleManager.getPrimaryBattery().getActionCode(true);
                        if (code != null) {
                            bleCommander.sendRaw(915, code, code.length);
                        }
                    }
                } else if (actionState == 2) {
                    // A null reset password ends the action with a downloading notice instead of
                    // sending.
                    byte[] reset = bleManager.getPrimaryBattery().genResetPassword();
                    if (reset == null) {
                        sendMessage(12, getResources().getString(R.string.str_downloading));
                        actionStep = STEP_IDLE;
                        actionState = 0;
                    } else {
                        bleCommander.sendRaw(915, reset, reset.length);
                    }
                } else if (actionState == 3) {
                    byte[] dc = new byte[7];
                    dc[0] = (byte) 0xFF;
                    dc[1] = (byte) 0xFF;
                    dc[2] = (byte) 0xFF;
                    dc[3] = (byte) 0xFF;
                    dc[4] = (byte) 0xFF;
                    dc[5] = (byte) 0xFF;
                    dc[6] = (byte) 0xFF;
                    Logger.logDebug(" actionState 3 actionDC: " + areaCode);
                    if (areaCode != null) {
                        byte[] temp = ByteUtils.hexToBytes(areaCode);
                        System.arraycopy(temp, 0, dc, 0, temp.length);
                        bleCommander.sendRaw(909, dc, 7);
                    } else {
                        actionStep = STEP_IDLE;
                        actionState = 0;
                        areaCode = null;
                        sendMessage(100, getResources().getString(R.string.str_tip_abnormal_area_code));
                    }
                }

                if (actionState == 125) {
                    // The 24-character activationCode is split by step. Characters 0-13 go to 909,
                    // 14-15 to 940, 16-19 to 529 and 20-23 to 947. Any other length aborts the
                    // action before substring can throw.
                    if (activationCode == null || activationCode.length() != 24) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                        showToast("数据异常！");
                        actionStep = STEP_IDLE;
                        actionState = 0;
                        mainHandler.postDelayed(timeoutTask, 100);
                        return;
                    }
                    // Each tick resends the command for the current step. Steps 6 and 11-14 carry
                    // no payload, and unknown steps send nothing.
                    switch (actionStep) {
                        case 6:

                            bleCommander.sendRaw(937, null, 0);
                            break;
                        case 7: // DC 码

                            byte[] dc = ByteUtils.hexToBytes(activationCode.substring(0, 14));
                            bleCommander.clearCommandQueue();
                            bleCommander.sendRaw(909, dc, dc.length);
                            break;
                        case 8:

                            byte[] compensate = ByteUtils.hexToBytes(activationCode.substring(14, 16));
                            bleCommander.clearCommandQueue();
                            bleCommander.sendRaw(940, compensate, compensate.length);
                            break;
                        case 9:

                            byte[] firmwaveTime = ByteUtils.hexToBytes(activationCode.substring(16, 20));
                            bleCommander.clearCommandQueue();
                            bleCommander.sendRaw(529, firmwaveTime, firmwaveTime.length);
                            break;
                        case 10:

                            byte[] calibration = ByteUtils.hexToBytes(activationCode.substring(20, 24));
                            bleCommander.clearCommandQueue();
                            bleCommander.sendRaw(947, calibration, calibration.length);
                            break;
                        case 11:
                            bleCommander.clearCommandQueue();
                            bleCommander.sendRaw(908, null, 0);
                            break;
                        case 12:

                            bleCommander.clearCommandQueue();
                            bleCommander.sendRaw(941, null, 0);
                            break;
                        case 13:

                            bleCommander.clearCommandQueue();
                            bleCommander.sendRaw(919, null, 0);
                            break;
                        case 14:

                            bleCommander.clearCommandQueue();
                            bleCommander.sendRaw(535, null, 0);
                            break;
                        default:
                            break;
                    }
                }

                // Step 99 stays active and rewrites the time every tick while the activation state
                // is 0 and timing is needed. Any other activation state ends the step.
                if (actionStep == 99) {
                    if (bleManager.getPrimaryBattery().getAtivationState() == 0) {
                        if (bleManager.getPrimaryBattery().getNowDate() != null && bleManager.getPrimaryBattery().isNeedTiming()) {
                            // The same current date is passed for all four time arguments.
                            bleCommander.writeTime(bleManager.getPrimaryBattery().getNowDate(), bleManager.getPrimaryBattery().getNowDate(),
                                    bleManager.getPrimaryBattery().getNowDate(),
                                    bleManager.getPrimaryBattery().getNowDate(), false);
                            commandCount++;
                        }
                    } else {
                        actionStep = STEP_IDLE;
                    }
                }

                mainHandler.postDelayed(timeoutTask, 500);
                return;
            } else {
                // When the device is disconnected, message 112 is repeated every 500 ms, but only
                // while connectState is 0.
                if (connectState == 0 && bleDevice != null) {
                    sendMessage(112, "");
                }
                mainHandler.postDelayed(timeoutTask, 500);
                return;
            }

        }
    }
}
