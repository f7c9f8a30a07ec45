/*
 * Checks that the PersistenceManager can write each supported value type to XML and read it back
 * without loss. The types covered are connection parameters, a Technology, issuance and issuer
 * specifications, a presentation policy and a context policy. `roundTrip` stores an object twice:
 * once naming the XML technology and once letting the manager choose. It then loads it three ways
 * and stores each loaded copy again, so any field lost or altered in a load shows up as a
 * different document. A second test shows that storing to a path whose folder does not exist
 * returns false.
 */
package be.kuleuven.cs.priman.manager;

import static org.junit.Assert.*;

import be.evvono.priman.androidProviders.policy.context.ContextPolicyProvider;
import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyImpl;
import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.claim.representation.policy.Policy;
import be.kuleuven.cs.priman.policy.ContextPolicy;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketParameters;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLListenerParameters;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLParameters;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuerSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuerSpecification;
import be.kuleuven.cs.primanprovider.persistence.xml.XMLPersistenceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

/** PersistenceManager with CPXMLProvider stores objects and loads them back typed, untyped and from a stream. */
@RunWith(RobolectricTestRunner.class)
public class CPXMLPersistenceTest {

	/**
	 * Each test gets a fresh folder, so files from one round trip never collide with another's or
	 * survive the test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final PersistenceManager pm = Priman.getInstance().getPersistenceManager();

	private static String read(File file) throws Exception {
		// Whitespace between tags is dropped so only content is compared; for example ">\n  <"
		// becomes "><", making indented and compact output equal.
		return Files.readString(file.toPath()).replaceAll(">\\s+<", "><");
	}

	/** Stores o typed and untyped, checks that each load (typed, untyped, stream) writes back the same document, returns the stream load. */
	private <T> T roundTrip(Object o, String name) throws Exception {
		// The typed and untyped stores go to separate files so both calls are exercised, though
		// only the typed file serves as the reference text.
		File typedFile = new File(dir.getRoot(), name + ".xml"), untypedFile = new File(dir.getRoot(), name + "-untyped.xml");
		assertTrue(name, pm.store(o, typedFile.toURI(), XMLPersistenceProvider.TECHNOLOGY));
		assertTrue(name, pm.store(o, untypedFile.toURI()));
		String stored = read(typedFile);
		// The stream load has neither a URI nor a technology, so the manager must recognise the
		// object from the XML content alone.
		T streamed = pm.load(new FileInputStream(typedFile));
		// Each load path is checked the same way: its result is written back through the XML
		// technology and must match the first stored document exactly.
		for (Object loaded : new Object[] { pm.load(typedFile.toURI(), XMLPersistenceProvider.TECHNOLOGY), pm.load(untypedFile.toURI()), streamed }) {
			// `newFile` creates a distinct empty file on every pass, so the three rewrites never
			// overwrite each other.
			File again = dir.newFile();
			assertTrue(name, pm.store(loaded, again.toURI(), XMLPersistenceProvider.TECHNOLOGY));
			assertEquals(name, stored, read(again));
		}
		// The stream-loaded copy is returned so callers can check fields through the typed
		// getters.
		return streamed;
	}

