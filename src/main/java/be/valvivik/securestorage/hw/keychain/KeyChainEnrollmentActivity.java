package be.valvivik.securestorage.hw.keychain;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import be.valvivik.securestorage.R;

/**
 * This activity requests and stores the generated private key in the native KeyChain 
 * (using the install-Intent).
 */
public class KeyChainEnrollmentActivity extends Activity {
	private String preferredKeyAlias;
	private KeyChainStorage keyStorage;
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Intent ID for installing the encryption key.
	 */
	public static final int ENCR_KEY_INSTALL_INTENT_CODE = 5706;
	/**
	 * Request code that Main checks when this activity returns. It must differ from
	 * ENCR_KEY_INSTALL_INTENT_CODE.
	 */
	public static final int APP_ENROLLMENT = 5707;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keychain_enrollment);
		
		// register the button actions
		preferredKeyAlias = getPackageName().replace('.', '_');
		// A package be.valvivik.securestorage gives the alias be_valvivik_securestorage. It is only
		// suggested; KeyRetrievalThread uses the alias chosen in the alias chooser.
		keyStorage = KeyChainStorage.getInstance(this);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.enrollButton) {
					 // A new task is created per click because an AsyncTask can be executed only
					 // once.
					 KeyGenerationThread keyGenerator = new KeyGenerationThread(KeyChainEnrollmentActivity.this);
					 keyGenerator.execute(preferredKeyAlias);
				}
				else if(v.getId() == R.id.exitEnrollmentButton) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		};
		
		Button enrollButton = (Button) findViewById(R.id.enrollButton);
		enrollButton.setOnClickListener(listener);
		Button exitButton = (Button) findViewById(R.id.exitEnrollmentButton);
		exitButton.setOnClickListener(listener);		
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		String msg = "Returned from unknown intent.";
		if(requestCode == ENCR_KEY_INSTALL_INTENT_CODE) {
			switch(resultCode) {
			case Activity.RESULT_OK: 
				final String installedMsg = "Successfully installed encryption key. Proceeding to store it...";
				KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback() {
					@Override
					public void alias(String alias) {
						// A dismissed chooser gives no alias; the activity stays open, so the user can
						// retry enrollment or exit.
						if(alias == null) {
							return;
						}
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KeyChainEnrollmentActivity.this);
						SharedPreferences.Editor editor = prefs.edit();
				    	// Saving the alias lets a later KeyChainStorage preload the key in its
				    	// constructor.
				    	editor.putString(KeyChainStorage.PRIVATE_KEY_PREFSNAME, alias);
				    	// A key wrapped for an earlier key pair cannot be unwrapped with this one;
				    	// loading wraps the storage key again for the new key pair.
				    	editor.remove(KeyChainStorage.SYM_KEY_ALIAS);
				    	editor.commit();
				    	// The key is loaded on a background task, so it may not be set yet when
				    	// the activity finishes.
				    	keyStorage.loadSecretKey();
				    	Log.i(TAG, installedMsg);
				    	setResult(Activity.RESULT_OK);
						finish();
					}}, new String[] {"RSA"}, null, null, -1, preferredKeyAlias);
				
				// choosePrivateKeyAlias returns at once; the alias callback reports the result and
				// finishes once the alias is saved.
				break;
			// A cancel keeps the activity open, so the user can retry enrollment.
			case Activity.RESULT_CANCELED: 
				msg = "Failed to install encryption key. Try again if you've just initialised credential storage for the first time.";
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				Log.w(TAG, msg);
				break;
			}
		}
		else {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			Log.w(TAG, msg);
		}
	}

}
