// Stand-in for uk.me.jstott.jcoord.LatLng (the jcoord library is not served): a latitude and
// longitude whose datum shift from OSGB36 to WGS84 is handed to proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Degrees of latitude and longitude. Made by OSRef.toLatLng() on the OSGB36 datum.
 */
public class LatLng {
    private double latitude;
    private double longitude;

    LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Converts this OSGB36 position to WGS84 in place (EPSG:4277 to EPSG:4326, the Helmert shift
     * proj4j knows for OSGB36).
     */
    public void toWGS84() {
        CRSFactory crsFactory = new CRSFactory();
        CoordinateTransform transform = new CoordinateTransformFactory().createTransform(
                crsFactory.createFromName("EPSG:4277"), crsFactory.createFromName("EPSG:4326"));
        ProjCoordinate result = new ProjCoordinate();
        transform.transform(new ProjCoordinate(longitude, latitude), result);
        latitude = result.y;
        longitude = result.x;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
