/*
 * A mutable latitude and longitude pair in degrees; the constructor stores both values as given,
 * with no range checks.
 */
package tech.i4m.scotch;

/**
 * One GPS position in degrees.
 */
public class Coordinate {
    public double latitude;
    public double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
