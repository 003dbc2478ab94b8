/*
 * Shows a live diagnostic panel for a battery: switch status bits, current, temperatures, up to
 * twenty cell voltages, fault and sound codes, firmware version and GPS/GPRS link state, plus
 * controls that send commands. onCreateView inflates the layout into mView, and onResume calls
 * bindViews, which looks up every widget, builds the senior dialog and paints once through
 * refreshStatus. onResume then posts RefreshTask, which calls refreshStatus and reposts itself
 * every 2000 ms on the main looper until onPause removes it. Each refresh reloads the authority
 * settings and both batteries from the BatteryPair singleton: displayed values come from
 * getSecondaryBattery, while most black-or-gray colouring follows getPrimaryBattery. Buttons and
 * long-presses pass numeric command ids through sendCommand to the CommandListener captured in
 * onAttach.
 */
package com.pelmenia.lt.ui.admin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.ui.BaseActivity;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;

import java.util.Locale;

/**
 * The hosting context must implement CommandListener, because onAttach throws otherwise. No
 * reading is passed in: every value is pulled from BatteryPair on each refresh.
 */
public class DeviceCheckFragment extends Fragment {

    /**
     * Bound to the main looper, so RefreshTask runs on the UI thread, where refreshStatus may
     * change views directly.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance is used for posting, reposting and removal, so removeCallbacks in
     * onPause finds the pending run by identity and stops the chain.
     */
    protected final Runnable refreshTask = new RefreshTask();
    private Context mContext;
    /**
     * Root of the main layout, set in onCreateView. bindViews reads all main-screen widgets from
     * it, so bindViews must not run before onCreateView.
     */
    private View mView;
    private TextView chgStateText;
    private TextView dsgStateText;
    private TextView chgDischgText;
    private TextView chgSText;
    private TextView chgHText;
    private TextView chg0Text;
    /**
     * Labels whose names start with tip carry the press-and-hold explanations and are coloured
     * separately from the values beside them, since a label can stay black while its value is
     * gray.
     */
    private TextView tipStatusText;
    private TextView tipDsgText;
    private TextView tipChgDText;
    private TextView tipChgSText;
    private TextView tipChgHText;
    private TextView tipChg0Text;
    private TextView exTemp1Text;
    private TextView exTemp2Text;
    private TextView inTemp1Text;
    private TextView inTemp2Text;
    private TextView tipCurText;
    private TextView tipTemp1Text;
    private TextView tipTemp2Text;
    private TextView tipInTemp1Text;
    private TextView tipInTemp2Text;
    private TextView tipBat1Text;
    private TextView tipBat2Text;
    private TextView tipBat3Text;
    private TextView tipBat4Text;
    private TextView tipBat5Text;
    private TextView tipBat6Text;
    private TextView tipBat7Text;
    private TextView tipBat8Text;
    private TextView tipBat9Text;
    private TextView tipBat10Text;
    /**
     * Cell voltage values 1 to 10. Values 11 to 20 and their labels are made visible only when the
     * reported cell count is above 10.
     */
    private TextView v1Text;
    private TextView v2Text;
    private TextView v3Text;
    private TextView v4Text;
    private TextView v5Text;
    private TextView v6Text;
    private TextView v7Text;
    private TextView v8Text;
    private TextView v9Text;
    private TextView v10Text;
    private TextView tipBat11Text;
    private TextView tipBat12Text;
    private TextView tipBat13Text;
    private TextView tipBat14Text;
    private TextView tipBat15Text;
    private TextView tipBat16Text;
    private TextView tipBat17Text;
    private TextView tipBat18Text;
    private TextView tipBat19Text;
    private TextView tipBat20Text;
    private TextView v11Text;
    private TextView v12Text;
    private TextView v13Text;
    private TextView v14Text;
    private TextView v15Text;
    private TextView v16Text;
    private TextView v17Text;
    private TextView v18Text;
    private TextView v19Text;
    private TextView v20Text;
    private TextView batVersionText;
    private TextView stm32StatusText;
    private TextView lastCodeTipText;
    private TextView lastVoiceCodeTipText;
    private TextView curCodeTipText;
    private TextView curVoiceCodeTipText;
    private TextView mosErrorTipText;
    private TextView lastCodeText;
    private TextView lastVoiceCodeText;
    private TextView curCodeText;
    private TextView curVoiceCodeText;
    private TextView mosErrorCodeText;
    private TextView currentText;
    private TextView batVolTipText;
    private TextView chargeCodeText;
    private TextView batCupText;
    private TextView batCupPText;
    private TextView batTotalCupText;
    /**
     * Every widget from here to carStateText lives in the senior dialog's content view, not in
     * mView, and is looked up from view after initSeniorDialog runs.
     */
    private TextView curText;
    private TextView fcHighText;
    private TextView fcLowText;
    private TextView highText;
    private TextView lowText;
    private TextView userTypeText;
    private TextView lockTimeText;
    private TextView stopTimeText;
    private TextView mosBaseVolText;
    private TextView mosVolText;
    private TextView carChangeText;
    private TextView overVolChangeText;
    private TextView curPwmText;
    private TextView mosNumText;
    private TextView zhengJiTempText;
    private TextView fuJiTempText;
    private TextView overCurTimesText;
    private TextView balanceErrorText;
    private TextView balanceStateText;
    private TextView gpsStateText;
    private TextView gprsStateText;
    private TextView gprsCsqText;
    private TextView carStateText;

