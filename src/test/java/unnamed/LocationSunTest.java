/*
 * Checks SunCalc.riseSetTime at Moscow on a summer solstice: results are minutes after 0h UTC, so
 * the local UTC+3 times are shifted back three hours, within three minutes.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Sunrise and sunset.
 */
public class LocationSunTest {

    @Test
    public void moscowSolsticeRiseAndSetMatchPublishedTimes() {
        // 2021-06-21 0h UTC; published for Moscow: sunrise 03:44, sunset 21:18 (UTC+3)
        double jd = 2459386.5;
        double rise = SunCalc.riseSetTime(true, jd, 55.7558, 37.6173, 90.833);
        double set = SunCalc.riseSetTime(false, jd, 55.7558, 37.6173, 90.833);
        assertEquals((3 - 3) * 60 + 44, rise, 3);
        assertEquals((21 - 3) * 60 + 18, set, 3);
    }
}
