/*
 * Tests ABC4Trust presentation policies against X.509 credentials. Four credentials are issued
 * once over local sockets: three from issuer c and one from issuer d. Each test builds policy XML
 * from HEAD, credential() and TAIL, parses it through the server policy manager, and calls
 * initialize with candidate credentials to see which ones match. It then takes the resulting
 * claim, or builds one by hand, and makes a proof with prove(), which checks the signature before
 * satisfiesPolicy checks the proof against a freshly parsed copy of the same policy.
 */
package be.kuleuven.cs.primanprovider.policy.abc4Trust;

import static org.junit.Assert.*;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.AttributeClaim;
import be.kuleuven.cs.priman.credential.claim.representation.CredentialClaim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.claim.representation.ProofClaim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.Policy;
import be.kuleuven.cs.priman.credential.issuance.Issuer;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;
import be.kuleuven.cs.priman.manager.ConnectionManager;
import be.kuleuven.cs.priman.manager.CredentialManager;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketListenerParameters;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketParameters;
import be.kuleuven.cs.primanprovider.credential.x509.X509Provider;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuerSpecification;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** ABC4Trust server policies matched against X.509 credentials issued over sockets. */
public class ABCPolicyTest {

	/**
	 * HEAD and TAIL wrap one PresentationPolicy with UID p inside PresentationPolicyAlternatives.
	 * Any body placed between them must close its own elements.
	 */
	private static final String HEAD = "<PresentationPolicyAlternatives><PresentationPolicy PolicyUID=\"p\">";
	private static final String TAIL = "</PresentationPolicy></PresentationPolicyAlternatives>";
	private static final CredentialManager credMgr = Priman.getInstance().getCredentialManager();
	/**
	 * alice and bob have CN and PostalCode, carol has only PostalCode, and erin comes from the
	 * second issuer. Which of them matches each policy depends on these differences.
	 */
	private static Credential alice, bob, carol, erin;

	@BeforeClass
	public static void issueCredentials() throws Exception {
		// Two separate issuers, so a policy that names c's GUID can reject a credential signed by
		// d.
		Issuer c = credMgr.createIssuer(new X509IssuerSpecification("c.example", "SHA256WithRSAEncryption", "1024", "100000000"));
		Issuer d = credMgr.createIssuer(new X509IssuerSpecification("d.example", "SHA256WithRSAEncryption", "1024", "100000000"));
		alice = issue(c, "CN", "alice", "PostalCode", "17");
		bob = issue(c, "CN", "bob", "PostalCode", "12");
		// carol gets no CN, so any policy that discloses CN leaves her out.
		carol = issue(c, "PostalCode", "30");
		// The SERIALNUMBER entry is the value the two-credential predicate test later reads as
		// VehicleType, 20.
		erin = issue(d, "CN", "erin", "PostalCode", "30", "SERIALNUMBER", "20");
	}

	/**
	 * Arguments are DN name/value pairs, as in the X.509 test. Unlike that test, the same
	 * specification object goes to both sides rather than its request for the issuer.
	 */
	static Credential issue(Issuer issuer, String... dn) throws Exception {
		Map<String, String> atts = new HashMap<String, String>();
		for (int i = 0; i < dn.length; i += 2) { atts.put(dn[i], dn[i + 1]); }
		X509IssuanceSpecification spec = new X509IssuanceSpecification(atts, "RSA", 1024, "SHA256WithRSA", new HashMap<String, String>());
		// Binds port 0 to learn a free port, then closes it so the listener can take it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		ConnectionManager connMgr = Priman.getInstance().getConnectionManager();
		ConnectionListener listener = connMgr.getListener(new SocketListenerParameters(port));
		Thread issuerSide = new Thread(() -> {
			// Issuer-side failures are only printed, so they do not fail the test from here.
			try { credMgr.issueCredential(listener.listen(), spec, issuer); } catch (Exception e) { e.printStackTrace(); }
		});
		issuerSide.start();
		Credential cred = credMgr.getIssuedCredential(connMgr.getConnection(new SocketParameters("localhost", port)), spec);
		// Waits for the issuer thread before closing the listener, so the listener is never closed
		// while a connection is still being accepted.
		issuerSide.join();
		listener.close();
		return cred;
	}

	/**
	 * The IssuerParametersUID is the GUID of the issuer of issuedBy, which ties the alias to that
	 * issuer. This is why erin, signed by d, fails a policy built with alice.
	 */
	private static String credential(String alias, Credential issuedBy, String body) {
		return "<Credential Alias=\"" + alias + "\"><CredentialSpecUID>urn:example:cred</CredentialSpecUID><IssuerAlternatives>"
				+ "<IssuerParametersUID>" + issuedBy.getIssuer().getGUID() + "</IssuerParametersUID></IssuerAlternatives>" + body + "</Credential>";
	}

	private static Policy parse(String policy) {
		return Priman.getInstance().getServerPolicyManager().parsePolicy(policy);
	}

