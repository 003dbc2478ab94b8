/*
 * Drives the device screen's add dialog against two batteries in range and checks the saved-device
 * list that SettingsStore keeps. twoWeakBatteries builds the screen with a second battery state
 * file placed beside the first. The tests click rows of the found list (lv_new_ble_devices) and of
 * the saved list (lv_save_ble_devices), and name each pick through the dialog that name fills.
 * saved then reads the stored list back as text. Within one test, the devices field keeps the
 * saved-list dialog open across savedRow calls.
 */
package com.pelmenia.lt.ui;

import static com.pelmenia.lt.ui.DeviceScreen.dialog;
import static com.pelmenia.lt.ui.DeviceScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.AdvDevice;
import com.pelmenia.lt.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.BatteryStandIn;

/** Finding batteries, and the list of those saved. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /** The device screen with two batteries in range, at two addresses, too weak to be taken unasked. */
    private static DeviceScreen twoWeakBatteries() throws Exception {
        DeviceScreen screen = new DeviceScreen();
        // Sets the first battery's strength; the copied state below gets -70, so the two batteries
        // differ in both address and strength.
        screen.battery.set("rssi", "-60");
        File state = File.createTempFile("battery", ".properties");
        state.deleteOnExit();
        // The copy differs from the stub only in its last address byte and its strength; if the
        // stub lacks either exact key=value text, replace changes nothing and the second battery
        // repeats the first's state.
        Files.write(state.toPath(), new String(Files.readAllBytes(new File("stubs/battery.properties").toPath()))
                .replace("mac=C4:7C:8D:6A:3B:21", "mac=C4:7C:8D:6A:3B:22").replace("rssi=-40", "rssi=-70").getBytes());
        BatteryStandIn.placeBeside(state);
        // Built only after both state files are placed, so the activity starts with both batteries
        // in range.
        screen.activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        idle(1000);
        return screen;
    }

    private static String saved() {
        List<String> names = new ArrayList<>();
        for (AdvDevice device : SettingsStore.loadDevices(RuntimeEnvironment.getApplication())) {
            // A device whose advType is 3 gets a "*"; the asserts below see it on exactly one
            // device, e.g. "[Boat*, Truck]" once Boat is made default.
            names.add(device.deviceName + (device.advType == 3 ? "*" : ""));
        }
        return names.toString();
    }

    private static void name(String name) {
        // Types the name into the latest dialog and saves; the 15 seconds of idling that follow
        // cover the connection checked after a save.
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.device_name)).setText(name);
        rename.findViewById(R.id.bt_save).performClick();
        idle(15000);
    }

    /**
     * Kept between savedRow calls so that consecutive taps act on the same open dialog; null until
     * first opened.
     */
    private AlertDialog devices;

    /** Taps a button of a saved device's row in the device dialog, opening it if it is closed. */
    private void savedRow(DeviceScreen screen, int index, int button) {
        if (devices == null || !devices.isShowing()) {
            screen.activity.findViewById(R.id.ll_add).performClick();
            idle(1000);
            devices = dialog();
        }
        // getView with no view to reuse builds a fresh row for that position, and its button is
        // clicked directly.
        ListView list = devices.findViewById(R.id.lv_save_ble_devices);
        // the list's first row is its header
        list.getAdapter().getView(index + 1, null, list).findViewById(button).performClick();
        idle(1000);
    }

    @Test
    public void twoBatteriesInRangeAreListedAndTheOneChosenIsNamedSavedAndBound() throws Exception {
        DeviceScreen screen = twoWeakBatteries();
        screen.activity.findViewById(R.id.ll_add).performClick();
        idle(3000);
        ListView found = dialog().findViewById(R.id.lv_new_ble_devices);
        // a header, the two batteries and a footer
        assertEquals(4, found.getAdapter().getCount());
        // Position 2 holds the battery at the address ending in 22, the one from the copied state
        // file.
        assertEquals("Mac:C4:7C:8D:6A:3B:22", ((TextView) found.getAdapter().getView(2, null, found).findViewById(R.id.tv_mac)).getText().toString());
        found.performItemClick(null, 2, 2);
        idle(3000);
        name("Truck");
        // Marked because it is the first and only saved device.
        assertEquals("[Truck*]", saved());
        assertEquals("Truck", ((TextView) screen.activity.findViewById(R.id.tv_add)).getText().toString());
        // The pick is bound: BleManager reports a connection to the chosen address.
        assertTrue(BleManager.getInstance().isConnected(new BleDevice(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:6A:3B:22"))));
    }

    @Test
    public void savedDevicesAreRenamedMadeDefaultDeletedImportedFromAShareAndCleared() throws Exception {
        DeviceScreen screen = twoWeakBatteries();
        // Row 2 is picked first, so Truck is saved at the address ending in 22 before Van at row
        // 1's address, giving the order checked below.
        for (int position : new int[]{2, 1}) {
            screen.activity.findViewById(R.id.ll_add).performClick();
            idle(3000);
            ((ListView) dialog().findViewById(R.id.lv_new_ble_devices)).performItemClick(null, position, position);
            idle(3000);
            name(position == 2 ? "Truck" : "Van");
        }
        assertEquals("[Truck*, Van]", saved());
        // Saved index 1 is Van; its rename button opens the naming dialog that name fills with
        // Boat.
        savedRow(screen, 1, R.id.ll_rename);
        name("Boat");
        assertEquals("[Truck*, Boat]", saved());
        // Making Boat default moves it to the front and gives it the mark, which Truck loses.
        savedRow(screen, 1, R.id.ll_default);
        assertEquals("[Boat*, Truck]", saved());
        savedRow(screen, 0, R.id.ll_share);
        // Sharing starts a chooser whose wrapped intent carries the text; that text is kept for
        // the import below.
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        String share = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Deleting Boat, the default, leaves Truck, which takes the mark again.
        savedRow(screen, 0, R.id.ll_delete);
        assertEquals("[Truck*]", saved());
        // the shared text, copied, is imported when the app comes back to the front
        ((ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", share));
        screen.activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        idle(1000);
        assertEquals("[Truck*, Boat]", saved());
        // the list's header clears it down to its first device
        screen.activity.findViewById(R.id.ll_add).performClick();
        idle(1000);
        ListView list = dialog().findViewById(R.id.lv_save_ble_devices);
        // Row 0 is the header; clicking it asks for confirmation, which the positive button
        // accepts.
        list.getAdapter().getView(0, null, list).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("[Truck*]", saved());
    }
}
