/*
 * Shows live status of the paired batteries on the home screen: a charge gauge, the highest
 * temperature reading, the model code, warranty text, total voltage and total current. While the
 * fragment is resumed, RefreshTask calls updateBatteryInfo every 100 ms on the main looper. Each
 * pass reads the BatteryPair singleton, rewrites the views and re-installs the touch listeners.
 * Taps on the power and log-share areas become commands sent to the host activity through
 * OnHomeInteractionListener. The shared sendPending flag limits those sends to one per second.
 */
package com.pelmenia.lt.ui.admin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.config.ConfigConstants;
import com.pelmenia.lt.ui.BaseActivity;
import com.pelmenia.lt.view.BatteryView;
import com.pelmenia.lt.view.ThermometerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * 主界面包含电池模型，目前电压电流， 当前温度， 质保信息等。
 */
public class HomeFragment extends Fragment {

    /**
     * Filled from the fragment arguments in onCreate under the keys "param1" and "param2"; nothing
     * else in this class reads them.
     */
    private String mParam1;
    private String mParam2;

    private BatteryView batteryView;
    private TextView powerIcon;
    private LinearLayout powerLayout;
    private TextView powerText;
    private TextView shareIcon;

    private LinearLayout llLogShare;
    private TextView warrantyText;
    private TextView batteryModelText;
    private TextView currentText;
    private TextView voltageText;
    private View mView;

