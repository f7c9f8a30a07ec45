/*
 * Serializes Idemix proof specifications, and proofs bundled with their claim's specification,
 * into XML DOM documents, and hands every other object to the parent XMLSerializer. createDOM
 * dispatches by type, and serializeProofSpec builds a ProofSpecification element. That element
 * holds a Declaration of sorted attribute identifiers followed by a Specification with one section
 * per predicate kind. The Credentials section fills a map from identifier name to issuer public
 * key that the Inequalities section later reads, so credentials must be written first. One shared
 * instance is handed out by getInstance.
 */
package be.kuleuven.cs.primanprovider.credential.idemix.utils;

import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaim;
import be.kuleuven.cs.primanprovider.credential.idemix.proof.IdemixProof;
import be.kuleuven.cs.primanprovider.persistence.xml.XMLPersistenceProvider;

import com.ibm.zurich.idmx.dm.structure.AttributeStructure;
import com.ibm.zurich.idmx.dm.structure.CredentialStructure;
import com.ibm.zurich.idmx.showproof.Identifier;
import com.ibm.zurich.idmx.showproof.ProofSpec;
import com.ibm.zurich.idmx.showproof.predicates.CLPredicate;
import com.ibm.zurich.idmx.showproof.predicates.CommitmentPredicate;
import com.ibm.zurich.idmx.showproof.predicates.DomainNymPredicate;
import com.ibm.zurich.idmx.showproof.predicates.InequalityPredicate;
import com.ibm.zurich.idmx.showproof.predicates.MessagePredicate;
import com.ibm.zurich.idmx.showproof.predicates.Predicate;
import com.ibm.zurich.idmx.showproof.predicates.PseudonymPredicate;
import com.ibm.zurich.idmx.showproof.predicates.RepresentationPredicate;
import com.ibm.zurich.idmx.showproof.predicates.VerEncPredicate;
import com.ibm.zurich.idmx.utils.Parser;
import com.ibm.zurich.idmx.utils.StructureStore;
import com.ibm.zurich.idmx.utils.XMLSerializer;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLSerializer that serializes a ProofSpec with the attribute declarations and the
 * attributes of each Credential element in a fixed sort order.
 */
public class PrimanXMLSerializer extends XMLSerializer {

	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	private static PrimanXMLSerializer serializer;

	protected PrimanXMLSerializer() {
	}

	/**
	 * Returns an instance of the singleton
	 * 
	 * @return An instance of the singleton
	 */
	public static XMLSerializer getInstance() {
		// Lazy creation: outside subclasses, this is the only place the protected constructor is
		// reached.
		if (serializer == null) {
			serializer = new PrimanXMLSerializer();
		}
		return serializer;
	}

	/**
	 * A ProofSpec gets a fresh document whose root is the ProofSpecification element. For an
	 * IdemixProof, the parent first serializes the wrapped proof, and the claim's specification is
	 * then nested under that document's root, so the claim must be an IdemixClaim. Anything else
	 * goes straight to the parent.
	 */
	@Override
	protected Document createDOM(Object object) {
		Document doc = createDocument();
		if (object instanceof ProofSpec) {
			return serializeProofSpec((ProofSpec) object, doc);
		} else if (object instanceof IdemixProof) {
			IdemixProof iproof = (IdemixProof) object;
			// The parent serializes the inner proof while holding this serializer's monitor, which
			// is the shared instance when it was obtained through getInstance.
			synchronized (this) {
				doc = super.createDOM(iproof.getIdemixProof());
			}
			serializeProofSpec(((IdemixClaim) iproof.getClaim()).getProofSpec(), doc);
			return doc;
		} else {
			return super.createDOM(object);
		}
	}

