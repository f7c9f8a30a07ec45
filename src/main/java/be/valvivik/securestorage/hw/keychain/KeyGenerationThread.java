/*
 * Background task that creates the enrollment key pair and hands its private key to the KeyChain
 * installer. The constructor prepares a shared RSA generator, and onPreExecute shows a progress
 * dialog. doInBackground generates the pair, certifies its public key through Crypto and saves it
 * Base64-encoded in the default preferences. It then puts the private key in a KeyStore and
 * serializes that to bytes. onPostExecute dismisses the dialog and starts the install intent for a
 * result on the invoking activity, or shows a toast when any step failed and the result is null.
 */
package be.valvivik.securestorage.hw.keychain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import be.valvivik.securestorage.util.Crypto;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.Validate;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class KeyGenerationThread extends AsyncTask<String, Void, byte[]> {
	private Activity invoker;
	private ProgressDialog progressDialog;
	private String privateKeyAlias;
	/**
	 * Static, so every new instance replaces the generator and random source shared by all
	 * instances.
	 */
	private static SecureRandom secureRandom;
	private static KeyPairGenerator keyPairGenerator;
	private final String TAG = this.getClass().getSimpleName();
	
	public KeyGenerationThread(Activity context) {
		this.invoker = context;
		// Security.addProvider returns -1 without change when the provider is already present, so
		// repeated construction is harmless.
		Security.addProvider(new BouncyCastleProvider());
		
		try {
			secureRandom = Crypto.getRandomGenerator();
			keyPairGenerator = KeyPairGenerator.getInstance("RSA");
			keyPairGenerator.initialize(Crypto.KEY_PAIR_SIZE, secureRandom);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = ProgressDialog.show(invoker, "", "Generating storage key.", true);
	}
	
	@Override
	protected byte[] doInBackground(String... params) {
		Validate.notNull(params);
		Validate.notEmpty(params);		
		// Only the first parameter is used as the alias; Validate.notEmpty rejects an empty array.
		this.privateKeyAlias = params[0];		
		byte[] result = null;
		
		try {
			KeyPair encrKeyPair = keyPairGenerator.generateKeyPair();
			X509Certificate encryptionKeyCert = Crypto.certifyPublicKey(encrKeyPair.getPrivate(), encrKeyPair.getPublic(), Crypto.ENCR_KEY_INFO);
			
			// wrap the encryption private key in a KeyStore
			KeyStore encrStore = Crypto.wrapPrivateKeyInStore(privateKeyAlias, encrKeyPair.getPrivate(), new Certificate[] {encryptionKeyCert, encryptionKeyCert});
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(invoker);
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	// Persist the encoded public key in the application settings (for later wrapping the symmetric encryption key)
			prefsEditor.putString(KeyChainStorage.PUBLIC_KEY_PREFSNAME, Base64.encodeToString(encrKeyPair.getPublic().getEncoded(), Base64.DEFAULT));
			// Saved before the keystore is serialized; KeyRetrievalThread later reads it to wrap
			// the symmetric storage key.
			prefsEditor.commit();
			
			// write the KeyStore
	    	ByteArrayOutputStream encrStoreStream = new ByteArrayOutputStream();
	    	// Serialized under Crypto.DUMMY_PASSWORD; this byte array is what the install intent
	    	// receives.
	    	encrStore.store(encrStoreStream, Crypto.DUMMY_PASSWORD);
	    	result = encrStoreStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(byte[] result) {
		// Set in doInBackground, so a run that never reached that step fails here before the
		// dialog is dismissed.
		Validate.notNull(this.privateKeyAlias);
		this.progressDialog.dismiss();
		if(result != null) {
			Intent intent = KeyChain.createInstallIntent();
			intent.putExtra("PKCS12", result);
			intent.putExtra("name", this.privateKeyAlias);
			// The result goes to the invoker's onActivityResult with ENCR_KEY_INSTALL_INTENT_CODE,
			// which KeyChainEnrollmentActivity handles.
			invoker.startActivityForResult(intent, KeyChainEnrollmentActivity.ENCR_KEY_INSTALL_INTENT_CODE);
		} else {
			String msg = "Failed to generate storage key.";
			Toast.makeText(invoker, msg, Toast.LENGTH_SHORT).show();
			Log.e(TAG, msg);
		}
	}
}
