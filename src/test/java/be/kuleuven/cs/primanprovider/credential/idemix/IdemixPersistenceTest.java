/*
 * Checks that Idemix objects survive the PersistenceManager without a technology hint. The shipped
 * credential and its master secret are loaded, a proof with a signed message is generated from
 * them, and the credential, secret, proof and the proof's claim are each stored to a file and
 * loaded back untyped.
 */
package be.kuleuven.cs.primanprovider.credential.idemix;

import static org.junit.Assert.*;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.CredentialClaim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.manager.PersistenceManager;
import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaim;
import be.kuleuven.cs.primanprovider.credential.idemix.proof.IdemixProof;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped credential and master secret, a proof and its claim stored through the
 * PersistenceManager come back equal through an untyped load.
 */
public class IdemixPersistenceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void idemixObjectsComeBackEqualThroughUntypedLoad() throws Exception {
		PersistenceManager pm = Priman.getInstance().getPersistenceManager();
		Credential cred = pm.load(new File(IdemixCredentialTest.HOME, "cred_user.xml").toURI());
		cred.setSecret(pm.load(new File(IdemixCredentialTest.HOME, "ms.xml").toURI()));
		Nonce nonce = Priman.getInstance().getCredentialManager().generateNonce(IdemixProvider.TECHNOLOGY,
				IdemixCredentialTest.PUB + "parameter/sp.xml");
		// The policy claim covers the credential with no attribute claims and carries the message
		// "hi".
		IdemixProof proof = (IdemixProof) Priman.getInstance().getCredentialManager().generateProof(new PolicyClaim(
				new ArrayList<CredentialClaim>(Collections.singletonList(new CredentialClaim(cred))), "", false, "hi"), nonce);

		// Each object goes to its own file, o0.xml to o3.xml, and is loaded back with no
		// technology given.
		Object[] objects = { cred, cred.getSecret(), proof, proof.getClaim() };
		Object[] loaded = new Object[objects.length];
		for (int i = 0; i < objects.length; i++) {
			File f = tmp.newFile("o" + i + ".xml");
			assertTrue(pm.store(objects[i], f.toURI()));
			loaded[i] = pm.load(f.toURI());
		}
		assertEquals(cred, loaded[0]);
		assertEquals(cred.getSecret(), loaded[1]);
		assertTrue(proof.equals((IdemixProof) loaded[2]));
		// The loaded proof must still verify against the nonce it was generated with.
		assertEquals("true", ((IdemixProof) loaded[2]).validate(nonce).getParameter("valid"));
		// The claim type is compared through its proof specification.
		assertEquals(((IdemixClaim) proof.getClaim()).getProofSpec(), ((IdemixClaim) loaded[3]).getProofSpec());
	}
}
