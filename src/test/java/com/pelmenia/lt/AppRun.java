package com.pelmenia.lt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmenia.lt.ui.DeviceScreen;
import com.pelmenia.lt.ui.GuideActivity;
import com.pelmenia.lt.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. It starts the app from its launcher with Bluetooth and
 * location on, agrees, taps through the guide, scans for the battery stand-in that -Dbattery.state
 * describes, saves it, and prints the texts of the device screen's visible views.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        DeviceScreen screen = new DeviceScreen();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        DeviceScreen.idle(500);
        DeviceScreen.dialog().findViewById(R.id.bt_submit).performClick();
        DeviceScreen.idle(4000);
        System.out.println("started: " + shadowOf(start).getNextStartedActivity().getComponent().getShortClassName());
        Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        for (int tap = 0; tap < 4; tap++) {
            guide.findViewById(R.id.iv_guide).performClick();
        }
        System.out.println("started: " + shadowOf(guide).getNextStartedActivity().getComponent().getShortClassName());
        screen.connect();
        System.out.println("--- the device screen shows:");
        print(screen.activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
