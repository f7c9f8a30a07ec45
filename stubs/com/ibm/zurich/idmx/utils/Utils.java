/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.utils.Utils): hashing helpers. */
package com.ibm.zurich.idmx.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Utils {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The number a string attribute value stands for: its SHA-256 hash cut to hashLength bits. */
	public static BigInteger encode(int hashLength, String value) {
		BigInteger h = hash(value);
		return hashLength < 256 ? h.shiftRight(256 - hashLength) : h;
	}

	/** SHA-256 of the UTF-8 text, as a non-negative number. */
	public static BigInteger hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return new BigInteger(1, md.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A group element of order q derived from the text. */
	public static BigInteger hashToGroup(SystemParameters sp, String text) {
		BigInteger p = sp.getP();
		return hash(text).mod(p).modPow(p.subtract(BigInteger.ONE).divide(sp.getQ()), p);
	}

	/** A random number in [1, bound). */
	public static BigInteger random(BigInteger bound) {
		BigInteger r;
		do {
			r = new BigInteger(bound.bitLength(), RANDOM);
		} while (r.signum() == 0 || r.compareTo(bound) >= 0);
		return r;
	}

	public static BigInteger randomBits(int bits) {
		return new BigInteger(bits, RANDOM);
	}
}
