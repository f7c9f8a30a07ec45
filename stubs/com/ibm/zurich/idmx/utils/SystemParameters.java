/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.utils.SystemParameters): hash and nonce
 * lengths and a prime-order group (p, q, g); the shipped sp.xml holds a group made with the JCE DSA parameter generator. */
package com.ibm.zurich.idmx.utils;

import java.math.BigInteger;

public class SystemParameters {
	private final int l_H;
	private final int l_Phi;
	private final BigInteger p, q, g;

	public SystemParameters(int l_H, int l_Phi, BigInteger p, BigInteger q, BigInteger g) {
		this.l_H = l_H;
		this.l_Phi = l_Phi;
		this.p = p;
		this.q = q;
		this.g = g;
	}

	public int getL_H() { return l_H; }
	public int getL_Phi() { return l_Phi; }
	public BigInteger getP() { return p; }
	public BigInteger getQ() { return q; }
	public BigInteger getG() { return g; }
}
