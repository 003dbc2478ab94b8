/*
 * Runs as a background service that downloads a version file into the app's files directory on a
 * main-thread timer and, when the download succeeds, checks the saved devices' batteries against
 * it. If any device has newer firmware or parameters, it posts one notification listing those
 * devices. CheckUpdateTask reposts itself every 20 s and counts ticks, so the download happens
 * about once a day. The download listener's success callback is the only path into checkUpdates,
 * and checkUpdates is the only caller of showUpdateNotification. The service also registers a
 * receiver for a command broadcast, whose handler logs the received command text.
 */
package com.pelmenia.lt.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.util.DownloadThread;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.util.SettingsStore;
import com.pelmenia.lt.ui.StartActivity;
import com.pelmenia.lt.ui.file.FileDownloadUtil;

import java.io.File;
import java.util.List;

public class BleService extends Service {
    //定时下载版本文件，检查设备列表中的电池是否有新版本并通知
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single task instance is reused for every repost, so each service instance has at most one
     * pending copy of it in the handler queue.
     */
    protected final Runnable updateRunnable = new CheckUpdateTask();

    private int runnableFlag = 0x00;//检查更新标志
    /**
     * Starts at 0x10e0, which is 4320, the threshold in CheckUpdateTask. The first run therefore
     * increments it to 4321 and downloads right away. After that it restarts from 0 and needs 4321
     * more ticks.
     */
    private int tickCount = 0x10e0;
    private String baseUrl="http://www.update-server.example/download/";
    /**
     * The download URL is baseUrl plus this name, and the file is saved under the same name in the
     * files dir, which is the file BaseActivity.readVersionField parses.
     */
    private String versionFileName="version.json";