    /**
     * Bound to the main looper, so every refresh runs on the UI thread where the views may be
     * touched.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance is reused, so onPause can cancel the exact callback that onResume and the
     * task itself post.
     */
    protected final Runnable refreshRunnable = new RefreshTask();
    private ThermometerView thermometerView;
    /**
     * Animation step counter for the charging display; it cycles through 0 to 15 and advances by
     * one on each refresh while charging.
     */
    private int animationFrame = 0;
    private TextView testText;
    /**
     * True for one second after a command is sent; while it is set, further taps on the power and
     * log-share areas send nothing.
     */
    private boolean sendPending = false;
    /**
     * Created without an explicit looper, so it uses the looper of the thread that constructs the
     * fragment; its only job is to clear sendPending when the delayed message from armDebounce
     * arrives.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sendPending = false;    //  发送命令防抖
        }
    };


    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        // The values go into the argument Bundle rather than fields, so the framework can restore
        // them when it recreates the fragment.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor, in which
        // case both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mView = inflater.inflate(R.layout.fragment_home, container, false);
        return mView;
    }

    /**
     * Arms the one-second debounce window. It does nothing if a window is already open, so extra
     * taps do not extend it. Example: a tap at 0 ms sends and arms the window, a tap at 400 ms is
     * dropped, and a tap at 1100 ms sends again.
     */
    private void armDebounce() {
        if (!sendPending) {
            sendPending = true;
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the self-reposting refresh loop; without this it would keep updating views of a
        // fragment that is no longer visible.
        mainHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up again on every resume, which also draws once immediately; the loop
        // then starts after 100 ms. This relies on onCreateView having set mView first.
        bindViews(mView);
        mainHandler.postDelayed(refreshRunnable, 100);
    }

    /**
     * 绑定界面元素
     *
     * @param view
     */
    private void bindViews(final View view) {
        // Caches the widgets that updateBatteryInfo writes to; all of them must exist in
        // fragment_home or the later calls fail.
        batteryView = view.findViewById(R.id.bv_bat_soc);
        powerLayout = view.findViewById(R.id.ll_power);
        powerIcon = view.findViewById(R.id.iv_power);
        powerText = view.findViewById(R.id.tv_power);
        shareIcon = view.findViewById(R.id.iv_share);
        llLogShare = view.findViewById(R.id.ll_log_share);
        warrantyText = view.findViewById(R.id.tv_battery_warranty);
        batteryModelText = view.findViewById(R.id.tv_battery_mode);
        currentText = view.findViewById(R.id.tv_battery_current);
        voltageText = view.findViewById(R.id.tv_battery_voltage);
        thermometerView = view.findViewById(R.id.tv_bat_temp);
        testText = view.findViewById(R.id.tv_test);
        // Draws right away so the screen is filled before the first 100 ms refresh fires.
        updateBatteryInfo();
    }

    /**
     * Update the battery information.
     */
    private void updateBatteryInfo() {
        // Most values shown come from the secondary battery. The primary battery is read only for
        // the charging-connection check and the on/off state and command.
        final Battery battery = BatteryPair.getInstance().getSecondaryBattery();

        AuthorityControl authorityControl = BaseActivity.loadAuthority();
        // Both branches hide the signal-strength line, yet its text below is still rewritten on
        // every refresh.
        if (authorityControl != null && authorityControl.admin()) {
            testText.setVisibility(View.GONE);
        } else {
            testText.setVisibility(View.GONE);
        }

        testText.setText("BLE RSSI:" + battery.getRssiBle() + "   PHONE RSSI:" + battery.getRssi());

        // If any of the three readings is missing or starts with the 异常 marker, the thermometer
        // shows 0 instead of a partial maximum.
        if (battery.getMosTemp() == null || battery.getBatTemp() == null || battery.getInTemp1() == null
                || battery.getMosTemp().startsWith("异常") || battery.getBatTemp().startsWith("异常")
                || battery.getInTemp1().startsWith("异常")) {
            thermometerView.setCurValue(0);
        } else {
            float mosTemp = 0;
            float batTemp = 0;
            float inTemp = 0;
            // The maximum starts at 0, so it never drops below zero, and a reading that fails to
            // parse counts as 0.
            float curMax = 0;
            try {
                mosTemp = Float.parseFloat(battery.getMosTemp());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                batTemp = Float.parseFloat(battery.getBatTemp());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                inTemp = Float.parseFloat(battery.getInTemp1());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Example: readings 31.5, 28 and 40 give 40; readings of -5, -3 and -1 give 0.
            if (mosTemp > curMax) {
                curMax = mosTemp;
            }
            if (batTemp > curMax) {
                curMax = batTemp;
            }
            if (inTemp > curMax) {
                curMax = inTemp;
            }
            thermometerView.setCurValue(curMax);
        }

        //  电池容量提示信息
        batteryView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The gesture drives the tip dialog: it opens on press and closes on release or
                // cancel, so it stays visible only while the finger is down.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Joins the four tip strings with CRLF separators into one dialog message.
                        String message = getActivity().getResources().getString(R.string.str_tip_bat_strength_tips1) + "\r\n";
                        message += getActivity().getResources().getString(R.string.str_tip_bat_strength_tips2) + "\r\n";
                        message += getActivity().getResources().getString(R.string.str_tip_bat_strength_tips3) + "\r\n";
                        message += getActivity().getResources().getString(R.string.str_tip_bat_strength_tips4) + "\r\n";
                        showTipDialog(message, motionEvent.getX(), motionEvent.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        break;
                }
                // Consuming every event keeps this view receiving the rest of the gesture,
                // including the UP or CANCEL that closes the dialog.
                return true;
            }
        });
        // Collects the per-cell voltages in cell order. Missing cells and cells starting with 异常
        // are skipped, so the list may hold anywhere from 0 to 10 values.
        List<Float> batteryCellList = new ArrayList<>();
        if (battery.getBatVol1() != null && !battery.getBatVol1().startsWith("异常")) {
            batteryCellList.add(Float.parseFloat(battery.getBatVol1()));
        }
        if (battery.getBatVol2() != null && !battery.getBatVol2().startsWith("异常")) {
            batteryCellList.add(Float.parseFloat(battery.getBatVol2()));
        }
        if (battery.getBatVol3() != null && !battery.getBatVol3().startsWith("异常")) {
            batteryCellList.add(Float.parseFloat(battery.getBatVol3()));
        }
        if (battery.getBatVol4() != null && !battery.getBatVol4().startsWith("异常")) {
            batteryCellList.add(Float.parseFloat(battery.getBatVol4()));
        }
        if (battery.getBatVol5() != null && !battery.getBatVol5().startsWith("异常")) {
            batteryCellList.add(Float.parseFloat(battery.getBatVol5()));
        }
        if (battery.getBatVol6() != null && !battery.getBatVol6().startsWith("异常")) {
            batteryCellList.add(Float.parseFloat(battery.getBatVol6()));
        }
        if (battery.getBatVol7() != null && !battery.getBatVol7().startsWith("异常")) {
            batteryCellList.add(Float.parseFloat(battery.getBatVol7()));
        }
        if (battery.getBatVol8() != null && !battery.getBatVol8().startsWith("异常")) {
            batteryCellList.add(Float.parseFloat(battery.getBatVol8()));
        }
        if (battery.getBatVol9() != null && !battery.getBatVol9().startsWith("异常")) {
            batteryCellList.add(Float.parseFloat(battery.getBatVol9()));
        }
        if (battery.getBatVol10() != null && !battery.getBatVol10().startsWith("异常")) {
            batteryCellList.add(Float.parseFloat(battery.getBatVol10()));
        }
        // A status of -1 counts as unknown. The gauge animates only when bit 7 (0x80) of the MOS
        // status is set and the primary battery reports getIsConnect() == 1.
        int mosStatus = battery.getMosStatus();
        //  充电中变换电池容量
        if (mosStatus != -1 && (mosStatus & 0x80) == 128
                && BatteryPair.getInstance().getPrimaryBattery().getIsConnect() == 1) {          // 显示充电状态
            // Each level is held for three refreshes. Frames 0-2 show 0%, 3-5 show 25%, and so on
            // up to frame 15, which alone shows 100%; one full cycle is 16 refreshes, about 1.6 s.
            switch (animationFrame / 3) {
                case 0:
                    batteryView.setPower(0);
                    batteryView.setColor(getResources().getColor(R.color.bat_low_color));
                    break;
                case 1:
                    batteryView.setPower(25);
                    batteryView.setColor(getResources().getColor(R.color.bat_low_color));
                    break;
                case 2:
                    batteryView.setPower(50);
                    batteryView.setColor(getResources().getColor(R.color.bat_color));
                    break;
                case 3:
                    batteryView.setPower(75);
                    batteryView.setColor(getResources().getColor(R.color.bat_color));
                    break;
                case 4:
                    batteryView.setPower(90);
                    batteryView.setColor(getResources().getColor(R.color.bat_full_color));
                    break;
                case 5:
                    batteryView.setPower(100);
                    batteryView.setColor(getResources().getColor(R.color.bat_full_color));
                    break;
                default:
                    batteryView.setPower(100);
                    batteryView.setColor(getResources().getColor(R.color.bat_full_color));
                    break;
            }
            // Frame 15 becomes 16, which is over the limit, so the counter wraps to 0 and the
            // cycle restarts.
            animationFrame += 1;   //  循环显示电池的充电动画
            if (animationFrame > 15) {
                animationFrame = 0;
            }
        } else {
            // When not charging, the gauge level comes from counting how many cells fall into
            // voltage bands, not from a state-of-charge value.
            if (batteryCellList.size() > 0) {
                // Selects the threshold set. The N/Q/O constants apply when characters 6-7 of the
                // version are "QT" or the cell count text starts with "5" or "10"; every other
                // battery uses the I/L/J constants.
                if (battery.getBatVersion() != null && battery.getBatVersion().startsWith("QT", 6) ||
                        (battery.getBatNum() != null && (battery.getBatNum().startsWith("5") || battery.getBatNum().startsWith("10")))) {
                    int countH = 0;
                    int countM = 0;
                    int countL = 0;
                    double factorCh = ConfigConstants.factorN;
                    // A cell above factorN counts as high, one above factorQ as medium, and one
                    // below factorO as low. A cell lying between factorO and factorQ, inclusive,
                    // is counted in no band.
                    for (int i = 0; i < batteryCellList.size(); i++) {        //  判断电池电量区间
                        if (batteryCellList.get(i) > factorCh) {
                            countH++;
                        } else if (batteryCellList.get(i) > ConfigConstants.factorQ) {
                            countM++;
                        } else if (batteryCellList.get(i) < ConfigConstants.factorO) {
                            countL++;
                        }
                    }
                    // Bands are checked in order. All high gives 100, all high or medium gives 75,
                    // any low cell forces 0, and anything else gives 45. Example: four cells,
                    // three high and one medium, give 75.
                    if (countH == batteryCellList.size()) {
                        batteryView.setPower(100);
                        batteryView.setColor(getResources().getColor(R.color.bat_full_color));
                    } else if ((countH + countM) == batteryCellList.size()) {
                        batteryView.setPower(75);
                        batteryView.setColor(getResources().getColor(R.color.bat_color));
                    } else if (countL > 0) {
                        batteryView.setPower(0);
                        batteryView.setColor(getResources().getColor(R.color.bat_low_color));
                    } else {
                        batteryView.setPower(45);
                        batteryView.setColor(getResources().getColor(R.color.bat_low_color));
                    }
                } else {
                    int countH = 0;
                    int countM = 0;
                    int countL = 0;
                    // Same banding and level rules as the branch above, using the I, L and J
                    // constants.
                    double factorCh = ConfigConstants.factorI;
                    for (int i = 0; i < batteryCellList.size(); i++) {        //  判断电池电量区间
                        if (batteryCellList.get(i) > factorCh) {
                            countH++;
                        } else if (batteryCellList.get(i) > ConfigConstants.factorL) {
                            countM++;
                        } else if (batteryCellList.get(i) < ConfigConstants.factorJ) {
                            countL++;
                        }
                    }
                    if (countH == batteryCellList.size()) {
                        batteryView.setPower(100);
                        batteryView.setColor(getResources().getColor(R.color.bat_full_color));
                    } else if ((countH + countM) == batteryCellList.size()) {
                        batteryView.setPower(75);
                        batteryView.setColor(getResources().getColor(R.color.bat_color));
                    } else if (countL > 0) {
                        batteryView.setPower(0);
                        batteryView.setColor(getResources().getColor(R.color.bat_low_color));
                    } else {
                        batteryView.setPower(45);
                        batteryView.setColor(getResources().getColor(R.color.bat_low_color));
                    }
                }
            } else {
                // With no usable cell voltage, the gauge falls back to full.
                batteryView.setPower(100);
                batteryView.setColor(getResources().getColor(R.color.bat_full_color));
            }
        }
        //  电池开关的显示
        if (BatteryPair.getInstance().getPrimaryBattery().getBatOnOff() == 1) {
            // The label follows the primary battery. A value of 1 shows the off icon with str_off,
            // 0 shows the on icon with str_on, and any other value shows the off icon with
            // str_on_off.
            powerIcon.setBackgroundResource(R.drawable.power_off1);
            powerText.setText(R.string.str_off);
        } else if (BatteryPair.getInstance().getPrimaryBattery().getBatOnOff() == 0) {
            powerIcon.setBackgroundResource(R.drawable.power_on1);
            powerText.setText(R.string.str_on);
        } else {
            powerIcon.setBackgroundResource(R.drawable.power_off1);
            powerText.setText(R.string.str_on_off);
        }

