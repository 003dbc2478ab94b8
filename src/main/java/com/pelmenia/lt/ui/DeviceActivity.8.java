package com.pelmenia.lt.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
import com.pelmenia.lt.R;
import com.pelmenia.lt.adapter.DeviceAdapter;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.ui.admin.AdminFragment;
import com.pelmenia.lt.ui.admin.AuthorityFragment;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.ui.admin.DeviceCheckFragment;
import com.pelmenia.lt.ui.admin.HomeFragment;
import com.pelmenia.lt.ui.admin.SettingsFragment;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.util.SettingsStore;
import java.util.ArrayList;
import java.util.List;

public class DeviceActivity extends BaseActivity implements AdminFragment.OnCommandListener, AuthorityFragment.OnFragmentInteractionListener, ControlFragment.ScanCallback, DeviceCheckFragment.CommandListener, HomeFragment.OnHomeInteractionListener, SettingsFragment.OnFragmentInteractionListener {

    BatteryPair bleManager;
    private BleOtaManager bleCommander;
    private BleDevice bleDevice = null;
    private List<AdvDevice> advDevices = new ArrayList<AdvDevice>();
    private List<AdvDevice> newDevices = new ArrayList<AdvDevice>();

    private TextView deviceNameView;
    private AlertDialog dialogConnecting;

    private DeviceAdapter addedDeviceAdapter;
    private BluetoothAdapter bluetoothAdapter;

    private int pairState = 0;

    private DeviceAdapter deviceModel = null;
    private BleDevice lastConnectedDevice = null;

    private int flagC = 0;
    private int errorCount = 0;
    private int deviceCount = 0;
    private int flagF = 0;
    // 1 while a scan is running
    private int currScanState = 0;

