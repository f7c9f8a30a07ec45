package be.valvivik.securestorage.hw.keychain;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.util.Base64;

import be.valvivik.securestorage.util.Crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.commons.lang3.Validate;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Loads or creates the symmetric storage key off the UI thread and hands it to the given
 * KeyChainStorage.
 */
public class KeyRetrievalThread extends AsyncTask<KeyChainStorage, Void, Void> {
	private Activity context;
	
	public KeyRetrievalThread(Activity context) {
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(KeyChainStorage... params) {
		Validate.notNull(params);
		Validate.notEmpty(params);
		SecretKey secretKey = null;
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String base64WrappedKey = prefs.getString(KeyChainStorage.SYM_KEY_ALIAS, null);
			
			// the symmetric storage key has not been wrapped for the enrolled key pair yet
			if(base64WrappedKey == null) {
				// On first use, a fresh key is wrapped with the public key saved at enrollment; after
				// a new enrollment, the key already loaded is wrapped again, so its assets stay
				// readable. Without that saved public key, this fails.
				secretKey = params[0].secretKey != null ? params[0].secretKey : Crypto.generateSymmetricKey();
				// retrieve the public key used for wrapping the symmetric key
				String base64PubKey = prefs.getString(KeyChainStorage.PUBLIC_KEY_PREFSNAME, null);
				Validate.notNull(base64PubKey, "The app has not yet enrolled to the KeyChainStorage");
		    	byte[] pubKeyBytes = Base64.decode(base64PubKey, Base64.DEFAULT);
		    	KeyFactory keyFactory = KeyFactory.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
		    	PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(pubKeyBytes));
		    	
		    	// wrap the symmetric encryption key with the public encryption key
		    	Cipher keyWrapper = Crypto.createAsymmetricCipher(Cipher.WRAP_MODE, publicKey);
		    	// Only the wrapped form is persisted. The plain key lives in memory only.
		    	base64WrappedKey = Base64.encodeToString(keyWrapper.wrap(secretKey), Base64.DEFAULT);
		    	SharedPreferences.Editor prefsEditor = prefs.edit();
		    	prefsEditor.putString(KeyChainStorage.SYM_KEY_ALIAS, base64WrappedKey);
		    	prefsEditor.commit();
			} else {
				byte[] wrappedKey = Base64.decode(base64WrappedKey, Base64.DEFAULT);
				// KeyChain.getPrivateKey blocks and must not run on the main thread. The alias is
				// the one saved when the alias chooser answered at enrollment.
				PrivateKey privateKey = KeyChain.getPrivateKey(context, prefs.getString(KeyChainStorage.PRIVATE_KEY_PREFSNAME, null));
				Cipher keyWrapper = Crypto.createAsymmetricCipher(Cipher.UNWRAP_MODE, privateKey);
				secretKey = (SecretKey) keyWrapper.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
			}
			
			Validate.notNull(secretKey);
			params[0].setSecretKey(secretKey);
		} catch (Exception e) {
			// On any failure the key is never set, so getKey keeps throwing.
			e.printStackTrace();
		}
		
		return null;
	}
}
