/*
 * Holds a longitude and latitude pair that cannot be changed after construction and can be
 * serialized to share with other devices. It can be built from an Android location or from raw
 * degrees. Equality and hashing compare the exact bit patterns of both doubles, so two instances
 * are equal only when both coordinates match bit for bit.
 */
package edu.mit.media.ie.shair.emergency_app.object;

import java.io.Serializable;

public class Location implements Serializable {

    private static final long serialVersionUID = 2120278138440579958L;
    public final double longitude;
    public final double latitude;

    /**
     * Only longitude and latitude are kept, and the Android object's other fields are dropped.
     */
    public Location(final android.location.Location location) {
        longitude = location.getLongitude();
        latitude = location.getLatitude();
    }

    /**
     * Longitude comes first, the reverse of the usual latitude, longitude order.
     */
    public Location(final double longitude, final double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(this.latitude);
        // Folds the 64-bit pattern into 32 bits by XOR-ing its high and low halves.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof means an instance of a subclass is never
        // equal to a plain Location.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final Location other = (Location) obj;
        // Comparing bits makes NaN equal to NaN but 0.0 different from -0.0.
        if (Double.doubleToLongBits(this.latitude) != Double.doubleToLongBits(other.latitude)) {
            return false;
        }
        if (Double.doubleToLongBits(this.longitude) != Double.doubleToLongBits(other.longitude)) {
            return false;
        }
        return true;
    }
}
