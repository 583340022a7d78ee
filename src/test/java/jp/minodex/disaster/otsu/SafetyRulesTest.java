package jp.minodex.disaster.otsu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.TimeZone;

import jp.minodex.core.application.AppUtil;

import static org.junit.Assert.assertEquals;

/** Rules the safety jobs rest on: the group code and the dates shown for Person Finder records. */
@RunWith(RobolectricTestRunner.class)
public class SafetyRulesTest {

    /** The group code: lower-case hex MD5 (two digits a byte) applied 1382 times. */
    @Test
    public void groupCodeIsMd5AppliedThirteenHundredEightyTwoTimes() throws Exception {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", AppUtil.MD5("a"));
        String expected = "a";
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (int i = 0; i < 1382; i++) {
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest(expected.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            expected = hex.toString();
        }
        assertEquals(expected, AppUtil.MD5000("a"));
    }

    /** PFIF entry dates are GMT; on a device in Japan they are shown in JST, across the date line too. */
    @Test
    public void entryDatesAreShownInJst() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals("2024-07-10 11:00:00(JST)", AppUtil.parseEntryDate("2024-07-10T02:00:00Z"));
            assertEquals("2025-01-01 05:30:00(JST)", AppUtil.parseEntryDate("2024-12-31T20:30:00Z"));
            assertEquals("", AppUtil.GMT2JST("2024-07-10 02:00"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
