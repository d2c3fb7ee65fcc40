// Stand-in for uk.me.jstott.jcoord.OSRef (the jcoord library is not served): a British National
// Grid reference whose conversion to latitude/longitude is handed to proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * An OS grid reference in metres (easting, northing) on the OSGB36 datum.
 */
public class OSRef {
    private final double easting;
    private final double northing;

    /** Whole metres, as HealthServiceItem passes them. */
    public OSRef(int easting, int northing) {
        this.easting = easting;
        this.northing = northing;
    }

    /**
     * The OSGB36 latitude/longitude of this grid reference (EPSG:27700 to EPSG:4277). The result
     * is still on the OSGB36 datum: LatLng.toWGS84() shifts it.
     */
    public LatLng toLatLng() {
        CRSFactory crsFactory = new CRSFactory();
        CoordinateReferenceSystem grid = crsFactory.createFromName("EPSG:27700");
        CoordinateReferenceSystem osgb36 = crsFactory.createFromName("EPSG:4277");
        CoordinateTransform transform = new CoordinateTransformFactory().createTransform(grid, osgb36);
        ProjCoordinate result = new ProjCoordinate();
        transform.transform(new ProjCoordinate(easting, northing), result);
        // proj4j's geographic coordinates are x = longitude, y = latitude.
        return new LatLng(result.y, result.x);
    }
}
