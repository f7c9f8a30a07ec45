/*
 * Tests Main in KEYCHAIN mode. Each test resets the KeyChainStorage singleton and sets Main's
 * keyStorageToUse field before the activity is created. enroll plays the system's part of the
 * enrollment: it starts KeyChainEnrollmentActivity from Main's request, reads the PKCS12 in the
 * install intent, reports the install as done, answers the alias chooser and hands the result back
 * to Main. finishBackgroundWork has to run after each step that starts an AsyncTask, so that its
 * results reach the UI thread before anything is checked.
 */
package be.valvivik.securestorage.hw.keychain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.security.IKeyChainAliasCallback;
import android.security.KeyChain;
import android.util.Base64;

import be.valvivik.securestorage.Main;
import be.valvivik.securestorage.R;
import be.valvivik.securestorage.util.Crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Main in KEYCHAIN mode: enrollment through the key chain, then Store, Get and Delete. */
@RunWith(RobolectricTestRunner.class)
public class KeyChainEnrollmentTest {
	/**
	 * The name expected in the install intent, and the alias given to the chooser and used to read
	 * the installed key.
	 */
	static final String ALIAS = "be_valvivik_securestorage";
	private Main main;

	@Before
	public void startMainInKeyChainMode() throws Exception {
		resetKeyChainStorage();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
		// The enum type is not imported, so the KEYCHAIN constant is found by name. It is set on
		// the controller's instance before setup(), so creating the activity already sees it.
		Field mode = Main.class.getField("keyStorageToUse");
		for (Object type : mode.getType().getEnumConstants()) {
			if (type.toString().equals("KEYCHAIN")) mode.set(controller.get(), type);
		}
		main = controller.setup().get();
	}

	/** The storage is a process-wide singleton; each test starts from a fresh one. */
	static void resetKeyChainStorage() throws Exception {
		// Sets the private static instance field to null through reflection, so getInstance builds
		// a new storage.
		Field instance = KeyChainStorage.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Waits for the AsyncTasks queued so far, then runs what they posted to the UI thread. */
	static void finishBackgroundWork() throws Exception {
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time, in order, so the marker finishes only after
		// every task queued before it. get throws TimeoutException after 60 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(60, TimeUnit.SECONDS);
		// Idling the main looper runs whatever the finished tasks posted to the UI thread, such as
		// onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the enrollment that starter asked for and plays the system's part: it installs the
	 * PKCS12 (RESULT_OK) and answers the alias chooser. Returns the installed key store.
	 */
	static KeyStore enroll(Activity starter) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(starter).getNextStartedActivityForResult();
		// Main has to have started the enrollment for a result with APP_ENROLLMENT as its request
		// code.
		assertEquals(KeyChainEnrollmentActivity.APP_ENROLLMENT, request.requestCode);
		KeyChainEnrollmentActivity enrollment = Robolectric.buildActivity(KeyChainEnrollmentActivity.class, request.intent).setup().get();
		// Enroll starts background work, and its install intent appears only once that work and
		// its UI posts have run.
		enrollment.findViewById(R.id.enrollButton).performClick();
		finishBackgroundWork();

		ShadowActivity.IntentForResult install = shadowOf(enrollment).getNextStartedActivityForResult();
		assertEquals(KeyChain.createInstallIntent().getAction(), install.intent.getAction());
		assertEquals(ALIAS, install.intent.getStringExtra("name"));
		KeyStore installed = KeyStore.getInstance("PKCS12");
		// The PKCS12 in the intent opens with Crypto.DUMMY_PASSWORD, and the certificate under
		// ALIAS must be self-signed.
		installed.load(new ByteArrayInputStream(install.intent.getByteArrayExtra("PKCS12")), Crypto.DUMMY_PASSWORD);
		installed.getCertificate(ALIAS).verify(installed.getCertificate(ALIAS).getPublicKey());
		// Reports the install as successful, as the system would.
		shadowOf(enrollment).receiveResult(install.intent, Activity.RESULT_OK, null);
		// no result before the alias is chosen
		assertFalse(enrollment.isFinishing());

		Intent chooser = shadowOf(enrollment).getNextStartedActivity();
		// The chooser intent carries the callback binder under "response". Calling alias(ALIAS)
		// acts as the user picking the installed key.
		IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder("response")).alias(ALIAS);
		finishBackgroundWork();
		// Passes the enrollment's result code on to the starter's onActivityResult, just as the
		// system would when the enrollment closes.
		shadowOf(starter).receiveResult(request.intent, shadowOf(enrollment).getResultCode(), null);
		return installed;
	}

