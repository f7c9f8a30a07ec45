/*
 * Routes credential operations to the Idemix or X509 provider chosen by technology. These are
 * proof generation and verification, issuance on both sides of a connection, nonce creation, proof
 * serialization and issuer creation. Each method looks up its provider through
 * Manager.getProvider, which throws ProviderNotFoundException when nothing matches, and then
 * delegates unchanged. Deserialization differs because the technology is not yet known, so each
 * provider is tried in turn.
 */
package be.kuleuven.cs.priman.manager;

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
import be.kuleuven.cs.priman.exception.ProviderNotFoundException;
import be.kuleuven.cs.priman.spi.CredentialSPI;
import be.kuleuven.cs.priman.spi.SPI;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixProvider;
import be.kuleuven.cs.primanprovider.credential.x509.X509Provider;

import java.util.ArrayList;
import java.util.List;

public class CredentialManager extends Manager {

	@Override
	protected List<SPI> getProviders() {
		ArrayList<SPI> list = new ArrayList<SPI>();
		list.add(new IdemixProvider());
		list.add(new X509Provider());
		return list;
	}

	public Proof generateProof(Claim claim, Object secret, Nonce nonce) throws ProviderNotFoundException {
		CredentialSPI cspi = getProvider(claim.getTechnology());
		// The secret is passed as given, whereas the PolicyClaim overload below takes it from the
		// claim itself.
		return cspi.generateProof(claim, secret, nonce);
	}

	public Proof generateProof(PolicyClaim claim, Nonce nonce) throws ProviderNotFoundException {
		// The provider is picked from the first credential claim only. The list must be non-empty.
		CredentialSPI cspi = getProvider(claim.getCredentialClaims().get(0).getCredential().getTechnology());
		return cspi.generateProof(claim,claim.getSecret(), nonce);
	}

	/**
	 * Verify the proof with the given nonce.
	 * @param proof
	 * @param nonce
	 * @return the transcript produced by the provider of the proof's technology
	 * @throws ProviderNotFoundException if there is no provider to validate this type of proof
	 */
	@Deprecated
	public ProofTranscript verifyProof(Proof proof, Nonce nonce) throws ProviderNotFoundException {
		CredentialSPI cspi = getProvider(proof.getTechnology());
		return cspi.verifyProof(proof,nonce);
	}

	/**
	 * Issuer side of issuance: the provider uses the connection, the specification and the
	 * issuer's identity, and the returned flag comes from the provider. getIssuedCredential is the
	 * counterpart that obtains the credential, chosen by the same specification's technology.
	 */
	public boolean issueCredential(Connection conn, IssuanceSpecification ispec, Issuer issuer) throws ProviderNotFoundException{
		CredentialSPI cspi = getProvider(ispec.getTechnology());
		return cspi.issueCredential(conn,ispec, issuer);
	}

	public Credential getIssuedCredential(Connection conn, IssuanceSpecification ispec) throws ProviderNotFoundException{
		CredentialSPI cspi = getProvider(ispec.getTechnology());
		return cspi.getCredentialFromIssuer(conn,ispec);
	}

	/**
	 * The varargs are forwarded as an array; their meaning is defined by the chosen provider.
	 */
	public Nonce generateNonce(Technology tech, String... algorithmParameters) throws ProviderNotFoundException{
		CredentialSPI cspi = getProvider(tech);
		return cspi.generateNonce(algorithmParameters);
	}

	public Proof deSerialize(Object proof){
		CredentialSPI cspi;
		Proof p = null;
		// Providers are asked in list order, Idemix before X509. The first non-null result wins,
		// and null is returned if none recognises the object. Every provider is cast to
		// CredentialSPI, so the list must hold only such providers.
		for(SPI spi : providers){
			cspi = (CredentialSPI) spi;
			p = cspi.deSerializeProof(proof);
			if(p != null)
				break;
		}
		return p;
	}

	public Object serializeProof(Proof proof) throws ProviderNotFoundException{
		CredentialSPI cspi = getProvider(proof.getTechnology());
		return cspi.serializeProof(proof);
	}

	public Issuer createIssuer(IssuerSpecification spec) throws ProviderNotFoundException {
		CredentialSPI cspi = getProvider(spec.getTechnology());
		return cspi.createIssuer(spec);
	}



}
