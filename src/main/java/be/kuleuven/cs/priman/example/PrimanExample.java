/*
 * Runs the PriMan library from start to end. It loads a configuration and lists the persisted
 * credentials. issue then obtains an X.509 and an Idemix credential by running the issuer on a
 * second thread and the user side on the main thread, over a socket on one port. prove builds a
 * presentation policy in XML for each credential and parses it. It prints which credentials suit
 * the policy, makes a proof under a fresh nonce, verifies it and checks it against a freshly
 * parsed copy of the policy.
 */
package be.kuleuven.cs.priman.example;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.policy.Policy;
import be.kuleuven.cs.priman.credential.issuance.IssuanceSpecification;
import be.kuleuven.cs.priman.credential.issuance.Issuer;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;
import be.kuleuven.cs.priman.manager.ConnectionManager;
import be.kuleuven.cs.priman.manager.CredentialManager;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketListenerParameters;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketParameters;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuerSpecification;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PriMan library in short: loads a configuration, issues an X.509 and an Idemix credential
 * over socket connections, then for one server policy of each technology picks the suitable
 * credentials, proves the policy, verifies the proof and checks that it satisfies the policy.
 * Run from the repository root, with the Idemix public structures served at
 * http://localhost:8888/public/ (Data/idemix/www). Arguments: [configuration file] [port].
 */
public class PrimanExample {

	private static final String PUB = "http://localhost:8888/public/";
	/**
	 * Shared by main, issue and prove; both managers are fetched once, when the class loads.
	 */
	private static final Priman priman = Priman.getInstance();
	private static final CredentialManager credMgr = priman.getCredentialManager();

	public static void main(String[] args) throws Exception {
		// The configuration is loaded first, because the persisted credentials printed next come
		// from it.
		priman.loadConfiguration(new File(args.length > 0 ? args[0] : "Data/config/PrimanConfiguration.xml").toURI());
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 4444;
		List<Credential> credentials = new ArrayList<Credential>();
		for (Credential c : priman.getPersistenceManager().getCredentials()) {
			System.out.println("Loaded credential " + c.getId() + " (" + c.getTechnology().getName() + "): " + c.getAttributeLabels());
		}

		Issuer x509Issuer = credMgr.createIssuer(new X509IssuerSpecification("shop.example", "SHA256WithRSAEncryption", "2048", "31536000000"));
		Map<String, String> values = new HashMap<String, String>();
		values.put("CN", "Bob Janssens");
		values.put("PostalCode", "3000");
		// This X.509 credential becomes index 0 of credentials, which the first prove call relies
		// on.
		credentials.add(issue(new X509IssuanceSpecification(values, "RSA", 2048, "SHA256WithRSA", new HashMap<String, String>()), x509Issuer, port, "bob-x509"));

		Issuer idemixIssuer = priman.getPersistenceManager().load(new File("Data/idemix/issuer/isk.xml").toURI());
		values = new HashMap<String, String>();
		values.put("idValidFrom", "20120101");
		values.put("name", "Bob Janssens");
		values.put("points", "150");
		// The Idemix credential becomes index 1; its points value 150 is what the second policy
		// compares with 100.
		credentials.add(issue(new IdemixIssuanceSpecification(URI.create(PUB + "issuer/ipk.xml"), URI.create(PUB + "credStruct/cs_loyalty.xml"),
				URI.create(PUB + "parameter/sp.xml"), null, values), idemixIssuer, port, "bob-loyalty"));
		// The persisted credentials are appended after the two issued ones, so indexes 0 and 1
		// keep their meaning, but all are offered to policy.initialize as candidates.
		credentials.addAll(priman.getPersistenceManager().getCredentials());

		// The issued PostalCode is 3000, so greater than 2999 holds; the policy names the issuer
		// by the GUID of this credential's own issuer.
		prove(credentials.get(0).getTechnology(), "<DisclosedAttribute AttributeType=\"CN\"/>", credentials.get(0).getIssuer().getGUID(), "PostalCode", "2999", credentials);
		// For Idemix the policy names the issuer by its public key URI, the same one used at
		// issuance.
		prove(credentials.get(1).getTechnology(), "<DisclosedAttribute AttributeType=\"name\"/>", PUB + "issuer/ipk.xml", "points", "100", credentials);
	}

