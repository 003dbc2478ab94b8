/*
 * Runs the licence-gated tabs of the device screen against the simulated battery, with HeldLicence
 * returning an administrator licence instead of loadAuthority's file check. Each test holds a
 * fresh licence, builds a connected DeviceScreen, opens a tab and reads views, toasts and the
 * registers the battery recorded as written. The Code tab tests serve network time from a
 * LocalHost. The Manage upload test adds a fake FTP server and builds StartActivity before the
 * screen.
 */
package com.pelmenia.lt.ui;

import static com.pelmenia.lt.ui.DeviceScreen.dialog;
import static com.pelmenia.lt.ui.DeviceScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmenia.lt.LocalHost;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.util.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The Check, Code and Manage tabs, behind a licence held in memory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeldLicence.class, instrumentedPackages = "com.pelmenia.lt.ui.BaseActivity")
public class LicensedTabsTest {
    @Before
    public void holdTheLicence() {
        // Runs before each test, so every test starts from a new administrator licence even when
        // an earlier test changed it.
        HeldLicence.hold();
    }

    private static String text(DeviceScreen screen, int id) {
        return ((TextView) screen.activity.findViewById(id)).getText().toString();
    }

    /** A senior-panel value with the name beside it in its row. */
    private static String named(AlertDialog panel, int id) {
        TextView value = panel.findViewById(id);
        // The first child of the value's row is read as the name, followed by a space and the
        // value.
        return ((TextView) ((ViewGroup) value.getParent()).getChildAt(0)).getText() + " " + value.getText();
    }

