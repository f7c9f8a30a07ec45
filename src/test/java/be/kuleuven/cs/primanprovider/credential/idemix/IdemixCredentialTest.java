/*
 * Exercises Idemix credentials end to end against public structures served over HTTP. `overSocket`
 * runs the issuer side of an issuance or update on an executor thread and the user side on the
 * test thread over one socket connection. The tests then prove and verify claims, check inequality
 * proofs against policies, and serialize proofs and proof specs. `claim` builds the standard
 * claim: reveal the name and prove "points" is above a bound without revealing it.
 */
package be.kuleuven.cs.primanprovider.credential.idemix;

import static org.junit.Assert.*;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.AttributeClaim;
import be.kuleuven.cs.priman.credential.claim.representation.CredentialClaim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.claim.representation.ProofClaim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.AttributePolicyClaim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.CredentialPolicyClaim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.CredentialType;
import be.kuleuven.cs.priman.credential.claim.representation.policy.ProofPolicyClaim;
import be.kuleuven.cs.priman.credential.issuance.IssuanceSpecification;
import be.kuleuven.cs.priman.credential.issuance.Issuer;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;
import be.kuleuven.cs.priman.credential.proof.ProofTranscript;
import be.kuleuven.cs.priman.manager.CredentialManager;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketListenerParameters;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketParameters;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuer;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuerSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixUpdateSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.proof.IdemixProof;
import be.kuleuven.cs.primanprovider.credential.idemix.utils.PrimanXMLSerializer;
import be.kuleuven.cs.primanprovider.policy.abc4Trust.ABCPolicy;

import com.ibm.zurich.idmx.dm.MasterSecret;
import com.ibm.zurich.idmx.dm.structure.AttributeStructure;
import com.ibm.zurich.idmx.showproof.Identifier;
import com.ibm.zurich.idmx.showproof.ProofSpec;
import com.ibm.zurich.idmx.showproof.predicates.Predicate;
import com.ibm.zurich.idmx.showproof.predicates.RepresentationPredicate;
import com.ibm.zurich.idmx.utils.Utils;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Idemix issuer, issuance and update over sockets, proof, verification and serialization,
 * on the public structures served at http://localhost:8888/public (Data/idemix/www).
 */
public class IdemixCredentialTest {
	static final String PUB = "http://localhost:8888/public/";
	/**
	 * The folder that holds the shipped credential cred_user.xml and its master secret ms.xml used
	 * by several tests.
	 */
	static final File HOME = new File("Data/idemix/priman2/priman2_DesktopLayer/trunk/priman2_DesktopLayer");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Priman priman = Priman.getInstance();
	private final CredentialManager cm = priman.getCredentialManager();

