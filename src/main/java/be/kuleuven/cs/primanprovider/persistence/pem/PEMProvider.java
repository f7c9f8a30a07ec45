package be.kuleuven.cs.primanprovider.persistence.pem;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.spi.PersistenceSPI;
import be.kuleuven.cs.primanprovider.credential.x509.X509Credential;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509Issuer;
import be.kuleuven.cs.primanprovider.credential.x509.util.X509PEMStorage;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

public class PEMProvider implements PersistenceSPI {

	public static final Technology TECHNOLOGY = new Technology("pempersistence", 0,0,1);
	
	@Override
	public Technology getTechnology() {
		return TECHNOLOGY;
	}

	@Override
	public boolean store(Object o, URI uri, Object... secret) {
		
		//TODO: what should we do if the file already exists (overwrite or not)??
		try {
			// new File(uri) accepts only absolute, hierarchical file: URIs.
			File f = new File(uri);
			
			if(o instanceof X509Issuer){
				X509Issuer xissuer = (X509Issuer) o;

				//store the x509 of the issuer
				X509PEMStorage.storePEM(new FileWriter (f), ((X509Credential)xissuer.getIssuerCredential()).getX509Credential() );

				//store their keypair
				
				//in another file
				URI kp= URI.create(uri.toString().replace(".pem", "-keypair.pem"));
				X509PEMStorage.storePEM(new FileWriter (new File(kp)), xissuer.getSecret() );
				return true;
			}
			else if(o instanceof X509Credential){
				X509Credential cred= (X509Credential) o;
				X509PEMStorage.storePEM(new FileWriter (f), cred.getX509Credential() );
				//If it's the x509 of the issuer just stop storing
				if(f.getName().contains("issuer")){
					return true;
				}
				// The issuer certificate goes to the file name with every "user" replaced by "issuer",
				// for example user.pem gives issuer.pem. load() uses the same mapping to find it, and
				// reads a name without "user" as a self-signed certificate, its own issuer.
				String name = f.getName().replace("user", "issuer");
				if(name.equals(f.getName())){
					return cred.getX509IssuerCredential().equals(cred.getX509Credential());
				}
				f = new File (f.getParentFile(), name);
				return X509PEMStorage.storePEM(new FileWriter(f), cred.getX509IssuerCredential());
			}
			else{
				return X509PEMStorage.storePEM(new FileWriter(f), o );
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public Object load(URI uri, Object... secret) {
		try {
			File f = new File(uri);
			
			Object o = X509PEMStorage.loadPEM(new FileReader(f));
			// Objects that are not certificates, such as key pairs or a null read result, are
			// returned as they are.
			if(!(o instanceof X509Certificate)){
				return o;
			}
			// For an issuer certificate, the key pair is loaded by a recursive call on the
			// matching -keypair.pem file.
			if(f.getName().contains("issuer")){
				return new X509Issuer((X509Certificate) o, 
						(KeyPair) load(URI.create(uri.toString().replace(".pem", "-keypair.pem"))));
			}
			
			//Create X509Credential
			f=new File(f.getParentFile(), f.getName().replace("user", "issuer"));
			
			X509Certificate issuer=(X509Certificate) X509PEMStorage.loadPEM(new FileReader(f));
			return new X509Credential((X509Certificate)o,issuer);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void initialize(Element item) {
	}

}
