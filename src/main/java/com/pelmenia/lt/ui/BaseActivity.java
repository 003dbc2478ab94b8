/*
 * Serves as the common base for the app's activities. Each one keeps the screen on, records itself
 * as the shared static context, and, while no network time is known, starts a thread that fetches
 * it using URLs from the downloaded version file. It provides a loading dialog that closes only on
 * two Back presses within 2 s. It also derives and stores a device ID and loads the authority file
 * named after that ID, rejecting the file when it is cancelled or expired. The static members
 * (context, ID, server time, authority, retry count) are shared by every activity, so the static
 * helpers need some activity's onCreate to have run first.
 */
package com.pelmenia.lt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.util.TimeUtils;
import com.pelmenia.lt.ui.file.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseActivity extends Activity {
    protected final String TAG = getClass().getSimpleName();
    private WaitingDialog loadingDialog;
    private TimeSyncThread timeSyncThread = null;
    /**
     * Set to whichever activity ran onCreate most recently, and used by every static helper.
     */
    private static Context mContext;

    private static AuthorityControl authority;//权限文件
    /**
     * Failed sync attempts, counted across all activities and never reset.
     */
    private static int retryCount = 0;

    /**
     * True for 2 s after the first Back press on the loading dialog.
     */
    private boolean cancelPending = false;

    private static String strID;

    /**
     * Network time from the first successful sync. It stays null until then, and once it is set no
     * later activity starts another sync.
     */
    private static Date serverTime = null;
    /**
     * Runs after the 2 s delay posted by handleCancelKey and ends the double-press window.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            cancelPending = false;
        }
    };

    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWarn(TAG + " onCreate");
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
        // timeSyncThread is a fresh per-activity field, so the check that matters is serverTime.
        // Every activity created before a sync succeeds starts its own thread.
        if (timeSyncThread == null && serverTime == null) {
            timeSyncThread = new TimeSyncThread();
            timeSyncThread.start();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so it does not outlive its activity.
        dismissLoading();
        Logger.logWarn(TAG + " onDestroy");
    }

    public Resources getResources() {
        Resources resources = super.getResources();
        // Each call pushes a default Configuration, whose font scale is 1.0, into the resources
        // before returning them, so every lookup through this method sees it.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    public void showToast(CharSequence cs) {
        Toast.makeText(this, cs, Toast.LENGTH_SHORT).show();
    }

    private void handleCancelKey() {
        // The first Back press arms the window and shows a hint, and a second press within 2 s
        // dismisses the dialog. Presses at 0 s and 1.5 s close it, while presses at 0 s and 2.5 s
        // only show the hint twice.
        if (!cancelPending) {
            cancelPending = true;
            showToast(getResources().getString(R.string.str_tips_cancel_wait));
            //2s时间是否按下第2次取消指令
            handler.sendEmptyMessageDelayed(0, 2 * 1000);
        } else {//第2次按下 关闭等待框
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    protected void showLoading(final String msg) {
        // One dialog per activity is created lazily and reused. The tip text and key listener are
        // reapplied on every call.
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(this);
        }
        // Touch-outside and plain Back cancelling are both off, so the double press in
        // handleCancelKey is the only way for the user to close it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.setTips(msg);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleCancelKey();
                }
                // Returning false leaves the key unconsumed, which has no further effect because
                // the dialog is not cancelable.
                return false;
            }
        });

        // Calling this again while the dialog is showing only updates the tip text.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    protected void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public static String getAppDeviceId(){
        strID = StorageUtil.getDeviceId(mContext);
        // A stored ID is accepted when it is longer than 13 characters and at least one of its
        // bytes 0 and 2 to 6 is non-zero. Otherwise a new ID is built.
        if(strID != null){
            byte[] strIDBytes = strID.getBytes();
            //已保存的ID有效则直接使用
            if((strID.length() > 13)&&((strIDBytes[0] != 0x00)||(strIDBytes[2] != 0x00)||(strIDBytes[3] != 0x00)||
                    (strIDBytes[4] != 0x00)||(strIDBytes[5] != 0x00)||(strIDBytes[6] != 0x00)))
            {
                return strID;
            }
        }

        // The app key is decoded from hex and used as the DES key at the end.
        String appKey = SdkUtils.getAppKey(mContext);
        String deviceId = null;
        // ANDROID_ID is read through Settings.System with the Settings.Secure key name. A null
        // value or one shorter than 13 characters is replaced by 32 random bytes written as 64 hex
        // characters.
        deviceId = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(deviceId==null||(deviceId.length()<13)){//系統外再增加一层生成的key
            byte[] deviceKey = new byte[16*2];
            new SecureRandom().nextBytes(deviceKey);
            deviceId = ByteUtils.toHexString(deviceKey,"");
        }

        try {//根据安装时间分割
            // The first-install time is appended in decimal milliseconds, and its digits are valid
            // hex. If the lookup fails, the ID is left without it.
            long installTime = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;
            deviceId = deviceId + installTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The ID is cut to 28 characters and padded to an even length for hex decoding. A
        // 16-character ANDROID_ID plus a 13-digit install time is 29 characters, trimmed to 28;
        // adding "66" gives 30 characters, or 15 bytes. An odd length such as 27 gets "666"
        // instead.
        if(deviceId.length() > 28){
            deviceId = deviceId.substring(0,28);
        }
        if(deviceId.length()%2 == 0){
            deviceId = deviceId + "66";
        }else{
            deviceId = deviceId + "666";
        }
        Logger.logDebug("deviceId :" + deviceId);
        byte[] deviceBytes = ByteUtils.hexToBytes(deviceId);
        // Each byte is raised by 1 with byte wrap-around, so 0x7F becomes 0x80 and 0xFF becomes
        // 0x00.
        for(int i=0;i<deviceBytes.length;i++){
            deviceBytes[i] +=1;
        }
        Logger.logDebug("imsi:"+ByteUtils.toHexString(deviceBytes,""));

        // The stored and returned ID is the hex of these bytes DES-encrypted under the app key.
        // ActivationActivity accepts it only at 32 characters.
        strID = ByteUtils.toHexString(BleOtaManager.encryptDes(ByteUtils.hexToBytes(appKey),deviceBytes),"");
        StorageUtil.saveDeviceId(mContext, strID);
        return strID;
    }

    public String readVersionField(String key) {
        String file_name = "version.json";
        String hardware = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        JsonReader jsonReader = null;
        // Reads version.json from the files dir, the file BleService downloads. A missing file
        // gives null.
        File file = new File(getFilesDir().getAbsolutePath() + File.separator + file_name);
        if(!file.exists()){
            return null;
        }
        Gson gson = new Gson();
        try {
            fis = new FileInputStream(file);
            // The file is decoded as GB2312 and must hold one top-level object. Only values
            // readable as strings can be fetched by key, and if the key appears twice the last
            // value wins.
            isr = new InputStreamReader(fis, "GB2312");

            jsonReader = gson.newJsonReader(isr);
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String tagName = jsonReader.nextName();
                if (tagName.equals(key)) {
                    hardware = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            fis.close();
            isr.close();
            return hardware;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e){
            e.printStackTrace();
            file.delete();
        } catch (JsonSyntaxException e){
            Logger.logDebug("本地文件异常！");
            file.delete();
            e.printStackTrace();
        }
        return hardware;
    }

    /**
     * Returns null until TimeSyncThread succeeds.
     */
    public Date getServerTime(){
        return serverTime;
    }

    private class TimeSyncThread extends Thread{
        @Override
        public synchronized void run() {
            // Each attempt reads the primary and secondary time URLs from version.json. A result
            // more than 48 h (172800000 ms) away from the device clock is discarded as a failure.
            while(serverTime == null){
                serverTime = TimeUtils.getNetworkTime(readVersionField("time_mian_url"),readVersionField("time_sub_url"));
                if(serverTime != null && Math.abs(serverTime.getTime() - System.currentTimeMillis()) > 1000 * 3600 * 48){
                    serverTime = null;
                }
                if(serverTime == null){
                    // Starting from 0, the seventh failure makes retryCount 7 and stops the thread
                    // after six 10 s sleeps, about a minute. Because the counter is static, a
                    // thread started later after that gives up at its first failure.
                    retryCount++;
                    if(retryCount > 6){//1分钟
                        return;
                    }
                    try {
                        sleep(1000 * 10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * @function:获取权限文件
     * @return:AuthorityControl:权限信息
     * */
    public static AuthorityControl loadAuthority() {
        if(getAppDeviceId()!=null){
            // The authority file must be named after the device ID with a ".key" extension and sit
            // in the files dir, where ActivationActivity copies picked key files. A missing file
            // clears the shared instance.
            String path = mContext.getFilesDir().getAbsolutePath();
            File file = new File(path,getAppDeviceId()+".key");
            if(!file.exists()){
                authority = null;
                AuthorityControl.setInstance(authority);
                return authority;
            }else {
                try {
                    FileInputStream authorityFile = new FileInputStream(file);
                    byte[] buf = new byte[1024];
                    StringBuilder sb = new StringBuilder("");
                    int len = 0;
                    // The whole file is read in 1024-byte chunks, each decoded with the platform
                    // charset.
                    while ((len = authorityFile.read(buf)) > 0) {
                        sb.append(new String(buf, 0, len));
                    }
                    Gson gson = new Gson();
                    try{
                        // Parsing as a generic Object first makes malformed JSON fail before
                        // mapping to AuthorityControl, and such a syntax error deletes the file.
                        gson.fromJson(sb.toString(),  Object.class);
                        AuthorityControl class1 =  gson.fromJson(sb.toString(), AuthorityControl.class);
                        authority = class1;
                        if(authority != null)
                        {
                            // A cancel flag of 0x01 revokes the authority.
                            if(authority.getCancelFlag() == 0x01){
                                authority = null;
                            }
                        }
                        // An authority without an expiry date is rejected as well.
                        if(authority != null && authority.getExpiryDate() != null)
                        {
                            String expiryDate = authority.getExpiryDate();
                            // The expiry is parsed as yyyyMMdd to the start of that day, so the
                            // authority stops being valid from the first moment of its expiry day.
                            // This is measured against server time when known and against the
                            // device clock otherwise.
                            java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("yyyyMMdd");
                            try {
                                java.util.Date date = simpleDateFormat.parse(expiryDate);
                                if(date==null) {
                                    authority = null;
                                }else{
                                    if(serverTime != null)//网络时间可用时以网络时间为准
                                    {
                                        if(date.getTime() < serverTime.getTime()){
                                            authority = null;
                                        }
                                    }else{//否则使用本地时间
                                        if(System.currentTimeMillis() > date.getTime()){
                                            authority = null;
                                        }
                                    }
                                }
                            } catch (java.text.ParseException e) {
                                Logger.logDebug("权限期限异常！");
                                e.printStackTrace();
                                authority = null;
                            }
                        }else{
                            authority = null;
                            Logger.logDebug("服务器异常1");
                        }
                    } catch (JsonSyntaxException e)
                    {
                        authority = null;
                        Logger.logDebug("本地文件异常！");
                        file.delete();
                    }
                    authorityFile.close();
                } catch (FileNotFoundException e) {
                    authority = null;
                    e.printStackTrace();
                } catch (IOException e) {
                    authority = null;
                    e.printStackTrace();
                }
            }
        }else{
            authority = null;
        }
        // The result, possibly null, is both kept in the static field and published through
        // AuthorityControl.setInstance.
        AuthorityControl.setInstance(authority);
        return authority;
    }
}