	/** Issuer side in a second thread, user side here, over one socket connection. */
	private Credential overSocket(final IssuanceSpecification issuerSide, IssuanceSpecification userSide,
			final Issuer issuer) throws Exception {
		// A free port is found by binding port 0 and closing the socket before the listener takes
		// it.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final ConnectionListener listener = priman.getConnectionManager().getListener(new SocketListenerParameters(port));
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			// The issuer waits in `listen()` on the executor thread while the user side below
			// connects and runs its part of the protocol.
			Future<Boolean> issued = ex.submit(() -> cm.issueCredential(listener.listen(), issuerSide, issuer));
			Connection conn = priman.getConnectionManager().getConnection(new SocketParameters("localhost", port));
			Credential cred = cm.getIssuedCredential(conn, userSide);
			// `issued.get()` waits for the issuer side to finish and rethrows any failure it hit,
			// so both sides must succeed.
			assertTrue(issued.get());
			return cred;
		} finally {
			// The listener is closed and the executor shut down even if issuance fails, so the
			// port and thread are released.
			listener.close();
			ex.shutdown();
		}
	}

	private static PolicyClaim claim(Credential cred, String pointsAbove) {
		// "name" is revealed and "points" is proven greater than `pointsAbove` while staying
		// hidden.
		List<AttributeClaim> atts = new ArrayList<AttributeClaim>(Arrays.asList(
				new AttributeClaim("name", cred, AttributeClaim.ProofMode.REVEALED),
				new ProofClaim("points", cred, ProofClaim.Operator.GT, pointsAbove, AttributeClaim.ProofMode.UNREVEALED)));
		return new PolicyClaim(new ArrayList<CredentialClaim>(Collections.singletonList(new CredentialClaim(cred, atts))),
				"shop.example", true, "I agree");
	}

	private boolean valid(Proof proof, Nonce nonce) throws Exception {
		// Reads the transcript's "valid" parameter; `parseBoolean` yields false for anything but
		// "true", including a missing value.
		return Boolean.parseBoolean(cm.verifyProof(proof, nonce).getParameter("valid"));
	}

	@Test
	public void issuesProvesVerifiesAndUpdatesOverSockets() throws Exception {
		IdemixIssuer issuer = (IdemixIssuer) cm.createIssuer(new IdemixIssuerSpecification(PUB + "issuer/test-ipk.xml",
				PUB + "parameter/gp.xml", "432000", "5"));
		File keys = tmp.newFile("isk.xml");
		// The issuer is stored and loaded back before use, so issuance below runs with a reloaded
		// private key.
		assertTrue(priman.getPersistenceManager().store(issuer, keys.toURI()));
		issuer = priman.getPersistenceManager().load(keys.toURI());
		assertNotNull(issuer.getPrivateKey());

		Map<String, String> values = new HashMap<String, String>();
		values.put("idValidFrom", "20120101");
		values.put("name", "Bob Janssens");
		values.put("points", "120");
		IdemixIssuanceSpecification spec = new IdemixIssuanceSpecification(URI.create(PUB + "issuer/test-ipk.xml"),
				URI.create(PUB + "credStruct/cs_loyalty.xml"), URI.create(PUB + "parameter/sp.xml"), null, values);
		// The issuer side gets the request derived from the user's spec, so both sides work from
		// the same structures and values.
		Credential cred = overSocket(spec.getRequestForIssuer(), spec, issuer);
		assertEquals("Bob Janssens", cred.getAttribute("name").getValue());
		// "idValidFrom" comes back as a number, BigInteger 20120101, while "name" stays a string.
		assertEquals(BigInteger.valueOf(20120101), cred.getAttribute("idValidFrom").getValue());
		assertTrue(cred.getSecret() instanceof MasterSecret);

		Nonce nonce = cm.generateNonce(IdemixProvider.TECHNOLOGY, PUB + "parameter/sp.xml");
		Proof proof = cm.generateProof(claim(cred, "100"), nonce);
		ProofTranscript tr = cm.verifyProof(proof, nonce);
		assertEquals("true", tr.getParameter("valid"));
		// Revealed values hold the name encoded as a 256-bit number, so the expected value is that
		// encoding in decimal.
		assertTrue(tr.getRevealedValues().containsValue(Utils.encode(256, "Bob Janssens").toString()));
		// Proven predicates are keyed by attribute, operator and bound, e.g. "points;GT;100", and
		// map to the pair (GT, 100).
		assertEquals(new HashMap.SimpleEntry<String, String>("GT", "100"), tr.getProvenValues().get("points;GT;100"));
		// The domain pseudonym is listed among the revealed values under the scope "shop.example"
		// and equals the transcript's pseudonym.
		assertEquals(tr.getRevealedValues().get("DomainPseudonym;shop.example"), tr.getProofNym());
		assertEquals("I agree", tr.getSignedContent());

		// A proof verified against a different fresh nonce must not be valid.
		assertFalse(valid(proof, cm.generateNonce(IdemixProvider.TECHNOLOGY, PUB + "parameter/sp.xml")));
		// Serializing and deserializing the proof leaves it verifiable with the original nonce.
		assertTrue(valid(cm.deSerialize(cm.serializeProof(proof)), nonce));
		// With points 120, the claim "points > 120" is false because 120 > 120 fails, so the proof
		// made for it does not verify.
		assertFalse(valid(cm.generateProof(claim(cred, "120"), nonce), nonce));

		Map<String, Object> update = new HashMap<String, Object>();
		update.put("points", BigInteger.valueOf(300));
		// The update raises "points" from 120 to 300 on the credential already issued.
		IdemixUpdateSpecification upd = new IdemixUpdateSpecification(update, cred);
		// The update changes the given credential in place, so the same object comes back from the
		// user side.
		assertSame(cred, overSocket(upd.getRequestForIssuer(), upd, issuer));
		assertEquals(BigInteger.valueOf(300), cred.getAttribute("points").getValue());
		// After the update, 300 > 250 holds and the proof verifies.
		assertTrue(valid(cm.generateProof(claim(cred, "250"), nonce), nonce));
	}

	/** The proven bound must be at least as strict as the policy's constant. */
	@Test
	public void inequalityProofSatisfiesOnlyAnAsStrictPolicy() throws Exception {
		Credential cred = priman.getPersistenceManager().load(new File(HOME, "cred_user.xml").toURI());
		cred.setSecret(priman.getPersistenceManager().load(new File(HOME, "ms.xml").toURI()));
		Map<AttributePolicyClaim, Boolean> atts = new HashMap<AttributePolicyClaim, Boolean>();
		// The policy demands "points > 100" on the loyalty credential, with the attribute
		// unrevealed.
		atts.put(new ProofPolicyClaim("points", ProofClaim.Operator.GT, "100", AttributeClaim.ProofMode.UNREVEALED), false);
		ABCPolicy policy = new ABCPolicy(new ArrayList<CredentialPolicyClaim>(Collections.singletonList(
				new CredentialPolicyClaim("loyalty", new CredentialType(PUB + "credStruct/cs_loyalty.xml",
						PUB + "issuer/ipk.xml", Arrays.asList("points")), atts))), "", false, "");
		Nonce nonce = cm.generateNonce(IdemixProvider.TECHNOLOGY, PUB + "parameter/sp.xml");
		// Proving only "points > 0" is weaker than the policy's "> 100", so it does not satisfy
		// it.
		assertFalse(cm.generateProof(claim(cred, "0"), nonce).satisfiesPolicy(policy));
		// "points > 110" implies "points > 100", because 110 ≥ 100, so this proof satisfies the
		// policy.
		assertTrue(cm.generateProof(claim(cred, "110"), nonce).satisfiesPolicy(policy));
	}

	/** Two credentials with the same labels each keep their identifiers in the proof spec. */
	@Test
	public void twoCredentialsWithTheSameLabelsProveThroughSerialization() throws Exception {
		Credential alice = priman.getPersistenceManager().load(new File(HOME, "cred_user.xml").toURI());
		alice.setSecret(priman.getPersistenceManager().load(new File(HOME, "ms.xml").toURI()));
		Map<String, String> values = new HashMap<String, String>();
		values.put("idValidFrom", "20120101");
		values.put("name", "Bob Janssens");
		values.put("points", "120");
		// The second credential is issued with the same structure and the same master secret file
		// as the shipped one, so both have identical attribute labels.
		IdemixIssuanceSpecification spec = new IdemixIssuanceSpecification(URI.create(PUB + "issuer/ipk.xml"),
				URI.create(PUB + "credStruct/cs_loyalty.xml"), URI.create(PUB + "parameter/sp.xml"),
				new File(HOME, "ms.xml").toURI(), values);
		Credential bob = overSocket(spec.getRequestForIssuer(), spec,
				priman.getPersistenceManager().load(new File("Data/idemix/issuer/isk.xml").toURI()));
		// Only the issued credential's name changes; its attribute names stay equal to the shipped
		// credential's.
		bob.setName("bob");

		List<CredentialClaim> claims = new ArrayList<CredentialClaim>();
		claims.add(new CredentialClaim(alice, new ArrayList<AttributeClaim>(Collections.singletonList(
				new ProofClaim("points", alice, ProofClaim.Operator.GT, "100", AttributeClaim.ProofMode.UNREVEALED)))));
		// The second credential is claimed with no attribute claims at all.
		claims.add(new CredentialClaim(bob));
		Nonce nonce = cm.generateNonce(IdemixProvider.TECHNOLOGY, PUB + "parameter/sp.xml");
		Proof proof = cm.generateProof(new PolicyClaim(claims, "", false, ""), nonce);
		Proof back = cm.deSerialize(cm.serializeProof(proof));
		assertTrue(valid(back, nonce));
		// The deserialized proof must equal the original, which holds only if each credential's
		// identifiers survived serialization.
		assertTrue(((IdemixProof) proof).equals((IdemixProof) back));
	}

	/** Each exponent of a serialized representation names its identifier. */
	@Test
	public void representationExponentsNameTheirIdentifiers() {
		Identifier id = new Identifier("id0", AttributeStructure.DataType.INT, Identifier.ProofMode.UNREVEALED);
		HashMap<String, Identifier> ids = new HashMap<String, Identifier>();
		ids.put(id.getName(), id);
		Vector<Predicate> preds = new Vector<Predicate>();
		// One representation predicate uses identifier "id0" with base 5.
		preds.add(new RepresentationPredicate("rep", Arrays.asList(id), Arrays.asList(BigInteger.valueOf(5))));
		String xml = PrimanXMLSerializer.getInstance().serialize(new ProofSpec(ids, preds));
		// The serialized spec must name the identifier inside its Exponent element.
		assertTrue(xml, xml.contains(">id0</Exponent>"));
	}
}
