/*
 * Shows a battery settings screen and turns each user action into an integer command plus a string
 * value for the hosting activity. onResume binds the widgets and calls setupViews. RefreshTask
 * then re-runs setupViews every two seconds on the main looper until onPause, so labels, enabled
 * states and listeners follow the current secondary battery from BatteryPair. Commands leave
 * through dispatchAction to the attached OnFragmentInteractionListener. Detail, login and model
 * dialogs are built on demand; a chosen log file is fetched on a DownloadThread and its text
 * reaches the shared log dialog through messageHandler. The unlocked, tpSynced and power fields
 * keep their state from one refresh to the next.
 */
package com.pelmenia.lt.ui.admin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bean.PasswordBean;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.ui.ActivationActivity;
import com.pelmenia.lt.ui.BaseActivity;
import com.pelmenia.lt.ui.DeviceActivity;
import com.pelmenia.lt.ui.PrivacyPolicyActivity;
import com.pelmenia.lt.ui.TermsActivity;
import com.pelmenia.lt.ui.file.FileDownloadUtil;
import com.pelmenia.lt.ui.file.UserInfo;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.DownloadThread;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

/**
 * Must be attached to a Context that implements OnFragmentInteractionListener, because onAttach
 * throws otherwise. Every battery command leaves through that listener as a code plus a string
 * value, which is either empty or hex text.
 */
