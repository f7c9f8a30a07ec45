/*
 * Keeps the AES storage key for the KeyChain approach in one process-wide instance, created with
 * the first activity passed to getInstance. When enrollment has already saved a key alias, the
 * constructor starts KeyRetrievalThread. That thread sets secretKey later on a background thread,
 * and getKey fails until it has done so. enrollApp opens KeyChainEnrollmentActivity for a result.
 */
package be.valvivik.securestorage.hw.keychain;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import be.valvivik.securestorage.exceptions.CardException;
import be.valvivik.securestorage.hw.KeyStorage;

import java.security.KeyStore;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.Validate;

/**
 * Implementation of a KeyStorage based on Android's built-in KeyChain.
 */
public class KeyChainStorage implements KeyStorage {
	private final String TAG = this.getClass().getSimpleName();
	private static KeyChainStorage instance;
	public static final String PRIVATE_KEY_PREFSNAME = "privateKeyName";
	public static final String PUBLIC_KEY_PREFSNAME = "base64PublicKey";
	public static final String SYM_KEY_ALIAS = "base64SecretKey";
	protected SecretKey secretKey;
	private Activity context;
	
	public KeyChainStorage(Activity activity) {
		this.context = activity;
		
		if(getPrivateKeyAlias() != null) { 
			loadSecretKey();
			Log.i(TAG, "Private and symmetric key were preloaded.");
		} else {
			Log.i(TAG, "No private key has been generated yet. Skipping  preloading...");
		}
	}
	
	public static synchronized KeyChainStorage getInstance(Activity activity) {
		// Only the first caller's activity is kept; activities passed in later calls are ignored.
		if(instance == null) {
			instance = new KeyChainStorage(activity);
		}
		
		return instance;
	}

	@Override
	public void enrollApp(KeyStore.ProtectionParameter... params) throws CardException {		
		Intent i = new Intent(context, KeyChainEnrollmentActivity.class);
		context.startActivityForResult(i, KeyChainEnrollmentActivity.APP_ENROLLMENT);
	}
	
	@Override
	public SecretKey getKey(KeyStore.ProtectionParameter... params) throws CardException {
		// Validate.notNull throws NullPointerException while the background load has not yet set
		// the key.
		Validate.notNull(secretKey, "Secret key must not at retrieval-time. Did you enroll properly?");

		return secretKey;
	}
	
	protected void setSecretKey(SecretKey secretKey) {
		Validate.notNull(secretKey);
		this.secretKey = secretKey;
	}
	
	protected void loadSecretKey() {
		KeyRetrievalThread retriever = new KeyRetrievalThread(context);
		// Returns at once; the key arrives later through setSecretKey, called from the background
		// thread.
		retriever.execute(this);
	}
	
	private String getPrivateKeyAlias() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getString(KeyChainStorage.PRIVATE_KEY_PREFSNAME, null);
	}
}
