/*
 * Tests verifiable encryption of an Idemix attribute in a proof. A key pair is generated from the
 * system parameters and saved to temporary files. A proof is made with the credential's "name"
 * encrypted under the public key, checked as valid, and in the first test the encryption is
 * decrypted with the saved private key and compared with the expected name.
 */
package be.kuleuven.cs.primanprovider.credential.idemix;

import static org.junit.Assert.*;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.CredentialClaim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;

import com.ibm.zurich.idmx.key.VEPrivateKey;
import com.ibm.zurich.idmx.utils.Parser;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A proof with the shipped credential's name encrypted, decrypted with the saved key and compared. */
public class VencUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void encryptedAttributeDecryptsToItsValue() throws Exception {
		Credential cred = Priman.getInstance().getPersistenceManager().load(new File(IdemixCredentialTest.HOME, "cred_user.xml").toURI());
		cred.setSecret(Priman.getInstance().getPersistenceManager().load(new File(IdemixCredentialTest.HOME, "ms.xml").toURI()));
		URI sp = URI.create(IdemixCredentialTest.PUB + "parameter/sp.xml");
		// Both key files are placed in the test's temporary folder by resolving file names against
		// its URI.
		URI pub = tmp.getRoot().toURI().resolve("vep.xml"), priv = tmp.getRoot().toURI().resolve("vepriv.xml");
		// The key pair is generated from the system parameters with the public key's location,
		// then written to both files before any proof is made.
		VencUtil.saveKeyPair(VencUtil.generateKeyPair(sp, pub), pub, priv);

		Nonce nonce = Priman.getInstance().getCredentialManager().generateNonce(IdemixProvider.TECHNOLOGY, sp.toString());
		// The raw Idemix "name" attribute is wrapped together with its credential, so the proof
		// encrypts that attribute.
		IdemixAttribute name = new IdemixAttribute(((IdemixCredential) cred).getIdemixCredential().getAttribute("name"), cred);
		Proof proof = VencUtil.generateProof(new PolicyClaim(new ArrayList<CredentialClaim>(
				Collections.singletonList(new CredentialClaim(cred))), "", false, ""), pub, name, nonce);
		assertEquals("true", proof.validate(nonce).getParameter("valid"));

		// The encryption is taken from the proof and decrypted with the private key parsed back
		// from the saved file.
		BigInteger value = VencUtil.decryptVE(VencUtil.getVE(proof), (VEPrivateKey) Parser.getInstance().parse(priv));
		// The decrypted number must equal "Alice Peeters" encoded in 256 bits, the same encoding
		// the credential uses for strings.
		assertTrue(VencUtil.compareBigIntWithString(value, "Alice Peeters", 256));
	}

	/** The credential's own decoded STRING attribute can be encrypted. */
	@Test
	public void decodedStringAttributeOfTheCredentialCanBeEncrypted() throws Exception {
		Credential cred = Priman.getInstance().getPersistenceManager().load(new File(IdemixCredentialTest.HOME, "cred_user.xml").toURI());
		cred.setSecret(Priman.getInstance().getPersistenceManager().load(new File(IdemixCredentialTest.HOME, "ms.xml").toURI()));
		URI sp = URI.create(IdemixCredentialTest.PUB + "parameter/sp.xml");
		URI pub = tmp.getRoot().toURI().resolve("vep.xml");
		VencUtil.saveKeyPair(VencUtil.generateKeyPair(sp, pub), pub, tmp.getRoot().toURI().resolve("vepriv.xml"));

		Nonce nonce = Priman.getInstance().getCredentialManager().generateNonce(IdemixProvider.TECHNOLOGY, sp.toString());
		// Here the credential's own `getAttribute("name")` is passed instead of a wrapped raw
		// attribute, and the proof must still validate.
		Proof proof = VencUtil.generateProof(new PolicyClaim(new ArrayList<CredentialClaim>(
				Collections.singletonList(new CredentialClaim(cred))), "", false, ""), pub, cred.getAttribute("name"), nonce);
		assertEquals("true", proof.validate(nonce).getParameter("valid"));
	}
}
