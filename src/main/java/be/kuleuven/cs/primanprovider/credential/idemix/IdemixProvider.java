/*
 * Implements the Idemix credential service provider: proof generation and checking, the issuer and
 * recipient sides of issuance and update, nonce creation, proof serialization and issuer creation.
 * Both issuance methods exchange XML strings over a Connection, and their send and receive steps
 * must interleave. The issuer sends round 0, the recipient answers with round 1, the issuer sends
 * round 2, and the recipient finishes with round 3. An update is a single message from issuer to
 * recipient. initialize must run before generateNonce is called without arguments, since it sets
 * the default system-parameter URI.
 */
package be.kuleuven.cs.primanprovider.credential.idemix;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.Claim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.issuance.IssuanceSpecification;
import be.kuleuven.cs.priman.credential.issuance.Issuer;
import be.kuleuven.cs.priman.credential.issuance.IssuerSpecification;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;
import be.kuleuven.cs.priman.credential.proof.ProofTranscript;
import be.kuleuven.cs.priman.exception.ConnectionException;
import be.kuleuven.cs.priman.spi.CredentialSPI;
import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaim;
import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaimGenerator;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuer;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuerSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixUpdateSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.proof.IdemixNonce;
import be.kuleuven.cs.primanprovider.credential.idemix.proof.IdemixProof;
import be.kuleuven.cs.primanprovider.credential.idemix.utils.PrimanXMLSerializer;

import com.ibm.zurich.credsystem.utils.Parser;
import com.ibm.zurich.idmx.dm.MasterSecret;
import com.ibm.zurich.idmx.dm.MessageToSign;
import com.ibm.zurich.idmx.dm.Values;
import com.ibm.zurich.idmx.issuance.IssuanceSpec;
import com.ibm.zurich.idmx.issuance.Message;
import com.ibm.zurich.idmx.issuance.Recipient;
import com.ibm.zurich.idmx.issuance.update.IssuerUpdateInformation;
import com.ibm.zurich.idmx.key.IssuerKeyPair;
import com.ibm.zurich.idmx.showproof.Prover;
import com.ibm.zurich.idmx.showproof.predicates.MessagePredicate;
import com.ibm.zurich.idmx.showproof.predicates.Predicate;
import com.ibm.zurich.idmx.utils.StructureStore;
import com.ibm.zurich.idmx.utils.SystemParameters;
import com.ibm.zurich.idmx.utils.XMLSerializer;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.util.TreeMap;

import org.w3c.dom.Element;

public class IdemixProvider implements CredentialSPI {
	/**
	 * Shared with IdemixCredential.getTechnology, so credentials and provider report the same
	 * technology.
	 */
	public final static Technology TECHNOLOGY = new Technology("Idemix", 2, 3, 4);

	public Technology getTechnology() {
		return TECHNOLOGY;
	}

	/**
	 * Build an IdemixProof for the given claim.
	 */
	public Proof generateProof(Claim claim, Object secret, Nonce nonce) {
		// Only an IdemixNonce is accepted; the claim and secret are cast unchecked, so a
		// non-Idemix claim or a secret other than a MasterSecret throws ClassCastException.
		if (!(nonce instanceof IdemixNonce))
			return null;
		IdemixClaim iclaim = (IdemixClaim)claim;
		MasterSecret ms = (MasterSecret)secret;
		
		// add messages to sign to proof specification
		TreeMap<String, MessageToSign> messages = new TreeMap<String, MessageToSign>();
		// Each MessagePredicate's message is collected under its name; the TreeMap iterates in
		// name order.
		for(Predicate p : iclaim.getProofSpec().getPredicates())
			if (p instanceof MessagePredicate) {
				MessagePredicate mp = (MessagePredicate)p;
				messages.put(mp.getName(), new MessageToSign(mp.getMessage()));
			}
		
		// build the proof and time it
		Prover prover = new Prover(ms, iclaim.getInvolvedCredentials(), messages, null, null, null);
		long start = System.currentTimeMillis();
		// The nonce value must be a BigInteger; the measured interval covers only buildProof.
		com.ibm.zurich.idmx.showproof.Proof proof = prover.buildProof((BigInteger)nonce.getValue(), iclaim.getProofSpec());
		long end = System.currentTimeMillis();
		
		// wrap the proof in an IdemixProof
		IdemixProof p = new IdemixProof(iclaim, proof);
		// The timing travels with the proof as the string parameter idmxTime, for example "42" for
		// 42 ms.
		p.addParameter("idmxTime", Long.toString(end-start));
		return p;
	}
	
