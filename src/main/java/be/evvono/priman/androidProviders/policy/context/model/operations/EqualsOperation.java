package be.evvono.priman.androidProviders.policy.context.model.operations;

import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyOperation;
import be.kuleuven.cs.priman.context.ContextInformation;
import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.Map;

/**
 * Passes when any recorded context entry contains any policy value. Spaces are removed from both
 * sides before comparing.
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
                // This is a case-sensitive substring test, not equality. For example, stored "ab
                // cd" becomes "abcd", which contains policy "b c" once that becomes "bc".
                if (info.getData().trim().replace(" ", "").contains(polValue.trim().replace(" ", ""))) {
                    return 10000;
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
            case 10001: {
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
