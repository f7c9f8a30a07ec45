/*
 * Abstract serializable nonce whose subclasses supply its value, its raw bytes and the technology
 * it belongs to.
 */
package be.kuleuven.cs.priman.credential.proof;

import be.kuleuven.cs.priman.Technology;

import java.io.Serializable;

public abstract class Nonce implements Serializable  {

	private static final long serialVersionUID = 1L;
	public abstract Object getValue();
	public abstract byte[] getBytes();
	public abstract Technology getTechnology();
}