	/**
	 * Needs an exclusive pseudonym for scope urn:shop, discloses CN, marks Email optional, and
	 * requires PostalCode greater than 16. Each call builds the text anew, so it can be parsed
	 * again for the check.
	 */
	private static String shopPolicy() {
		return HEAD + "<Pseudonym Scope=\"urn:shop\" Exclusive=\"true\"/>"
				+ credential("#c", alice, "<DisclosedAttribute AttributeType=\"CN\"/><DisclosedAttribute AttributeType=\"Email\" Optional=\"true\"/>")
				+ "<AttributePredicate Function=\"greater_than\"><Attribute CredentialAlias=\"#c\" AttributeType=\"PostalCode\"/>"
				+ "<ConstantValue>16</ConstantValue></AttributePredicate>" + TAIL;
	}

	/**
	 * Every proof made here must verify against its own nonce, so a later false from
	 * satisfiesPolicy comes from the policy and not from a bad signature.
	 */
	private static Proof prove(PolicyClaim claim) throws Exception {
		Nonce nonce = credMgr.generateNonce(X509Provider.TECHNOLOGY, "SHA-256");
		Proof proof = credMgr.generateProof(claim, nonce);
		assertEquals("true", credMgr.verifyProof(proof, nonce).getParameter("valid"));
		return proof;
	}

	@Test
	public void serverPolicyIsMatchedProvenAndChecked() throws Exception {
		Policy policy = parse(shopPolicy());
		// The Scope becomes the nym, and Exclusive="true" makes the policy domain-specific.
		assertTrue(policy instanceof ABCPolicy);
		assertEquals("urn:shop", policy.getNym());
		assertTrue(policy.isDomainSpecific());
		// alice lacks only the optional Email; bob fails PostalCode > 16, carol lacks CN, erin has another issuer
		assertEquals(Collections.singletonList(alice), policy.initialize(Arrays.asList(alice, bob, carol, erin)));

		PolicyClaim claim = policy.getClaim();
		assertEquals("urn:shop", claim.getPseudonym());
		CredentialClaim cc = claim.getCredentialClaims().get(0);
		assertSame(alice, cc.getCredential());
		assertEquals(AttributeClaim.ProofMode.REVEALED, cc.getAttributeClaim("CN").getProofMode());
		// The optional Email gets no attribute claim at all.
		assertNull(cc.getAttributeClaim("Email"));
		// The predicate is added after the disclosed attributes, so it is the last attribute
		// claim. Its constant stays the string "16".
		ProofClaim gt = (ProofClaim) cc.getAttributeClaims().get(cc.getAttributeClaims().size() - 1);
		assertEquals(ProofClaim.Operator.GT, gt.getOperator());
		assertEquals("16", gt.getConstant());

		assertTrue(prove(claim).satisfiesPolicy(parse(shopPolicy())));
		// bob and carol sign valid proofs under the same scope, but neither proof meets the
		// policy.
		for (Credential other : Arrays.asList(bob, carol)) {
			PolicyClaim otherClaim = new PolicyClaim(Collections.singletonList(new CredentialClaim(other)), "urn:shop", true, "");
			assertFalse(prove(otherClaim).satisfiesPolicy(parse(shopPolicy())));
		}
		// A document that is not a presentation policy parses to null instead of throwing.
		assertNull(parse("<IssuancePolicy/>"));
	}

	@Test
	public void predicateBetweenTwoCredentialsComparesLeftWithRightAttribute() {
		// alice.PostalCode (17) < erin.VehicleType (20), although erin.PostalCode is 30
		Policy policy = parse(HEAD + "<Pseudonym Scope=\"urn:shop\"/>" + credential("#c", alice, "")
				+ credential("#d", erin, "<DisclosedAttribute AttributeType=\"VehicleType\"/>")
				+ "<AttributePredicate Function=\"less_than\"><Attribute CredentialAlias=\"#c\" AttributeType=\"PostalCode\"/>"
				+ "<Attribute CredentialAlias=\"#d\" AttributeType=\"VehicleType\"/></AttributePredicate>" + TAIL);
		// The matches come back in the order of the policy's aliases, #c and then #d.
		assertEquals(Arrays.asList(alice, erin), policy.initialize(Arrays.asList(alice, erin)));
		// The two-credential predicate is attached to the left credential's claim, as its last
		// attribute claim.
		List<AttributeClaim> claims = policy.getClaim().getCredentialClaims().get(0).getAttributeClaims();
		ProofClaim lt = (ProofClaim) claims.get(claims.size() - 1);
		assertSame(erin, lt.getRightCredential());
		assertEquals("VehicleType", lt.getRighttAttribute());
	}

	@Test
	public void policyWithoutPseudonymAsksForNone() throws Exception {
		String text = HEAD + credential("#c", alice, "<DisclosedAttribute AttributeType=\"CN\"/>") + TAIL;
		Policy policy = parse(text);
		// With no Pseudonym element the nym is empty and the policy is not domain-specific.
		assertEquals("", policy.getNym());
		assertFalse(policy.isDomainSpecific());
		// carol is dropped because the policy discloses CN and she has none.
		assertEquals(Collections.singletonList(alice), policy.initialize(Arrays.asList(alice, carol)));
		assertTrue(prove(policy.getClaim()).satisfiesPolicy(parse(text)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void policyThatIsNotWellFormedIsRejected() {
		// The Credential element and the closing tags are missing, so the policy is rejected as
		// not well-formed.
		parse(HEAD + "<Pseudonym Scope=\"urn:shop\"/>");
	}
}
