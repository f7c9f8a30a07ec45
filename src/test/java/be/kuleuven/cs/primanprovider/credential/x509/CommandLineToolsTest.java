/*
 * Runs the command-line programs as child JVMs with the test's classpath, each started from the
 * folder its relative paths expect. `serverOutput` starts a server with its output in a log file.
 * It then keeps starting clients until the log shows the expected text, and waits for the server
 * to exit. `run` starts a single program with its input closed and returns its output. The last
 * test writes self-signed certificates and keys, then loads the PEM files back and verifies each
 * certificate against its own key.
 */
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
 * The command-line programs started as java processes from the folders their
 * paths expect (README).
 */
public class CommandLineToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Uses the same java binary and classpath as the test, runs in `dir`, and merges standard
	 * error into standard output.
	 */
	private static ProcessBuilder java(File dir, String main) {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main).directory(dir).redirectErrorStream(true);
	}

	private static String run(File dir, String main) throws Exception {
		Process p = java(dir, main).start();
		// Standard input is closed at once, so a program that reads it sees end of stream instead
		// of waiting.
		p.getOutputStream().close();
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Starts the server, then the client (again while the server on 9999 is not up yet). Like a user,
	 * the client's input is ended only once the server has printed what was expected.
	 */
	private String serverOutput(File dir, String server, String client, String input, String expect) throws Exception {
		// The server writes to a file so its output can be polled while the process is still
		// running.
		Path log = tmp.newFile().toPath();
		Process srv = java(dir, server).redirectOutput(log.toFile()).start();
		try {
			// Each pass waits 300 ms and starts a new client; a client that started before the
			// server was listening fails, and the next pass tries again, up to 60 times.
			for (int tries = 0; !Files.readString(log).contains(expect) && tries < 60; tries++) {
				Thread.sleep(300);
				Process c = java(dir, client).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				try (OutputStream in = c.getOutputStream()) {
					in.write(input.getBytes(StandardCharsets.UTF_8));
					in.flush();
					// The client's input stays open while the client runs and the expected text is
					// missing; leaving this block closes the input.
					while (c.isAlive() && !Files.readString(log).contains(expect))
						Thread.sleep(100);
				}
				c.waitFor();
			}
			// Once the expected text appears, the server must exit on its own within 20 seconds.
			assertTrue("server did not end", srv.waitFor(20, TimeUnit.SECONDS));
			return Files.readString(log);
		} finally {
			// The server is destroyed in all cases, so a hung server does not outlive the test.
			srv.destroy();
		}
	}

	@Test
	public void testSSLServerPrintsHelloWorldFromTestSSLClient() throws Exception {
		// TestSSLClient reads its trust store at this fixed path (README: placed there by a copy).
		Path trust = Paths.get("/Users/user/tmp/mySrvKeystore");
		// `placed` is true only when this test created the trust store, so a file that already
		// existed is never deleted.
		boolean placed = !Files.exists(trust);
		if (placed) {
			Files.createDirectories(trust.getParent());
			Files.copy(Paths.get("Data/ssl/mySrvKeystore"), trust);
		}
		try {
			// TestSSLServer reads ../Data/ssl/SSLStore.p12, so it starts one folder below the root.
			String out = serverOutput(new File("src").getAbsoluteFile(),
					"be.kuleuven.cs.primanprovider.connection.ssl.TestSSLServer",
					"be.kuleuven.cs.primanprovider.connection.ssl.TestSSLClient", "", "Hello World");
			// The server's output must end with the client's message.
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
				"be.kuleuven.cs.primanprovider.connection.ssl.echoClientSSL", "first line\nsecond line\n", "second line\n");
		// The log must show that the handshake completed, not just the echoed text.
		assertTrue(out, out.contains("HandshakeCompletedEvent"));
		assertTrue(out, out.contains("first line\nsecond line\n"));
	}

	@Test
	public void selfSignedCertificatesAreWrittenToX509DataAndLoadBack() throws Exception {
		// The programs run in the temporary root and write into its X509Data folder, created just
		// before.
		File dir = tmp.getRoot();
		File data = tmp.newFolder("X509Data");
		assertTrue(run(dir, GetSelfSignedX509V1Cert.class.getName()).contains("CN=SecAnon Root CA"));
		assertTrue(run(dir, GetSelfSignedX509V3Cert.class.getName()).contains("CN=DMV.BE CA"));
		// Both the V1 certificate and its private key must have been written as non-empty DER
		// files.
		assertTrue(new File(data, "RootCertV1.der").length() > 0 && new File(data, "RootPrivKeyV1.der").length() > 0);

		PersistenceManager store = Priman.getInstance().getPersistenceManager();
		// Each row gives the certificate PEM, the key PEM, an attribute name and its expected
		// value in the loaded credential.
		for (String[] pem : new String[][] { { "RootCertV1.pem", "RootPrivKeyV1.pem", "Email", "ca-admin@mail.example" },
				{ "DMVCA-cert.pem", "DMVCA-privkey.pem", "CN", "DMV.BE CA" } }) {
			X509Credential cred = store.load(new File(data, pem[0]).toURI(), PEMProvider.TECHNOLOGY);
			assertEquals(pem[3], cred.getAttribute(pem[2]).getValue());
			KeyPair kp = store.load(new File(data, pem[1]).toURI(), PEMProvider.TECHNOLOGY);
			X509Certificate cert = cred.getX509Credential();
			// `verify` throws unless the certificate was signed with the matching private key, and
			// equal subject and issuer then show it is self-signed.
			cert.verify(kp.getPublic());
			assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		}
	}
}