public class SettingsFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back;
     * both sides must use the same constants.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * Root view inflated in onCreateView. initViews looks up every widget inside it, so initViews
     * must not run before onCreateView has set this field.
     */
    private View mView;

    private String firstParam;
    private String secondParam;

    private TextView accountView;
    private TextView accountIdView;
    private TextView activityView;
    private Button sendButton;
    private TextView checkPasswordView;
    private TextView batUpdateView;
    private TextView batAboutView;
    private ImageView passwordHelpView;
    private Button copyButton;
    private TextView updateView;
    private TextView deepCycleView;
    private TextView startStopModeView;
    private TextView betaUpdateView;
    private ImageView accDetailsView;
    private TextView batUpdateRecordView;
    private TextView tipUpdateRecordView;


    /**
     * Mirrors the update flag kept in SettingsStore; each toggle writes the new state straight
     * back.
     */
    private Switch updateSwitch;  //升级到最新软件
    private Switch theftProofSwitch;  //防盗功能设置
    /**
     * Holds the theft-proof day count; send accepts only 1 to 200 and reads it only while
     * theftProofSwitch is checked.
     */
    private EditText tpDayEdit;
    private TextView ppView;
    private TextView uaView;
    private TextView logTextView;
    /**
     * One dialog reused for every downloaded log. initLogDialog creates it once per view creation,
     * and messageHandler fills and shows it.
     */
    private AlertDialog logDialog;

    /**
     * Becomes true the first time the battery reports a theft-proof cycle other than -1, and
     * nothing here sets it back. Until then switch toggles are reverted and the send button
     * refuses to send.
     */
    private boolean tpSynced = false;

    /**
     * Set in onAttach and cleared in onDetach; dispatchAction prefers it over the current
     * activity.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Reloaded from user.json each time the login dialog opens; it is null when the file is
     * missing or cannot be read.
     */
    private List<UserInfo> userInfoList = null;
    /**
     * Only the long press on the version line in showDeviceDetails sets it, and nothing here
     * clears it. setupViews reads it on each refresh, so the beta, deep-cycle and start/stop views
     * unlock within two seconds of that press.
     */
    private boolean unlocked = false;  //beta模式解锁

    /**
     * Bound to the main looper so that RefreshTask touches views on the UI thread, whichever
     * thread posts it.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    protected final Runnable refreshRunnable = new RefreshTask();
    /**
     * Zero until a login succeeds in this fragment instance. After that it holds the bitmask from
     * the matched user, parsed as hex, which decides the buttons that showModelDialog reveals.
     */
    private int power = 0;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that stores the two strings as arguments; onCreate copies them back into firstParam
     * and secondParam.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor instead of
        // newInstance, so the fields then stay null.
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_set,container,false);
        // The log dialog is built here, before any download can finish, because messageHandler
        // assumes logDialog and logTextView already exist when message 78 arrives.
        initLogDialog();
        return mView;
    }

    /**
     * Runs on every onResume, so the lookups repeat on each resume. It ends with setupViews, which
     * needs every field assigned above.
     */
    public void initViews(){
        accountView = (TextView) mView.findViewById(R.id.tv_account);
        accDetailsView = (ImageView) mView.findViewById(R.id.iv_acc_details);
        accountIdView = (TextView) mView.findViewById(R.id.tv_account_id);
        activityView = (TextView) mView.findViewById(R.id.tv_activity);
        updateSwitch = (Switch) mView.findViewById(R.id.s_update_sw);
        theftProofSwitch = (Switch) mView.findViewById(R.id.s_theft_proof);
        tpDayEdit = (EditText) mView.findViewById(R.id.et_tp_day);
        sendButton = (Button) mView.findViewById(R.id.bt_send);
        checkPasswordView = (TextView) mView.findViewById(R.id.tv_check_password);
        batUpdateView = (TextView) mView.findViewById(R.id.tv_bat_update);
        batAboutView = (TextView) mView.findViewById(R.id.tv_bat_about_device);
        batUpdateRecordView = (TextView) mView.findViewById(R.id.tv_bat_update_record);
        tipUpdateRecordView = (TextView) mView.findViewById(R.id.tv_tip_update_record);
        passwordHelpView = (ImageView) mView.findViewById(R.id.iv_password_help);
        copyButton = (Button) mView.findViewById(R.id.bt_copy);
        updateView = (TextView) mView.findViewById(R.id.tv_update);
        deepCycleView = (TextView) mView.findViewById(R.id.tv_deep_cycle);
        // Starts disabled; setupViews later decides from the tamper flags and the unlocked state
        // whether it may be used.
        deepCycleView.setEnabled(false);
        betaUpdateView = (TextView) mView.findViewById(R.id.tv_beta_update);
        ppView = (TextView) mView.findViewById(R.id.tv_pp);
        uaView = (TextView) mView.findViewById(R.id.tv_ua);
        startStopModeView = (TextView) mView.findViewById(R.id.tv_start_stop_mode);
        setupViews();
    }

    /**
     * Re-reads the authority data and the secondary battery, then sets texts, enabled states and
     * listeners from them. It runs from initViews and then every two seconds from RefreshTask.
     * Each pass replaces the listeners of the previous pass, and each new listener captures the
     * control, battery and tamper values read in that pass.
     */
    private void setupViews(){
        // A null result is treated throughout as "not activated": the activity label shows the
        // action text and tapping it opens ActivationActivity.
        final AuthorityControl control = BaseActivity.loadAuthority();
        final Battery battery = BatteryPair.getInstance().getSecondaryBattery();

        // The details dialog gets the control captured in this pass, so its contents can be at
        // most one refresh behind.
        accDetailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountDetails(control);
            }
        });
        accountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBlankDetails(getActivity());
            }
        });
        //显示用户的ID
        if (battery.getStrID() != null) {
            // With no ID yet, command 109 goes to the host instead. The check repeats on every
            // refresh, so 109 is sent again every two seconds while the ID stays null.
            Logger.logDebug("ID:" + battery.getStrID());
            accountIdView.setText("ID:");
            accountIdView.append(battery.getStrID());
        } else {
            dispatchAction(109, "");
        }
        // Command 88 is sent only when the battery ID is known; otherwise the user sees an ID
        // error toast and nothing is sent.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (battery.getStrID()!=null){
                    dispatchAction(88,"");
                }else {
                    showToast(getResources().getString(R.string.str_id_error));
                }
            }
        });

        // Label reflects the activation state at this pass and is refreshed with the other views.
        if (control == null) {
            activityView.setText(R.string.str_tip_action);
        } else {
            activityView.setText(R.string.str_tip_activated);
        }
        // Tapping does nothing once activated, because the listener tests the control captured in
        // this pass.
        activityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (control == null) {
                    startActivity(new Intent(getActivity(), ActivationActivity.class));
                }
            }
        });
        // -1 marks an unknown state. Otherwise the low byte holds flags: bit 0x02 drives the
        // deep-cycle view and bit 0x10 drives the start/stop view.
        final int tamper = battery.getTamper();

        // Example: tamper 0x02 has bit 0x02 set, so the view offers to close deep cycle; tamper
        // 0x10 has it clear, so the view offers to open it. The unknown case shows the close text
        // but stays disabled.
        if (tamper == -1){
            deepCycleView.setEnabled(false);
            deepCycleView.setText(getResources().getString(R.string.str_tip_close_deep_cycle));
        }else if (((tamper&0xff)&0x02) == 0x02){
            deepCycleView.setEnabled(true);
            deepCycleView.setText(getResources().getString(R.string.str_tip_close_deep_cycle));
        }else {
            deepCycleView.setEnabled(true);
            deepCycleView.setText(getResources().getString(R.string.str_tip_open_deep_cycle));
        }
        // Bit 0x10 set shows the off label and bit 0x10 clear shows the on label. When tamper is
        // unknown, the text and enabled state from the previous pass are left untouched.
        if (tamper == -1){
            // tamper state unknown: the start/stop mode view stays as it is
        }else if (((tamper&0xff)&0x10) == 0x10){
            startStopModeView.setEnabled(true);
            startStopModeView.setText(getResources().getString(R.string.str_off));
        }else {
            startStopModeView.setEnabled(true);
            startStopModeView.setText(getResources().getString(R.string.str_on));
        }
        // Computes the new flag byte from the tamper value captured in this pass and sends it with
        // command 953. The new state appears only after the battery reports it and a later refresh
        // reads it.
        deepCycleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToast(getResources().getString(R.string.str_tip_cmd_sending));
                int cmd;
                // Clearing bit 0x02 keeps the other bits: 0x12 & 0xfd gives 0x10. Setting it also
                // clears bit 0x10: (0x10 | 0x02) & 0xef gives 0x02. Together with the start/stop
                // branch, the sent value never has both bits set.
                if (((tamper&0xff)&0x02) == 0x02){
                    cmd = (tamper&0xff)&0xfd;
                }else {
                    cmd = (((tamper|0x02)&0xff)&0xef);
                }
                // Integer.toHexString gives lowercase text with no leading zero, so 0x02 is sent
                // as "2" and 0x10 as "10".
                String sCmd = Integer.toHexString(cmd);
                dispatchAction(953,sCmd);

            }
        });


        // Mirror of the deep-cycle click for bit 0x10, sent with the same command 953.
        startStopModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToast(getResources().getString(R.string.str_tip_cmd_sending));
                int cmd;
                // Clearing bit 0x10: 0x12 & 0xef gives 0x02. Setting it: (0x02 | 0x10) & 0xfd
                // gives 0x10, so turning start/stop on clears deep cycle.
                if (((tamper&0xff)&0x10) == 0x10){
                    cmd = (tamper&0xff)&0xef;
                }else {
                    cmd = (((tamper|0x10)&0xff)&0xfd);
                }
                String sCmd = Integer.toHexString(cmd);
                dispatchAction(953,sCmd);

            }
        });
        // Sends command 124. The view can only be tapped while unlocked, because the block below
        // disables it otherwise.
        betaUpdateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchAction(124,"");
            }
        });
        // Runs after the tamper branches and overrides their enabled states. When locked, all
        // three views are greyed and disabled whatever tamper says. When unlocked, deep cycle and
        // start/stop are enabled only while tamper is known.
        if (unlocked){
            betaUpdateView.setTextColor(getResources().getColor(R.color.blue));
            betaUpdateView.setEnabled(true);
            deepCycleView.setTextColor(getResources().getColor(R.color.blue));
            deepCycleView.setEnabled(tamper != -1);
            startStopModeView.setTextColor(getResources().getColor(R.color.blue));
            startStopModeView.setEnabled(tamper != -1);
        }else {
            betaUpdateView.setTextColor(Color.GRAY);
            deepCycleView.setTextColor(Color.GRAY);
            betaUpdateView.setEnabled(false);
            deepCycleView.setEnabled(false);
            startStopModeView.setTextColor(Color.GRAY);
            startStopModeView.setEnabled(false);
        }

        // Reloaded from SettingsStore on every pass, so a value stored elsewhere shows up within
        // one refresh.
        boolean ret = SettingsStore.isUpdateEnabled(getActivity());
        updateSwitch.setChecked(ret);
        updateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SettingsStore.setUpdateEnabled(checked, getActivity());
            }
        });

        // Copies the battery's theft-proof cycle into the switch and the day field once, the first
        // time it is known; later refreshes leave the user's edits alone. A cycle of 0 means off.
        // For example, a cycle of 30 checks the switch, writes "30" and moves the cursor after it.
        if (battery.getTpCycle()!=-1 && !tpSynced){
            tpSynced = true;
            if (battery.getTpCycle() == 0){
                theftProofSwitch.setChecked(false);
                tpDayEdit.setEnabled(false);
            }else {
                theftProofSwitch.setChecked(true);
                tpDayEdit.setEnabled(true);
                tpDayEdit.setText("" + battery.getTpCycle());
                // Moves the cursor to the end of the filled-in number so typing continues after
                // it.
                tpDayEdit.setSelection(tpDayEdit.getText().toString().length());
            }
        }
        // Before the first sync, every toggle is undone and a message explains why, chosen from
        // checkBatVersion. After the sync, toggling only enables or disables the day field;
        // nothing reaches the battery until the send button is pressed.
        theftProofSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                if (!tpSynced){
                    // CompoundButton does not re-broadcast a change made from inside its own
                    // listener, so this revert does not call the listener again.
                    theftProofSwitch.setChecked(!checked);
                    int ret2 = checkBatVersion(battery.getBatVersion());

                    // Code 1 (no version yet) and code 0 both show the downloading message; 2
                    // shows the unsupported-model message and 3 asks for an update.
                    if (ret2 == 0 || ret2 == 1) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_downloading), Toast.LENGTH_SHORT).show();
                    } else if (ret2 == 2) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_model_not_support), Toast.LENGTH_SHORT).show();
                    } else if (ret2 == 3) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_tips_update), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                if (checked){
                    tpDayEdit.setEnabled(true);
                    tpDayEdit.setSelection(tpDayEdit.getText().toString().length());
                }else {
                    tpDayEdit.setEnabled(false);
                }
            }
        });
        // Sends only after the first sync and only when getCanShare returns 1. In every other case
        // a message explains the refusal and nothing is sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!tpSynced){
                    int ret2 = checkBatVersion(battery.getBatVersion());

                    if (ret2 == 0 || ret2 == 1) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_downloading), Toast.LENGTH_SHORT).show();
                    } else if (ret2 == 2) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_model_not_support), Toast.LENGTH_SHORT).show();
                    } else if (ret2 == 3) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_tips_update), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                if (battery.getCanShare()!=1){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_change_verify_password), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The payload is two bytes: the day count then 0x01 when the switch is checked, or
                // two zero bytes when it is not. For example, 30 days gives 0x1E and 0x01, joined
                // as hex with no separator for command 951.
                byte[] data = new byte[2];
                if (theftProofSwitch.isChecked()) {
                    //防盗时间输入框检查
                    String sDays = tpDayEdit.getText().toString();
                    if (sDays == null || sDays.length() == 0) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_unavailable_days), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int num = Integer.parseInt(sDays);
                    // Bounds are 1 to 200. Above 127 the byte cast yields a negative Java byte,
                    // but the bits still encode the unsigned day count, so 200 goes out as 0xC8.
                    if (num < 1 || num > 200) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_unavailable_days), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    data[0] = (byte) num;
                    data[1] = (byte) 0x01;
                } else {
                    data[0] = (byte) 0x00;
                    data[1] = (byte) 0x00;
                }

                dispatchAction(951,ByteUtils.toHexString(data,""));
            }
        });

        // The saved list is consulted only when the primary battery reports getCanShare other than
        // 1.
        List<PasswordBean> passwordBeans = DeviceActivity.loadPasswordFile();

        // Sharing state is read from the primary battery, while the serial lookup below uses the
        // secondary one.
        if(BatteryPair.getInstance().getPrimaryBattery().getCanShare()==1){
            checkPasswordView.setText(R.string.str_change_password);
        }else {
            checkPasswordView.setText(R.string.str_check_password);
            if (battery.getSerialNumber()!=null){
                // If the saved entry for the secondary battery's serial holds the fixed literal
                // password, the label switches to the change-password text.
                for (int i = 0; i < passwordBeans.size(); i++) {
                    if (passwordBeans.get(i).getID().equals(battery.getSerialNumber())){
                        if (passwordBeans.get(i).getPassword().equals("1111")){
                            checkPasswordView.setText(R.string.str_change_password);
                        }
                    }
                }
            }
        }

        checkPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only batteries whose version ends in "CA" or "GD" may start the password flow
                // with command 86; a null version counts as unsupported.
                if (battery.getBatVersion()!=null && (battery.getBatVersion().endsWith("CA")||battery.getBatVersion().endsWith("GD"))){
                    dispatchAction(86,"");
                }else {
                    showToast(getResources().getString(R.string.str_model_not_support));
                }
            }
        });

        // Opens a help dialog whose single button just closes it.
        passwordHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder normalDialog =
                        new AlertDialog.Builder(getActivity());
                normalDialog.setTitle(R.string.str_help)
                        .setMessage(R.string.str_password_help_details)
                        .setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                normalDialog.create();
                normalDialog.show();
            }
        });

        // Sends command 106 with an empty value.
        batUpdateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchAction(106,"");
            }
        });

        batAboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceDetails(getActivity());
            }
        });
        // From API 24 the first entry of the locale list is used; older versions read the single
        // locale field. Both give a value such as "zh_CN" or "zh_CN_#Hans", and either one passes
        // the prefix test below.
        Locale locale_ = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale_ = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale_ = getResources().getConfiguration().locale;
        }
        Logger.logDebug("locale:"+locale_.toString());
        // The update record entries are shown only for the simplified Chinese mainland locale and
        // are hidden for every other locale.
        if (locale_.toString().startsWith("zh_CN")) {
            batUpdateRecordView.setVisibility(View.VISIBLE);
            tipUpdateRecordView.setVisibility(View.VISIBLE);
        } else {
            batUpdateRecordView.setVisibility(View.GONE);
            tipUpdateRecordView.setVisibility(View.GONE);
        }
        // If no login has succeeded yet (power is 0), the account prompt opens first. Otherwise
        // the model picker opens directly with the rights gained earlier.
        batUpdateRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (power == 0){
                    showLoginDialog("请输入账号和密码");
                }else {
                    showModelDialog("请选择型号");
                }

            }
        });
        // Sends command 111 with an empty value.
        updateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchAction(111, "");
            }
        });
        // ppView opens TermsActivity and uaView opens PrivacyPolicyActivity.
        ppView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),TermsActivity.class);
                startActivity(intent);
            }
        });
        uaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Rebinds all views, then starts the refresh loop; the first refresh comes two seconds later.
     * onPause removes the runnable, so only one loop runs while the fragment is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        initViews();
        uiHandler.postDelayed(refreshRunnable, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this removal RefreshTask would keep calling setupViews while the fragment is
        // paused.
        uiHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Receives every battery command from this fragment: an integer code plus either an empty
     * string or hex text.
     */
    public interface OnFragmentInteractionListener {
        void onCommand(int cmd, String val);
    }

    /**
     * Uses the listener captured in onAttach. After onDetach it falls back to the current activity
     * when that activity implements the interface; otherwise the command is dropped without
     * notice.
     */
    public void dispatchAction(int cmd, String val){
        if (listener != null) {
            listener.onCommand(cmd , val);
        } else {
            if (getActivity() instanceof OnFragmentInteractionListener) {
                OnFragmentInteractionListener myActivity = (OnFragmentInteractionListener)getActivity();
                myActivity.onCommand(cmd , val);
            }
        }
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement the interface, so
     * dispatchAction normally has a listener while attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void showToast(String strMsg) {
        Toast.makeText(getActivity(), strMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 1 for a null version, 2 for a version that does not end in "CA", 3 for a CA version
     * whose sub version is too low, and 0 otherwise. The callers map these codes to user messages.
     */
    private int checkBatVersion(String version) {
        if (version == null) {
            return 1;
        }
        if (version.endsWith("CA")) {
            // A CA version must be at least 13 characters long, and characters 10 to 12 must be
            // hex digits; otherwise substring or parseInt throws. For example, the characters
            // "0D5" parse to 213.
            String versionStr = version.substring(10, 13);
            Logger.logDebug("version:" + versionStr);
            int v = Integer.parseInt(versionStr, 16);
            Logger.logDebug("version:" + v);
            // The hex value is then split in decimal: v / 100 is the series and v % 100 the sub
            // version. From 213, series 2 with sub 13 is below 19 and returns 3. Series 6 needs
            // sub 18 or more, and every other series returns 0.
            if (v / 100 == 2 || v / 100 == 6) {
                int sub = v % 100;
                Logger.logDebug("sub version:" + sub);
                if (v / 100 == 2 && sub < 19) {
                    return 3;
                }
                if (v / 100 == 6 && sub < 18) {
                    return 3;
                }
                return 0;
            }
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Reloads the user list on each open. Submit compares the entered name and password exactly
     * with each entry. The first match stores its rights in power, opens the model picker and
     * closes this dialog; with no match, an error toast is shown and the dialog stays open.
     */
    private void showLoginDialog(String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login, null);
        builder.setTitle(content);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        final EditText userNameEdit = (EditText) view.findViewById(R.id.et_user_name);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.et_password);
        userInfoList = loadUserList(getActivity());
        if (userInfoList  == null){
            Logger.logDebug("userInfoList is null");
        }else if (userInfoList.size() == 0){
            Logger.logDebug("userInfoList is 0");
        }else {
            Logger.logDebug("userInfoList " + userInfoList.get(0).getUserName());
        }

        Button cannelButton = (Button) view.findViewById(R.id.bt_cancel);
        cannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button submitButton = (Button) view.findViewById(R.id.bt_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing or empty list is reported as a server connection failure, and the
                // dialog closes.
                if(userInfoList == null||userInfoList.size() == 0){
                    showToast("服务器连接失败，请查看网络是否连接正常！");
                    dialog.dismiss();
                    return;
                }
                String userName = userNameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                for (int i = 0; i < userInfoList.size(); i++) {
                    // The rights value is parsed as hex, so a stored "41" becomes 0x41, which
                    // reveals the buttons for bits 0x01 and 0x40 in showModelDialog.
                    if (userInfoList.get(i).getUserName().equals(userName)&&userInfoList.get(i).getPassword().equals(password)){
                        //登录成功
                        power = Integer.parseInt(userInfoList.get(i).getPower(),16);
                        showModelDialog("请选择型号");
                        dialog.dismiss();
                        return;
                    }
                }
                showToast("账号或者密码错误！");
            }
        });
        dialog.show();
    }

    /**
     * Reads user.json from the app's files directory as a JSON array of UserInfo. Returns null
     * when the file is absent or an IOException occurs.
     */
    private List<UserInfo> loadUserList(Context context) {
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "user.json";
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        FileInputStream fis = null;
        InputStreamReader isr = null;
        try {
            Gson gson = new Gson();
            fis = new FileInputStream(file);
            // The file is decoded as GB2312, so it must be stored in that encoding for non-ASCII
            // names to compare correctly.
            isr = new InputStreamReader(fis, "GB2312");
            List<UserInfo> meta = gson.fromJson(gson.newJsonReader(isr), new TypeToken<List<UserInfo>>() {

            }.getType());
            return meta;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each button starts a DownloadThread that fetches one model's log into the files directory
     * and closes the picker; all of them share downloadCallback. Only the V6CA sub button writes
     * log_sub.text; every other button writes log.text, replacing the previous one.
     */
    private void showModelDialog(String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_log, null);
        builder.setTitle(content);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        final Button logQtV1Button = (Button) view.findViewById(R.id.bt_log_qt_v1);
        logQtV1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG12VQT_V1CA/log.text", getActivity().getFilesDir().getAbsolutePath(), "log.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });
        final Button logV1Button = (Button) view.findViewById(R.id.bt_log_v1);
        logV1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG24V02_V1C8/log.text", getActivity().getFilesDir().getAbsolutePath(), "log.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });
        final Button logV2Button = (Button) view.findViewById(R.id.bt_log_v2);
        logV2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG24V16_V2C8/log.text", getActivity().getFilesDir().getAbsolutePath(), "log.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });
        final Button logV2CaButton = (Button) view.findViewById(R.id.bt_log_v2_ca);
        logV2CaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG12V10_V2CA/log.text", getActivity().getFilesDir().getAbsolutePath(), "log.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });
        final Button logV3Button = (Button) view.findViewById(R.id.bt_log_v3);
        logV3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG24V16_V3C8/log.text", getActivity().getFilesDir().getAbsolutePath(), "log.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });
        final Button logV5Button = (Button) view.findViewById(R.id.bt_log_v5);
        logV5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG24V16_V5CC/log.text", getActivity().getFilesDir().getAbsolutePath(), "log.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });
        final Button logV6ccButton = (Button) view.findViewById(R.id.bt_log_v6cc);
        logV6ccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG24V16_V6CC/log.text", getActivity().getFilesDir().getAbsolutePath(), "log.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });
        final Button logV6caButton = (Button) view.findViewById(R.id.bt_log_v6ca);
        logV6caButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG24V16_V6CA/log.text", getActivity().getFilesDir().getAbsolutePath(), "log.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });
        final Button logV6caSubButton = (Button) view.findViewById(R.id.bt_log_v6ca_sub);
        logV6caSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG24V16_V6CA/log_sub.text", getActivity().getFilesDir().getAbsolutePath(), "log_sub.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });
        final Button logV7caButton = (Button) view.findViewById(R.id.bt_log_v7ca);
        logV7caButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG24V16_V7CA/log.text", getActivity().getFilesDir().getAbsolutePath(), "log.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });

        final Button logV8caButton = (Button) view.findViewById(R.id.bt_log_v8ca);
        logV8caButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadThread("http://files.example/download/RDG12V10_V8CA/log.text", getActivity().getFilesDir().getAbsolutePath(), "log.text", downloadCallback).start();
                showToast("下载中请稍后。。");
                dialog.dismiss();
            }
        });
        // Each bit of power reveals one button: 0x01 the V1 and QT V1 buttons, then 0x02 V2, 0x04
        // V2CA, 0x08 V3, 0x10 V5, 0x20 V6CC, 0x40 V6CA, 0x80 V6CA sub, 0x100 V7CA and 0x200 V8CA.
        // This code only makes buttons visible and hides none.
        if ((power&0x01) == 0x01){
            logV1Button.setVisibility(View.VISIBLE);
            logQtV1Button.setVisibility(View.VISIBLE);
        }
        if ((power&0x02) == 0x02){
            logV2Button.setVisibility(View.VISIBLE);
        }
        if ((power&0x04) == 0x04){
            logV2CaButton.setVisibility(View.VISIBLE);
        }
        if ((power&0x08) == 0x08){
            logV3Button.setVisibility(View.VISIBLE);
        }
        if ((power&0x10) == 0x10){
            logV5Button.setVisibility(View.VISIBLE);
        }
        if ((power&0x20) == 0x20){
            logV6ccButton.setVisibility(View.VISIBLE);
        }
        if ((power&0x40) == 0x40){
            logV6caButton.setVisibility(View.VISIBLE);
        }
        if ((power&0x80) == 0x80){
            logV6caSubButton.setVisibility(View.VISIBLE);
        }
        if ((power&0x100) == 0x100){
            logV7caButton.setVisibility(View.VISIBLE);
        }
        if ((power&0x200) == 0x200){
            logV8caButton.setVisibility(View.VISIBLE);
        }
        dialog.show();
    }

    //下载页面后更新后回调函数
    private FileDownloadUtil.DownloadListener downloadCallback = new FileDownloadUtil.DownloadListener() {
        // Reads the whole file as GBK text in 1 KB chunks and posts it as message 78, so the log
        // dialog is updated through messageHandler. If reading fails midway, whatever was read so
        // far is still posted.
        @Override
        public void onSuccess(File file) {
            StringBuilder sb = new StringBuilder("");
            try {
                FileInputStream fin = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                for (int length; (length = fin.read(buffer)) > 0; ) {
                    sb.append(new String(buffer, 0, length, "GBK"));
                }
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            postMessage(78, sb.toString());

        }

        // Progress is only logged; the user sees no progress indicator.
        @Override
        public void onProgress(int progress) {
            Logger.logDebug("onDownloading");
        }

        // Failures are only logged, so after the earlier toast the user gets no further feedback.
        @Override
        public void onError(int errorCode) {
            Logger.logDebug("onDownloadFailed");
        }
    };

    /**
     * Calls setupViews and then reschedules itself for two seconds later, forming a loop that only
     * removeCallbacks in onPause stops.
     */
    private class RefreshTask implements Runnable {

        @Override
        public void run() {
            setupViews();
            uiHandler.postDelayed(refreshRunnable, 2000);
        }
    }

    /**
     * Hands the value to messageHandler, which processes it on its own thread whichever thread
     * calls this.
     */
    private void postMessage(int what, Object obj) {
        messageHandler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * Builds the log dialog once with a scrollable text view. The Back key closes the dialog and
     * consumes the event, so Back does not reach the activity while the log is open.
     */
    private void initLogDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_text, null);
        alertDialog.setView(view1);
        logDialog = alertDialog.create();
        logTextView = (TextView) view1.findViewById(R.id.tv_log);
        // Lets a long log scroll inside the TextView itself, which the auto-scroll below depends
        // on.
        logTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        logDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    logDialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. Only
     * message 78 is handled, and when the log dialog is already showing the new text is dropped.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 78) {
                if (!logDialog.isShowing()) {
                    logDialog.show();
                    logTextView.setText(msg.obj.toString());
                    logTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to run after layout so the line count is known. For example,
                            // 50 lines of 40 px give 2000; with a 800 px view it scrolls to 1200,
                            // which shows the last lines.
                            int scrollAmount = logTextView.getLineCount() * logTextView.getLineHeight();
                            if (scrollAmount > logTextView.getHeight()) {
                                logTextView.scrollTo(0, scrollAmount - logTextView.getHeight());
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Builds a fresh dialog each time. When activated, it shows the account ID, the district
     * summary and the expiry date from control; otherwise it shows only the battery ID, if one is
     * known.
     */
    private void showAccountDetails(AuthorityControl control){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View accDetailsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_acc_details, null);
        builder.setView(accDetailsView);
        builder.setTitle(R.string.str_account_details);

        if (control != null){
            ((TextView)(accDetailsView.findViewById(R.id.tv_account_id))).append(control.getId());
            ((TextView)(accDetailsView.findViewById(R.id.tv_activity))).setText(R.string.str_activated);
            TextView districtCodeView = (TextView)(accDetailsView.findViewById(R.id.tv_dc));
            TextView districtNameView = (TextView)(accDetailsView.findViewById(R.id.tv_dn));
            String[] districtCodes = control.getDistrictCode();
            String[] districtNames = control.getDistrictName();
            // Only the first district is shown, with "..." after it when there are more. For
            // example, codes {"A", "B"} show "A  ...", and an empty array adds nothing.
            if (districtCodes != null){
                if (districtCodes.length > 0) {
                    districtCodeView.append(districtCodes[0] + "  ");
                }
                if (districtCodes.length > 1) {
                    districtCodeView.append("...");
                }
            }
            if (districtNames != null){
                if (districtNames.length > 0) {
                    districtNameView.append(districtNames[0] + "  ");
                }
                if (districtNames.length > 1) {
                    districtNameView.append("...");
                }
            }

            ((TextView)(accDetailsView.findViewById(R.id.tv_end_date))).append(control.getExpiryDate());
        } else {
            // Without activation data the battery ID is the only detail filled in.
            Battery battery = BatteryPair.getInstance().getSecondaryBattery();
            if (battery.getStrID() != null) {
                ((TextView)(accDetailsView.findViewById(R.id.tv_account_id))).append(battery.getStrID());
            }
        }
        builder.setNegativeButton(R.string.str_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog dialog  = builder.create();
        dialog.show();
    }

    /**
     * Fills each line only when the battery value is present, so missing values keep the layout's
     * default text. Long presses on the version and stop-time lines are hidden controls, and the
     * ratio inputs appear only for the zh_CN locale.
     */
    public void showDeviceDetails(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View detailsView = LayoutInflater.from(context).inflate(R.layout.dialog_details, null);
        builder.setView(detailsView);
        builder.setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog detailsDialog = builder.create();
        final Battery battery = BatteryPair.getInstance().getSecondaryBattery();

        TextView deviceVersionView = (TextView) detailsView.findViewById(R.id.tv_device_version);
        if (battery.getBatVersion() != null) {
            deviceVersionView.setText(R.string.str_bat_version);
            deviceVersionView.append(" " + battery.getBatVersion());
        }
        // A long press with a known version sets unlocked and closes the dialog; the next refresh
        // then enables the beta, deep-cycle and start/stop views. Returning false leaves the long
        // press unconsumed.
        deviceVersionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (battery.getBatVersion()!=null){
                    unlocked = true;
                    detailsDialog.dismiss();
                }
                return false;
            }
        });

        TextView deviceBLVersionView = (TextView) detailsView.findViewById(R.id.tv_device_ble_version);
        if (battery.getBleVersion() != null) {
            deviceBLVersionView.setText(R.string.str_ble_version);
            deviceBLVersionView.append(" " + battery.getBleVersion());
        }

        TextView deviceIdView = (TextView) detailsView.findViewById(R.id.tv_device_id);
        if (battery.getSerialNumber() != null) {
            deviceIdView.setText(getActivity().getResources().getString(R.string.str_bat_id) + " " + battery.getSerialNumber());
        }

        TextView deviceDistrictCodeView = (TextView) detailsView.findViewById(R.id.tv_device_code);
        // Always written, with no null check, unlike the lines around it.
        deviceDistrictCodeView.setText(getActivity().getResources().getString(R.string.str_bat_district_code) + " " + battery.getFormatDistrictCode());

        TextView hVersionView = (TextView) detailsView.findViewById(R.id.tv_h_version);
        if (battery.getHwVersion()!=null){
            // Hardware version bytes are shown as one hex string with no separator.
            hVersionView.setText(getActivity().getResources().getString(R.string.str_bat_hardware_version) + " " + ByteUtils.toHexString(battery.getHwVersion(), ""));
        }

        TextView starDateView = (TextView) detailsView.findViewById(R.id.tv_device_sd);
        // Start and end dates appear only when getAtivationState returns 1 and the date formats to
        // a non-null value.
        if (battery.getAtivationState()==1 && battery.getStartDate("yyMMdd")!=null) {
            starDateView.setText(getActivity().getResources().getString(R.string.str_start_time)+battery.getStartDate("yyMMdd"));
        }
        TextView RTCDateView = (TextView) detailsView.findViewById(R.id.tv_device_rtc);
        if (battery.getRTCDate("yyMMdd")!=null) {
            RTCDateView.setText("rtc: "+battery.getRTCDate("yyMMdd"));
        }

        TextView endDateView = (TextView) detailsView.findViewById(R.id.tv_device_ed);
        if (battery.getAtivationState()==1 && battery.getEndDate("yyMMdd")!=null) {
            endDateView.setText(getActivity().getResources().getString(R.string.str_end_time)+battery.getEndDate("yyMMdd"));
        }

        TextView deviceIdTypeView = (TextView) detailsView.findViewById(R.id.tv_device_type);
        int batType = battery.getBatType();
        int batShape = battery.getBatShape();
        // 0xFF in type or shape marks an unknown model and shows "unknow". Otherwise a code is
        // assembled from nibbles. For example, type 0x12, shape 0x21, voltage 12 and current 50
        // give "TT02-T12050(S)".
        if (batType != 0xFF && batShape != 0xFF && battery.getBatVersion()!=null) {
            deviceIdTypeView.setText(R.string.str_model);

            // High nibble of the shape gives the digit after the family prefix; 0 is treated as 1.
            // High nibble of the type picks CT, TT or MT; other values add no prefix.
            int t = (batShape & 0xF0) >> 4;
            if (t ==0){
                t=1;
            }
            int tt = batType & 0xF0;
            if (tt == 0x00) {
                deviceIdTypeView.append("CT0"+t+"-");
            } else if (tt == 0x10) {
                deviceIdTypeView.append("TT0"+t+"-");
            } else if (tt == 0x20) {
                deviceIdTypeView.append("MT0"+t+"-");
            }

            t = batShape & 0x0F;
            // Low shape nibble 1 or 2, or a version whose text from index 6 starts with "QT",
            // gives "T"; every other value gives "F". The version must be at least 6 characters
            // long for substring(6).
            if (t == 0x02 || t == 0x01||battery.getBatVersion().substring(6).startsWith("QT")) {
                deviceIdTypeView.append("T");
            } else if (t == 0x03) {
                deviceIdTypeView.append("F");
            } else {
                deviceIdTypeView.append("F");
            }

            // Current is zero-padded to three digits after the voltage: 5 becomes "005", 45
            // becomes "045", and 120 is appended as is.
            t = battery.getBatCur();
            if(t<100) {
                if (t < 10){
                    deviceIdTypeView.append(battery.getBatVol()+"00" + battery.getBatCur());
                }else {
                    deviceIdTypeView.append(battery.getBatVol()+"0" + battery.getBatCur());
                }
            }else {
                deviceIdTypeView.append("" + battery.getBatVol() + battery.getBatCur());
            }

            // Low type nibble 1, 2 or 3 adds the suffix (B), (S) or (A); other values add nothing.
            t = batType & 0x0F;
            if (t == 0x01) {
                deviceIdTypeView.append("(B)");
            } else if (t == 0x02) {
                deviceIdTypeView.append("(S)");
            } else if (t == 0x03) {
                deviceIdTypeView.append("(A)");
            }
        }else {
            deviceIdTypeView.setText(getActivity().getResources().getString(R.string.str_model)+"unknow");
        }

        TextView curStateView = (TextView) detailsView.findViewById(R.id.tv_device_ratio);
        if (battery.getCurRatio()!=null) {
            curStateView.setText(getActivity().getResources().getString(R.string.str_ratio)+" " + battery.getCurRatio());
        }
        TextView tempStateView = (TextView) detailsView.findViewById(R.id.tv_device_temp_ratio);
        if (battery.getTempRatio()!=null) {
            tempStateView.setText(getActivity().getResources().getString(R.string.str_temp_ratio)+" " + battery.getTempRatio());
        }
        TextView remarksView = (TextView) detailsView.findViewById(R.id.tv_remark_data);
        if (battery.getRemarksData()!=null) {
            remarksView.setText(getResources().getString(R.string.str_tip_remark)+" "+battery.getRemarksData());
        }

        TextView genDateView = (TextView) detailsView.findViewById(R.id.tv_gen_date);
        if (battery.getGenDate()!=null) {
            genDateView.setText(getResources().getString(R.string.str_tip_gen_date)+" "+battery.getGenDate());
        }

        final EditText ratioEdit = (EditText)detailsView.findViewById(R.id.et_ratio);
        Button sendRatio = (Button) detailsView.findViewById(R.id.bt_send_ratio);
        sendRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the stored value for "curRatio" equals the fixed literal, a warning is
                // shown instead of sending. Its negative button stores "true" under that key, so
                // later taps skip the warning and send.
                String passWord = SettingsStore.getPassword(getActivity(),"curRatio");
                if (passWord.equals("1111")){
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.str_tip_warning)
                            .setMessage(R.string.str_tip_ratio_tip)
                            .setNegativeButton(R.string.str_tip_never_notify, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SettingsStore.savePassword(getActivity(),"curRatio","true");
                                }

                            })
                            .create();
                    dialog.show();
                    return;
                }
                // The ratio is sent as two little-endian bytes with command 531. For example, 300
                // gives 0x2C then 0x01. Bits above 16 are dropped by the masks.
                byte[] data = new byte[2];
                String sRatio = ratioEdit.getText().toString();
                if(sRatio.length()<1){
                    showToast("Input a number");
                    return;
                }
                int ratio = Integer.parseInt(sRatio);
                data[0] = (byte) (ratio & 0xff);
                data[1] = (byte) ((ratio >> 8) & 0xff);
                dispatchAction(531, ByteUtils.toHexRange(data, 0, 2));
                detailsDialog.dismiss();
            }
        });
        final EditText tempRatioEdit = (EditText)detailsView.findViewById(R.id.et_temp_ratio);
        Button sendTempRatio = (Button) detailsView.findViewById(R.id.bt_send_temp_ratio);
        sendTempRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same warning gate as the current ratio, but under the "tempRatio" key.
                String passWord = SettingsStore.getPassword(getActivity(),"tempRatio");
                if (passWord.equals("1111")){
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.str_tip_warning)
                            .setMessage(R.string.str_tip_ratio_tip)
                            .setNegativeButton(R.string.str_tip_never_notify, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SettingsStore.savePassword(getActivity(),"tempRatio","true");
                                }

                            })
                            .create();
                    dialog.show();
                }else { byte[] data = new byte[2];
                String sRatio = tempRatioEdit.getText().toString();
                    if(sRatio.length()<1){
                        showToast("Input a number");
                        return;
                    }
                int ratio = Integer.parseInt(sRatio);
                    // Values above 0xFFFF are refused, so the two little-endian bytes sent with
                    // command 532 hold the full number.
                    if(ratio> 0xFFFF){
                        showToast("too big");
                        return;
                    }
                data[0] = (byte) (ratio & 0xff);
                data[1] = (byte) ((ratio >> 8) & 0xff);
                dispatchAction(532, ByteUtils.toHexRange(data, 0, 2));
                detailsDialog.dismiss();
                }
            }
        });
        TextView curRatioTipView = (TextView)detailsView.findViewById(R.id.tv_cur_ratio_tip);
        TextView tempRatioTipView = (TextView)detailsView.findViewById(R.id.tv_temp_ratio_tip);

        AuthorityControl.getInstance();
        Locale locale_ = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale_ = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale_ = getResources().getConfiguration().locale;
        }
        Logger.logDebug("locale:"+locale_.toString());
        // The ratio inputs, buttons and tips are shown only for zh_CN locales and hidden for every
        // other locale.
        if (locale_.toString().startsWith("zh_CN")) {
            sendTempRatio.setVisibility(View.VISIBLE);
            sendRatio.setVisibility(View.VISIBLE);
            ratioEdit.setVisibility(View.VISIBLE);
            tempRatioEdit.setVisibility(View.VISIBLE);
            curRatioTipView.setVisibility(View.VISIBLE);
            tempRatioTipView.setVisibility(View.VISIBLE);

        } else {
            sendTempRatio.setVisibility(View.GONE);
            sendRatio.setVisibility(View.GONE);
            ratioEdit.setVisibility(View.GONE);
            tempRatioEdit.setVisibility(View.GONE);
            curRatioTipView.setVisibility(View.GONE);
            tempRatioTipView.setVisibility(View.GONE);
        }


        TextView provisionView = (TextView) detailsView.findViewById(R.id.tv_update_con);
        if (battery.getUpdateInfo()!=null) {
            provisionView.setText( battery.getUpdateInfo());
        }
        final TextView stopNowTimeView = (TextView) detailsView.findViewById(R.id.tv_stop_time);
        if (battery.getStopNowTime()!=null) {
            stopNowTimeView.setText( getResources().getString(R.string.str_tip_stop_time)+": " +battery.getStopNowTime());
        }
        final TextView stopTimeView = (TextView) detailsView.findViewById(R.id.tv_lock_time);
        if (battery.getStopTime()!=null) {
            stopTimeView.setText( getResources().getString(R.string.str_tip_lock_time)+": " +battery.getStopTime());
        }
        // A long press on either stop-time line sends command 959 and closes the dialog; returning
        // true consumes the press.
        stopTimeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                dispatchAction(959,"");
                detailsDialog.dismiss();
                return true;
            }
        });
        stopNowTimeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                dispatchAction(959,"");
                detailsDialog.dismiss();
                return true;
            }
        });

        // Shown only when the battery reports an IMEI.
        TextView imeiView = (TextView) detailsView.findViewById(R.id.tv_device_imei);
        if (battery.getImei()!=null) {
            imeiView.setText( "IMEI: "+battery.getImei());
        }
        detailsDialog.show();
    }

    /**
     * Inflates the same details layout but fills in nothing and adds no button, so it shows the
     * layout's default text. It closes through the dialog's default cancel behaviour.
     */
    private void showBlankDetails(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View detailsView = LayoutInflater.from(context).inflate(R.layout.dialog_details, null);
        builder.setView(detailsView);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

}