	/**
	 * Serializes a proof specification.
	 * 
	 * @param spec
	 *            The proof specification to be serialized.
	 * @param doc
	 *            The document to add the proof specification to.
	 * @return The DOM.
	 */
	public final Document serializeProofSpec(ProofSpec spec, Document doc) {
		Element root = null;
		// An empty document gets the ProofSpecification as its root, with the root attributes set.
		// Otherwise the element is appended as a child of the existing root without those
		// attributes, as createDOM does for proofs.
		if (doc.getDocumentElement() == null) {
			root = doc.createElement("ProofSpecification");
			setRootAttributes(root);
			doc.appendChild(root);
		} else {
			root = doc.createElement("ProofSpecification");
			doc.getDocumentElement().appendChild(root);
		}

		// Filled while writing Credential elements: maps each identifier name bound to a
		// credential attribute to that credential's issuer public key, for the Inequality
		// publicKey attribute.
		HashMap<String, URI> idToURI = new HashMap<String, URI>();
		// Adds the Declaration element containing all the attributes of all the
		// credentials used in the proof specification.
		Element declaration = doc.createElement("Declaration");
		root.appendChild(declaration);

		// Orders names of the form "id<number>" numerically, all others as strings
		TreeMap<String, Identifier> tmap = new TreeMap<String, Identifier>(new Comparator<String>() {
			@Override
			public int compare(String s, String stext) {
				// Every occurrence of "id" is removed before parsing, so "id3" sorts before "id12"
				// (3 < 12), whereas plain string order would put "id12" first. Names such as "idx"
				// fail to parse and fall back to string order. "id1" and "id01" compare equal, so
				// the TreeMap keeps one key and the later identifier replaces its value.
				if (s.contains("id") && stext.contains("id")) {

					try {
						Integer i = new Integer(s.replaceAll("id", ""));
						Integer text = new Integer(stext.replaceAll("id", ""));
						return i.compareTo(text);
					} catch (Exception ex) {
						// not numeric: fall back to string order
					}
				}

				return s.compareTo(stext);
			}
		});

		// Keyed by name, so identifiers whose names compare equal collapse into the one put last.
		for (Identifier id: spec.getIdentifiers()) {
			tmap.put(id.getName(), id);
		}

		Collection<Identifier> ids = tmap.values();
		ArrayList<Identifier> idents = new ArrayList<Identifier>();
		for (Identifier id: ids) {
			// idents keeps the declared identifiers in sorted order and is reused below to order
			// each credential's Attribute elements.
			if (!idents.contains(id)) {
				Element attId = doc.createElement("AttributeId");
				attId.setAttribute("name", id.getName());
				if (id.isRevealed()) {
					attId.setAttribute("proofMode", "revealed");
				} else {
					attId.setAttribute("proofMode", "unrevealed");
				}
				// The data type name is written in lower case.
				attId.setAttribute("type", id.getDataType().toString().toLowerCase());
				declaration.appendChild(attId);
				idents.add(id);
			}
		}


		// Adds the Specification element containing the predicates.
		Element specification = doc.createElement("Specification");
		root.appendChild(specification);

		// Adds Credential elements for all credentials used.
		Element credentials = doc.createElement("Credentials");
		specification.appendChild(credentials);

		Vector<Predicate> preds = spec.getPredicates();

		for (Predicate p: preds) {
			if (p instanceof CLPredicate) {
				Element cred = doc.createElement("Credential");

				CLPredicate clp = (CLPredicate) p;
				URI ipk = clp.getIssuerPublicKeyId();
				URI cs = clp.getCredStructLocation();

				// The temporary credential name must contain a ";". The part after the first ";"
				// becomes the Credential name, e.g. "a;loyalty;x" gives "loyalty".
				String credTempName = clp.getTempCredName().split(";")[1];

				credentials.appendChild(cred);
				cred.setAttribute("issuerPublicKey", ipk.toString());
				cred.setAttribute("credStruct", cs.toString());
				cred.setAttribute("name", credTempName);

				// Now loop over all attributes
				// but only in proof spec declaration
				CredentialStructure credStruct = (CredentialStructure) StructureStore
				.getInstance().get(cs);

				// The credential structure is looked up in the StructureStore by the predicate's
				// location URI. For each declared identifier in declaration order, the first
				// structure attribute whose identifier in this predicate has the same name is
				// emitted and the search stops. Attributes therefore appear in declaration order,
				// and identifiers not bound to this credential produce nothing.
				for (Identifier id: idents) {
					for (AttributeStructure attStruct : credStruct.getAttributeStructs()) {
						String attName = attStruct.getName();

						Identifier temp = clp.getIdentifier(attName);
						if (id.getName().equals(temp.getName())) {
							Element att = doc.createElement("Attribute");
							cred.appendChild(att);
							att.setAttribute("name", attName);
							att.setTextContent(clp.getIdentifier(attName).getName());
							// If several credentials bind the same identifier name, the issuer key
							// written last wins.
							idToURI.put(clp.getIdentifier(attName).getName(),ipk);
							break;
						}
					}
				}
			}
		}

		Element messages = doc.createElement("Messages");
		// The message, inequality, commitment, representation and verifiable-encryption sections
		// each rescan the whole predicate list and keep the predicates' order within their
		// section.
		for (Predicate p : preds)
			if (p instanceof MessagePredicate) {
				Element message = doc.createElement("Message");
				message.setAttribute("name", ((MessagePredicate) p).getName());
				message.setTextContent(((MessagePredicate) p).getMessage());
				messages.appendChild(message);
			}
		specification.appendChild(messages);

		Element enumAtts = doc.createElement("EnumAttributes");
		// On purpose, we do not process enum predicates.
		specification.appendChild(enumAtts);

		Element ineqs = doc.createElement("Inequalities");
		for (Predicate p : preds) {
			if (p instanceof InequalityPredicate) {
				Element inequality = doc.createElement("Inequality");

				InequalityPredicate inPred = (InequalityPredicate) p;

				Attr op = doc.createAttribute("operator");
				op.setValue(inPred.getOperator().toString());
				Attr sec = doc.createAttribute("secondArgument");
				sec.setValue(inPred.getSecondArgument().toString());

				Attr publicKey = doc.createAttribute("publicKey");
				// The first argument must be an identifier bound in some Credential above;
				// otherwise the map lookup yields null and toString throws.
				publicKey.setValue(idToURI.get(inPred.
						getFirstArgumentIdentifier().getName()).toString());

				inequality.setAttributeNode(publicKey);
				inequality.setAttributeNode(sec);
				inequality.setAttributeNode(op);
				inequality.appendChild(doc.createTextNode(inPred.getFirstArgumentIdentifier().getName()));

				ineqs.appendChild(inequality);
			}
		}
		specification.appendChild(ineqs);

		Element commitments = doc.createElement("Commitments");
		for (Predicate p : preds) {
			if (p instanceof CommitmentPredicate) {
				Element message = doc.createElement("Commitment");

				CommitmentPredicate cp = (CommitmentPredicate) p;

				message.setAttribute("name", cp.getName());

				int i = 0;
				// Exponent indexes start at 0 and follow the order of the commitment's identifier
				// list.
				for (i = 0; i < cp.getIdentifiers().size(); i++) {
					Element expo = doc.createElement("Exponent");
					expo.setTextContent(cp.getIdentifiers().get(i).getName());
					expo.setAttribute("index", i + "");
					message.appendChild(expo);
				}

				commitments.appendChild(message);
			}
		}
		specification.appendChild(commitments);

		Element reps = doc.createElement("Representations");
		for (Predicate p : preds) {
			if (p instanceof RepresentationPredicate) {
				RepresentationPredicate rp = (RepresentationPredicate) p;
				Element representation = doc.createElement("Representation");

				representation.setAttribute("name", rp.getName());

				// Each exponent names its identifier, with its index and base. getBases must hold at
				// least as many entries as getIdentifiers.
				for (int i = 0; i < rp.getIdentifiers().size(); i++) {
					Element expo = doc.createElement("Exponent");
					expo.setTextContent(rp.getIdentifiers().get(i).getName());
					expo.setAttribute("index", i + "");
					expo.setAttribute("base", rp.getBases().get(i).toString());
					representation.appendChild(expo);
				}
				reps.appendChild(representation);
			}
		}
		specification.appendChild(reps);

		Element nyms = doc.createElement("Pseudonyms");
		Vector<Predicate> predList = spec.getPredicates();
		// Domain pseudonyms carry only their domain as text, and plain pseudonyms only a name
		// attribute; both share the Pseudonyms section in predicate order.
		for (Predicate p : predList) {
			if (p instanceof DomainNymPredicate) {
				DomainNymPredicate dnp = (DomainNymPredicate) p;
				Element domNymEl = doc.createElement("DomainPseudonym");

				domNymEl.setTextContent(dnp.getDomain());
				nyms.appendChild(domNymEl);

			} else if (p instanceof PseudonymPredicate) {
				PseudonymPredicate pp = (PseudonymPredicate) p;
				Element nymEl = doc.createElement("Pseudonym");

				nymEl.setAttribute("name", pp.getName());

				nyms.appendChild(nymEl);
			}
		}
		specification.appendChild(nyms);

		Element vencs = doc.createElement("VerifiableEncryptions");
		for (Predicate p : preds) {
			if (p instanceof VerEncPredicate) {
				VerEncPredicate vp = (VerEncPredicate) p;
				Element message = doc.createElement("VerifiableEncryption");
				message.setAttribute("name", vp.getName());
				message.setAttribute("publicKey", vp.getVEPublicKeyLocation().toString());
				message.setAttribute("label", vp.getLabel().toString());
				// The element text is the name of the encrypted identifier.
				message.setTextContent(vp.getIdentifier().getName());
				vencs.appendChild(message);
			}
		}

		specification.appendChild(vencs);

		return doc;
	}

	/**
	 * Loads a proof specification from an XML file relative to the working directory through the
	 * persistence provider, prints this serializer's XML for it, and parses that XML back into a
	 * ProofSpec with the Idemix Parser.
	 */
	public static void main(String... args) {
		XMLPersistenceProvider prov = new XMLPersistenceProvider();
		ProofSpec ps = (ProofSpec) prov.load(new File("./priman2/priman2_providers/trunk/priman2_providers/LoyaltyProofSpec.xml").toURI());
		System.out.println(getInstance().serialize(ps));

		ProofSpec ps1 = (ProofSpec) Parser.getInstance().parse(getInstance().serialize(ps));
	}
}
