package com.fendario.android.lib.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The weekly content-update cycle that Home's "update available" banner and the sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    private static final long HOUR = 3600 * 1000L;

    @Test
    public void cycleTurnsOverAtFridayNoonUtcEverySevenDays() {
        // 1970-01-02 12:00 UTC (a Friday) starts cycle 0; 1970-01-09 12:00 UTC starts cycle 1.
        long firstCycleStart = 36 * HOUR;
        assertEquals(0, DateUtil.getCycleVersion(firstCycleStart));
        assertEquals(0, DateUtil.getCycleVersion(firstCycleStart + 7 * 24 * HOUR - 1000));
        assertEquals(1, DateUtil.getCycleVersion(firstCycleStart + 7 * 24 * HOUR));
        assertEquals(2, DateUtil.getCycleVersion(1209600000L + 7 * 24 * HOUR));
    }
}
