/*
 * Robolectric tests that save and load the device list, per-key passwords and the share key in the
 * test application's context.
 */
package com.pelmenia.lt.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.AdvDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a device with only its name, MAC and canShare set to test values; hardwareId is an
     * empty JSON object, and the other constructor arguments are null or zero.
     */
    private static AdvDevice device(String name, String mac, int canShare) {
        AdvDevice device = new AdvDevice(null, 0, null, name, mac, (byte) 0);
        device.hardwareId = "{}";
        device.canShare = canShare;
        return device;
    }

    @Test
    public void savedDevicesComeBackAndAnEmptyListClearsThem() {
        SettingsStore.saveDevices(new ArrayList<>(Arrays.asList(device("Van", "C4:7C:8D:6A:3B:21", 1),
                device("Boat", "C4:7C:8D:6A:3B:22", 0))), context);
        // Loaded devices must come back in the saved order, with name, MAC and canShare kept.
        List<AdvDevice> loaded = SettingsStore.loadDevices(context);
        assertEquals(2, loaded.size());
        assertEquals("Boat", loaded.get(1).deviceName);
        assertEquals("C4:7C:8D:6A:3B:21", loaded.get(0).mac);
        assertEquals(1, loaded.get(0).canShare);
        // Saving an empty list must leave no devices to load, not the two saved earlier.
        SettingsStore.saveDevices(new ArrayList<>(), context);
        assertEquals(0, SettingsStore.loadDevices(context).size());
    }

    @Test
    public void passwordsDefaultToTheFactoryOne() {
        // A key with no saved password gives 1111; after saving, the same key gives the new
        // password.
        assertEquals("1111", SettingsStore.getPassword(context, "20240318"));
        SettingsStore.savePassword(context, "20240318", "4321");
        assertEquals("4321", SettingsStore.getPassword(context, "20240318"));
    }

    @Test
    public void keysAreBuiltFromTheAppsResources() {
        String suffix = context.getString(R.string.str_share_key2);
        // The share key is expected to be twelve zeros, then the str_share_key2 resource, then
        // eight zeros.
        assertEquals("000000000000" + suffix + "00000000", SdkUtils.getShareKey(context));
    }
}
