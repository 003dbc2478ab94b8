package com.pelmenia.lt.ui;

import android.os.SystemClock;

import com.pelmenia.lt.config.AuthorityControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * A licence held in memory for the tests behind it: BaseActivity.loadAuthority returns it as the
 * app's own check would return a valid one. No key file is written or served.
 */
@Implements(BaseActivity.class)
public class HeldLicence extends ShadowActivity {
    public static AuthorityControl licence;

    @Implementation
    protected static AuthorityControl loadAuthority() {
        AuthorityControl.setInstance(licence);
        return licence;
    }

    /**
     * An administrator's licence: every area ("FF") and every permission. BaseActivity, which this
     * shadows, reads the test clock as its wall clock: it is set to the real time.
     */
    public static void hold() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        licence = AuthorityControl.getNewInstance();
        licence.setDistrictCode(new String[]{"FF"});
        licence.setDistrictName(new String[]{"All"});
        licence.setExpiryDate("20991231");
        licence.setAccountManagement(1);
        licence.setGenRechargeCode(1);
        licence.setGenChangeModeCode(1);
        licence.setGenRechargeCode1(1);
        licence.setGenChangeModeCode1(1);
        licence.setGenUnlockCode(1);
        licence.setLookVol(1);
    }
}
