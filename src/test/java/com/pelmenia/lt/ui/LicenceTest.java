/*
 * Checks BaseActivity.loadAuthority against real key files in the app's files folder, named after
 * the app's device ID. It also checks the activation screen's import of such a file through the
 * file picker. Each test starts with a newly created BaseActivity, whose files folder licence
 * writes into.
 */
package com.pelmenia.lt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.pelmenia.lt.R;

import com.pelmenia.lt.config.AuthorityControl;
import com.pelmenia.lt.ui.file.FileSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private BaseActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BaseActivity.class).create().get();
    }

    /**
     * Writes json to the key file that loadAuthority reads, replacing any earlier content, and
     * returns that file.
     */
    private File licence(String json) throws IOException {
        File file = new File(activity.getFilesDir(), BaseActivity.getAppDeviceId() + ".key");
        try (FileWriter out = new FileWriter(file)) {
            out.write(json);
        }
        return file;
    }

    @Test
    public void missingCancelledExpiredAndUndatedLicencesAreRefused() throws IOException {
        // No key file exists yet.
        assertNull(BaseActivity.loadAuthority());
        // cancelFlag 1 is refused even with a far expiry.
        licence("{\"id\":\"1\",\"expiryDate\":\"20991231\",\"cancelFlag\":1,\"accountManagement\":1}");
        assertNull(BaseActivity.loadAuthority());
        // A past expiry date is refused.
        licence("{\"id\":\"1\",\"expiryDate\":\"20250101\",\"cancelFlag\":0,\"accountManagement\":1}");
        assertNull(BaseActivity.loadAuthority());
        // A key with no expiryDate at all is refused.
        licence("{\"id\":\"1\",\"cancelFlag\":0,\"accountManagement\":1}");
        assertNull(BaseActivity.loadAuthority());
        // A refused load leaves no current AuthorityControl instance.
        assertNull(AuthorityControl.getInstance());
        File broken = licence("{\"id\":");
        assertNull(BaseActivity.loadAuthority());
        // An unparsable key is refused and its file deleted.
        assertFalse(broken.exists());
    }

    @Test
    public void theActivationScreenImportsAPickedKeyFileWhichIsRefusedOnceExpired() throws IOException {
        // The key and a .bin file go into the same download folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/WeiXin");
        dir.mkdirs();
        String name = BaseActivity.getAppDeviceId() + ".key";
        try (FileWriter out = new FileWriter(new File(dir, name))) {
            out.write("{\"id\":\"1\",\"expiryDate\":\"20250101\",\"cancelFlag\":0,\"accountManagement\":1}");
        }
        new File(dir, "firmware.bin").createNewFile();
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        activation.findViewById(R.id.bt_action_app).performClick();
        Intent pick = shadowOf(activation).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(FileSelectActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.lv_file);
        // The picker lists a single file, the key; the .bin is left out.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(name, ((File) list.getAdapter().getItem(0)).getName());
        list.performItemClick(null, 0, 0);
        // The picker's result intent is handed back to the activation screen as its activity
        // result.
        shadowOf(activation).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The import copies the key into the files folder, yet the key is still refused because
        // its expiry is past.
        assertTrue(new File(activation.getFilesDir(), name).exists());
        assertNull(BaseActivity.loadAuthority());
    }
}