    private Button swButton;
    private Button shareLogButton;
    private Button debugCodeButton;
    private Button voiceCodeButton;
    private Button seniorButton;
    private Button shutdownButton;
    /**
     * Replaced from BatteryPair at the start of every refreshStatus. The version helpers and the
     * user-type long-press read whatever the latest refresh stored.
     */
    private Battery batteryData;
    /**
     * The single press-and-hold tip shared by all tip labels. showTipDialog will not open a second
     * one while this one is showing, and the touch listeners dismiss it on release or cancel.
     */
    private AlertDialog tipDialog;
    /**
     * Reloaded on every refresh. When it is null, every authority-gated item takes its hidden or
     * plain branch.
     */
    private AuthorityControl authority;
    private byte reserveFlag1 = 0;
    private byte reserveFlag2 = 0;
    /**
     * Help text for the debug-code button. Entries are separated by CRLF pairs and shown in a
     * scrollable TextView by showHelpDialog.
     */
    private String debugCodeHelp = "行动码：\r\n1.开机时检测到低电压且有大电流\r\n2.高温\r\n3.低电压且电压低於1.6V\r\n4.10S低电压检测后，进入低电压\r\n5.超电流\r\n6.检测低电压10秒期间内有大电流且电压低於1.6V\r\n7.检测低电压10秒期间内电流小於90A\r\n8.开机时检测到低电压时,过了2S后关闭放电\r\n9.8节中连续四节错误\r\n10.拆机关机（行动码）\r\n11.EEProm 出错\r\n12.EEProm数据校验失败\r\n13.销售模式已过随机增加日期\r\n14.超压充电\r\n15.取消电量锁定\r\n16.商用\r\n17.超压检测模块坏了\r\n18.密码验证天数已超过\r\n19.试用次数用完不激活\r\n20.RTC 初始化错误\r\n21.发电机的次数使用完\r\n23.检测到充放电MOS 坏了\r\n25.串路\r\n26.检测到充放电MOS 坏了（有声音）\r\n27.MOS基础值出错\r\n28.充电时，检测到充放电MOS 出错\r\n37.I2C 错误\r\n38.EEPROM 写入与读出不相同\r\n39.充电时检测到MOS坏了\r\n50.超压预警\r\n60.正极桩头高温\r\n61.负极桩头高温\r\n76.防水检测\r\n77.平衡坏了\r\n78.蓝牙板发出的测试完成\r\n100.测试模式：平衡坏了\r\n101.读电压不正确\r\n102.读电流不正确\r\n103.温度不正确\r\n105.GPRS 串口不通\r\n106.EEPROM 读写出错\r\n自检码：\r\n1.放电MOS 错误\r\n2.超压充电\r\n3.开机，无开mos,或0v,或恒流mos, 电流大于2A \r\n4.预留 \r\n5.预留 \r\n6.无开mos,或0v,或恒流mos, 电流大于2A \r\n7.超压充电模块坏";
    /**
     * Help text for the voice-code button, shown the same way as debugCodeHelp.
     */
    private String voiceCodeHelp = "声音码：\r\n1.4V高压   4长声\r\n2.低压  4短音/4短1长\r\n3.电量锁定 2短(3.25-3.1V) 3短(3.1-2.1V)\r\n4.超流90A~100A   2长1短\r\n5.超流100A~200A(15-25)  2长2短\r\n6.超流200A~300A(25-35)  2长3短\r\n7.超流300A~400A(35-45)  2长4短\r\n8.超流400A~500A(45-55)  2长5短\r\n9.超流500A~600A(55-65)  2长6短\r\n10.超流600A~700A(65-75) 2长7短\r\n11.超流700A~800A(75-85)  2长8短\r\n12.超流800A~900A(85-95)  2长9短\r\n13.超流900A~1000A(95-105)  2长10短\r\n14.超流1000A~1100A(105-115)  2长11短\r\n15.超流1100A以上(115-125)  2长13短\r\n16.短路  2长12短\r\n17.电池高温  1短3长\r\n18.Mos高温  2短3长\r\n19.306 高温  3短3长\r\n20.306 高温  4短3长\r\n21.销售随机加月份到期  声音取消\r\n22.租赁到期第一次打火  1长\r\n23.试用次数剩一次  打火后15短\r\n.24.EEProm  错误  开机后6短\r\n25.试用完激活  打火后6长\r\n26.EEProm  数据校验出错  开机后7短\r\n27.两个按键激活防拆  1长\r\n28.放电自检MOS 出错  1长3短1长 \r\n28.放电自检MOS 出错  1短\r\n29.租赁到期二次启动  2长\r\n30.取消电量锁定  1长三短\r\n31.日期格式出错   无声音\r\n32.开机充电超压检测   1短\r\n33.开机无开mos,或0v,或恒流mos, 电流大于2A  1短\r\n34.无开mos,或0v,或恒流mos, 电流大于2A   1短\r\n35.预留\r\n36.充电中要关机  5短循环3次\r\n37.充电，高压在充电  1短\r\n38.充电时充或放电MOS 坏了  间隔3秒发1秒声音\r\n39.防拆采集基础值时出错  间隔10秒发1声短音\r\n40.GPS 断油状态  单声叫45秒\r\n50.超流1200A~1300A13  2长15短\r\n51.超流1300A~1400 2长15短\r\n52.超流1400A~1500  2长15短\r\n53.超流1500A~1600A  2长15短\r\n54.超流1600A~1700A 2长15短\r\n55.超流1700A~1800A  2长15短\r\n56.超流1800A~1900A  2长15短";
    /**
     * Content view of the senior dialog. initSeniorDialog inflates a new one on each call, and
     * bindViews reads the senior fields from it.
     */
    private View view;
    /**
     * Built by initSeniorDialog but shown only by the senior button. It cannot be cancelled, so
     * only its positive button closes it.
     */
    private AlertDialog seniorDialog;
    /**
     * Set in onAttach and cleared in onDetach. While it is null, sendCommand falls back to the
     * hosting activity.
     */
    private CommandListener listener;
    private String firstParam;
    private String secondParam;

    /**
     * Stores both strings in the arguments Bundle under the keys param1 and param2, so that the
     * framework hands them back when it recreates the fragment. onCreate reads them out again.
     */
    public static DeviceCheckFragment newInstance(String param1, String param2) {
        DeviceCheckFragment fragment = new DeviceCheckFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor rather than
        // newInstance. Both fields then stay null.
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        // Attaching it here as well would add it twice.
        mView = inflater.inflate(R.layout.fragment_device_check, container, false);
        return mView;
    }

