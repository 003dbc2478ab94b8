/*
 * Shows the launch screen with a locale-specific background and the app version, and holds first
 * use behind an agreement dialog. It then downloads a version descriptor, an optional per-device
 * key file and two ratio files in the background. Download callbacks post numbered messages to
 * messageHandler, which runs the UI steps: the update prompt, APK download and install, toasts and
 * reloading authority. navigateTask is posted with delays from several paths and moves on to the
 * guide or device screen at most once, guarded by navigationPending and initialized. After that,
 * coming back to this activity finishes it and exits the process.
 */
package com.pelmenia.lt.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.net.ServerClient;
import com.pelmenia.lt.service.BleService;
import com.pelmenia.lt.ui.file.FileDownloadUtil;
import com.pelmenia.lt.ui.file.StorageUtil;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.DownloadThread;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.util.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;

public class StartActivity extends BaseActivity {

    private static String[] permissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK
    };

    /**
     * Installed version code from getVersionCode, or 0 when the lookup fails; 0 turns off the
     * update prompt in parseVersionJson.
     */
    private int appVersionCode = 0;
    /**
     * Stays null until startUpdateFlow calls initProgressDialog, so message 46 must not arrive
     * before that.
     */
    private ProgressDialog upgradeProgressDialog = null;
    private String versionFileName = "version.json";
    /**
     * Every download URL is this prefix plus a file name, so it must end with a slash.
     */
    private String baseUrl = "http://www.download-host.example/download/";
    private String apkFileName = "RDG_TOOLS.apk";
    /**
     * Internal files directory, set in startUpdateFlow; the version, key and ratio files are saved
     * here.
     */
    private String filesPath = "";
    /**
     * A stored value of 2 means the agreement was accepted; any lower value shows the dialog again
     * on the next start.
     */
    private String firstFlagKey = "firstFlag";
    /**
     * versionCode, versionName and the two update texts are filled from the appVersion object of
     * the version file.
     */
    private int versionCode = 0;
    private String versionName = "";
    private String updateContent = "";
    /**
     * True until the first navigation. navigateTask and the update dialog's cancel button act only
     * while it is true, and once it is false onResume closes the app.
     */
    private boolean navigationPending = true;
    private String updateContentEn = "";
    /**
     * External storage root; the APK is downloaded here and installed from the same path.
     */
    private String externalDir;
    private Context mContext;
    private AlertDialog alertDialog;
    private TextView versionText;
    private String timeMainUrl;
    private String timeSubUrl;
    private AuthorityControl authorityControl;
    /**
     * Main-looper handler that carries the delayed navigateTask, so removeCallbacks on it cancels
     * a navigation still waiting to run.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 0 until startUpdateFlow runs, then 1; this keeps startUpdateFlow to a single run and blocks
     * navigation before it.
     */
    private int initialized = 0;
    protected final Runnable navigateTask = new NavigateRunnable();
    /**
     * Built while the activity is constructed on the main thread, so it runs each message on the
     * UI thread whichever thread posted it.
     */
    private Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 46 comes from the update dialog's confirm button: it shows the progress dialog and
            // downloads the APK to externalDir.
            if (msg.what == 46) {
                upgradeProgressDialog.show();
                DownloadThread downloadThread = new DownloadThread(baseUrl + apkFileName,
                        externalDir, apkFileName,
                        apkDownloadListener);
                downloadThread.start();

            } else if (msg.what == 11) {
                // 11 carries the Integer percentage from apkDownloadListener.onProgress; the
                // dialog's maximum is 100.
                upgradeProgressDialog.setProgress((Integer) msg.obj);
            } else if (msg.what == 37) {
                // 37 carries the prepared update text from parseVersionJson.
                showUpdateDialog(msg.obj.toString());
            } else if (msg.what == 47) {
                // 47 follows a finished APK download, or a RESULT_OK return from the
                // unknown-sources settings screen, and installs from the path the download wrote
                // to.
                installApk(StartActivity.this, externalDir + File.separator + apkFileName);
            } else if (msg.what == 48) {
                // 48 carries the text of a short toast.
                Toast.makeText(StartActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 83) {
                // 83 follows handling of the key file, good or bad, so authority is reloaded from
                // whatever files are now in place.
                authorityControl = BaseActivity.loadAuthority();
            } else if (msg.what == 108) {
                // 108 is posted on agreement acceptance or at once from onCreate; startUpdateFlow
                // ignores repeats.
                startUpdateFlow();
            }
        }

    };

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    protected void dismissProgressDialog() {
        if (upgradeProgressDialog != null && upgradeProgressDialog.isShowing()) {
            upgradeProgressDialog.dismiss();
        }
    }

    /**
     * Not cancelable by touch or back key, so the user cannot close it during the download.
     */
    private void initProgressDialog() {
        upgradeProgressDialog = new ProgressDialog(StartActivity.this);
        upgradeProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        upgradeProgressDialog.setCanceledOnTouchOutside(false);
        upgradeProgressDialog.setTitle(R.string.str_tip_upgrade);
        upgradeProgressDialog.setMax(100);
        upgradeProgressDialog.setMessage(getResources().getString(R.string.str_tip_app_updating));
        upgradeProgressDialog.setCancelable(false);
    }

    /**
     * Accepting stores flag 2 so later starts skip this dialog, then starts the update flow
     * through message 108. Declining finishes and exits the process.
     */
    private void showPrivacyDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pp, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        TextView tipsTextView = view.findViewById(R.id.tv_content);
        Button submitButton = view.findViewById(R.id.bt_submit);
        Button cancelButton = view.findViewById(R.id.bt_cancel);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore.setFirstFlag(StartActivity.this, firstFlagKey, 2);
                messageHandler.obtainMessage(108, "").sendToTarget();
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                System.exit(0);
            }
        });

        String content = getResources().getString(R.string.str_pp_content);
        String pp = getResources().getString(R.string.str_pp_content_PP);
        String ua = getResources().getString(R.string.str_pp_content_UA);
        // Both phrases must occur inside content. Otherwise indexOf returns -1 and the setSpan
        // calls below get an invalid range.
        int ppIndex = content.indexOf(pp);
        int uaIndex = content.indexOf(ua);

        SpannableString spannableString = new SpannableString(content);
        ForegroundColorSpan ppForegroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.blue));
        ForegroundColorSpan UAForegroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.blue));
        AbsoluteSizeSpan ppAbsoluteSizeSpan = new AbsoluteSizeSpan(18, true);
        AbsoluteSizeSpan UAAbsoluteSizeSpan = new AbsoluteSizeSpan(18, true);
        spannableString.setSpan(ppForegroundColorSpan, ppIndex, (ppIndex + pp.length()), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(UAForegroundColorSpan, uaIndex, uaIndex + ua.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(ppAbsoluteSizeSpan, ppIndex, (ppIndex + pp.length()), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(UAAbsoluteSizeSpan, uaIndex, uaIndex + ua.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The span over the pp phrase opens TermsActivity. The span over the ua phrase opens
        // PrivacyPolicyActivity.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(StartActivity.this, TermsActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);  //设置超链接下划线为false
            }
        }, ppIndex, (ppIndex + pp.length()), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(StartActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);  //设置超链接下划线为false
            }
        }, uaIndex, (uaIndex + ua.length()), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // LinkMovementMethod is what makes the ClickableSpans react to taps. The transparent
        // highlight hides the colour flash when a link is pressed.
        tipsTextView.setHighlightColor(Color.TRANSPARENT);
        tipsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        tipsTextView.setText(spannableString);

        // Neither an outside touch nor the back key closes it, so the user must pick a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Confirm starts the APK download through message 46. Cancel goes straight to DeviceActivity
     * without the guide check, and only if navigation is still pending and startUpdateFlow has
     * run.
     */
    public void showUpdateDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_tip_update);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                messageHandler.obtainMessage(46, "").sendToTarget();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                synchronized (Boolean.valueOf(navigationPending)) {
                    if (navigationPending && initialized == 1) {
                        navigationPending = false;
                        if (initialized == 1) {
                            startActivity(new Intent(StartActivity.this, DeviceActivity.class));
                        }
                    }
                }

            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * True only if the archive can be read, has signatures, has this app's package name, and its
     * signature array equals the installed one element by element and in order. Any missing piece
     * gives false.
     */
    private boolean hasSameSigner(Context context, String apkFilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * On a signer mismatch the file is deleted and retryOnResume is set to 0 so later resumes
     * retry navigation. Navigation is scheduled in 500 ms, a toast is shown and the progress
     * dialog is closed.
     */
    public void installApk(Context context, String apkFilePath) {
        Intent intent;
        File apkFile = new File(apkFilePath);
        if (!hasSameSigner(context, apkFilePath)) {
            apkFile.delete();
            retryOnResume = 0;
            handler.postDelayed(navigateTask, 500);
            messageHandler.obtainMessage(48, "更新失败！").sendToTarget();
            dismissProgressDialog();
            return;
        }
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 7 a file Uri cannot be handed to another app, so a content Uri from
        // FileProvider is granted read permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //版本在7.0以上是不能直接通过uri访问的
            Uri apkUri = FileProvider.getUriForFile(context, "com.pelmenia.ble_lt_sdk_app.fileProvider", apkFile);  //通过FileProvider创建一个content类型的Uri
            // From Android 8 the user must allow installs from this app. The settings screen opens
            // with request code 11, and onActivityResult posts 47 again on RESULT_OK to retry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!context.getPackageManager().canRequestPackageInstalls()) {
                    Uri packageURI = Uri.parse("package:" + context.getPackageName()); //注意这个是8.0新API
                    Intent intentRequest = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    startActivityForResult(intentRequest, 11);
                    return;
                }
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);
        RelativeLayout rlBg = findViewById(R.id.rl_bg);

        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        Logger.logDebug("locale:" + locale.toString());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A sample size of 2 halves the width and height, so the bitmap holds a quarter of the
        // pixels.
        options.inSampleSize = 2;

        // Only an exact zh_CN prefix gets the Chinese background; for example zh_TW and en_US both
        // get the English one.
        if (locale.toString().startsWith("zh_CN")) {
            Bitmap bitmap = BitmapFactory.decodeStream(getResources()
                    .openRawResource(R.drawable.start_bg_green),null,options);

            Logger.logDebug("bm>>:"+bitmap.getByteCount());

            BitmapDrawable drawable = new BitmapDrawable(getResources(),bitmap);
            Logger.logDebug("bm:>>"+drawable.getBitmap().getByteCount());
            rlBg.setBackground(drawable);
        }
        else {
            Bitmap bitmap = BitmapFactory.decodeStream(getResources()
                    .openRawResource(R.drawable.start_bg_en_green),null,options);
            BitmapDrawable drawable = new BitmapDrawable(getResources(),bitmap);
            rlBg.setBackground(drawable);
        }

        initVersionText();
        externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        mContext = this;

        // A flag below 2, including a first run, shows the agreement dialog; otherwise the update
        // flow starts at once.
        if (SettingsStore.getFirstFlag(this, firstFlagKey) < 2) {
            showPrivacyDialog(this);
        } else {
            messageHandler.obtainMessage(108, "").sendToTarget();
        }
        // The BLE service starts whether or not the agreement has been accepted yet.
        startService(new Intent(this, BleService.class));
    }

    /**
     * Starts four downloads that run at once. Only the version file drives what comes next,
     * through versionFileListener and parseVersionJson, which decides between an update prompt and
     * delayed navigation.
     */
    private void startUpdateFlow() {
        if (initialized != 0) {
            return;
        }
        initialized = 1;

        authorityControl = BaseActivity.loadAuthority();

        filesPath = getFilesDir().getAbsolutePath();
        appVersionCode = getVersionCode(StartActivity.this);

        initProgressDialog();
        DownloadThread downloadThread = new DownloadThread(baseUrl + versionFileName,
                filesPath, versionFileName,
                versionFileListener);
        downloadThread.start();

        String deviceId = getAppDeviceId();
        if (deviceId != null) {
            // The key file goes into a dl subfolder and keyFileListener copies it into filesPath
            // only after it parses as JSON. No key download is made when the device id is null.
            downloadThread = new DownloadThread(baseUrl + "control/" + deviceId + ".key",
                    filesPath + File.separator + "dl", deviceId + ".key",
                    keyFileListener);
            downloadThread.start();
        }

        downloadThread = new DownloadThread(baseUrl + "cur_ratio.json",
                filesPath, "cur_ratio.json",
                ratioFileListener);
        downloadThread.start();
        downloadThread = new DownloadThread(baseUrl + "cur_ratio_error1.json",
                filesPath, "cur_ratio_error1.json",
                ratioFileListener);
        downloadThread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 only closes alertDialog if it is showing. Code 11 is the unknown-sources
        // permission screen opened by installApk.
        if (requestCode == 2) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        } else if (requestCode == 11 && resultCode == RESULT_OK) {
            messageHandler.obtainMessage(47, "").sendToTarget();
        }
    }

    /**
     * Reads the version file as GB2312 with Gson's streaming reader. Only the named top-level keys
     * and the appVersion fields are kept, and everything else is skipped.
     */
    private void parseVersionJson(Context context) {
        File file = new File(filesPath, versionFileName);

        Gson gson = new Gson();
        Logger.logDebug("version downloading success");
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fis, "GB2312");

            JsonReader reader = gson.newJsonReader(inputStreamReader);
            String keyName;
            String subName;

            String serverIp = null;
            String username = null;
            String password = null;

            reader.beginObject();
            while (reader.hasNext()) {
                keyName = reader.nextName();
                if (keyName.equals("appVersion")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        subName = reader.nextName();
                        if (subName.equals("versionCode")) {
                            versionCode = reader.nextInt();
                        } else if (subName.equals("versionName")) {
                            versionName = reader.nextString();
                        } else if (subName.equals("update_content")) {
                            updateContent = reader.nextString();
                        } else if (subName.equals("update_content_en")) {
                            updateContentEn = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    Logger.logDebug("update" + versionCode + " " + appVersionCode);
                    reader.endObject();
                    // For example, installed 5 and remote 7 posts the prompt and cancels pending
                    // navigation so the user decides. Remote 5 or lower schedules navigation in
                    // 3000 ms. An installed code of 0 never prompts.
                    if ((appVersionCode != 0) && (versionCode > appVersionCode)) {

                        // The English text is used when the default language starts with en, and
                        // the Chinese text otherwise.
                        if (Locale.getDefault().getLanguage().startsWith("en")){
                            messageHandler.obtainMessage(37, "ver:"+versionCode+"\r\nver name:"+versionName+"\r\nupdate content："+updateContentEn).sendToTarget();
                        }
                        else{
                            messageHandler.obtainMessage(37, "版本号:"+versionCode+"\r\n版本名:"+versionName+"\r\n更新内容："+updateContent).sendToTarget();
                        }
                        handler.removeCallbacks(navigateTask);
                    } else {
                        handler.postDelayed(navigateTask, 3000);
                    }
                } else if (keyName.equals("time_mian_url")) {
                    timeMainUrl = reader.nextString();
                } else if (keyName.equals("time_sub_url")) {
                    timeSubUrl = reader.nextString();
                } else if (keyName.equals("serverIP")) {
                    serverIp = reader.nextString();
                } else if (keyName.equals("username")) {
                    username = reader.nextString();
                } else if (keyName.equals("password")) {
                    password = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // Runs only when all three values are present. Username and password are hex strings
            // DES-decrypted with the app key before connecting on port 21.
            if ((username != null) && (password != null) && (serverIp != null)) {
                String appKey = SdkUtils.getAppKey(this);
                byte[] userBytes = BleOtaManager.decryptDes(ByteUtils.hexToBytes(appKey), ByteUtils.hexToBytes(username));
                byte[] passwordBytes = BleOtaManager.decryptDes(ByteUtils.hexToBytes(appKey), ByteUtils.hexToBytes(password));
                ServerClient.getInstance().connect(serverIp, 21, new String(userBytes), new String(passwordBytes));
            }

            inputStreamReader.close();
            fis.close();
        } catch (FileNotFoundException ex) {
            // With no version file at all, navigation still happens after 1 s, and after 1.5 s on
            // a read error.
            handler.postDelayed(navigateTask, 1000);
            ex.printStackTrace();
        } catch (IOException ex) {
            handler.postDelayed(navigateTask, 1500);
            ex.printStackTrace();
        } catch (JsonSyntaxException ex) {
            // The bad file is deleted so a later failed download does not parse it again.
            Logger.logDebug("本地文件异常！");
            file.delete();
        }
    }

    private FileDownloadUtil.DownloadListener apkDownloadListener = new FileDownloadUtil.DownloadListener() {

        @Override
        public void onSuccess(File update_file) {
            messageHandler.obtainMessage(47, "").sendToTarget();

        }

        @Override
        public void onProgress(int progress) {
            // Each progress report moves navigation to 3000 ms after the latest report, so it only
            // fires once reports stop, such as after the download ends or stalls.
            Logger.logDebug("progress:" + progress);
            messageHandler.obtainMessage(11, progress).sendToTarget();
            handler.removeCallbacks(navigateTask);
            handler.postDelayed(navigateTask, 3000);
        }

        @Override
        public void onError(int errCode) {
            // Same recovery as a signer mismatch in installApk: resumes retry navigation,
            // navigation runs after 500 ms, a toast is shown and the dialog closes.
            retryOnResume = 0;
            handler.postDelayed(navigateTask, 500);
            messageHandler.obtainMessage(48, "更新失败！").sendToTarget();
            dismissProgressDialog();
        }
    };

    private FileDownloadUtil.DownloadListener keyFileListener = new FileDownloadUtil.DownloadListener() {

        @Override
        public void onSuccess(File data_file) {
            Logger.logDebug("下载成功");
            Gson gson = new Gson();

            String fileName = data_file.getName();
            try {
                // Reads 1024-byte chunks and decodes each chunk with the platform default charset.
                FileInputStream fileInputStream = new FileInputStream(data_file);
                byte[] bt = new byte[1024];
                int readLength;
                StringBuilder keyStr = new StringBuilder("");
                while ((readLength = fileInputStream.read(bt)) > 0) {
                    keyStr.append(new String(bt, 0, readLength));
                }
                // Parsing only validates the downloaded file before it is copied
                gson.fromJson(keyStr.toString(), Object.class);
                Logger.logDebug("解析成功");
                // The file is copied under its own name into filesPath, where loadAuthority then
                // finds it.
                StorageUtil.copyFile(data_file.getAbsolutePath(), filesPath + File.separator + fileName);
                messageHandler.obtainMessage(83, "").sendToTarget();

            } catch (JsonSyntaxException ex) {
                Logger.logDebug("本地文件异常！");
                // The invalid download is deleted, but message 83 is still posted so authority
                // reloads from the files already in place.
                data_file.delete();
                messageHandler.obtainMessage(83, "").sendToTarget();
            } catch (IOException e) {
                // A read or copy error is only logged, and authority is not reloaded.
                e.printStackTrace();
            }
        }

        @Override
        public void onProgress(int progress) {
            Logger.logDebug("key file downloading:" + progress);
        }

        @Override
        public void onError(int errCode) {
            Logger.logDebug("KEY file download failed!!!!");
        }
    };

    /**
     * Only logs. Each ratio file is saved into filesPath under its own name, as set in
     * startUpdateFlow.
     */
    private FileDownloadUtil.DownloadListener ratioFileListener = new FileDownloadUtil.DownloadListener() {

        @Override
        public void onSuccess(File update_file) {
            Logger.logDebug("cur ratio file download success!!!!");
        }

        @Override
        public void onProgress(int progress) {
            Logger.logDebug("cur ratio file downloadding:" + progress);
        }

        @Override
        public void onError(int errCode) {
            Logger.logDebug("cur ratio file download failed!!!!");
        }
    };

    private FileDownloadUtil.DownloadListener versionFileListener = new FileDownloadUtil.DownloadListener() {

        @Override
        public void onSuccess(File update_file) {
            Logger.logDebug("version file success!!");
            parseVersionJson(StartActivity.this);
        }

        @Override
        public void onProgress(int progress) {
            Logger.logDebug("onDownloading");
        }

        @Override
        public void onError(int errCode) {
            Logger.logDebug("onDownloadFailed");
            // the version file saved by an earlier start
            parseVersionJson(StartActivity.this);
        }
    };

    /**
     * Returns 0 when the package lookup fails, which turns off the update comparison.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return versionCode;
    }

    /**
     * The version label is the str_version resource followed by the installed versionName.
     */
    public static String getVersionText(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return context.getResources().getString(R.string.str_version) + versionName;
    }

    private void initVersionText() {
        versionText = findViewById(R.id.tv_version);
        versionText.setText(getVersionText(this));
    }

    private boolean pausedFlag = false;

    @Override
    protected void onPause() {
        super.onPause();
        if (navigationPending)
            pausedFlag = true;
    }

    /**
     * Sends the user to GuideActivity when the guide setting is on, otherwise to DeviceActivity.
     * It is posted from several paths, but clearing navigationPending means only the first run
     * after startUpdateFlow navigates.
     */
    private final class NavigateRunnable implements Runnable {

        @Override
        public void run() {
            synchronized (Boolean.valueOf(navigationPending)) {
                if (navigationPending && initialized == 1) {
                    navigationPending = false;

                    if (initialized == 1) {
                        if (SettingsStore.isGuideEnabled(StartActivity.this)) {
                            startActivity(new Intent(StartActivity.this, GuideActivity.class));
                        } else {
                            startActivity(new Intent(StartActivity.this, DeviceActivity.class));
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts at 1 and is set to 0 after a failed or rejected update, so every later onResume posts
     * navigation again after 500 ms.
     */
    private int retryOnResume = 1;

    @Override
    protected void onResume() {
        super.onResume();
        if (retryOnResume == 0)
            handler.postDelayed(navigateTask, 500);
        // After navigation has happened, returning to this screen, for example by pressing back,
        // finishes the activity and exits the process.
        if (!navigationPending) {
            this.finish();
            System.exit(0);
        }
    }
}
