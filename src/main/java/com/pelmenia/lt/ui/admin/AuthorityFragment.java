/*
 * Lets an operator edit the permission record of another device ID and publish it, together with
 * per-area account lists, to a file server. An ID comes from the clipboard or from the user list.
 * Message 82 downloads that ID's key file, controlDownloadListener fills authority, and message 79
 * has updateViews mirror authority into checkboxes; a box is hidden when the operator's own record
 * from BaseActivity.loadAuthority lacks that flag. The generate button builds authJson, fills
 * pendingIds and starts a loop on message 99: fetch the last pending account file, add the user if
 * absent (81 uploads it), pop the entry and repeat, and once the list is empty send 95 to upload
 * the authority. Worker threads and download listeners share userId, authority, users, pendingIds
 * and pendingAction, and they post message codes to handler to act on the screen.
 */
package com.pelmenia.lt.ui.admin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.pelmenia.lt.R;
import com.pelmenia.lt.addr.Country;
import com.pelmenia.lt.adapter.AreaAdapter;
import com.pelmenia.lt.adapter.RegionAdapter;
import com.pelmenia.lt.adapter.UserAdapter;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.config.UserInfo;
import com.pelmenia.lt.net.ServerClient;
import com.pelmenia.lt.ui.BaseActivity;
import com.pelmenia.lt.ui.file.FileDownloadUtil;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.DownloadThread;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;

