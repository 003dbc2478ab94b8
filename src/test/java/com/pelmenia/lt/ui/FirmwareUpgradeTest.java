/*
 * Checks the app's firmware paths against the simulated battery: battery images downloaded from a
 * local host, picked from a file or unlocked as beta, and BLE module images picked from a file.
 * Each test connects a DeviceScreen, starts the upgrade through a dialog, the file picker or the
 * beta entry, and idles the main looper. It then compares the dialog's message, and the packets
 * the battery recorded in upgradePackets or modulePackets, with the image. batteryImage and
 * moduleImage build images whose version text sits at a known offset.
 */
package com.pelmenia.lt.ui;

import static com.pelmenia.lt.ui.DeviceScreen.dialog;
import static com.pelmenia.lt.ui.DeviceScreen.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelmenia.lt.LocalHost;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.Battery;
import com.pelmenia.lt.bluetooth.BatteryPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /**
     * The version served as newer; the version.json written in two tests maps the model key to it.
     */
    private static final String NEWER = "RDG48V20AR107-2026-01CA";

    /** A battery image: 1000 bytes of code, its zero-terminated version, then erased flash. */
    static byte[] batteryImage(String version) {
        // Layout: bytes 0 to 999 code, version from byte 1000, its zero right after it, every
        // other byte 0xFF.
        byte[] image = new byte[2048];
        Arrays.fill(image, (byte) 0xFF);
        for (int i = 0; i < 1000; i++) {
            // Values cycle through 0 to 250, so the 128-byte blocks at offsets 0, 128, ..., 896
            // start with 0, 128, 5, 133, 10, 138, 15, 143 and none repeats another.
            image[i] = (byte) (i % 251);
        }
        // Copying version.length() bytes of getBytes() matches the whole text only for single-byte
        // characters, as the versions here are.
        System.arraycopy(version.getBytes(), 0, image, 1000, version.length());
        // With NEWER's 23 characters the zero lands at byte 1023, the last byte of packet 7.
        image[1000 + version.length()] = 0;
        return image;
    }

    /** A BLE module image of this length, with its version text at this offset. */
    private static byte[] moduleImage(int length, String version, int at) {
        // Bytes outside the version stay zero.
        byte[] image = new byte[length];
        System.arraycopy(version.getBytes(), 0, image, at, version.length());
        return image;
    }

    private static String appFile(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file.getAbsolutePath();
    }

    private static String message() {
        // Reads the message of the latest AlertDialog through its shadow.
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * Packet i must equal image bytes i*128 up to i*128+128; for 9 packets that is bytes 0 to
     * 1151, all inside the image.
     */
    private static void assertSentInFull(DeviceScreen screen, byte[] image, int packets) {
        assertEquals(packets, screen.battery.upgradePackets.size());
        for (int i = 0; i < packets; i++) {
            assertArrayEquals(Arrays.copyOfRange(image, i * 128, i * 128 + 128), screen.battery.upgradePackets.get(i));
        }
    }

    @Test
    public void aNewerBatteryFirmwareOnTheHostIsDownloadedAndWrittenToTheBattery() throws Exception {
        byte[] image = batteryImage(NEWER);
        try (LocalHost host = new LocalHost()) {
            // The path joins the model key also used in version.json with the battery image's file
            // name.
            host.files.put("/download/RDG48V20AR1CA/update_rdg_battery.bin", image);
            // Written before connect, so the connected screen finds NEWER and offers the upgrade
            // accepted below.
            DeviceScreen.appFile("version.json", "{\"RDG48V20AR1CA\":\"" + NEWER + "\"}");
            DeviceScreen screen = new DeviceScreen().connect();
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(20000);
            // The count follows from the terminator: 1023 + 64 = 1087, and 1087 / 128 = 8, so
            // packets 0 to 8 go.
            assertEquals("Battery upgrade succeeded", message());
            // the version's end at byte 1023, and 64 bytes past it, go: packets 0 to 8
            assertSentInFull(screen, image, 9);
        }
    }

    @Test
    public void aFailedDownloadIsShownAndTheBatteryIsLeftAsItWas() throws Exception {
        // No LocalHost runs in this test, so the download request fails.
        DeviceScreen.appFile("version.json", "{\"RDG48V20AR1CA\":\"" + NEWER + "\"}");
        DeviceScreen screen = new DeviceScreen().connect();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(5000);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.battery.upgradePackets.isEmpty());
        // The version is unchanged: it still equals the value in the battery's state.
        assertEquals(screen.battery.get("version"), com.pelmenia.lt.bluetooth.BatteryPair.getInstance().getPrimaryBattery().getBatVersion());
    }

    /**
     * Opens Control, clicks local update, expects the picker intent asking for "bin" files, and
     * hands back a result whose "path" extra names the file.
     */
    private static void pick(DeviceScreen screen, String path) {
        screen.tab(R.id.bt_control_fragment);
        screen.activity.findViewById(R.id.bt_local_update).performClick();
        Intent picker = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("bin", picker.getStringExtra("type"));
        shadowOf(screen.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", path));
    }

    @Test
    public void aPickedModuleFirmwareIsWrittenToTheModule() throws Exception {
        // its version text ends the file
        byte[] image = moduleImage(100, "RDG_BT_LTBLE-M0106", 82);
        // 100 bytes / 16 = 6 remainder 4, so there are seven data packets, the last one carrying 4
        // bytes.
        DeviceScreen screen = new DeviceScreen().connect();
        pick(screen, appFile("bt_module.bin", image));
        idle(4000);
        assertEquals("BLE module upgrade succeeded", message());
        // the start command, seven 16-byte packets and the end packet
        assertEquals(9, screen.battery.modulePackets.size());
        // Index 0 is the start command, so index 7 is the last data packet; its bytes 2 to 5 are
        // image bytes 96 to 99.
        assertArrayEquals(Arrays.copyOfRange(image, 96, 100), Arrays.copyOfRange(screen.battery.modulePackets.get(7), 2, 6));
    }

    @Test
    public void aFailedModuleUpgradeIsWrittenAgainFromItsFirstPacketOnRetry() throws Exception {
        // 640 / 16 gives forty data packets; the 19-character version sits at bytes 70 to 88.
        byte[] image = moduleImage(640, "RDG_BT_LTBLE-M0106_", 70);
        DeviceScreen screen = new DeviceScreen().connect();
        pick(screen, appFile("bt_module.bin", image));
        // Stepping the looper 1 ms at a time halts the transfer once 6 packets are recorded, well
        // before all forty.
        while (screen.battery.modulePackets.size() < 6) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // out of range for a moment, shorter than the link's supervision: a write fails
        screen.battery.inRange(false);
        // Polls at most 100 ms of looper time for the failure message, checking dialog() for null
        // before reading it.
        for (int ms = 0; ms < 100 && (dialog() == null || !message().equals("BLE module upgrade failed")); ms++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        screen.battery.inRange(true);
        assertEquals("BLE module upgrade failed", message());
        // Cleared so that only the retry's packets are counted below.
        screen.battery.modulePackets.clear();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        assertEquals("BLE module upgrade succeeded", message());
        // the start command, forty 16-byte packets and the end packet
        assertEquals(42, screen.battery.modulePackets.size());
        // Packet 1, the first data packet after the start command, holds image bytes 0 to 15: the
        // retry starts over instead of resuming after packet 6.
        assertArrayEquals(Arrays.copyOfRange(image, 0, 16), Arrays.copyOfRange(screen.battery.modulePackets.get(1), 2, 18));
    }

    @Test
    public void anOlderBatteryFirmwareAsksBeforeItIsWritten() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        // The version is kept here so that it can be restored after the case with no known
        // version.
        Battery battery = BatteryPair.getInstance().getPrimaryBattery();
        String version = battery.getBatVersion();
        // picked before the battery's own version is known: nothing to compare it with
        battery.setBatVersion(null);
        AlertDialog before = dialog();
        pick(screen, appFile("older_battery.bin", batteryImage("RDG48V20AR103-2026-01CA")));
        // Runs the looper, then sleeps in real time for background work; the latest dialog is
        // still the one from before, so no question was shown.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertSame(before, dialog());
        battery.setBatVersion(version);
        pick(screen, appFile("older_battery.bin", batteryImage("RDG48V20AR103-2026-01CA")));
        idle(1000);
        // The question names the version without its terminating zero byte.
        assertTrue(message(), message().contains("RDG48V20AR103-2026-01CA") && !message().contains("\0"));
        // Declining leaves the battery untouched before the next pick.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // a shorter name after it, in an image that ends with its ninth packet
        byte[] image = Arrays.copyOf(batteryImage("RDG48V20AR103-2026-0CA"), 9 * 128);
        // The 22-character name puts the zero at 1022, and 1022 + 64 = 1086 lies in packet 8;
        // copyOf cut the image to exactly 9 * 128 = 1152 bytes.
        pick(screen, appFile("update_rdg_battery.bin", image));
        idle(1000);
        assertTrue(message(), message().endsWith("version: RDG48V20AR103-2026-0CA. Update?"));
        // Nothing is sent before the question is answered.
        assertTrue(screen.battery.upgradePackets.isEmpty());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20000);
        assertEquals("Battery upgrade succeeded", message());
        assertSentInFull(screen, image, 9);
    }

    @Test
    public void theBetaFirmwareUnlockedInTheBatteryDetailsIsWrittenTheSameWay() throws Exception {
        byte[] image = batteryImage(NEWER);
        try (LocalHost host = new LocalHost()) {
            // The same bytes as the regular download, served under the beta file name.
            host.files.put("/download/RDG48V20AR1CA/update_rdg_battery_beta.bin", image);
            DeviceScreen screen = new DeviceScreen().connect();
            screen.tab(R.id.bt_set_fragment);
            screen.activity.findViewById(R.id.tv_bat_about_device).performClick();
            idle(500);
            // Long-clicking the version in the about dialog brings up tv_beta_update, clicked
            // below.
            dialog().findViewById(R.id.tv_device_version).performLongClick();
            idle(2000);
            screen.activity.findViewById(R.id.tv_beta_update).performClick();
            idle(20000);
            assertEquals("Battery upgrade succeeded", message());
            assertSentInFull(screen, image, 9);
        }
    }
}
