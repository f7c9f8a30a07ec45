package be.kuleuven.cs.primanprovider.credential.x509;

import static org.junit.Assert.*;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.manager.PersistenceManager;
import be.kuleuven.cs.primanprovider.persistence.pem.PEMProvider;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 18, 19 and 20: the command-line programs started as java processes from the folders their
 * paths expect (README).
 */
public class CommandLineToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Process java(File dir, String main) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main).directory(dir).redirectErrorStream(true).start();
	}

	private static String run(Process p, String input) throws Exception {
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/** Starts the server, then the client (again while the server is not yet listening on 9999). */
	private static String serverOutput(File dir, String server, String client, String input) throws Exception {
		Process srv = java(dir, server);
		try {
			String out;
			int tries = 0;
			do {
				Thread.sleep(300);
				out = run(java(dir, client), input);
			} while (out.contains("Connection refused") && ++tries < 60);
			assertFalse(out, out.contains("Exception"));
			assertTrue("server did not end", srv.waitFor(20, TimeUnit.SECONDS));
			return new String(srv.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			srv.destroy();
		}
	}

	@Test
	public void testSSLServerPrintsHelloWorldFromTestSSLClient() throws Exception {
		// TestSSLClient reads its trust store at this fixed path (README: placed there by a copy).
		Path trust = Paths.get("/Users/user/tmp/mySrvKeystore");
		boolean placed = !Files.exists(trust);
		if (placed) {
			Files.createDirectories(trust.getParent());
			Files.copy(Paths.get("Data/ssl/mySrvKeystore"), trust);
		}
		try {
			// TestSSLServer reads ../Data/ssl/SSLStore.p12, so it starts one folder below the root.
			String out = serverOutput(new File("src").getAbsoluteFile(),
					"be.kuleuven.cs.primanprovider.connection.ssl.TestSSLServer",
					"be.kuleuven.cs.primanprovider.connection.ssl.TestSSLClient", "");
			assertTrue(out, out.endsWith("Hello World"));
		} finally {
			if (placed)
				Files.delete(trust);
		}
	}

	@Test
	public void echoServerSSLPrintsTheLinesTypedIntoEchoClientSSL() throws Exception {
		String out = serverOutput(new File("").getAbsoluteFile(),
				"be.kuleuven.cs.primanprovider.connection.ssl.echoServerSSL",
				"be.kuleuven.cs.primanprovider.connection.ssl.echoClientSSL", "first line\nsecond line\n");
		assertTrue(out, out.contains("HandshakeCompletedEvent"));
		assertTrue(out, out.contains("first line\nsecond line\n"));
	}

	@Test
	public void selfSignedCertificatesAreWrittenToX509DataAndLoadBack() throws Exception {
		File dir = tmp.getRoot();
		File data = tmp.newFolder("X509Data");
		assertTrue(run(java(dir, GetSelfSignedX509V1Cert.class.getName()), "").contains("CN=SecAnon Root CA"));
		assertTrue(run(java(dir, GetSelfSignedX509V3Cert.class.getName()), "").contains("CN=DMV.BE CA"));
		assertTrue(new File(data, "RootCertV1.der").length() > 0 && new File(data, "RootPrivKeyV1.der").length() > 0);

		PersistenceManager store = Priman.getInstance().getPersistenceManager();
		for (String[] pem : new String[][] { { "RootCertV1.pem", "RootPrivKeyV1.pem", "Email", "ca-admin@mail.example" },
				{ "DMVCA-cert.pem", "DMVCA-privkey.pem", "CN", "DMV.BE CA" } }) {
			X509Credential cred = store.load(new File(data, pem[0]).toURI(), PEMProvider.TECHNOLOGY);
			assertEquals(pem[3], cred.getAttribute(pem[2]).getValue());
			KeyPair kp = store.load(new File(data, pem[1]).toURI(), PEMProvider.TECHNOLOGY);
			X509Certificate cert = cred.getX509Credential();
			cert.verify(kp.getPublic());
			assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		}
	}
}
