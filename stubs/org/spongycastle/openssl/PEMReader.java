/*
 * Stand-in for org.spongycastle.openssl.PEMReader of the old Spongy Castle, which no served
 * Spongy Castle has any more. It hands on to the served PEMParser and gives back the JCA objects:
 * an X509Certificate, a KeyPair or a PublicKey; anything else as PEMParser gives it.
 */
package org.spongycastle.openssl;

import java.io.IOException;
import java.io.Reader;
import java.security.cert.CertificateException;

import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;

public class PEMReader extends PEMParser {

	public PEMReader(Reader reader) {
		super(reader);
	}

	@Override
	public Object readObject() throws IOException {
		Object o = super.readObject();
		JcaPEMKeyConverter keys = new JcaPEMKeyConverter();
		if (o instanceof X509CertificateHolder) {
			try {
				return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o);
			} catch (CertificateException e) {
				throw new PEMException("unable to convert certificate", e);
			}
		}
		if (o instanceof PEMKeyPair)
			return keys.getKeyPair((PEMKeyPair) o);
		if (o instanceof SubjectPublicKeyInfo)
			return keys.getPublicKey((SubjectPublicKeyInfo) o);
		// A PKCS#8 private key comes back as PEMParser's PrivateKeyInfo, where the old PEMReader
		// gave a JCA PrivateKey.
		return o;
	}
}