    @Test
    public void theCheckTabShowsTheBatterysCellsTotalVoltageAndMosState() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        screen.tab(R.id.bt_check_fragment);
        idle(5000);
        // eight cells fill the last eight of the ten slots
        assertEquals("3.30", text(screen, R.id.tv_v3));
        assertEquals("3.37", text(screen, R.id.tv_v10));
        assertEquals("Battery voltage(26.68V)", text(screen, R.id.tv_tip_bat_vol));
        // MOS 0x18: discharge and charge/discharge switched on
        assertEquals("On", text(screen, R.id.tv_dsg));
        assertEquals("On", text(screen, R.id.tv_chg_d));
        assertEquals("Off", text(screen, R.id.tv_chg_s));
    }

    @Test
    public void theSeniorPanelNamesTheBatterysLevelsAndSwitchesItsUseType() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        screen.tab(R.id.bt_check_fragment);
        screen.activity.findViewById(R.id.bt_senior).performClick();
        idle(5000);
        AlertDialog panel = dialog();
        assertEquals("Fc high 2.50", named(panel, R.id.tv_fc_high));
        assertEquals("Fc low 0.80", named(panel, R.id.tv_fc_low));
        assertEquals("High 2.90", named(panel, R.id.tv_high));
        assertEquals("Low 1.20", named(panel, R.id.tv_low));
        assertEquals("Use type 商用", named(panel, R.id.tv_uer_type));
        // The long-click toggles the use type: the battery's useType becomes 1 and the panel's
        // label changes to the other text.
        panel.findViewById(R.id.tv_uer_type).performLongClick();
        idle(5000);
        assertEquals("1", screen.battery.get("useType"));
        assertEquals("Use type 家用", named(panel, R.id.tv_uer_type));
    }

    /** The device screen with the network time served: the battery's clock must be near it. */
    private static DeviceScreen withNetworkTime(LocalHost host) throws Exception {
        // An empty body is served at /time, and version.json is written before connect so that the
        // app's time URL points at that path.
        host.files.put("/time", new byte[0]);
        DeviceScreen.appFile("version.json", "{\"time_mian_url\":\"http://www.download-host.example/time\"}");
        return new DeviceScreen().connect();
    }

    @Test
    public void theCodeTabMakesARechargeCodeForTheMonthsTheCheckCodeAsks() throws Exception {
        try (LocalHost host = new LocalHost()) {
            DeviceScreen screen = withNetworkTime(host);
            // Control makes the battery's check code, as it does for anyone
            screen.tab(R.id.bt_control_fragment);
            screen.activity.findViewById(R.id.bt_gen_check_code).performClick();
            idle(500);
            // the picker offers one year and two months
            dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle(5000);
            String checkCode = text(screen, R.id.tv_check_code);
            // The check code made on Control is pasted into the Code tab's field.
            screen.tab(R.id.tv_gen_code);
            ((EditText) screen.activity.findViewById(R.id.et_Check_num)).setText(checkCode);
            screen.activity.findViewById(R.id.bt_make_recharge_code).performClick();
            idle(500);
            dialog().findViewById(R.id.bt_recharge).performClick();
            idle(500);
            // the code goes to the share sheet, not to the battery
            assertFalse(screen.battery.written.containsKey(103));
            assertEquals("Function: Recharge 14 months", text(screen, R.id.tv_check_mode));
            // The shown code is decrypted with DES under the registration key; bytes 0 and 1 must
            // equal the checksum of bytes 2 onward.
            byte[] code = BleOtaManager.decryptDes(ByteUtils.hexToBytes(SdkUtils.getRegEnKey(screen.activity)),
                    ByteUtils.hexToBytes(text(screen, R.id.tv_recharge_num)));
            byte[] sum = ByteUtils.checksum(code, 2, code.length);
            assertEquals(sum[0], code[0]);
            assertEquals(sum[1], code[1]);
            // the battery's end, 2027-01-01, moves on 14 months to 2028-03-01
            assertEquals(2028 * 12 + 3, ((code[3] & 0xFF) << 8) + (code[4] & 0xFF));
            assertEquals(1 * 6, code[2]);
        }
    }

    @Test
    public void theCodeTabsActivationFindsABatteryWithItsWholeAreaWrittenActivated() throws Exception {
        // Turned on for this test only, since holdTheLicence builds a new licence before the next
        // test.
        HeldLicence.licence.setOneButtonActivation(1);
        try (LocalHost host = new LocalHost()) {
            DeviceScreen screen = withNetworkTime(host);
            screen.tab(R.id.tv_gen_code);
            screen.activity.findViewById(R.id.bt_action).performClick();
            idle(500);
            AlertDialog input = dialog();
            ((EditText) ((ViewGroup) input.findViewById(android.R.id.custom)).getChildAt(0)).setText(screen.battery.get("district"));
            // The area typed is the battery's own district, read from its state.
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(500);
            assertEquals("Already activated", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theCodeTabsOverCurrentTimesRefuseAnEmptyField() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        screen.tab(R.id.tv_gen_code);
        idle(5000);
        screen.activity.findViewById(R.id.bt_set_cur_over).performClick();
        // With et_90 emptied, saving is refused with an error toast and register 0x021D stays
        // unwritten.
        AlertDialog times = dialog();
        ((EditText) times.findViewById(R.id.et_90)).setText("");
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals("数据异常！", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.battery.written.containsKey(0x021D));
    }

    @Test
    public void theManageTabsAreaSearchTakesTheNameAsText() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        screen.tab(R.id.bt_manage_fragment);
        ((EditText) screen.activity.findViewById(R.id.et_district)).setText("(");
        // A lone "(" is an unclosed group if read as a regular expression; here it is searched as
        // plain text and no area is found.
        screen.activity.findViewById(R.id.bt_search).performClick();
        idle(500);
        // China
        ((ListView) dialog().findViewById(R.id.lv_dis_list)).performItemClick(null, 0, 0);
        // Polls up to 100 times, 100 ms each, because the toast may come late.
        for (int wait = 0; wait < 100 && !"Area name not found".equals(ShadowToast.getTextOfLatestToast()); wait++) {
            idle(100);
        }
        assertEquals("Area name not found", ShadowToast.getTextOfLatestToast());
    }

    private static String encrypted(byte[] data) {
        // Encrypts the bytes with DES under the app key and writes them as hex with no separator.
        return ByteUtils.toHexString(BleOtaManager.encryptDes(ByteUtils.hexToBytes(SdkUtils.getAppKey(RuntimeEnvironment.getApplication())), data), "");
    }

    @Test
    public void theManageTabUploadsAGrantedUsersKeyOverFtpAndDeletesItOnRevoke() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        // version.json below gives no port, so the server listens on the standard FTP port 21.
        ftp.setServerControlPort(21);
        ftp.addUserAccount(new UserAccount("staff", "secret", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        // Uploaded keys must land in this directory, as the asserts below check.
        files.add(new DirectoryEntry("/htdocs/download/control"));
        ftp.setFileSystem(files);
        ftp.start();
        try (LocalHost host = new LocalHost()) {
            // another phone's app ID: its digits and "66", each byte plus one, encrypted
            byte[] phone = ByteUtils.hexToBytes("0123456789ABCDEF0123456789AB66");
            for (int i = 0; i < phone.length; i++) {
                phone[i] += 1;
            }
            String user = encrypted(phone);
            host.files.put("/download/control/" + user + ".key", ("{\"id\":\"" + user + "\",\"expiryDate\":\"20250101\","
                    + "\"cancelFlag\":0,\"districtCode\":[\"3201\"],\"districtName\":[\"Nanjing\"]}").getBytes());
            host.files.put("/download/ac/admin.txt", ("[{\"strID\":\"" + user + "\",\"strUserName\":\"Ann\",\"strNum\":\"7\"}]").getBytes());
            // the start logs in to the FTP server that the saved version.json names
            DeviceScreen.appFile("version.json", "{\"serverIP\":\"127.0.0.1\",\"username\":\"" + encrypted("staff".getBytes())
                    + "\",\"password\":\"" + encrypted("secret".getBytes()) + "\"}");
            // The first-run flag is set to 2 before StartActivity is built, so its start reads the
            // version.json above.
            SettingsStore.setFirstFlag(RuntimeEnvironment.getApplication(), "firstFlag", 2);
            Robolectric.buildActivity(StartActivity.class).setup();
            DeviceScreen screen = new DeviceScreen().connect();
            screen.tab(R.id.bt_manage_fragment);
            ClipboardManager clipboard = (ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // a new user, whose key the host answers with 404, can be given a first licence
            phone[0] += 1;
            String newcomer = encrypted(phone);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", newcomer));
            screen.activity.findViewById(R.id.bt_paste_id).performClick();
            idle(2000);
            assertEquals(newcomer, text(screen, R.id.tv_id));
            // The add button is enabled for a user who has no key yet.
            assertTrue(screen.activity.findViewById(R.id.bt_add).isEnabled());
            clipboard.setPrimaryClip(ClipData.newPlainText("text", user));
            screen.activity.findViewById(R.id.bt_paste_id).performClick();
            idle(2000);
            // its lapsed licence is granted again, until the end of June 2027
            screen.activity.findViewById(R.id.tv_choose_date).performClick();
            ((android.widget.DatePicker) dialog().findViewById(R.id.datePicker)).updateDate(2027, 5, 30);
            // DatePicker months count from zero, so the 5 set above is the sixth month, written as
            // 06 in the expiryDate checked below.
            dialog().findViewById(R.id.bt_date_submit).performClick();
            idle(500);
            screen.activity.findViewById(R.id.bt_gen_power_file).performClick();
            idle(3000);
            String key = "/htdocs/download/control/" + user + ".key";
            assertTrue(files.exists(key));
            try (java.io.InputStream in = ((FileEntry) files.getEntry(key)).createInputStream()) {
                String granted = new String(in.readAllBytes());
                // The uploaded key keeps area 3201 and carries the new expiry.
                assertTrue(granted, granted.contains("\"districtCode\":[\"3201\"]") && granted.contains("\"expiryDate\":\"20270630\""));
            }
            // revoked: its one area removed, the empty licence deletes the key
            screen.activity.findViewById(R.id.bt_delete).performClick();
            idle(500);
            ((ListView) dialog().findViewById(R.id.lv_dis_list)).performItemClick(null, 0, 0);
            idle(500);
            screen.activity.findViewById(R.id.bt_gen_power_file).performClick();
            idle(500);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(3000);
            assertFalse(files.exists(key));
        } finally {
            // Stopped in finally, so a failing assert still frees port 21 for later tests.
            ftp.stop();
        }
    }
}
