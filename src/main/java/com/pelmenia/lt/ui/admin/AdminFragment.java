/*
 * Provides an administrator panel that shows or hides battery-service controls by the permission
 * flags of an AuthorityControl, checks operator input, and turns each action into a numbered
 * command with a string payload for the host through OnCommandListener. The main path starts when
 * the make-code button reads hex text from its field or the clipboard. It decrypts that text with
 * the registration key into the shared 47-byte data buffer and verifies its two checksum bytes.
 * generateCode then rewrites header bytes, recomputes the checksum, encrypts with a second key,
 * and shows, copies and sends the result as command 103. Other shared state is the recharge flag
 * set by the warning dialog, the authority loaded during view setup and the dialog field guarding
 * the over-current editor. The fragment must be attached to a context implementing
 * OnCommandListener, and onCreateView must have run before any handler, since handlers use the
 * view fields.
 */
package com.pelmenia.lt.ui.admin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.entity.Area;

import com.pelmenia.lt.R;
import com.pelmenia.lt.adapter.AreaAdapter;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.ui.BaseActivity;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.util.SettingsStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds no battery state of its own apart from the decoded code buffer; everything it changes on a
 * device goes out through sendCommand, so the host decides how each numeric command is carried
 * out.
 */
public class AdminFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; while it is null, sendCommand tries the hosting
     * activity instead.
     */
    private OnCommandListener listener;

    private View mView;
    /**
     * Shows the encrypted hex result of generateCode; its text is what gets copied to the
     * clipboard and sent with command 103.
     */
    private TextView rechargeNumTV;
    /**
     * Input for the hex code to decode; when it is left empty, the make-code handler fills it from
     * the clipboard.
     */
    private EditText checkNumET;
    private Button makeRechargeBT;
    private Button updateBT;
    private Button clearEepromBT;
    private Button resetPasswordBT;
    private Button writeAreaCodeBT;
    private TextView inputDataTV;
    private TextView outputDataTV;
    private TextView inputContextTV;

    /**
     * The labels from here through factoryAddTV are written by generateCode from the decoded
     * buffer, so they keep their inflated text until a code is generated.
     */
    private TextView numTV;
    private TextView districtCodeTV;
    private TextView materialTV;

    private TextView endDateTV;
    private TextView rtcTV;
    private TextView modelTV;
    private TextView modeTV;
    private TextView activityStateTV;
    private TextView startDateTV;
    private TextView checkModeTV;
    private TextView warrantyTV;
    private TextView factoryAddTV;
    /**
     * The tryout, hv and area-code fields, together with changbaoET, are pre-filled from the saved
     * set_para string in setUpViews and read back by the combined set button and by their own set
     * buttons.
     */
    private EditText tryoutET;
    private Button setTryoutBT;
    private EditText hvET;
    private Button setHvBT;
    private EditText areaCodeET;
    private Button setAreaCodeBT;
    private TextView logTV;
    private LinearLayout hvLL;
    private LinearLayout tryoutLL;
    private LinearLayout areaCodeLL;
    private Button shutdownBT;
    private LinearLayout setLL;
    private Button setBT;
    private TextView curRatioTV;
    private Button selectModelBT;
    private LinearLayout paraSetLL;
    private Button setCurOverBT;
    private LinearLayout overCurSetLL;
    private Button actionBT;
    private Button turnOffModelBT;
    private EditText changbaoET;
    private Button setChangbaoBT;
    private LinearLayout changbaoLL;

    // Decrypted recharge code buffer
    private byte[] data = new byte[47];
    /**
     * Chooses the base for a day-count or calendar recharge in generateCode: true uses the end
     * value stored in the code, false uses the decoded RTC-date bytes. The warning dialog's first
     * button sets it true and its second false; the preloaded button and the direct path for type
     * byte 1 leave the last value in place.
     */
    private boolean recharge = true;
    private int model = 0;
    /**
     * Loaded in setUpViews; each permission getter is compared with 1, and generateCode checks it
     * again for each code type instead of relying on button visibility.
     */
    private AuthorityControl authority;
    /**
     * Holds the over-current dialog so showCurOverDialog can refuse to open a second one while it
     * is still showing.
     */
    AlertDialog dialog;


    /**
     * Keeps the no-argument form the framework needs to recreate the fragment; arguments travel
     * through newInstance rather than constructor parameters.
     */
    public AdminFragment() {
        // Required empty public constructor
    }

    /**
     * Copied from the arguments Bundle in onCreate; they stay null when the fragment was built
     * without newInstance.
     */
    private String paramOne;
    private String paramTwo;

    /**
     * Stores both strings in the arguments Bundle under the keys param1 and param2, which the
     * framework keeps across recreation and onCreate reads back.
     */
    public static AdminFragment newInstance(String param1, String param2) {
        AdminFragment fragment = new AdminFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_admin, container, false);
        // initViews also runs setUpViews, so every view field is bound and every listener and
        // visibility is set before the view is handed to the framework.
        initViews(mView);
        return mView;
    }

    /**
     * Binds each view field by id from the inflated layout; setUpViews, called at the end,
     * dereferences these fields, so any lookup added here must come before that call.
     */
    private void initViews(View v) {

        rechargeNumTV = (TextView) v.findViewById(R.id.tv_recharge_num);
        checkNumET = (EditText) v.findViewById(R.id.et_Check_num);
        makeRechargeBT = (Button) v.findViewById(R.id.bt_make_recharge_code);
        updateBT = (Button) v.findViewById(R.id.bt_update);
        clearEepromBT = (Button) v.findViewById(R.id.bt_clear_eeprom);
        resetPasswordBT = (Button) v.findViewById(R.id.bt_reset_password);
        writeAreaCodeBT = (Button) v.findViewById(R.id.bt_write_area_code);
        inputDataTV = (TextView) v.findViewById(R.id.tv_input_data);
        outputDataTV = (TextView) v.findViewById(R.id.tv_output_data);
        inputContextTV = (TextView) v.findViewById(R.id.tv_input_context);
        activityStateTV = (TextView) v.findViewById(R.id.tv_activity_state);
        modeTV = (TextView) v.findViewById(R.id.tv_mode);
        checkModeTV = (TextView) v.findViewById(R.id.tv_check_mode);
        numTV = (TextView) v.findViewById(R.id.tv_num);
        districtCodeTV = (TextView) v.findViewById(R.id.tv_district_code);
        materialTV = (TextView) v.findViewById(R.id.tv_ms);
        factoryAddTV = (TextView) v.findViewById(R.id.tv_factory_add);
        modelTV = (TextView) v.findViewById(R.id.tv_type);
        warrantyTV = (TextView) v.findViewById(R.id.tv_chang_bao);
        rtcTV = (TextView) v.findViewById(R.id.tv_rtc);
        startDateTV = (TextView) v.findViewById(R.id.tv_start_date);
        endDateTV = (TextView) v.findViewById(R.id.tv_end_date);
        logTV = (TextView) v.findViewById(R.id.tv_log);

        changbaoLL = (LinearLayout) v.findViewById(R.id.ll_changbao);
        changbaoET = (EditText) v.findViewById(R.id.et_changbao);
        setChangbaoBT = (Button) v.findViewById(R.id.bt_set_changbao);

        tryoutLL = (LinearLayout) v.findViewById(R.id.ll_tryout);
        tryoutET = (EditText) v.findViewById(R.id.et_tryout);
        setTryoutBT = (Button) v.findViewById(R.id.bt_set_tryout);

        hvLL = (LinearLayout) v.findViewById(R.id.ll_hv);
        hvET = (EditText) v.findViewById(R.id.et_hv);
        setHvBT = (Button) v.findViewById(R.id.bt_set_hv);

        areaCodeLL = (LinearLayout) v.findViewById(R.id.ll_area_code);
        areaCodeET = (EditText) v.findViewById(R.id.et_area_code);
        setAreaCodeBT = (Button) v.findViewById(R.id.bt_set_area_code);

        setBT = (Button) v.findViewById(R.id.bt_set);
        shutdownBT = (Button) v.findViewById(R.id.bt_shutdown);
        setLL = (LinearLayout) v.findViewById(R.id.ll_set);

        paraSetLL = (LinearLayout) v.findViewById(R.id.ll_para_set);
        selectModelBT = (Button) v.findViewById(R.id.bt_select_model);
        setCurOverBT = (Button) v.findViewById(R.id.bt_set_cur_over);
        overCurSetLL = (LinearLayout) v.findViewById(R.id.ll_over_cur_set);
        actionBT = (Button) v.findViewById(R.id.bt_action);
        curRatioTV = (TextView) v.findViewById(R.id.tv_cur_ratio);
        turnOffModelBT = (Button) v.findViewById(R.id.bt_turn_off_model);


        setUpViews();
    }

    /**
     * Applies permission-based visibility to each control and installs the click handlers.
     * Handlers read BatteryPair's primary battery when tapped, not here, so they see the battery
     * as it is at click time.
     */
    private void setUpViews() {

        authority = BaseActivity.loadAuthority();

        // Permission getters return ints; only the value 1 grants, so 0 or any other value hides
        // the control.
        if (authority != null && authority.getResetPassword() == 1) {
            resetPasswordBT.setVisibility(View.VISIBLE);
        } else {
            resetPasswordBT.setVisibility(View.GONE);
        }
        if (authority != null && authority.getAccountManagement() == 1) {
            turnOffModelBT.setVisibility(View.VISIBLE);
        } else {
            turnOffModelBT.setVisibility(View.GONE);
        }

        // Opens the command dialog, which builds time-stamped encrypted commands and sends them as
        // command 103.
        turnOffModelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommandDialog();
            }
        });


        // The changbao row and the area-code row below test the same three conditions in a
        // different order, so at this point they are shown or hidden together.
        if (authority != null && authority.getSetChangbao() == 1 && authority.admin() && authority.getSetDistrictCode() == 1) {
            changbaoLL.setVisibility(View.VISIBLE);
        } else {
            changbaoLL.setVisibility(View.GONE);
        }
        if (authority != null && authority.getSetDistrictCode() == 1 && authority.admin() && authority.getSetChangbao() == 1) {
            areaCodeLL.setVisibility(View.VISIBLE);
        } else {
            areaCodeLL.setVisibility(View.GONE);
        }


        // Pre-fills the parameter fields from the 24-character set_para string saved by the
        // combined set button: 14 characters of area code padded with F, two hex digits of
        // changbao, four hex digits of tryout with the low byte first, and four hv characters. For
        // area code 1234, changbao 12, tryout 300 and hv 0101 the string reads like
        // 1234FFFFFFFFFF0C2C010101.
        if (authority != null && authority.admin() && authority.getSetDistrictCode() == 1 && authority.getSetChangbao() == 1) {
            String set_para = SettingsStore.getPassword(getActivity(), "set_para");
            // Any other length leaves the fields as they are.
            if (set_para.length() == 24) {
                // Splitting on F keeps the text before the first padding character; with no
                // padding, as for a 14-character code, element 0 is the whole string, which the
                // next check trims to 14 characters.
                String[] areaCode = set_para.split("F");
                String areacode = areaCode[0];
                if (areacode.length() > 14) {
                    areacode = areacode.substring(0, 14);
                }
                areaCodeET.setText(areacode);

                // Characters 14 and 15 are the single changbao byte; it prints as a signed byte,
                // which is fine because the set button only saves values from 1 to 73.
                byte[] b = ByteUtils.hexToBytes(set_para.substring(14, 16));
                changbaoET.setText("" + b[0]);

                b = ByteUtils.hexToBytes(set_para.substring(16, 20));
                // Rebuilds the tryout count with the low byte first: 2C01 gives 0x2C + (0x01 << 8)
                // = 44 + 256 = 300.
                int tryout_num = (b[0] & 0xFF) + ((b[1] & 0xFF) << 8);
                tryoutET.setText("" + tryout_num);

                // The hv value is stored and shown as raw text, with no hex conversion.
                String hv = set_para.substring(20, 24);
                hvET.setText(hv);
            }

            hvLL.setVisibility(View.VISIBLE);
            tryoutLL.setVisibility(View.VISIBLE);
            setBT.setVisibility(View.VISIBLE);
            setLL.setVisibility(View.VISIBLE);
            curRatioTV.setVisibility(View.VISIBLE);

            // Shows the primary battery's current ratio only when the battery has reported one.
            if (BatteryPair.getInstance().getPrimaryBattery().getCurRatio() != null) {
                curRatioTV.setText("电流系数：" + BatteryPair.getInstance().getPrimaryBattery().getCurRatio());
            }

            hvLL.setVisibility(View.GONE);
            tryoutLL.setVisibility(View.GONE);
            setBT.setVisibility(View.GONE);
            setLL.setVisibility(View.GONE);
            curRatioTV.setVisibility(View.GONE);
            areaCodeLL.setVisibility(View.GONE);
            changbaoLL.setVisibility(View.GONE);

        } else {
            // Without the admin, district-code and changbao rights, every parameter row stays
            // hidden.
            hvLL.setVisibility(View.GONE);
            tryoutLL.setVisibility(View.GONE);
            setBT.setVisibility(View.GONE);
            setLL.setVisibility(View.GONE);
            curRatioTV.setVisibility(View.GONE);
            areaCodeLL.setVisibility(View.GONE);
            changbaoLL.setVisibility(View.GONE);
        }

        // Sends command 108 with an empty payload; there is no confirmation step.
        shutdownBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(108, "");
            }
        });
        // Validates the four parameter fields together, packs them into the same 24-character
        // layout that setUpViews parses, saves that string as set_para and sends it as command
        // 125. Each failed check shows a toast and sends nothing.
        setBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String areacode = areaCodeET.getText().toString();
                String changbao = changbaoET.getText().toString();
                String tryout = tryoutET.getText().toString();
                String hv = hvET.getText().toString();

                // An empty field aborts before any parseInt, so only non-empty text reaches the
                // numeric conversions.
                if (!(hv != null && hv.length() > 0) || !(changbao != null && changbao.length() > 0) || !(areacode != null && areacode.length() > 0) || !(tryout != null && tryout.length() > 0)) {
                    showToast("数据异常！");
                    return;
                }

                int cb = Integer.parseInt(changbao);
                int t = Integer.parseInt(tryout);

                // Zero and values above 73 are rejected, which keeps a valid changbao within one
                // unsigned byte.
                if (cb == 0 || cb > 73) {
                    showToast("厂保异常！");
                    return;
                }

                // Limits the count to 1 through 65535 so it fits exactly the two bytes written
                // below.
                if (t == 0 || t > 65535) {
                    showToast("试用异常异常！");
                    return;
                }

                // The area code needs an even length of at most 14 characters, that is up to seven
                // hex bytes; zero length was already rejected above.
                if (areacode.length() % 2 != 0 || areacode.length() > 14) {
                    showToast("区域码异常异常！");
                    return;
                }

                // hv is not parsed, only required to be exactly four characters.
                if (hv.length() != 4) {
                    showToast("硬件版本异常异常！");
                    return;
                }

                // Splits the count low byte first: 300 (0x012C) becomes {0x2C, 0x01}, hex 2C01.
                byte[] bt = new byte[2];

                bt[0] = (byte) (t & 0xff);

                bt[1] = (byte) ((t >> 8) & 0xff);


                // One byte holds the changbao value, for example 12 becomes 0x0C.
                byte[] by = new byte[1];

                by[0] = (byte) (cb & 0xff);

                // Pads the area code to 14 characters with F; because its length is even and at
                // most 14, the substring end lies between 0 and 12, so 1234 gets ten F characters.
                String f = "FFFFFFFFFFFFFF".substring(0, 14 - areacode.length());

                String tmpAreaCode = areacode + f;

                // With two hex digits per byte, the result is 14 + 2 + 4 + 4 = 24 characters, the
                // length setUpViews requires before parsing it back.
                String para = tmpAreaCode + ByteUtils.toHexString(by, "") + ByteUtils.toHexString(bt, "") + hv;

                // Saved before sending, so the fields are restored on the next view creation
                // whatever the host does with the command.
                SettingsStore.savePassword(getActivity(), "set_para", para);
                sendCommand(125, para);

            }
        });

        // Accepts an even length from 2 to 14, pads to 14 characters with F as the combined set
        // does, and sends command 909; odd, empty or longer input shows a toast.
        setAreaCodeBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String areacode = areaCodeET.getText().toString();
                if (areacode != null && areacode.length() > 1 && areacode.length() % 2 == 0 && areacode.length() < 15) {
                    String f = "FFFFFFFFFFFFFF".substring(0, 14 - areacode.length());
                    sendCommand(909, areacode + f);
                } else {
                    showToast("区域码异常！");
                }
            }
        });
        // Only values below 5 are sent, prefixed with 0, so 3 goes out as 03 with command 940;
        // empty input does nothing and shows no toast.
        setChangbaoBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String changbao = changbaoET.getText().toString();
                if (changbao != null && changbao.length() > 0) {
                    if (Integer.parseInt(changbao) < 5) {
                        sendCommand(940, "0" + changbao);
                    } else {
                        showToast("厂保异常！");
                    }
                }
            }
        });
        // Encodes the count low byte first as four hex digits, 300 giving 2C01, and sends command
        // 529 when it is positive. Only the low 16 bits go into the two bytes.
        setTryoutBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tryout = tryoutET.getText().toString();
                if (tryout != null && tryout.length() > 0) {
                    int t = Integer.parseInt(tryout);
                    byte[] bt = new byte[2];

                    bt[0] = (byte) (t & 0xff);

                    bt[1] = (byte) ((t >> 8) & 0xff);
                    if (t > 0) {
                        sendCommand(529, ByteUtils.toHexString(bt, ""));
                    } else {
                        showToast("试用次数异常！");
                    }
                }
            }
        });
        // Sends the hv text unchanged as command 947 when it is exactly four characters.
        setHvBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hv = hvET.getText().toString();
                if (hv != null && hv.length() == 4) {
                    sendCommand(947, hv);
                } else {
                    showToast("硬件版本异常！");
                }
            }
        });

        // Clearing stored data needs its own right; the handler still asks for confirmation before
        // sending command 533.
        if (authority != null && authority.getClearEeprom() == 1) {
            clearEepromBT.setVisibility(View.VISIBLE);
        } else {
            clearEepromBT.setVisibility(View.GONE);
        }
        // The update button is admin-only and goes through confirmUpdate before command 58 is
        // sent.
        if (authority != null && authority.admin()) {
            updateBT.setVisibility(View.VISIBLE);
        } else {
            updateBT.setVisibility(View.GONE);
        }

        // The button is enabled when any one of the four code rights is held; generateCode then
        // demands the specific right matching the decoded code type.
        if (authority != null && (authority.getGenChangeModeCode1() == 1 || authority.getGenRechargeCode1() == 1
                || authority.getGenUnlockCode() == 1 || authority.getResetPassword() == 1)) {
            makeRechargeBT.setEnabled(true);
        } else {
            makeRechargeBT.setEnabled(false);
        }

        // getLocales exists from API 24; older platforms expose only the single locale field of
        // Configuration.
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }

        clearEepromBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearConfirm(getString(R.string.str_clear_data_tips));
            }
        });

        updateBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmUpdate();
            }
        });

        // The one-button activation right controls both this button and the write-area-code button
        // further down.
        if (authority.getOneButtonActivation() == 1) {
            actionBT.setVisibility(View.VISIBLE);
        } else {
            actionBT.setVisibility(View.GONE);
        }
        // Runs only for batteries whose version ends in GD, CA or MX. Admins type any area code
        // into a dialog; other users send one of their permitted district codes with command 89,
        // directly when there is one code or through a list dialog when there are several. Having
        // no district codes shows the abnormal-area toast.
        actionBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Battery battery = BatteryPair.getInstance().getPrimaryBattery();
                if (battery.getBatVersion() == null || !(battery.getBatVersion().endsWith("GD") || battery.getBatVersion().endsWith("CA") || battery.getBatVersion().endsWith("MX"))) {
                    showToast(getResources().getString(R.string.str_model_not_support));
                    return;
                }


                String[] areaCode = authority.getDistrictCode();
                String[] areaName = authority.getDistrictName();
                if (authority.admin()) {
                    showAreaInputDialog(89);
                } else {
                    if (areaCode != null && areaCode.length != 0) {
                        if (areaCode.length == 1) {
                            Logger.logDebug("btAction：" + areaCode[0]);
                            sendCommand(89, areaCode[0]);
                        } else if (0 == areaCode.length) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_tip_abnormal_area_code), Toast.LENGTH_SHORT).show();
                        } else {
                            Logger.logDebug("showListDialog");
                            final ArrayList<Area> provinces = new ArrayList<>();

                            for (int i = 0; i < areaCode.length; i++) {
                                // Pairs each district code with the name at the same index; when
                                // the names array is missing or shorter, the entry is labelled
                                // Unknown, so the list has one entry per code.
                                Area area = new cn.qqtheme.framework.entity.Province();
                                area.setAreaId(areaCode[i]);
                                if (areaName != null && i < areaName.length) {
                                    area.setAreaName(areaName[i]);
                                } else {
                                    area.setAreaName("Unknown");
                                }
                                provinces.add(area);
                            }
                            // true makes showAreaDialog's item handler send command 89.
                            showAreaDialog(getActivity().getResources().getString(R.string.str_tip_select_area_code), provinces, true);
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_tip_abnormal_area_code), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Limited to versions ending in CA or GD, a narrower set than the activation buttons
        // accept, and sends command 101 with no payload.
        resetPasswordBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Battery battery = BatteryPair.getInstance().getPrimaryBattery();
                if (battery.getBatVersion() == null ||
                        !(battery.getBatVersion().endsWith("CA") || battery.getBatVersion().endsWith("GD"))) {
                    showToast(getResources().getString(R.string.str_model_not_support));
                    return;
                }

                sendCommand(101, "");

            }
        });

        if (authority.getOneButtonActivation() == 1) {
            writeAreaCodeBT.setVisibility(View.VISIBLE);
        } else {
            writeAreaCodeBT.setVisibility(View.GONE);
        }


        // Follows the same flow as the activation button, also accepting MX, but each path ends in
        // command 102 instead of 89.
        writeAreaCodeBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Battery battery = BatteryPair.getInstance().getPrimaryBattery();
                if (battery.getBatVersion() == null ||
                        !(battery.getBatVersion().endsWith("CA") ||
                                battery.getBatVersion().endsWith("MX") || battery.getBatVersion().endsWith("GD"))) {
                    showToast(getResources().getString(R.string.str_model_not_support));
                    return;
                }

                String[] areaCode = authority.getDistrictCode();
                String[] areaName = authority.getDistrictName();
                if (authority.admin()) {
                    showAreaInputDialog(102);
                } else {
                    if (areaCode != null && areaCode.length != 0) {
                        if (areaCode.length == 1) {
                            Logger.logDebug("btAction：" + areaCode[0]);
                            sendCommand(102, areaCode[0]);
                        } else if (0 == areaCode.length) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_tip_abnormal_area_code), Toast.LENGTH_SHORT).show();
                        } else {
                            Logger.logDebug("showListDialog");
                            final ArrayList<Area> provinces = new ArrayList<>();

                            for (int i = 0; i < areaCode.length; i++) {
                                Area area = new cn.qqtheme.framework.entity.Province();
                                area.setAreaId(areaCode[i]);
                                if (areaName != null && i < areaName.length) {
                                    area.setAreaName(areaName[i]);
                                } else {
                                    area.setAreaName("Unknown");
                                }
                                provinces.add(area);
                            }
                            // false makes the list dialog send command 102.
                            showAreaDialog(getActivity().getResources().getString(R.string.str_tip_select_area_code), provinces, false);
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_tip_abnormal_area_code), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Decodes an operator-supplied code: reads hex from the field or clipboard, decrypts it
        // with the registration key into data, checks the checksum and then either generates a
        // reply directly or asks how to recharge.
        makeRechargeBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = checkNumET.getText().toString();

                // With an empty field the first clipboard item is used and written into the field
                // so the operator sees what was decoded; an empty clipboard or a non-text item
                // ends the click silently.
                if (text.length() == 0) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData primaryClip = clipboard.getPrimaryClip();
                    if (primaryClip == null) {
                        return;
                    }

                    ClipData.Item item = primaryClip.getItemAt(0);
                    if (item == null || item.getText() == null) {
                        return;
                    }
                    text = item.getText().toString();
                    checkNumET.setText(text);
                }
                // Catches clipboard text that was itself empty.
                if (text.length() == 0) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_copy_data));
                    return;
                }

                // Only hex digits pass; spaces, separators or a 0x prefix all fail here.
                if (!text.matches("^[A-Fa-f0-9]+$")) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_data_error));
                    return;
                }
                byte[] bytes = ByteUtils.hexToBytes(text);

                // Decryption uses the key from getRegKey while generateCode encrypts with
                // getRegEnKey, so the two directions use different keys.
                byte[] key = ByteUtils.hexToBytes(SdkUtils.getRegKey(getActivity()));
                byte[] output = BleOtaManager.decryptDes(key, bytes);

                // Output longer than the 47-byte buffer is refused; shorter output is copied into
                // the front of data.
                if (output.length > data.length) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_data_len_error));
                    return;
                }
                System.arraycopy(output, 0, data, 0, output.length);

                // The checksum over bytes 2 to the end must equal bytes 0 and 1; generateCode
                // writes a fresh checksum into the same two bytes before encrypting.
                byte[] checkSum = ByteUtils.checksum(data, 2, data.length);
                if (checkSum == null || checkSum[0] != data[0] || checkSum[1] != data[1]) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_data_error));
                } else {

                    // Type byte 1 goes straight to generateCode with no factory months and
                    // preloaded false; any other type opens the warning dialog, whose buttons set
                    // recharge and the factory months first.
                    if ((data[2] & 0xff) == 1) {
                        generateCode(false, 0);
                    } else {
                        showWarningDialog(getActivity().getResources().getString(R.string.str_tips_recharge_moethod));
                    }

                }
            }
        });
        // Needs both a version string, which decides the buttons offered, and EEPROM data before
        // the model dialog opens.
        selectModelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BatteryPair.getInstance().getPrimaryBattery().getBatVersion() == null || BatteryPair.getInstance().getPrimaryBattery().getEppromData() == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tip_version_exception));
                    return;
                }
                showModelDialog(getActivity().getResources().getString(R.string.str_tip_model), "");
            }
        });
        // Parameter setting is tied to the unlock-code right, and the over-current row below to
        // admin status.
        if (authority.getGenUnlockCode() == 1) {
            paraSetLL.setVisibility(View.VISIBLE);
        } else {
            paraSetLL.setVisibility(View.GONE);
        }

        if (authority.admin()) {
            overCurSetLL.setVisibility(View.VISIBLE);
        } else {
            overCurSetLL.setVisibility(View.GONE);
        }
        // The over-current timer must be 76 hex characters, that is 38 bytes or 19 two-byte
        // values; anything else, including null, shows a toast instead of the dialog.
        setCurOverBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Battery battery = BatteryPair.getInstance().getPrimaryBattery();
                String overCur = battery.getBatCurOverTimer();
                if (overCur == null || overCur.length() != 76) {
                    showToast("未获取到超流时间");
                    return;
                }
                showCurOverDialog(overCur);
            }
        });
    }

    /**
     * Shows the 19 over-current values from the battery as decimal numbers in editable fields and,
     * on confirm, re-encodes them in the same layout and sends command 541 when the hex differs
     * from what was loaded.
     */
    private void showCurOverDialog(final String curOver) {

        // Relies on the shared dialog field, so a second tap while the dialog is up does nothing.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(R.mipmap.ic_launcher).setTitle("设置超流时间");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_cur_over, null);
        builder.setView(view);
        EditText k90_et,
                k100_et,
                k200_et,
                k300_et,
                k400_et,
                k500_et,
                k600_et,
                k700_et,
                k800_et,
                k900_et,
                k1000_et,
                k1100_et,
                k1200_et,
                k1300_et,
                k1400_et,
                k1500_et,
                k1600_et,
                k1700_et,
                k1800_et,
                k1900_et;

        k90_et = (EditText) view.findViewById(R.id.et_90);
        k100_et = (EditText) view.findViewById(R.id.et_100);
        k200_et = (EditText) view.findViewById(R.id.et_200);
        k300_et = (EditText) view.findViewById(R.id.et_300);
        k400_et = (EditText) view.findViewById(R.id.et_400);
        k500_et = (EditText) view.findViewById(R.id.et_500);
        k600_et = (EditText) view.findViewById(R.id.et_600);
        k700_et = (EditText) view.findViewById(R.id.et_700);
        k800_et = (EditText) view.findViewById(R.id.et_800);
        k900_et = (EditText) view.findViewById(R.id.et_900);
        k1000_et = (EditText) view.findViewById(R.id.et_1000);
        k1100_et = (EditText) view.findViewById(R.id.et_1100);
        k1200_et = (EditText) view.findViewById(R.id.et_1200);
        k1300_et = (EditText) view.findViewById(R.id.et_1300);
        k1400_et = (EditText) view.findViewById(R.id.et_1400);
        k1500_et = (EditText) view.findViewById(R.id.et_1500);
        k1600_et = (EditText) view.findViewById(R.id.et_1600);
        k1700_et = (EditText) view.findViewById(R.id.et_1700);
        k1800_et = (EditText) view.findViewById(R.id.et_1800);
        k1900_et = (EditText) view.findViewById(R.id.et_1900);


        // Each value is two bytes with the low byte first: bytes 2C 01 give (0x01 << 8) | 0x2C =
        // 300. The array has 38 slots but the loop fills the first 19, one per value, and 0xFFFF
        // is shown as 0.
        byte[] temp = ByteUtils.hexToBytes(curOver);
        int[] t = new int[19 * 2];
        for (int i = 0; i < t.length / 2; i++) {
            t[i] = (temp[i * 2 + 1] & 0xff);
            t[i] <<= 8;
            t[i] = t[i] | (temp[i * 2] & 0xff);
            if (t[i] == 0XFFFF) {
                t[i] = 0;
            }
        }
        // Values map in order onto the fields from et_90 to et_1800.
        k90_et.setText(t[0] + "");
        k100_et.setText(t[1] + "");
        k200_et.setText(t[2] + "");
        k300_et.setText(t[3] + "");
        k400_et.setText(t[4] + "");
        k500_et.setText(t[5] + "");
        k600_et.setText(t[6] + "");
        k700_et.setText(t[7] + "");
        k800_et.setText(t[8] + "");
        k900_et.setText(t[9] + "");
        k1000_et.setText(t[10] + "");
        k1100_et.setText(t[11] + "");
        k1200_et.setText(t[12] + "");
        k1300_et.setText(t[13] + "");
        k1400_et.setText(t[14] + "");
        k1500_et.setText(t[15] + "");
        k1600_et.setText(t[16] + "");
        k1700_et.setText(t[17] + "");
        k1800_et.setText(t[18] + "");


        // Anonymous classes may capture only final or effectively final locals, so the listener
        // reaches the fields through these copies.
        EditText finalK90_et = k90_et;
        EditText finalK100_et = k100_et;
        EditText finalK200_et = k200_et;
        EditText finalK300_et = k300_et;
        EditText finalK400_et = k400_et;
        EditText finalK500_et = k500_et;
        EditText finalK600_et = k600_et;
        EditText finalK700_et = k700_et;
        EditText finalK800_et = k800_et;
        EditText finalK900_et = k900_et;
        EditText finalK1000_et = k1000_et;
        EditText finalK1100_et = k1100_et;
        EditText finalK1200_et = k1200_et;
        EditText finalK1300_et = k1300_et;
        EditText finalK1400_et = k1400_et;
        EditText finalK1500_et = k1500_et;
        EditText finalK1600_et = k1600_et;
        EditText finalK1700_et = k1700_et;
        EditText finalK1800_et = k1800_et;
        // Rebuilds the 38 bytes from the 19 fields, low byte first, so 300 becomes 2C 01, keeping
        // only the low 16 bits of each number. A field that does not parse as an int aborts the
        // whole set with a toast and sends nothing.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                byte[] temp = new byte[19 * 2];
                try {
                    int i = Integer.parseInt(finalK90_et.getText().toString());
                    temp[0] = (byte) (i & 0xff);
                    temp[1] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK100_et.getText().toString());
                    temp[2] = (byte) (i & 0xff);
                    temp[3] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK200_et.getText().toString());
                    temp[4] = (byte) (i & 0xff);
                    temp[5] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK300_et.getText().toString());
                    temp[6] = (byte) (i & 0xff);
                    temp[7] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK400_et.getText().toString());
                    temp[8] = (byte) (i & 0xff);
                    temp[9] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK500_et.getText().toString());
                    temp[10] = (byte) (i & 0xff);
                    temp[11] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK600_et.getText().toString());
                    temp[12] = (byte) (i & 0xff);
                    temp[13] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK700_et.getText().toString());
                    temp[14] = (byte) (i & 0xff);
                    temp[15] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK800_et.getText().toString());
                    temp[16] = (byte) (i & 0xff);
                    temp[17] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK900_et.getText().toString());
                    temp[18] = (byte) (i & 0xff);
                    temp[19] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK1000_et.getText().toString());
                    temp[20] = (byte) (i & 0xff);
                    temp[21] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK1100_et.getText().toString());
                    temp[22] = (byte) (i & 0xff);
                    temp[23] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK1200_et.getText().toString());
                    temp[24] = (byte) (i & 0xff);
                    temp[25] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK1300_et.getText().toString());
                    temp[26] = (byte) (i & 0xff);
                    temp[27] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK1400_et.getText().toString());
                    temp[28] = (byte) (i & 0xff);
                    temp[29] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK1500_et.getText().toString());
                    temp[30] = (byte) (i & 0xff);
                    temp[31] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK1600_et.getText().toString());
                    temp[32] = (byte) (i & 0xff);
                    temp[33] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK1700_et.getText().toString());
                    temp[34] = (byte) (i & 0xff);
                    temp[35] = (byte) ((i >> 8) & 0xff);

                    i = Integer.parseInt(finalK1800_et.getText().toString());
                    temp[36] = (byte) (i & 0xff);
                    temp[37] = (byte) ((i >> 8) & 0xff);

                    // Compares the rebuilt hex with the original; an entry loaded as FFFF was
                    // shown as 0 and re-encodes as 0000, so it counts as a change.
                    if (curOver.equals(ByteUtils.toHexString(temp, ""))) {
                        showToast("没有改动");
                    } else {
                        sendCommand(541, ByteUtils.toHexString(temp, ""));
                    }
                } catch (NumberFormatException e) {
                    showToast("数据异常！");
                }


                // Runs after both the send and the parse-failure toast, so the dialog closes
                // either way.
                dialog.dismiss();
            }
        });

        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Kept in the field so the guard at the start of this method can see it.
        dialog = builder.create();
        dialog.show();
    }


    /**
     * Offers model choices matching the primary battery's version prefix; each button sends
     * command 126 with its own number from 1 to 11 and closes the dialog. The model field is reset
     * to 0 on each open.
     */
    private void showModelDialog(String msg, String title) {
        model = 0;
        final Battery b = BatteryPair.getInstance().getPrimaryBattery();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(R.mipmap.ic_launcher).setTitle(title).setMessage(msg);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_model, null);
        builder.setView(v);
        // Created before the listeners are set so each of them can dismiss it.
        final AlertDialog modelDialog = builder.create();

        Button rb_model_FB12V20;
        Button rb_model_FB12V30;
        Button rb_model_FS12V40;

        Button rb_model_FS24V12;
        Button rb_model_FS24V16;
        Button rb_model_FB24V15;
        Button rb_model_FB24V20;
        Button rb_model_FA24V140;
        Button rb_model_FA24V200;

        Button rb_model_TS12V20;
        Button rb_model_TS12V30;

        rb_model_FB12V20 = (Button) v.findViewById(R.id.rb_model_FB12V20);
        rb_model_FB12V30 = (Button) v.findViewById(R.id.rb_model_FB12V30);
        rb_model_FS12V40 = (Button) v.findViewById(R.id.rb_model_FS12V40);

        rb_model_FS24V12 = (Button) v.findViewById(R.id.rb_model_FS24V12);
        rb_model_FS24V16 = (Button) v.findViewById(R.id.rb_model_FS24V16);
        rb_model_FB24V15 = (Button) v.findViewById(R.id.rb_model_FB24V15);
        rb_model_FB24V20 = (Button) v.findViewById(R.id.rb_model_FB24V20);
        rb_model_FA24V140 = (Button) v.findViewById(R.id.rb_model_FA24V140);
        rb_model_FA24V200 = (Button) v.findViewById(R.id.rb_model_FA24V200);

        rb_model_TS12V20 = (Button) v.findViewById(R.id.rb_model_TS12V20);
        rb_model_TS12V30 = (Button) v.findViewById(R.id.rb_model_TS12V30);


        // Each button starts hidden; the version check below reveals only the group matching the
        // battery.
        rb_model_FB12V20.setVisibility(View.GONE);
        rb_model_FB12V20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "1");
                modelDialog.dismiss();
            }
        });
        rb_model_FB12V30.setVisibility(View.GONE);
        rb_model_FB12V30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "2");
                modelDialog.dismiss();
            }
        });
        rb_model_FS12V40.setVisibility(View.GONE);
        rb_model_FS12V40.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "3");
                modelDialog.dismiss();
            }
        });

        rb_model_FS24V12.setVisibility(View.GONE);
        rb_model_FS24V12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "4");
                modelDialog.dismiss();
            }
        });
        rb_model_FS24V16.setVisibility(View.GONE);
        rb_model_FS24V16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "5");
                modelDialog.dismiss();
            }
        });
        rb_model_FB24V15.setVisibility(View.GONE);
        rb_model_FB24V15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "6");
                modelDialog.dismiss();
            }
        });
        rb_model_FB24V20.setVisibility(View.GONE);
        rb_model_FB24V20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "7");
                modelDialog.dismiss();
            }
        });
        rb_model_FA24V140.setVisibility(View.GONE);
        rb_model_FA24V140.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "8");
                modelDialog.dismiss();
            }
        });
        rb_model_FA24V200.setVisibility(View.GONE);
        rb_model_FA24V200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "9");
                modelDialog.dismiss();
            }
        });
        rb_model_TS12V20.setVisibility(View.GONE);
        rb_model_TS12V20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "10");
                modelDialog.dismiss();
            }
        });
        rb_model_TS12V30.setVisibility(View.GONE);
        rb_model_TS12V30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(126, "11");
                modelDialog.dismiss();
            }
        });


        // The version prefix decides the group: RDG12V10 shows choices 1 to 3, RDG24V16 choices 4
        // to 9 and RDG12VQT choices 10 and 11. RDG12V10_V3 also starts with RDG12V10, so it is
        // excluded explicitly and, matching neither other prefix, gets no buttons. Any other
        // version leaves the dialog without choices.
        if (b.getBatVersion() != null) {
            String version = b.getBatVersion();

            if (version.startsWith("RDG12V10") && !version.startsWith("RDG12V10_V3")) {
                rb_model_FB12V20.setVisibility(View.VISIBLE);
                rb_model_FB12V30.setVisibility(View.VISIBLE);
                rb_model_FS12V40.setVisibility(View.VISIBLE);
            } else if (version.startsWith("RDG24V16")) {
                rb_model_FS24V12.setVisibility(View.VISIBLE);
                rb_model_FS24V16.setVisibility(View.VISIBLE);
                rb_model_FB24V15.setVisibility(View.VISIBLE);
                rb_model_FB24V20.setVisibility(View.VISIBLE);
                rb_model_FA24V140.setVisibility(View.VISIBLE);
                rb_model_FA24V200.setVisibility(View.VISIBLE);
            } else if (version.startsWith("RDG12VQT")) {
                rb_model_TS12V20.setVisibility(View.VISIBLE);
                rb_model_TS12V30.setVisibility(View.VISIBLE);
            }


        }


        modelDialog.show();

    }

    /**
     * Asks how to build a recharge reply. The first button sets recharge and the second clears it,
     * both generating a normal code; the third generates a preloaded code. All three pass the
     * factory-month number from the text field.
     */
    private void showWarningDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(R.mipmap.ic_launcher).setTitle(R.string.str_tip);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_warning, null);
        builder.setView(v);
        final AlertDialog warningDialog = builder.create();

        Button yesButton = (Button) v.findViewById(R.id.bt_recharge);
        Button noButton = (Button) v.findViewById(R.id.bt_reset_month);
        Button preloadedButton = (Button) v.findViewById(R.id.bt_preloaded);
        TextView messageTV = (TextView) v.findViewById(R.id.tv_msg);

        final EditText factoryET;
        LinearLayout factoryMonthLL;

        factoryET = (EditText) v.findViewById(R.id.editText);
        factoryMonthLL = (LinearLayout) v.findViewById(R.id.ll_factory_month);

        messageTV.setText(msg);

        // Only admins see the factory-month field; others get it INVISIBLE, which still takes
        // layout space, holding 0 so no months are added.
        if (authority != null && authority.admin()) {
            factoryMonthLL.setVisibility(View.VISIBLE);
            factoryET.setText("0");
        } else {
            factoryMonthLL.setVisibility(View.INVISIBLE);
            factoryET.setText("0");
        }
        // Exactly one of the second and third buttons is hidden. When data[31] is 0 and the type
        // byte lies strictly between 1 and 255, the preloaded choice stays and the second button
        // goes; for example type 0x1E with data[31] 0 hides the second button. Otherwise the
        // preloaded choice is hidden.
        if (data[31] == 0x00 && (0xff > (data[2] & 0xff) && (data[2] & 0xff) > 1)) {
            noButton.setVisibility(View.INVISIBLE);
        } else {
            preloadedButton.setVisibility(View.INVISIBLE);
        }

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recharge = true;
                // An empty field counts as zero months before parseInt.
                String factoryMonths = factoryET.getText().toString();
                if (factoryMonths == null || factoryMonths.length() < 1) {
                    factoryMonths = "0";
                }
                generateCode(false, Integer.parseInt(factoryMonths));
                warningDialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recharge = false;
                String factoryMonths = factoryET.getText().toString();
                if (factoryMonths == null || factoryMonths.length() < 1) {
                    factoryMonths = "0";
                }
                generateCode(false, Integer.parseInt(factoryMonths));
                warningDialog.dismiss();
            }
        });

        preloadedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String factoryMonths = factoryET.getText().toString();
                if (factoryMonths == null || factoryMonths.length() < 1) {
                    factoryMonths = "0";
                }
                generateCode(true, Integer.parseInt(factoryMonths));
                warningDialog.dismiss();
            }
        });
        warningDialog.show();

    }

    /**
     * Rewrites the decoded buffer into a reply code. It reads the header fields, checks the
     * district right, then branches: type 1 bumps a counter, 255 charge months switches mode,
     * otherwise a day count or calendar end is recomputed and a preloaded variant may replace it.
     * Labels are filled, warranty limits checked for non-admins, the checksum refreshed, and the
     * buffer encrypted, shown, copied and sent as command 103.
     */
    private void generateCode(final boolean preloaded, int factoryMonths) {
        // Bytes 3 and 4 form a 16-bit value read high byte first: 0x01, 0x2C gives 300.
        int batEnd = (0xff & data[3]) << 8;

        batEnd = batEnd + (0xff & data[4]);

        int batType = 0xff & data[2];

        byte[] batteryNum = new byte[4];
        // Bytes 5 to 8 are read as the battery number, 9 to 15 the district code, 16 to 21 the
        // start and end date parts, 22 to 29 material and model, then one byte each for mode,
        // activity, warranty, charge months, reserved, used, factory month and time flag at 30 to
        // 37.
        System.arraycopy(data, 5, batteryNum, 0, batteryNum.length);

        byte[] districtCode = new byte[7];
        System.arraycopy(data, 9, districtCode, 0, districtCode.length);

        // Each date is a 16-bit month count, high byte first, plus a day byte, turned into bytes
        // by ByteUtils.encodeDate for display and date parsing.
        int startHigh = (0xff & data[17]) << 8;
        int startMonths = startHigh + (0xff & data[18]);
        int startDayByte = (0xff & data[16]);
        byte[] startDateParse = ByteUtils.encodeDate(startMonths, startDayByte);

        int endHigh = (0xff & data[20]) << 8;
        int endMonths = endHigh + (0xff & data[21]);
        int endDayByte = (0xff & data[19]);
        // parseDate is shown as the RTC label and, when recharge is false, is the base the new end
        // is counted from.
        byte[] parseDate = ByteUtils.encodeDate(endMonths, endDayByte);

        byte[] batteryMaterial = new byte[8];
        System.arraycopy(data, 22, batteryMaterial, 0, batteryMaterial.length);

        byte mode = data[30];

        byte activityStateByte = data[31];

        int warrantyDateByte = 0xff & data[32];

        int chargeMonths = 0xff & data[33];

        byte reserved = data[34];

        byte used = data[35];

        // Without an authority object every code type is refused before the district check.
        if (authority == null) {
            showToast(getActivity().getResources().getString(R.string.str_permission_denied));
            return;
        }

        byte factoryMonth = data[36];

        byte timeByte = data[37];

        // The district code from the buffer, as hex text, must be one the authority accepts;
        // otherwise nothing is generated.
        if (!authority.authorityVerify(ByteUtils.toHexString(districtCode, ""))) {
            showToast(getActivity().getResources().getString(R.string.str_permission_denied));
            return;
        }

        byte[] outputEndDate = null;
        Date newEndDate = null;

        // Type 1 needs the unlock right; its counter is raised by one, the type byte set to 0xFC
        // and the counter written back high byte first, so 300 becomes 301 stored as 0x01, 0x2D.
        if (batType == 0x01) {

            if (authority == null || authority.getGenUnlockCode() != 1) {
                showToast(getActivity().getResources().getString(R.string.str_permission_denied));
                return;
            }

            batEnd = batEnd + 1;

            data[2] = (byte) 0xfC;
            data[3] = (byte) ((batEnd & 0xff00) >> 8);
            data[4] = (byte) (batEnd & 0xff);

            endDateTV.setText(R.string.str_expire);
            endDateTV.append(" " + getActivity().getResources().getString(R.string.str_state_lock));

            showToast(getActivity().getResources().getString(R.string.str_gen_data_success));
        } else {
            // 255 charge months needs the change-mode right; mode 2 becomes type 0xFB and mode 1
            // type 0xFA, and any other mode aborts.
            if (chargeMonths == 255) {

                if (authority == null || authority.getGenChangeModeCode1() != 1) {
                    showToast(getActivity().getResources().getString(R.string.str_permission_denied));
                    return;
                }

                if (mode == 0x02) {
                    data[2] = (byte) 0xFb;
                } else if (mode == 0x01) {
                    data[2] = (byte) 0xFa;
                } else {
                    showToast("MODE ERROR");
                    return;
                }

                showToast(getActivity().getResources().getString(R.string.str_gen_data_success));
            } else {

                // Any other charge count needs the recharge right.
                if (authority == null || authority.getGenRechargeCode1() != 1) {
                    showToast(getActivity().getResources().getString(R.string.str_permission_denied));
                    return;
                }

                // With time flag 1 the end is a day count: months times 30 added to the stored
                // count read low byte first, or to the three parseDate bytes when recharge is
                // false. For 3 months and bytes 2C 01 that is 90 + 300 = 390.
                if (timeByte == 1) {
                    int days = 30 * chargeMonths;

                    int end = 0;
                    if (this.recharge) {
                        end = ((0xff & data[4]) << 8) | (0xff & data[3]);
                    } else {
                        end = ((0xff & parseDate[2]) << 16) | ((0xff & parseDate[1]) << 8) | (0xff & parseDate[0]);
                    }

                    // 390 is 0x0186; swapping gives 0x8601, which the high-byte-first write after
                    // this branch stores as 0x86, 0x01, that is 390 with the low byte first.
                    int total = days + end;

                    // Stored with the low byte first
                    batEnd = ((total & 0xff) << 8) | ((total >> 8) & 0xff);
                } else {
                    // Otherwise the end is a calendar date: a 0x20 byte followed by three date
                    // bytes gives hex text parsed as yyyyMMdd, so the date bytes must read as the
                    // remaining six digits. Copying at index 1 leaves room for at most three
                    // bytes.
                    outputEndDate = ByteUtils.encodeDate(batEnd, batType);

                    int i = 0;

                    byte[] current = new byte[4];
                    current[i++] = 0x20;

                    if (recharge) {
                        System.arraycopy(outputEndDate, 0, current, i++, outputEndDate.length);
                    } else {
                        System.arraycopy(parseDate, 0, current, i++, outputEndDate.length);
                    }


                    // A ParseException, for example from a non-digit hex character, shows the
                    // failure toast and generates nothing.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                    // 将字符串转为date类型，否则不能用方法add
                    Date startDate = null;
                    try {
                        startDate = sdf.parse(ByteUtils.toHexString(current, ""));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        showToast(getActivity().getResources().getString(R.string.str_gen_data_fail));
                        return;
                    }

                    // Calendar.add clamps the day to the end of the target month, so 31 January
                    // plus one month gives the last day of February.
                    Calendar cl = Calendar.getInstance();
                    cl.setTime(startDate);
                    cl.add(Calendar.MONTH, chargeMonths);
                    newEndDate = cl.getTime();
                    // 新的时间
                    byte[] newEnd = ByteUtils.hexToBytes(sdf.format(newEndDate));

                    // If bcdDecode reads 0x21 as 21, a new end of 20210915 gives batEnd (21 +
                    // 2000) * 12 + 9 = 24261 months and a type byte of 15 * 6 = 90.
                    batEnd = (ByteUtils.bcdDecode(newEnd[1]) + 2000) * 12 + ByteUtils.bcdDecode(newEnd[2]);
                    data[2] = (byte) (ByteUtils.bcdDecode(newEnd[3]) * 6);
                }
                showToast(getActivity().getResources().getString(R.string.str_gen_data_success));
            }

            // A preloaded choice on a battery with activity byte 0 replaces the branch result: the
            // type byte becomes 248 (0xF8) and bytes 3 and 4 are recomputed from the charge months
            // alone.
            if (activityStateByte == 0x00 && preloaded) {
                data[2] = (byte) ((0xff) & 248);

                if (timeByte == 1) {

                    // As a day count, 12 months gives 360 = 0x0168, stored low byte first as 0x68,
                    // 0x01.
                    batEnd = 30 * chargeMonths;
                    data[3] = (byte) ((0xff) & batEnd);
                    data[4] = (byte) (((0xff) & (batEnd >> 8)));
                } else {
                    // Otherwise the months are added to 2019 and shifted left two bits, and the
                    // nibbles are interleaved: 2 months gives 2021 << 2 = 0x1F94, so byte 3
                    // becomes 0x14 and byte 4 becomes 0xF9.
                    int year = (chargeMonths + 2019) << 2;

                    byte yearHigh = (byte) ((0xff) & (year >> 8));
                    byte yearLow = (byte) ((0xff) & year);

                    data[3] = (byte) ((yearHigh & 0xf0) + (yearLow & 0x0f));
                    data[4] = (byte) (((yearHigh & 0x0f) << 4) + ((yearLow & 0xf0) >> 4));
                }

            } else {
                // Non-preloaded results are written high byte first; the day-count path
                // pre-swapped batEnd so it still lands low byte first.
                data[3] = (byte) ((0xff00 & batEnd) >> 8);
                data[4] = (byte) (batEnd & 0xff);
            }
        }

        // The labels below use values read before the rewrite, such as mode and charge months,
        // except dayByte further down.
        numTV.setText(R.string.str_bat_id);
        numTV.append(" " + ByteUtils.toHexString(batteryNum, ""));

        districtCodeTV.setText(R.string.str_bat_district_code);
        districtCodeTV.append(" " + ByteUtils.toHexString(districtCode, ""));

        // Only the low four bits of material byte 22 matter; 3, 2 and 1 name materials and any
        // other value shows unknown.
        switch (0x0F & batteryMaterial[0]) {
            case 3:
                materialTV.setText(R.string.str_material);
                materialTV.append(": " + getActivity().getResources().getString(R.string.str_material_phosphate));
                break;
            case 2:
                materialTV.setText(R.string.str_material);
                materialTV.append(": " + getActivity().getResources().getString(R.string.str_material_titanate_iron));
                break;
            case 1:
                materialTV.setText(R.string.str_material);
                materialTV.append(": " + getActivity().getResources().getString(R.string.str_material_titanate));
                break;
            default:
                materialTV.setText(R.string.str_material);
                materialTV.append(": unknown");
                break;
        }


        // The low nibble of byte 23 picks the FB, FS or FA prefix, followed by bytes 24 and 25 as
        // unsigned numbers: nibble 2 with 24 and 12 shows FS24V12A.
        switch (0x0F & batteryMaterial[1]) {
            case 1:
                modelTV.setText(R.string.str_model);
                modelTV.append(" FB" + (0xff & batteryMaterial[2]) + "V" + (0xff & batteryMaterial[3]) + "A");
                break;
            case 2:
                modelTV.setText(R.string.str_model);
                modelTV.append(" FS" + (0xff & batteryMaterial[2]) + "V" + (0xff & batteryMaterial[3]) + "A");
                break;
            case 3:
                modelTV.setText(R.string.str_model);
                modelTV.append(" FA" + (0xff & batteryMaterial[2]) + "V" + (0xff & batteryMaterial[3]) + "A");
                break;
            default:
                modelTV.setText(R.string.str_model);
                modelTV.append(" unknown");
                break;
        }


        // Mode 2 shows the rent label, mode 1 the sale label and anything else ERROR, matching the
        // values the mode-switch branch accepts.
        if (mode == 0x02) {
            modeTV.setText(R.string.str_sales_mode);
            modeTV.append(": " + getActivity().getResources().getString(R.string.str_rent));
        } else if (mode == 0x01) {
            modeTV.setText(R.string.str_sales_mode);
            modeTV.append(": " + getActivity().getResources().getString(R.string.str_sale));
        } else {
            modeTV.setText(R.string.str_sales_mode);
            modeTV.append(": ERROR");
        }
        rtcTV.setText("RTC：" + ByteUtils.toHexString(parseDate, ""));


        // The start date is shown only for activated batteries, and the end date only when the
        // calendar path produced outputEndDate.
        if (activityStateByte == 0x01) {
            activityStateTV.setText(R.string.str_activation_state);
            activityStateTV.append(" " + getActivity().getResources().getString(R.string.str_activated));

            startDateTV.setText(R.string.str_start_using);
            startDateTV.append(" " + ByteUtils.toHexString(startDateParse, ""));

            if (outputEndDate != null) {
                endDateTV.setText(R.string.str_expire);
                endDateTV.append(" " + ByteUtils.toHexString(outputEndDate, ""));
            }
        } else {
            activityStateTV.setText(R.string.str_activation_state);
            activityStateTV.append(" " + getActivity().getResources().getString(R.string.str_ont_active));
        }
        // Tests run in order: 0 months means unlock, 255 mode switch, then a preloaded code with
        // factory-month byte 1, then more than 120 months shown as perpetual, and otherwise a
        // recharge of that many months, such as 6.
        if (chargeMonths == 0) {
            checkModeTV.setText(getActivity().getResources().getString(R.string.str_function) + ": " + getActivity().getResources().getString(R.string.str_unlock));
        } else if (chargeMonths == 255) {
            checkModeTV.setText(getActivity().getResources().getString(R.string.str_function) + ": " + getActivity().getResources().getString(R.string.str_toggle_mode));
        } else if (activityStateByte == 0x00 && (factoryMonth == 1 && (preloaded))) {
            checkModeTV.setText(getActivity().getResources().getString(R.string.str_function) + ": " + getActivity().getResources().getString(R.string.str_preloaded) + chargeMonths + getActivity().getResources().getString(R.string.str_month));
        } else if (chargeMonths > 120) {
            checkModeTV.setText(getActivity().getResources().getString(R.string.str_function) + ": " + getActivity().getResources().getString(R.string.str_perpetual));
        } else {
            checkModeTV.setText(getActivity().getResources().getString(R.string.str_function) + ": " + getActivity().getResources().getString(R.string.str_recharge) + chargeMonths + getActivity().getResources().getString(R.string.str_month));
        }

        // A nonzero used byte that differs from the mode byte adds the mode-switch label as well.
        if ((used != 0) && (used != mode)) {
            checkModeTV.append("  " + getActivity().getResources().getString(R.string.str_toggle_mode));
        }

        warrantyTV.setText(getActivity().getResources().getString(R.string.str_warranty) + ": " + warrantyDateByte + getActivity().getResources().getString(R.string.str_month));
        // dayByte is read after the rewrite, so it holds the new type byte, such as 90 from the
        // calendar path or 248 from the preloaded path.
        int totalUsed = 0;
        int dayByte = 0xff & data[2];

        if (timeByte == 1) {

            // Non-admins may not exceed 30 days times warranty months plus 12, read low byte first
            // from the rewritten bytes: with 24 warranty months the limit is 30 * 36 = 1080 days,
            // so 1100 is refused.
            totalUsed = ((0xff & data[4]) << 8) + (0xff & data[3]);
            if (!authority.admin() && totalUsed > 30 * (warrantyDateByte + 12)) {
                showToast(getActivity().getResources().getString(R.string.str_permission_denied));
                return;
            }

            // Factory months are added to the warranty byte in byte 36, for example 6 + 24 = 30.
            if (factoryMonths > 0) {
                factoryAddTV.setVisibility(View.VISIBLE);
                factoryAddTV.setText("加厂保：" + factoryMonths + "月");
                data[36] = (byte) (factoryMonths + warrantyDateByte);
            }

        } else {
            // The calendar path stores day * 6, so days 1 to 31 give 6 to 186, the exact range
            // checked here; 248 is the preloaded type.
            if (dayByte < 187 && dayByte > 5 || dayByte == 248) {
                if (dayByte != 248) {
                    // Warranty ends warranty months plus 12 after the start date, built from 20
                    // plus the hex of startDateParse; a non-admin may not set a new end later than
                    // that.
                    String pattern = "20" + ByteUtils.toHexString(startDateParse, "");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    Date startDate;
                    try {
                        startDate = sdf.parse(pattern);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        showToast(getActivity().getResources().getString(R.string.str_gen_data_fail));
                        return;
                    }
                    Calendar cl = Calendar.getInstance();
                    cl.setTime(startDate);
                    cl.add(Calendar.MONTH, warrantyDateByte + 12);
                    Date warrantyEnd = cl.getTime();

                    // newEndDate is set only by the calendar path; without it the abnormal-data
                    // toast is shown and nothing is generated.
                    if (newEndDate == null) {
                        showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_data));
                        return;
                    }

                    if (!authority.admin() && warrantyEnd.getTime() < newEndDate.getTime()) {
                        showToast(getActivity().getResources().getString(R.string.str_permission_denied));
                        return;
                    }

                    if (factoryMonths > 0) {
                        factoryAddTV.setVisibility(View.VISIBLE);
                        factoryAddTV.setText("加厂保：" + factoryMonths + "月");
                        data[36] = (byte) (factoryMonths + warrantyDateByte);
                    }
                } else {

                    // For a preloaded code the charge months themselves are compared with warranty
                    // plus 12; only admins may go beyond, and only then are factory months added.
                    if (chargeMonths > warrantyDateByte + 12) {
                        if (!authority.admin()) {
                            showToast(getActivity().getResources().getString(R.string.str_permission_denied));
                            return;
                        }

                        if (factoryMonths > 0) {
                            factoryAddTV.setVisibility(View.VISIBLE);
                            factoryAddTV.setText("加厂保：" + factoryMonths + "月");
                            data[36] = (byte) (factoryMonths + warrantyDateByte);
                        }
                    }
                }
            }
        }

        // If byte 36 still holds the original factory-month value, the warranty months replace it;
        // factory month 1 with warranty 24 yields 24. A sum equal to the original value is
        // replaced too.
        if (data[36] == factoryMonth) {
            data[36] = (byte) warrantyDateByte;
        }

        byte[] output = null;
        // The checksum is recomputed over the final bytes 2 onward and put in bytes 0 and 1 before
        // encryption, so the reply passes the same check the decoder applies.
        byte[] checkSum = ByteUtils.checksum(data, 2, data.length);
        data[0] = checkSum[0];
        data[1] = checkSum[1];
        byte[] key = ByteUtils.hexToBytes(SdkUtils.getRegEnKey(getActivity()));
        output = BleOtaManager.encryptDes(key, data);
        rechargeNumTV.setText(ByteUtils.toHexString(output, ""));

        // The hex reply goes both to the clipboard and to command 103, so the operator can also
        // paste it elsewhere.
        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("text", rechargeNumTV.getText().toString()));


        sendCommand(103, rechargeNumTV.getText().toString());
    }


    /**
     * Prefers the attached listener, otherwise uses the activity when it implements the interface.
     * With neither, the command is dropped silently; since instanceof is false for null, commands
     * after detach are dropped.
     */
    public void sendCommand(int command, String param) {
        if (listener != null) {
            listener.onCommand(command, param);
        } else {
            if (getActivity() instanceof OnCommandListener) {
                ((OnCommandListener) getActivity()).onCommand(command, param);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rejects a host without the interface with a RuntimeException. On platforms before API 23
     * android.app.Fragment receives only onAttach(Activity), so this method does not run there and
     * sendCommand relies on its activity fallback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnCommandListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        listener = (OnCommandListener) context;
    }

    /**
     * Clearing the reference stops sendCommand from calling a detached host through the listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Asks for confirmation, then sends command 58 with the text false; the standard dialog
     * buttons close the dialog on their own.
     */
    private void confirmUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.ic_launcher).setTitle(R.string.str_tip_warning)
                .setMessage(getActivity().getResources().getString(R.string.str_tip_no_check))
                .setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCommand(58, "false");
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Builds encrypted commands stamped with the current Unix time in seconds, copies the hex to
     * the clipboard and sends it as command 103.
     */
    private void showCommandDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_cmd, null);
        builder.setView(view);
        builder.setTitle("指令生成");

        final AlertDialog commandDialog = builder.create();
        Button unlockBt = (Button) view.findViewById(R.id.bt_unlock);
        Button turnOffModelBt = (Button) view.findViewById(R.id.bt_turn_off_model);
        final EditText cmdET = (EditText) view.findViewById(R.id.et_cmd);
        Button subBT = (Button) view.findViewById(R.id.bt_sub);

        unlockBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The seconds are stored low byte first: 1600000000 is 0x5F5E1000, giving bytes 00
                // 10 5E 5F.
                byte[] cmd = new byte[4];

                long l = System.currentTimeMillis();
                int i = (int) (l / 1000);
                cmd[0] = (byte) (i & 0xff);
                cmd[1] = (byte) ((i >> 8) & 0xff);
                cmd[2] = (byte) ((i >> 16) & 0xff);
                cmd[3] = (byte) ((i >> 24) & 0xff);

                // A fixed hex prefix is joined to the time bytes, converted back to bytes and
                // encrypted with the getRegEnKey key, the same key generateCode uses.
                String time = "03B900" + ByteUtils.toHexString(cmd, "");
                byte[] key = ByteUtils.hexToBytes(SdkUtils.getRegEnKey(getActivity()));
                byte[] output = BleOtaManager.encryptDes(key, ByteUtils.hexToBytes(time));

                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", ByteUtils.toHexString(output, "")));

                sendCommand(103, ByteUtils.toHexString(output, ""));

                commandDialog.dismiss();
            }
        });
        subBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cmdStr = cmdET.getText().toString();

                // An odd-length entry gets a trailing 0 so the hex splits into whole bytes: ABC
                // becomes ABC0.
                if (cmdStr.length() % 2 != 0) {
                    cmdStr = cmdStr + "0";
                }
                byte[] cmd = new byte[4];
                long l = System.currentTimeMillis();
                int i = (int) (l / 1000);
                cmd[0] = (byte) (i & 0xff);
                cmd[1] = (byte) ((i >> 8) & 0xff);
                cmd[2] = (byte) ((i >> 16) & 0xff);
                cmd[3] = (byte) ((i >> 24) & 0xff);

                String time = cmdStr + ByteUtils.toHexString(cmd, "");
                byte[] key = ByteUtils.hexToBytes(SdkUtils.getRegEnKey(getActivity()));
                byte[] output = BleOtaManager.encryptDes(key, ByteUtils.hexToBytes(time));

                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", ByteUtils.toHexString(output, "")));

                sendCommand(103, ByteUtils.toHexString(output, ""));
                commandDialog.dismiss();

            }
        });

        commandDialog.show();
    }

    /**
     * Lists the permitted areas; a tap sends the chosen area id with command 89 when actionCode is
     * true or 102 when false, then closes the list.
     */
    private void showAreaDialog(String title, final ArrayList<Area> provinces, final boolean actionCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_dialog, null);
        builder.setView(view);
        builder.setTitle(title);

        final AlertDialog areaDialog = builder.create();
        ListView lv_dis_list = (ListView) view.findViewById(R.id.lv_dis_list);
        AreaAdapter areaAdapter = new AreaAdapter(getActivity(), provinces);
        lv_dis_list.setAdapter(areaAdapter);


        lv_dis_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionCode) {
                    sendCommand(89, provinces.get(position).getAreaId());
                    areaDialog.dismiss();
                } else {

                    sendCommand(102, provinces.get(position).getAreaId());
                    areaDialog.dismiss();
                }
            }
        });

        areaAdapter.notifyDataSetChanged();
        areaDialog.show();
    }

    /**
     * Lets an admin type any area code on a numeric keyboard. Empty or odd-length text shows a
     * toast; otherwise the text is sent unpadded as the given command, with no 14-character limit
     * unlike the area-code set button. The positive button closes the dialog even after the toast.
     */
    private void showAreaInputDialog(final int cmd) {
        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.str_write_area_id).setView(editText).setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String content = editText.getText().toString();
                        if (content == null || content.length() % 2 != 0 || content.length() == 0) {
                            showToast("Area code error!!");
                            return;
                        }

                        sendCommand(cmd, content);

                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Confirms before sending command 533 with an empty payload; cancel only closes the dialog.
     */
    private void showClearConfirm(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.ic_launcher).setTitle(R.string.str_tip_warning)
                .setMessage(message)
                .setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        sendCommand(533, "");
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    /**
     * Uses getActivity, so the fragment must be attached when it is called.
     */
    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The host receives a numeric command and a string payload; this class sends 58, 89, 101, 102,
     * 103, 108, 125, 126, 529, 533, 541, 909, 940 and 947.
     */
    public interface OnCommandListener {
        void onCommand(int command, String value);
    }
}
