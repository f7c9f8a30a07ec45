/*
 * Variant of the key chain provider that fetches its symmetric key from smart card storage. It
 * overrides getStorage to use SCStorage and checkOrInitialize to enroll with the card's default
 * PUK, while store, load and key caching are inherited unchanged.
 */
package be.evvono.priman.androidProviders.secure;

import android.app.Activity;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.Technology;
import be.valvivik.securestorage.exceptions.CardException;
import be.valvivik.securestorage.hw.KeyStorage;
import be.valvivik.securestorage.hw.sc.SCStorage;
import be.valvivik.securestorage.store.AssetStore;

import java.security.KeyStore;

import org.w3c.dom.Element;

/**
 * Persistence provider that takes its key from a secure element
 * (smart card storage) instead of the key chain.
 */
public class SEProvider extends KeyChainProvider {

    /**
     * Hides the parent's constant; getTechnology below returns this one, named SEProvider.
     */
    public static final Technology TECHNOLOGY = new Technology("SEProvider", 0, 0, 1);

    private final String TAG = "SEStorage";

    private AssetStore store;

    private static final KeyStore.PasswordProtection PIN = new KeyStore.PasswordProtection("PIN_PLACEHOLDER".toCharArray());
    private static final KeyStore.PasswordProtection PUK = new KeyStore.PasswordProtection(SCStorage.DEFAULT_PUK.toCharArray());

    @Override
    public Technology getTechnology() {
        return TECHNOLOGY;
    }

    @Override
    public void initialize(Element item) {
    }

    @Override
    protected KeyStorage getStorage() {
                // Cached like the parent's storage, and likewise needs Priman's context to be an
                // Activity.
                if (keyStorage == null) {
                    keyStorage = SCStorage.getInstance((Activity)Priman.getInstance().getContext());
                }
                return keyStorage;
    }

    @Override
    public void checkOrInitialize() {
        if (initialized) {
            return;
        }
        try {
            // Uses the inherited static flag, so a successful enrollment by either provider class
            // skips this one. Failures are only printed, with no toast, and are retried on the
            // next call.
            getStorage().enrollApp(PUK);
            initialized = true;
        } catch (CardException e) {
            e.printStackTrace();
        }

    }
    
}
