package com.pelmenia.lt.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bean.NamedItem;
import com.pelmenia.lt.bean.PasswordBean;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.config.ConfigConstants;
import com.pelmenia.lt.ui.admin.AdminFragment;
import com.pelmenia.lt.ui.admin.AuthorityFragment;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.ui.admin.DeviceCheckFragment;
import com.pelmenia.lt.ui.admin.HomeFragment;
import com.pelmenia.lt.ui.admin.SettingsFragment;
import com.pelmenia.lt.ui.file.FileSelectActivity;
import com.pelmenia.lt.ui.file.StorageUtil;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.CommandExecutor;
import com.pelmenia.lt.util.DownloadThread;
import com.pelmenia.lt.util.Logger;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceActivity extends BaseActivity
        implements AdminFragment.OnCommandListener, AuthorityFragment.OnFragmentInteractionListener,
        ControlFragment.ScanCallback, DeviceCheckFragment.CommandListener,
        HomeFragment.OnHomeInteractionListener, SettingsFragment.OnFragmentInteractionListener {
    private Context mContext;
    private BleDevice bleDevice = null;
    private String downloadBaseUrl = "http://download.example/download/";
    private AuthorityControl authorityControl;
    private ProgressBar progressBar;
    private TextView progressText;
    private AlertDialog progressDialog;
    private static String deviceName;
     private BleOtaManager bleCommander;
     BatteryPair bleManager;
    private int actionState = 0;
    private static int STEP_WRITE_DC = 1;
    private static int STEP_ACTION_CODE = 2;
    private static int STEP_MODE_CHECK = 4;
    private static int STEP_ON_OFF = 5;
    private static int STEP_IDLE;
    private static int STEP_SET_LOCK_VALUE = 21;
    private static int STEP_CHECK_STATUS = 22;
    private int actionStep = STEP_IDLE;//动作阶段
    private String logFileName;
    private boolean busy = false;
    private int mAlertType = 0;
    private int bleUpdateState = 0;
    private int batUpdateState = 0;
    private int commandMode = 0;
    private int bleUpdateFailCount = 0;
    private int batUpdateFailCount = 0;
    private Integer commandIndex = 0;
    private String fileHash = null;
    private String activationCode;
    private String areaCode;
    private byte[] payload;
    private int onOffCmdCount = 0;
    private int lastProgress = 0;
    private boolean busy2 = false;
    private int index = 0;
    private boolean enabled = true;
    private int flagG = 0;

    // Reacts to device, battery, password and upgrade events
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (53 == msg.what) {
                Logger.logDebug("read!!!!!!!!!");
                bleCommander.enableNotifyRead();
                busy2=true;
                if (busy) {
                    try {
                        StorageUtil.writeTimedLog(DeviceActivity.this, "read command!!!\r\n", logFileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else if (12 != msg.what) {
                if (112 == msg.what) {
                    if (flagG == 1) {
                        BleManager.getInstance().N();
                    }
                    flagG = 0;
                    BleManager.getInstance().c(bleDevice);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != bleDevice) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BleOtaManager.setDevice(bleDevice);
                                        if (!BleManager.getInstance().isConnected(bleDevice)) {
                                            connectDevice(bleDevice);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else if (msg.what == 37) {
                    commandMode = 2;
                    showCountdownDialog(msg.obj.toString(), 5, DeviceActivity.this);
                } else if (msg.what == 38) {
                    commandMode = 1;
                    showCountdownDialog(msg.obj.toString(), 5, DeviceActivity.this);
                } else if (58 == msg.what) {
                    int pos = (int) msg.obj;
                    if (pos == 1) {

                        startFirmwareDownload();

                    } else {
                        commandIndex = 0;
                        if (batUpdateState == 2) {
                            batUpdateState = 1;
                            if (bleUpdateState == 0 && (bleManager.getPrimaryBattery().getBleVersion() != null)) {
                                checkBleVersion();
                            }
                        }
                        if (bleUpdateState == 2) {
                            bleUpdateState = 1;
                            if (batUpdateState == 0 && (bleManager.getPrimaryBattery().getBatVersion() != null)) {
                                checkBatVersion();
                            }
                        }
                    }
                }
            }

            if (59 == msg.what) {
                final String s = msg.obj.toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(s, DeviceActivity.this);
                    }
                });

            } else if (61 == msg.what) {
                if (bleDevice != null && BleManager.getInstance().isConnected(bleDevice)) {
                    batUpdateFailCount = 0;
                    bleUpdateFailCount = 0;
                    Intent intent = new Intent(DeviceActivity.this, FileSelectActivity.class);
                    intent.putExtra("type", "bin");
                    startActivityForResult(intent, 1);
                } else {
                    showToast(getResources().getString(R.string.str_tips_bt_disconnected));
                }
            } else if (54 == msg.what) {

                try {
                    StorageUtil.writeTimedLog(DeviceActivity.this, msg.obj.toString(), logFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (msg.obj.toString().startsWith("Battery")) {
                    File file = StorageUtil.getStorageFile(DeviceActivity.this, logFileName);
                    if (!file.exists()) {
                        showToast("文件未找到！！");
                        return;
                    }
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        Uri uri = FileProvider.getUriForFile(mContext, "com.pelmenia.ble_lt_sdk_app.fileProvider", file);//通过FileProvider创建一个content类型的Uri
                        DeviceActivity.this.sendMessage(110, uri.toString());
                        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } else {
                        Uri uri = Uri.fromFile(file);
                        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        DeviceActivity.this.sendMessage(110, uri.toString());
                    }
                }
            } else if (129 == msg.what) {
                File file = new File(msg.obj.toString());
                if (!file.exists()) {
                    showToast("文件未找到！！");
                    return;
                }
                if (android.os.Build.VERSION.SDK_INT >= 24) {
                    Uri uri = FileProvider.getUriForFile(mContext, "com.pelmenia.ble_lt_sdk_app.fileProvider", file);//通过FileProvider创建一个content类型的Uri
                    DeviceActivity.this.sendMessage(110, uri.toString());
                    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                } else {
                    Uri uri = Uri.fromFile(file);
                    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    DeviceActivity.this.sendMessage(110, uri.toString());
                }

            } else if (110 == msg.what) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                String shareImageUrl = msg.obj.toString();
                if (shareImageUrl == null) {
                    showToast("uri is null");
                    return;
                }
                Uri shareUri = Uri.parse(shareImageUrl);

                if (shareUri == null) {
                    showToast("uri is null");
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.str_share_log)), 200);
                }
                DateFormat format = new SimpleDateFormat("yyMMddHHmmss");

                if (bleManager.getPrimaryBattery().getBatVersion() == null) {
                    logFileName = "RDG_" + format.format(new Date()) + ".txt";
                } else {
                    logFileName = "RDG_" + bleManager.getPrimaryBattery().getBatVersion().substring(9) + "_" + format.format(new Date()) + ".txt";

                }
                //创建文件
                try {
                    if (bleDevice != null && bleDevice.getMac() != null) {
                        StorageUtil.writeTimedLog(DeviceActivity.this, "mac:" + bleDevice.getMac() + "\r\n", logFileName);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (942 == msg.what) {
                byte[] bytes = ByteUtils.hexToBytes(msg.obj.toString());
                if (bytes == null || bytes.length < 2) {
                    showToast(getResources().getString(R.string.str_tips_cmd_retrun_error));
                    return;
                }
                if (bleManager.getPrimaryBattery().getSerialNumber() == null) {
                    return;
                }
                if (bytes[0] == 0x00) {

                    dismissLoading();
                    if (bleManager.getPrimaryBattery().getBatCheckPassword() != 1) {
                        showToast(getResources().getString(R.string.str_tips_check_password_success));
                        bleManager.getPrimaryBattery().setBatCheckPassword(1);//验证密码成功
                        if (fileHash != null && fileHash.length() == 4) {
                            if (bleDevice != null) {
                                setCanShareForMac(1, bleDevice.getMac());
                            }
                            savePassword(DeviceActivity.this, bleManager.getPrimaryBattery().getSerialNumber(), fileHash);
                            fileHash = null;
                        } else {
                            if (findPassword(DeviceActivity.this, bleManager.getPrimaryBattery().getSerialNumber()).equals("1111") && bleDevice != null) {
                                setCanShareForMac(0, bleDevice.getMac());
                            }
                        }
                        fileHash = null;
                    } else {
                        if (fileHash != null && fileHash.length() == 4) {
                            if (bleDevice != null) {
                                if (getCanShare(bleDevice.getMac()) == 1) {
                                    showToast(getResources().getString(R.string.str_tips_chang_password_success));
                                } else {
                                    showToast(getResources().getString(R.string.str_tips_check_password_success));
                                }
                                setCanShareForMac(1, bleDevice.getMac());
                            }
                            savePassword(DeviceActivity.this, bleManager.getPrimaryBattery().getSerialNumber(), fileHash);
                            fileHash = null;
                        }
                    }
                } else {
                    index++;
                    if (bleManager.getPrimaryBattery().getBatCheckPassword() != 1) {
                        if ((!findPassword(DeviceActivity.this, bleManager.getPrimaryBattery().getSerialNumber()).equals("1111")) && index > 1) {
                            fileHash = "1111";
                        }
                        if (index > 2) {
                            index = 0;
                            dismissLoading();
                            bleManager.getPrimaryBattery().setBatCheckPassword(0);
                            if (fileHash != null) {
                                fileHash = null;
                                recordPasswordUse(DeviceActivity.this, bleManager.getPrimaryBattery().getSerialNumber());
                                PasswordBean passwordBean = findPasswordBean(bleManager.getPrimaryBattery().getSerialNumber());
                                if (null != passwordBean && passwordBean.getNum() > 3) {
                                    switch (passwordBean.getNum()) {
                                        case 4:
                                            String s1 = getResources().getString(R.string.str_password_start) + "1" + getResources().getString(R.string.str_password_m) + getResources().getString(R.string.str_password_end);
                                            showToast(s1);
                                            break;
                                        case 5:
                                            String s2 = getResources().getString(R.string.str_password_start) + "5" + getResources().getString(R.string.str_password_m) + getResources().getString(R.string.str_password_end);
                                            showToast(s2);
                                            break;
                                        case 6:
                                            String s3 = getResources().getString(R.string.str_password_start) + "10" + getResources().getString(R.string.str_password_m) + getResources().getString(R.string.str_password_end);
                                            showToast(s3);
                                            break;
                                        default:
                                            String s4 = getResources().getString(R.string.str_password_start) + "20" + getResources().getString(R.string.str_password_m) + getResources().getString(R.string.str_password_end);
                                            showToast(s4);
                                            break;
                                    }
                                }

                            } else {
                                fileHash = null;
                                showToast(getResources().getString(R.string.str_tips_check_password_failed));
                                showPasswordDialog(DeviceActivity.this);

                            }

                        }
                    } else {
                        if (index > 1) {
                            index = 0;
                            dismissLoading();
                            fileHash = null;
                            showToast(getResources().getString(R.string.str_tips_chang_password_failed));
                        }
                    }
                }
            } else if (86 == msg.what) {
                int passwordMode = 1;
                if (bleManager.getPrimaryBattery().getBatCheckPassword() == 1 && getCanShare(bleDevice.getMac()) == 1) {
                    Logger.logDebug("修改密码 ");
                    passwordMode = 0;
                } else {
                    Logger.logDebug("验证密码 ");
                }
                if (fileHash != null) {
                    byte[] b = bleManager.getPrimaryBattery().genPassword(passwordMode, fileHash);
                    if (b == null) {
                        showToast("ERROR:002");
                    } else {
                        bleCommander.sendRaw(942, b, b.length);
                    }
                } else {
                    showToast("ERROR:001");
                }
            } else if (951 == msg.what) {//设置防盗
                if (((byte) msg.obj) == 0) {
                    showToast(getResources().getString(R.string.str_tips_anti_theft_set_success));
                } else {
                    showToast(getResources().getString(R.string.str_tips_anti_theft_set_fail));
                }
            } else if (952 == msg.what) {//读取当前防窃电周期

                byte[] data = ByteUtils.hexToBytes(msg.obj.toString());
                if (data.length < 3) {
                    showToast("ERROR:003");
                } else {
                    if (data[2] == 0x01) {
                        bleManager.getPrimaryBattery().setTpCycle(data[1] & 0xff);
                        bleManager.getSecondaryBattery().setTpCycle(data[1] & 0xff);

                        Logger.logDebug("防盗开启 ： " + (int) data[1] + "天，运行天数 ：" + (int) data[0] + "天");
                    } else {
                        Logger.logDebug("防盗关闭");
                        bleManager.getPrimaryBattery().setTpCycle(0);
                        bleManager.getSecondaryBattery().setTpCycle(0);
                    }
                }


            } else if (14 == msg.what) {
                startUpdate();
            } else if (msg.what == 40) {
                if (commandMode == 2) {
                    if (commandIndex == 0) {
                        if (bleManager.getPrimaryBattery().getPingFlag() == 1) {
                            bleCommander.setWriteInterval(ConfigConstants.limitV);
                        } else {
                            bleCommander.setWriteInterval(ConfigConstants.limitS);
                        }
                        startBatUpgrade(deviceName);
                    }
                } else {
                    if (commandIndex == 0) {
                        startBleUpgrade(deviceName);
                    }
                }
            } else if (msg.what == 52) {
                CommandExecutor.execute(msg.obj.toString(), messageHandler, DeviceActivity.this);
            } else if (msg.what == 11) {
                if (null == progressDialog || !progressDialog.isShowing()) return;
                if (!(msg.obj instanceof NamedItem)) {
                    progressDialog.dismiss();
                    return;
                }
                final NamedItem namedItem = (NamedItem) msg.obj;
                if (namedItem == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    });
                } else {
                    try {
                        StorageUtil.writeTimedLog(DeviceActivity.this, getResources().getString(R.string.str_progress_total) + ":" + namedItem.getType() + getResources().getString(R.string.str_progress_index) + ":" + (namedItem.getIndex() + 1) + "\r\n", logFileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    progressBar.setProgress((namedItem.getIndex() * 100 / namedItem.getType()));
                    progressText.setText(getResources().getString(R.string.str_progress_total) + ":" + namedItem.getType() + "\r\n" + getResources().getString(R.string.str_progress_index) + ":" + (namedItem.getIndex() + 1));
                }
            } else if (msg.what == 909) {
                if (actionState == 1 && actionStep == STEP_WRITE_DC) {
                    if (((byte) msg.obj) == 0) {
                        if (bleManager.getPrimaryBattery().getAtivationState() != 1) {
                            actionStep = STEP_ACTION_CODE;
                            bleManager.getPrimaryBattery().setDistrictCode(areaCode);
                            return;
                        } else {
                            bleManager.getPrimaryBattery().setDistrictCode(null);
                            showUpgradeErrorDialog(getResources().getString(R.string.str_tips_activation_success));
                        }
                    } else {
                        actionState = 0;
                        actionStep = STEP_IDLE;
                        areaCode = null;
                    }
                } else if (actionState == 3) {
                    if (((byte) msg.obj) == 0) {
                        actionState = 0;
                        actionStep = STEP_IDLE;
                        showUpgradeErrorDialog(getResources().getString(R.string.str_tips_write_area_code_success));
                    } else {
                        actionState = 0;
                        actionStep = STEP_IDLE;
                        showUpgradeErrorDialog(getResources().getString(R.string.str_tips_write_area_code_failed));
                    }
                }
                if (actionState!=0&&actionStep==7) {
                    if (((byte) msg.obj) == 0) {
                        actionStep++;
                    }else {
                        actionState = 0;
                        actionStep=0;
                        showTestResultDialog("区域码设置失败！",false);
                    }

                }
                bleManager.getPrimaryBattery().setDistrictCode(null);


            } else if (915 == msg.what) {
                Logger.logDebug("actionState:" + actionState + "actionStep: " + actionStep);

                if (actionState == 1 && actionStep == STEP_ACTION_CODE) {
                    Logger.logDebug("actionState:" + msg.obj);
                    bleManager.getPrimaryBattery().setDistrictCode(null);
                    bleManager.getPrimaryBattery().setRtc(null);
                    bleManager.getPrimaryBattery().setStartDate(null);
                    bleManager.getPrimaryBattery().setEndDate(null);


                    if (((byte) msg.obj) == 0) {
                        showUpgradeErrorDialog(getResources().getString(R.string.str_tips_activation_success));
                        actionState = 0;
                        actionStep = STEP_IDLE;
                        areaCode = null;
                    } else {
                        actionState = 0;
                        actionStep = STEP_IDLE;
                        areaCode = null;
                    }
                } else if (actionState == 2) {
                    actionState = 0;
                    if (((byte) msg.obj) == 0) {
                        showToast(getResources().getString(R.string.str_tips_password_reset_success));
                    } else {
                        showToast(getResources().getString(R.string.str_tips_password_reset_failed));
                    }
                } else {
                    if (((byte) msg.obj) == 0) {
                        if (actionStep == STEP_CHECK_STATUS) {
                            byte[] onOffData = bleManager.getPrimaryBattery().getWriteData();
                            if (onOffData != null && (onOffData[2] & 0xff) == 0xfc) {
                                bleManager.getPrimaryBattery().getBatOnOff();
                            }
                            bleManager.getPrimaryBattery().setWriteData(null);
                            actionStep = STEP_MODE_CHECK;
                        } else if (actionStep == STEP_MODE_CHECK) {
                            actionStep = STEP_IDLE;
                            actionState = 0;
                            payload = null;
                            bleManager.clearRechargeDate();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                }
                            });
                            showToast(getResources().getString(R.string.str_tip_send_data_success));
                        } else {
                            actionStep = STEP_IDLE;
                            actionState = 0;
                            payload = null;
                            bleManager.clearRechargeDate();
                            showToast(getResources().getString(R.string.str_tip_send_data_success));
                        }

                    } else {
                        actionStep = STEP_IDLE;
                        actionState = 0;
                        payload = null;
                        bleManager.clearRechargeDate();
                        showToast(getResources().getString(R.string.str_tip_send_data_fail));
                    }
                }

            } else if (533 == msg.what) {
                if (((byte) msg.obj) == 0) {
                    bleManager.initPrimary(bleDevice.getMac());
                    showToast(getResources().getString(R.string.str_clear_eeprom_success));

                } else {
                    showToast(getResources().getString(R.string.str_clear_eeprom_failed));

                }
            } else if (930 == msg.what) {
                if (((byte) msg.obj) == 0) {
                    bleManager.setRtc(null);
                    bleManager.setStartDate(null);
                    bleManager.setEndDate(null);
                    bleManager.getPrimaryBattery().setNeedTiming(false);
                    actionStep = STEP_IDLE;
                }
            } else if (70 == msg.what) {
                showOtaWarningDialog(msg.obj.toString());
            } else if (91 == msg.what) {
                if (msg.obj.toString().equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                        }
                    });
                } else {
                    final String loadingMsg = msg.obj.toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(loadingMsg);
                        }
                    });
                }

            } else if (100 == msg.what) {
                showToast(msg.obj.toString());
            } else if (105 == msg.what) {
                if (enabled) {
                    enabled = false;
                    showUpgradeErrorDialog(msg.obj.toString());
                }
            } else if (107 == msg.what) {
                showUpgradeErrorDialog(msg.obj.toString());
            } else if (927 == msg.what) {
                if (bleManager.getSecondaryBattery().getBatVersion() != null && bleManager.getSecondaryBattery().getBatVersion().endsWith("GD")) {
                    showToast("复位成功");
                } else {
                    showToast("完全关机成功");
                }
            } else if (532 == msg.what) {
                if (((byte) msg.obj) == 0) {
                    showToast("success!");
                } else {
                    showToast("fail!");
                }
            } else if (531 == msg.what) {
                if (((byte) msg.obj) == 0) {
                    showToast("success!");
                } else {
                    showToast("fail!");
                }
            } else if (111 == msg.what) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(getResources().getString(R.string.str_downloading));
                    }
                });
                String fileName = getAppDeviceId();
                if (fileName != null) {
                    new DownloadThread(downloadBaseUrl + "control/" + fileName + ".key", mContext.getFilesDir().getAbsolutePath() + File.separator + "dl",
                            fileName + ".key",keyDownloadListener).start();
                }
            } else if (83 == msg.what) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                });
                authorityControl = loadAuthority();
                initViews();
            } else if (959 == msg.what) {

                showToast("清除停车时间成功！！！");
            } else if (953 == msg.what) {
                if (((byte) msg.obj) == 0) {
                    if ((bleManager.getPrimaryBattery().getTamper() & 0x02) == 0x02) {
                        showToast(getResources().getString(R.string.str_tip_close_deep_cycle) + " " + getResources().getString(R.string.str_tip_success));
                    } else {
                        showToast(getResources().getString(R.string.str_tip_open_deep_cycle) + " " + getResources().getString(R.string.str_tip_success));
                    }
                } else {
                    if ((bleManager.getPrimaryBattery().getTamper() & 0x02) == 0x02) {
                        showToast(getResources().getString(R.string.str_tip_close_deep_cycle) + " " + getResources().getString(R.string.str_tip_fail));
                    } else {
                        showToast(getResources().getString(R.string.str_tip_open_deep_cycle) + " " + getResources().getString(R.string.str_tip_fail));
                    }
                }
                bleManager.getPrimaryBattery().setTamper(-1);
            } else if (115 == msg.what) {
                showTip(msg.obj.toString());
            } else if (940 == msg.what) {
                bleManager.getPrimaryBattery().setBatChangBaoTime(-1);
                if (actionState == 21 && actionStep == STEP_SET_LOCK_VALUE) {
                    if (((byte) msg.obj) == 0) {
                        actionStep = STEP_CHECK_STATUS;
                        return;
                    } else {
                        actionState = 0;
                        actionStep = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                    }
                }
                if (actionState != 0 && actionStep == 8) {
                    if (((byte) msg.obj) == 0) {
                        actionStep++;
                    } else {
                        actionState = 0;
                        actionStep=0;
                        activationCode = null;
                        showTestResultDialog("厂保设置失败！",false);

                    }
                } else {
                    if (((byte) msg.obj) == 0) {

                        showTestResultDialog("厂保设置成功！",true);
                    }else {
                        showTestResultDialog("厂保设置失败！",false);

                    }
                }
            } else if (529 != msg.what) {
                if (947 == msg.what) {
                    if (actionState != 0 && actionStep == 10) {
                        if (((byte) msg.obj) == 0) {
                            bleManager.initPrimary(bleDevice.getMac());
                            actionStep++;
                        } else {
                            actionState = 0;
                            actionStep=0;
                            activationCode = null;
                            showTestResultDialog("试用次数设置失败！",false);
                        }
                    } else  {
                        if (((byte) msg.obj) == 0) {
                            showTestResultDialog("硬件版本设置成功！",true);
                        }else {
                            showTestResultDialog("硬件版本设置失败！",false);

                        }
                    }

                } else if (937 == msg.what) {
                    if (actionState != 0 && actionStep == 6) {
                        if (((byte) msg.obj) == 0) {
                            actionStep++;
                        } else {
                            actionState = 0;
                            actionStep=0;
                            activationCode = null;
                            showTestResultDialog("试用次数设置失败！",false);
                        }
                    }
                } else if (535 == msg.what) {
                    Battery battery = BatteryPair.getInstance().getPrimaryBattery();
                    if (actionState != 0 && actionStep == 14) {
                        int tryout = Integer.parseInt(battery.getTryout());
                        byte data[] = new byte[1];
                        data[0] = (byte) battery.getBatChangBaoTime();
                        byte tryu[] = new byte[2];
                        tryu[0] = (byte) ((tryout) & 0xff);
                        tryu[1] = (byte) ((tryout >> 8) & 0xff);
                        String code = battery.getDistrictCode() + ByteUtils.toHexString(data, "") + ByteUtils.toHexString(tryu, "") + battery.getHwVerString();
                        if (activationCode.equals(code)) {
                            showTestResultDialog("成功！",true);
                        } else {
                            showTestResultDialog("校验失败！",false);
                        }
                        actionState = 0;
                        actionStep = 0;
                        activationCode = null;
                    } else {
                        if (ByteUtils.toHexString(battery.getEppromData(), "").startsWith("00000000")) {
                            onOffCmdCount = STEP_ON_OFF;


                            lastProgress = 1;
                            bleManager.getPrimaryBattery().setPrestoreMonth(-2);


                        }

                    }
                } else if (941 == msg.what) {
                    if (actionState != 0 && actionStep == 12) {
                        actionStep++;
                    }
                } else if (908 == msg.what) {
                    if (actionState != 0 && actionStep == 11) {
                        actionStep++;
                    }
                } else if (919 == msg.what) {
                    if (actionState != 0 && actionStep == 13) {
                        if (((byte) msg.obj) == 0) {
                            actionStep++;
                        } else {
                            actionState = 0;
                            actionStep = 0;
                            activationCode = null;
                        }
                    }
                } else if (534 == msg.what) {
                    if (((byte) msg.obj) == 0) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                        actionStep = 0;
                        actionState = 0;
                        bleManager.initPrimary(bleDevice.getMac());
                        showToast(getResources().getString(R.string.str_tip_setting_success));

                    }
                } else if (541 == msg.what) {
                    if (((byte) msg.obj) == 0) {
                        showToast(getResources().getString(R.string.str_tip_setting_success));
                    }
                } else if (540 == msg.what) {
                    showToast(getResources().getString(R.string.str_tip_setting_success));
                }
            }
            }

    };
}
