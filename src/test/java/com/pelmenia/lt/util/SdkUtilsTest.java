/*
 * Checks compareFirmwareVersion's result codes and buildDeviceId against fixed battery firmware
 * names.
 */
package com.pelmenia.lt.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SdkUtilsTest {
    /**
     * Each name gets a trailing NUL byte before it is passed, and the third argument is always
     * true here.
     */
    private static int compare(String local, String firmware) {
        return SdkUtils.compareFirmwareVersion((local + "\0").getBytes(), (firmware + "\0").getBytes(), true);
    }

    @Test
    public void firmwareVersionsCompareByHardwareBodyAndBuild() {
        String local = "LTB48V20AR105-2026-0CA";
        // The codes expected are 1 for the same name, -4 for a newer build number, 0 for an older
        // one, -3 for another digit after R, -2 for another voltage or trailing code, and -1 when
        // the local name lacks the part after the dash.
        assertEquals(1, compare(local, local));
        assertEquals(-4, compare(local, "LTB48V20AR107-2026-0CA"));
        assertEquals(0, compare(local, "LTB48V20AR103-2026-0CA"));
        assertEquals(-3, compare(local, "LTB48V20AR205-2026-0CA"));
        assertEquals(-2, compare(local, "LTB60V20AR105-2026-0CA"));
        assertEquals(-2, compare(local, "LTB48V20AR105-2026-0GD"));
        assertEquals(-1, compare("LTB48V20AR105", local));
    }

    @Test
    public void debugBuildsNeverCountAsOlder() {
        // With T in place of R, an older local build gives 0 instead of -4.
        assertEquals(0, compare("LTB48V20AT105-2026-0CA", "LTB48V20AT107-2026-0CA"));
    }

    @Test
    public void anUpgradeRecordNamesABatteryByItsNumberAndModel() {
        assertEquals("R105_CA", SdkUtils.buildDeviceId("RDG48V20AR105-2026-01CA"));
        // a 24 V name of thirteen characters
        assertEquals("R105_C8", SdkUtils.buildDeviceId("RDG24V20AR105"));
    }
}
