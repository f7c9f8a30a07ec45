/*
 * Passes when a recent, accurate-enough GPS fix lies within a set distance of one of the policy
 * coordinates. The radius and accuracy limit are fixed at construction. evaluate triggers a fresh
 * scan and skips history entries that are stale or whose reported accuracy is not below the limit.
 * It measures each remaining fix against every "lat,long" policy value using the haversine formula
 * on a spherical Earth.
 */
package be.evvono.priman.androidProviders.policy.context.model.operations;

import be.evvono.priman.androidProviders.context.gps.GPSContextProvider;
import be.evvono.priman.androidProviders.context.gps.GPSCoordinates;
import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyCondition;
import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyOperation;
import be.kuleuven.cs.priman.context.ContextInformation;
import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.Arrays;
import java.util.Map;

public class WithinMetersAccuracy extends ContextPolicyOperation {

    public static final int ERRORCODE_BAD_SOURCE = 2;
    public static final int ERRORCODE_NOT_SATISFIED = 3;
    private int meters;
    private double accuracy;
    private String value = "";

    public WithinMetersAccuracy(int meters, double accuracy) {
        this.meters = meters;
        this.accuracy = accuracy;
    }

    @Override
    public int evaluate(ContextSPI source, long freshness, String... value) {
        // Stored only to show the policy values in the satisfied message.
        this.value = Arrays.toString(value);

        if (!(source instanceof GPSContextProvider)) {
            return ERRORCODE_BAD_SOURCE;
        }

        source.gatherContext();
        Map<Long,ContextInformation> map = source.getContextHistory(freshness);
        for(ContextInformation ci : map.values()){
            GPSCoordinates coordinates = (GPSCoordinates) ci;
            // A fix whose accuracy equals the limit is also skipped, because the test is strictly
            // less than.
            if (!(super.validateFreshness(coordinates.getTimestamp(), freshness)) || !(coordinates.getAccuracy() < accuracy)) {
                continue;
            }
            for (String coords : value) {
                double[] c = getCoords(coords);
                // The distance is truncated to whole metres before the strict comparison. With
                // meters set to 100, a distance of 99.9 m counts as 99 and passes, while exactly
                // 100 m fails.
                if (haversineInM(c[0], c[1], coordinates.getLatitude(), coordinates.getLongitude()) < meters) {
                    return ContextPolicyCondition.ERRORCODE_CONDITION_SATISFIED;
                }
            }
        }
        return ERRORCODE_NOT_SATISFIED;

    }

    /**
     * Expects "lat,long" in decimal degrees, e.g. "50.88,4.70"; a missing part or non-number
     * throws out of evaluate, since nothing here catches it.
     */
    private double[] getCoords(String value) {
        double[] ret = new double[2];
        String[] split = value.split(",");
        ret[0] = Double.parseDouble(split[0]);
        ret[1] = Double.parseDouble(split[1]);
        return ret;
    }

    @Override
    protected String getFailedMessage(int errorCode) {
        switch (errorCode) {
            case ERRORCODE_BAD_SOURCE:
                return "Bad context source for location";
            case ERRORCODE_NOT_SATISFIED:
                return "Could not verify that device within " + meters + " meters of given coordinates";
            case ContextPolicyCondition.ERRORCODE_OLD_CONTEXT:
                return "Please acquire a new GPS lock";
            default:
                return "Unknown error while evaluating location constraint";
        }
    }

    @Override
    protected String getSatisfiedMessage() {
        return "Location is in " + value;
    }

    @Override
    public String toString() {
        return "within_meters_accuracy";
    }

    /**
     * Equatorial radius in km used for every distance; with it, one degree of latitude comes to
     * about 111.32 km.
     */
    double _eQuatorialEarthRadius = 6378.1370D; // in km
    double _d2r = (Math.PI / 180D);

    /**
     * Use haversine equation to calculate the distance between two lat/long's in meters
     */
    private int haversineInM(double lat1, double long1, double lat2, double long2) {
        return (int) (1000D * haversineInKM(lat1, long1, lat2, long2));
    }
    /**
     * Use haversine equation to calculate the distance between two lat/long's in KM
     */
    private double haversineInKM(double lat1, double long1, double lat2, double long2) {
        // Degree differences are converted to radians before the trigonometry.
        double dlong = (long2 - long1) * _d2r;
        double dlat = (lat2 - lat1) * _d2r;
        double a = Math.pow(Math.sin(dlat / 2D), 2D) + Math.cos(lat1 * _d2r) * Math.cos(lat2 * _d2r)
                * Math.pow(Math.sin(dlong / 2D), 2D);
        double c = 2D * Math.atan2(Math.sqrt(a), Math.sqrt(1D - a));
        double d = _eQuatorialEarthRadius * c;

        return d;
    }
}