	public Proof generateProof(PolicyClaim claim, Object secret, Nonce nonce) {
		// Converts the policy claim to an IdemixClaim, then follows the same path as the overload
		// above.
		return generateProof(new IdemixClaimGenerator().generateClaim(claim), secret, nonce);
	}

	public ProofTranscript verifyProof(Proof proof, Nonce nonce) {
		// Verification is left entirely to the proof object's own validate method.
		return proof.validate(nonce);
	}

	public boolean issueCredential(Connection conn,
			IssuanceSpecification ispec,
			Issuer issuer) {
		// Issuer side; any exception in this branch, including a failed send or receive, is
		// printed and reported as false.
		if (ispec instanceof IdemixIssuanceSpecification) {
			IdemixIssuanceSpecification idmxIssuanceSpec = (IdemixIssuanceSpecification)ispec;
			try {
                Values theValues = idmxIssuanceSpec.getTheValues();
                
                com.ibm.zurich.idmx.issuance.Issuer theIssuer = new com.ibm.zurich.idmx.issuance.Issuer((IssuerKeyPair)issuer.getSecret(), 
                        new IssuanceSpec(idmxIssuanceSpec.getIssuerPublicKeyLocation(), idmxIssuanceSpec.getCredStructLocation()), 
                        theValues);

                // first round
                Message round0 = theIssuer.round0();
                // Round 0 goes out first, because the recipient's first step is to receive it.
                conn.send(PrimanXMLSerializer.getInstance().serialize(round0));

                // second round
                Message round1 = (Message) Parser.getInstance().parse((String)(conn.receive()));
                // The recipient's round 1 reply, parsed from the received string, yields round 2,
                // which completes the issuer's part.
                Message round2 = theIssuer.round2(round1);
                conn.send(PrimanXMLSerializer.getInstance().serialize(round2));
                
                IssuerUpdateInformation updateInformation = theIssuer.getIssuerUpdateInformation();
                // Update information is written to its own update location, falling back to
                // ./updateInfo.xml in the working directory and then to standard output; failures
                // in the first two writes are absorbed by these fallbacks.
                if (updateInformation != null) {
                    try {
                        XMLSerializer.getInstance().serialize(updateInformation, updateInformation.getUpdateLocation());                        
                    } catch (Exception e) {
                        try {
                            XMLSerializer.getInstance().serialize(updateInformation, new File("./updateInfo.xml").toURI());
                        } catch (Exception ex) {
                            System.out.println(XMLSerializer.getInstance().serialize(updateInformation));
                        }
                    }
                }
                return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else if (ispec instanceof IdemixUpdateSpecification) {
			// Update branch: reads the issuer update information from its stored location, builds
			// one update message for the new values and sends it; only a ConnectionException is
			// turned into false.
			IdemixUpdateSpecification spec = (IdemixUpdateSpecification) ispec;
			IssuerUpdateInformation information = (IssuerUpdateInformation)com.ibm.zurich.idmx.utils.Parser.getInstance().parse(spec.getUpdateInfoLocation());
			Message msg = com.ibm.zurich.idmx.issuance.Issuer.updateCredential((IssuerKeyPair)issuer.getSecret(), spec.getTheValues(), information );
			try {
				conn.send(PrimanXMLSerializer.getInstance().serialize(msg));
				return true;
			} catch (ConnectionException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public Credential getCredentialFromIssuer(Connection conn, 
			IssuanceSpecification ispec) {
		if (ispec instanceof IdemixIssuanceSpecification) {
			IdemixIssuanceSpecification idmxIssuanceSpec = (IdemixIssuanceSpecification)ispec;
			try {
				MasterSecret ms = idmxIssuanceSpec.getMasterSecret();
				// Reuses the spec's master secret if present and otherwise creates one from the
				// group parameters; either way, it becomes the returned credential's secret.
				if (ms == null)
					ms = new MasterSecret(idmxIssuanceSpec.getGroupParamsLocation());
				
				Recipient recipient = new Recipient(new IssuanceSpec(idmxIssuanceSpec.getIssuerPublicKeyLocation(), idmxIssuanceSpec.getCredStructLocation()), ms, idmxIssuanceSpec.getTheValues());

				// first round
				Message round0 = (Message) Parser.getInstance().parse((String)conn.receive());
				// Answers round 0 with round 1; the order of these receive and send calls mirrors
				// issueCredential.
				Message round1 = recipient.round1(round0);
				conn.send(PrimanXMLSerializer.getInstance().serialize(round1));
	
				// second round
				Message round2 = (Message) Parser.getInstance().parse((String)conn.receive());
				// round3 processes the issuer's round 2 and produces the library credential.
				com.ibm.zurich.idmx.dm.Credential cred = recipient.round3(round2);

				// Decoded string attributes from the spec replace the matching numeric ones in the
				// wrapper.
				Credential ret = new IdemixCredential(idmxIssuanceSpec.getCredName(), idmxIssuanceSpec.getStringAtts(), cred);
				ret.setSecret(ms);
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if (ispec instanceof IdemixUpdateSpecification) {
			IdemixUpdateSpecification updateSpecification = (IdemixUpdateSpecification)ispec;
			Credential cred = updateSpecification.getCredential();
			try {
				// Receives a single update message and applies it to the stored credential in
				// place, so the same object is returned; a non-Idemix credential throws
				// ClassCastException.
				Message msg = (Message) Parser.getInstance().parse((String)conn.receive());
				((IdemixCredential)cred).getIdemixCredential().update(msg, updateSpecification.getTheValues());
				return cred;
			} catch (ConnectionException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	public Nonce generateNonce(String... algorithmParameters) {
		SystemParameters sp = null;
		// The first argument, if any, is taken as the URI of system parameters held in the
		// StructureStore; any further arguments are ignored.
		if (algorithmParameters.length != 0) {
			sp = (SystemParameters) StructureStore.getInstance().get(
			URI.create(algorithmParameters[0]));
		} else {
			sp = (SystemParameters) StructureStore.getInstance().get(
					defaultSPURI);
		}
		return new IdemixNonce(sp);
	}

	public Proof deSerializeProof(Object proof) {
		try {
			// Accepts only strings containing the closing IdmxProof tag; anything else, or an
			// exception while parsing, yields null.
			if (!(proof instanceof String))
				return null;
			String proofString = (String)proof;
			if (!proofString.contains("</IdmxProof>"))
				return null;
			return new IdemixProof(proofString);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Object serializeProof(Proof proof) {
		// Returns null for proofs from other technologies.
		if (!(proof instanceof IdemixProof))
			return null;
		return ((IdemixProof)proof).toXML();
	}
	
	/**
	 * Set by initialize and null until then.
	 */
	private URI defaultSPURI = null;
	
	public void initialize(Element item) {
		// Reads the text of the first DefaultNonceParameter element, so the configuration must
		// contain one with a text child.
		Element sp = (Element) item.getElementsByTagName("DefaultNonceParameter").item(0);
		defaultSPURI = URI.create(sp.getFirstChild().getNodeValue());
	}
	
	public Issuer createIssuer(IssuerSpecification params) {
		if (!(params instanceof IdemixIssuerSpecification))
			return null;
		IdemixIssuerSpecification iparams = (IdemixIssuerSpecification)params;
		// The maximum number of parameters and the epoch length arrive as strings and are parsed
		// here, so a non-numeric value throws NumberFormatException.
		IssuerKeyPair ikp = new IssuerKeyPair(URI.create(iparams.getPubKeyURI()), 
												URI.create(iparams.getGPURI()), 
												Integer.parseInt(iparams.getMaxNbOfParams()), 
												Integer.parseInt(iparams.getEpochLenght()));
		return new IdemixIssuer(ikp);
	}
}
