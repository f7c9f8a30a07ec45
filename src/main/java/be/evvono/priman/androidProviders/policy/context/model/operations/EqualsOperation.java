package be.evvono.priman.androidProviders.policy.context.model.operations;

import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyCondition;
import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyOperation;
import be.kuleuven.cs.priman.context.ContextInformation;
import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.Arrays;
import java.util.Map;

/**
 * Passes when any recorded context entry, or one item of it, equals any policy value. Spaces are
 * removed from both sides before comparing.
 */
public class EqualsOperation extends ContextPolicyOperation {

    public static final int ERRORCODE_NOT_EQUAL = 60;

    @Override
    public int evaluate(ContextSPI source, long freshness, String... value) {

        // force a new scan
        source.gatherContext();

        Map<Long, ContextInformation> map = source.getContextHistory(freshness);

        // An empty history, or no policy values, falls through to ERRORCODE_NOT_EQUAL.
        for (ContextInformation info : map.values()) {
            for (String polValue : value) {
                // Case-sensitive equality with the whole entry or, for list data such as paired
                // devices "[a, b]", with one of its items. For example, cell "4242" matches policy
                // "4242" but not "42" or an empty value.
                String data = info.getData().trim().replace(" ", "");
                String pol = polValue.trim().replace(" ", "");
                if (data.equals(pol) || Arrays.asList(data.replaceAll("^\\[|]$", "").split(",")).contains(pol)) {
                    return ContextPolicyCondition.ERRORCODE_CONDITION_SATISFIED;
                }
            }
        }
        return ERRORCODE_NOT_EQUAL;

    }

    @Override
    protected String getFailedMessage(int errorCode) {
        switch (errorCode) {
            case ERRORCODE_NOT_EQUAL: {
                return "Device context does not match policy or is not fresh";
            }
            case ContextPolicyCondition.ERRORCODE_OLD_CONTEXT: {
                return "OLD CONTEXT ...";
            }
            default:
                return "Equality operation failed due to unknown error";
        }
    }

    @Override
    protected String getSatisfiedMessage() {
        return "successfully validated equality operation";
    }

    @Override
    public String toString() {
        return "is_equal_to";
    }
}
