package com.pelmenia.lt.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bean.PasswordBean;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.ui.admin.AdminFragment;
import com.pelmenia.lt.ui.admin.AuthorityFragment;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.ui.admin.DeviceCheckFragment;
import com.pelmenia.lt.ui.admin.HomeFragment;
import com.pelmenia.lt.ui.admin.SettingsFragment;
import com.pelmenia.lt.ui.file.FileSelectActivity;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.DownloadThread;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SettingsStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 用于与锁体进行通讯的页面
 * <p>
 *     包含连接状态维护，无线锁激活，权限读取与维护，电池数据维护等功能
 * </p>
 *
 */
public class DeviceActivity extends BaseActivity implements AdminFragment.OnAdminInteractionListener, ControlFragment.ScanCallback, HomeFragment.OnHomeInteractionListener
        , SettingsFragment.OnFragmentInteractionListener, AuthorityFragment.OnFragmentInteractionListener, DeviceCheckFragment.CommandListener {

    private static int threeDaysMillis = (1000 * 3600 * 72);
    /**
     * These step codes are not contiguous, and onCommand also writes the literal steps 15, 6 and
     * 99 into actionStep. A new constant must not reuse any of these values.
     */
    private static int STEP_IDLE = 0, STEP_WRITE_DC = 1, STEP_ACTION_CODE = 2, STEP_ON_OFF = 5, STEP_SET_LOCK_VALUE = 21, STEP_CHECK_STATUS = 22;
    private AlertDialog dialogConnecting;
    private static String appDataDir;

    private String logFileName;
    private TextView btnDeviceTab;
    private TextView stateText;
    private BleDevice bleDevice = null;
    private int binFileMode = 0;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final Runnable timeoutTask = new DeviceTask();

    private int commandCount = 0, crc = 0, actionStep = STEP_IDLE, actionState = 0, onOffCmdCount = 0, lastProgress = 0;
    private String lastInput = "", lastCommand = "0";
    private int batChangeTime = 0;
    private int connectState = 0, bleTaskState = 0;
    private boolean downloading = false;
    private int pendingCount = 0;

    private BleOtaManager bleCommander;
    private List<AdvDevice> advDevices = new ArrayList<>();

    private AuthorityControl authorityControl;
    private TextView hintText;

    private String areaCode;
    private String activationCode;
    private byte[] payload;
    BatteryPair bleManager = null;
    private Context mContext;

    private void sendMessage(int what, Object obj) {
        messageHandler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * Commands 88, 103, 111, 109, 85, 91 and 105 are handled whether or not a lock is connected.
     * All other commands need bleDevice to be connected and connectState == 2. Otherwise they only
     * post the "connecting" message, and even that is skipped while the connecting dialog is
     * showing.
     */
    @Override public void onCommand(final int command, String target) {
        if (88 == command) {
            if (getAppDeviceId() == null) {
                sendMessage(100, "ID ERROR");
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_TEXT, getAppDeviceId());
                intent.setType("text/plain");
                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.str_tip_share_id)), 200);
            }
            return;
        } else if (103 == command) {  // 分享
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_TEXT, target);
            intent.setType("text/plain");
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.str_share_code)), 200);
        } else if (111 == command) {
            sendMessage(111, "");
        } else if (109 == command) {
            if (getAppDeviceId() != null) bleManager.setStrID(getDeviceId());
        } else if (command == 85) {
            // Target "1" posts the device info, battery JSON and info text as message 54. Any
            // other target opens the txt file picker with request code 3.
            if (target.toString().equals("1")) {
                if (bleDevice != null)
                    sendMessage(54, formatDeviceInfo(bleDevice.am()) + "\r\n");

                sendMessage(54, bleManager.getSecondaryBattery().getJsonString() + "\r\n");
                sendMessage(54, buildInfoText() + "\r\n");
            } else {
                Intent intent = new Intent(this, FileSelectActivity.class);
                intent.putExtra("type", "txt");
                startActivityForResult(intent, 3);
            }
        } else if (91 == command) {
            sendMessage(command, target);
            return;
        } else if (105 == command) {
            // A 105 sent while disconnected is dropped without any message.
            if (bleDevice != null && BleManager.getInstance().isConnected(bleDevice) && connectState == 2) {
                sendMessage(105, target);
            }
            return;
        }

        if (bleDevice != null && BleManager.getInstance().isConnected(bleDevice) && connectState == 2) {
            if (128 == command) {  // 原始命令
                bleCommander.clearCommandQueue();
                lastInput = target;
                // A raw command is a hex string whose first 4 characters are the big-endian 16-bit
                // command word, and the rest is the payload. For example, "03940A0B" gives
                // commandNumber 0x0394 (916) and data {0x0A, 0x0B}. Input shorter than 4
                // characters sends nothing, but the queue has already been cleared.
                if (lastInput.length() >= 4) {
                    commandCount += 1; // 前4个字符为命令字
                    byte[] temporary = ByteUtils.hexToBytes(lastInput);
                    int commandNumber = ((temporary[0] & 0xFF) << 8) + (temporary[1] & 0xFF);
                    if (temporary.length > 2) {
                        byte[] data = ByteUtils.hexToBytes(lastInput.substring(4));
                        bleCommander.sendRaw(commandNumber, data, data.length);
                    } else bleCommander.sendRaw(commandNumber, null, 0);
                    bleCommander.setCommand(commandNumber);
                    // lastCommand defaults to "0", so lastInput is kept only after a 127 has set a
                    // target that does not start with "0".
                    if (lastCommand.startsWith("0")) lastInput = "";
                }
            } else {
                // 127 does not return here. It matches no branch below, so it also reaches the
                // generic branch and its target is sent as raw command 127.
                if (127 == command) lastCommand = target;  // 重发命令
                // 114 returns before the queue is cleared, so commands already queued stay in
                // place.
                if (114 == command) {
                    bleCommander.setCommand(Integer.parseInt(target));
                    return;
                }
                bleCommander.clearCommandQueue();
                // 0x394 sends nothing itself. It either shows a toast or a dialog, or it starts
                // the on/off sequence by setting onOffCmdCount to STEP_ON_OFF (5) and lastProgress
                // to 1.
                if (command == 0x394) {
                    // With version type 1 or lower, a batOnOff of 255 blocks the sequence. It
                    // shows "wait..." until a battery version is known, and after that it shows
                    // the on/off dialog.
                    if (bleManager.getBatVersionType() <= 1 && bleManager.getPrimaryBattery().getBatOnOff() == 255) {
                        if (bleManager.getPrimaryBattery().getBatVersion() == null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showToast("wait...");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showOnOffCmdDialog();
                                }
                            });
                        }
                    } else {
                        // Only version type above 2, with checkVersion() true and a version not
                        // ending in "MX", goes through the password check. A check value of 0 asks
                        // for the password unless batOnOff is already 0. A value of -1 means wait.
                        if (bleManager.getBatVersionType() > 2 && bleManager.getPrimaryBattery().checkVersion() && !bleManager.getPrimaryBattery().getBatVersion().endsWith("MX")) {
                            if (bleManager.getPrimaryBattery().getBatCheckPassword() == 0) {
                                if (bleManager.getPrimaryBattery().getBatOnOff() != 0) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            showPasswordDialog(DeviceActivity.this);
                                        }
                                    });
                                } else {
                                    onOffCmdCount = STEP_ON_OFF;
                                    lastProgress = 1;
                                }
                                return;
                            }
                            if (bleManager.getPrimaryBattery().getBatCheckPassword() == -1) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showToast("wait...");
                                    }
                                });
                                return;
                            }
                        }
                        if (bleManager.getPrimaryBattery().getBatOnOff() != 255 && bleManager.getPrimaryBattery().getBatOnOff() == 1) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showOnOffCmdDialog();
                                }
                            });
                            return;
                        }
                        onOffCmdCount = STEP_ON_OFF;
                        lastProgress = 1;
                    }
                } else if (126 == command) {
                    // Only the exact strings "1" to "11" start action 15. Anything else, including
                    // "01" or "12", resets both actionState and actionStep to 0 and shows no
                    // loading dialog.
                    if (target.equals("1")) actionState = 1;
                    else if(target.equals("2")) actionState = 2;
                    else if(target.equals("3")) actionState = 3;
                    else if(target.equals("4")) actionState = 4;
                    else if(target.equals("5")) actionState = 5;
                    else if(target.equals("6")) actionState = 6;
                    else if(target.equals("7")) actionState = 7;
                    else if(target.equals("8")) actionState = 8;
                    else if(target.equals("9")) actionState = 9;
                    else if(target.equals("10")) actionState = 10;
                    else if(target.equals("11")) actionState = 11;
                    else {
                        actionState = 0;
                        actionStep = 0;
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showLoading(getResources().getString(R.string.str_tip_loading));
                        }
                    });
                    actionStep = 15;
                } else if (86 == command) {  // 获取输入密码
                    showPasswordDialog(this);
                } else if (0x3B7 == command) {
                    byte[] data = ByteUtils.hexToBytes(target);
                    // Exactly 2 bytes are sent, so target must decode to at least 2 bytes, which
                    // is 4 hex characters.
                    bleCommander.sendRaw(0x3B7, data, 2);
                } else if (50 == command) {
                    // A secondary battery version ending in "GD" selects 0x39F. Any other version,
                    // or none, selects 0x394.
                    if (bleManager.getSecondaryBattery().getBatVersion() != null && bleManager.getSecondaryBattery().getBatVersion().endsWith("GD"))
                        bleCommander.sendRaw(0x39F, null, 0);
                    else bleCommander.sendRaw(0x394, null, 0);
                } else if (108 == command) {
                    if (bleManager.getSecondaryBattery().getBatVersion() != null && bleManager.getSecondaryBattery().getBatVersion().endsWith("GD")) {
                        bleCommander.sendRaw(0x394, null, 0);
                        bleCommander.sendRaw(0x3C5, null, 0);
                    } else bleCommander.sendRaw(0x39F, null, 0);

                    // This request is added on top of the one above. When the secondary battery is
                    // not "GD" and the primary version is unknown, 0x39F is queued twice.
                    if(bleManager.getPrimaryBattery().getBatVersion() == null) {
                        bleCommander.sendRaw(0x39F, null, 0);
                    }

                } else if (58 == command) {  // UPDATE
                    // This branch only sets binFileMode to 1. It does not set it back to 0 for any
                    // other target.
                    if (target.equals("false")) binFileMode = 1;
                    Intent intent = new Intent(this, FileSelectActivity.class);
                    intent.putExtra("type", "bin");
                    startActivityForResult(intent, 1);
                } else if (124 == command) {  // 从服务器下载
                    downloading = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showLoading(getResources().getString(R.string.str_downloading));
                            startBetaBatDownload();
                        }
                    });
                } else if (89 == command) {
                    // Batteries whose version ends in "MX" skip the RTC drift check.
                    if (bleManager.getPrimaryBattery().getBatVersion().endsWith("MX")) {
                        if (bleManager.getPrimaryBattery().getNowDate() == null)
                            sendMessage(100, getResources().getString(R.string.str_downloading));
                    } else if (bleManager.getPrimaryBattery().getRtcDate() == null || bleManager.getPrimaryBattery().getNowDate() == null) {
                        sendMessage(100, getResources().getString(R.string.str_downloading));
                        return;
                    } else {
                        // For example, a drift of 4 days is 345,600,000 ms, which is over the
                        // limit and is rejected.
                        long l = bleManager.getPrimaryBattery().getNowDate().getTime() - bleManager.getPrimaryBattery().getRtcDate().getTime();
                        if (l > threeDaysMillis || l < -threeDaysMillis) {
                            sendMessage(100, getResources().getString(R.string.str_downloading));
                            Logger.logDebug(bleManager.getPrimaryBattery().getRtcDate().toString() + " t :" + bleManager.getPrimaryBattery().getRtcDate().toString());
                            return;
                        }
                    }
                    // pos is the index of the first 'F' in the stored district code. The
                    // characters before it form the prefix that any new code must keep. For
                    // "3201FFFFFFFFFF", pos is 4 and the prefix is "3201".
                    int pos = bleManager.getPrimaryBattery().getDistrictCode().indexOf('F');
                    // An entered area code must have an even length and be at most 14 characters.
                    if ((target.length() % 2 != 0) || (target.length() > 14)) {
                        sendMessage(100, getResources().getString(R.string.str_tips_abnormal_area_code) + '1');
                    }
                    String districtCodePreview = authorityControl.genAreaCode(target, bleManager.getPrimaryBattery().getDistrictCode());
                    if ((pos != 0 && !districtCodePreview.startsWith((bleManager.getPrimaryBattery().getDistrictCode().substring(0, pos))))) {
                        sendMessage(100, getResources().getString(R.string.str_tips_abnormal_area_code) + '2');
                    } else { // 输入的地区码为合理码
                        // A generated code equal to the stored prefix means activation rather than
                        // a write. It is refused if the activation state is already 1.
                        if (districtCodePreview.equals(bleManager.getPrimaryBattery().getDistrictCode().substring(0, pos))) { // 输入地区码则激活
                            if (bleManager.getPrimaryBattery().getAtivationState() == 1) {
                                sendMessage(100, getResources().getString(R.string.str_tip_activated));
                            } else {
                                actionStep = STEP_ACTION_CODE;
                                actionState = 1;
                            }
                        } else {  // 输入的地区码为有效码
                            // 生成的地区码直接写入
                            actionStep = STEP_WRITE_DC;
                            actionState = 1;
                            // This path stores the raw target, while command 102 stores the
                            // generated preview.
                            areaCode = target;
                        }
                    }
                } else if (533 == command) {
                    bleCommander.sendRaw(command, null, 0);
                } else if (101 == command) {
                    if (bleManager.getPrimaryBattery().getDistrictCode() == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getResources().getString(R.string.str_tips_area_code_not_get) );
                            }
                        });
                    }else if (authorityControl.authorityVerify(bleManager.getPrimaryBattery().getDistrictCode())) {
                        actionState = 2;
                        actionStep = STEP_IDLE;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getResources().getString(R.string.str_permission_denied));
                            }
                        });
                    }
                } else if (102 == command) {  // 写入地区码
                    Logger.logDebug("区域码写入：" + target);
                    if (bleManager.getPrimaryBattery().getDistrictCode() == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getResources().getString(R.string.str_tips_area_code_not_get) );
                            }
                        });
                        return;
                    }
                    // If the stored code already starts with target, success is reported without
                    // writing. For example, a stored "320100FFFFFFFF" with target "3201" writes
                    // nothing.
                    if (bleManager.getPrimaryBattery().getDistrictCode().startsWith(target)) {
                        sendMessage(105, getResources().getString(R.string.str_tips_write_area_code_success));
                        return;
                    }
                    String districtCodePreview = authorityControl.genAreaCode(target, bleManager.getPrimaryBattery().getDistrictCode());

                    // The generated code must have an even length and be at most 14 characters.
                    // Only then are actionState 3 and areaCode set.
                    if ((districtCodePreview.length() > 14) || (districtCodePreview.length() % 2 != 0)) {
                        sendMessage(100, getResources().getString(R.string.str_tips_abnormal_area_code) );
                        return;
                    }

                    actionState = 3;
                    actionStep = STEP_IDLE;
                    areaCode = districtCodePreview;
                    Logger.logDebug("actionDC: " + areaCode);
                } else if (104 == command) {
                    // A new 104 is refused while any other step is still running.
                    if (actionStep != STEP_IDLE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("wait a moment...");
                            }
                        });
                        return;
                    }
                    // Bytes 2, 36 and 37 are read, so target must decode to at least 38 bytes,
                    // which is 76 hex characters.
                    payload = ByteUtils.hexToBytes(target);
                     if (payload[37] == 1) {
                        // A byte 36 of 0 or 0xFF carries no change time, so the code only checks
                        // status.
                        if (payload[36] == 0 || payload[36] == (byte) 0xFF) {
                            actionState = 21;
                            actionStep = STEP_CHECK_STATUS;
                        } else {
                            actionState = 21;
                            batChangeTime = payload[36] & 0xFF;
                            // batChangeTime is read unsigned (0 to 255). The lock value is set
                            // only when the battery's current time is lower. Otherwise the code
                            // just checks status.
                            if (BatteryPair.getInstance().getPrimaryBattery().getBatChangBaoTime() < batChangeTime) {
                                actionStep = STEP_SET_LOCK_VALUE;
                            } else {
                                actionStep = STEP_CHECK_STATUS;
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showLoading(getResources().getString(R.string.str_downloading));
                                }
                            });
                        }
                    } else {
                        // When byte 37 is not 1, byte 2 must also be a multiple of 6 with a
                        // quotient below 32. That accepts only 0, 6, ... up to 186. For example,
                        // 0xC0 (192) gives 32 and is rejected.
                        if (payload[36] + 0 == 0 || payload[36] == (byte) 0xFF
                                || (payload[2] & 0xFF) % 6 != 0
                                || ((payload[2] & 0xFF) / 6) >= 32) {
                            actionState = 21;
                            actionStep = STEP_CHECK_STATUS;
                        } else {
                            actionState = 21;
                            batChangeTime = payload[36] & 0xFF;
                            if (BatteryPair.getInstance().getPrimaryBattery().getBatChangBaoTime() < batChangeTime) {
                                actionStep = STEP_SET_LOCK_VALUE;
                            } else {
                                actionStep = STEP_CHECK_STATUS;
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showLoading(getResources().getString(R.string.str_downloading));
                                }
                            });
                        }
                    }
                    Logger.logDebug("context:" + target);
                } else if (106 == command) {
                    // A second 106 sent while downloading is still true does nothing.
                    if (!downloading) {
                        downloading = true;
                        checkBatVersion();
                    }
                } else if (113 == command) {  // 是否进行校验
                    // crc becomes 1 only for the exact string "1".
                    if (target.equals("1")) crc = 1;
                    else crc = 0;
                } else if (0x38D == command) {
                    bleCommander.clearCommandQueue();
                    byte[] data = ByteUtils.hexToBytes(target);
                    bleCommander.sendRaw(0x38D, data, data.length);
                } else if (0x3AC == command) {
                    byte[] data = ByteUtils.hexToBytes(target);
                    bleCommander.sendRaw(0x3AC, data, data.length);
                } else if (0x211 == command) {
                    byte[] data = ByteUtils.hexToBytes(target);
                    bleCommander.sendRaw(0x211, data, data.length);
                } else if (0x3B3 == command) {
                    byte[] data = ByteUtils.hexToBytes(target);
                    bleCommander.sendRaw(0x3B3, data, data.length);
                } else if (125 == command) {
                    actionState = 125;
                    actionStep = 6;
                    activationCode = target;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showLoading("设置中。。。");
                        }
                    });
                } else if (930 == command) {
                    actionStep = 99;
                } else {
                    // A null target sends the command with no data. Otherwise target is decoded
                    // from hex.
                    if (target == null) {
                        bleCommander.sendRaw(command, null, 0);
                    } else {
                        byte[] data = ByteUtils.hexToBytes(target);
                        bleCommander.sendRaw(command, data, data.length);
                    }
                }
            }
        } else {
            if (dialogConnecting != null && dialogConnecting.isShowing()) {
                return;
            }
            sendMessage(100, getResources().getString(R.string.str_tip_connecting));
        }
    }

    /**
     * bleTaskState keeps timeoutTask posted at most once. Further calls are ignored until
     * bleTaskState is set back to 0.
     */
    private void startBleRunnable(int delay) {
        Logger.logDebug("startBleRunnable : " + delay);
        if (bleTaskState != 0) {
            Logger.logDebug("startBleRunnable : not start");
            return;
        }
        bleTaskState = 1;
        mainHandler.postDelayed(timeoutTask, delay);
    }

    /**
     * connectState changes at once on the calling thread, while the text changes later on the UI
     * thread. States 0 and 1 show the same text, and any value outside 0 to 3 leaves the text
     * unchanged.
     */
    private void updateConnectionState(final int state) {
        connectState = state;
        runOnUiThread(new Runnable() {
            public void run() {
                switch (state) {
                    case 0: {
                        stateText.setText(R.string.state_connecting);
                        break;
                    }
                    case 1: {
                        stateText.setText(R.string.state_connecting);
                        break;
                    }
                    case 2: {
                        stateText.setText(R.string.state_connected);
                        break;
                    }
                    case 3: {
                        stateText.setText(R.string.menu_disconnect);
                        break;
                    }
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        SettingsStore.setGuideEnabled(false, this);
        IntentFilter btStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(btStateReceiver, btStateFilter);

        // 背景位图显示
        LinearLayout myLayout = (LinearLayout) findViewById(R.id.ll_bg);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // A 1080x1920 image decodes at 540x960. At 4 bytes per ARGB_8888 pixel, that is 2,073,600
        // bytes instead of four times as much.
        opts.inSampleSize = 2;             //采样率, 宽高都默认缩放为原来的一半
        Bitmap bitmap = BitmapFactory.decodeStream(this.getResources().openRawResource(R.drawable.background1), null, opts);
        BitmapDrawable bd1 = new BitmapDrawable(this.getResources(), bitmap);
        Logger.logDebug("bm1:>>" + bd1.getBitmap().getByteCount());
        myLayout.setBackground(bd1);

        mContext = this;
        bleManager = BatteryPair.getInstance();
        // appDataDir is static, so every instance shares the last value set. API 28 and above use
        // the app files dir. Older versions use the shared Android/data folder on external
        // storage.
        if (Build.VERSION.SDK_INT >= 28) {  // Android 9+
            appDataDir = getFilesDir().getAbsolutePath();
        } else {
            appDataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data";
        }
        initTipDialog();
        // Without an adapter the activity finishes here. The authority, BLE, views and passwords
        // are then never set up.
        if (!hasBluetoothAdapter(getApplicationContext())) {
            Toast.makeText(this, "ble not support", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        authorityControl = loadAuthority();

        BleManager.getInstance().init(this.getApplication());
        // The connection is retried 3 times, 2000 ms apart. Connecting times out after 10 s and
        // each operation after 3 s.
        BleManager.getInstance().enableLog(true).setReConnectCount(3, 2000L).setConnectOverTime(10000L).setOperateTimeout(3000);
        initViews();
        getFragmentManager().beginTransaction().replace(R.id.fm_show, HomeFragment.newInstance("111", "2222")).commit();
        // 0xff0000ff is opaque blue in ARGB.
        btnDeviceTab.setTextColor(0xff0000ff);
        hintText = btnDeviceTab;
        advDevices = SettingsStore.loadDevices(this);

        filesDir = getFilesDir().getAbsolutePath();
        // timeoutTask first runs 100 ms after creation.
        startBleRunnable(100);
        DownloadThread updateThread = new DownloadThread("https://www.updates.example/download/user.json", getFilesDir().getAbsolutePath(), "user.json", userDownloadListener);
        updateThread.start();

        SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        // The name is "RDG_", 12 digits in the form yyMMddHHmmss, and ".txt", which is 20
        // characters in all.
        logFileName = "RDG_" + dateFormat.format(new Date()) + ".txt";  // txt文件名

        // The password file is loaded first, so the migration below adds to that list.
        passwordList = loadPasswordFile();
        loadSavedPasswords(this);
        Logger.logDebug("passwordBeans:" + passwordList.size());
    }

    /**
     * Only stored passwords whose key is exactly 8 characters are moved into the password file and
     * then removed from SettingsStore. Other keys stay. Keys and values must be Strings, or the
     * casts throw ClassCastException.
     */
    private void loadSavedPasswords(Context context) {
        Map<?, ?> passwords = SettingsStore.getAllPasswords(context);
        for (Map.Entry<?, ?> password : passwords.entrySet()) {
            if (((String) password.getKey()).length() == 8) {
                savePassword(context, (String) password.getKey(), (String) password.getValue());
                SettingsStore.removePassword(context, (String) password.getKey());
            }
        }
    }

    /**
     * This is a linear search by ID. It returns the first match, or null when there is no list or
     * no match.
     */
    private PasswordBean findPasswordBean(String password) {
        if (passwordList == null) {
            return null;
        }
        for (int i = 0; i < passwordList.size(); i++) {
            if (passwordList.get(i).getID().equals(password)) {
                return passwordList.get(i);
            }
        }
        return null;
    }

    /**
     * Every entry with a matching ID gets its last time and count updated, not only the first one.
     * A new ID starts with count 1 and password "1111". The file is saved on every call.
     */
    private void recordPasswordUse(Context context, String strPassword) {
        if (passwordList == null) {
            passwordList = new ArrayList<>();
        }
        boolean isNewPassword = true;
        for (int i = 0; i < passwordList.size(); i++) {
            if (passwordList.get(i).getID().equals(strPassword)) {
                passwordList.get(i).setLastTime(System.currentTimeMillis());
                passwordList.get(i).setNum(passwordList.get(i).getNum() + 1);
                isNewPassword = false;
            }
        }
        if (isNewPassword) {
            PasswordBean passwordBean = new PasswordBean(strPassword, System.currentTimeMillis(), 1);
            passwordBean.setPassword("1111");
            passwordList.add(passwordBean);
        }
        savePasswordFile();
    }

    private List<PasswordBean> passwordList;

    private String filesDir;
}
