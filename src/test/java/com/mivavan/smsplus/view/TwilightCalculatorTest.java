package com.mivavan.smsplus.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Night mode "by location" (CONFIG.NIGHT_MODE activation 1) rests on this day/night rule. */
public class TwilightCalculatorTest {

    private static int state(String utc, double lat, double lon) {
        TwilightCalculator t = new TwilightCalculator();
        t.calculateTwilight(java.time.Instant.parse(utc).toEpochMilli(), lat, lon);
        return t.mState;
    }

    @Test
    public void tellsDayFromNightBySunriseAndSunset() {
        // London at midsummer: sunrise about 03:43 and sunset about 20:21 UTC
        assertEquals(TwilightCalculator.NIGHT, state("2026-06-21T03:00:00Z", 51.5, -0.12));
        assertEquals(TwilightCalculator.DAY, state("2026-06-21T04:30:00Z", 51.5, -0.12));
        assertEquals(TwilightCalculator.DAY, state("2026-06-21T20:00:00Z", 51.5, -0.12));
        assertEquals(TwilightCalculator.NIGHT, state("2026-06-21T21:00:00Z", 51.5, -0.12));
        // Tokyo in December: its day runs from about 21:47 to 07:32 UTC, across midnight
        assertEquals(TwilightCalculator.DAY, state("2026-12-21T02:00:00Z", 35.7, 139.7));
        assertEquals(TwilightCalculator.NIGHT, state("2026-12-21T12:00:00Z", 35.7, 139.7));
        // polar night and midnight sun
        assertEquals(TwilightCalculator.NIGHT, state("2026-12-21T12:00:00Z", 80, 0));
        assertEquals(TwilightCalculator.DAY, state("2026-06-21T00:00:00Z", 80, 0));
    }
}
