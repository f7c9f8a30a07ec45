/*
 * Runs KeyChainProvider end to end under Robolectric. It resets the provider's state, gives Priman
 * an activity as its context, initializes and enrolls, then stores a list in a file under the
 * activity's files directory. It checks that the file's bytes do not show the plaintext and that
 * loading the file gives an equal list.
 */
package be.valvivik.securestorage.hw.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import be.evvono.priman.androidProviders.secure.KeyChainProvider;
import be.kuleuven.cs.priman.Priman;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** KeyChainProvider with Priman's context set to an activity: enrolls, stores encrypted, loads back. */
@RunWith(RobolectricTestRunner.class)
public class KeyChainProviderTest {

	@Test
	public void storesEncryptedAndLoadsBack() throws Exception {
		KeyChainEnrollmentTest.resetKeyChainStorage();
		Field initialized = KeyChainProvider.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		// The flag is static, as the null receiver shows, so without clearing it an earlier test's
		// initialization would carry into this one.
		initialized.set(null, false);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Priman.getInstance().setContext(activity);

		new KeyChainProvider().checkOrInitialize();
		KeyChainEnrollmentTest.enroll(activity);

		// a Serializable without XML form goes through Java serialization
		ArrayList<String> cities = new ArrayList<>(Arrays.asList("Leuven", "Gent"));
		URI uri = new File(activity.getFilesDir(), "cities").toURI();
		assertTrue(new KeyChainProvider().store(cities, uri));
		// ISO-8859-1 maps each byte to exactly one char, so any file content decodes, and an
		// unencrypted "Leuven" would appear as this substring.
		assertFalse(new String(Files.readAllBytes(Paths.get(uri)), StandardCharsets.ISO_8859_1).contains("Leuven"));
		// A fresh provider instance does the load, so the round trip cannot rest on instance
		// fields of the object that stored the list.
		assertEquals(cities, new KeyChainProvider().load(uri));
	}
}
