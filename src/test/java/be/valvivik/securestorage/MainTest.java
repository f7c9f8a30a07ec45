/*
 * Tests Main in its default MICROSD mode on the card storage. Each test resets the card singleton
 * and starts the activity, then clicks its buttons through press and checks the toast each click
 * leaves. Store and Get are also checked against the bundled PDF asset, and two tests call
 * AssetStoreImpl directly to check which cause a StoreException carries.
 */
package be.valvivik.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import be.valvivik.securestorage.exceptions.InvalidPINException;
import be.valvivik.securestorage.exceptions.StoreException;
import be.valvivik.securestorage.hw.sc.SCStorage;
import be.valvivik.securestorage.store.AssetStoreImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Main in its default MICROSD mode on the stand-in card: presses the buttons and prints the toasts. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private Main main;

	/** The card storage is a process-wide singleton; each test starts from a fresh one. */
	public static void resetCardStorage() throws Exception {
		// Sets the private static storage field to null through reflection, so the next
		// SCStorage.getInstance builds a new one.
		Field storage = SCStorage.class.getDeclaredField("storage");
		storage.setAccessible(true);
		storage.set(null, null);
	}

	@Before
	public void startMain() throws Exception {
		resetCardStorage();
		// setup() runs the activity lifecycle up to resumed, so its buttons can be clicked.
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	private String press(int button) {
		main.findViewById(button).performClick();
		// This is the latest toast so far, so a click that shows none returns the text from an
		// earlier click, or null if there was never one.
		String toast = ShadowToast.getTextOfLatestToast();
		System.out.println(main.getResources().getResourceEntryName(button) + ": " + (toast == null ? "(no toast)" : toast));
		return toast;
	}

	@Test
	public void initStoreGetAndDelete() throws Exception {
		// Get copies to external storage, which has to be mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		press(R.id.testInit);
		// Init leaves an appSecret file in the app's private files directory.
		assertTrue(main.getFileStreamPath("appSecret").exists());
		assertTrue(press(R.id.testStore).startsWith("File thesis-pieter.pdf encrypted at "));
		String got = press(R.id.testGet);
		assertTrue(got, got.startsWith("File thesis-pieter.pdf copied at "));
		// the speed comes from the bytes copied, not from an earlier copy's length (0 on the first Get)
		assertFalse(got, got.matches(".* at (0|NaN) MBps.*"));
		byte[] asset = main.getAssets().open("thesis-pieter.pdf").readAllBytes();
		// The decrypted copy on external storage must match the bundled asset byte for byte.
		assertArrayEquals(asset, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "thesis-pieter.pdf").toPath()));
		assertEquals("File deleted.", press(R.id.testDel));
		// Delete removes only the stored file, so a second Init finds the store already set up.
		assertTrue(press(R.id.testInit).endsWith("Already initialised."));
	}

	@Test
	public void getWithUnmountedStorageAsksToEnableIt() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("Please enable your external storage.", press(R.id.testGet));
	}

	@Test
	public void wrongPinFailsWithTheCardsInvalidPINException() throws Exception {
		press(R.id.testInit);
		try {
			// Stores with PIN 4321 rather than SCStorage.DEFAULT_PIN, so the card refuses it. The
			// card's exception arrives as the cause of a StoreException.
			new AssetStoreImpl(main, SCStorage.getInstance(main)).store("a", new ByteArrayInputStream(new byte[1]), null,
					new KeyStore.PasswordProtection("4321".toCharArray()));
			fail();
		} catch (StoreException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidPINException);
		}
	}

	@Test
	public void storeOnAFullDiskFailsWithTheWriteError() throws Exception {
		press(R.id.testInit);
		// one byte stays in the cipher until the stream is closed, so the write fails on close
		Files.createSymbolicLink(main.getFileStreamPath("asset_a").toPath(), Paths.get("/dev/full"));
		try {
			new AssetStoreImpl(main, SCStorage.getInstance(main)).store("a", new ByteArrayInputStream(new byte[1]), null,
					new KeyStore.PasswordProtection(SCStorage.DEFAULT_PIN.toCharArray()));
			fail();
		} catch (StoreException e) {
			// The write error reaches the caller as the cause of a StoreException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IOException);
		}
	}
}
