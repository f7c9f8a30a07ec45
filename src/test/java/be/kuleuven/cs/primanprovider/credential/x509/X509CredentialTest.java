/*
 * Tests X.509 issuance, proofs, proof checks and PEM storage, all driven through Priman's
 * managers. One issuer is created once for the class, and every user credential comes from
 * issue(), which runs the issuer side on a pool thread and the user side on the test thread over a
 * local socket connection. Credentials made in one test are never reused in another. Files are
 * written to a JUnit temporary folder, so the name rules of the PEM store can be tested without
 * touching the working directory.
 */
package be.kuleuven.cs.primanprovider.credential.x509;

import static org.junit.Assert.*;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.CredentialClaim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.issuance.IssuanceSpecification;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;
import be.kuleuven.cs.priman.manager.ConnectionManager;
import be.kuleuven.cs.priman.manager.CredentialManager;
import be.kuleuven.cs.priman.manager.PersistenceManager;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketListenerParameters;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketParameters;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509Issuer;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuerSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.proof.X509Proof;
import be.kuleuven.cs.primanprovider.persistence.pem.PEMProvider;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** X.509 issuance, proof, verification and PEM persistence, through Priman's managers. */
public class X509CredentialTest {

	/**
	 * A fresh folder per test, deleted afterwards, so the PEM file names in different tests never
	 * collide.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Priman.getInstance() gives one shared instance, so every test in this class uses the same
	 * managers.
	 */
	private static final Priman priman = Priman.getInstance();
	private static final CredentialManager creds = priman.getCredentialManager();
	/**
	 * Set once in createIssuer and signs every credential issued in this class.
	 */
	private static X509Issuer issuer;

	@BeforeClass
	public static void createIssuer() throws Exception {
		// The test at the start of issueProveAndVerify checks the resulting root: self-signed,
		// subject CN=issuer.example, a 1024-bit RSA modulus and SHA256withRSA signatures.
		issuer = (X509Issuer) creds.createIssuer(
				new X509IssuerSpecification("issuer.example", "SHA256WithRSAEncryption", "1024", "86400000"));
	}

	private static X509IssuanceSpecification userSpec() {
		return spec("CN", "Alice", "C", "BE");
	}

	/**
	 * Arguments come in name/value pairs, so ("CN", "x", "C", "BE") gives {CN=x, C=BE}. An odd
	 * count throws ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps its
	 * last value.
	 */
	private static X509IssuanceSpecification spec(String... subjectNamesAndValues) {
		Map<String, String> subject = new HashMap<String, String>();
		for (int i = 0; i < subjectNamesAndValues.length; i += 2)
			subject.put(subjectNamesAndValues[i], subjectNamesAndValues[i + 1]);
		return new X509IssuanceSpecification(subject, "RSA", 1024, "SHA256WithRSAEncryption", new HashMap<String, String>());
	}

	/**
	 * Issues with the same specification on both sides and returns only the credential, index 1 of
	 * issue's result.
	 */
	private static X509Credential issued(String... subjectNamesAndValues) throws Exception {
		X509IssuanceSpecification spec = spec(subjectNamesAndValues);
		return (X509Credential) issue(spec.getRequestForIssuer(), spec)[1];
	}

