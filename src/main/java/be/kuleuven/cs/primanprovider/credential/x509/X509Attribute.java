/*
 * Holds an X.509 credential attribute whose value is a plain string, stored beside the label, type
 * and credential passed to Attribute.
 */
package be.kuleuven.cs.primanprovider.credential.x509;

import be.kuleuven.cs.priman.credential.Attribute;
import be.kuleuven.cs.priman.credential.Credential;

import java.io.Serializable;

/**
 * An X509 attribute.
 */
public class X509Attribute extends Attribute implements Serializable {

    private static final long serialVersionUID = 1L;
    private String value;

	public X509Attribute(String label, String type, String value, Credential cred) {
	    super(label,type,cred);
	    this.value=value;
	}
	
    /**
     * Returns 0 for every argument, so all attributes rank equal in any ordering.
     */
    @Override
    public int compareTo(Attribute att) {
	return 0;
    }

    @Override
    public Object getValue() {
	return this.value;
    }

    /**
     * Always reports the attribute as not public.
     */
    @Override
    public boolean isPublic() {
	return false;
    }

}
