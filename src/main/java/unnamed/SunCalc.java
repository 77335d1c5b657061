package unnamed;

// Approximate sunrise and sunset calculation for a given Julian day and location.

public final class SunCalc {
    private static final double toDegrees(double aRadians) {
        return (aRadians * 180.0 / Math.PI);
    }
    private static final double toRadians(double aDegrees) {
        return (aDegrees * Math.PI / 180.0);
    }

    /**
     * Mean longitude in degrees, wrapped into [0, 360]; at century 0 it is 280.46646.
     */
    private static final double meanLongitude(double aCentury) {
        double longitude = 280.46646 + aCentury * ( 36000.76983 + aCentury * 0.0003032);
        while (longitude > 360) {
            longitude -= 360;
        }
        while (longitude < 0) {
            longitude += 360;
        }
        return longitude;
    }

    /**
     * Mean anomaly in degrees, not wrapped; it is only used through sin and cos.
     */
    private static final double meanAnomaly(double aCentury) {
        return 357.52911 + aCentury * (35999.05029 - 0.0001537 * aCentury);
    }

    //    Calculates the obliquity of the plane of the Earth's orbit
    //    (oblique to the plane of the Earth's equator).
    private static final double obliquity(double aCentury) {
        double seconds = 21.448 - aCentury * (46.8150 + aCentury * ( 0.00059 - aCentury * (0.001813)));
        return 23.0 + (26.0 + (seconds / 60.0)) / 60.0 + 0.00256 * Math.cos(toRadians(125.04 - 1934.136 * aCentury));
    }

    //    Returns the event time in minutes;
    //    isRise = true  -> sunrise
    //    isRise = false -> sunset
    public static final double riseSetTime(boolean isRise, double jdt, double latitude, double longitude, double zenith) {
        // Event time in minutes; starting at 0 makes the first pass use jdt itself.
        double result = 0.0;
        //
        // run loop twice; the first iteration gives an estimate of the event time,
        // the second iteration uses that estimate to improve accuracy
        for (int i = 0; i < 2; ++i) {
            // Advance the day by the estimate, converted with 1440 minutes per day.
            double jd = jdt + result / 1440.0;
            // Julian centuries since the J2000 epoch, JD 2451545.0.
            double century = (jd - 2451545.0) / 36525.0;
            double oblc = obliquity(century);
            double meanLongitude = meanLongitude(century);
            double eccent = 0.016708634 - century * (0.000042037 + 0.0000001267 * century);
            double meanAnomaly = meanAnomaly(century);
            double y = Math.tan(toRadians(oblc) / 2.0);
            y *= y;
            double sin2lon = Math.sin(2.0 * toRadians(meanLongitude));
            double sinm = Math.sin(toRadians(meanAnomaly));
            double cos2lon = Math.cos(2.0 * toRadians(meanLongitude));
            double sin4lon = Math.sin(4.0 * toRadians(meanLongitude));
            double sin2m = Math.sin(2.0 * toRadians(meanAnomaly));
            double Etime = y * sin2lon - 2.0 * eccent * sinm + 4.0 * eccent * y * sinm * cos2lon - 0.5 * y * y * sin4lon - 1.25 * eccent * eccent * sin2m;
            // Equation of time in minutes: radians to degrees, then 4 minutes per degree.
            double time = toDegrees(Etime) * 4.0;
            oblc = obliquity(century);
            meanLongitude = meanLongitude(century);
            meanAnomaly = meanAnomaly(century);
            double anomaly = toRadians(meanAnomaly);
            double equationOfCenter = Math.sin(anomaly) * (1.914602 - century * (0.004817 + 0.000014 * century)) + Math.sin(anomaly + anomaly) * (0.019993 - 0.000101 * century) + Math.sin(anomaly + anomaly + anomaly) * 0.000289;
            double trueLongitude = meanLongitude + equationOfCenter - 0.00569 - 0.00478 * Math.sin(toRadians(125.04 - 1934.136 * century));
            double omega = toDegrees(Math.asin(Math.sin(toRadians(oblc)) * Math.sin(toRadians(trueLongitude))));
            double plat = toRadians(latitude);
            double declination = toRadians(omega);
            double hourAngle = Math.cos(toRadians(zenith)) / (Math.cos(plat) * Math.cos(declination)) - Math.tan(plat) * Math.tan(declination);
            // Outside about ±1 the sun has no crossing that day; the infinities carry through the
            // sum below and are returned unchanged.
            if (hourAngle < -0.999) {
                hourAngle = Double.POSITIVE_INFINITY;
            }
            else if (hourAngle > 0.999) {
                hourAngle = Double.NEGATIVE_INFINITY;
            }
            else {
                hourAngle = Math.acos(hourAngle);
            }
            if (!isRise) {
                hourAngle = -hourAngle;
            }
            // Minutes after UTC midnight: noon is 720, minus 4 minutes per degree of longitude
            // plus hour angle, minus the equation of time. Example: longitude 0, hour angle 90°,
            // time 0 gives 720 - 360 = 360.
            hourAngle = 720.0 - (4.0 * (longitude + toDegrees(hourAngle))) - time;
            if (hourAngle == Double.POSITIVE_INFINITY) {
                return Double.POSITIVE_INFINITY;
            }
            if (hourAngle == Double.NEGATIVE_INFINITY) {
                return Double.NEGATIVE_INFINITY;
            }
            result = hourAngle;
        }
        return result;
    }

    //    make angle be between begin (inclusive) and end (exclusive)
    public static final double wrapToRange(double angle, double begin, double end) {
        // Requires end > begin, or the loops never finish. Example: wrapToRange(370, 0, 360)
        // returns 10.
        double delta = end - begin;
        while (angle < begin) {
            angle += delta;
        }
        while (angle >= end) {
            angle -= delta;
        }
        return angle;
    }
}