	/** The issuer thread answers the request over a socket Connection; this thread is the user. */
	private static Object[] issue(IssuanceSpecification forIssuer, X509IssuanceSpecification user) throws Exception {
		// Asks the system for a free port by binding port 0, then frees it for the listener. The
		// port is only known to be free at that moment.
		ConnectionManager conns = priman.getConnectionManager();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ConnectionListener listener = conns.getListener(new SocketListenerParameters(port));
		// The issuer side runs on the common ForkJoinPool. Any failure is wrapped, so issued.get()
		// below rethrows it as an ExecutionException.
		CompletableFuture<Boolean> issued = CompletableFuture.supplyAsync(() -> {
			try {
				Connection c = listener.listen();
				boolean ok = creds.issueCredential(c, forIssuer, issuer);
				c.close();
				listener.close();
				return ok;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The user side connects to the same port the listener accepts on. getIssuedCredential
		// blocks until the issuer has answered.
		Connection c = conns.getConnection(new SocketParameters("localhost", port));
		Credential cred = creds.getIssuedCredential(c, user);
		c.close();
		// get() waits for the issuer thread, so both sides are finished before the result is
		// returned: index 0 is the issuer's Boolean, index 1 is the user's credential or null.
		return new Object[] { issued.get(), cred };
	}

	@Test
	public void issueProveAndVerify() throws Exception {
		X509Certificate root = ((X509Credential) issuer.getIssuerCredential()).getX509Credential();
		assertEquals(root.getSubjectX500Principal(), root.getIssuerX500Principal());
		assertTrue(root.getSubjectX500Principal().getName().contains("CN=issuer.example"));
		assertEquals(1024, ((RSAPublicKey) root.getPublicKey()).getModulus().bitLength());
		assertEquals("SHA256WITHRSA", root.getSigAlgName().toUpperCase());

		X509IssuanceSpecification spec = userSpec();
		Object[] result = issue(spec.getRequestForIssuer(), spec);
		assertEquals(Boolean.TRUE, result[0]);
		X509Credential cred = (X509Credential) result[1];
		assertEquals("Alice", cred.getAttribute("CN").getValue());
		assertEquals("BE", cred.getAttribute("C").getValue());
		// Throws if the user certificate was not signed with the root's key, which fails the test.
		cred.getX509Credential().verify(root.getPublicKey());
		// The credential keeps the very KeyPair object that the user specification generated, not
		// a copy.
		assertSame(spec.getKeyPair(), cred.getSecret());

		Nonce nonce = creds.generateNonce(X509Provider.TECHNOLOGY, "SHA-256");
		// The arguments are the credential claims, an empty pseudonym, false, and the text to
		// sign.
		PolicyClaim claim = new PolicyClaim(Collections.singletonList(new CredentialClaim(cred)), "", false, "I agree");
		Proof proof = creds.generateProof(claim, nonce);
		assertEquals("true", creds.verifyProof(proof, nonce).getParameter("valid"));
		Nonce other = creds.generateNonce(X509Provider.TECHNOLOGY, "SHA-256");
		// A fresh nonce makes the same proof fail, which shows the proof is bound to the nonce it
		// was made with.
		assertEquals("false", creds.verifyProof(proof, other).getParameter("valid"));

		// The issuer (certificate plus -keypair.pem) and the user credential (plus the
		// issuer certificate under the "user" -> "issuer" name) stored and loaded through PEMProvider.
		PersistenceManager store = priman.getPersistenceManager();
		URI issuerUri = tmp.getRoot().toURI().resolve("issuer.pem");
		URI userUri = tmp.getRoot().toURI().resolve("user.pem");
		assertTrue(store.store(issuer, issuerUri, PEMProvider.TECHNOLOGY));
		assertTrue(store.store(cred, userUri, PEMProvider.TECHNOLOGY));
		X509Issuer loadedIssuer = store.load(issuerUri, PEMProvider.TECHNOLOGY);
		assertEquals(root, ((X509Credential) loadedIssuer.getIssuerCredential()).getX509Credential());
		// Equal private keys after reloading show that the key pair file was written and read
		// back, not only the certificate.
		assertEquals(((KeyPair) issuer.getSecret()).getPrivate(), ((KeyPair) loadedIssuer.getSecret()).getPrivate());
		X509Credential loaded = store.load(userUri, PEMProvider.TECHNOLOGY);
		assertEquals(cred.getX509Credential(), loaded.getX509Credential());
		// The user file comes back together with its issuer certificate, read from the file whose
		// name maps "user" to "issuer".
		assertEquals(root, loaded.getX509IssuerCredential());
	}

	@Test
	public void requestWithBadSignatureIsRefused() throws Exception {
		X509IssuanceSpecification spec = userSpec();
		IssuanceSpecification forIssuer = spec.getRequestForIssuer();
		// Reads the private request field of the issuer's copy through reflection and writes back
		// a changed clone, so the user's own specification stays untouched.
		Field request = X509IssuanceSpecification.class.getDeclaredField("request");
		request.setAccessible(true);
		byte[] bytes = ((byte[]) request.get(forIssuer)).clone();
		bytes[bytes.length - 1] ^= 1; // last byte of the signature
		request.set(forIssuer, bytes);
		Object[] result = issue(forIssuer, spec);
		// The issuer reports false and the user side receives no credential.
		assertEquals(Boolean.FALSE, result[0]);
		assertNull(result[1]);
	}

	@Test
	public void requestForIssuerGivesTheValues() {
		X509IssuanceSpecification spec = userSpec();
		// The request built for the issuer carries the same values as the user's specification.
		assertEquals(spec.getValues(), spec.getRequestForIssuer().getValues());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownSignatureAlgorithmFailsTheSpecification() {
		// The algorithm name is one letter short, and the constructor rejects a signature
		// algorithm it does not know.
		new X509IssuanceSpecification(Collections.singletonMap("CN", "Alice"), "RSA", 1024, "SHA256WithRSAEncryptio", new HashMap<String, String>());
	}

	@Test
	public void eachIssuedCertificateHasItsOwnSerialNumber() throws Exception {
		// Both certificates come from the shared issuer, so each issuance must draw a new serial
		// number.
		assertNotEquals(issued("CN", "Alice").getX509Credential().getSerialNumber(),
				issued("CN", "Bob").getX509Credential().getSerialNumber());
	}

	@Test
	public void addressWithACommaIsReadFromTheSubject() throws Exception {
		// The street value holds a comma, which has to survive being escaped in the subject DN and
		// parsed back out.
		X509Credential cred = issued("CN", "Alice Peeters", "STREET", "Naamsestraat 1, bus 2");
		// An attribute given as STREET is read back under the label "Street".
		assertEquals("Naamsestraat 1, bus 2", cred.getAttribute("Street").getValue());
		assertEquals("Alice Peeters", cred.getAttribute("CN").getValue());
	}

	@Test
	public void surnameAndGivenNameKeepTheirLabels() throws Exception {
		// SURNAME and GIVENNAME come back under the labels "Surname" and "GivenNames", as the
		// asserts below show.
		X509Credential cred = issued("SURNAME", "Peeters", "GIVENNAME", "Alice");
		assertEquals("Peeters", cred.getAttribute("Surname").getValue());
		assertEquals("Alice", cred.getAttribute("GivenNames").getValue());
	}

	/** The signature of a claim with a text to sign covers that text, not only the nonce. */
	@Test
	public void signatureCoversTheTextToSign() throws Exception {
		X509Credential cred = issued("CN", "Alice");
		Nonce nonce = creds.generateNonce(X509Provider.TECHNOLOGY, "SHA-256");
		// The private signature field of X509Proof is read through reflection to compare the raw
		// signatures.
		Field signature = X509Proof.class.getDeclaredField("signature");
		signature.setAccessible(true);
		byte[][] signed = new byte[2][];
		String[] texts = { "I agree", "I do not agree" };
		for (int i = 0; i < 2; i++) {
			Proof proof = creds.generateProof(new PolicyClaim(Collections.singletonList(new CredentialClaim(cred)), "", false, texts[i]), nonce);
			assertEquals("true", creds.verifyProof(proof, nonce).getParameter("valid"));
			signed[i] = (byte[]) signature.get(proof);
		}
		// Same credential and same nonce, so differing signatures can only come from the differing
		// texts.
		assertFalse(Arrays.equals(signed[0], signed[1]));
	}

	/** A user credential stored under a name without "user" is not overwritten by its issuer certificate. */
	@Test
	public void userCertificateStoredWithoutUserInItsNameStaysThere() throws Exception {
		X509Credential cred = issued("CN", "Alice");
		PersistenceManager store = priman.getPersistenceManager();
		URI uri = tmp.getRoot().toURI().resolve("alice.pem");
		// store returns false here, yet the user certificate itself is written and loads back
		// unchanged.
		assertFalse(store.store(cred, uri, PEMProvider.TECHNOLOGY));
		assertEquals(cred.getX509Credential(), ((X509Credential) store.load(uri, PEMProvider.TECHNOLOGY)).getX509Credential());
	}

	/** Only the file name maps "user" to "issuer", so a folder named user keeps both files. */
	@Test
	public void credentialIsStoredAndLoadedInAFolderNamedUser() throws Exception {
		X509Credential cred = issued("CN", "Alice");
		PersistenceManager store = priman.getPersistenceManager();
		// The folder is named user, but only alice-user.pem is mapped to an issuer file, so both
		// files end up next to each other in that folder.
		URI uri = tmp.newFolder("user").toURI().resolve("alice-user.pem");
		assertTrue(store.store(cred, uri, PEMProvider.TECHNOLOGY));
		X509Credential loaded = store.load(uri, PEMProvider.TECHNOLOGY);
		// The issuer certificate read back matches the one held by the credential before it was
		// stored.
		assertEquals(cred.getX509IssuerCredential(), loaded.getX509IssuerCredential());
	}
}
