/*
 * Drives DeviceActivity end to end through DeviceScreen, which connects the app to a battery whose
 * properties and received writes a test can set and read. A test connects, switches tabs or taps
 * views, and advances the main looper's virtual clock with idle. It then checks shown texts,
 * toasts and dialogs, or what the battery stored. Download hosts are served by LocalHost, and app
 * files such as version.json or user.json are placed with DeviceScreen.appFile before connecting.
 */
package com.pelmenia.lt.ui;

import static com.pelmenia.lt.ui.DeviceScreen.dialog;
import static com.pelmenia.lt.ui.DeviceScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.pelmenia.lt.LocalHost;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.SdkUtils;
import com.pelmenia.lt.view.BatteryView;
import com.pelmenia.lt.view.ThermometerView;
import com.pelmenia.lt.view.ViewsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    /**
     * Reads the text of a TextView on the current activity by id; a view of another type throws
     * ClassCastException.
     */
    private static String text(DeviceScreen screen, int id) {
        return ((TextView) screen.activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down and an up event at (1,1) instead of calling performClick, so a touch listener
     * on the view sees the gesture as a real tap would deliver it.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Fills the password field of the newest dialog and submits it, then gives the battery round
     * trip 3 s of looper time.
     */
    private static void enterPassword(String password) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.findViewById(R.id.bt_dialog_submit).performClick();
        idle(3000);
    }

    @Test
    public void homeShowsTheBatterysChargeVoltageCurrentAndTemperature() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        assertEquals("Connected", text(screen, R.id.tv_connect_state));
        // Only the figures are matched, so units or words around them may change without breaking
        // the test.
        assertTrue(text(screen, R.id.tv_battery_voltage), text(screen, R.id.tv_battery_voltage).contains("26.68"));
        assertTrue(text(screen, R.id.tv_battery_current), text(screen, R.id.tv_battery_current).contains("2.50"));
        assertEquals(75, ((BatteryView) screen.activity.findViewById(R.id.bv_bat_soc)).getPower());
        // The thermometer is laid out at 80×200 before drawing so onDraw gets a nonzero tube
        // width; the recording canvas keeps every text drawn.
        ViewsTest.RecordingCanvas canvas = new ViewsTest.RecordingCanvas();
        ThermometerView thermometer = screen.activity.findViewById(R.id.tv_bat_temp);
        thermometer.layout(0, 0, 80, 200);
        thermometer.draw(canvas);
        // Only the value is drawn as text, so the list holds exactly 27°C.
        assertEquals("[27°C]", canvas.texts.toString());
    }

    @Test
    public void homeReadsTheCellsOnAPhoneThatWritesADecimalComma() throws Exception {
        Locale before = Locale.getDefault();
        // Under Lithuanian defaults decimals are written with a comma, and the charge must still
        // come out at 75, as it does under the default locale.
        Locale.setDefault(new Locale("lt", "LT"));
        try {
            DeviceScreen screen = new DeviceScreen().connect();
            idle(3000);
            assertEquals(75, ((BatteryView) screen.activity.findViewById(R.id.bv_bat_soc)).getPower());
        } finally {
            // The default locale is restored even on failure, since every later test in the same
            // JVM shares it.
            Locale.setDefault(before);
        }
    }

    @Test
    public void onOffFromHomeReachesTheBatteryAndItsNewStateShows() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        // The label reads Off before the tap. After confirming, the battery must store onOff 0 and
        // the label must read On.
        assertEquals("Off", text(screen, R.id.tv_power));
        tap(screen.activity.findViewById(R.id.ll_power));
        idle(500);
        // The positive button sends the write; 5 s covers the write and the following read of the
        // state.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(5000);
        assertEquals("0", screen.battery.get("onOff"));
        assertEquals("On", text(screen, R.id.tv_power));
    }

    @Test
    public void homeSharesTheConnectedBatterysLogThroughTheFileProvider() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        tap(screen.activity.findViewById(R.id.ll_log_share));
        idle(1000);
        // The started intent is the share chooser. The send intent sits in its EXTRA_INTENT and
        // carries the log as EXTRA_STREAM.
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(screen.activity).getNextStartedActivity();
        android.net.Uri log = ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT))
                .getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // The URI must use the app's file provider authority; the content resolver then opens it
        // below.
        assertEquals("com.pelmenia.ble_lt_sdk_app.fileProvider", log.getAuthority());
        try (java.io.InputStream in = screen.activity.getContentResolver().openInputStream(log)) {
            String text = new String(in.readAllBytes());
            // The log must name the battery's MAC and its firmware version.
            assertTrue(text, text.contains("mac:C4:7C:8D:6A:3B:21") && text.contains("RDG48V20AR105-2026-01CA"));
        }
    }

    @Test
    public void passwordDialogRefusesAWrongPasswordAndAcceptsTheBatterysOwn() throws Exception {
        DeviceScreen screen = new DeviceScreen();
        // The password is set before connect so the battery holds it from the first exchange.
        screen.battery.set("password", "4321");
        screen.connect();
        // Right after connecting no password is checked, and a wrong one still leaves it at 0
        // after 5 more seconds.
        assertEquals(0, BatteryPair.getInstance().getPrimaryBattery().getBatCheckPassword());
        enterPassword("1234");
        idle(5000);
        assertEquals(0, BatteryPair.getInstance().getPrimaryBattery().getBatCheckPassword());
        // onCommand(86, "") runs before the second entry, which must find a password dialog to
        // fill.
        screen.activity.onCommand(86, "");
        enterPassword("4321");
        assertEquals(1, BatteryPair.getInstance().getPrimaryBattery().getBatCheckPassword());
        assertEquals("Password checked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBatteryPasswordIsChangedOnceItsOwnIsChecked() throws Exception {
        DeviceScreen screen = new DeviceScreen();
        screen.battery.set("password", "4321");
        screen.connect();
        enterPassword("4321");
        // the poll loop reloads the saved devices meanwhile
        idle(10000);
        screen.tab(R.id.bt_set_fragment);
        // 8642 shares its checksum with other passwords: each change frame must code its digits
        for (int change = 0; change < 12; change++) {
            screen.activity.findViewById(R.id.tv_check_password).performClick();
            idle(500);
            enterPassword("8642");
            assertEquals("8642", screen.battery.get("password"));
            assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        }
        // the app opened again checks the password it stored
        screen.activity.finish();
        // Finishing and building a new DeviceActivity replays the app start. 15 s lets it
        // reconnect and send the stored password, which the battery must accept.
        screen.activity = org.robolectric.Robolectric.buildActivity(DeviceActivity.class).setup().get();
        idle(15000);
        assertEquals(1, BatteryPair.getInstance().getPrimaryBattery().getBatCheckPassword());
    }

    @Test
    public void settingsChecksForABatteryUpdateAgainAfterFindingNone() throws Exception {
        // version.json lists the battery's own version, so each check finds no update.
        DeviceScreen.appFile("version.json", "{\"RDG48V20AR1CA\":\"RDG48V20AR105-2026-01CA\"}");
        DeviceScreen screen = new DeviceScreen().connect();
        screen.tab(R.id.bt_set_fragment);
        AlertDialog shown = null;
        for (int tap = 0; tap < 2; tap++) {
            screen.activity.findViewById(R.id.tv_bat_update).performClick();
            idle(1000);
            // Each tap must open a new dialog: the first is compared with null, the second with
            // the one dismissed before it.
            assertNotSame(shown, dialog());
            shown = dialog();
            assertEquals("Not now", org.robolectric.Shadows.shadowOf(shown).getMessage().toString());
            // Dismissed before the next tap, so the second check runs with no dialog left open.
            shown.dismiss();
        }
    }

    @Test
    public void settingsOpensTheActivationScreenWhichCopiesAndSharesTheAppId() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        screen.tab(R.id.bt_set_fragment);
        screen.activity.findViewById(R.id.tv_activity).performClick();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), started.getComponent().getClassName());
        // The activation screen is built from the same intent Settings started, so any extras it
        // carries reach the screen.
        ActivationActivity activation = org.robolectric.Robolectric.buildActivity(ActivationActivity.class, started).setup().get();
        String id = ((TextView) activation.findViewById(R.id.tv_iccid)).getText().toString();
        assertEquals(BaseActivity.getAppDeviceId(), id);
        // Copying must both set the clipboard's primary clip and start a share chooser whose inner
        // intent carries the id as EXTRA_TEXT.
        activation.findViewById(R.id.bt_copy_iccid).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activation.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(activation).getNextStartedActivity();
        assertEquals(id, ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getStringExtra(android.content.Intent.EXTRA_TEXT));
    }

    @Test
    public void thePollLoopSetsAnActivatedBatterysClockToTheNetworkTime() throws Exception {
        try (LocalHost host = new LocalHost()) {
            // An empty /time body is served; the test checks only the clock the battery ends with.
            host.files.put("/time", new byte[0]);
            // version.json points time_mian_url at LocalHost's /time path.
            DeviceScreen.appFile("version.json", "{\"time_mian_url\":\"http://www.download-host.example/time\"}");
            DeviceScreen screen = new DeviceScreen();
            // The battery's clock starts on a date other than today, so a match can only come from
            // the app writing it.
            screen.battery.set("rtc", "250601");
            screen.connect();
            // 10 s of looper time lets the poll loop read the clock and write the new one.
            idle(10000);
            assertEquals(new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date()), screen.battery.get("rtc"));
        }
    }

    @Test
    public void aBatteryThatLeavesRangeShowsTheLostLinkAndIsConnectedAgainWhenBack() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        // Once the battery is out of range, the state must show Connecting… within 3 s.
        screen.battery.inRange(false);
        idle(3000);
        assertEquals("Connecting…", text(screen, R.id.tv_connect_state));
        // the app tries again, and after the connection timeout offers to retry
        idle(15000);
        assertEquals("Disconnect", text(screen, R.id.tv_connect_state));
        // The battery comes back before the retry is pressed, so the retried connection can
        // succeed within 20 s.
        screen.battery.inRange(true);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(20000);
        assertEquals("Connected", text(screen, R.id.tv_connect_state));
    }

    @Test
    public void aWrongRechargeCodeIsRefused() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        screen.tab(R.id.bt_control_fragment);
        ((EditText) screen.activity.findViewById(R.id.et_recharge_code)).setText("0123456789ABCDEF0123456789ABCDEF");
        // The 32-character code must be refused with the Check failed toast.
        screen.activity.findViewById(R.id.bt_recharge).performClick();
        idle(3000);
        assertEquals("Check failed", ShadowToast.getTextOfLatestToast());
        // Nothing may have reached 0x0393, so the refusal happens before any write.
        assertEquals(null, screen.battery.written.get(0x0393));
    }

    @Test
    public void leavingTheControlTabStopsItsRefresh() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        screen.tab(R.id.bt_control_fragment);
        ControlFragment control = (ControlFragment) screen.activity.getFragmentManager().findFragmentById(R.id.fm_show);
        screen.tab(R.id.bt_device_fragment);
        // The private uiHandler and refreshTask fields are read by reflection; renaming either
        // makes getDeclaredField throw NoSuchFieldException.
        Field handler = ControlFragment.class.getDeclaredField("uiHandler"), task = ControlFragment.class.getDeclaredField("refreshTask");
        handler.setAccessible(true);
        task.setAccessible(true);
        // After leaving the tab, the handler must hold no pending post of the refresh task.
        assertFalse(((Handler) handler.get(control)).hasCallbacks((Runnable) task.get(control)));
    }

    @Test
    public void settingsWritesTheAntiTheftDaysToTheBattery() throws Exception {
        // only an owner, who has checked a password of their own, may set it
        DeviceScreen screen = new DeviceScreen();
        screen.battery.set("password", "4321");
        screen.connect();
        enterPassword("4321");
        // the pairing knows its owner from the next connection on
        screen.activity.findViewById(R.id.ll_add).performClick();
        // 15 s lets the saved device connect again so the pairing records its owner.
        idle(15000);
        screen.tab(R.id.bt_set_fragment);
        ((Switch) screen.activity.findViewById(R.id.s_theft_proof)).setChecked(true);
        ((EditText) screen.activity.findViewById(R.id.et_tp_day)).setText("30");
        // With anti-theft on and 30 days entered, the battery must store theftDays 30 and theft 1.
        screen.activity.findViewById(R.id.bt_send).performClick();
        idle(3000);
        assertEquals("30", screen.battery.get("theftDays"));
        assertEquals("1", screen.battery.get("theft"));
        assertEquals("Anti-theft set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutALicenceTheCheckCodeAndManageTabsAreHidden() throws Exception {
        DeviceScreen screen = new DeviceScreen().connect();
        // This test sets up no licence, so of these views only the control tab stays visible.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.bt_check_fragment).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.tv_gen_code).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.bt_manage_fragment).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.bt_control_fragment).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void updateRecordLogsInAndShowsTheDownloadedLog() throws Exception {
        try (LocalHost host = new LocalHost()) {
            // The log body is served as GB2312 bytes under the path that bt_log_qt_v1 fetches,
            // while zh-rCN runs the app in simplified Chinese.
            host.files.put("/download/RDG12VQT_V1CA/log.text", "V1.05: charge limit raised".getBytes("GB2312"));
            // user.json holds a single account with power FF; logging in with it opens the log
            // choice.
            DeviceScreen.appFile("user.json", "[{\"userName\":\"fitter\",\"password\":\"pw1\",\"power\":\"FF\"}]");
            DeviceScreen screen = new DeviceScreen().connect();
            screen.tab(R.id.bt_set_fragment);
            screen.activity.findViewById(R.id.tv_bat_update_record).performClick();
            idle(500);
            AlertDialog login = dialog();
            ((EditText) login.findViewById(R.id.et_user_name)).setText("fitter");
            ((EditText) login.findViewById(R.id.et_password)).setText("pw1");
            // Submitting the login must open the dialog with the log buttons; 500 ms lets it
            // appear.
            login.findViewById(R.id.bt_submit).performClick();
            idle(500);
            dialog().findViewById(R.id.bt_log_qt_v1).performClick();
            idle(3000);
            // Whitespace around the shown text is ignored, but the words must match the served
            // body.
            assertEquals("V1.05: charge limit raised", ((TextView) dialog().findViewById(R.id.tv_log)).getText().toString().trim());
        }
    }
}
