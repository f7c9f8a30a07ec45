/*
 * Runs SEProvider under Robolectric with Priman's context set to an activity. Each test first
 * resets the card storage and the KeyChainProvider flag, so it starts from the same state. The
 * first test stores a secret in the activity's files, checks that the file does not hold the plain
 * text and loads the secret back with a new SEProvider. The second expects store to report a
 * failed write by returning false.
 */
package be.evvono.priman.androidProviders.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import be.kuleuven.cs.priman.Priman;
import be.valvivik.securestorage.MainTest;
import be.valvivik.securestorage.hw.sc.SCStorage;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SEProvider with Priman's context set to an activity: enrolls on the stand-in card, stores encrypted, loads back. */
@RunWith(RobolectricTestRunner.class)
public class SEProviderTest {

	@Test
	public void storesEncryptedWithTheCardsKeyAndLoadsBack() throws Exception {
		MainTest.resetCardStorage();
		KeyChainProvider.initialized = false;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Priman.getInstance().setContext(activity);

		String secret = "Leuven, Gent and Brussel";
		URI uri = new File(activity.getFilesDir(), "cities").toURI();
		assertTrue(new SEProvider().store(secret, uri, SCStorage.DEFAULT_PIN));
		// ISO-8859-1 maps each byte to one char, so any byte sequence decodes and the search for
		// the plain text cannot be upset by decoding.
		assertFalse(new String(Files.readAllBytes(Paths.get(uri)), StandardCharsets.ISO_8859_1).contains("Leuven"));
		// A new SEProvider instance does the loading, so the secret cannot come from fields of the
		// storing object.
		assertEquals(secret, new SEProvider().load(uri, SCStorage.DEFAULT_PIN));
	}

	@Test
	public void storeOnAFullDiskReturnsFalse() throws Exception {
		MainTest.resetCardStorage();
		KeyChainProvider.initialized = false;
		Priman.getInstance().setContext(Robolectric.buildActivity(Activity.class).setup().get());

		// shorter than a cipher block, so the write fails when the stream is closed
		assertFalse(new SEProvider().store("ab", new File("/dev/full").toURI(), SCStorage.DEFAULT_PIN));
	}
}