	/** The issuer answers on a socket in a second thread; the user side asks for the credential here. */
	private static Credential issue(final IssuanceSpecification spec, final Issuer issuer, int port, String name) throws Exception {
		ConnectionManager connMgr = priman.getConnectionManager();
		// The listener is opened on the main thread before the issuer thread starts, and the user
		// side below connects to that port on localhost.
		final ConnectionListener listener = connMgr.getListener(new SocketListenerParameters(port));
		Thread issuerSide = new Thread(new Runnable() {
			public void run() {
				try {
					// Takes the incoming connection and answers the user's issuance request; any
					// failure on this thread is only printed.
					System.out.println("Issuer sent credential: " + credMgr.issueCredential(listener.listen(), spec.getRequestForIssuer(), issuer));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		issuerSide.start();
		// Runs the user side of the issuance over a client connection to the same port.
		Credential credential = credMgr.getIssuedCredential(connMgr.getConnection(new SocketParameters("localhost", port)), spec);
		// The issuer thread is awaited before the listener closes, so the next call to issue can
		// open a listener on the same port again.
		issuerSide.join();
		listener.close();
		credential.setName(name);
		System.out.println("Issued " + spec.getTechnology().getName() + " credential " + name + ": " + credential.getAttributeLabels());
		return credential;
	}

	private static void prove(Technology tech, String disclosed, String issuer, String attribute, String above, List<Credential> credentials) throws Exception {
		// The attribute name serves both as suffix of the credential specification UID and as the
		// attribute of the greater_than predicate, and disclosed is placed inside the Credential
		// element; with PostalCode and 2999 the predicate asks for PostalCode greater than 2999.
		String text = "<PresentationPolicyAlternatives><PresentationPolicy PolicyUID=\"shop\"><Pseudonym Scope=\"urn:shop.example\" Exclusive=\"true\"/>"
				+ "<Credential Alias=\"#c\"><CredentialSpecUID>urn:example:" + attribute + "</CredentialSpecUID><IssuerAlternatives><IssuerParametersUID>"
				+ issuer + "</IssuerParametersUID></IssuerAlternatives>" + disclosed + "</Credential><AttributePredicate Function=\"greater_than\">"
				+ "<Attribute CredentialAlias=\"#c\" AttributeType=\"" + attribute + "\"/><ConstantValue>" + above + "</ConstantValue></AttributePredicate>"
				+ "</PresentationPolicy></PresentationPolicyAlternatives>";
		Policy policy = priman.getServerPolicyManager().parsePolicy(text);
		System.out.println(tech.getName() + " policy: " + policy.getCredentialClaims().size() + " credential, pseudonym scope " + policy.getNym());
		List<String> suitable = new ArrayList<String>();
		// initialize gets every candidate and returns those that fit the policy; their ids are
		// only printed.
		for (Credential c : policy.initialize(credentials)) { suitable.add(c.getId()); }
		System.out.println("  suitable credentials: " + suitable);
		// The nonce is made for the technology of the policy's credential, and this one object
		// goes to both proof generation and verification.
		Nonce nonce = credMgr.generateNonce(tech);
		Proof proof = credMgr.generateProof(policy.getClaim(), nonce);
		System.out.println("  proof verified: " + credMgr.verifyProof(proof, nonce).getParameter("valid"));
		// The text is parsed again, so the check runs against a new policy object that initialize
		// and getClaim have not touched.
		System.out.println("  proof satisfies the policy: " + proof.satisfiesPolicy(priman.getServerPolicyManager().parsePolicy(text)));
	}
}