        //  发送电池开关命令
        powerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Press feedback swaps in the non-"1" icon variants while the finger is down, then
                // restores them on release. It reads the secondary battery captured when this
                // listener was installed; the listener is replaced on every refresh, so that
                // capture stays current.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (battery.getBatOnOff() == 0) {
                            powerIcon.setBackgroundResource(R.drawable.power_on);
                        } else {
                            powerIcon.setBackgroundResource(R.drawable.power_off);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (battery.getBatOnOff() == 0) {
                            powerIcon.setBackgroundResource(R.drawable.power_on1);
                        } else {
                            powerIcon.setBackgroundResource(R.drawable.power_off1);
                        }
                        // Sends command 916 with the primary battery's current on/off value as
                        // decimal text, for example "1". The call is skipped while a debounce
                        // window is open.
                        if (!sendPending)
                            sendCommand(916, "" + BatteryPair.getInstance().getPrimaryBattery().getBatOnOff());
                        // Runs after the send check, so the first tap both sends and opens the
                        // window.
                        armDebounce();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (battery.getBatOnOff() == 1) {
                            powerIcon.setBackgroundResource(R.drawable.power_off1);
                        } else {
                            powerIcon.setBackgroundResource(R.drawable.power_on1);
                        }
                        break;
                }
                return true;
            }
        });

        //  发送日志文件共享开关命令
        llLogShare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only the icon changes on press; the command goes out on release, so a
                        // cancelled gesture sends nothing.
                        shareIcon.setBackgroundResource(R.drawable.share_cc);
                        break;
                    case MotionEvent.ACTION_UP:
                        shareIcon.setBackgroundResource(R.drawable.share);
                        // Sends command 85 with data "1". It shares sendPending with the power
                        // button, so a tap on either blocks both for one second.
                        if (!sendPending)
                            sendCommand(85, "1");
                        armDebounce();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        shareIcon.setBackgroundResource(R.drawable.share);
                        break;
                }
                return true;
            }
        });

        //  电池质保信息的显示
        //  电池类型
        if (battery.getBatVersion() != null && (battery.getBatVersion().endsWith("CA") || battery.getBatVersion().endsWith("MX")
                || battery.getBatVersion().endsWith("GD"))) {
            // The model line is shown or hidden again by the model block further down, so in the
            // end this suffix check (CA, MX, GD) decides only the warranty line's visibility.
            batteryModelText.setVisibility(View.VISIBLE);
            warrantyText.setVisibility(View.VISIBLE);
        } else {
            batteryModelText.setVisibility(View.INVISIBLE);
            warrantyText.setVisibility(View.INVISIBLE);
        }
        //  电池激活状态的显示
        if (battery.getAtivationState() == 1) {    // 电池已激活
            // Applies to an activated battery, where the warranty line shows the sale or rent
            // label followed by the effective date.
            String effectiveTime = battery.getEffeDate(getActivity());
            if (effectiveTime != null) {
                // Modes other than 1 and 2 leave whatever text the line already held.
                if (battery.getMode() == 1) {
                    warrantyText.setText(R.string.str_tip_sale);
                    warrantyText.append(" " + effectiveTime);
                } else if (battery.getMode() == 2) {
                    warrantyText.setText(R.string.str_tip_rent);
                    warrantyText.append(" " + effectiveTime);
                }
            } else {
                // A missing effective date clears the line.
                warrantyText.setText("");
            }

        } else if (battery.getAtivationState() == 0) {      //  电池未激活
            // Applies to a battery not yet activated. Its line is built from the prestored month
            // count; a negative count leaves the line unchanged.
            if (battery.getMode() == 1) {
                if (battery.getPrestoreMonth() >= 0) {
                    // More than 120 prestored months is shown as perpetual instead of a month
                    // count.
                    if (battery.getPrestoreMonth() > 120) {
                        warrantyText.setText(R.string.str_tip_sale);
                        warrantyText.append(" " + getActivity().getResources().getString(R.string.str_perpetual));
                        warrantyText.append("\r\n" + getActivity().getResources().getString(R.string.str_bat_trial) + " " + battery.getTryout());
                    } else {
                        warrantyText.setText(R.string.str_tip_sale);
                        warrantyText.append(" " + battery.getPrestoreMonth() + getActivity().getResources().getString(R.string.str_month));
                        // The period is split only when the factory-warranty months plus one is
                        // still below the prestored months. Example: prestored 24 and warranty 12
                        // gives 13 < 24, so the lines show 12 and 12. Prestored 13 and warranty 12
                        // gives 13 < 13, which is false, so no split is shown.
                        if (battery.getBatChangBaoTime() > 0 && (battery.getBatChangBaoTime() + 1) < battery.getPrestoreMonth()) {
                            warrantyText.append("\r\n" + getActivity().getResources().getString(R.string.str_warranty) + ": " + battery.getBatChangBaoTime() + getActivity().getResources().getString(R.string.str_month));
                            // The 商家保 line shows the prestored months minus the factory-warranty
                            // months.
                            warrantyText.append("\r\n" +
                                    "商家保: " + (battery.getPrestoreMonth() - battery.getBatChangBaoTime()) + getActivity().getResources().getString(R.string.str_month));
                        }
                        warrantyText.append("\r\n" + getActivity().getResources().getString(R.string.str_bat_trial) + " " + battery.getTryout());
                    }
                }

            } else if (battery.getMode() == 2) {       //租赁
                // Rental mode uses the same month rules as sale mode. Its only differences are the
                // rent label and no space after the colons.
                if (battery.getPrestoreMonth() >= 0) {
                    if (battery.getPrestoreMonth() > 120) {
                        warrantyText.setText(R.string.str_tip_rent);
                        warrantyText.append(" " + getActivity().getResources().getString(R.string.str_perpetual));
                        warrantyText.append("\r\n" + getActivity().getResources().getString(R.string.str_bat_trial) + " " + battery.getTryout());
                    } else {
                        warrantyText.setText(R.string.str_tip_rent);
                        warrantyText.append(" " + battery.getPrestoreMonth() + getActivity().getResources().getString(R.string.str_month));
                        if (battery.getBatChangBaoTime() > 0 && (battery.getBatChangBaoTime() + 1) < battery.getPrestoreMonth()) {
                            warrantyText.append("\r\n" + getActivity().getResources().getString(R.string.str_warranty) + ":" + battery.getBatChangBaoTime() + getActivity().getResources().getString(R.string.str_month));
                            warrantyText.append("\r\n" +
                                    "商家保:" + (battery.getPrestoreMonth() - battery.getBatChangBaoTime()) + getActivity().getResources().getString(R.string.str_month));
                        }
                        warrantyText.append("\r\n" + getActivity().getResources().getString(R.string.str_bat_trial) + " " + battery.getTryout());
                    }
                }
            }
        }

        //  电池信息
        int batType = battery.getBatType();             //  电池型号
        int batShape = battery.getBatShape();           //  电池端口信息
        // A type or shape of 255 or -1, or a missing version, is treated as unreadable, and the
        // model line is hidden.
        if (batType == 255 || batShape == 255 || batType == -1 || batShape == -1 || battery.getBatVersion() == null) {
            batteryModelText.setVisibility(View.INVISIBLE);
        } else {
            batteryModelText.setVisibility(View.VISIBLE);
            batteryModelText.setText(R.string.str_model);
            // The high nibble of the shape byte is the number printed after the prefix, with 0
            // shown as 1. Example: shape 0x23 gives 2, printed as "02".
            int batSN = (batShape & 0xF0) >> 4;
            if (batSN == 0) {
                batSN = 1;
            }
            // The high nibble of the type byte picks the prefix CT, TT or MT for 0x00, 0x10 or
            // 0x20; any other nibble adds no prefix.
            int batCtType = batType & 0xF0;
            switch (batCtType) {
                case 0x00:
                    batteryModelText.append("CT0" + batSN + "-");
                    break;
                case 0x10:
                    batteryModelText.append("TT0" + batSN + "-");
                    break;
                case 0x20:
                    batteryModelText.append("MT0" + batSN + "-");
                    break;
            }
            // The low nibble of the shape byte gives the connector letter: 3 gives F, 1 or 2 gives
            // T, and any other value adds nothing.
            int batWireCode = batShape & 0x0F;
            switch (batWireCode) {
                case 0x03:
                    batteryModelText.append("F");
                    break;
                case 0x02:
                case 0x01:
                    batteryModelText.append("T");
                    break;
            }
            // The current is zero-padded to three digits after the voltage. Example: type 0x12,
            // shape 0x23, voltage 48 and current 20 append "TT02-F48020"; a current of 5 would
            // give "005".
            int strCur = battery.getBatCur();
            if (strCur < 100) {
                if (strCur < 10) {
                    batteryModelText.append(battery.getBatVol() + "00" + battery.getBatCur());
                } else {
                    batteryModelText.append(battery.getBatVol() + "0" + battery.getBatCur());
                }
            } else {
                batteryModelText.append("" + battery.getBatVol() + battery.getBatCur());
            }
        }

        //  电池电压信息
        if (battery != null && battery.getBatTotalVol() != null) {
            // Missing totals are shown as 0.00 so the line keeps a fixed format.
            voltageText.setText(R.string.str_voltage);
            voltageText.append(": " + battery.getBatTotalVol() + " V");
        } else {
            voltageText.setText(R.string.str_voltage);
            voltageText.append(": " + "0.00" + " V");
        }

        //  电流信息
        if (battery != null && battery.getBatTotalCur() != null) {
            // Same fallback as the voltage line, with amps as the unit.
            currentText.setText(R.string.str_current);
            currentText.append(": " + battery.getBatTotalCur() + " A");
        } else {
            currentText.setText(R.string.str_current);
            currentText.append(": " + "0.00" + " A");
        }
    }

    //  弹出提示信息对话框
    private AlertDialog alertDialog;

    /**
     * Shows the message as a translucent popup at the touch point. The dialog is kept in
     * alertDialog so the touch listener can close it when the finger lifts.
     */
    private void showTipDialog(final String msg, float x, float y) {
        // Returning early while a dialog is still showing stops repeated presses from stacking
        // several dialogs.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //  设置message,显示提示信息
        builder.setMessage(msg);
        //  创建AlertDialog
        alertDialog = builder.create();
        //  设置窗口属性
        Window win = alertDialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        // With top-left gravity, params.x and params.y act as offsets from the window's top-left
        // corner. The values are the touch coordinates getX and getY, which are relative to
        // batteryView.
        win.setGravity(Gravity.TOP | Gravity.LEFT);
        params.x = (int) x;
        params.y = (int) y;
        // The height is fixed at 300 pixels, and alpha 0.7 makes the whole window partly
        // see-through.
        params.height = 300;
        params.alpha = 0.7f;
        win.setAttributes(params);
        //  显示对话框
        alertDialog.show();
    }

    /**
     * Routes a command to the listener set in onAttach, or else to the current activity if it
     * implements the interface. When neither is available, the command is dropped without notice.
     */
    public void sendCommand(int command, String data) {
        if (listener != null) {
            listener.onCommand(command, data);
        } else if (getActivity() instanceof OnHomeInteractionListener) {
            ((OnHomeInteractionListener) getActivity()).onCommand(command, data);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OnHomeInteractionListener fails straight
        // away, so sendCommand normally has a listener while attached.
        if (context instanceof OnHomeInteractionListener) {
            listener = (OnHomeInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference avoids holding a detached activity. After this point, sendCommand
        // can only reach the activity through the fallback check.
        listener = null;
    }

    /**
     * Set in onAttach and cleared in onDetach; it receives every command that sendCommand
     * forwards.
     */
    private OnHomeInteractionListener listener;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnHomeInteractionListener {
        /**
         * Receives the numeric command code and its text payload.
         */
        void onCommand(int command, String data);
    }

    /**
     * One refresh step: it redraws from the current battery data and then schedules itself again.
     */
    private class RefreshTask implements Runnable {
        @Override
        public void run() {
            updateBatteryInfo();
            // Reposting after the redraw keeps the loop going at roughly 100 ms intervals until
            // onPause removes the callback.
            mainHandler.postDelayed(refreshRunnable, 100);
        }
    }
}
