package com.pelmenia.lt.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelmenia.lt.config.AuthorityControl;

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

    private File licence(String json) throws IOException {
        File file = new File(activity.getFilesDir(), BaseActivity.getAppDeviceId() + ".key");
        try (FileWriter out = new FileWriter(file)) {
            out.write(json);
        }
        return file;
    }

    @Test
    public void missingCancelledExpiredAndUndatedLicencesAreRefused() throws IOException {
        assertNull(BaseActivity.loadAuthority());
        licence("{\"id\":\"1\",\"expiryDate\":\"20991231\",\"cancelFlag\":1,\"accountManagement\":1}");
        assertNull(BaseActivity.loadAuthority());
        licence("{\"id\":\"1\",\"expiryDate\":\"20250101\",\"cancelFlag\":0,\"accountManagement\":1}");
        assertNull(BaseActivity.loadAuthority());
        licence("{\"id\":\"1\",\"cancelFlag\":0,\"accountManagement\":1}");
        assertNull(BaseActivity.loadAuthority());
        assertNull(AuthorityControl.getInstance());
        File broken = licence("{\"id\":");
        assertNull(BaseActivity.loadAuthority());
        assertFalse(broken.exists());
    }
}
