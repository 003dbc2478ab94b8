/*
 * Runs BleOtaManager against the battery that BatteryStandIn places from stubs/battery.properties,
 * over a fastble connection inside Robolectric's main looper. Each test sends commands or starts
 * an upgrade and advances the looper's clock. It then checks the primary Battery in BatteryPair,
 * the battery's own properties or received packets, or the recorded callback events. Setup
 * connects first, builds the manager for that device and enables notifications before any test
 * sends.
 */
package com.pelmenia.lt.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.pelmenia.lt.util.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BatteryStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleOtaManagerTest {
    private BatteryStandIn battery;
    private BleOtaManager manager;
    private BleDevice device;
    /**
     * Callback events are kept in arrival order: a fixed word for each outcome callback, and
     * "what:obj" for onEvent. A reply to 0x03AE therefore shows as "942:...".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        battery = BatteryStandIn.place(new File("stubs/battery.properties"));
        // Bluetooth is switched on in the shadow adapter before the remote device is made and
        // connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(battery.getMac()));
        BleManager.getInstance().connect(device, new BleGattCallback() {
            public void onStartConnect() {
            }

            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }

            public void onDisConnected(boolean active, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }
        });
        // Advances 200 ms so the queued connection steps run before the manager is created.
        idle(200);
        // Clears BleOtaManager's static device and registers this MAC as the primary battery
        // before getInstance(device). This way the instance and the Battery the assertions read
        // both follow this connection.
        BleOtaManager.setDevice(null);
        BatteryPair.getInstance().initPrimary(battery.getMac());
        manager = BleOtaManager.getInstance(device);
        manager.setCallback(new BleOtaManager.OtaCallback() {
            public void onOtaFinished() {
                events.add("finished");
            }

            public void onSuccess() {
                events.add("success");
            }

            public void onFailed() {
                events.add("failed");
            }

            public void onError() {
                events.add("error");
            }

            public void onEvent(int what, Object obj) {
                events.add(what + ":" + obj);
            }
        });
        // Notifications are enabled once here, with 100 ms idled, before any test sends.
        manager.enableNotifyRead();
        idle(100);
    }

    private static void idle(long millis) {
        // Moves the main looper's virtual clock, running each task that falls due; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends each command with no payload, then idles 100 ms per command plus 200 ms, so twelve
     * commands wait 1400 ms.
     */
    private void poll(int... commands) {
        for (int command : commands) {
            manager.sendRaw(command, null, 0);
        }
        idle(100L * commands.length + 200);
    }

    @Test
    public void pollFillsTheBatteryFromTheStandInState() {
        // The expected values below are those the properties file gives the battery; each
        // command's reply fills its own fields.
        poll(0x039D, 0x0203, 0x0202, 0x0381, 0x0382, 0x0385, 0x0386, 0x0388, 0x039B, 0x038C, 0x0397, 0x039A);
        Battery primary = BatteryPair.getInstance().getPrimaryBattery();
        assertEquals(battery.get("version"), primary.getBatVersion());
        assertEquals("20240318", primary.getSerialNumber());
        assertEquals(48, primary.getBatVol());
        assertEquals("3.30", primary.getBatVol3());
        assertEquals("3.37", primary.getBatVol10());
        assertEquals("26.68", primary.getBatTotalVol());
        assertEquals("2.50", primary.getBatTotalCur());
        assertEquals("25", primary.getBatTemp());
        assertEquals("27", primary.getMosTemp());
        assertArrayEquals(new byte[]{0x25, 0x01, 0x01}, primary.getStartDate());
        assertArrayEquals(new byte[]{0x27, 0x01, 0x01}, primary.getEndDate());
        // The clock bytes, printed as hex digits, must read as today's yyMMdd, so each byte
        // carries two decimal digits.
        assertEquals(new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date()), ByteUtils.toHexString(primary.getRtc(), ""));
        assertEquals("00000000000001", primary.getDistrictCode());
        assertEquals(1, primary.getAtivationState());
        assertEquals(0, primary.getMode());
    }

    private static void assertArrayEquals(byte[] expected, byte[] actual) {
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    @Test
    public void passwordIsCheckedAgainstTheBatterysOwn() {
        poll(0x0396);
        Battery primary = BatteryPair.getInstance().getPrimaryBattery();
        // genPassword builds the 0x03AE payload from a number and the digits. "1111" must be
        // accepted and "2222" refused.
        byte[] wrong = primary.genPassword(1, "2222");
        manager.sendRaw(0x03AE, wrong, wrong.length);
        idle(300);
        byte[] right = primary.genPassword(1, "1111");
        manager.sendRaw(0x03AE, right, right.length);
        idle(300);
        // 0x03AE is 942 in decimal. The refused try must report 0100 and the accepted one 0000, in
        // that order.
        assertTrue(events.toString(), events.contains("942:0100"));
        assertTrue(events.toString(), events.contains("942:0000"));
        assertTrue(events.indexOf("942:0100") < events.indexOf("942:0000"));
    }

    @Test
    public void onOffReachesTheBatteryAndItsStateComesBack() {
        // Writing 0 must change both the battery's onOff property and, once its reply comes back,
        // the Battery's state.
        manager.writeBatOnOff((byte) 0);
        idle(300);
        assertEquals("0", battery.get("onOff"));
        assertEquals(0, BatteryPair.getInstance().getPrimaryBattery().getBatOnOff());
        manager.writeBatOnOff((byte) 1);
        idle(300);
        assertEquals(1, BatteryPair.getInstance().getPrimaryBattery().getBatOnOff());
    }

    @Test
    public void batteryUpgradeSendsEveryPacketToSuccess() {
        // Each byte holds its offset modulo 256, so a packet taken from the wrong place would not
        // match.
        byte[] image = new byte[128 * 4];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        manager.setPacketInfo(2, 1);
        manager.startOta(image);
        idle(3000);
        assertTrue(events.toString(), events.contains("success"));
        // With this packet info, three 128-byte packets are expected, covering the first 384 bytes
        // of the 512-byte image.
        assertEquals(3, battery.upgradePackets.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Arrays.copyOfRange(image, i * 128, i * 128 + 128), battery.upgradePackets.get(i));
        }
    }

    @Test
    public void moduleUpgradeWritesEveryPacketAndEnds() {
        // 40 zero bytes make (40 + 15) / 16 = 3 OtaParser packets with indexes 0 to 2; the last
        // carries 8 image bytes and 8 bytes of 0xFF.
        byte[] image = new byte[40];
        manager.startBleOta(image);
        idle(500);
        assertTrue(events.toString(), events.contains("finished"));
        // the start command, three data packets and the end packet
        assertEquals(5, battery.modulePackets.size());
        // Entry 3 is the last data packet, index 2. Its CRC-16 over bytes 0 to 17 sits low byte
        // first in bytes 18 and 19.
        byte[] lastData = battery.modulePackets.get(3);
        assertEquals(2, lastData[0]);
        assertEquals(ByteUtils.crc16(lastData, 18), (lastData[18] & 0xFF) + ((lastData[19] & 0xFF) << 8));
        assertEquals(2, battery.modulePackets.get(4)[2]);
    }

    @Test
    public void replyWithABadCrcIsDropped() {
        // With garbled replies the version must stay null, so a reply failing its CRC is not
        // applied; the clean poll then shows the same path works.
        battery.garbleReplies = true;
        poll(0x0203);
        assertNull(BatteryPair.getInstance().getPrimaryBattery().getBatVersion());
        battery.garbleReplies = false;
        poll(0x0203);
        assertEquals(battery.get("version"), BatteryPair.getInstance().getPrimaryBattery().getBatVersion());
    }

    @Test
    public void licenceCodesAreRefusedByTheBattery() {
        byte[] code = new byte[16];
        // Sixteen zero bytes go to 0x0393, which is 915 in decimal, and the battery must answer 1.
        manager.sendRaw(0x0393, code, code.length);
        idle(300);
        assertTrue(events.toString(), events.contains("915:1"));
    }
}
