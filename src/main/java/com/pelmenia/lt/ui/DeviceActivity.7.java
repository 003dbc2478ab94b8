package com.pelmenia.lt.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.bluetooth.BleCommander;
import com.pelmenia.lt.bluetooth.BleManager;
import com.pelmenia.lt.ui.dialog.BleDataDialog;
import com.pelmenia.lt.ui.dialog.ConfirmDialog;
import com.pelmenia.lt.ui.dialog.InputDialog;
import com.pelmenia.lt.ui.dialog.ListDialog;
import com.pelmenia.lt.ui.dialog.OptionDialog;
import com.pelmenia.lt.ui.dialog.TipDialog;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.util.SettingsStore;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceActivity extends BaseActivity implements BleDataDialog.BleDataCommand,
        OptionDialog.OnOptionListener,
        InputDialog.OnInputListener,
        ListDialog.OnListListener,
        TipDialog.OnTipListener,
        ConfirmDialog.OnConfirmListener {

    private static final int CMD_UPDATE = 0;    //其他(无效功能)

    private static final int CMD_UPDATE_BLE = 1;    //蓝牙板升级
    private static final int CMD_UPDATE_BAT = 2;    //电池升级

    private int commandMode = 0;    //升级模式
    private int lastCmd = 0;

    private byte[] versionBuffer = new byte[64];
    private int scanRound = 0;
    private int connectRound = 0;

    private static String deviceName;

    private List<AdvDevice> advDevices = new ArrayList<>();

    private int deviceCount = 0;

    private BleCommander bleCommander;
    BleManager bleManager;

    // Reads the chosen firmware file in the background and reports the version found in it
    private void startUpdate() {

        // scanRound works as a busy flag, so a second call while a read is running returns without
        // starting another thread.
        if (scanRound == 1) {
            return;
        }
        scanRound = 1;

        // The file read and header search run off the UI thread, and results are reported only
        // through sendMessage.
        Thread scanThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // An empty or missing path clears the busy flag and ends without any message.
                if (deviceName == null || deviceName.equals("")) {

                    scanRound = 0;
                    return;
                }

                byte[] file = readFirmware(deviceName);

                if (commandMode == CMD_UPDATE_BLE) {
                    if (file == null || !extractBleHeader(file)) {
                        // On failure commandMode drops back to CMD_UPDATE, so no update stays
                        // selected after the error tip.
                        commandMode = CMD_UPDATE;

                        String str = getResources().getString(R.string.str_tip_file_exception);
                        sendMessage(12, str);
                        scanRound = 0;
                        return;
                    }
                } else if (commandMode == CMD_UPDATE_BAT) {

                    // A battery file is first searched for an "RDG" header; only if that fails is
                    // the version built from the connected battery, and the error tip appears only
                    // when both fail.
                    if (file == null || parseBatHeader(file) == false) {
                        if (file == null || updateBatVersion(file) == false) {

                            commandMode = CMD_UPDATE;

                            String str = getResources().getString(R.string.str_tip_file_exception);
                            sendMessage(12, str);
                            scanRound = 0;
                            return;
                        }
                    }
                } else {
                    // Any mode other than a BLE or battery update is reported as a file exception.
                    commandMode = CMD_UPDATE;

                    String str = getResources().getString(R.string.str_tip_file_exception);
                    sendMessage(12, str);
                    scanRound = 0;
                    return;
                }

                if (commandMode == CMD_UPDATE_BLE) {

                    sendMessage(12, getResources().getString(R.string.str_tip_ble_update_version) + new String(versionBuffer));


                    sendMessage(40,
                            getResources().getString(R.string.str_tip_ble_update_version) + new String(versionBuffer)
                                    + getResources().getString(R.string.str_tip_submit_update)
                    );

                } else {


                    sendMessage(12, getResources().getString(R.string.str_tip_bat_update_version) + new String(versionBuffer));
                    if (bleManager.getPrimaryBattery().getBatVersion() == null) {
                        return;
                    }
                   // Results 0, 1 and 2 go straight to the update prompt (message 40), -4 asks
                   // again with the current version shown (message 52), and any other result ends
                   // with the version exception tip.
                   int batUpdate= SdkUtils.compareFirmwareVersion(versionBuffer, bleManager.getPrimaryBattery().getBatVersion().getBytes(), true);
                    if (batUpdate == 0 || batUpdate== 2 || batUpdate== 1 ) {    /* 可以直接升级 */


                        sendMessage(40,
                                getResources().getString(R.string.str_tip_bat_update_version) + new String(versionBuffer) +
                                        getResources().getString(R.string.str_tip_submit_update)
                        );
                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                        if (batUpdate == -4) {


                                sendMessage(52,
                                        getResources().getString(R.string.str_tip_current_version)
                                                + bleManager.getPrimaryBattery().getBatVersion() + "," +
                                                getResources().getString(R.string.str_tip_bat_update_version) + new String(versionBuffer) +
                                                getResources().getString(R.string.str_tip_submit_update)
                                );

                        } else {
                            String str = getResources().getString(R.string.str_tip_version_exception);
                            sendMessage(12, str);
                            scanRound = 0;
                            return;
                        }
                    }
                }
                scanRound = 0;


            }
        });
        scanThread.start();
    }


    private byte[] readFirmware(String filePath) {

        if (filePath == null) {
            return null;
        }
        try {
            // available() is taken as the whole file size and sizes the buffer.
            InputStream inStream = new FileInputStream(filePath);
            int fileSize = inStream.available();

            // size of the area searched for the version header
            if (fileSize < (64 * 1024)) {
                // Files under 64 KiB are searched in their first 30 KiB and files under 256 KiB in
                // their first 100 KiB; larger files keep whatever connectRound already held.
                connectRound = (1024 * 30);
            } else if (fileSize < (256 * 1024)) {
                connectRound = (1024 * 100);
            }

            byte[] buffer = new byte[fileSize];
            inStream.read(buffer);

            inStream.close();

            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] readFileBytes(String filePath) {

        byte[] buffer = null;
        try {
            InputStream inStream = new FileInputStream(filePath);
            int fileSize = inStream.available();
            buffer = new byte[fileSize];
            inStream.read(buffer);

            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buffer;
    }

    // 解析蓝牙文件头
    private boolean extractBleHeader(byte[] file) {

        // Starting six bytes from the end keeps file[i + 5] in range; the scan runs backwards, so
        // the last "RDG_BT" wins, and index 0 is never tested.
        int i = file.length - 6;

        for (; i > 0; i--) {
            if (file[i] == 'R' && file[i + 1] == 'D' && file[i + 2] == 'G' &&
                    file[i + 3] == '_' && file[i + 4] == 'B' && file[i + 5] == 'T') {  //get version name
                System.arraycopy(file, i, versionBuffer, 0, 19);

                return true;
            }

        }

        return false;
    }

    // Builds the version name from the current battery version and the number stored at offset 10
    private boolean updateBatVersion(byte[] file) {

        // The file must hold at least 64 * 640 = 40960 bytes.
        if (file.length < (64 * 640)) {
            return false;
        } else {
            // This path is taken only for a connected battery whose version name ends in "PQ".
            if (bleManager.getPrimaryBattery().getBatVersion() == null ||
                    bleManager.getPrimaryBattery().getBatVersion().endsWith("PQ") != true) {
                return false;
            }

            int dwMainVersion = file[10] & 0xFF;

            int dwSubVersion = file[11] << 8 & 0xFF;
            int dwVersion = dwMainVersion | dwSubVersion;

            // The number must fit in two decimal digits, because it is written into two
            // characters.
            if (dwVersion > 99) {
                return false;
            } else {
                byte[] strBuffer = bleManager.getPrimaryBattery().getBatVersion().getBytes();
                // versionBuffer is 64 bytes, and a longer version name is rejected instead of
                // being cut.
                if (strBuffer.length > versionBuffer.length) {
                    return false;
                }

                System.arraycopy(strBuffer, 0, versionBuffer, 0, strBuffer.length);

                // The digits overwrite characters 11 and 12 of the copied name, e.g. a value of 57
                // writes '5' and '7'.
                versionBuffer[11] = (byte) ((dwVersion / 10) + 0x30);
                versionBuffer[12] = (byte) ((dwVersion % 10) + 0x30);

            }
        }

        return true;
    }

    /*
     *  get version name "RDG..." below the last non-0xFF byte and start the transfer
     * */
    private boolean parseBatHeader(byte[] file) {

        int position = 0;
        int dataLength = 0;

        // The search covers only the first min(connectRound, file length) bytes; with connectRound
        // at 0 the loop does not run and false is returned.
        int offset = (connectRound < file.length) ? connectRound : file.length;

        for (int i = offset - 1; i > 0; i--) {

            // position is the highest index in the searched area whose byte is not 0xFF, i.e. the
            // end of the data before padding.
            if (position == 0) {  //find position of the first non-0xFF byte from bottom
                if ((file[i] & 0xFF) != 0xFF) {
                    position = i;
                }
            }
            // The "RDG" start must lie below that end, and the name runs from it up to position.
            if ((file[i] == 'R') && (file[i + 1] == 'D') && (file[i + 2] == 'G') && position > i) {
                dataLength = position - i;

                // At most 23 characters of the name are copied.
                int length = (dataLength > 23) ? 23 : dataLength;
                System.arraycopy(file, i, versionBuffer, 0, length);

                // lastPack is position + 65 when the search area reaches more than 64 bytes past
                // the data end, else position + 1; lastCmd counts whole 128-byte blocks, e.g.
                // position 30000 with connectRound 30720 gives 30065 / 128 = 234.
                int lastPack = ((connectRound > (position + 64)) ? (position + 64) : (position)) + 1;
                lastCmd = lastPack / 128;

                int offset2 = ByteUtils.getStringLength(versionBuffer);
                // Transfer mode 2 is used for a name of 23 or more characters that does not end in
                // "C8" or "MX"; every other name uses mode 1.
                if (offset2 >= 23 && !(versionBuffer[offset2 - 1] == '8' && versionBuffer[offset2 - 2] == 'C')
                        && !(versionBuffer[offset2 - 1] == 'X' && versionBuffer[offset2 - 2] == 'M')) {
                    bleCommander.startTransfer(lastCmd, 2);


                } else {
                    bleCommander.startTransfer(lastCmd, 1);

                }

                return true;    //get version

            }
        }

        // connectRound is cleared when no name is found, so the search area must be set again by
        // readFirmware before the next search.
        connectRound = 0;
        return false;
    }

    /**
     * Builds the multi-line info text from the secondary battery, adding a CRLF-separated line
     * only for fields that are present.
     */
    private String buildInfoText() {
        String msg = "Battery:";
        if (bleManager.getSecondaryBattery().getBatVersion() != null) {
            msg = "Battery:"
                    + "\r\n" + getResources().getString(R.string.str_bat_version) + " " + bleManager.getSecondaryBattery().getBatVersion();

        }
        if (bleManager.getSecondaryBattery().getBleVersion() != null) {
            msg += "\r\n" + getResources().getString(R.string.str_ble_version) + " " + bleManager.getSecondaryBattery().getBleVersion();

        }

        if (bleManager.getSecondaryBattery().getDistrictCode() != null) {
            msg += "\r\n" + getResources().getString(R.string.str_bat_district_code) + " " + bleManager.getSecondaryBattery().getDistrictCode();

        }
        if (bleManager.getSecondaryBattery().getSerialNumber() != null) {
            msg += "\r\n" + getResources().getString(R.string.str_bat_id) + " " + bleManager.getSecondaryBattery().getSerialNumber();

        }

        if (bleManager.getSecondaryBattery().getAtivationState() !=-1) {
            msg += "\r\n" + getResources().getString(R.string.str_activation_state) + bleManager.getSecondaryBattery().getAtivationState();

        }
        if (bleManager.getSecondaryBattery().getTryout() !=null) {
            msg += "\r\n" + getResources().getString(R.string.str_bat_trial) + bleManager.getSecondaryBattery().getTryout();

        }
        if (bleManager.getSecondaryBattery().getRtc() != null) {
            msg += "\r\n" +"RTC:"+ ByteUtils.toHexString(bleManager.getSecondaryBattery().getRtc(), "");
        }
        if (bleManager.getSecondaryBattery().getStartDate() != null) {
            msg += "\r\n" +getResources().getString(R.string.str_start_using)+ ByteUtils.toHexString(bleManager.getSecondaryBattery().getStartDate(), "");
        }
        if (bleManager.getSecondaryBattery().getEndDate() != null) {
            msg += "\r\n" +getResources().getString(R.string.str_expire)+  ByteUtils.toHexString(bleManager.getSecondaryBattery().getEndDate(), "");
        }
        if (bleManager.getSecondaryBattery().getNowDate() != null) {
            msg += "\r\n" + "NOW: " + bleManager.getSecondaryBattery().getNowDateString();
        }

        if (bleManager.getSecondaryBattery().getHwVersion() != null) {
            msg += "\r\n" + getResources().getString(R.string.str_bat_hardware_version) + " " + ByteUtils.toHexString(bleManager.getSecondaryBattery().getHwVersion(), "");
        }
        if (bleManager.getSecondaryBattery().getHwVersion() != null) {
            msg += "\r\n" + "sub: " + bleManager.getSecondaryBattery().getParaNo();
        }
        if (bleManager.getSecondaryBattery().getCurRatio() != null) {
            msg += "\r\n" + getResources().getString(R.string.str_ratio) + " " + bleManager.getSecondaryBattery().getCurRatio();
        }
        if (bleManager.getSecondaryBattery().getTempRatio() != null) {
            msg += "\r\n" + getResources().getString(R.string.str_temp_ratio) + " " + bleManager.getSecondaryBattery().getTempRatio();
        }
        if (bleManager.getSecondaryBattery().getImei() != null) {
            msg += "\r\n" +"IMEI:  "+ bleManager.getSecondaryBattery().getImei();
        }
        int batType = bleManager.getSecondaryBattery().getBatType();
        int batshape = bleManager.getSecondaryBattery().getBatShape();
        // The model is shown as unknown when type or shape is 0xFF or -1, or when no version name
        // is known.
        if (batType == 0XFF || batshape == 0XFF || batType == -1 || batshape == -1
                || bleManager.getSecondaryBattery().getBatVersion() == null) {
            msg += "\r\n" + getResources().getString(R.string.str_model) + "unknown " + bleManager.getSecondaryBattery().getBatVol() + "V/" + bleManager.getSecondaryBattery().getBatCur() + "A";
        } else {
            msg += "\r\n";
            String model = getResources().getString(R.string.str_model);

            // The high nibble of the shape gives the digit, with 0 shown as 1; the high nibble of
            // the type picks the "CT0", "TT0" or "MT0" prefix, and other values add no prefix.
            int type4 = batshape & 0xF0;
            if (type4 == 0) {
                type4 = 0X10;
            }
            type4 = type4 >> 4;
            int type1 = batType & 0xF0;
            if (type1 == 0) {
                model += "CT0" + type4 + "-";
            } else if (type1 == 0x10) {
                model += "TT0" + type4 + "-";
            } else if (type1 == 0x20) {
                model += "MT0" + type4 + "-";
            }

            int type2 = batshape & 0x0F;
            // The version-name check is reached only when the low shape nibble is neither 1 nor 2;
            // e.g. type 0x12 with shape 0x31 gives "TT03-TS".
            if (type2 == 2 || type2 == 1 || bleManager.getSecondaryBattery().getBatVersion().substring(6).startsWith("QT")) {
                model += "T";
            } else if (type2 == 3) {
                model += "F";
            } else {
                model += "F";
            }

            int type3 = batType & 0x0F;
            if (type3 == 0x01) {
                model += "B";
            } else if (type3 == 0x02) {
                model += "S";
            } else if (type3 == 0x03) {
                model += "A";
            }

            msg += model + bleManager.getSecondaryBattery().getBatVol() + "V" + bleManager.getSecondaryBattery().getBatCur();

        }

        if (bleManager.getSecondaryBattery().getMode() == 1) {
            msg += "\r\n" + getResources().getString(R.string.str_sales_mode) + ": " + getResources().getString(R.string.str_sale);
        } else if (bleManager.getSecondaryBattery().getMode() == 2) {
            msg += "\r\n" + getResources().getString(R.string.str_sales_mode) + ": " + getResources().getString(R.string.str_rent);
        } else {
            msg += "\r\n" + getResources().getString(R.string.str_sales_mode) + ": " + "unknown";
        }

        msg += "\r\n" + getResources().getString(R.string.str_warranty) + "： " + bleManager.getSecondaryBattery().getBatChangBaoTime();

        if (bleManager.getSecondaryBattery().getReserveDate() != null) {
            msg += "\r\n" +"REC:  "+ bleManager.getSecondaryBattery().getReserveDate();
        }

        if (bleManager.getSecondaryBattery().getStopTime() != null) {
            msg += "\r\n" + getResources().getString(R.string.str_tip_lock_time) + ": " + bleManager.getSecondaryBattery().getStopTime();
        }
        if (bleManager.getSecondaryBattery().getStopTime() != null) {
            msg += "\r\n" + getResources().getString(R.string.str_tip_stop_time) + ": " + bleManager.getSecondaryBattery().getStopNowTime();
        }

        if (bleManager.getSecondaryBattery().getChargeVol() != null) {
            msg += "\r\n电池最高电压: " + bleManager.getSecondaryBattery().getBatMaxVol();
        }
        if (bleManager.getSecondaryBattery().getChargeVol() != null) {
            msg += "\r\n"+ getResources().getString(R.string.str_charger_voltage) + ": " + bleManager.getSecondaryBattery().getChargeVol();
        }
        if (bleManager.getSecondaryBattery().getChargeVol() != null) {
            msg += "\r\n上次电池最高电压: " + bleManager.getSecondaryBattery().getLastBatMaxVol();
        }
        if (bleManager.getSecondaryBattery().getChargeVol() != null) {
            msg += "\r\n上次充电器电压: " + bleManager.getSecondaryBattery().getLastChargeVol();
        }

        if (bleManager.getSecondaryBattery().getLockVol() != null) {
            msg += "\r\n锁存最低组电压:  " + bleManager.getSecondaryBattery().getLockVol();
        }
        if (bleManager.getSecondaryBattery().getLockCur() != null) {
            msg += "\r\n锁存电流:  " + bleManager.getSecondaryBattery().getLockCur();
        }
        if (bleManager.getSecondaryBattery().getLockDate() != null) {
            msg += "\r\n锁存日期和时间:  " + bleManager.getSecondaryBattery().getLockDate();
        }
        if (bleManager.getSecondaryBattery().getMosBaseVol() != null) {
            msg += "\r\nMOS基础值:  " + bleManager.getSecondaryBattery().getMosBaseVol();
        }
        if (bleManager.getSecondaryBattery().getMosNum() != null) {
            msg += "\r\nMOS sum:  " + bleManager.getSecondaryBattery().getMosNum();
        }
        if (bleManager.getSecondaryBattery().getBalanceState()!= null) {
            msg += "\r\nbalance state:  " + bleManager.getSecondaryBattery().getBalanceState();
        }
        if (bleManager.getSecondaryBattery().getBalanceError()!= null) {
            msg += "\r\nbalance error:  " + bleManager.getSecondaryBattery().getBalanceError();
        }
        // If the package lookup fails, the app version line is left out.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            msg += "\r\nAPP VER:" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        msg += "\r\nID:" + getAppDeviceId();
        Logger.logDebug("msg:" + msg);
        return msg;
    }


    private String getUpdateRecord(String name) {
        String msg = "";
        // Record keys are the name followed by a fixed suffix, one pair for battery updates and
        // one for BLE updates.
        String temp = SettingsStore.getPassword(DeviceActivity.this, name+"update_list1");
        String temp2 = SettingsStore.getPassword(DeviceActivity.this, name+"update_list2");

        String temp3 = SettingsStore.getPassword(DeviceActivity.this, name+"ble_update_list1");
        String temp4 = SettingsStore.getPassword(DeviceActivity.this, name+"ble_update_list2");

        // A stored value of "1111" counts as empty: a section is added only when its second entry
        // is set, and its first entry only when that is set as well.
        if (!temp2.equals("1111")) {
            msg += getResources().getString(R.string.str_bat_upgrade_record)+"\r\n";
            if (!temp.equals("1111")) {
                msg += temp;
            }
            msg += temp2;
        }
        if (!temp4.equals("1111")) {
            msg += getResources().getString(R.string.str_ble_upgrade_record)+"\r\n";
            if (!temp3.equals("1111")) {
                msg += temp3;
            }
            msg += temp4;
        }
        return msg;

    }



    private String getSubUpdateList(String name) {

        return SettingsStore.getPassword(this, name + "sub_update_list1");

    }


    // 选择设备: moves the chosen device to the front of the list and marks it with type 3
    private void selectDevice(int index) {
        // An index past the end leaves the list unchanged.
        if (index >= advDevices.size()) {
            return;
        }

        // The chosen device moves to the front and the rest keep their order; only it is left with
        // advType 3, since any earlier 3 is set back to 2, and the new order is saved.
        List<AdvDevice> tempDevices = new ArrayList<AdvDevice>();
        for (AdvDevice item : advDevices) {
            if (item.advType == 3) {
                item.advType = 2;
            }
        }
        advDevices.get(index).advType = 3;
        tempDevices.add(advDevices.get(index));

        advDevices.remove(index);
        tempDevices.addAll(advDevices);
        advDevices.clear();
        advDevices.addAll(tempDevices);
        SettingsStore.saveDevices(advDevices, this);
    }

}