    /**
     * Only a successful download leads anywhere, by starting the device comparison. Progress and
     * errors are just logged, and since tickCount was already reset, a failed download waits for
     * the next daily attempt.
     */
    private FileDownloadUtil.DownloadListener downloadListener = new FileDownloadUtil.DownloadListener() {
        @Override
        public void onSuccess(File file) {
            Logger.logDebug("version file success!!");
            checkUpdates();
        }

        @Override
        public void onProgress(int progress) {
            Logger.logDebug("onDownloading");
        }

        @Override
        public void onError(int status) {
            Logger.logDebug("onDownloadFailed");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so clients can start this service but not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("test","onCreate");
        super.onCreate();
        // Starts the update loop once per created service instance. The task then keeps itself
        // going by reposting, so the loop does not depend on onStartCommand.
        if(runnableFlag == 0x00){
            mainHandler.post(updateRunnable);//服务一直执行,检查版本更新
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("test","onStartCommand");
        // A new receiver for the UI command action is registered on every start command, and the
        // start mode returned is the base class default.
        ServiceMsgReceiver serviceMsgReceiver = new ServiceMsgReceiver();
        IntentFilter intentFilter = new IntentFilter("com.example.mytestserver.BLE_COMMED");
        registerReceiver(serviceMsgReceiver, intentFilter);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class ServiceMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The UI sends its command as the "ui to service" string extra.
            Log.d("ui rec", intent.getStringExtra("ui to service"));
            intent.getStringExtra("ui to service").equals("startScan");
        }
    }

    private class CheckUpdateTask implements Runnable {
        @Override
        public void run() {
            tickCount++;//20s增加一次
            Logger.logDebug("service"+tickCount);
            if(tickCount > 4320){//4320*20s,一天更新一次
                tickCount = 0;
                // The version file goes to the app-private files dir, so it lands at
                // filesDir/version.json.
                String path = getFilesDir().getAbsolutePath();
                //向服务器发送请求，下载文件
                DownloadThread thread = new DownloadThread(baseUrl+versionFileName,path,versionFileName,downloadListener);
                // The download runs on its own thread so the main-thread timer keeps ticking, and
                // its result comes back through downloadListener.
                thread.start();
            }
            // Reposts unconditionally every 20000 ms (10000L * 2). 4321 ticks after a reset
            // therefore take about 86420 s, roughly 24 hours.
            mainHandler.postDelayed(updateRunnable, 10000L * 2);
        }
    }

    /**
     * 功能描述:检查设备列表中的电池是否有新版本
     */
    private void checkUpdates() {
        int popUpCount = 0;
        String updateStr = "";

        List<AdvDevice> deviceList = SettingsStore.loadDevices(this);
        // Only the first two saved devices are checked. With 5 devices popUpCount is 2, with 1 it
        // is 1, and with 0 the loop is skipped and no notification follows.
        if(deviceList.size() > 2){//最多2个设备
            popUpCount = 2;
        }else{
            popUpCount =deviceList.size();
        }
        for(int i=0;i<popUpCount;i++){
            // Each device's hardwareId holds its battery description as JSON. A null result or a
            // missing version skips the device.
            Battery batteryInfo = new Gson().fromJson(deviceList.get(i).hardwareId,Battery.class);

            if(batteryInfo!=null&&batteryInfo.getBatVersion()!=null) {
                String last3Bytes;
                if(batteryInfo.getBatVersion().length() < 22){
                    last3Bytes = "C8";//长度不足22时使用默认值，否则下面会出现越界
                }else{
                    // The lookup suffix is the version's tail from index 21 onward, so a
                    // 24-character version gives its last 3 characters.
                    last3Bytes = batteryInfo.getBatVersion().substring(21);
                }
                String batModel = batteryInfo.getBatVersion().substring(0, 11);//电池型号
                // Lookup keys are the first 11 characters of the version plus the suffix, and the
                // same key with "_PN" for the parameter entry.
                String jsonFileVersion = SdkUtils.readVersionJsonValue(this, (batModel + last3Bytes));
                // If the firmware entry exists and its compare result is 0, the device is listed.
                // Otherwise the parameter entry decides, so each device is listed at most once.
                String jsonFilePara = SdkUtils.readVersionJsonValue(this, (batModel + last3Bytes + "_PN"));
                //比较json配置文件和电池程序的版本号(需要转换成字节比较)
                if (jsonFileVersion != null && SdkUtils.compareFirmwareVersion(jsonFileVersion.getBytes(), batteryInfo.getBatVersion().getBytes(), true) == 0) {
                    //提示有新版本了
                    updateStr = updateStr+deviceList.get(i).deviceName+"  "+getResources().getString(R.string.str_update_new)+"\r\n";
                } else if(jsonFilePara!=null){
                    // A device with no parameter number is listed whenever the file has a
                    // parameter entry for its key.
                    if (batteryInfo.getParaNo() != null) {
                        // Characters at indexes 6 to 8 of both parameter strings are compared as
                        // numbers. For example, file "PNX01A007" against device "PNX01A005" gives
                        // 7 > 5 and lists the device.
                        String curParam = jsonFilePara.substring(6, 9);
                        String devParam = batteryInfo.getParaNo().substring(6, 9);
                        if (Integer.parseInt(curParam) > Integer.parseInt(devParam)) {
                            updateStr = updateStr + deviceList.get(i).deviceName + "  " + getResources().getString(R.string.str_update_new) + "\r\n";
                        }
                    } else {
                        updateStr = updateStr+deviceList.get(i).deviceName+"  "+getResources().getString(R.string.str_update_new)+"\r\n";
                    }
                }
            }
        }
        // An empty result skips the notification. Each listed line carries two spaces and CRLF
        // besides the device name and message, so a device with a non-empty name or message passes
        // this check.
        if(updateStr.length()>4){
            showUpdateNotification(updateStr);
        }
    }

    private void showUpdateNotification(String versionStr){
        Notification notification;
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, StartActivity.class);
        // Tapping the notification opens StartActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // From Android O a channel must exist before posting, so channel "1" is created (creating
        // it again on later calls is allowed) and the builder is bound to it. Older releases use
        // the channel-less builder with the same content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("1", "Acme", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(notificationChannel);
            Notification.Builder channel = new Notification.Builder(this, "1");
            // Auto-cancel removes the notification once it is tapped.
            notification = channel.setAutoCancel(true).setTicker(getResources().getString(R.string.str_tip_update)).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.str_tip_update))
                    .setContentText(versionStr).setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).build();
        } else {
            notification = new Notification.Builder(this).setAutoCancel(true).setTicker(getResources().getString(R.string.str_tip_update)).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.str_tip_update)).setContentIntent(pendingIntent)
                    .setContentText(versionStr).setWhen(System.currentTimeMillis()).build();
        }
        // The fixed id 0x109 makes each new update notification replace the previous one instead
        // of stacking.
        manager.notify(0x109, notification);
    }
}
