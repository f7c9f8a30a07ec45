/*
 * Checks loading of the Priman configuration. The shipped file is loaded twice, and each expected
 * credential must then appear exactly once, with its attributes and with a secret of the type its
 * technology uses. Nonce generation must work for both technologies. A hand-written file with one
 * unreadable credential must still yield the other. named finds a credential by id and fails the
 * test on a duplicate.
 */
package be.kuleuven.cs.priman;

import static org.junit.Assert.*;

import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.manager.CredentialManager;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixProvider;
import be.kuleuven.cs.primanprovider.credential.x509.X509Provider;

import com.ibm.zurich.idmx.dm.MasterSecret;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loads the shipped configuration; its Idemix structures are served at http://localhost:8888/public. */
public class PrimanConfigurationTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Returns null when no credential has that id; a second match fails the assertion, which is
	 * how duplicate loading is caught.
	 */
	private static Credential named(List<Credential> credentials, String name) {
		Credential found = null;
		for (Credential c : credentials) {
			if (c.getId().equals(name)) {
				assertNull("loaded twice: " + name, found);
				found = c;
			}
		}
		return found;
	}

	@Test
	public void configurationSetsNonceDefaultsAndLoadsCredentialsOnce() throws Exception {
		Priman priman = Priman.getInstance();
		URI config = new File("Data/config/PrimanConfiguration.xml").getAbsoluteFile().toURI();
		priman.loadConfiguration(config);
		// The second load of the same file must not add the credentials again; named would catch a
		// duplicate.
		priman.loadConfiguration(config);

		List<Credential> credentials = priman.getPersistenceManager().getCredentials();
		Credential x509 = named(credentials, "alice-x509");
		assertEquals("Alice Peeters", x509.getAttribute("CN").getValue());
		assertTrue(x509.getSecret() instanceof KeyPair);
		Credential idemix = named(credentials, "alice-loyalty");
		assertEquals("Alice Peeters", idemix.getAttribute("name").getValue());
		assertTrue(idemix.getSecret() instanceof MasterSecret);

		CredentialManager credMgr = priman.getCredentialManager();
		assertEquals(64, credMgr.generateNonce(X509Provider.TECHNOLOGY).getBytes().length); // SHA-512
		assertNotNull(credMgr.generateNonce(IdemixProvider.TECHNOLOGY).getValue());
	}

	@Test
	public void credentialThatCannotBeLoadedIsSkipped() throws Exception {
		File config = dir.newFile("PrimanConfiguration.xml");
		// An absolute directory URI, so resolve gives absolute paths that do not depend on the
		// temporary folder holding the configuration.
		URI x509 = new File("Data/config/x509/").getAbsoluteFile().toURI();
		Files.writeString(config.toPath(), "<PrimanConfiguration><PersistenceManager><Technology name=\"xmlpersistence\" version=\"0.0.1\"/>"
				+ "<Credential><CredentialURI>missing.pem</CredentialURI><SecretURI>missing-keypair.pem</SecretURI></Credential>"
				+ "<Credential><CredentialURI>" + x509.resolve("alice-user.pem") + "</CredentialURI><SecretURI>" + x509.resolve("alice-keypair.pem")
				+ "</SecretURI><name>alice-second</name></Credential></PersistenceManager></PrimanConfiguration>");
		Priman priman = Priman.getInstance();
		// The first credential names missing files; loading must go past it and still yield
		// alice-second.
		priman.loadConfiguration(config.toURI());
		assertNotNull(named(priman.getPersistenceManager().getCredentials(), "alice-second"));
	}
}
