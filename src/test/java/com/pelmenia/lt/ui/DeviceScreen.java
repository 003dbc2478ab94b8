package com.pelmenia.lt.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.BleOtaManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import standin.BatteryStandIn;

/**
 * The device screen as a user starts it: Bluetooth and location on, a scan, the battery named and
 * saved. The battery stand-in's state comes from stubs/battery.properties, or the file that
 * -Dbattery.state names.
 */
public class DeviceScreen {
    public final BatteryStandIn battery;
    public DeviceActivity activity;

    public DeviceScreen() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        battery = BatteryStandIn.place(new File(System.getProperty("battery.state", "stubs/battery.properties")));
        BleOtaManager.setDevice(null);
    }

    /** Writes a file into the app's files folder, as a download would. */
    public static void appFile(String name, String content) throws IOException {
        try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), name))) {
            out.write(content);
        }
    }

    public DeviceScreen connect() {
        activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        idle(1000);
        activity.findViewById(R.id.ll_add).performClick();
        idle(3000);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.device_name)).setText("Van");
        rename.findViewById(R.id.bt_save).performClick();
        idle(15000);
        return this;
    }

    /** Runs the main looper for this long, giving background downloads real time too. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void tab(int id) {
        activity.findViewById(id).performClick();
        idle(1000);
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