    /**
     * Forwards a command id and its text payload to whoever handles commands. The listener stored
     * in onAttach comes first. If that is null, the activity is used instead when it implements
     * CommandListener.
     */
    public void sendCommand(final int commandId, final String data) {
        if (listener != null) {
            listener.onCommand(commandId, data);
        } else {
            // Reached only while listener is null, which means before onAttach or after onDetach.
            // If the activity is absent or does not implement the interface, the command is
            // dropped without notice.
            if (getActivity() instanceof CommandListener) {
                ((CommandListener) getActivity()).onCommand(commandId, data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up again on every resume. This also rebuilds the senior dialog and
        // paints one refresh at once, so values appear without waiting for the timer.
        bindViews();
        // The periodic chain starts 2000 ms after resume, and RefreshTask keeps it going from then
        // on.
        uiHandler.postDelayed(refreshTask, 2 * 1000);
    }

    /**
     * Builds the admin form of the version label, name_hardware, by slicing fixed positions of
     * getBatVersion. Characters 3 to 4 equal to 24 and character 10 equal to 1 select the C8
     * branch. For example, ABC24DEFGH1JKLMN gives H1JKL_C8. Otherwise a seven-character name is
     * cut, one of three two-digit prefixes is stripped, and the last two characters are appended
     * as the hardware suffix.
     */
    private String getVersionForDisplay() {
        String version = batteryData.getBatVersion();
        Logger.logDebug("version" + version);
        String hardwareVersion = "";
        String batName = "";
        // A null version returns an empty label before any slicing happens.
        if (version == null) {
            return "";
        }
        // The fixed slices below need version to hold at least 14 characters, and the paraNo
        // branch needs paraNo to hold at least 9.
        String hwVer = version.substring(10, 11);

        String modelVer = version.substring(3, 5);
        if (hwVer.equals("1") && modelVer.equals("24")) {
            batName = version.substring(9, 14);

            hardwareVersion = "C8";
        } else {
            // Both branches produce the same seven-character width. One takes version characters 6
            // to 9 plus paraNo characters 6 to 8. The other takes version characters 6 to 12.
            if (batteryData.getParaNo() != null) {
                batName = version.substring(6, 10) + batteryData.getParaNo().substring(6, 9);
            } else {
                batName = version.substring(6, 13);
            }
            // Each of the three prefixes drops the first three characters. For example, version
            // XYZ30Q1609876543R2 with no paraNo gives 1609876, which starts with 16 and becomes
            // 9876. With suffix R2 the result is 9876_R2.
            if (batName.startsWith("10")) {
                batName = batName.substring(3);
            } else if (batName.startsWith("16")) {
                batName = batName.substring(3);
            } else if (batName.startsWith("02")) {
                batName = batName.substring(3);
            }
            // Every non-C8 version takes its last two characters as the hardware suffix, whatever
            // the string's length.
            hardwareVersion = version.substring(version.length() - 2);
        }
        version = batName + "_" + hardwareVersion;
        Logger.logDebug("version" + version);
        return version;
    }

    /**
     * Same slicing as getVersionForDisplay, but it never consults paraNo and does not log. The
     * non-C8 name therefore always comes from version characters 6 to 12. For example,
     * XYZ30Q1609876543R2 gives 9876_R2 here too.
     */
    private String getShortVersion() {
        String version = batteryData.getBatVersion();
        String hardwareVersion = "";
        String batName = "";
        if (version == null) {
            return "";
        }
        String hwVer = version.substring(10, 11);

        String modelVer = version.substring(3, 5);
        if (hwVer.equals("1") && modelVer.equals("24")) {
            batName = version.substring(9, 14);
            hardwareVersion = "C8";
        } else {
            batName = version.substring(6, 13);
            if (batName.startsWith("10")) {
                batName = batName.substring(3);
            } else if (batName.startsWith("16")) {
                batName = batName.substring(3);
            } else if (batName.startsWith("02")) {
                batName = batName.substring(3);
            }
            hardwareVersion = version.substring(version.length() - 2);
        }
        version = batName + "_" + hardwareVersion;
        return version;
    }

    /**
     * Looks up every main-screen widget from mView, then builds the senior dialog and looks up its
     * fields, and finally paints one refresh.
     */
    private void bindViews() {
        chgStateText = mView.findViewById(R.id.tv_status);
        dsgStateText = mView.findViewById(R.id.tv_dsg);
        chgDischgText = mView.findViewById(R.id.tv_chg_d);
        chgSText = mView.findViewById(R.id.tv_chg_s);
        chgHText = mView.findViewById(R.id.tv_chg_h);
        chg0Text = mView.findViewById(R.id.tv_chg_0);
        tipStatusText = mView.findViewById(R.id.tv_tip_status);
        tipDsgText = mView.findViewById(R.id.tv_tip_dsg);
        tipChgDText = mView.findViewById(R.id.tv_tip_chg_d);
        tipChgSText = mView.findViewById(R.id.tv_tip_chg_s);
        tipChgHText = mView.findViewById(R.id.tv_tip_chg_h);
        tipChg0Text = mView.findViewById(R.id.tv_tip_chg_0);
        exTemp1Text = mView.findViewById(R.id.tv_ex_temp1);
        exTemp2Text = mView.findViewById(R.id.tv_ex_temp2);
        inTemp1Text = mView.findViewById(R.id.tv_in_temp1);
        inTemp2Text = mView.findViewById(R.id.tv_in_temp2);
        tipCurText = mView.findViewById(R.id.tv_tip_cur);
        tipTemp1Text = mView.findViewById(R.id.tv_tip_temp1);
        tipTemp2Text = mView.findViewById(R.id.tv_tip_temp2);
        tipInTemp1Text = mView.findViewById(R.id.tv_tip_in_temp1);
        tipInTemp2Text = mView.findViewById(R.id.tv_tip_in_temp2);
        tipBat1Text = mView.findViewById(R.id.tv_tip_bat1);
        tipBat2Text = mView.findViewById(R.id.tv_tip_bat2);
        tipBat3Text = mView.findViewById(R.id.tv_tip_bat3);
        tipBat4Text = mView.findViewById(R.id.tv_tip_bat4);
        tipBat5Text = mView.findViewById(R.id.tv_tip_bat5);
        tipBat6Text = mView.findViewById(R.id.tv_tip_bat6);
        tipBat7Text = mView.findViewById(R.id.tv_tip_bat7);
        tipBat8Text = mView.findViewById(R.id.tv_tip_bat8);
        tipBat9Text = mView.findViewById(R.id.tv_tip_bat9);
        tipBat10Text = mView.findViewById(R.id.tv_tip_bat10);
        v1Text = mView.findViewById(R.id.tv_v1);
        v2Text = mView.findViewById(R.id.tv_v2);
        v3Text = mView.findViewById(R.id.tv_v3);
        v4Text = mView.findViewById(R.id.tv_v4);
        v5Text = mView.findViewById(R.id.tv_v5);
        v6Text = mView.findViewById(R.id.tv_v6);
        v7Text = mView.findViewById(R.id.tv_v7);
        v8Text = mView.findViewById(R.id.tv_v8);
        v9Text = mView.findViewById(R.id.tv_v9);
        v10Text = mView.findViewById(R.id.tv_v10);
        tipBat11Text = mView.findViewById(R.id.tv_tip_bat11);
        tipBat12Text = mView.findViewById(R.id.tv_tip_bat12);
        tipBat13Text = mView.findViewById(R.id.tv_tip_bat13);
        tipBat14Text = mView.findViewById(R.id.tv_tip_bat14);
        tipBat15Text = mView.findViewById(R.id.tv_tip_bat15);
        tipBat16Text = mView.findViewById(R.id.tv_tip_bat16);
        tipBat17Text = mView.findViewById(R.id.tv_tip_bat17);
        tipBat18Text = mView.findViewById(R.id.tv_tip_bat18);
        tipBat19Text = mView.findViewById(R.id.tv_tip_bat19);
        tipBat20Text = mView.findViewById(R.id.tv_tip_bat20);
        v11Text = mView.findViewById(R.id.tv_v11);
        v12Text = mView.findViewById(R.id.tv_v12);
        v13Text = mView.findViewById(R.id.tv_v13);
        v14Text = mView.findViewById(R.id.tv_v14);
        v15Text = mView.findViewById(R.id.tv_v15);
        v16Text = mView.findViewById(R.id.tv_v16);
        v17Text = mView.findViewById(R.id.tv_v17);
        v18Text = mView.findViewById(R.id.tv_v18);
        v19Text = mView.findViewById(R.id.tv_v19);
        v20Text = mView.findViewById(R.id.tv_v20);
        batVersionText = mView.findViewById(R.id.tv_bat_version);
        stm32StatusText = mView.findViewById(R.id.tv_stm32_status);
        swButton = mView.findViewById(R.id.bt_sw);
        shareLogButton = mView.findViewById(R.id.bt_share_log);
        lastCodeTipText = mView.findViewById(R.id.tv_last_code_tip);
        lastVoiceCodeTipText = mView.findViewById(R.id.tv_last_voice_code_tip);
        curCodeTipText = mView.findViewById(R.id.tv_cur_code_tip);
        curVoiceCodeTipText = mView.findViewById(R.id.tv_cur_voice_code_tip);
        mosErrorTipText = mView.findViewById(R.id.tv_mos_error_tip);
        lastCodeText = mView.findViewById(R.id.tv_last_code);
        lastVoiceCodeText = mView.findViewById(R.id.tv_last_voice_code);
        curCodeText = mView.findViewById(R.id.tv_cur_code);
        curVoiceCodeText = mView.findViewById(R.id.tv_cur_voice_code);
        mosErrorCodeText = mView.findViewById(R.id.tv_mos_error_code);
        currentText = mView.findViewById(R.id.tv_current);
        batVolTipText = mView.findViewById(R.id.tv_tip_bat_vol);
        chargeCodeText = mView.findViewById(R.id.tv_charge_code);
        debugCodeButton = mView.findViewById(R.id.bt_debug_code);
        voiceCodeButton = mView.findViewById(R.id.bt_voice_code);
        seniorButton = mView.findViewById(R.id.bt_senior);
        shutdownButton = mView.findViewById(R.id.bt_shutdown_check);
        batCupText = mView.findViewById(R.id.tv_bat_cup);
        batTotalCupText = mView.findViewById(R.id.tv_bat_total_cup);
        batCupPText = mView.findViewById(R.id.tv_bat_cup_p);

        // Must come before the lookups below. They search the view this call creates, which is
        // null until it runs, and each resume replaces both the view and the dialog with fresh
        // ones.
        initSeniorDialog();
        curText = view.findViewById(R.id.tv_cur);
        fcHighText = view.findViewById(R.id.tv_fc_high);
        fcLowText = view.findViewById(R.id.tv_fc_low);
        highText = view.findViewById(R.id.tv_high);
        lowText = view.findViewById(R.id.tv_low);
        userTypeText = view.findViewById(R.id.tv_uer_type);
        lockTimeText = view.findViewById(R.id.tv_lock_time);
        stopTimeText = view.findViewById(R.id.tv_stop_time);
        mosBaseVolText = view.findViewById(R.id.tv_mos_base_vol);
        mosVolText = view.findViewById(R.id.tv_mos_vol);
        carChangeText = view.findViewById(R.id.tv_car_change);
        overVolChangeText = view.findViewById(R.id.tv_over_vol_change);
        curPwmText = view.findViewById(R.id.tv_cur_pwm);
        mosNumText = view.findViewById(R.id.tv_mos_num);
        zhengJiTempText = view.findViewById(R.id.tv_zheng_ji_temp);
        fuJiTempText = view.findViewById(R.id.tv_fu_ji_temp);
        overCurTimesText = view.findViewById(R.id.tv_over_cur_times);
        balanceErrorText = view.findViewById(R.id.tv_balance_error);
        balanceStateText = view.findViewById(R.id.tv_balance_state);
        gpsStateText = view.findViewById(R.id.tv_gps_state);
        gprsStateText = view.findViewById(R.id.tv_gprs_state);
        gprsCsqText = view.findViewById(R.id.tv_gprs_csq);
        carStateText = view.findViewById(R.id.tv_car_state);
        refreshStatus();
    }

    /**
     * Repaints the whole panel from current data. It also re-creates every touch, click and
     * long-click listener, so each two-second tick replaces the previous listeners. Values are
     * read from the battery returned by getSecondaryBattery, while colours mostly follow the one
     * returned by getPrimaryBattery.
     */
    private void refreshStatus() {
        // Authority is reloaded on every tick, so permission changes show up within one refresh
        // period.
        authority = BaseActivity.loadAuthority();
        batteryData = BatteryPair.getInstance().getSecondaryBattery();

        // Bit mapping of the status byte: 0x01 sets chg0Text, 0x02 chgHText, 0x04 chgSText, 0x08
        // chgDischgText and 0x10 dsgStateText, and 0x80 chooses between the charge and discharge
        // wording. For example, 0x81 turns chg0 on and shows the charging state.
        byte mosStatus = (byte) batteryData.getMosStatus();
        // -1 marks an unknown status. Because of the byte cast, any value whose low eight bits are
        // all ones also compares equal to -1 and takes the fallback branch.
        if (mosStatus != -1) {
            if ((mosStatus & 0x01) == 0x01) {
                chg0Text.setText(R.string.str_state_on);
            } else {
                chg0Text.setText(R.string.str_state_off);
            }
            if ((mosStatus & 0x02) == 0x02) {
                chgHText.setText(R.string.str_state_on);
            } else {
                chgHText.setText(R.string.str_state_off);
            }
            if ((mosStatus & 0x04) == 0x04) {
                chgSText.setText(R.string.str_state_on);
            } else {
                chgSText.setText(R.string.str_state_off);
            }
            if ((mosStatus & 0x08) == 0x08) {
                chgDischgText.setText(R.string.str_state_on);
            } else {
                chgDischgText.setText(R.string.str_state_off);
            }
            if ((mosStatus & 0x10) == 0x10) {
                dsgStateText.setText(R.string.str_state_on);
            } else {
                dsgStateText.setText(R.string.str_state_off);
            }
            if ((mosStatus & 0x80) == 0x80) {
                chgStateText.setText(R.string.str_chang_state_chang);
            } else {
                chgStateText.setText(R.string.str_chang_state_dischang);
            }
        } else {
            // An unknown status shows every switch as off and the state as discharging.
            chg0Text.setText(R.string.str_state_off);
            chgHText.setText(R.string.str_state_off);
            chgSText.setText(R.string.str_state_off);
            chgDischgText.setText(R.string.str_state_off);
            dsgStateText.setText(R.string.str_state_off);
            chgStateText.setText(R.string.str_chang_state_dischang);
        }
        // Only a non-null total current is shown. With the voltage-view permission the
        // getBatTotalCur1 form is displayed, otherwise getBatTotalCur. A null value shows 0.00.
        if (batteryData.getBatTotalCur() != null) {
            if (authority != null && authority.getLookVol() == 1) {
                currentText.setText(batteryData.getBatTotalCur1());
            } else {
                currentText.setText(batteryData.getBatTotalCur());
            }
        } else {
            currentText.setText("0.00");
        }
        // Hold-to-show tip: ACTION_DOWN opens the explanation at the touch point, and ACTION_UP or
        // ACTION_CANCEL closes it. The same pattern follows for each tip label with a different
        // string.
        tipStatusText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_tip_chang_state, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                // Returning true claims the gesture at ACTION_DOWN. Without that the view would
                // not receive the matching ACTION_UP or ACTION_CANCEL, and the tip would stay
                // open.
                return true;
            }

        });
        tipDsgText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_chang_state_discharge, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        tipChg0Text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_tip_0v_change, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        tipChgHText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_tip_h_change, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        tipChgSText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_tip_s_change, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }

        });
        tipChgDText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_tip_d_change, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        // Colouring is driven by the primary battery. A known status makes values and labels
        // black. Otherwise values go gray, and labels stay black only when the primary battery is
        // connected and this battery reports on/off state 1.
        Battery primaryBattery = BatteryPair.getInstance().getPrimaryBattery();
        if (primaryBattery.getMosStatus() != -1) {
            chgStateText.setTextColor(Color.BLACK);
            dsgStateText.setTextColor(Color.BLACK);
            chgSText.setTextColor(Color.BLACK);
            chgDischgText.setTextColor(Color.BLACK);
            chgHText.setTextColor(Color.BLACK);
            chg0Text.setTextColor(Color.BLACK);
            tipStatusText.setTextColor(Color.BLACK);
            tipDsgText.setTextColor(Color.BLACK);
            tipChgDText.setTextColor(Color.BLACK);
            tipChgSText.setTextColor(Color.BLACK);
            tipChgHText.setTextColor(Color.BLACK);
            tipChg0Text.setTextColor(Color.BLACK);
        } else {
            chgStateText.setTextColor(Color.GRAY);
            dsgStateText.setTextColor(Color.GRAY);
            chgSText.setTextColor(Color.GRAY);
            chgDischgText.setTextColor(Color.GRAY);
            chgHText.setTextColor(Color.GRAY);
            chg0Text.setTextColor(Color.GRAY);
            // This connected-and-on test recurs in each colour block below and keeps the labels
            // readable even while their values are missing.
            if (BatteryPair.getInstance().getPrimaryBattery().getIsConnect() == 1
                    && batteryData.getBatOnOff() == 1) {
                tipStatusText.setTextColor(Color.BLACK);
                tipDsgText.setTextColor(Color.BLACK);
                tipChgDText.setTextColor(Color.BLACK);
                tipChgSText.setTextColor(Color.BLACK);
                tipChgHText.setTextColor(Color.BLACK);
                tipChg0Text.setTextColor(Color.BLACK);
            } else {
                tipStatusText.setTextColor(Color.GRAY);
                tipDsgText.setTextColor(Color.GRAY);
                tipChgDText.setTextColor(Color.GRAY);
                tipChgSText.setTextColor(Color.GRAY);
                tipChgHText.setTextColor(Color.GRAY);
                tipChg0Text.setTextColor(Color.GRAY);
            }
        }
        // Outer temperatures are set only when present, so a missing reading leaves the previous
        // text in place instead of clearing it.
        if (batteryData.getBatTemp() != null) {
            exTemp1Text.setText(batteryData.getBatTemp());
        }

        if (batteryData.getMosTemp() != null) {
            exTemp2Text.setText(batteryData.getMosTemp());
        }

        // Inner temperatures show NC when absent, unlike the outer ones, which keep stale text.
        if (batteryData.getInTemp1() == null) {
            inTemp1Text.setText("NC");
        } else {
            inTemp1Text.setText(batteryData.getInTemp1());
        }
        if (batteryData.getInTemp2() == null) {
            inTemp2Text.setText("NC");
        } else {
            inTemp2Text.setText(batteryData.getInTemp2());
        }

        // Of the four temperature labels, only tipTemp2Text and tipInTemp1Text receive
        // hold-to-show tips here.
        tipTemp2Text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_motherboard_temp1, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        tipInTemp1Text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_in_temp1, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        // Temperature colours depend on the primary battery having a non-empty battery
        // temperature. A non-null but empty string counts as missing.
        if (primaryBattery.getBatTemp() != null && primaryBattery.getBatTemp().length() > 0) {
            exTemp1Text.setTextColor(Color.BLACK);
            inTemp2Text.setTextColor(Color.BLACK);
            inTemp1Text.setTextColor(Color.BLACK);
            exTemp2Text.setTextColor(Color.BLACK);
            tipTemp1Text.setTextColor(Color.BLACK);
            tipTemp2Text.setTextColor(Color.BLACK);
            tipInTemp1Text.setTextColor(Color.BLACK);
            tipInTemp2Text.setTextColor(Color.BLACK);
        } else {
            inTemp2Text.setTextColor(Color.GRAY);
            inTemp1Text.setTextColor(Color.GRAY);
            exTemp2Text.setTextColor(Color.GRAY);
            exTemp1Text.setTextColor(Color.GRAY);
            if (BatteryPair.getInstance().getPrimaryBattery().getIsConnect() == 1
                    && batteryData.getBatOnOff() == 1) {
                tipTemp1Text.setTextColor(Color.BLACK);
                tipTemp2Text.setTextColor(Color.BLACK);
                tipInTemp1Text.setTextColor(Color.BLACK);
                tipInTemp2Text.setTextColor(Color.BLACK);
            } else {
                // tipCurText is grayed here, but the current block that follows sets its colour
                // again, so its final colour is decided there.
                tipCurText.setTextColor(Color.GRAY);
                tipTemp1Text.setTextColor(Color.GRAY);
                tipTemp2Text.setTextColor(Color.GRAY);
                tipInTemp1Text.setTextColor(Color.GRAY);
                tipInTemp2Text.setTextColor(Color.GRAY);
            }
        }
        // Current colouring follows only whether the primary battery's total current is non-null,
        // with the same connected-and-on rule for the label.
        if (primaryBattery.getBatTotalCur() != null) {
            currentText.setTextColor(Color.BLACK);
            tipCurText.setTextColor(Color.BLACK);
        } else {
            currentText.setTextColor(Color.GRAY);
            if (BatteryPair.getInstance().getPrimaryBattery().getIsConnect() == 1
                    && batteryData.getBatOnOff() == 1) {
                tipCurText.setTextColor(Color.BLACK);
            } else {
                tipCurText.setTextColor(Color.GRAY);
            }
        }
        // Default colours for the code rows, with labels black and values gray. The
        // primary-battery code check below overwrites them on every refresh.
        lastCodeTipText.setTextColor(Color.BLACK);
        lastVoiceCodeTipText.setTextColor(Color.BLACK);
        curCodeTipText.setTextColor(Color.BLACK);
        curVoiceCodeTipText.setTextColor(Color.BLACK);
        mosErrorTipText.setTextColor(Color.BLACK);

        lastCodeText.setTextColor(Color.GRAY);
        lastVoiceCodeText.setTextColor(Color.GRAY);
        curCodeText.setTextColor(Color.GRAY);
        curVoiceCodeText.setTextColor(Color.GRAY);
        mosErrorCodeText.setTextColor(Color.GRAY);
        lastCodeTipText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_last_action_code1, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        lastVoiceCodeTipText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_last_sound_code1, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        curCodeTipText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_previous_action_code1, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        curVoiceCodeTipText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_previous_sound_code1, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        mosErrorTipText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showTipDialog(R.string.str_self_checking_code1, event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                        }
                        break;

                }
                return true;
            }
        });
        // Non-null primary codes make every code value and label black. Otherwise values go gray
        // and labels follow the connected-and-on rule. mosErrorCodeText is not changed in that
        // branch, so it keeps the gray default set above.
        if (primaryBattery.getCodes() != null) {
            lastCodeText.setTextColor(Color.BLACK);
            curCodeText.setTextColor(Color.BLACK);
            lastCodeTipText.setTextColor(Color.BLACK);
            curCodeTipText.setTextColor(Color.BLACK);
            curVoiceCodeText.setTextColor(Color.BLACK);
            lastVoiceCodeText.setTextColor(Color.BLACK);
            lastVoiceCodeTipText.setTextColor(Color.BLACK);
            curVoiceCodeTipText.setTextColor(Color.BLACK);
            mosErrorCodeText.setTextColor(Color.BLACK);
        } else {
            lastCodeText.setTextColor(Color.GRAY);
            curCodeText.setTextColor(Color.GRAY);
            curVoiceCodeText.setTextColor(Color.GRAY);
            lastVoiceCodeText.setTextColor(Color.GRAY);
            if (BatteryPair.getInstance().getPrimaryBattery().getIsConnect() == 1
                    && batteryData.getBatOnOff() == 1) {
                lastCodeTipText.setTextColor(Color.BLACK);
                curCodeTipText.setTextColor(Color.BLACK);
                lastVoiceCodeTipText.setTextColor(Color.BLACK);
                curVoiceCodeTipText.setTextColor(Color.BLACK);
                mosErrorTipText.setTextColor(Color.BLACK);
            } else {
                lastCodeTipText.setTextColor(Color.GRAY);
                curCodeTipText.setTextColor(Color.GRAY);
                lastVoiceCodeTipText.setTextColor(Color.GRAY);
                curVoiceCodeTipText.setTextColor(Color.GRAY);
                mosErrorTipText.setTextColor(Color.GRAY);
            }
        }
        // Decodes both hex strings to bytes. The displayed action and sound codes come from the
        // show-code bytes, while the MOS error and the charge flag come from the code bytes.
        if (batteryData.getCodes() != null) {
            byte[] codes = ByteUtils.hexToBytes(batteryData.getCodes());
            byte[] showCodes = ByteUtils.hexToBytes(batteryData.getShowCode());
            // The switch fills only the indices that codes actually has. For example, a three-byte
            // codes sets the last and current action codes, both sound codes and the MOS error,
            // and leaves the charge text untouched. Show-code positions 0 and 2 are the current
            // and last action codes, and 1 and 3 the current and last sound codes.
            for (int i = 0; i < codes.length; i++) {
                switch (i) {
                    case 0:
                        lastCodeText.setText("" + showCodes[2]);
                        curCodeText.setText("" + showCodes[0]);
                        break;
                    case 1:
                        curVoiceCodeText.setText("" + showCodes[1]);
                        lastVoiceCodeText.setText("" + showCodes[3]);
                        break;
                    case 2:
                        mosErrorCodeText.setText("" + codes[2]);
                        break;
                    case 3:
                        // Only a value of exactly 1 shows the high state in red. Any other byte,
                        // including 2, shows the normal state in black.
                        if (codes[3] == 1) {
                            chargeCodeText.setText(R.string.str_chang_state_high);
                            chargeCodeText.setTextColor(Color.RED);
                        } else {
                            chargeCodeText.setText(R.string.str_chang_state_normal);
                            chargeCodeText.setTextColor(Color.BLACK);
                        }
                        break;
                    case 4:
                        byte byteData = codes[4];
                        break;

                }
            }
        }

        // Appends the total voltage in brackets after the label. For example, 48.5 gives the label
        // text followed by (48.5V). Without a value only the plain label is shown.
        if (batteryData.getBatTotalVol() != null) {
            batVolTipText.setText(R.string.str_bat_voltage);
            batVolTipText.append("(" + batteryData.getBatTotalVol() + "V)");
        } else {
            batVolTipText.setText(R.string.str_bat_voltage);
        }
        // Everything from here to the share-log listener runs only with the voltage-view
        // permission. That covers cell voltages, the version label, the on/off status and the two
        // button handlers. Without the permission these widgets keep their layout defaults and the
        // buttons get no click handlers.
        if (authority != null && authority.getLookVol() == 1) {
            tipBat1Text.setVisibility(View.VISIBLE);
            tipBat2Text.setVisibility(View.VISIBLE);
            tipBat3Text.setVisibility(View.VISIBLE);
            tipBat4Text.setVisibility(View.VISIBLE);
            tipBat5Text.setVisibility(View.VISIBLE);
            tipBat6Text.setVisibility(View.VISIBLE);
            tipBat7Text.setVisibility(View.VISIBLE);
            tipBat8Text.setVisibility(View.VISIBLE);
            tipBat9Text.setVisibility(View.VISIBLE);
            tipBat10Text.setVisibility(View.VISIBLE);
            v1Text.setVisibility(View.VISIBLE);
            v2Text.setVisibility(View.VISIBLE);
            v3Text.setVisibility(View.VISIBLE);
            v4Text.setVisibility(View.VISIBLE);
            v5Text.setVisibility(View.VISIBLE);
            v6Text.setVisibility(View.VISIBLE);
            v7Text.setVisibility(View.VISIBLE);
            v8Text.setVisibility(View.VISIBLE);
            v9Text.setVisibility(View.VISIBLE);
            v10Text.setVisibility(View.VISIBLE);

            // Removes one trailing space before parsing. For example, the string 16 with a
            // trailing space becomes 16, which is above 10, so cells 11 to 20 are shown. A null
            // count leaves them at their layout visibility.
            String batNum = batteryData.getBatNum();
            if (batNum != null && batNum.endsWith(" ")) {
                batNum = batNum.substring(0, batNum.length() - 1);
            }
            if (batNum != null && Integer.parseInt(batNum) > 10) {
                v11Text.setVisibility(View.VISIBLE);
                v12Text.setVisibility(View.VISIBLE);
                v13Text.setVisibility(View.VISIBLE);
                v14Text.setVisibility(View.VISIBLE);
                v15Text.setVisibility(View.VISIBLE);
                v16Text.setVisibility(View.VISIBLE);
                v17Text.setVisibility(View.VISIBLE);
                v18Text.setVisibility(View.VISIBLE);
                v19Text.setVisibility(View.VISIBLE);
                v20Text.setVisibility(View.VISIBLE);
                tipBat11Text.setVisibility(View.VISIBLE);
                tipBat12Text.setVisibility(View.VISIBLE);
                tipBat13Text.setVisibility(View.VISIBLE);
                tipBat14Text.setVisibility(View.VISIBLE);
                tipBat15Text.setVisibility(View.VISIBLE);
                tipBat16Text.setVisibility(View.VISIBLE);
                tipBat17Text.setVisibility(View.VISIBLE);
                tipBat18Text.setVisibility(View.VISIBLE);
                tipBat19Text.setVisibility(View.VISIBLE);
                tipBat20Text.setVisibility(View.VISIBLE);
            }

            // All twenty cells are first reset to gray 0.00, so a cell that stops reporting is not
            // left showing an old reading.
            v1Text.setTextColor(Color.GRAY);
            v1Text.setText("0.00");

            v2Text.setTextColor(Color.GRAY);
            v2Text.setText("0.00");

            v3Text.setTextColor(Color.GRAY);
            v3Text.setText("0.00");

            v4Text.setTextColor(Color.GRAY);
            v4Text.setText("0.00");

            v5Text.setTextColor(Color.GRAY);
            v5Text.setText("0.00");

            v6Text.setTextColor(Color.GRAY);
            v6Text.setText("0.00");

            v7Text.setTextColor(Color.GRAY);
            v7Text.setText("0.00");

            v8Text.setTextColor(Color.GRAY);
            v8Text.setText("0.00");

            v9Text.setTextColor(Color.GRAY);
            v9Text.setText("0.00");

            v10Text.setTextColor(Color.GRAY);
            v10Text.setText("0.00");

            v11Text.setTextColor(Color.GRAY);
            v11Text.setText("0.00");

            v12Text.setTextColor(Color.GRAY);
            v12Text.setText("0.00");

            v13Text.setTextColor(Color.GRAY);
            v13Text.setText("0.00");

            v14Text.setTextColor(Color.GRAY);
            v14Text.setText("0.00");

            v15Text.setTextColor(Color.GRAY);
            v15Text.setText("0.00");

            v16Text.setTextColor(Color.GRAY);
            v16Text.setText("0.00");

            v17Text.setTextColor(Color.GRAY);
            v17Text.setText("0.00");

            v18Text.setTextColor(Color.GRAY);
            v18Text.setText("0.00");

            v19Text.setTextColor(Color.GRAY);
            v19Text.setText("0.00");

            v20Text.setTextColor(Color.GRAY);
            v20Text.setText("0.00");

            // Cell colour is black when the primary battery reports cell 3 or cell 7, and gray
            // otherwise. It is applied to every cell that has a value.
            int color = Color.GRAY;

            if (primaryBattery.getBatVol3() != null || primaryBattery.getBatVol7() != null) {
                color = Color.BLACK;
            } else {
                color = Color.GRAY;
            }
            // Each present cell shows its voltage in the shared colour, and its label takes the
            // same colour. A missing cell shows 0.00 with a gray label. Cells are processed from
            // 20 down to 1, and the order has no effect on the result.
            if (batteryData.getBatVol20() != null) {
                v20Text.setText(batteryData.getBatVol20());
                v20Text.setTextColor(color);
                tipBat20Text.setTextColor(color);
                v20Text.setTextColor(color);
            } else {
                v20Text.setText("0.00");
                tipBat20Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol19() != null) {
                v19Text.setText(batteryData.getBatVol19());
                v19Text.setTextColor(color);
                tipBat19Text.setTextColor(color);
                v19Text.setTextColor(color);
            } else {
                v19Text.setText("0.00");
                tipBat19Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol18() != null) {
                v18Text.setText(batteryData.getBatVol18());
                v18Text.setTextColor(color);
                tipBat18Text.setTextColor(color);
                v18Text.setTextColor(color);
            } else {
                v18Text.setText("0.00");
                tipBat18Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol17() != null) {
                v17Text.setText(batteryData.getBatVol17());
                v17Text.setTextColor(color);
                tipBat17Text.setTextColor(color);
                v17Text.setTextColor(color);
            } else {
                v17Text.setText("0.00");
                tipBat17Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol16() != null) {
                v16Text.setText(batteryData.getBatVol16());
                v16Text.setTextColor(color);
                tipBat16Text.setTextColor(color);
                v16Text.setTextColor(color);
            } else {
                v16Text.setText("0.00");
                tipBat16Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol15() != null) {
                v15Text.setText(batteryData.getBatVol15());
                v15Text.setTextColor(color);
                tipBat15Text.setTextColor(color);
                v15Text.setTextColor(color);
            } else {
                v15Text.setText("0.00");
                tipBat15Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol14() != null) {
                v14Text.setText(batteryData.getBatVol14());
                v14Text.setTextColor(color);
                tipBat14Text.setTextColor(color);
                v14Text.setTextColor(color);
            } else {
                v14Text.setText("0.00");
                tipBat14Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol13() != null) {
                v13Text.setText(batteryData.getBatVol13());
                v13Text.setTextColor(color);
                tipBat13Text.setTextColor(color);
                v13Text.setTextColor(color);
            } else {
                v13Text.setText("0.00");
                tipBat13Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol12() != null) {
                v12Text.setText(batteryData.getBatVol12());
                v12Text.setTextColor(color);
                tipBat12Text.setTextColor(color);
                v12Text.setTextColor(color);
            } else {
                v12Text.setText("0.00");
                tipBat12Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol11() != null) {
                v11Text.setText(batteryData.getBatVol11());
                v11Text.setTextColor(color);
                tipBat11Text.setTextColor(color);
                v11Text.setTextColor(color);
            } else {
                v11Text.setText("0.00");
                tipBat11Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol10() != null) {
                v10Text.setText(batteryData.getBatVol10());
                v10Text.setTextColor(color);
                tipBat10Text.setTextColor(color);
                v10Text.setTextColor(color);
            } else {
                v10Text.setText("0.00");
                tipBat10Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol9() != null) {
                v9Text.setText(batteryData.getBatVol9());
                v9Text.setTextColor(color);
                tipBat9Text.setTextColor(color);
                v9Text.setTextColor(color);
            } else {
                v9Text.setText("0.00");
                tipBat9Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol8() != null) {
                v8Text.setText(batteryData.getBatVol8());
                v8Text.setTextColor(color);
                tipBat8Text.setTextColor(color);
                v8Text.setTextColor(color);
            } else {
                v8Text.setText("0.00");
                tipBat8Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol7() != null) {
                v7Text.setText(batteryData.getBatVol7());
                v7Text.setTextColor(color);
                tipBat7Text.setTextColor(color);
                v7Text.setTextColor(color);
            } else {
                v7Text.setText("0.00");
                tipBat7Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol6() != null) {
                v6Text.setText(batteryData.getBatVol6());
                v6Text.setTextColor(color);
                tipBat6Text.setTextColor(color);
                v6Text.setTextColor(color);
            } else {
                v6Text.setText("0.00");
                tipBat6Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol5() != null) {
                v5Text.setText(batteryData.getBatVol5());
                v5Text.setTextColor(color);
                tipBat5Text.setTextColor(color);
                v5Text.setTextColor(color);
            } else {
                v5Text.setText("0.00");
                tipBat5Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol4() != null) {
                v4Text.setText(batteryData.getBatVol4());
                v4Text.setTextColor(color);
                tipBat4Text.setTextColor(color);
                v4Text.setTextColor(color);
            } else {
                v4Text.setText("0.00");
                tipBat4Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol3() != null) {
                v3Text.setText(batteryData.getBatVol3());
                v3Text.setTextColor(color);
                tipBat3Text.setTextColor(color);
                v3Text.setTextColor(color);
            } else {
                v3Text.setText("0.00");
                tipBat3Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol2() != null) {
                v2Text.setText(batteryData.getBatVol2());
                v2Text.setTextColor(color);
                tipBat2Text.setTextColor(color);
                v2Text.setTextColor(color);
            } else {
                v2Text.setText("0.00");
                tipBat2Text.setTextColor(Color.GRAY);
            }
            if (batteryData.getBatVol1() != null) {
                v1Text.setText(batteryData.getBatVol1());
                v1Text.setTextColor(color);
                tipBat1Text.setTextColor(color);
                v1Text.setTextColor(color);
            } else {
                v1Text.setText("0.00");
                tipBat1Text.setTextColor(Color.GRAY);
            }

            // The check is made on getBatVer, while both helpers read getBatVersion. Admins get
            // the long form, which can draw on paraNo, and other users the short form.
            if (batteryData.getBatVer() != null) {
                if (authority != null && authority.admin()) {
                    batVersionText.setText(getVersionForDisplay());

                } else {
                    batVersionText.setText(getShortVersion());

                }
            } else {
                batVersionText.setText("");
            }
            // The primary battery's on/off value sets both the status text and the button label: 0
            // selects one pair, 1 the other, and any other value the combined on/off wording.
            if (BatteryPair.getInstance().getPrimaryBattery().getBatOnOff() == 0) {
                stm32StatusText.setText(R.string.str_on_state);
                swButton.setText(R.string.str_on);
            } else if (BatteryPair.getInstance().getPrimaryBattery().getBatOnOff() == 1) {
                stm32StatusText.setText(R.string.str_off_state);
                swButton.setText(R.string.str_off);
            } else {
                swButton.setText(R.string.str_on_off);
                stm32StatusText.setText(R.string.str_on_off_state);
            }
            swButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends command 916 with the primary battery's current on/off value as decimal
                    // text. For example, 0 sends 0.
                    sendCommand(916, BatteryPair.getInstance().getPrimaryBattery().getBatOnOff() + "");
                }
            });

            shareLogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends command 85 with payload 2.
                    sendCommand(85, "2");
                }
            });
        }
        // The primary locale is the first entry of getLocales on API 24 and later, and the older
        // single locale field below that.
        Locale locale;
        // 动态获取当前语言环境
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = getResources().getConfiguration().getLocales();
            locale = localeList.get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        Logger.logDebug("locale:" + locale.toString());
        // Both code-help buttons need their authority flag set to 1 and a locale string starting
        // with zh_CN. For example, zh_CN and zh_CN_#Hans pass, while zh_TW and en_US hide the
        // button.
        if (authority != null && authority.getAction() == 1 && locale.toString().startsWith("zh_CN")) {
            debugCodeButton.setVisibility(View.VISIBLE);
        } else {
            debugCodeButton.setVisibility(View.GONE);
        }
        if (authority != null && authority.getSoundCode() == 1 && locale.toString().startsWith("zh_CN")) {
            voiceCodeButton.setVisibility(View.VISIBLE);
        } else {
            voiceCodeButton.setVisibility(View.GONE);
        }
        // The full shutdown button is shown to admins only.
        if (authority != null && authority.admin()) {
            shutdownButton.setVisibility(View.VISIBLE);
        } else {
            shutdownButton.setVisibility(View.GONE);
        }
        // Asks for confirmation before sending anything. Only the positive button sends command
        // 108, with empty data, and the negative button just lets the dialog close.
        shutdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("提醒");
                builder.setMessage("确认完全关机？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCommand(108, "");
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();

            }
        });
        // Both help buttons open the same scrollable dialog with their own text.
        debugCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog(debugCodeHelp);
            }
        });
        voiceCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog(voiceCodeHelp);
            }
        });
        // The senior panel is for admins only.
        if (authority != null && authority.admin()) {
            seniorButton.setVisibility(View.VISIBLE);
        } else {
            seniorButton.setVisibility(View.GONE);
        }
        seniorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 113 with payload 1 before showing the dialog. The dialog's only button
                // sends 113 with payload 0, so each opening is paired with one closing command.
                sendCommand(113, "1");
                seniorDialog.show();
            }
        });
        // Shown in the senior dialog without the permission check used for the main current value.
        if (batteryData.getBatTotalCur1() != null) {
            curText.setText("" + batteryData.getBatTotalCur1());
        } else {
            curText.setText("0.00");
        }
        // Second pass over the code bytes for the senior dialog. Each field needs the array to be
        // long enough: more than 13 bytes for the over-voltage and PWM fields, and more than 15
        // for the charge source.
        if (batteryData.getCodes() != null) {
            byte[] codes = ByteUtils.hexToBytes(batteryData.getCodes());
            if (codes.length > 13) {
                // This field treats any non-zero byte as high, while the charge field above needs
                // exactly 1.
                if (codes[3] != 0) {
                    overVolChangeText.setText(R.string.str_chang_state_high);
                    overVolChangeText.setTextColor(Color.RED);

                } else {
                    overVolChangeText.setText(R.string.str_chang_state_normal);
                    overVolChangeText.setTextColor(Color.BLACK);
                }
                // The PWM value is shown only when it is between 1 and 100. Bytes are signed, so
                // 100 is shown, but 0 and a byte such as 0xC8, which reads as -56, both show -1.
                if (codes[10] < 101 && codes[10] > 0) {
                    curPwmText.setText("" + codes[10]);
                } else {
                    curPwmText.setText("-1");
                }
            }
            if (codes.length > 15) {
                byte data = codes[15];
                // A value of 1 selects the first label, and every other value selects the second.
                if (data == 1) {
                    carChangeText.setText("车充");
                } else {
                    carChangeText.setText("补电");
                }
            }
        }
        // Senior readings are set only when present, so a missing value keeps whatever the field
        // showed before.
        if (batteryData.getBasisMax() != null) {
            fcHighText.setText(batteryData.getBasisMax());
        }
        if (batteryData.getBasisMin() != null) {
            fcLowText.setText(batteryData.getBasisMin());
        }
        if (batteryData.getParaVol1() != null) {
            highText.setText(batteryData.getParaVol1());
        }
        if (batteryData.getParaVol2() != null) {
            lowText.setText(batteryData.getParaVol2());
        }
        if (batteryData.getMosBaseVol() != null) {
            mosBaseVolText.setText(batteryData.getMosBaseVol());
        }
        if (batteryData.getMosVol() != null) {
            mosVolText.setText(batteryData.getMosVol());
        }
        if (batteryData.getStopNowTime() != null) {
            stopTimeText.setText(batteryData.getStopNowTime());
        }
        // A long press on the stop time sends 959 with empty data. Returning false leaves the long
        // click unconsumed.
        stopTimeText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sendCommand(959, "");
                return false;
            }
        });
        if (batteryData.getStopTime() != null) {
            lockTimeText.setText(batteryData.getStopTime());
        }
        // -1 means the use type is unknown and leaves the label as it is. 1 selects one label, and
        // every other value selects the other.
        if (batteryData.getUseType() != -1) {
            if (batteryData.getUseType() == 1) {
                userTypeText.setText("家用");
            } else {
                userTypeText.setText("商用");
            }
        }
        // A long press requests the opposite use type, so 1 sends 2 and anything else sends 1. The
        // type is read from batteryData as of the latest refresh. An unknown type only shows a
        // toast and sends nothing.
        userTypeText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (batteryData.getUseType() != -1) {
                    Toast.makeText(getActivity(), "使用类型切换已发送", Toast.LENGTH_SHORT).show();
                    if (batteryData.getUseType() == 1) {
                        sendCommand(949, "2"); //长按切换类型
                    } else {
                        sendCommand(949, "1"); //长按切换类型
                    }
                } else {
                    Toast.makeText(getActivity(), "使用类型未获取", Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        });
        if (batteryData.getMosNum() != null) {
            mosNumText.setText(batteryData.getMosNum());
        }
        if (batteryData.getAnodeTemp() != null) {
            zhengJiTempText.setText(batteryData.getAnodeTemp());
        }
        if (batteryData.getCathodeTemp() != null) {
            fuJiTempText.setText(batteryData.getCathodeTemp());
        }
        if (batteryData.getOverCurTimes() != null) {
            overCurTimesText.setText(batteryData.getOverCurTimes());
        }
        if (batteryData.getBalanceError() != null) {
            balanceErrorText.setText(batteryData.getBalanceError());
        }
        if (batteryData.getBalanceState() != null) {
            balanceStateText.setText(batteryData.getBalanceState());
        }
        // -1 hides the figure. INVISIBLE rather than GONE keeps its space, so the layout does not
        // shift when the value comes and goes.
        if (batteryData.getBatCup() != -1) {
            batCupText.setVisibility(View.VISIBLE);
            batCupText.setText("电量:" + batteryData.getBatCup());
        } else {
            batCupText.setVisibility(View.INVISIBLE);
        }
        if (batteryData.getBatTotalCup() != -1) {
            batTotalCupText.setVisibility(View.VISIBLE);
            batTotalCupText.setText("容量:" + batteryData.getBatTotalCup());
        } else {
            batTotalCupText.setVisibility(View.INVISIBLE);
        }
        if (batteryData.getBatCupP() != -1) {
            batCupPText.setVisibility(View.VISIBLE);
            batCupPText.setText("电量:" + batteryData.getBatCupP());
        } else {
            batCupPText.setVisibility(View.INVISIBLE);
        }
        // Link state needs at least four bytes. Byte 0 compares against two fixed markers for the
        // GPS text, and anything else gives the third label. Byte 1 is 0, 1 or other for GPRS,
        // byte 2 is the signal value, and byte 3 is the vehicle state.
        byte[] state = batteryData.getLinkState();
        if (state != null && state.length > 3) {
            if (state[0] == (byte) 0x56) {
                gpsStateText.setText("未定位");
            } else if (state[0] == (byte) 0x41) {
                gpsStateText.setText("已定位");
            } else {
                gpsStateText.setText("搜星中");
            }
            if (state[1] == 0) {
                gprsStateText.setText("未连接");
            } else if (state[1] == 1) {
                gprsStateText.setText("已连接");
            } else {
                gprsStateText.setText("搜网中");
            }
            // Only a positive signal value replaces the text. Zero or a negative byte leaves the
            // previous value on screen.
            if (state[2] > 0) {
                gprsCsqText.setText("" + state[2]);
            }
            // Only values 1, 2 and 3 have labels. Any other value leaves the previous vehicle
            // state shown.
            if (state[3] == 1) {
                carStateText.setText("停车");
            } else if (state[3] == 2) {
                carStateText.setText("怠速");
            } else if (state[3] == 3) {
                carStateText.setText("行驶");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh chain while the fragment is not visible. onResume restarts it with a
        // fresh delay.
        uiHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // 获取Context对象并保存到成员变量
        this.mContext = context;

        // 当 Fragment 被添加到父 Activity 或者被绑定时回调
        if (context instanceof CommandListener) {
            listener = (CommandListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps a detached fragment from sending to its old host through
        // listener. sendCommand then falls back to getActivity.
        listener = null;

    }

    /**
     * Opens a translucent, 300-pixel-high message dialog anchored at the top-left of the window
     * and offset by the touch coordinates. Those coordinates come from getX and getY, which are
     * relative to the touched view, not to the screen. If a tip is already showing the call
     * returns, so repeated presses do not stack dialogs.
     */
    private void showTipDialog(final int str, float x, float y) {
        if (tipDialog != null && tipDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(str));
        tipDialog = builder.create();
        // The window attributes must be changed after create and before show so that the first
        // layout already uses the new position.
        Window window = tipDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        attributes.x = (int) x;
        attributes.y = (int) y;
        attributes.height = 300;
        // An alpha of 0.7 makes the whole tip window partly transparent, so the values beneath
        // stay visible.
        attributes.alpha = 0.7f;
        window.setAttributes(attributes);

        tipDialog.show();

    }

    /**
     * Shows a long help text in a scrollable TextView from the footview layout. Its single button
     * only closes the dialog, which AlertDialog does on its own after the empty handler runs.
     */
    private void showHelpDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View foot_view = LayoutInflater.from(getActivity())
                .inflate(R.layout.footview, null);
        TextView helpTextView = foot_view.findViewById(R.id.tv_help);
        helpTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        helpTextView.setText(message);
        builder.setView(foot_view);
        builder.setPositiveButton(R.string.str_submit,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Builds the senior dialog around a freshly inflated dialog_check_senior view. bindViews must
     * call it before reading the senior fields, since those fields come from this view.
     */
    private void initSeniorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_check_senior, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tells the other side that the senior panel has closed, matching the 113 with
                // payload 1 sent when it opened.
                sendCommand(113, "0");
                dialog.dismiss();
            }
        });
        // Not cancelable, so back or an outside touch cannot close the dialog without sending the
        // closing command.
        builder.setCancelable(false);
        seniorDialog = builder.create();
    }


    /**
     * Callback the host implements to carry out a command id with its text payload. Ids and
     * payload formats are chosen by the callers in this fragment.
     */
    public interface CommandListener {
        void onCommand(final int commandId, final String data);
    }

    /**
     * Periodic refresh step. It repaints, then schedules itself again, so at most one run is
     * pending and onPause can stop the chain with a single removeCallbacks.
     */
    private class RefreshTask implements Runnable {

        @Override
        public void run() {
            refreshStatus();
            // Rescheduling after the refresh keeps a full 2000 ms between the end of one repaint
            // and the start of the next.
            uiHandler.postDelayed(refreshTask, 2 * 1000);
        }
    }

}
