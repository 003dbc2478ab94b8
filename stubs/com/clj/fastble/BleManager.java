// Stand-in for FastBle (com.clj.fastble), which no registry serves: the members this app calls.
// Its radio is standin.BatteryStandIn: scans find the stand-in batteries, and connections, writes
// and notifications go to and from them. Callbacks come on the main looper, as FastBle's do.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.BatteryStandIn;

public class BleManager {
    private static final long ADVERTISING_INTERVAL = 1000, SUPERVISION_TIMEOUT = 2000;
    private static BleManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BleGattCallback> connections = new HashMap<>();
    private final Map<String, BatteryStandIn> links = new HashMap<>();
    private final Map<String, BleNotifyCallback> notifications = new HashMap<>();
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanCallback scanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private long connectOverTime = 10000;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Does nothing in this stub, whereas FastBle's init keeps the application and takes the
     * default Bluetooth adapter.
     */
    public void init(Application application) {
    }

    /**
     * The flag is ignored here; FastBle uses it to switch its logging on or off.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    /**
     * Ignored in this stub, so a failed connect is never retried, unlike FastBle, which retries
     * the given number of times at the given interval.
     */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /**
     * Ignored here, while FastBle uses this timeout to bound each operation.
     */
    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(final BleScanCallback callback) {
        cancelScan();
        scanCallback = callback;
        scanResults.clear();
        callback.onScanStarted(true);
        handler.post(advertising);
        if (scanRule.getScanTimeOut() > 0) {
            handler.postDelayed(this::cancelScan, scanRule.getScanTimeOut());
        }
    }

    /** Each stand-in battery in range advertises once a second while a scan runs. */
    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            BleScanCallback callback = scanCallback;
            for (BatteryStandIn battery : BatteryStandIn.inRange()) {
                if (scanCallback != callback || !scanRule.accepts(battery.getName())) {
                    continue;
                }
                BleDevice device = new BleDevice(remoteDevice(battery.getMac()), battery.getRssi(), battery.advertisement());
                scanResults.add(device);
                callback.onLeScan(device);
                callback.onScanning(device);
            }
            if (scanCallback == callback) {
                handler.postDelayed(this, ADVERTISING_INTERVAL);
            }
        }
    };

    public void cancelScan() {
        handler.removeCallbacks(advertising);
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        if (callback != null) {
            callback.onScanFinished(new ArrayList<>(scanResults));
        }
    }

    public void connect(final BleDevice device, final BleGattCallback callback) {
        callback.onStartConnect();
        final BatteryStandIn battery = BatteryStandIn.find(device.getMac());
        // When Bluetooth is off, FastBle calls onConnectFail at once with a Bluetooth-not-enabled
        // error; this stub instead waits connectOverTime and reports a timeout.
        if (battery == null || !isBlueEnable()) {
            handler.postDelayed(() -> callback.onConnectFail(device, new BleException(100, "Timeout Exception Occurred!")), connectOverTime);
            return;
        }
        handler.postDelayed(() -> {
            connections.put(device.getMac(), callback);
            links.put(device.getMac(), battery);
            notifications.keySet().removeIf(key -> key.startsWith(device.getMac()));
            battery.connect();
            callback.onConnectSuccess(device, null, 0);
            supervise(device, battery);
        }, 100);
    }

    /** As a radio's supervision timeout does: a link whose battery has left range reports its loss. */
    private void supervise(final BleDevice device, final BatteryStandIn battery) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (links.get(device.getMac()) != battery || !connections.containsKey(device.getMac())) {
                    return;
                }
                if (BatteryStandIn.find(device.getMac()) == battery) {
                    handler.postDelayed(this, SUPERVISION_TIMEOUT);
                    return;
                }
                links.remove(device.getMac());
                connections.remove(device.getMac()).onDisConnected(false, device, null, 8);
            }
        }, SUPERVISION_TIMEOUT);
    }

    public void disconnect(BleDevice device) {
        if (device == null) {
            return;
        }
        BleGattCallback callback = connections.remove(device.getMac());
        if (callback != null) {
            callback.onDisConnected(true, device, null, 0);
        }
    }

    /** Connected while the battery linked to is still the one in range at that address. */
    public boolean isConnected(BleDevice device) {
        return device != null && connections.containsKey(device.getMac())
                && links.get(device.getMac()) == BatteryStandIn.find(device.getMac());
    }

    public void write(final BleDevice device, String serviceUuid, String characteristicUuid, final byte[] data, final BleWriteCallback callback) {
        if (data == null) {
            callback.onWriteFailure(new BleException(101, "data is Null!"));
            return;
        }
        if (!isConnected(device)) {
            callback.onWriteFailure(new BleException(102, "This device not connect!"));
            return;
        }
        final String mac = device.getMac();
        BatteryStandIn.find(mac).receive(UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid), data.clone(),
                (characteristic, value) -> handler.post(() -> {
                    BleNotifyCallback notify = notifications.get(mac + characteristic);
                    if (notify != null && isConnected(device)) {
                        notify.onCharacteristicChanged(value);
                    }
                }));
        // FastBle by default splits data into 20-byte packets and calls onWriteSuccess once per
        // packet with its current and total counts; this stub sends the whole array and reports a
        // single 1 of 1.
        handler.post(() -> callback.onWriteSuccess(1, 1, data));
    }

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, final BleNotifyCallback callback) {
        if (!isConnected(device)) {
            handler.post(() -> callback.onNotifyFailure(new BleException(102, "This device not connect!")));
            return;
        }
        notifications.put(device.getMac() + UUID.fromString(characteristicUuid), callback);
        handler.post(callback::onNotifySuccess);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    public void disableBluetooth() {
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    private static android.bluetooth.BluetoothDevice remoteDevice(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }
}
