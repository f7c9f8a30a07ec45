/*
 * Checks that a GPS fix in the history window names one of the policy's cities, ignoring letter
 * case. evaluate records the policy values for the messages and rejects non-GPS sources with a
 * bad-source code. It then triggers a fresh scan and walks the history. The message methods turn
 * the returned codes into text.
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

public class LocationInCity extends ContextPolicyOperation {

    public static final int ERRORCODE_BAD_SOURCE = 2;
    public static final int ERRORCODE_WRONG_CITY = 3;
    private String value = "";

    @Override
    public int evaluate(ContextSPI source, long freshness, String... value) {
        // Stored as Arrays.toString output, so policy "Leuven" appears in messages as "[Leuven]";
        // each call overwrites it.
        this.value = Arrays.toString(value);

        if (!(source instanceof GPSContextProvider)) {
            return ERRORCODE_BAD_SOURCE;
        }

        source.gatherContext();
        Map<Long,ContextInformation> map = source.getContextHistory(freshness);
        for(ContextInformation ci : map.values()){
            GPSCoordinates coordinates = (GPSCoordinates) ci;
            if (coordinates == null) {
                return ContextPolicyCondition.ERRORCODE_OLD_CONTEXT;
            }

            String city = coordinates.getCity();
            // The first entry visited that has no city or a stale timestamp ends the evaluation
            // with the old-context code; later entries are not examined.
            if (city == null || !(super.validateFreshness(coordinates.getTimestamp(), freshness))) {
                return ContextPolicyCondition.ERRORCODE_OLD_CONTEXT;
            }
            for (String polCity : value) {
                // Lower-casing both sides lets a fix in "leuven" match policy "LEUVEN".
                if (city.toLowerCase().equals(polCity.toLowerCase())) {
                    return ContextPolicyCondition.ERRORCODE_CONDITION_SATISFIED;
                }
            }
        }
        // Reached when the history is empty or no entry's city matched any policy value.
        return ERRORCODE_WRONG_CITY;
    }

    @Override
    protected String getFailedMessage(int errorCode) {
        switch (errorCode) {
            case ERRORCODE_BAD_SOURCE:
                return "Bad context source for location";
            case ERRORCODE_WRONG_CITY:
                return "Could not verify that device is in " + value;
            case ContextPolicyCondition.ERRORCODE_OLD_CONTEXT:
                return "Please acquire a new GPS lock";
            default:
                return "Unknown error while evaluating location constraint";
        }
    }

    @Override
    protected String getSatisfiedMessage() {
        return "Location is in "+value;
    }

    @Override
    public String toString() {
        return "is_in_city";
    }
}
