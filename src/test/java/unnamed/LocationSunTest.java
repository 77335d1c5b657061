package unnamed;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

import server.StubMapServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 7's cell answer as LocationResponse reads it, and job 13's sunrise and sunset.
 */
public class LocationSunTest {

    private static LocationResponse lookup(StubMapServer stub, int lac, int cellId) throws Exception {
        LocationResponse response = new LocationResponse();
        try (InputStream in = new URL(stub.url() + "/cellid_location/?lac=" + lac + "&cellid=" + cellId).openStream()) {
            assertTrue(response.parse(in));
        }
        return response;
    }

    @Test
    public void cellAnswerGivesPlaceAndAccuracyAndUnknownCellAnError() throws Exception {
        StubMapServer stub = new StubMapServer().start();
        try {
            LocationResponse known = lookup(stub, 7812, 2001);
            assertFalse(known.hasError());
            assertEquals(59.939095, known.latitude, 1e-5);
            assertEquals(30.315868, known.longitude, 1e-5);
            // 1200 m accuracy: map units of the zoom-23 plane times metres per unit at this latitude
            double metresPerUnit = 40075016.7 / (1L << 31) * Math.cos(Math.toRadians(known.latitude));
            assertEquals(1200, known.distance * metresPerUnit, 12);

            LocationResponse unknown = lookup(stub, 7812, 9);
            assertTrue(unknown.hasError());
            assertNull(unknown.errorMessage);
        } finally {
            stub.stop();
        }
    }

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
