/*
 * Wraps an Idemix verifier nonce as its decimal string, either drawn fresh from the system
 * parameters or given as text. It rebuilds the BigInteger value, or its two's-complement bytes,
 * from that string on every call.
 */
package be.kuleuven.cs.primanprovider.credential.idemix.proof;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixProvider;

import com.ibm.zurich.idmx.showproof.Verifier;
import com.ibm.zurich.idmx.utils.SystemParameters;

import java.math.BigInteger;

public class IdemixNonce extends Nonce {

    private static final long serialVersionUID = 1L;
    String nonce; // decimal string form of the nonce value

    public IdemixNonce(SystemParameters sp) {
        this.nonce = Verifier.getNonce(sp).toString();
    }

    public IdemixNonce(String nonceString) {
        this.nonce = nonceString;
    }

    @Override
    public Object getValue() {
        return new BigInteger(nonce);
    }

    @Override
    public byte[] getBytes() {
        return new BigInteger(nonce).toByteArray();
    }

    @Override
    public Technology getTechnology() {
        return IdemixProvider.TECHNOLOGY;
    }

    @Override
    public boolean equals(Object n) {
        // Compares the stored string with the other nonce's toString, which returns that nonce's
        // own string. Two nonces therefore match only on identical decimal text, so "07" and "7"
        // differ.
        if (!(n instanceof IdemixNonce)) {
            return false;
        }
        return nonce.equals(n.toString());
    }

    @Override
    public String toString() {
        return nonce;
    }


}
