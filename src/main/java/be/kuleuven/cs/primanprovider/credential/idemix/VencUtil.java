/*
 * Helpers for Idemix verifiable encryption: creating and saving a verifiable-encryption key,
 * building a proof that also encrypts one credential attribute under a given public key, and
 * extracting and decrypting that encryption. The expected order starts with creating and storing
 * the key, followed by generateProof on the prover side. The receiver then calls getVE on the
 * proof, and the key holder runs decryptVE. compareBigIntWithString checks the decrypted number
 * against a known string. main runs the prover half of this sequence end to end against files on
 * disk.
 */
package be.kuleuven.cs.primanprovider.credential.idemix;

import be.kuleuven.cs.priman.credential.Attribute;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.CredentialClaim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;
import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaim;
import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaimGenerator;
import be.kuleuven.cs.primanprovider.credential.idemix.proof.IdemixNonce;
import be.kuleuven.cs.primanprovider.credential.idemix.proof.IdemixProof;
import be.kuleuven.cs.primanprovider.persistence.xml.XMLPersistenceProvider;

import com.ibm.zurich.credsystem.utils.XMLSerializer;
import com.ibm.zurich.idmx.dm.MasterSecret;
import com.ibm.zurich.idmx.key.VEPrivateKey;
import com.ibm.zurich.idmx.key.VEPublicKey;
import com.ibm.zurich.idmx.showproof.Identifier;
import com.ibm.zurich.idmx.showproof.ProofSpec;
import com.ibm.zurich.idmx.showproof.predicates.CLPredicate;
import com.ibm.zurich.idmx.showproof.predicates.Predicate;
import com.ibm.zurich.idmx.showproof.predicates.VerEncPredicate;
import com.ibm.zurich.idmx.utils.Parser;
import com.ibm.zurich.idmx.utils.SystemParameters;
import com.ibm.zurich.idmx.utils.Utils;
import com.ibm.zurich.idmx.ve.Decryption;
import com.ibm.zurich.idmx.ve.VerifiableEncryption;
import com.ibm.zurich.idmx.ve.VerifiableEncryptionOpening;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VencUtil {
	public static VEPrivateKey generateKeyPair(URI systemParametersLocation, URI publicKeyLocation) {
		// Builds a new private key from the system parameters and the public-key location; its
		// public part is reachable through getPublicKey.
		return new VEPrivateKey(systemParametersLocation, publicKeyLocation);
	}
	
	public static void saveKeyPair(VEPrivateKey key, URI publicKeyLocation, URI privateKeyLocation) {
		// Private and public parts go to separate locations; the public file is the one
		// generateProof later parses.
		XMLSerializer.getInstance().serialize(key, privateKeyLocation);
		XMLSerializer.getInstance().serialize(key.getPublicKey(), publicKeyLocation);
	}
	
	/**
	 * The attribute must be an IdemixAttribute, and the claim's secret must be a MasterSecret,
	 * because generateProof casts both.
	 */
	public static Proof generateProof (  PolicyClaim claim, URI verEncPubKeyURI, Attribute attributeToEncrypt, Nonce nonce) 
	{
		IdemixClaim c = (IdemixClaim) new IdemixClaimGenerator().generateClaim(claim);
		ProofSpec ps = c.getProofSpec();
		// The public key is parsed from the URI and supplies the randomness r1 for the encryption
		// opening.
		VEPublicKey pk = (VEPublicKey) Parser.getInstance().parse(verEncPubKeyURI);
		BigInteger r1 = pk.getRandom();

		// creation of the encryption of attribute of interest
		VerifiableEncryptionOpening pEnc1 = new VerifiableEncryptionOpening(((IdemixAttribute)attributeToEncrypt).getBigIntValue(), r1,  verEncPubKeyURI, "Label 1");

		// map the encryption opening under a fixed name
		HashMap<String, VerifiableEncryptionOpening> vep = new HashMap<String, VerifiableEncryptionOpening>();
		vep.put("jd2e0asfdkkj3rqq1", pEnc1);

		// get the identifier for the credential attribute 
		Identifier id = null;
		// If several CL predicates exist, the identifier from the last one is kept; if there are
		// none, id stays null.
		for(Predicate predicate : ps.getPredicates()){
			if(predicate instanceof CLPredicate){
				id = ((CLPredicate)predicate).getIdentifier(attributeToEncrypt.getLabel());
			}
		}

		// create the actual predicate and add it to the proofspecification
		VerEncPredicate pred = new VerEncPredicate("verenc", id, verEncPubKeyURI, "VEPred");
		// Appending to the claim's own proof spec makes the encryption part of what
		// IdemixProvider.generateProof proves.
		ps.getPredicates().add(pred);

		// generate the proof itself
		return new IdemixProvider().generateProof(c, claim.getSecret(), nonce);
	}
	
	public static VerifiableEncryption getVE(Proof proof) {
		if (!(proof instanceof IdemixProof))
			return null;
		// Takes the first encryption returned by the map's iterator; a proof with no encryption
		// throws NoSuchElementException.
		return ((IdemixProof)proof).getIdemixProof().getVerEncs().values().iterator().next();
	}
	
	public static BigInteger decryptVE(VerifiableEncryption encryption, VEPrivateKey privateKey) {
		return Decryption.decrypt(privateKey, encryption);
	}
	
	public static boolean compareBigIntWithString(BigInteger bigInteger, String string, int hashLength) {
		// Encodes the string with the given hash length and returns true only on numeric equality
		// with the decrypted value.
		return Utils.encode(hashLength, string).compareTo(bigInteger) == 0;
	}
	
	public static void main(String ... args) {
		// Demo: loads a stored credential and master secret, creates and saves a fresh key, proves
		// with the idValidFrom attribute encrypted, then prints the proof XML and parses it back.
		final URI home = new File("./priman2/priman2_DesktopLayer/trunk/priman2_DesktopLayer/").toURI();
		Credential cred = (Credential) new XMLPersistenceProvider().load(home.resolve("cred_user.xml"));
		MasterSecret ms = (MasterSecret) new XMLPersistenceProvider().load(home.resolve("ms.xml"));
		cred.setSecret(ms);
		List<CredentialClaim> list = new ArrayList<CredentialClaim>();
		list.add(new CredentialClaim(cred));
		PolicyClaim policyClaim = new PolicyClaim(list, "", false, "");
		saveKeyPair(generateKeyPair(URI.create("http://localhost:8888/public/parameter/sp.xml"), home.resolve("vep.xml")), home.resolve("vep.xml"), home.resolve("vepriv.xml"));
		Proof proof = generateProof(policyClaim, home.resolve("vep.xml"), cred.getAttribute("idValidFrom"), new IdemixNonce((SystemParameters) new XMLPersistenceProvider().load(URI.create("http://localhost:8888/public/parameter/sp.xml"))));
		System.out.println(proof.toXML());
		new IdemixProvider().deSerializeProof(proof.toXML());
	}
}
