package be.kuleuven.cs.priman.manager;

import be.evvono.priman.androidProviders.persistence.xml.CPXMLProvider;
import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.exception.ProviderNotFoundException;
import be.kuleuven.cs.priman.spi.PersistenceSPI;
import be.kuleuven.cs.priman.spi.SPI;
import be.kuleuven.cs.primanprovider.persistence.pem.PEMProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PersistenceManager extends Manager {
	private List<Credential> credentials = new ArrayList<Credential>();

	@Override
	protected List<SPI> getProviders() {
		ArrayList<SPI> list = new ArrayList<SPI>();
		list.add(new CPXMLProvider());
		list.add(new PEMProvider());
		return list;
	}

	@SuppressWarnings("unchecked")
	public <T> T load(URI uri, Technology tech, Object... secret) throws ProviderNotFoundException {
		PersistenceSPI pspi = getProvider(tech);
		return (T) pspi.load(uri, secret);
	}

	public boolean store(Object obj, URI uri, Technology tech, Object... secret) throws ProviderNotFoundException {
		PersistenceSPI pspi = getProvider(tech);
		return pspi.store(obj, uri, secret);
	}

	/**
	 * Wrap the input stream in a file and then load it and return it
	 * only works for XML/PEM
	 *
	 * @param inputStream
	 * @param <T>
	 * @return the loaded object, or null if it could not be loaded
	 */
	public <T> T load(InputStream inputStream, Object... secret) {
		// The stream is copied into "tmp" inside a directory named after the stream's hashCode,
		// under the app's files directory.
		File filesdir = Priman.getInstance().getContext().getFilesDir();

		File tmp = new File(filesdir.toURI().resolve(inputStream.hashCode() + ""));
		if(!tmp.exists())
			tmp.mkdir();
		File newFile = new File(tmp.toURI().resolve("tmp"));

		try {

			copyFile(inputStream, newFile);
			// Uses the untyped load, so every provider is tried in turn.
			T obj =  load(newFile.toURI(), secret);

			// Delete the temporary file.
			newFile.delete();

			return obj;

		} catch (IOException e) {
			newFile.delete();
		}

		// Returned when copying throws an IOException; the partial temporary file is deleted.
		return null;
	}

	private void copyFile(InputStream stream, File file) throws IOException {
		file.createNewFile();
		OutputStream out = new FileOutputStream(file);

		// Copies in 1 KB chunks and closes both streams afterwards, also when the copy fails.
		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			stream.close();

			out.flush();
			out.close();
		}
	}


	/**
	 * Providers are tried in list order; the first non-null result wins. Returns null when none
	 * can load the URI.
	 */
	public <T> T load(URI uri, Object... secret) {
		for (SPI spi : providers) {
			Object o = ((PersistenceSPI) spi).load(uri, secret);
			if (o != null)
				return (T) o;
		}
		return null;
	}

	/**
	 * Stops at the first provider that reports success; false when all fail.
	 */
	public boolean store(Object obj, URI uri, Object... secret) {
		for (SPI spi : providers) {
			boolean success = ((PersistenceSPI) spi).store(obj, uri, secret);
			if(success)
				return true;
		}
		return false;
	}

	public List<Credential> getCredentials() {
		return credentials;
	}

	/**
	 * Null is ignored; duplicates are not checked here.
	 */
	public void addCredential(Credential credential) {
		if(credential != null)
			credentials.add(credential);
	}
	@Override
	public void initialize(Element el) {
		super.initialize(el);
		NodeList credentialNodes = el.getElementsByTagName("Credential");
		for(int i = 0; i< credentialNodes.getLength(); i++){
			Element credElement = (Element) credentialNodes.item(i);
			// Each Credential element needs CredentialURI and SecretURI children. A credential URI
			// that no provider can load is skipped. Relative URIs are read against the
			// configuration file.
			URI base = URI.create(el.getOwnerDocument().getDocumentURI());
			Credential credential = load(base.resolve(credElement.getElementsByTagName("CredentialURI").item(0).getFirstChild().getNodeValue()));
			if(credential == null)
				continue;
			credential.setSecret(load(base.resolve(credElement.getElementsByTagName("SecretURI").item(0).getFirstChild().getNodeValue())));

			NodeList nameNodes = credElement.getElementsByTagName("name");
			if(nameNodes.getLength()>0)
				credential.setName(nameNodes.item(0).getFirstChild().getNodeValue());
			if(!isCredentialLoaded(credential))
				credentials.add(credential);
		}
	}

	/**
	 * A credential counts as loaded when an existing one has the same issuer GUID and id and every
	 * label of the new one. Example: existing {a,b,c}, new {a,b}: loaded; new {a,d}: not loaded,
	 * so it is added.
	 */
	private boolean isCredentialLoaded(Credential cred){
		for(Credential credential : credentials){
			if(credential.getIssuer().getGUID().equals(cred.getIssuer().getGUID()) && credential.getId().equals(cred.getId())){
				List<String> atts= new ArrayList<String>(cred.getAttributeLabels());
				atts.removeAll(credential.getAttributeLabels());
				if(atts.isEmpty())
					return true;
			}
		}
		return false;
	}
}
