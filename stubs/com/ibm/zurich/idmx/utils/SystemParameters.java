/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.utils.SystemParameters): hash and nonce
 * lengths and a prime-order group (p, q, g) made with the JCE DSA parameter generator. */
package com.ibm.zurich.idmx.utils;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.DSAGenParameterSpec;
import java.security.spec.DSAParameterSpec;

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

	/** Makes new parameters with a modulus of modulusBits bits and a 256-bit group order. */
	public static SystemParameters generate(int l_H, int l_Phi, int modulusBits) {
		try {
			AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("DSA");
			gen.init(new DSAGenParameterSpec(modulusBits, 256));
			AlgorithmParameters params = gen.generateParameters();
			DSAParameterSpec spec = params.getParameterSpec(DSAParameterSpec.class);
			return new SystemParameters(l_H, l_Phi, spec.getP(), spec.getQ(), spec.getG());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getL_H() { return l_H; }
	public int getL_Phi() { return l_Phi; }
	public BigInteger getP() { return p; }
	public BigInteger getQ() { return q; }
	public BigInteger getG() { return g; }
}
