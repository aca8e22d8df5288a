package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMillisecondsAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
    }

    @Test
    public void addsHoursFromOneHourOn() {
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("2:03:04", TimeFormatter.format(7384000));
    }
}
