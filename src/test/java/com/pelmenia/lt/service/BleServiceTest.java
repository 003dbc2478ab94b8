/*
 * Serves a version list that names a newer firmware for the saved battery's type, then starts
 * BleService. It expects the service's update notification to name the saved battery.
 */
package com.pelmenia.lt.service;

import static com.pelmenia.lt.ui.DeviceScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelmenia.lt.LocalHost;
import com.pelmenia.lt.R;
import com.pelmenia.lt.ui.DeviceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    @Test
    public void aNewerFirmwareForASavedBatteryIsNotified() throws Exception {
        try (LocalHost host = new LocalHost()) {
            host.files.put("/download/version.json", "{\"RDG48V20AR1CA\":\"RDG48V20AR107-2026-01CA\"}".getBytes());
            // the battery saved as "Van" runs RDG48V20AR105-2026-01CA
            new DeviceScreen().connect();
            Robolectric.buildService(BleService.class).create();
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits at most 50 steps of 100 ms, 5 s of looper time, and stops as soon as any
            // notification is posted.
            for (int wait = 0; wait < 50 && shadowOf(manager).size() == 0; wait++) {
                idle(100);
            }
            // The notification is read under id 0x109. Its text is the saved name, two spaces,
            // then the update string, compared after trimming.
            Notification notification = shadowOf(manager).getNotification(0x109);
            assertEquals("Van  " + RuntimeEnvironment.getApplication().getString(R.string.str_update_new),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        }
    }
}