	@Test
	public void storesAndLoadsParametersSpecificationsAndPolicies() throws Exception {
		// Priman receives the Robolectric application as its context before anything is stored;
		// the policy objects below are created after this call.
		Priman.getInstance().setContext(RuntimeEnvironment.getApplication());
		SocketParameters socket = roundTrip(new SocketParameters("localhost", 4444), "socket");
		assertEquals(4444, socket.getPort());
		// The trust-store password contains "&", which XML must escape, so reading it back proves
		// the escaping round-trips.
		SSLParameters ssl = roundTrip(new SSLParameters("localhost", 4443, "TLS", "trust.bks", "t&pw", "BKS"), "ssl");
		assertEquals("t&pw", ssl.getTrustStorePwd());
		// The key-store password contains "<", the other character XML cannot hold literally.
		SSLListenerParameters listener = roundTrip(new SSLListenerParameters(4443, "TLS", "keys.p12", "k<pw", "PKCS12"), "ssllistener");
		assertEquals("k<pw", listener.getKeyStorePwd());
		Technology tech = roundTrip(XMLPersistenceProvider.TECHNOLOGY, "technology");
		// Equality rather than identity is asserted for the loaded Technology.
		assertTrue(tech.equals(XMLPersistenceProvider.TECHNOLOGY));

		Map<String, String> values = Map.of("Name", "alice", "Points", "12");
		IdemixIssuanceSpecification idemix = roundTrip(new IdemixIssuanceSpecification(URI.create("http://localhost:8888/public/issuer/ipk.xml"),
				URI.create("http://localhost:8888/public/credStruct/cs_loyalty.xml"), URI.create("http://localhost:8888/public/parameter/sp.xml"), null, values), "idemixissuance");
		assertEquals(values, idemix.getValues());
		X509IssuanceSpecification x509 = roundTrip(new X509IssuanceSpecification(Map.of("CN", "alice"), "RSA", 1024, "SHA256WithRSA",
				Map.of("2.5.4.17", "3000")), "x509issuance");
		assertEquals(Map.of("CN", "alice", "2.5.4.17", "3000"), x509.getValues());
		roundTrip(new IdemixIssuerSpecification("http://localhost:8888/public/issuer/ipk.xml", "http://localhost:8888/public/parameter/gp.xml", "432000", "10"), "idemixissuer");
		X509IssuerSpecification issuer = roundTrip(new X509IssuerSpecification("c.example", "SHA256WithRSAEncryption", "1024", "100000000"), "x509issuer");
		assertEquals("c.example", issuer.getDomainName());

		// The policy comes from XML parsed by the server policy manager, and the round trip must
		// keep its pseudonym scope and its single credential claim.
		Policy policy = roundTrip(Priman.getInstance().getServerPolicyManager().parsePolicy("<PresentationPolicyAlternatives><PresentationPolicy>"
				+ "<Pseudonym Scope=\"urn:shop\" Exclusive=\"true\"/><Credential Alias=\"#c\"><CredentialSpecUID>urn:example:cred</CredentialSpecUID>"
				+ "<IssuerAlternatives><IssuerParametersUID>CN=c.example</IssuerParametersUID></IssuerAlternatives><DisclosedAttribute AttributeType=\"CN\"/>"
				+ "</Credential></PresentationPolicy></PresentationPolicyAlternatives>"), "policy");
		assertEquals("urn:shop", policy.getNym());
		assertEquals(1, policy.getCredentialClaims().size());

		// `ContextPolicyProvider` takes a DOM element, so the XML text is parsed to a document and
		// its root element is passed.
		ContextPolicy context = roundTrip(new ContextPolicyProvider().parsePolicy(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<ContextRequirements freshness=\"10min\"><ContextRequirement><Context source=\"CellTowerID\"/>"
				+ "<Operation value=\"equals\"/><Value>4242</Value></ContextRequirement></ContextRequirements>"))).getDocumentElement()), "context");
		// The loaded policy must come back as the concrete implementation, not just the interface.
		assertTrue(context instanceof ContextPolicyImpl);
	}

	@Test
	public void storeIntoAMissingFolderFails() throws Exception {
		// The "missing" folder is never created, so the target file's parent does not exist.
		URI missing = new File(dir.getRoot(), "missing/socket.xml").toURI();
		// Both the untyped and the technology-specific store must report failure with false rather
		// than throw.
		assertFalse(pm.store(new SocketParameters("localhost", 4444), missing));
		assertFalse(pm.store(new SSLParameters("localhost", 4443, "TLS", "trust.bks", "pw", "BKS"), missing, XMLPersistenceProvider.TECHNOLOGY));
	}
}
