package com.mivavan.smsplus.view;

/**
 * Tells day from night at a place and time with the sunrise equation: the sun's hour angle at
 * the horizon (altitude -0.83 degrees) around the solar noon nearest to the given time.
 */
public class TwilightCalculator {

    public static final int DAY = 0;
    public static final int NIGHT = 1;

    public int mState;

    /**
     * @param now time in milliseconds since the epoch
     * @param latitude degrees, north positive
     * @param longitude degrees, east positive
     */
    public void calculateTwilight(long now, double latitude, double longitude) {
        double julianDay = now / 86400000.0 + 2440587.5;
        // solar noon of the day nearest to now at this longitude
        double cycle = Math.round(julianDay - 2451545.0009 + longitude / 360.0);
        double noon = 2451545.0009 - longitude / 360.0 + cycle;
        double anomaly = Math.toRadians((357.5291 + 0.98560028 * (noon - 2451545.0)) % 360.0);
        double center = 1.9148 * Math.sin(anomaly) + 0.02 * Math.sin(2 * anomaly) + 0.0003 * Math.sin(3 * anomaly);
        double eclipticLongitude = Math.toRadians((Math.toDegrees(anomaly) + center + 180.0 + 102.9372) % 360.0);
        double transit = noon + 0.0053 * Math.sin(anomaly) - 0.0069 * Math.sin(2 * eclipticLongitude);
        double declination = Math.asin(Math.sin(eclipticLongitude) * Math.sin(Math.toRadians(23.44)));
        double lat = Math.toRadians(latitude);
        double cosHourAngle = (Math.sin(Math.toRadians(-0.83)) - Math.sin(lat) * Math.sin(declination))
                / (Math.cos(lat) * Math.cos(declination));
        if (cosHourAngle >= 1) {
            // the sun stays below the horizon all day
            mState = NIGHT;
            return;
        }
        if (cosHourAngle <= -1) {
            // the sun stays above the horizon all day
            mState = DAY;
            return;
        }
        double halfDay = Math.toDegrees(Math.acos(cosHourAngle)) / 360.0;
        long sunrise = Math.round((transit - halfDay - 2440587.5) * 86400000.0);
        long sunset = Math.round((transit + halfDay - 2440587.5) * 86400000.0);
        mState = (now < sunrise || now > sunset) ? NIGHT : DAY;
    }
}
