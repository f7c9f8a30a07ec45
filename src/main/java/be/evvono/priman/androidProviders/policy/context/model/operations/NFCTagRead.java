/*
 * Passes when a recorded NFC tag read in the freshness window carries data equal to one of the
 * policy values, with spaces removed from both sides. Unlike the GPS operations it does not
 * trigger a new scan, so only reads already in the history count.
 */
package be.evvono.priman.androidProviders.policy.context.model.operations;

import be.evvono.priman.androidProviders.context.nfcTag.NFCTagInfo;
import be.evvono.priman.androidProviders.context.nfcTag.NFCTagReaderProvider;
import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyCondition;
import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyOperation;
import be.kuleuven.cs.priman.context.ContextInformation;
import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.Map;

public class NFCTagRead extends ContextPolicyOperation {

    public static final int ERRORCODE_BAD_PROVIDER=20;

    @Override
    public int evaluate(ContextSPI source, long freshness, String... value) {

        if (!(source instanceof NFCTagReaderProvider)) {
            return ERRORCODE_BAD_PROVIDER;
        }
        Map<Long,ContextInformation> map = source.getContextHistory(freshness);

        // Every history entry is cast to NFCTagInfo, so the source's history must hold only tag
        // reads.
        for(ContextInformation info : map.values()) {
            NFCTagInfo nfcTagInfo = (NFCTagInfo) info;
            for (String polValue : value) {
                if (nfcTagInfo.getData().trim().replace(" ", "").equals(polValue.trim().replace(" ", ""))) {
                    return ContextPolicyCondition.ERRORCODE_CONDITION_SATISFIED;
                }
            }
        }
        // Any result without a match, including an empty history, yields the old-context code,
        // whose message asks the user to read the tag.
        return ContextPolicyCondition.ERRORCODE_OLD_CONTEXT;

    }

    @Override
    protected String getFailedMessage(int errorCode) {
        switch (errorCode) {
            case ERRORCODE_BAD_PROVIDER: {
                return "Bad context source for NFC comparison";
            }
            case ContextPolicyCondition.ERRORCODE_OLD_CONTEXT:{
                return "Please read the appropriate NFC tag";
            }
            default:
                return "NFC operation failed due to unknown error";
        }
    }

    @Override
    protected String getSatisfiedMessage() {
        return "successfully validated read NFC tag";
    }

    @Override
    public String toString() {
        return "has_read";
    }
}