	@Test
	public void enrollThenStoreGetDelete() throws Exception {
		main.findViewById(R.id.testInit).performClick();
		KeyStore installed = enroll(main);
		assertEquals("Successfully installed encryption key.", ShadowToast.getTextOfLatestToast());

		// the AES key in the storage is the one wrapped in the preferences for the installed key
		Key privateKey = installed.getKey(ALIAS, Crypto.DUMMY_PASSWORD);
		// The AES key is kept Base64-encoded in the default shared preferences under
		// SYM_KEY_ALIAS, wrapped with the installed key pair.
		String wrapped = PreferenceManager.getDefaultSharedPreferences(main).getString(KeyChainStorage.SYM_KEY_ALIAS, null);
		Cipher unwrapper = Crypto.createAsymmetricCipher(Cipher.UNWRAP_MODE, privateKey);
		Key unwrapped = unwrapper.unwrap(Base64.decode(wrapped, Base64.DEFAULT), "AES", Cipher.SECRET_KEY);
		assertArrayEquals(unwrapped.getEncoded(), KeyChainStorage.getInstance(main).getKey().getEncoded());

		main.findViewById(R.id.testStore).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("File thesis-pieter.pdf encrypted at"));
		// Get writes to external storage, so it is mounted before clicking.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main.findViewById(R.id.testGet).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("copied at"));
		byte[] asset = main.getAssets().open("thesis-pieter.pdf").readAllBytes();
		assertArrayEquals(asset, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "thesis-pieter.pdf").toPath()));
		main.findViewById(R.id.testDel).performClick();
		assertEquals("File deleted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void enrollingAgainWrapsTheSameKeyForTheNewKeyPair() throws Exception {
		main.findViewById(R.id.testInit).performClick();
		enroll(main);
		byte[] key = KeyChainStorage.getInstance(main).getKey().getEncoded();
		main.findViewById(R.id.testInit).performClick();
		// The second enrollment installs a new key pair. The AES key read before it must unwrap
		// unchanged with the new private key, so the stored data stays readable.
		Key privateKey = enroll(main).getKey(ALIAS, Crypto.DUMMY_PASSWORD);
		String wrapped = PreferenceManager.getDefaultSharedPreferences(main).getString(KeyChainStorage.SYM_KEY_ALIAS, null);
		Cipher unwrapper = Crypto.createAsymmetricCipher(Cipher.UNWRAP_MODE, privateKey);
		assertArrayEquals(key, unwrapper.unwrap(Base64.decode(wrapped, Base64.DEFAULT), "AES", Cipher.SECRET_KEY).getEncoded());
	}

	@Test
	public void dismissingTheAliasChooserKeepsEnrollmentOpen() throws Exception {
		// Built without Main's intent, because only the chooser step is tested here.
		KeyChainEnrollmentActivity enrollment = Robolectric.buildActivity(KeyChainEnrollmentActivity.class).setup().get();
		// Acts as if the install had just succeeded, which makes the activity open the alias
		// chooser.
		enrollment.onActivityResult(KeyChainEnrollmentActivity.ENCR_KEY_INSTALL_INTENT_CODE, Activity.RESULT_OK, null);
		Intent chooser = shadowOf(enrollment).getNextStartedActivity();
		// A null alias is what the callback gets when the chooser is dismissed, and enrollment
		// must stay open so the user can try again.
		IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder("response")).alias(null);
		assertFalse(enrollment.isFinishing());
	}

	@Test
	public void exitCancelsEnrollment() throws Exception {
		main.findViewById(R.id.testInit).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		KeyChainEnrollmentActivity enrollment = Robolectric.buildActivity(KeyChainEnrollmentActivity.class, request.intent).setup().get();
		// Exit finishes the enrollment without installing anything.
		enrollment.findViewById(R.id.exitEnrollmentButton).performClick();
		assertTrue(enrollment.isFinishing());
		// Main receives the enrollment's result code and shows the failure toast.
		shadowOf(main).receiveResult(request.intent, shadowOf(enrollment).getResultCode(), null);
		assertEquals("Failed to install encryption key.", ShadowToast.getTextOfLatestToast());
	}
}
