/*
 * Test activity that builds an asset store on top of the key storage named in keyStorageToUse and
 * runs init, store, get and delete actions on one bundled asset file. Each public method taking a
 * View is one action, and each catches its own errors and shows them in a toast. createStore in
 * onCreate must run before any action, because every action uses the store it builds.
 * keyStorageToUse also decides whether a PUK or PIN is passed with each call.
 */
package be.valvivik.securestorage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import be.valvivik.securestorage.exceptions.StoreException;
import be.valvivik.securestorage.hw.KeyStorage;
import be.valvivik.securestorage.hw.keychain.KeyChainEnrollmentActivity;
import be.valvivik.securestorage.hw.keychain.KeyChainStorage;
import be.valvivik.securestorage.hw.sc.SCStorage;
import be.valvivik.securestorage.store.AssetStore;
import be.valvivik.securestorage.store.AssetStoreImpl;
import be.valvivik.securestorage.util.CopyStreamListenerImpl;
import be.valvivik.securestorage.util.StorageProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.text.MessageFormat;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.Util;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class Main extends Activity {
	/**
	 * Read by createStore and again by each action; changing it after onCreate only changes which
	 * store method is called, not the key storage the store was built with.
	 */
	public KeyStorageType keyStorageToUse = KeyStorageType.MICROSD;	// change this to switch the storage approach used by the app
	
	private enum KeyStorageType {KEYCHAIN, MICROSD};
	private final String TAG = this.getClass().getSimpleName();
	private AssetStore store;
	private static final String TEST_FILE = "thesis-pieter.pdf";
	static {
		// Runs once when the class loads, so the SpongyCastle provider is registered before any
		// store or key code in this activity runs.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Passed to store and get on the MICROSD path; PUK below is passed only to initialise on that
	 * path.
	 */
	private static final KeyStore.PasswordProtection PIN = new KeyStore.PasswordProtection("1234".toCharArray());
	private static final KeyStore.PasswordProtection PUK = new KeyStore.PasswordProtection("1234567890".toCharArray());

	private KeyStorage keyStorage = null;
	/**
	 * Shared by testStore directly and by testGet through CopyStreamListenerImpl.
	 */
	private StorageProgressListener progressListener = new StorageProgressListener() {
		
		@Override
		public void bytesTransferred(long totalBytesTransferred,
				int bytesTransferred, long streamSize) {
			// only print the progress every 0.1 kByte
			if((totalBytesTransferred % 100 == 0)) {
				// On the get path streamSize is the unknown-size marker that testGet passes in, so
				// the second figure is not a file size there.
				String msg = ((double) totalBytesTransferred) / 1024.0 + " kByte of " + ((double) streamSize) / 1024.0 + " copied.";
				Log.d(TAG, msg);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must come before any action, since every test method uses store without a null check.
		createStore();
	}
	
	private void createStore() {
		// Both enum values are handled, so keyStorage is set to one of the two singletons before
		// the store is built.
		switch (keyStorageToUse) {
		case KEYCHAIN:
			keyStorage = KeyChainStorage.getInstance(Main.this);
			break;
		case MICROSD:
			keyStorage = SCStorage.getInstance(this);
			break;
		}
		
		store = new AssetStoreImpl(this, keyStorage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
		
	public void testInit(View view) throws StoreException, IOException {
		try {
			switch (keyStorageToUse) {
			case KEYCHAIN: store.initialise(); break;
			// The MICROSD storage is initialised with the PUK; the KeyChain path needs no
			// protection parameter.
			case MICROSD: store.initialise(PUK); break;
			}
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	public void testStore(View view) throws IOException, StoreException {
		InputStream fileIn = null;
		try {
			// setup input stream for testing (you can replace this by any stream)
			fileIn = getAssets().open(TEST_FILE);
			long start = System.currentTimeMillis();
			// Read before any bytes are consumed, so it gives the byte count later used for the
			// speed figure.
			double fileSize = fileIn.available();
			
			// store the file
			switch (keyStorageToUse) {
			case KEYCHAIN: store.store(TEST_FILE, fileIn, progressListener); break;
			case MICROSD: store.store(TEST_FILE, fileIn, progressListener, PIN); break;
			}
			
			double duration = (System.currentTimeMillis() - start) / 1000.0;
			// Bytes to MiB, then divided by seconds: 2,097,152 bytes stored in 0.5 s gives 2 / 0.5
			// = 4.0 MBps.
			double speed = (fileSize / Math.pow(1024, 2)) / duration;
			Toast.makeText(this, "File " + TEST_FILE + " encrypted at " + MessageFormat.format("{0}", speed) + " MBps.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} finally {
			// Closes the asset stream whether storing succeeded or threw.
			Util.closeQuietly(fileIn);
		}
	}

	public void testGet(View view) throws StoreException, IOException {
		// The decrypted copy is only written when external storage is mounted for reading and
		// writing.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			InputStream in = null;
			OutputStream out = null;
			try {
				switch (keyStorageToUse) {
				case KEYCHAIN: in = store.get(TEST_FILE); break;
				case MICROSD: in = store.get(TEST_FILE, PIN); break;
				}
				File usbDir = Environment.getExternalStorageDirectory();
				// Written to the top of external storage under the same name; FileOutputStream
				// replaces any existing file there.
				File destination = new File(usbDir.getAbsolutePath()+File.separator+TEST_FILE);
				out = new FileOutputStream(destination);
				long start = System.currentTimeMillis();
				// Copies in 1024-byte chunks and reports progress through the shared listener. The
				// decrypted size is unknown beforehand; the speed uses the byte count copied.
				long fileSize = Util.copyStream(in, out, 1024, CopyStreamEvent.UNKNOWN_STREAM_SIZE, new CopyStreamListenerImpl(progressListener));
				
				double duration = (System.currentTimeMillis() - start) / 1000.0;
				double speed = (fileSize / Math.pow(1024, 2)) / duration;
				Toast.makeText(this, "File " + TEST_FILE + " copied at " + MessageFormat.format("{0}", speed) + " MBps to " + destination + ".", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} finally {
				// Both streams are closed in every case, including when get or the copy threw.
				Util.closeQuietly(in);
				Util.closeQuietly(out);
			}
		}
		else {
			Toast.makeText(this, "Please enable your external storage.", Toast.LENGTH_SHORT).show();
		}
	}

	public void testDel(View view) throws StoreException {
		// The boolean from delete only selects which message is shown.
		Toast.makeText(this, store.delete(TEST_FILE) ? "File deleted." : "Could not delete file.", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		String msg = "Returned from unknown intent.";
		// Only the enrollment request code is recognised; any other code keeps the generic
		// message.
		if(requestCode == KeyChainEnrollmentActivity.APP_ENROLLMENT) {
			msg = (resultCode == Activity.RESULT_OK) ? "Successfully installed encryption key." : "Failed to install encryption key."; 
		}
		
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
