/*
 * Stand-in, on the test JVM's boot class path, for the javax.security.cert.X509Certificate
 * implementation that Android has and this JVM host lacks (JDK 17 names one it doesn't hold).
 * x509v1.security names it as cert.provider.x509v1; it wraps the JDK's own X.509 certificate.
 */
package cert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class X509V1Certificate extends X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public X509V1Certificate(byte[] encoded) throws CertificateException {
        try {
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    @Override public PublicKey getPublicKey() { return cert.getPublicKey(); }
    @Override public byte[] getEncoded() {
        try { return cert.getEncoded(); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
    @Override public String toString() { return cert.toString(); }
    @Override public void checkValidity() { throw new UnsupportedOperationException(); }
    @Override public void checkValidity(Date date) { throw new UnsupportedOperationException(); }
    @Override public int getVersion() { return cert.getVersion() - 1; }
    @Override public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
    @Override public Principal getIssuerDN() { return cert.getIssuerX500Principal(); }
    @Override public Principal getSubjectDN() { return cert.getSubjectX500Principal(); }
    @Override public Date getNotBefore() { return cert.getNotBefore(); }
    @Override public Date getNotAfter() { return cert.getNotAfter(); }
    @Override public String getSigAlgName() { return cert.getSigAlgName(); }
    @Override public String getSigAlgOID() { return cert.getSigAlgOID(); }
    @Override public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
}