import cn.qqtheme.framework.entity.Area;
import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link AuthorityFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AuthorityFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Base location of the per-ID authority files named <id>.key. Message 82 downloads from here,
     * while UploadAuthorityThread and DeleteAuthorityThread write to the server directory
     * htdocs/download/control through ServerClient.
     */
    private String controlUrl = "http://www.file-host.example/download/control/";
    /**
     * Base location of the account list files named <area code>.txt or admin.txt. Messages 96 and
     * 99 download from here, and UploadUsersThread writes back to htdocs/download/ac.
     */
    private String acUrl = "http://www.file-host.example/download/ac/";
    private TextView idView;
    private AlertDialog aliasDialog;
    private AlertDialog userListDialog;
    private Button pasteIdButton;
    private EditText districtEdit;
    private Button searchButton;
    private Spinner localCodeSpinner;
    private EditText districtCodeEdit;
    private Button addAreaButton;
    private Button deleteAreaButton;
    private TextView codeView;
    private Button generatePowerButton;
    private TextView expiryDateView;
    private CheckBox clearEepromBox;
    private CheckBox actionBox;
    private CheckBox soundCodeBox;
    private CheckBox writeDistrictBox;
    private CheckBox writeChangbaoBox;
    private CheckBox manageAccountBox;
    private CheckBox genRechargeBox;
    private CheckBox genUnlockBox;
    private CheckBox changeModeBox;
    private CheckBox oneButtonBox;
    private CheckBox resetPasswordBox;
    private CheckBox showBatVolBox;
    private Button manageAccountButton;
    /**
     * The permission record being edited for userId. It stays null until controlDownloadListener
     * finishes. It becomes null again when a download fails with a code other than 2 or the record
     * carries cancelFlag 1. While it is null, updateViews disables the flag boxes, the date label
     * and the area and generate buttons. The checkbox listeners write straight into this object,
     * so its state is what buildAuthorityJson serialises.
     */
    private AuthorityControl authority;
    private int stepCount = 0;
    private static int STEP_IDLE = 0;
    private static int STEP_1 = 1;
    private static int STEP_2 = 2;
    private static int STEP_3 = 3;
    private static int STEP_4 = 4;
    /**
     * Set back to STEP_IDLE after a successful authority upload, when a user is picked from the
     * list, and when the confirm dialog is cancelled.
     */
    private int step = STEP_IDLE;
    /**
     * Codes accepted in showAddAreaDialog. The generate button compares them with the operator's
     * own codes to decide which account files must list the target user.
     */
    private List<String> addedDistrictCodes = new ArrayList<>();
    /**
     * Stack of account file names still to process in the publish loop; the last element is
     * handled first. Message 99 downloads it, userFileListener or UploadUsersThread removes it,
     * and an empty list triggers the authority upload. One entry is pushed for each matching pair
     * of codes. With own codes ["0086"] and added codes ["008611", "008612"], the name "0086" is
     * pushed twice, so that file is processed twice.
     */
    private List<String> pendingIds = new ArrayList<>();
    private int acReady = 0;
    private int userFileMissing = 0;
    /**
     * Expiry of the operator's own record, parsed from its yyyyMMdd text in updateViews. The date
     * label opens the picker only when this is more than a day ahead, and the picker cannot go
     * past it.
     */
    private Date expiryDate;
    private String userId = null;
    private ArrayList<UserInfo> users = new ArrayList<>();
    private ArrayList<Province> cityAreas = new ArrayList<>();
    private ArrayList<Province> phCityAreas = new ArrayList<>();
    private ArrayList<Province> extraAreas = new ArrayList<>();
    /**
     * Filled by SearchAreaThread and read when message 84 opens the result list. Each entry pairs
     * a partial code with its full display name.
     */
    private ArrayList<Area> searchResults;
    private String searchKeyword;
    /**
     * Text that prefills the name field of showAddAreaDialog. It is set when a search result is
     * picked and is empty until then.
     */
    private String pendingAreaName = "";
    /**
     * Four-character prefix placed in front of every code picked from the search results. It is
     * taken from the operator's own codes in updateViews or chosen in showCountryPicker. It also
     * decides which asset list SearchAreaThread searches.
     */
    private String countryCode;
    private ArrayList<Country> countries = new ArrayList<>();
    /**
     * Code waiting to be added. It is set from a picked search result or from the code field when
     * the add button is pressed, and updateViews copies it back into that field.
     */
    private String districtCodeInput;
    private String authJson;
    /**
     * Holds 1 while SearchAreaThread runs. Message 92 refuses to start a second search until the
     * thread resets it to 0.
     */
    private int searching = 0;
    /**
     * When this is 1, an unreadable account file only raises a toast instead of opening the alias
     * dialog. Picking a user from the list sets it to 0.
     */
    private int noUserFile = 0;
    /**
     * Message code that the confirm dialog resends when the user presses submit. The code sets 99
     * to repeat the publish loop, 81 to repeat the account upload and 98 to repeat the deletion.
     */
    private int pendingAction = 0;
    String userAlias;
    private UserInfo userInfo;
    /**
     * strNum and userAlias come from the alias dialog. They are kept after a failed account
     * upload, so a repeated publish run reuses them; a successful upload clears both.
     */
    String strNum;
    /**
     * Date chosen in the picker. The month is zero-based, as DatePicker reports it, and
     * showDatePicker resets all three values to today before showing.
     */
    int year = 2019;
    int month = 3;
    int day = 22;
    private AlertDialog datePickerDialog = null;
    // Message codes: 12 toast, 79 refresh views, 81 upload users, 82 load authority of an id,
    // 84 show search results, 90 expiry date chosen, 92 search area, 93 alias dialog,
    // 94 confirm dialog, 95 upload authority, 96 load account file, 97 user list,
    // 98 delete authority, 99 process next account file
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The chosen expiry arrives as yyyyMMdd text. It is written into both the label and
            // the record, so the next buildAuthorityJson includes it.
            if (msg.what == 90) {
                TextView dateView = mView.findViewById(R.id.tv_choose_date);
                dateView.setText(msg.obj.toString());
                authority.setExpiryDate(msg.obj.toString());
            } else if (79 == msg.what) {
                updateViews();
            } else if (81 == msg.what) {
                new UploadUsersThread().start();
            } else if (82 == msg.what) {
                // Clearing the record first stops a stale record from being edited or published
                // under the new ID. The file is saved to the app's files directory as <id>.key,
                // and controlDownloadListener decides what authority becomes.
                acReady = 0;
                authority = null;
                notifyActivity(91, getActivity().getResources().getString(R.string.str_downloading));
                String ac_path = getActivity().getFilesDir().getAbsolutePath();
                new DownloadThread(controlUrl + userId + ".key", ac_path, userId + ".key", controlDownloadListener).start();
            } else if (84 == msg.what) {
                showSearchResults(getActivity().getResources().getString(R.string.str_tips_area_list));
            } else if (92 == msg.what) {
                if (searching == 0) {
                    searching = 1;
                    new SearchAreaThread().start();
                } else {
                    showToast(getActivity().getResources().getString(R.string.str_tips_searching));
                }

            } else if (99 == msg.what) {
                notifyActivity(91, getActivity().getResources().getString(R.string.str_downloading));
                String ac_path = getActivity().getFilesDir().getAbsolutePath();
                // One step of the publish loop. With nothing pending, the authority itself is
                // uploaded; otherwise the last pending account file is fetched and
                // userFileListener handles it.
                if (pendingIds.size() == 0) {
                    AuthorityFragment.this.sendMessage(95, "");
                } else {
                    new DownloadThread(acUrl + pendingIds.get(pendingIds.size() - 1) + ".txt", ac_path, pendingIds.get(pendingIds.size() - 1) + ".txt", userFileListener).start();
                }
            } else if (82 == msg.what) {
                // Unreachable: 82 is handled above.
                notifyActivity(91, getActivity().getResources().getString(R.string.str_downloading));
                String ac_path = getActivity().getFilesDir().getAbsolutePath();
                new DownloadThread(controlUrl + userId + ".key", ac_path, userId + ".key", controlDownloadListener).start();
            } else if (93 == msg.what) {
                showAliasDialog();
            }else if(94==msg.what){
                // msg.obj holds the message text. The dialog's submit button resends
                // pendingAction, so that field must be set before code 94 is posted.
                showConfirmDialog(msg.obj.toString());
            } else if (95 == msg.what) {
                new UploadAuthorityThread().start();
            } else if (96 == msg.what) {
                String ac_path = getActivity().getFilesDir().getAbsolutePath();
                notifyActivity(91, getActivity().getResources().getString(R.string.str_downloading));
                // Fetches a single account list for the manage-account flow. allUsersFileListener
                // replaces users with its content and opens the user list.
                new DownloadThread(acUrl + msg.obj.toString() + ".txt", ac_path, msg.obj.toString() + ".txt", allUsersFileListener).start();
            }else if(97==msg.what){
                showUserListDialog(getActivity().getResources().getString(R.string.str_select_id));
            }else if(98==msg.what){
                notifyActivity(91, getActivity().getResources().getString(R.string.str_downloading));
                new DeleteAuthorityThread().start();
            }else if (12 == msg.what) {
                Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Handles one account file in the publish loop. If the file already lists userId, that entry
     * is popped and the loop continues with 99 without an upload. Otherwise users holds this
     * file's entries and the target is appended. A cached alias leads to an immediate upload (81);
     * without one the alias dialog opens (93), and its submit also sends 81.
     */
    private FileDownloadUtil.DownloadListener userFileListener = new FileDownloadUtil.DownloadListener() {

        @Override
        public void onSuccess(final File file) {
            try {
                Logger.logDebug("获取账号文件成功！");
                FileInputStream inputStream = new FileInputStream(file);
                byte[] buf = new byte[1024];
                StringBuilder sb = new StringBuilder("");
                int len = 0;
                // Reads the file in 1024-byte chunks and decodes each chunk with the platform
                // default charset into one string before parsing.
                while ((len = inputStream.read(buf)) > 0) {
                    sb.append(new String(buf, 0, len));
                }
                Gson gson = new Gson();

                // A malformed file throws JsonSyntaxException inside this block, and the code then
                // treats the file as missing.
                try {
                    // validates that the content is JSON
                    gson.fromJson(sb.toString(), Object.class);
                    JsonParser parser = new JsonParser();
                    JsonArray array = parser.parse(sb.toString()).getAsJsonArray();
                    Logger.logDebug("解析账号文件成功！");
                    // users is replaced, not merged, so the later upload writes back exactly this
                    // file's entries plus the new one.
                    users.clear();
                    for (JsonElement one_user : array) {
                        UserInfo bean = gson.fromJson(one_user, UserInfo.class);
                        users.add(bean);
                        // The target is already listed, so this file needs no change. Its name is
                        // dropped from pendingIds and the next pending file is fetched.
                        if (bean.getStrID().equals(userId)) {
                            //删除已获取账号文件ID
                            if (pendingIds.size() > 0) {
                                pendingIds.remove(pendingIds.size() - 1);
                            }

                            //read next
                            sendMessage(99, "");
                            return;
                        }
                    }
                    Logger.logDebug("下载，用户数量:" + users.size());
                    //no user node, set alias for user
                    if (userAlias != null && strNum != null) {
                        // Reached only when both alias values are non-null, which happens when an
                        // alias was entered earlier but its upload did not succeed. The user is
                        // appended and uploaded without asking again.
                        userInfo = new UserInfo();
                        userInfo.setStrNum(strNum);
                        userInfo.setStrUserName(userAlias);
                        userInfo.setStrID(userId);
                        users.add(userInfo);
                        sendMessage(81, "");
                    } else {
                        //no alias yet, ask for it
                        notifyActivity(91, "");
                        sendMessage(93, "");
                    }
                } catch (JsonSyntaxException e) {
                    //no account file, set alias.
                    Logger.logDebug("服务器没有该文件");
                    userFileMissing = 1;
                    // Unreadable content: when noUserFile is 1 only a toast is shown; otherwise
                    // the alias dialog collects the user's details.
                    if (noUserFile == 1) {
                        showToast(getActivity().getResources().getString(R.string.str_tips_no_user_file));
                    } else {
                        notifyActivity(91, "");
                        sendMessage(93, "");
                    }
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            notifyActivity(91, "");
            Logger.logDebug("ac file download success!!!!");
        }

        @Override
        public void onProgress(int progress) {
            Logger.logDebug("ac file downloadding:" + progress);
        }

        @Override
        public void onError(int code) {
            // Code 2 is treated as an absent file, so the user is added through the alias dialog.
            // Any other code offers a retry that resends 99. That fetches the same last pending
            // file again, because nothing was popped.
            if (code == 2) {
                //no account file, show alias dialog
                sendMessage(93, "");
            } else {
                //connection failure
                pendingAction = 99;
                notifyActivity(91, "");
                sendMessage(94, getActivity().getResources().getString(R.string.str_try_again));
            }
        }
    };
    /**
     * Loads one account list for viewing. It replaces users with the file's entries and opens the
     * user list dialog (97), where picking an entry loads that ID's authority. A missing file or
     * unreadable content leads to the alias dialog or a toast, as in userFileListener.
     */
    private FileDownloadUtil.DownloadListener allUsersFileListener = new FileDownloadUtil.DownloadListener() {

        @Override
        public void onSuccess(final File file) {
            try {
                Logger.logDebug("获取账号文件成功！");
                FileInputStream inputStream = new FileInputStream(file);
                byte[] buf = new byte[1024];
                StringBuilder sb = new StringBuilder("");
                int len = 0;
                while ((len = inputStream.read(buf)) > 0) {
                    sb.append(new String(buf, 0, len));
                }
                Gson gson = new Gson();

                try {
                    // validates that the content is JSON
                    gson.fromJson(sb.toString(), Object.class);
                    JsonParser parser = new JsonParser();
                    JsonArray array = parser.parse(sb.toString()).getAsJsonArray();
                    Logger.logDebug("解析账号文件成功！");
                    users.clear();
                    for (JsonElement one_user : array) {
                        UserInfo bean = gson.fromJson(one_user, UserInfo.class);
                        users.add(bean);
                    }
                    Logger.logDebug("下载，用户数量:" + users.size());

                    //show the user list
                    sendMessage(97, "");
                    notifyActivity(91, "");

                } catch (JsonSyntaxException e) {
                    //no account file, set alias.
                    Logger.logDebug("服务器没有该文件");
                    userFileMissing = 1;
                    if (noUserFile == 1) {
                        showToast(getActivity().getResources().getString(R.string.str_tips_no_user_file));
                    } else {
                        notifyActivity(91, "");
                        sendMessage(93, "");
                    }
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            notifyActivity(91, "");
            Logger.logDebug("ac file download success!!!!");
        }

        @Override
        public void onProgress(int progress) {
            Logger.logDebug("ac file downloadding:" + progress);
        }

        @Override
        public void onError(int code) {
            if (code == 2) {
                //no account file, show alias dialog
                sendMessage(93, "");
            } else {
                //connection failure
                notifyActivity(91, "");
                sendMessage(94, getActivity().getResources().getString(R.string.str_try_again));
            }
        }
    };
    /**
     * Turns the downloaded <id>.key into authority. A valid record with cancelFlag 1 yields null,
     * so the controls stay disabled, and a valid record without that flag is kept. A malformed
     * file, a missing local file or download error code 2 starts a fresh AuthorityControl for
     * userId. Other download errors clear authority and show a network toast. Every path except an
     * IOException while reading and a non-2 download error posts 79 to refresh the view.
     */
    private FileDownloadUtil.DownloadListener controlDownloadListener = new FileDownloadUtil.DownloadListener() {

        @Override
        public void onSuccess(final File file) {
            try {
                Logger.logDebug("下载成功");
                FileInputStream inputStream = new FileInputStream(file);
                byte[] buf = new byte[1024];
                StringBuilder sb = new StringBuilder("");
                int len = 0;
                while ((len = inputStream.read(buf)) > 0) {
                    sb.append(new String(buf, 0, len));
                }
                //关闭资源
                inputStream.close();
                Gson gson = new Gson();
                try {
                    // validates that the content is JSON
                    gson.fromJson(sb.toString(), Object.class);
                    authority = gson.fromJson(sb.toString(), AuthorityControl.class);
                    // A flag of 1 discards the record. buildAuthorityJson writes 0 for records
                    // published from this screen.
                    if (authority.getCancelFlag() == 1) {
                        authority = null;
                    } else {
                        acReady = 1;
                    }
                } catch (JsonSyntaxException e) {
                    Logger.logDebug("文件解析异常");
                    // Content that is not valid JSON is handled like a missing record: a fresh
                    // instance bound to userId lets the operator grant permissions from scratch.
                    authority = AuthorityControl.getNewInstance();
                    authority.setId(userId);
                    acReady = 1;
                    notifyActivity(91, "");
                    sendMessage(79, "");
                }
                sendMessage(79, "");

            } catch (FileNotFoundException e) {
                Logger.logDebug("文件未找到");
                authority = AuthorityControl.getNewInstance();
                authority.setId(userId);
                acReady = 1;
                sendMessage(79, "");
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
                Logger.logDebug("IO异常");
            }

            notifyActivity(91, "");
            Logger.logDebug("ac file download success!!!!");
        }

        @Override
        public void onProgress(int progress) {
            Logger.logDebug("ac file downloading:" + progress);
        }

        @Override
        public void onError(int code) {
            // Code 2 is treated as having no record on the server yet, which gives a fresh record
            // for userId. Any other error leaves nothing to edit.
            if (code == 2) {
                authority = AuthorityControl.getNewInstance();
                authority.setId(userId);
                notifyActivity(91, "");
                sendMessage(79, "");
                acReady = 1;
            } else {
                notifyActivity(91, "");
                acReady = 0;
                authority = null;
                showToast(getActivity().getResources().getString(R.string.str_tips_network_failed));
            }
        }
    };
    private View mView;
    private String param1;
    private String param2;
    private OnFragmentInteractionListener listener;
    public AuthorityFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AuthorityFragment.
     */
    public static AuthorityFragment newInstance(String param1, String param2) {
        AuthorityFragment fragment = new AuthorityFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_authority, container, false);
        // Views are bound before the asset lists load on a background thread. A search started
        // before loading finishes only sees the entries appended so far.
        initViews();
        new LoadAssetsThread().start();
        return mView;
    }

    /**
     * Looks up every control once, then hands over to updateViews, which fills them and installs
     * listeners and can run again on message 79.
     */
    private void initViews() {

        idView = (TextView) mView.findViewById(R.id.tv_id);
        pasteIdButton = (Button) mView.findViewById(R.id.bt_paste_id);
        districtEdit = (EditText) mView.findViewById(R.id.et_district);
        searchButton = (Button) mView.findViewById(R.id.bt_search);
        localCodeSpinner = (Spinner) mView.findViewById(R.id.sp_local_code);
        districtCodeEdit = (EditText) mView.findViewById(R.id.et_district_code);
        addAreaButton = (Button) mView.findViewById(R.id.bt_add);
        deleteAreaButton = (Button) mView.findViewById(R.id.bt_delete);
        codeView = (TextView) mView.findViewById(R.id.tv_code);
        showBatVolBox = (CheckBox) mView.findViewById(R.id.cb_show_bat_vol);

        clearEepromBox = (CheckBox) mView.findViewById(R.id.cb_clear_eeprom);
        actionBox = (CheckBox) mView.findViewById(R.id.cb_action);
        soundCodeBox = (CheckBox) mView.findViewById(R.id.cb_sound_code);
        manageAccountBox = (CheckBox) mView.findViewById(R.id.cb_manage);
        genRechargeBox = (CheckBox) mView.findViewById(R.id.cb_gen_recharge_code);
        genUnlockBox = (CheckBox) mView.findViewById(R.id.cb_unlock);
        changeModeBox = (CheckBox) mView.findViewById(R.id.cb_chang_mode);
        writeDistrictBox = (CheckBox) mView.findViewById(R.id.cb_write_district_code);
        writeChangbaoBox = (CheckBox) mView.findViewById(R.id.cb_write_changbao);
        oneButtonBox = (CheckBox) mView.findViewById(R.id.cb_action_battery);
        resetPasswordBox = (CheckBox) mView.findViewById(R.id.cb_reset_password);

        expiryDateView = (TextView) mView.findViewById(R.id.tv_choose_date);
        generatePowerButton = (Button) mView.findViewById(R.id.bt_gen_power_file);
        manageAccountButton = (Button) mView.findViewById(R.id.bt_manage_account);
        updateViews();
    }

    /**
     * Rebuilds the screen from two records. authority, the target, decides checked and enabled
     * states. The operator's own record, reloaded on every call, decides visibility: a box is
     * hidden when the operator lacks that flag and shown when the operator's record is null.
     * Listeners are reinstalled on each call. setChecked runs while the previous call's listener
     * is still attached, so any change it fires writes into the current authority.
     */
    private void updateViews() {
        //获取本地权限
        AuthorityControl serverAuthority = BaseActivity.loadAuthority();
        //根据本地权限设置国家区号
        if (serverAuthority != null && serverAuthority.getDistrictCode() != null && countryCode == null && !serverAuthority.admin()) {
            // This runs only for non-admin operators and only until a country code exists. Each
            // own code longer than three characters overwrites the result with its first four
            // characters, so the last such code wins: for ["008611", "0063"] the result is "0063".
            String dc[] = serverAuthority.getDistrictCode();
            for (int i = 0; i < dc.length; i++) {
                if (dc[i].length() > 3) {
                    countryCode = dc[i].substring(0, 4);
                }
            }
        }
        if (serverAuthority != null && serverAuthority.getExpiryDate() != null) {

            try {
                // A parse failure leaves expiryDate at its previous value.
                expiryDate = new SimpleDateFormat("yyyyMMdd").parse(serverAuthority.getExpiryDate());
            } catch (ParseException e) {
                Logger.logWarn("权限期限异常！");
                e.printStackTrace();
            }
        } else {
            Logger.logWarn("权限异常或者未获取到");
        }
        if (userId != null) {
            idView.setText(userId);
        }
        // Accepts an ID from the clipboard only if it is exactly 32 hex characters, differs from
        // the operator's own ID and passes the decryption check below. It then becomes userId, and
        // message 82 loads its record.
        pasteIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().
                        getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData == null) {
                    return;
                }
                ClipData.Item item = clipData.getItemAt(0);
                if (item == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_pasteboard));
                    return;
                } else {
                    if (item.getText() == null) {
                        showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_pasteboard));
                        return;
                    }
                }
                String id = item.getText().toString();
                if (id == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_pasteboard));
                    return;
                }
                //验证剪贴板是否为有效ID
                if (!id.matches("^[A-Fa-f0-9]+$")) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_copy_valid_id));
                    return;
                }
                if (id.length() != 32) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_copy_valid_id));
                    return;
                }
                //判断是否为当前id
                if (id.equals(serverAuthority.getId())) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_unchange_own_permissions));
                    return;
                }
                //校验ID
                byte[] dataBuffer = BleOtaManager.decryptDes(ByteUtils.hexToBytes(SdkUtils.getAppKey(getActivity())), ByteUtils.hexToBytes(id));
                // The clipboard ID has been decrypted with DES under the app key. Each byte is now
                // decremented by one, and the hex text of the result must end in "66"; any other
                // result is rejected as an abnormal ID.
                for (int i = 0; i < dataBuffer.length; i++) {
                    dataBuffer[i] -= 1;
                }
                String dataStr = ByteUtils.toHexString(dataBuffer, "");
                if (!dataStr.endsWith("66")) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_id));
                    return;
                }
                userId = id;
                sendMessage(82, id);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchKeyword = districtEdit.getText().toString();
                // A keyword is required. Without a country code, the country picker is shown
                // first, and picking a country starts the search itself.
                if (searchKeyword == null || searchKeyword.length() == 0) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_input_area_name));
                } else {
                    if (countryCode != null) {
                        sendMessage(92, "");
                    } else {
                        showCountryPicker(getActivity().getResources().getString(R.string.str_choose_country_code));
                    }
                }

            }
        });
        if (serverAuthority != null && serverAuthority.getDistrictCode() != null) {
            // The spinner lists the operator's own district codes.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, serverAuthority.getDistrictCode());
            localCodeSpinner.setAdapter(arrayAdapter);
        }

        if (districtCodeInput != null) {
            districtCodeEdit.setText(districtCodeInput);
        }
        //设置权限代码
        if (authority != null) {
            // Each target code is shown with the name at the same index, or with "Unknown" when
            // the names array is shorter.
            String mCodes[] = authority.getDistrictCode();
            String mNames[] = authority.getDistrictName();
            codeView.setText("");
            if (mCodes != null && mCodes.length != 0) {
                for (int i = 0; i < mCodes.length; i++) {
                    codeView.append(mCodes[i] + "\r\n");
                    if (mNames != null && i < mNames.length) {
                        codeView.append(mNames[i] + "\r\n");
                    } else {
                        codeView.append("Unknown" + "\r\n");
                    }

                }
            }
        }
        //设置checkbox选中状态
        if (authority != null && authority.getLookVol() == 1) {
            showBatVolBox.setChecked(true);
        } else {
            showBatVolBox.setChecked(false);
        }
        //根据authority是否为空，判断checkbox是否能操作
        if (authority != null) {
            showBatVolBox.setEnabled(true);
        } else {
            showBatVolBox.setEnabled(false);
        }
        // Every flag box below follows one pattern: checked from the target record, enabled only
        // while that record exists, and visible only when the operator's own record grants the
        // same flag.
        showBatVolBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no record, the toggle is ignored. The boxes without this check depend on
                // being disabled while authority is null.
                if (authority == null) {
                    return;
                }
                if (isChecked) {
                    authority.setLookVol(1);
                } else {
                    authority.setLookVol(0);
                }
            }
        });
        // For example, an operator whose own lookVol is 0 never sees this box, so that operator
        // cannot change lookVol for a target.
        if (serverAuthority != null && serverAuthority.getLookVol() != 1) {
            showBatVolBox.setVisibility(View.GONE);
        } else {
            showBatVolBox.setVisibility(View.VISIBLE);
        }

        if (authority != null && authority.getClearEeprom() == 1) {
            clearEepromBox.setChecked(true);
        } else {
            clearEepromBox.setChecked(false);
        }
        if (authority != null) {
            clearEepromBox.setEnabled(true);
        } else {
            clearEepromBox.setEnabled(false);
        }
        clearEepromBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (authority == null) {
                    return;
                }
                if (isChecked) {
                    authority.setClearEeprom(1);
                } else {
                    authority.setClearEeprom(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getClearEeprom() != 1) {
            clearEepromBox.setVisibility(View.GONE);
        } else {
            clearEepromBox.setVisibility(View.VISIBLE);
        }
        if (authority != null && authority.getAction() == 1) {
            actionBox.setChecked(true);
        } else {
            actionBox.setChecked(false);
        }
        if (authority != null) {
            actionBox.setEnabled(true);
        } else {
            actionBox.setEnabled(false);
        }
        actionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    authority.setAction(1);
                } else {
                    authority.setAction(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getAction() != 1) {
            actionBox.setVisibility(View.GONE);
        } else {
            actionBox.setVisibility(View.VISIBLE);
        }
        if (authority != null && authority.getSoundCode() == 1) {
            soundCodeBox.setChecked(true);
        } else {
            soundCodeBox.setChecked(false);
        }
        if (authority != null) {
            soundCodeBox.setEnabled(true);
        } else {
            soundCodeBox.setEnabled(false);
        }
        soundCodeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    authority.setSoundCode(1);
                } else {
                    authority.setSoundCode(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getSoundCode() != 1) {
            soundCodeBox.setVisibility(View.GONE);
        } else {
            soundCodeBox.setVisibility(View.VISIBLE);
        }

        if (authority != null && authority.getAccountManagement() == 1) {
            manageAccountBox.setChecked(true);
        } else {
            manageAccountBox.setChecked(false);
        }
        if (authority != null) {
            manageAccountBox.setEnabled(true);
        } else {
            manageAccountBox.setEnabled(false);
        }
        manageAccountBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    authority.setAccountManagement(1);
                } else {
                    authority.setAccountManagement(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getAccountManagement() != 1) {
            manageAccountBox.setVisibility(View.GONE);
        } else {
            manageAccountBox.setVisibility(View.VISIBLE);
        }


        // Only the genRechargeCode1 variant is editable here, and likewise for the change-mode
        // flag. buildAuthorityJson passes genRechargeCode and genChangeModeCode through from the
        // record unchanged.
        if (authority != null && authority.getGenRechargeCode1() == 1) {
            genRechargeBox.setChecked(true);
        } else {
            genRechargeBox.setChecked(false);
        }
        if (authority != null) {
            genRechargeBox.setEnabled(true);
        } else {
            genRechargeBox.setEnabled(false);
        }
        genRechargeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    authority.setGenRechargeCode1(1);
                } else {
                    authority.setGenRechargeCode1(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getGenRechargeCode1() != 1) {
            genRechargeBox.setVisibility(View.GONE);
        } else {
            genRechargeBox.setVisibility(View.VISIBLE);
        }

        if (authority != null && authority.getGenUnlockCode() == 1) {
            genUnlockBox.setChecked(true);
        } else {
            genUnlockBox.setChecked(false);
        }
        if (authority != null) {
            genUnlockBox.setEnabled(true);
        } else {
            genUnlockBox.setEnabled(false);
        }
        genUnlockBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    authority.setGenUnlockCode(1);
                } else {
                    authority.setGenUnlockCode(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getGenUnlockCode() != 1) {
            genUnlockBox.setVisibility(View.GONE);
        } else {
            genUnlockBox.setVisibility(View.VISIBLE);
        }

        if (authority != null && authority.getGenChangeModeCode1() == 1) {
            changeModeBox.setChecked(true);
        } else {
            changeModeBox.setChecked(false);
        }
        if (authority != null) {
            changeModeBox.setEnabled(true);
        } else {
            changeModeBox.setEnabled(false);
        }
        changeModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    authority.setGenChangeModeCode1(1);
                } else {
                    authority.setGenChangeModeCode1(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getGenChangeModeCode1() != 1) {
            changeModeBox.setVisibility(View.GONE);
        } else {
            changeModeBox.setVisibility(View.VISIBLE);
        }

        if (authority != null && authority.getSetDistrictCode() == 1) {
            writeDistrictBox.setChecked(true);
        } else {
            writeDistrictBox.setChecked(false);
        }
        if (authority != null) {
            writeDistrictBox.setEnabled(true);
        } else {
            writeDistrictBox.setEnabled(false);
        }
        writeDistrictBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    authority.setSetDistrictCode(1);
                } else {
                    authority.setSetDistrictCode(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getSetDistrictCode() != 1) {
            writeDistrictBox.setVisibility(View.GONE);
        } else {
            writeDistrictBox.setVisibility(View.VISIBLE);
        }

        if (authority != null && authority.getSetChangbao() == 1) {
            writeChangbaoBox.setChecked(true);
        } else {
            writeChangbaoBox.setChecked(false);
        }
        if (authority != null) {
            writeChangbaoBox.setEnabled(true);
        } else {
            writeChangbaoBox.setEnabled(false);
        }
        writeChangbaoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (authority == null) {
                    return;
                }
                if (isChecked) {
                    authority.setSetChangbao(1);
                } else {
                    authority.setSetChangbao(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getSetChangbao() != 1) {
            writeChangbaoBox.setVisibility(View.GONE);
        } else {
            writeChangbaoBox.setVisibility(View.VISIBLE);
        }
        if (authority != null && authority.getOneButtonActivation() == 1) {
            oneButtonBox.setChecked(true);
        } else {
            oneButtonBox.setChecked(false);
        }
        if (authority != null) {
            oneButtonBox.setEnabled(true);
        } else {
            oneButtonBox.setEnabled(false);
        }
        oneButtonBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (authority == null) {
                    oneButtonBox.setChecked(!isChecked);
                    return;
                }
                if (isChecked) {
                    authority.setOneButtonActivation(1);
                } else {
                    authority.setOneButtonActivation(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getOneButtonActivation() != 1) {
            oneButtonBox.setVisibility(View.GONE);
        } else {
            oneButtonBox.setVisibility(View.VISIBLE);
        }
        if (authority != null && authority.getResetPassword() == 1) {
            resetPasswordBox.setChecked(true);
        } else {
            resetPasswordBox.setChecked(false);
        }
        if (authority != null) {
            resetPasswordBox.setEnabled(true);
        } else {
            resetPasswordBox.setEnabled(false);
        }
        resetPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (authority == null) {
                    resetPasswordBox.setChecked(!isChecked);
                    Logger.logDebug("service ac is null!");
                    return;
                }
                if (isChecked) {
                    authority.setResetPassword(1);
                } else {
                    authority.setResetPassword(0);
                }
            }
        });
        if (serverAuthority != null && serverAuthority.getResetPassword() != 1) {
            resetPasswordBox.setVisibility(View.GONE);
        } else {
            resetPasswordBox.setVisibility(View.VISIBLE);
        }
        if (authority != null && authority.getExpiryDate() != null) {
            expiryDateView.setText(authority.getExpiryDate());
        } else {
            expiryDateView.setText(R.string.str_selection_time);
        }
        if (authority != null) {
            expiryDateView.setEnabled(true);
        } else {
            expiryDateView.setEnabled(false);
        }
        expiryDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker only when the operator's own expiry is more than 1000 * 3600 *
                // 24 = 86,400,000 ms (one day) away. A null expiryDate also leads to the toast.
                if (expiryDate != null && (expiryDate.getTime() - System.currentTimeMillis()) > (1000 * 3600 * 24)) {
                    showDatePicker(getActivity());
                } else {
                    showToast(getActivity().getResources().getString(R.string.str_tips_auth_period));
                }
            }
        });
        // Without a record, the area and generate buttons are disabled and greyed.
        // manageAccountButton is enabled here but never disabled, and its handler reads only the
        // operator's own record.
        if (authority == null) {
            addAreaButton.setEnabled(false);
            deleteAreaButton.setEnabled(false);
            generatePowerButton.setEnabled(false);
            addAreaButton.setTextColor(Color.GRAY);
            deleteAreaButton.setTextColor(Color.GRAY);
            generatePowerButton.setTextColor(Color.GRAY);
        } else {
            addAreaButton.setEnabled(true);
            deleteAreaButton.setEnabled(true);
            generatePowerButton.setEnabled(true);
            manageAccountButton.setEnabled(true);
            addAreaButton.setTextColor(Color.BLACK);
            deleteAreaButton.setTextColor(Color.BLACK);
            generatePowerButton.setTextColor(Color.BLACK);
        }
        deleteAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds code and name pairs for the delete dialog, using "Unknown" where the
                // names run short. showAreaDeleteDialog removes the chosen entry.
                String areaCodes[] = authority.getDistrictCode();
                String areaNames[] = authority.getDistrictName();
                if (areaCodes == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_no_area_code));
                    return;
                }
                ArrayList<Area> updateAreas = new ArrayList<>();
                int len = 0;
                if (areaNames != null) len = areaNames.length;
                for (int i = 0; i < areaCodes.length; i++) {
                    if (len > i) {
                        updateAreas.add(new City(areaCodes[i], areaNames[i]));
                    } else {
                        updateAreas.add(new City(areaCodes[i], "Unknown"));
                    }
                }
                if (updateAreas.size() > 0) {
                    showAreaDeleteDialog(getActivity().getResources().getString(R.string.str_remove_area_code), updateAreas);
                } else {
                    showToast(getActivity().getResources().getString(R.string.str_not_found_area_code));
                }


            }
        });

        addAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (authority == null) {
                    showToast("null");
                    return;
                }
                // An empty code field means adding the admin entry. Only an admin operator may do
                // this: it appends code "FF" named "Admin", and it is refused when the target is
                // already admin.
                if (districtCodeEdit.getText().toString().equals("")) {
                    if(serverAuthority.admin()){
                        String areaCodes[] = authority.getDistrictCode();
                        String areaNames[] = authority.getDistrictName();
                        if (areaCodes == null) {
                            String newCode[] = new String[1];
                            String areaCodeName[] = new String[1];
                            newCode[0] = "FF";
                            areaCodeName[0] = "Admin";
                            authority.setDistrictCode(newCode);
                            authority.setDistrictName(areaCodeName);
                            showToast(getActivity().getResources().getString(R.string.str_tips_add_admin));
                        } else {
                            if(authority.admin()){
                                showToast(getActivity().getResources().getString(R.string.str_tips_area_code_null));
                                return;
                            }
                            String newCode[] = new String[areaCodes.length + 1];
                            String areaCodeName[] = new String[areaCodes.length + 1];
                            System.arraycopy(areaCodes, 0, newCode, 0, areaCodes.length);
                            // Names are copied up to the code count and padded with "Unknown" when
                            // there are fewer names. This keeps both arrays the same length before
                            // "FF" is appended.
                            if (areaCodes.length <= areaNames.length) {
                                System.arraycopy(areaNames, 0, areaCodeName, 0, areaCodes.length);
                            } else {
                                System.arraycopy(areaNames, 0, areaCodeName, 0, areaNames.length);
                                for (int i = areaNames.length; i < areaCodes.length; i++) {
                                    areaCodeName[i] = "Unknown";
                                }
                            }
                            newCode[areaCodes.length] = "FF";
                            areaCodeName[areaCodes.length] = "Admin";
                            showToast(getActivity().getResources().getString(R.string.str_tips_add_admin));
                            authority.setDistrictCode(newCode);
                            authority.setDistrictName(areaCodeName);
                        }
                    }else {
                        showToast(getActivity().getResources().getString(R.string.str_tips_area_code_null));
                    }

                } else {

                    // The typed code is kept for the name dialog. Editing the operator's own
                    // record is refused before any prefix check.
                    districtCodeInput = districtCodeEdit.getText().toString();
                    //判断是否为当前id
                    if (userId.equals(serverAuthority.getId())) {
                        showToast(getActivity().getResources().getString(R.string.str_tips_unchange_own_permissions));
                        return;
                    }

                    String localCodes[] = serverAuthority.getDistrictCode();
                    // Non-admin operators may only add codes under one of their own prefixes. The
                    // loop stops at the first prefix match and rejects the code on reaching the
                    // last own code without a match. With own codes ["0086", "0063"], "008611"
                    // stops at index 0, while "0001" fails at index 1.
                    if (!serverAuthority.admin()) {
                        for (int i = 0; i < localCodes.length; i++) {
                            if (districtCodeInput.startsWith(localCodes[i])) {
                                break;
                            }
                            if (i == (localCodes.length - 1)) {
                                showToast(getActivity().getResources().getString(R.string.str_permission_denied));
                                return;
                            }
                        }
                    }
                    // An exact duplicate is refused. Otherwise the name dialog performs the actual
                    // append.
                    String areaCodes[] = authority.getDistrictCode();
                    if (areaCodes != null) {
                        for (int i = 0; i < areaCodes.length; i++) {
                            if (districtCodeInput.equals(areaCodes[i])) {
                                showToast(getActivity().getResources().getString(R.string.str_tips_area_code_existing));
                                return;
                            }
                        }
                    }
                    showAddAreaDialog(pendingAreaName);
                }
            }
        });
        generatePowerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A record with no codes is treated as revoking access, and the confirm dialog
                // offers to delete the key file (98).
                if (authority.getDistrictCode() == null || authority.getDistrictCode().length == 0) {
                    pendingAction = 98;
                    showConfirmDialog(getActivity().getResources().getString(R.string.str_tips_delete_user));
                    return;
                }
                authJson = buildAuthorityJson();
                if (authJson != null) {
                    pendingIds.clear();
                    // Chooses which account lists must contain the target: "admin" for an admin
                    // operator, otherwise each own code that is a prefix of a code added in this
                    // session. With own codes ["0086", "0063"] and added ["008611"], only "0086"
                    // is queued.
                    if (serverAuthority.admin()) {
                        pendingIds.add("admin");
                    } else {
                        String locals[] = serverAuthority.getDistrictCode();
                        for (int i = 0; i < locals.length; i++) {
                            for (int j = 0; j < addedDistrictCodes.size(); j++) {
                                if (addedDistrictCodes.get(j).startsWith(locals[i])) {
                                    pendingIds.add(locals[i]);
                                }
                            }
                        }
                    }
                    //upload authorities
                    sendMessage(99, "");
                }


            }
        });


        manageAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idView.setText("");
                // An admin operator opens the admin list directly. Others first choose one of
                // their own areas, whose code names the list file.
                if (serverAuthority.admin()) {
                    sendMessage(96, "admin");
                } else {
                    String dcs[] = serverAuthority.getDistrictCode();
                    String dns[] = serverAuthority.getDistrictName();

                    ArrayList<Area> localAreas = new ArrayList<>();
                    for (int i = 0; i < dcs.length; i++) {
                        if (dns.length > i) {
                            localAreas.add(new City(dcs[i], dns[i]));
                        } else {
                            localAreas.add(new City(dcs[i], "Unknown"));
                        }


                    }
                    showAreaChooser(getActivity().getResources().getString(R.string.str_select_area_code), localAreas);


                }
            }
        });
    }


    /**
     * Serialises authority for userId into the JSON text uploaded as <id>.key. It shows a toast
     * and returns null when the ID or the record is missing, or when the codes, the names or the
     * expiry are empty. Every flag is copied from the record, and cancelFlag is written as 0. For
     * a later Gson download to restore them, these keys need to match AuthorityControl's field
     * names.
     */
    public String buildAuthorityJson() {
        JSONArray jaControls = new JSONArray();
        JSONObject oAuthority = new JSONObject();
        if (userId == null || authority == null) {
            showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_id_server));
            return null;
        }
        try {
            oAuthority.put("id", userId);
            String areaCodes[] = authority.getDistrictCode();
            if (areaCodes == null || areaCodes.length == 0) {
                showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_area_code));
                return null;
            } else {
                for (int i = 0; i < areaCodes.length; i++) {
                    jaControls.put(areaCodes[i]);
                }
                oAuthority.put("districtCode", jaControls);
            }
            String areaNames[] = authority.getDistrictName();
            if (areaNames == null || areaNames.length == 0) {
                showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_area_name));
                return null;
            } else {
                JSONArray jaden = new JSONArray();
                for (int i = 0; i < areaNames.length; i++) {
                    jaden.put(areaNames[i]);
                }
                oAuthority.put("districtName", jaden);
            }
            if (authority.getExpiryDate() == null) {
                showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_valid_time));
                return null;
            }
            oAuthority.put("expiryDate", authority.getExpiryDate());

            oAuthority.put("cancelFlag", 0);
            oAuthority.put("accountManagement", authority.getAccountManagement());
            oAuthority.put("genRechargeCode", authority.getGenRechargeCode());
            oAuthority.put("genChangeModeCode", authority.getGenChangeModeCode());
            oAuthority.put("genRechargeCode1", authority.getGenRechargeCode1());
            oAuthority.put("genChangeModeCode1", authority.getGenChangeModeCode1());
            oAuthority.put("genUnlockCode", authority.getGenUnlockCode());
            oAuthority.put("setDistrictCode", authority.getSetDistrictCode());
            oAuthority.put("setChangbao", authority.getSetChangbao());
            oAuthority.put("clearEeprom", authority.getClearEeprom());
            oAuthority.put("action", authority.getAction());
            oAuthority.put("soundCode", authority.getSoundCode());
            oAuthority.put("lookVol", authority.getLookVol());
            oAuthority.put("oneButtonActivation", authority.getOneButtonActivation());
            oAuthority.put("resetPassword", authority.getResetPassword());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(oAuthority.toString());


        return oAuthority.toString();
    }

    /**
     * Lists the given areas. Picking one sends 96 with its code, which loads that account list.
     */
    private void showAreaChooser(String title, final ArrayList<Area> areas) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.list_dialog, null);
        builder.setView(mView);
        builder.setTitle(title);
        final AlertDialog dialog = builder.create();

        final ListView lvDialog = mView.findViewById(R.id.lv_dis_list);

        AreaAdapter areaAdapter = new AreaAdapter(getActivity(), areas);
        lvDialog.setAdapter(areaAdapter);
        lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendMessage(96, areas.get(position).getAreaId());
                dialog.dismiss();
            }
        });
        areaAdapter.notifyDataSetChanged();
        dialog.show();

    }

    /**
     * Removes one area from the target's record. The operator may remove it when any own code is
     * "FF" or is a prefix of the chosen code; otherwise the list size is unchanged and the request
     * is refused without closing the dialog. With own codes ["0086"] and areas [008611 A, 0063 B],
     * picking the first leaves codes ["0063"] and names ["B"].
     */
    private void showAreaDeleteDialog(String title, final ArrayList<Area> areas) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.list_dialog, null);
        builder.setView(mView);
        builder.setTitle(title);
        final AlertDialog dialog = builder.create();

        final ListView lvDialog = mView.findViewById(R.id.lv_dis_list);

        AreaAdapter areaAdapter = new AreaAdapter(getActivity(), areas);
        lvDialog.setAdapter(areaAdapter);
        lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog opens only with at least one area, so size - 1 is never negative.
                // These arrays are sized for the list after removal.
                String nCodes[] = new String[areas.size() - 1];
                String nNames[] = new String[areas.size() - 1];
                int size = areas.size();
                String rCode = areas.get(position).getAreaId();
                AuthorityControl serverAuthority = BaseActivity.loadAuthority();
                if(serverAuthority.getDistrictCode()==null){
                    showToast(getActivity().getResources().getString(R.string.str_permission_denied));
                    dialog.dismiss();
                    return;
                }
                Logger.logDebug("delete dc" + rCode);
                String serviceDCs[] = serverAuthority.getDistrictCode();
                for (int i = 0; i < serviceDCs.length; i++) {
                    if (serviceDCs[i].equals("FF")) {
                        areas.remove(position);
                        break;
                    } else if (rCode.startsWith(serviceDCs[i])) {
                        areas.remove(position);
                        break;
                    }
                }
                if (size == areas.size()) {
                    // The size is unchanged, so nothing was removed and the record stays as it
                    // was.
                    showToast(getActivity().getResources().getString(R.string.str_permission_denied));
                    return;
                } else {
                    for (int i = 0; i < areas.size(); i++) {
                        nCodes[i] = areas.get(i).getAreaId();
                        nNames[i] = areas.get(i).getAreaName();
                    }
                }
                // Both arrays are replaced together so codes and names stay index-aligned, and 79
                // redraws the code list.
                authority.setDistrictCode(nCodes);
                authority.setDistrictName(nNames);
                sendMessage(79, "");
                dialog.dismiss();
            }
        });
        areaAdapter.notifyDataSetChanged();
        dialog.show();
    }


    /**
     * Goes through the handler so worker threads and download listeners can raise toasts.
     */
    private void showToast(String message) {
        sendMessage(12, message);
    }

    // code 91 carries the loading tip text
    public void notifyActivity(int msgCode,String message) {
        // The attached listener takes precedence. The activity cast is a fallback for when the
        // listener has been cleared.
        if (listener != null) {
            listener.onCommand(msgCode,message);
        } else if (getActivity() instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) getActivity()).onCommand(msgCode,message);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onCommand(int msgCode,String message);
    }


    /**
     * Collects a name and a number of at least four characters for userId, appends them to users
     * and sends 81 to upload the current account file. If the dialog is already showing, a second
     * one is not opened.
     */
    private void showAliasDialog() {
        if (aliasDialog != null && aliasDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alias, null);
        builder.setView(mView);
        builder.setTitle(R.string.str_remake);
        aliasDialog = builder.create();
        final EditText editName = (EditText) mView.findViewById(R.id.et_alias_name);
        final EditText editNumber = (EditText) mView.findViewById(R.id.et_alias_num);
        Button btSubmit = (Button) mView.findViewById(R.id.bt_alias_submit);
        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userAlias = editName.getText().toString();
                strNum = editNumber.getText().toString();

                if (userAlias == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_null_name));
                    return;
                }
                if (strNum == null) {
                    showToast(getActivity().getResources().getString(R.string.str_tips_phone_no_length));
                    return;
                } else {
                    if (strNum.length() < 4) {
                        showToast(getActivity().getResources().getString(R.string.str_tips_phone_no_length));
                        return;
                    }
                }

                userInfo = new UserInfo();
                userInfo.setStrNum(strNum);
                userInfo.setStrUserName(userAlias);
                userInfo.setStrID(userId);
                // users holds the current account file's entries, so the upload writes that file
                // back with this user added.
                users.add(userInfo);
                sendMessage(81, "");
                aliasDialog.dismiss();
            }
        });
        Button btCancel = (Button) mView.findViewById(R.id.bt_alias_cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aliasDialog.dismiss();
            }
        });
        aliasDialog.show();
    }
    /**
     * Retry prompt shared by the failure paths. Submit resends pendingAction, and cancel only
     * resets step.
     */
    private void showConfirmDialog(String message){
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setIcon(R.mipmap.ic_launcher).setTitle(R.string.str_tip).setMessage(message)
                .setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //run the pending action again.
                        sendMessage(pendingAction, "");
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        step = STEP_IDLE;
                    }
                }).create();
        alertDialog.show();
    }
    private AlertDialog.Builder areaNameDialogBuilder;

    /**
     * Appends districtCodeInput and the typed name to the target record, and remembers the code
     * for choosing pendingIds. Names are first padded with "Unknown" up to the code count, so
     * codes [a, b] with names [x] become names [x, Unknown, typed].
     */
    private void showAddAreaDialog(String districtName) {
        EditText text = new EditText(getActivity());
        text.setText(districtName);
        text.setSelection(text.getText().toString().length());
        areaNameDialogBuilder = new AlertDialog.Builder(getActivity()).setTitle(R.string.str_dialog_area_name)
                .setView(text)
                .setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addedDistrictCodes.add(districtCodeInput);
                        String authCodes[] = authority.getDistrictCode();
                        String authNames[] = authority.getDistrictName();
                        if (authCodes != null) {
                            String newCode[] = new String[authCodes.length + 1];
                            String newName[] = new String[authCodes.length + 1];
                            System.arraycopy(authCodes, 0, newCode, 0, authCodes.length);
                            newCode[authCodes.length] = districtCodeInput;
                            int copyLen = 0;
                            if (authNames == null) {
                                copyLen = 0;
                            } else if (authCodes.length > authNames.length) {
                                copyLen = authNames.length;
                            } else {
                                copyLen = authCodes.length;
                            }
                            if (authNames != null) {
                                System.arraycopy(authNames, 0, newName, 0, copyLen);
                            }
                            for (int i = copyLen; i < authCodes.length; i++) {
                                newName[i] = "Unknown";
                            }
                            newName[authCodes.length] = text.getText().toString();
                            authority.setDistrictName(newName);
                            authority.setDistrictCode(newCode);
                        } else {
                            String newCode[] = new String[1];
                            String newName[] = new String[1];
                            newCode[0] = districtCodeInput;
                            newName[0] = text.getText().toString();
                            authority.setDistrictName(newName);
                            authority.setDistrictCode(newCode);
                        }

                        showToast(getActivity().getResources().getString(R.string.str_add_area_code_success));
                        sendMessage(79, "");

                    }
                });
        AlertDialog areaNameDialog = areaNameDialogBuilder.create();
        areaNameDialog.show();
    }


    /**
     * Shows users from the last loaded account list. Picking one makes it the target and reloads
     * its record through 82.
     */
    private void showUserListDialog(final String title) {
        if (userListDialog != null && userListDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_user_list, null);
        builder.setView(mView);
        builder.setTitle(title);

        userListDialog = builder.create();
        ListView lvUserList = (ListView) mView.findViewById(R.id.lv_user_list);

        final UserAdapter userAdapter = new UserAdapter(getActivity(), users);
        lvUserList.setAdapter(userAdapter);
        lvUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strId = users.get(position).getStrID();
                step = STEP_IDLE;
                noUserFile = 0;
                userId = strId;
                sendMessage(82, strId);
                userListDialog.dismiss();
            }
        });
        userAdapter.notifyDataSetChanged();
        userListDialog.show();
    }
    /**
     * Picking a result builds the full code as countryCode plus the result's code; for example,
     * "0086" and "11" give "008611". The display name is prefixed with the country's name, from
     * its zh field for "0086" and its en field otherwise. Message 79 then copies the code into the
     * code field.
     */
    private void showSearchResults(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.list_dialog, null);
        builder.setView(mView);
        builder.setTitle(title);
        final AlertDialog dialog = builder.create();

        final ListView lvDialog = mView.findViewById(R.id.lv_dis_list);

        AreaAdapter areaAdapter = new AreaAdapter(getActivity(), searchResults);
        lvDialog.setAdapter(areaAdapter);
        lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String districtCode = searchResults.get(position).getAreaId();
                districtCodeInput = null;

                String name = null;
                if (countryCode != null) {
                    districtCodeInput = countryCode + districtCode;
                    if (countries != null) {
                        for (int i = 0; i < countries.size(); i++) {
                            Country country = countries.get(i);
                            if (country.getCode().equals(countryCode)) {
                                if (countryCode.equals("0086")) {
                                    name = countries.get(i).getZh();
                                } else {
                                    name = countries.get(i).getEn();
                                }
                                break;
                            }
                        }
                    }
                    if (name != null) {
                        pendingAreaName = name + searchResults.get(position).getAreaName();
                    } else {
                        pendingAreaName = searchResults.get(position).getAreaName();
                    }
                    sendMessage(79, "");
                } else {
                    showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_country_code));
                }

                dialog.dismiss();
            }
        });
        areaAdapter.notifyDataSetChanged();
        dialog.show();
    }
    /**
     * Reads three bundled JSON files with fastjson. city.json and ph_city.json become the province
     * trees that SearchAreaThread searches, and country.json becomes the list used by the country
     * picker and for naming results. A read error is printed and leaves the lists as far as they
     * were loaded.
     */
    class LoadAssetsThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                AssetManager assetManager = getActivity().getAssets();
                if (assetManager != null) {
                    InputStream cityIn = assetManager.open("city.json");
                    String cityStr = cn.qqtheme.framework.util.ConvertUtils.toString(cityIn);
                    cityAreas.addAll(JSON.parseArray(cityStr, Province.class));

                    InputStream phCityIn = assetManager.open("ph_city.json");
                    String phCityStr = cn.qqtheme.framework.util.ConvertUtils.toString(phCityIn);
                    phCityAreas.addAll(JSON.parseArray(phCityStr, Province.class));

                    InputStream countryIn = assetManager.open("country.json");
                    String countryStr = cn.qqtheme.framework.util.ConvertUtils.toString(countryIn);
                    countries.addAll(JSON.parseArray(countryStr, Country.class));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Substring search over one province tree, chosen by whether the country code ends in "0086"
     * or "0063"; other codes give no results. Matches at each level get a code of increasing
     * length: the first two characters of a province ID, the first four of a city ID, or a
     * county's full ID. Names are joined along the path.
     */
    class SearchAreaThread extends Thread {
        @Override
        public void run() {
            super.run();
            searchResults = new ArrayList<Area>();
            // Pattern.quote makes the keyword literal, so characters such as "." or "(" typed by
            // the user are not treated as regex syntax.
            String regex = ".*" + Pattern.quote(searchKeyword) + ".*";
            if (countryCode != null && countryCode.endsWith("0086")) {
                for (int i = 0; i < cityAreas.size(); i++) {
                    if (Pattern.matches(regex, cityAreas.get(i).getAreaName())) {
                        // Province matches keep only the first two characters of the province ID.
                        searchResults.add(new City(cityAreas.get(i).getAreaId().substring(0, 2), cityAreas.get(i).getAreaName()));
                    }
                    List<City> cities = cityAreas.get(i).getCities();
                    for (int j = 0; j < cities.size(); j++) {

                        List<County> areas = cities.get(j).getCounties();

                        if (Pattern.matches(regex, cities.get(j).getAreaName())) {
                            searchResults.add(new City(cities.get(j).getAreaId().substring(0, 4), cityAreas.get(i).getAreaName() + cities.get(j).getAreaName()));
                        }

                        for (int k = 0; k < areas.size(); k++) {
                            if (Pattern.matches(regex, areas.get(k).getAreaName())) {
                                searchResults.add(new City(areas.get(k).getAreaId(), cityAreas.get(i).getAreaName() + cities.get(j).getAreaName() + areas.get(k).getAreaName()));
                            }
                        }

                    }
                }
            }
            if (countryCode != null && countryCode.endsWith("0063")) {
                for (int i = 0; i < phCityAreas.size(); i++) {
                    if (Pattern.matches(regex, phCityAreas.get(i).getAreaName())) {
                        searchResults.add(new City(phCityAreas.get(i).getAreaId().substring(0, 2), phCityAreas.get(i).getAreaName()));
                    }
                    List<City> cities = phCityAreas.get(i).getCities();
                    for (int j = 0; j < cities.size(); j++) {

                        List<County> areas = cities.get(j).getCounties();

                        if (Pattern.matches(regex, cities.get(j).getAreaName())) {
                            searchResults.add(new City(cities.get(j).getAreaId().substring(0, 4), phCityAreas.get(i).getAreaName() + " " + cities.get(j).getAreaName()));
                        }

                        for (int k = 0; k < areas.size(); k++) {
                            if (Pattern.matches(regex, areas.get(k).getAreaName())) {
                                searchResults.add(new City(areas.get(k).getAreaId(), phCityAreas.get(i).getAreaName() + " " + cities.get(j).getAreaName() + " " + areas.get(k).getAreaName()));
                            }
                        }
                    }
                }
            }
            // Cleared before reporting, so a new search can start as soon as the results are
            // posted or the not-found toast is queued.
            searching = 0;
            if (searchResults.size() == 0) {
                showToast(getActivity().getResources().getString(R.string.str_tips_area_name_not_found));
            } else {
                sendMessage(84, "");
            }


        }
    }

    /**
     * Posts to the handler. obj travels as msg.obj and is read with toString by codes 12, 90, 94
     * and 96.
     */
    private void sendMessage(int msg, Object obj) {
        handler.obtainMessage(msg, obj).sendToTarget();
    }

    /**
     * Uploads authJson as <userId>.key. On failure, pendingAction becomes 99. pendingIds is empty
     * by then, so a retry goes straight back to 95 and this upload.
     */
    private class UploadAuthorityThread extends Thread {
        @Override
        public synchronized void run() {
            if (authJson == null) {
                showToast(getActivity().getResources().getString(R.string.str_tips_abnormal_data));
                return;
            }
            ByteArrayInputStream inputStream = new ByteArrayInputStream(authJson.getBytes());
            Logger.logDebug("上传，权限:");
            if (ServerClient.getInstance().uploadFile("htdocs/download/control", userId + ".key", inputStream)) {
                step = STEP_IDLE;
                notifyActivity(91, "");
                showToast(getActivity().getResources().getString(R.string.str_tips_authorized_success));
                Logger.logDebug("权限设置成功");

            } else {
                pendingAction = 99;
                notifyActivity(91, "");
                sendMessage(94, getActivity().getResources().getString(R.string.str_try_again));
            }
        }
    }
    private class DeleteAuthorityThread extends Thread {
        @Override
        public synchronized void run() {
            Logger.logDebug("删除，权限:");
            // Deleting the key file revokes the target. A failed delete sets 98 so that a retry
            // repeats it.
            if (ServerClient.getInstance().deleteFile("htdocs/download/control", userId + ".key")) {
                notifyActivity(91, "");
                showToast(getActivity().getResources().getString(R.string.str_tips_revoked));
                Logger.logDebug("权限删除成功");

            } else {
                pendingAction = 98;
                Logger.logDebug("删除失败");
                notifyActivity(91, "");
                sendMessage(94, getActivity().getResources().getString(R.string.str_try_again));
            }
        }
    }
    /**
     * Writes users as JSON to the account file named by the last pending ID. On success the alias
     * is cleared, that ID is popped and 99 continues the loop. On failure, 81 is retried with the
     * same users list.
     */
    private class UploadUsersThread extends Thread {
        @Override
        public synchronized void run() {
            Gson gson = new Gson();
            String userListJson = gson.toJson(users);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(userListJson.getBytes());
            Logger.logDebug("上传，用户数量:" + users.size());
            // Needs at least one pending ID, because the file name is taken from the last entry.
            if (ServerClient.getInstance().uploadFile("htdocs/download/ac", pendingIds.get(pendingIds.size()-1) + ".txt", inputStream)) {
                Logger.logDebug("账号上传成功！");
                userAlias = null;
                strNum = null;
                pendingIds.remove(pendingIds.size() - 1);
                sendMessage(99, "");
            } else {
                pendingAction = 81;
                notifyActivity(91, "");
                sendMessage(94, getActivity().getResources().getString(R.string.str_try_again));
            }
        }
    }
    private void showCountryPicker(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.list_dialog, null);
        builder.setView(mView);
        builder.setTitle(title);
        final AlertDialog dialog = builder.create();

        final ListView lvDialog = mView.findViewById(R.id.lv_dis_list);

        RegionAdapter areaAdapter = new RegionAdapter(getActivity(), countries);
        lvDialog.setAdapter(areaAdapter);
        // Picking a country stores its code and starts the search immediately.
        lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //更新国家代码
                countryCode = countries.get(position).getCode();
                //开始搜索
                sendMessage(92, "");
                dialog.dismiss();
            }
        });
        areaAdapter.notifyDataSetChanged();
        dialog.show();
    }

    /**
     * Shows a date-only picker bounded from now up to the operator's own expiry. The dialog cannot
     * be cancelled by back or outside taps; only its two buttons close it.
     */
    public void showDatePicker(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.date_dialog, null);

        DatePicker mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
        Calendar mCalendar = Calendar.getInstance();

        year = mCalendar.get(Calendar.YEAR);
        month = mCalendar.get(Calendar.MONTH);
        day = mCalendar.get(Calendar.DAY_OF_MONTH);

        mDatePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            // monthOfYear 月份是从0开始，0-11分别代表1月-12月
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                AuthorityFragment.this.year = year;
                AuthorityFragment.this.month = monthOfYear;
                AuthorityFragment.this.day = dayOfMonth;
            }
        });
        // The minimum is the current instant. When expiryDate is known, the maximum is the
        // operator's own expiry, so the picker cannot grant a target a later date.
        mDatePicker.setMinDate(System.currentTimeMillis());
        if (expiryDate != null) {
            mDatePicker.setMaxDate(expiryDate.getTime());
        }
        TimePicker mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
        mTimePicker.setVisibility(View.GONE);
        Button btDateSubmit = (Button) view.findViewById(R.id.bt_date_submit);
        btDateSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte hv[] = new byte[3];
                // Each part goes through ByteUtils.bcdEncode, and the three bytes are printed as
                // hex after "20". Message 90 stores the result as the expiry text, which
                // updateViews later parses as yyyyMMdd.
                hv[0] = (byte) ByteUtils.bcdEncode((byte) (year % 100));
                hv[1] = (byte) ByteUtils.bcdEncode((byte) (month + 1));
                hv[2] = (byte) ByteUtils.bcdEncode((byte) day);
                sendMessage(90, "20" + ByteUtils.toHexString(hv, ""));
                datePickerDialog.dismiss();
            }
        });
        Button btDateCancel = (Button) view.findViewById(R.id.bt_date_cancel);
        btDateCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.dismiss();
            }
        });
        builder.setView(view);
        datePickerDialog = builder.create();
        datePickerDialog.setCancelable(false);
        datePickerDialog.show();
    }

}