    private void showDeviceSelectDialog() {
        synchronized (newDevices) {
            if (dialogConnecting != null) {
                if (dialogConnecting.isShowing()) {
                    return;
                }
            }
            pairState = 0;
            newDevices.clear();
            runOnUiThread(new Runnable() {
                public void run() {
                    startScan();
                    startScan2();
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View view = LayoutInflater.from(this).inflate(R.layout.ble_device_select_dialog, null);
            builder.setView(view);

            dialogConnecting = builder.create();

            final ListView listView = (ListView) view.findViewById(R.id.lv_save_ble_devices);

            addedDeviceAdapter = new DeviceAdapter(DeviceActivity.this, advDevices, new DeviceAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(final View viewObj) {

                    final int index = (int) viewObj.getTag();
                    if (index >= advDevices.size()) {
                        return;
                    }
                    if (viewObj.getId() == R.id.ll_delete) {
                        advDevices.remove(index);
                        int flag = 0;
                        for (AdvDevice device : advDevices) {
                            flag++;
                            if (device.advType == 3) {
                                flag = -1;
                                break;
                            }
                        }
                        // no default device left: the first one becomes the default
                        if (flag != -1) {
                            if (advDevices.size() > 0) {
                                AdvDevice device = advDevices.get(0);
                                device.advType = 3;
                            }
                        }
                        SettingsStore.saveDevices(advDevices, DeviceActivity.this);
                        addedDeviceAdapter.notifyDataSetChanged();

                    } else if (viewObj.getId() == R.id.ll_default) {

                        selectDevice(index);
                        addedDeviceAdapter.notifyDataSetChanged();

                    } else if (viewObj.getId() == R.id.ll_rename) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                showRenameDialog(advDevices.get(index));
                            }

                        });

                    } else if (viewObj.getId() == R.id.ll_share) {
                        if (bleManager.getPrimaryBattery().getSerialNumber() != null) {
                            String pass = SettingsStore.getPassword(DeviceActivity.this, bleManager.getPrimaryBattery().getSerialNumber());
                            Logger.logDebug("RDG:" + bleManager.getPrimaryBattery().getSerialNumber() + advDevices.get(index).mac);
                            byte[] bb = ByteUtils.hexToBytes(bleManager.getPrimaryBattery().getSerialNumber() + pass);

                            String key = SdkUtils.getShareKey(DeviceActivity.this);
                            byte[] bytes = ByteUtils.hexToBytes(key);

                            byte[] des = BleOtaManager.encryptDes(bytes, bb);

                            String share = "RDG:" + ByteUtils.toHexString(des, "") + advDevices.get(index).mac + advDevices.get(index).deviceName + "RDG11";
                            Logger.logDebug(share);

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                            intent.setType("text/plain");
                            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.str_tip_share_id)), 200);
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showToast(getResources().getString(R.string.str_tip_load_data));
                                }
                            });
                        }
                    }
                }
            }, true);
            if (advDevices.size() > 0) {
                final View headView = LayoutInflater.from(this).inflate(R.layout.headview, null);
                listView.addHeaderView(headView);
                headView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);
                        builder.setTitle("提示");
                        builder.setMessage("是否清空保存设备");
                        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // keep only the first saved device
                                if (advDevices.size() > 0) {
                                    AdvDevice device = advDevices.get(0);
                                    advDevices.clear();
                                    advDevices.add(device);
                                    SettingsStore.saveDevices(advDevices, DeviceActivity.this);
                                    addedDeviceAdapter.notifyDataSetChanged();

                                }
                            }
                        });
                        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                });
            }

            listView.setAdapter(addedDeviceAdapter);

            addedDeviceAdapter.notifyDataSetChanged();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    Logger.logDebug("111111");
                    if (position == 0) {
                        Logger.logDebug("head");
                        return;
                    }
                    if (currScanState == 1) {
                        BleManager.getInstance().N();
                    }
                    currScanState = 0;
                    BleManager.getInstance().c(bleDevice);
                    final AdvDevice device = advDevices.get(position - 1);
                    if (device.mac == null) {
                        showToast("保存的设备异常！");
                        return;
                    }
                    bleManager.initPrimary(device.mac);
                    if (bleDevice == null || !bleDevice.am().equals(device.mac)) {
                        deviceCount = 0;
                        flagC = 0;
                        flagF = 0;
                        errorCount = 0;
                    }
                    BluetoothDevice localDevice = bluetoothAdapter.getRemoteDevice(device.mac);
                    bleDevice = new BleDevice(localDevice);
                    bleCommander = BleOtaManager.getInstance(bleDevice);
                    bleCommander.setCallback(bleCallback);
                    Gson gson = new Gson();
                    Battery history = gson.fromJson(device.hardwareId, Battery.class);

                    if (history != null) {
                        history.setCanShare(device.canShare);
                        history.setUpdateInfo(getUpdateRecord(device.mac));
                        history.setSubUpdateInfo(getSubUpdateList(device.mac));
                        if (history.getBatVersion().endsWith("C8") || history.getBatVersion().endsWith("CC") || history.getBatVersion().length() < 22) {
                            setCanShareForMac(1, device.mac);
                        }
                        history.setBleMac(device.mac);
                        bleManager.setSecondaryBattery(history);
                    } else {
                        bleManager.initSecondary(bleDevice.am());
                        Logger.logDebug("battery is null");
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            deviceNameView.setText(device.deviceName);
                            dialogConnecting.dismiss();
                        }
                    });
                    updateConnectionState(0);
                }
            });

            final ListView listView1 = (ListView) view.findViewById(R.id.lv_new_ble_devices);
            deviceModel = new DeviceAdapter(DeviceActivity.this, newDevices, new DeviceAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View viewObj) {

                }
            }, false);
            View head = LayoutInflater.from(this).inflate(R.layout.headview, null);
            TextView textView1 = (TextView) head.findViewById(R.id.tv_head);
            textView1.setText(R.string.str_activated_devices);
            listView1.addHeaderView(head);
            final View foot = LayoutInflater.from(this).inflate(R.layout.headview, null);
            TextView text = (TextView) foot.findViewById(R.id.tv_head);
            text.setText(R.string.str_tips_scan_new_device);
            text.setTextColor(Color.BLUE);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pairState = 1;
                    listView1.removeFooterView(foot);
                }
            });
            listView1.addFooterView(foot);
            listView1.setAdapter(deviceModel);
            deviceModel.notifyDataSetChanged();

            listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    if (position == 0) {
                        Logger.logDebug("head");
                        return;
                    }

                    if (newDevices.size() == 0) {
                        Logger.logDebug("head");
                        return;
                    }
                    final AdvDevice device = newDevices.get(position - 1);
                    bleManager.initPrimary(device.mac);
                    if (bleDevice == null || !bleDevice.am().equals(device.mac)) {
                        deviceCount = 0;
                        flagC = 0;
                        flagF = 0;
                        errorCount = 0;
                    }
                    // device already saved: reuse its stored battery data
                    for (int i = 0; i < advDevices.size(); i++) {
                        if (device.device.getAddress().equals(advDevices.get(i).mac)) {
                            final AdvDevice de = advDevices.get(i);
                            if (device.mac == null) {
                                showToast("保存的设备异常！");
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    deviceNameView.setText(de.deviceName);
                                }
                            });


                            BluetoothDevice localDevice = bluetoothAdapter.getRemoteDevice(device.mac);
                            bleDevice = new BleDevice(localDevice);
                            Gson gson = new Gson();
                            Battery history = gson.fromJson(advDevices.get(i).hardwareId, Battery.class);

                            if (history != null) {
                                history.setCanShare(advDevices.get(i).canShare);
                                history.setUpdateInfo(getUpdateRecord(bleDevice.am()));
                                history.setSubUpdateInfo(getSubUpdateList(bleDevice.am()));
                                if (history.getBatVersion().endsWith("C8") || history.getBatVersion().endsWith("CC") || history.getBatVersion().length() < 22) {
                                    setCanShareForMac(1, bleDevice.am());
                                }

                                bleManager.setSecondaryBattery(history);
                            } else {
                                bleManager.initSecondary(bleDevice.am());
                                Logger.logDebug("battery is null");

                            }

                            bleCommander = BleOtaManager.getInstance(bleDevice);
                            bleCommander.setCallback(bleCallback);
                            updateConnectionState(0);
                            dialogConnecting.dismiss();

                            return;
                        }
                    }
                    BluetoothDevice localDevice = bluetoothAdapter.getRemoteDevice(device.mac);
                    bleDevice = new BleDevice(localDevice);
                    bleManager.initSecondary(bleDevice.am());

                    bleCommander = BleOtaManager.getInstance(bleDevice);
                    bleCommander.setCallback(bleCallback);
                    int advType = 0;
                    if (advDevices.size() == 0) {
                        advType = 3;
                    }
                    final AdvDevice adv = new AdvDevice(localDevice, 0, new byte[16], device.deviceName, device.mac, (byte) advType);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            deviceNameView.setText(device.deviceName);
                            showRenameDialog(adv);
                        }
                    });
                    updateConnectionState(0);
                    dialogConnecting.dismiss();
                }
            });

            dialogConnecting.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (currScanState == 1) {
                            BleManager.getInstance().N();
                        }
                        currScanState = 0;
                        if (advDevices.size() == 0) {
                            deviceNameView.setText(R.string.menu_scan);
                            dialogConnecting.dismiss();
                            return true;
                        } else {
                            for (int i = 0; i < advDevices.size(); i++) {

                                if (lastConnectedDevice != null && lastConnectedDevice.am().equals(lastConnectedDevice.am())) {
                                    bleDevice = lastConnectedDevice;
                                } else {
                                    if (i == advDevices.size() - 1) {
                                        BluetoothDevice localDevice = bluetoothAdapter.getRemoteDevice(advDevices.get(0).mac);
                                        bleDevice = new BleDevice(localDevice);
                                    }
                                }
                            }

                            bleCommander = BleOtaManager.getInstance(bleDevice);
                            bleCommander.setCallback(bleCallback);

                            updateConnectionState(0);
                            dialogConnecting.dismiss();
                            return true;
                        }
                    }
                    return false;
                }
            });

            dialogConnecting.setCanceledOnTouchOutside(false);
            dialogConnecting.setCancelable(false);

            dialogConnecting.show();

        }
    }

    private void showTestResultDialog(String result, boolean flag) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(DeviceActivity.this);
        dialog.setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.str_tip);
        View view = LayoutInflater.from(DeviceActivity.this).inflate(R.layout.dialog_test, null);
        ImageView image = (ImageView) view.findViewById(R.id.iv_test_rec);
        TextView textView = (TextView) view.findViewById(R.id.tv_test_rec);
        textView.setText(result);
        if (flag) {
            image.setImageResource(R.drawable.test_ok);
        } else {
            image.setImageResource(R.drawable.test_fail);
        }

        Battery bat = BatteryPair.getInstance().getPrimaryBattery();
        if (bat.getDistrictCode() != null) {
            textView.append("\r\n区域码：" + bat.getDistrictCode());
        }

        if (bat.getHwVerString() != null) {
            textView.append("\r\n硬件版本：" + bat.getHwVerString());
        }
        if (bat.getBatChangBaoTime() != -1) {
            textView.append("\r\n厂保：" + bat.getBatChangBaoTime());
        }
        if (bat.getPrestoreMonth() != -1 && bat.getMode() != -1) {
            if (bat.getMode() == 1) {
                textView.append("\r\n质保期：" + bat.getPrestoreMonth());
            } else if (bat.getMode() == 2) {
                textView.append("\r\n租赁期：" + bat.getPrestoreMonth());
            } else
                textView.append("\r\n预存：" + bat.getPrestoreMonth());
        }
        if (bat.getTryout() != null) {
            textView.append("\r\n试用次数：" + bat.getTryout());
        }
        textView.append("\r\n另送：" + bat.getRandomMonth());

        // model string built from the battery type and shape bytes
        String batVersion = "";
        int type = bleManager.getPrimaryBattery().getBatType();
        int shape = bleManager.getPrimaryBattery().getBatShape();
        if (type != 0xFF && shape != 0xFF && type != -1 && shape != -1 && bleManager.getPrimaryBattery().getBatVersion() != null) {
            batVersion += "\r\n" + getResources().getString(R.string.str_model);
            int size = shape & 0xf0;
            size = size >> 4;
            if (size == 0) {
                size = 1;
            }
            int t = type & 0xf0;
            if (t == 0) {
                batVersion += "CT0" + size + "-";
            } else if (t == 0x10) {
                batVersion += "TT0" + size + "-";
            } else if (t == 0x20) {
                batVersion += "MT0" + size + "-";
            }
            t = shape & 0xf;
            if (t == 1 || t == 2 || bleManager.getPrimaryBattery().getBatVersion().substring(6).startsWith("QT")) {
                batVersion += "T";
            } else if (t == 3) {
                batVersion += "F";
            } else {
                batVersion += "F";
            }
            t = type & 0xf;
            if (t == 1) {
                batVersion += "B";
            } else if (t == 2) {
                batVersion += "S";
            } else if (t == 3) {
                batVersion += "A";
            }
            batVersion += bleManager.getPrimaryBattery().getBatVol() + "V" + bleManager.getPrimaryBattery().getBatCur();
            textView.append(batVersion);
        }
        dialog.setView(view);
        dialog.setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        dialog.show();
    }

}
