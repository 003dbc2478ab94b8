/*
 * Robolectric tests that drive StartActivity through its first-run consent dialog, its update
 * check, and its licence and network-time lookups, with LocalHost serving the files the app
 * fetches. The consent tests read the dialog after idle(500). They follow each started activity by
 * building the named class themselves, since Robolectric only records the intent and starts
 * nothing. The remaining startup tests set firstFlag to 2 first, and then expect the update prompt
 * or the guide rather than the consent dialog. Each test that needs the host opens it in
 * try-with-resources, so the host is closed even when an assertion fails.
 */
package com.pelmenia.lt.ui;

import static com.pelmenia.lt.ui.DeviceScreen.dialog;
import static com.pelmenia.lt.ui.DeviceScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelmenia.lt.LocalHost;
import com.pelmenia.lt.R;
import com.pelmenia.lt.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Takes the oldest started intent not yet read from Robolectric's record of this activity, or
     * null when none is waiting; each call removes what it returns.
     */
    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void agreeingGoesOnThroughTheGuideToTheDeviceScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(500);
        AlertDialog consent = dialog();
        consent.findViewById(R.id.bt_submit).performClick();
        // The clock is run 4000 ms after the agree tap so that whatever the app schedules before
        // leaving the start screen has run before the intent is read.
        idle(4000);
        assertEquals(GuideActivity.class.getName(), next(start).getComponent().getClassName());
        // The guide is built from its class with a default intent, not from the recorded one, so
        // it starts without any extras the start screen may have added.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Taps one to three must start nothing; because next removes what it returns, a null here
        // also means no intent is left queued for the fourth check.
        for (int tap = 0; tap < 3; tap++) {
            guide.findViewById(R.id.iv_guide).performClick();
            assertNull(next(guide));
        }
        // Only the fourth tap leaves the guide, and it goes to DeviceActivity.
        guide.findViewById(R.id.iv_guide).performClick();
        assertEquals(DeviceActivity.class.getName(), next(guide).getComponent().getClassName());
    }

    @Test
    public void theConsentLinksOpenTheUserAgreementAndThePrivacyPolicy() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(500);
        TextView content = dialog().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        List<String> pages = new ArrayList<>();
        // Each clickable span in the consent text is clicked in turn; its page is built from the
        // class named in the started intent and identified through the URL its WebView last
        // loaded.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(content);
            android.app.Activity page = Robolectric.buildActivity(
                    Class.forName(next(start).getComponent().getClassName()).asSubclass(android.app.Activity.class)).setup().get();
            String url = shadowOf((WebView) page.findViewById(R.id.wv_terms)).getLastLoadedUrl();
            // The loaded URL names an asset, so the asset URL prefix is cut off to open the same
            // file through the AssetManager.
            try (java.io.InputStream asset = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
                // The regex keeps only the text between the h3 tags, with (?s) letting the match
                // run across line breaks; a page with no h3 would be kept whole.
                pages.add(new String(asset.readAllBytes()).replaceAll("(?s).*<h3>(.*)</h3>.*", "$1"));
            }
        }
        // Sorting by natural order makes the check independent of span order, since Privacy Policy
        // sorts before User Agreement.
        pages.sort(null);
        assertEquals("[Privacy Policy, User Agreement]", pages.toString());
    }

    @Test
    public void disagreeingEndsTheApp() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(500);
        // System.exit would stop the JVM running the tests, so a SecurityManager is put in that
        // turns an exit into a SecurityException carrying its status; the previous manager is kept
        // so it can be put back.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other permission check passes, so the app's code and the restore in the
            // finally block keep working under this manager.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // Cancel is expected to call System.exit(0), which surfaces here as the exception
            // message exit 0.
            dialog().findViewById(R.id.bt_cancel).performClick();
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // After the exit attempt the activity must be finishing with nothing started, so the app
        // ends instead of moving on to the guide.
        assertTrue(start.isFinishing());
        assertNull(next(start));
    }

    @Test
    public void aNewerAppVersionAsksToUpdateAndAnApkOfAnotherSignerIsRefused() throws Exception {
        // The host serves bytes at the APK path that are not an APK of this app, together with a
        // version file that announces versionCode 99 and English update notes.
        try (LocalHost host = new LocalHost()) {
            host.files.put("/download/RDG_TOOLS.apk", "not an apk of this app".getBytes());
            String version = "{\"appVersion\":{\"versionCode\":99,\"versionName\":\"9.9\",\"update_content_en\":\"faster\"}}";
            host.files.put("/download/version.json", version.getBytes());
            SettingsStore.setFirstFlag(RuntimeEnvironment.getApplication(), "firstFlag", 2);
            Robolectric.buildActivity(StartActivity.class).setup();
            idle(3000);
            AlertDialog update = dialog();
            assertTrue(shadowOf(update).getMessage().toString().contains("faster"));
            // Accepting starts the download; 3000 ms later the failure toast must be the latest
            // one, and no copy of the refused package may be left in external storage.
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(3000);
            assertEquals("更新失败！", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(Environment.getExternalStorageDirectory(), "RDG_TOOLS.apk").exists());
        }
    }

    @Test
    public void theLastVersionFileIsReadWhenTheHostHasNoNewOne() throws Exception {
        try (LocalHost host = new LocalHost()) {
            // The version file is written through DeviceScreen.appFile instead of being served by
            // the host, and the prompt must still show the notes it holds.
            DeviceScreen.appFile("version.json", "{\"appVersion\":{\"versionCode\":99,\"update_content_en\":\"faster\"}}");
            SettingsStore.setFirstFlag(RuntimeEnvironment.getApplication(), "firstFlag", 2);
            Robolectric.buildActivity(StartActivity.class).setup();
            idle(3000);
            assertTrue(shadowOf(dialog()).getMessage().toString().contains("faster"));
        }
    }

    @Test
    public void aVersionFileCutShortIsNotKeptAndTheAppGoesOn() throws Exception {
        try (LocalHost host = new LocalHost()) {
            // The host holds a complete JSON version file, but because its path is in cut it is
            // sent short; nothing may then be saved as version.json, and start must still go on to
            // the guide.
            host.files.put("/download/version.json", "{\"appVersion\":{\"versionCode\":99}}".getBytes());
            host.cut.add("/download/version.json");
            SettingsStore.setFirstFlag(RuntimeEnvironment.getApplication(), "firstFlag", 2);
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            idle(4000);
            assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "version.json").exists());
            assertEquals(GuideActivity.class.getName(), next(start).getComponent().getClassName());
        }
    }

    @Test
    public void aLicenceTheHostServesPastItsExpiryIsRefused() throws Exception {
        // The licence path on the host is built from the device id, which is read after
        // BaseActivity has been created once.
        Robolectric.buildActivity(BaseActivity.class).create();
        String id = BaseActivity.getAppDeviceId();
        try (LocalHost host = new LocalHost()) {
            host.files.put("/download/control/" + id + ".key",
                    ("{\"id\":\"" + id + "\",\"expiryDate\":\"20250101\",\"cancelFlag\":0,\"accountManagement\":1}").getBytes());
            SettingsStore.setFirstFlag(RuntimeEnvironment.getApplication(), "firstFlag", 2);
            Robolectric.buildActivity(StartActivity.class).setup();
            idle(3000);
            // The key file is downloaded and kept under the same name in the files dir, yet
            // loadAuthority must give null because the expiry in it has passed.
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), id + ".key").exists());
            assertNull(BaseActivity.loadAuthority());
        }
    }

    @Test
    public void theNetworkTimeComesFromTheSubUrlWhenTheMainOneIsDown() throws Exception {
        // a new process: no time taken and no tries made yet
        for (String name : new String[]{"serverTime", "retryCount"}) {
            java.lang.reflect.Field field = BaseActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            // serverTime goes back to null and retryCount to 0; setAccessible lets the test write
            // the fields even if they are not public.
            field.set(null, name.equals("retryCount") ? 0 : null);
        }
        try (LocalHost host = new LocalHost()) {
            // The version file's main time URL points at a host that is not served, and its sub
            // URL at the download host, whose /time reply has an empty body.
            host.files.put("/time", new byte[0]);
            DeviceScreen.appFile("version.json", "{\"time_mian_url\":\"http://www.time-down.example/time\","
                    + "\"time_sub_url\":\"http://www.download-host.example/time\"}");
            BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
            // The lookup finishes later, so the test polls up to 50 times at 100 ms each, five
            // seconds in all, before checking the time.
            for (int wait = 0; wait < 50 && activity.getServerTime() == null; wait++) {
                Thread.sleep(100);
            }
            // The time taken must lie within one minute of the local clock.
            assertTrue(Math.abs(activity.getServerTime().getTime() - System.currentTimeMillis()) < 60000);
        }
    }
}
