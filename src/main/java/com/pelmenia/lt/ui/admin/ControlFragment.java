/*
 * An admin screen that reads the primary and secondary battery from BatteryPair, shows their
 * activation dates, and turns button presses into numbered commands sent through an
 * OnControlFragmentInteractionListener. Renewal, unlock and mode-change flows work in two phases.
 * A click (or a picker dialog) stores pendingAction and selectedTime and sends command 91. The
 * self-rescheduling RefreshTask then calls refreshState every two seconds until
 * battery.generateCheckCode returns data. That data is DES-encrypted, shown, copied to the
 * clipboard and sent as command 0x67. Recharge codes go the other way: they are decrypted,
 * validated and forwarded.
 */
package com.pelmenia.lt.ui.admin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.widget.WheelView;

import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.ui.BaseActivity;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.view.CountDownButton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ControlFragment extends Fragment {
    private String mParam1;
    private String mParam2;
    private TextView startDateText;
    private TextView rtcDateText;
    private TextView endDateText;
    private TextView factoryEndDateText;
    private TextView checkText;
    private TextView codeText;
    private TextView checkCodeText;
    private Button genCheckCodeButton;
    private Button clearCodeButton;
    private Button changeModeButton;
    private Button unlockButton;
    private EditText rechargeCodeEdit;
    private EditText cmdEdit;
    private EditText tcCmdEdit;
    private Button rechargeButton;
    private Button renewalSButton;
    private Button renewalRButton;
    private Button sendCmdButton;
    private Button sendTcCmdButton;
    private TextView sendModeText;
    private Button localUpdateButton;
    private CountDownButton resetButton;
    private CountDownButton powerOffButton;
    private OnControlFragmentInteractionListener listener;
    private Battery battery;
    /**
     * Bound to the main looper, so RefreshTask and everything refreshState touches run on the UI
     * thread.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so removeCallbacks in onDestroyView cancels exactly what
     * onCreateView and each run posted.
     */
    protected final Runnable refreshTask = new RefreshTask();
    /**
     * Set to 1 or 2 by the two renewal buttons and passed as the second argument of
     * generateCheckCode when pendingAction is 1. The month/year picker does not change it, so that
     * path uses whatever value was last set (0 before any renewal button was pressed).
     */
    private byte renewalType;
    private int pollCount = 0;
    private int sendMode = 0;

    /**
     * Kept so that showTimePicker can refuse to open a second picker while this one is still
     * showing.
     */
    AlertDialog timePickerDialog;
    /**
     * Value from the last confirmed picker: month/year picker up to 5*12+11 = 71, digit picker up
     * to 99, or 240 for the perpetual choice. It is narrowed with a byte cast when passed to
     * generateCheckCode.
     */
    private int selectedTime = 0;
    AlertDialog monthYearDialog;
    /**
     * Set by the unlock and change-mode buttons and by the picker dialogs. Read and cleared only
     * inside refreshState, once generateCheckCode returns non-null.
     */
    private int pendingAction = 0; // 0，无需要发送的CMD，1：续费，2：解锁，3：换模式
    private View view;
    private LinearLayout tcLayout;

    /**
     * Polling loop that drives the pending check-code generation in refreshState.
     */
    private class RefreshTask implements Runnable {

        @Override
        public void run() {
            if (isAdded()) {
                refreshState();
            }
            // Reposts itself even when the fragment is not added, so the only way the loop stops
            // is removeCallbacks in onDestroyView.
            uiHandler.postDelayed(refreshTask, 2000);
        }
    }

    public ControlFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ControlFragment.
     */
    public static ControlFragment newInstance(String param1, String param2) {
        ControlFragment fragment = new ControlFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_control, container, false);
        // Starts the two-second polling loop; the first tick runs after bindViews has filled every
        // view field that refreshState uses.
        uiHandler.postDelayed(refreshTask, 2000);

        bindViews(view);
        return view;
    }

    /**
     * Looks up every widget from the inflated layout, then runs one refreshState so that
     * visibility, dates and listeners are in place before the first timer tick.
     */
    private void bindViews(View view) {
        startDateText = (TextView) view.findViewById(R.id.tv_sdata);
        rtcDateText = (TextView) view.findViewById(R.id.tv_rtc_date);
        endDateText = (TextView) view.findViewById(R.id.tv_edata);
        factoryEndDateText = (TextView) view.findViewById(R.id.tv_factory_end_date);
        checkText = (TextView) view.findViewById(R.id.tv_check);
        checkCodeText = (TextView) view.findViewById(R.id.tv_check_code);
        genCheckCodeButton = (Button) view.findViewById(R.id.bt_gen_check_code);
        changeModeButton = (Button) view.findViewById(R.id.bt_change_mode);
        unlockButton = (Button) view.findViewById(R.id.bt_unlock);
        codeText = (TextView) view.findViewById(R.id.tv_code);
        rechargeCodeEdit = (EditText) view.findViewById(R.id.et_recharge_code);
        rechargeButton = (Button) view.findViewById(R.id.bt_recharge);
        renewalSButton = (Button) view.findViewById(R.id.bt_renewal_s);
        renewalRButton = (Button) view.findViewById(R.id.bt_renewal_r);
        resetButton = (CountDownButton) view.findViewById(R.id.bt_reset);
        localUpdateButton = (Button) view.findViewById(R.id.bt_local_update);
        powerOffButton = (CountDownButton) view.findViewById(R.id.bt_power_off);
        cmdEdit = (EditText) view.findViewById(R.id.et_cmd);
        sendCmdButton = (Button) view.findViewById(R.id.bt_send_cmd);
        sendModeText = (TextView) view.findViewById(R.id.tv_send_mode);
        clearCodeButton = (Button) view.findViewById(R.id.bt_clear_code);
        sendTcCmdButton = (Button) view.findViewById(R.id.bt_send_tc_cmd);
        tcCmdEdit = (EditText) view.findViewById(R.id.et_tc_cmd);
        tcLayout = (LinearLayout) view.findViewById(R.id.ll_tc);

        refreshState();
    }

    /**
     * 清理按键同步按键状态
     */
    private void refreshState() {
        // Re-read on every call, so the click listeners below always validate against the current
        // primary battery. The date and visibility logic instead reads the secondary battery from
        // BatteryPair each time.
        battery = BatteryPair.getInstance().getPrimaryBattery();

        // A non-null authority shows factory-end-date text, and admin() additionally shows the
        // raw-command rows. The version check further down runs later and decides the final
        // visibility of factoryEndDateText.
        AuthorityControl control = BaseActivity.loadAuthority();
        if (control != null) {
            factoryEndDateText.setVisibility(View.VISIBLE);
        } else {
            factoryEndDateText.setVisibility(View.GONE);
        }
        if (control != null && control.admin()) {
            tcLayout.setVisibility(View.VISIBLE);
        } else {
            tcLayout.setVisibility(View.GONE);
        }
        // Every listener in this method is replaced on each two-second refresh. Each new anonymous
        // listener sees the current field values, not captured copies.
        sendTcCmdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A carriage return is appended. The string is turned into bytes with the platform
                // default charset and hex-encoded without a separator before it is sent as command
                // 0x220.
                String str = tcCmdEdit.getText().toString() + "\r";
                sendCommand(0x220, ByteUtils.toHexString(str.getBytes(), ""));
            }
        });
        // Only secondary batteries whose version ends in CA, MX or GD show the start, RTC, end and
        // factory-end date rows; any other version, or a null version, hides all four.
        if (BatteryPair.getInstance().getSecondaryBattery().getBatVersion() != null &&
                (BatteryPair.getInstance().getSecondaryBattery().getBatVersion().endsWith("CA")
                        || BatteryPair.getInstance().getSecondaryBattery().getBatVersion().endsWith("MX")
                        || BatteryPair.getInstance().getSecondaryBattery().getBatVersion().endsWith("GD"))) {
            startDateText.setVisibility(View.VISIBLE);
            rtcDateText.setVisibility(View.VISIBLE);
            endDateText.setVisibility(View.VISIBLE);
            factoryEndDateText.setVisibility(View.VISIBLE);
        } else {
            startDateText.setVisibility(View.GONE);
            rtcDateText.setVisibility(View.GONE);
            endDateText.setVisibility(View.GONE);
            factoryEndDateText.setVisibility(View.GONE);
        }
        // Dates are filled only when activation state is 1. Otherwise each label keeps just its
        // resource prefix with no value.
        if (BatteryPair.getInstance().getSecondaryBattery().getAtivationState() == 1) {
            if (BatteryPair.getInstance().getSecondaryBattery().getStartDate("yyMMdd") != null) {
                startDateText.setText(R.string.str_start_using);
                startDateText.append(BatteryPair.getInstance().getSecondaryBattery().getStartDate("yyMMdd"));

                // A getBatChangBaoTime of -1 skips the computation, leaving the factory-end label
                // with only its prefix. A date that fails to parse also leaves it that way,
                // because sDate stays null.
                if (BatteryPair.getInstance().getSecondaryBattery().getBatChangBaoTime() != -1 && BatteryPair.getInstance().getSecondaryBattery().getStartDate("yyyyMMdd") != null) {
                    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                    Date sDate = null;
                    try {
                        sDate = dateFormat.parse(BatteryPair.getInstance().getSecondaryBattery().getStartDate("yyyyMMdd"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Calendar calendar;
                    factoryEndDateText.setText(R.string.str_f_e_d);
                    if (sDate != null) {
                        calendar = Calendar.getInstance();
                        calendar.setTime(sDate);
                        // MX versions count each unit as 30 days, and others add whole calendar
                        // months. From the same yyyyMMdd start with a value of 12, non-MX gives
                        // the same day one year later, while MX gives a date 360 days later.
                        if (BatteryPair.getInstance().getSecondaryBattery().getBatVersion() != null && BatteryPair.getInstance().getSecondaryBattery().getBatVersion().endsWith("MX")) {
                            calendar.add(Calendar.DAY_OF_YEAR, BatteryPair.getInstance().getSecondaryBattery().getBatChangBaoTime() * 30);
                        } else {
                            calendar.add(Calendar.MONTH, BatteryPair.getInstance().getSecondaryBattery().getBatChangBaoTime());
                        }
                        String f_str = dateFormat.format(calendar.getTime());
                        // Drops the first two digits of the yyyyMMdd result so that it matches the
                        // yyMMdd format used for the other date rows.
                        factoryEndDateText.append(f_str.substring(2));
                    }
                } else {
                    factoryEndDateText.setText(R.string.str_f_e_d);
                }
            } else {
                startDateText.setText(R.string.str_start_using);
            }
            if (BatteryPair.getInstance().getSecondaryBattery().getEndDate("yyMMdd") != null) {
                endDateText.setText(R.string.str_expire);
                endDateText.append(BatteryPair.getInstance().getSecondaryBattery().getEndDate("yyMMdd"));
            } else {
                endDateText.setText(R.string.str_expire);
            }
        } else {
            factoryEndDateText.setText(R.string.str_f_e_d);
            endDateText.setText(R.string.str_expire);
            startDateText.setText(R.string.str_start_using);
        }
        // Shown for any version, but the row itself is visible only for the CA/MX/GD versions
        // handled above.
        if (BatteryPair.getInstance().getSecondaryBattery().getRTCDate("yyMMdd") != null) {
            rtcDateText.setText("RTC：" + BatteryPair.getInstance().getSecondaryBattery().getRTCDate("yyMMdd"));
        } else {
            rtcDateText.setText("RTC");
        }
        // The power-off button needs both admin authority and a CA or GD version; the command 0x6c
        // is sent only after the confirmation dialog's positive button.
        if (control != null && control.admin() && BatteryPair.getInstance().getSecondaryBattery().getBatVersion() != null
                && (BatteryPair.getInstance().getSecondaryBattery().getBatVersion().endsWith("CA") || BatteryPair.getInstance().getSecondaryBattery().getBatVersion().endsWith("GD"))) {
            powerOffButton.setVisibility(View.VISIBLE);
        } else {
            powerOffButton.setVisibility(View.GONE);
        }

        powerOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendCommand(0x6c, "");
                    }
                }).setMessage(R.string.str_tip_waring_on_off_cmd).create().show();
            }
        });
        // Reset is hidden when BatVer is "1" on a non-CA version, or BatVer is "2" on a C8
        // version, provided the version does not end in GD. A null version or any other
        // combination shows it.
        if (BatteryPair.getInstance().getSecondaryBattery().getBatVersion() != null &&
                ((BatteryPair.getInstance().getSecondaryBattery().getBatVer().equals("1") && !BatteryPair.getInstance().getSecondaryBattery().getBatVersion().endsWith("CA")) ||
                        (BatteryPair.getInstance().getSecondaryBattery().getBatVer().equals("2") && BatteryPair.getInstance().getSecondaryBattery().getBatVersion().endsWith("C8"))) &&
                !BatteryPair.getInstance().getSecondaryBattery().getBatVersion().endsWith("GD")) {
            resetButton.setVisibility(View.GONE);
        } else {
            resetButton.setVisibility(View.VISIBLE);
        }
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(R.string.str_tip_warning)
                        .setMessage(getActivity().getResources().getString(R.string.str_reset_tip))
                        .setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts the CountDownButton's countdown before sending command
                                // 50. onPause cancels the countdown if the screen leaves.
                                resetButton.onStart();
                                sendCommand(50, "");
                            }
                        }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }
        });
        localUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommand(58, "");
            }
        });

        // The locale is chosen per API level (getLocales on 24 and up, the deprecated locale field
        // below) and is only logged.
        Locale l = Build.VERSION.SDK_INT >= 24 ? getResources().getConfiguration().getLocales().get(0) : getResources().getConfiguration().locale;
        Logger.logDebug("locale:" + l.toString());
        genCheckCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation order, each step returning with a toast: battery missing, no current
                // date, lock data not loaded yet, device locked (first lock byte 0x01). Only then
                // does the month/year picker open.
                if (battery == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_network_exc1));
                    return;
                }
                if (battery.getNowDate() == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_network_exc1));
                    return;
                }
                if (battery.getLockData() == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_load_data));
                    return;
                }
                if (battery.getLockData()[0] == 0x01) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_device_locked));
                    return;
                }
                // 续费的时候需要进行对时操作
                if (battery.isNeedTiming()) {
                    sendCommand(0x03A2, "");
                }
                showMonthYearPicker(getActivity());
            }
        });
        renewalSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (battery == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_network_exc1));
                    return;
                }
                if (battery.getNowDate() == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_network_exc1));
                    return;
                }
                // A battery that is active and whose effective date equals the localized perpetual
                // text cannot be renewed. The comparison is against the resource string, so it
                // follows the current language.
                if (battery.getAtivationState() == 1 && battery.getEffeDate(getActivity()) != null &&
                        battery.getEffeDate(getActivity()).equals(getResources().getString(R.string.str_perpetual))) {
                    showToast(getActivity().getResources().getString(R.string.str_yj));
                    return;
                }
                byte[] lockData = battery.getLockData();
                // This lock check rejects only when the first lock byte is 0x01 and bit 0 of
                // getTamper is set; a null lockData passes through to the picker.
                if (lockData != null && lockData[0] == 0x01 && (battery.getTamper() & 0x01) == 0x01) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_device_locked));
                    return;
                }
                // 续费的时候需要进行对时操作
                if (battery.isNeedTiming()) {
                    sendCommand(0x03A2, "");
                }
                // Set before the picker opens, because the picker's submit only records
                // selectedTime and pendingAction, and refreshState reads this value later.
                renewalType = 1;
                showTimePicker(getActivity(), getActivity().getResources().getString(R.string.str_tip_renewal_s));
            }
        });
        renewalRButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (battery == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_network_exc1));
                    return;
                }
                if (battery.getNowDate() == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_network_exc1));
                    return;
                }
                if (battery.getAtivationState() == 1 && battery.getEffeDate(getActivity()) != null &&
                        battery.getEffeDate(getActivity()).equals(getResources().getString(R.string.str_perpetual))) {
                    showToast(getActivity().getResources().getString(R.string.str_yj));
                    return;
                }
                byte[] lockData = battery.getLockData();
                if (lockData != null && lockData[0] == 0x01 && (battery.getTamper() & 0x01) == 0x01) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_device_locked));
                    return;
                }
                renewalType = 2;
                // 续费的时候需要进行对时操作
                if (battery.isNeedTiming()) {
                    sendCommand(0x03A2, "");
                }
                showTimePicker(getActivity(), getActivity().getResources().getString(R.string.str_tip_renewal_r));
            }
        });
        changeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the renewal buttons, a missing lock data or a tamper value of -1 only
                // shows a toast here. The null check on the next condition is what actually stops
                // the flow.
                if (battery == null || battery.getNowDate() == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_network_exc1));
                    return;
                }
                if (battery.getLockData() == null || battery.getTamper() == -1) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_load_data));
                }
                if (battery.getNowDate() == null || battery.getLockData() == null) {
                    return;
                }
                // Blocked when the device is locked and tamper bit 0 is set. pendingAction 3 then
                // makes refreshState call generateCheckCode with 0xFF and 0x00.
                if (battery.getLockData()[0] == 0x01 && (battery.getTamper() & 0x01) == 0x01) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_device_locked));
                    return;
                }
                pendingAction = 3;
                // 续费的时候需要进行对时操作
                if (battery.isNeedTiming()) {
                    sendCommand(0x03A2, "");
                }
                // Command 91 carries the localized downloading text. The check code itself is
                // produced later by refreshState, not here.
                sendCommand(91, getActivity().getResources().getString(R.string.str_downloading));
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (battery == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_network_exc1));
                    return;
                }
                if (battery.getNowDate() == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_network_exc1));
                    return;
                }
                if (battery.getLockData() == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_load_data));
                }
                if (battery.getNowDate() == null || battery.getLockData() == null) {
                    return;
                }
                // Unlock only makes sense on a locked device, so a first lock byte of 0x00 stops
                // here. Any other value continues to pendingAction 2, and the code is built with
                // zero arguments.
                if (battery.getLockData()[0] == 0x00) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_device_unlock));
                    return;
                }

                // 续费的时候需要进行对时操作
                if (battery.isNeedTiming()) {
                    sendCommand(0x03A2, "");
                }
                pendingAction = 2;
                sendCommand(91, getActivity().getResources().getString(R.string.str_downloading));
            }
        });

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String codeStr = rechargeCodeEdit.getText().toString();
                // An empty field falls back to the first item of the primary clip. It is copied
                // into the field so the user sees what was used; a missing clipboard, clip, item
                // or text each ends with the same toast.
                if (codeStr.length() == 0) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard == null) {
                        showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_pasteboard));
                        return;
                    }
                    ClipData clipData = clipboard.getPrimaryClip();
                    if (clipData == null) {
                        showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_pasteboard));
                        return;
                    }
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item == null || item.getText() == null) {
                        showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_pasteboard));
                        return;
                    }
                    codeStr = item.getText().toString();
                    rechargeCodeEdit.setText(codeStr);
                }
                try {
                    // The input is parsed as hex and DES-decrypted with the key from getRegEnKey;
                    // check codes are encrypted with getRegKey instead. A NumberFormatException
                    // raised anywhere in this block is caught below.
                    byte[] codes = ByteUtils.hexToBytes(codeStr);
                    byte[] key = ByteUtils.hexToBytes(SdkUtils.getRegEnKey(getActivity()));
                    codes = BleOtaManager.decryptDes(key, codes);
                    // At least four bytes are needed for the two checksum bytes at the front and
                    // the four timestamp bytes read from the end in the fallback branch.
                    if (codes == null || codes.length < 4) {
                        showToast(getActivity().getResources().getString(R.string.str_tip_input_data_len_exc));
                        return;
                    }
                    // Checksum over bytes 2 to the end, matched against bytes 0 and 1. A match
                    // stores the decrypted bytes on the battery and sends them as hex with command
                    // 0x68.
                    byte[] checksums = ByteUtils.checksum(codes, 2, codes.length);
                    if (checksums != null && checksums[0] == codes[0] && checksums[1] == codes[1]) {
                        battery.setWriteData(codes);
                        sendCommand(0x68, ByteUtils.toHexString(codes, ""));
                    } else if (codes[0] == (byte) 0x01 || codes[0] > 3) {
                        showToast(getActivity().getResources().getString(R.string.str_tip_check_exc));
                        return;
                    } else {
                        long now = System.currentTimeMillis();
                        int nowSeconds = (int) (now / 1000);
                        // The last four bytes form a little-endian Unix time in seconds. For
                        // example, trailing bytes 00 10 00 00 give 0x00001000 = 4096.
                        int codeSeconds = (codes[codes.length - 4] & 0xFF) +
                                ((codes[codes.length - 3] & 0xFF) << 8) +
                                ((codes[codes.length - 2] & 0xFF) << 16) +
                                ((codes[codes.length - 1] & 0xFF) << 24);
                        // The window is 72 * 3600 = 259200 seconds either side of the phone's
                        // clock; anything further off is refused.
                        if (Math.abs(nowSeconds - codeSeconds) > 72 * 3600) {
                            showToast(getActivity().getResources().getString(R.string.str_tip_check_exc));
                            return;
                        }
                        // Bytes 0 and 1 read big-endian. For example, 0x02 and 0x10 give 0x0210 =
                        // 528, which is sent as decimal text with command 0x72.
                        int authnum = ((codes[0] & 0xFF) << 8) + (codes[1] & 0xFF);


                        // 提示发送授权码
                        sendCommand(0x80, ByteUtils.toHexStringRange(codes, 0, codes.length - 4, ""));
                        // Runs after command 0x80, which carries every byte except the four
                        // timestamp bytes.
                        sendCommand(0x72, authnum + "");
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    showToast(getResources().getString(R.string.str_tips_abnormal_pasteboard));
                    return;
                }
            }
        });

        // Runs on every refresh while an action is pending, so generation is retried every two
        // seconds until generateCheckCode returns non-null.
        if (pendingAction != 0) {
            pollCount++;

            // Cleared first so that the length test further down sees a code only in the pass
            // where generation succeeded. Otherwise the same code would be copied and resent on
            // every refresh.
            checkCodeText.setText("");
            if (pendingAction == 2) {
                // Each branch encrypts the generated bytes with DES under the hex key from
                // getRegKey. It shows them as unseparated hex, clears pendingAction so this runs
                // once, and sends command 91 with an empty string.
                byte[] checkBytes = battery.generateCheckCode((byte) 0x00, (byte) 0x00);
                if (checkBytes != null) {
                    byte[] keys = BleOtaManager.encryptDes(ByteUtils.hexToBytes(SdkUtils.getRegKey(getActivity())), checkBytes);
                    checkCodeText.setText(ByteUtils.toHexString(keys, ""));
                    pendingAction = 0;
                    sendCommand(91, "");
                }
            } else if (pendingAction == 1) {
                byte[] checkBytes = battery.generateCheckCode((byte) selectedTime, renewalType);
                if (checkBytes != null) {
                    byte[] keys = BleOtaManager.encryptDes(ByteUtils.hexToBytes(SdkUtils.getRegKey(getActivity())), checkBytes);
                    checkCodeText.setText(ByteUtils.toHexString(keys, ""));
                    pendingAction = 0;
                    sendCommand(91, "");
                }
            } else if (pendingAction == 3) {
                // Mode change uses 0xFF as the first generateCheckCode argument, where unlock uses
                // 0x00 and renewal uses the selected time.
                byte[] checkBytes = battery.generateCheckCode((byte) 0xFF, (byte) 0x00);
                if (checkBytes != null) {
                    byte[] keys = BleOtaManager.encryptDes(ByteUtils.hexToBytes(SdkUtils.getRegKey(getActivity())), checkBytes);
                    checkCodeText.setText(ByteUtils.toHexString(keys, ""));
                    pendingAction = 0;
                    sendCommand(91, "");
                }
            }
            String code = checkCodeText.getText().toString();
            // Only a code longer than 15 hex characters counts as generated. It is placed on the
            // clipboard and sent with command 0x67.
            if (code.length() > 15) {
                pollCount = 0;

                ClipboardManager clipManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", code);
                clipManager.setPrimaryClip(clipData);

                sendCommand(0x67, code);

            }
        }


        // The free-form command row and the send-mode toggle are shown only to admin authorities.
        if (control != null && control.admin()) {
            sendCmdButton.setVisibility(View.VISIBLE);
            cmdEdit.setVisibility(View.VISIBLE);
            sendModeText.setVisibility(View.VISIBLE);
        } else {
            sendCmdButton.setVisibility(View.GONE);
            cmdEdit.setVisibility(View.GONE);
            sendModeText.setVisibility(View.GONE);
        }

        sendModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Alternates sendMode between 0 and 1 and swaps the background color to match. The
                // new mode is sent as "0" or "1" with command 0x7f.
                if (sendMode == 0) {
                    sendModeText.setBackgroundColor(0xFF00FFFF);
                    sendMode = 1;
                } else {
                    sendModeText.setBackgroundColor(0xFFFFFFFF);
                    sendMode = 0;
                }
                sendCommand(0x7f, sendMode + "");
            }
        });

        sendCmdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmdStr = cmdEdit.getText().toString();
                byte[] cmds = ByteUtils.hexToBytes(cmdStr);
                // The input must parse as hex and be an even number of characters, at least 4 (two
                // bytes). The original text, not the parsed bytes, is sent with command 0x80.
                if (cmds == null || cmdStr.length() < 4 || cmdStr.length() % 2 != 0) {
                    showToast("长度异常");
                    return;
                }
                sendCommand(0x80, cmdStr);
            }
        });
        clearCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommand(0x21c, "");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops a running reset countdown when the screen is paused. The field is null if onPause
        // comes before onCreateView.
        if (resetButton != null) {
            resetButton.onCancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the polling loop; without this RefreshTask would keep reposting itself after the
        // view is gone.
        uiHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Prefers the listener stored in onAttach and falls back to the host activity if it implements
     * the interface. With neither, the command is silently dropped.
     */
    public void sendCommand(int cmdType, String cmdStr) {
        if (listener != null) {
            listener.controlSendCommand(cmdType, cmdStr);
        } else if (getActivity() instanceof OnControlFragmentInteractionListener) {
            ((OnControlFragmentInteractionListener) getActivity()).controlSendCommand(cmdType, cmdStr);
        }
    }

    private void showToast(String str) {
        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time, so listener is
        // non-null between onAttach and onDetach.
        if (context instanceof OnControlFragmentInteractionListener) {
            listener = (OnControlFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that sendCommand falls back to the activity check after detaching.
        listener = null;
    }


    /**
     * The host receives a numeric command type and a string payload, which is hex, decimal text, a
     * display string or empty depending on the caller.
     */
    public interface OnControlFragmentInteractionListener {
        void controlSendCommand(int cmdType, String cmdStr);
    }

    private void showMonthYearPicker(Context context) {
        // Returns while the previous dialog is still showing, so repeated clicks do not stack
        // dialogs.
        if (monthYearDialog != null && monthYearDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View pickView = LayoutInflater.from(context).inflate(R.layout.wheel_picker_dialog, null);
        final WheelView monthView = (WheelView) pickView.findViewById(R.id.wp_month);
        final WheelView yearView = (WheelView) pickView.findViewById(R.id.wp_year);
        // Indexes equal the displayed numbers, so selectedTime below is computed from
        // getSelectedIndex directly.
        final String[] years = new String[]{"0", "1", "2", "3", "4", "5"};
        final String[] months = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
        monthView.setItems(months, 2);
        monthView.setTextSize(18);
        yearView.setItems(years, 1);
        yearView.setTextSize(18);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setNeutralButton(R.string.str_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int nowMonth = monthView.getSelectedIndex();
                int nowYear = yearView.getSelectedIndex();
                // A zero-length choice resets selectedTime and leaves pendingAction untouched, so
                // nothing is generated.
                if (nowMonth == 0 && nowYear == 0) {
                    selectedTime = 0;
                    showToast(getActivity().getResources().getString(R.string.str_tip_time_0));
                    return;
                }
                pendingAction = 1;
                // Total months. For example, year index 2 and month index 3 give 2 * 12 + 3 = 27.
                selectedTime = (nowYear * 12 + nowMonth);
                sendCommand(91, getActivity().getResources().getString(R.string.str_downloading));
            }
        });
        builder.setTitle(R.string.str_tip_add_time);
        builder.setView(pickView);
        monthYearDialog = builder.create();
        // Not cancelable, so the dialog closes only through its cancel or submit button.
        monthYearDialog.setCancelable(false);
        monthYearDialog.show();
    }


    private void showTimePicker(Context context, String choose) {
        // Same single-instance guard as the month/year picker, using timePickerDialog.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View pickView = LayoutInflater.from(context).inflate(R.layout.dialog_select_time_picker, null);
        final WheelView monthView = (WheelView) pickView.findViewById(R.id.wp_ten_digit);
        final WheelView yearView = (WheelView) pickView.findViewById(R.id.wp_digit);
        // Both wheels share this list: indexes 0 to 9 are the digits, and index 10 is the
        // localized perpetual text.
        final String[] years = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", getActivity().getResources().getString(R.string.str_perpetual)};
        yearView.setItems(years, 2);
        yearView.setTextSize(18);
        monthView.setItems(years, 1);
        monthView.setTextSize(18);
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setNeutralButton(R.string.str_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // nowYear comes from the wp_ten_digit wheel and nowMonth from the wp_digit wheel.
                int nowMonth = yearView.getSelectedIndex();
                int nowYear = monthView.getSelectedIndex();
                if (nowMonth == 0 && nowYear == 0) {
                    selectedTime = 0;
                    showToast(getActivity().getResources().getString(R.string.str_tip_time_0));
                    return;
                }
                // Perpetual on either wheel overrides the other wheel and sets 20 * 12 = 240. Cast
                // to byte in generateCheckCode, that keeps the bit pattern 0xF0.
                if (nowYear == 10 || nowMonth == 10) {
                    pendingAction = 1;
                    selectedTime = 20 * 12;
                    sendCommand(91, getActivity().getResources().getString(R.string.str_downloading));
                    return;
                }
                pendingAction = 1;
                // Two decimal digits. For example, a tens wheel at 1 and a digits wheel at 5 give
                // 1 * 10 + 5 = 15.
                selectedTime = (nowYear * 10 + nowMonth);
                sendCommand(91, getActivity().getResources().getString(R.string.str_downloading));
            }
        });
        builder.setTitle(choose);
        builder.setView(pickView);
        timePickerDialog = builder.create();
        timePickerDialog.setCancelable(false);
        timePickerDialog.show();
    }

}
