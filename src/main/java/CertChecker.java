import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Decides whether a signer's certificate chain is trusted by the shell's trust store, the JKS
 * resource "certs" beside CpVersion (password as in CShellServerUtils), read afresh for each check.
 * A user trusts a signer by importing its certificate (or its issuer's) there with keytool.
 */
public class CertChecker {
	static final String STORE = "certs";
	static final char[] STORE_PASSWORD = "Aa123456".toCharArray();

	/**
	 * True when, walking a chain from its first certificate up through its issuers, a currently
	 * valid certificate is in the store or is signed by a valid certificate of the store, and every
	 * certificate before it is valid too. certs may hold several chains one after the other.
	 * verbose: trace the result for each certificate.
	 */
	public static boolean check(Certificate[] certs, boolean verbose) {
		if (certs == null || certs.length == 0) {
			return false;
		}
		KeyStore store = loadStore();
		if (store == null) {
			return false;
		}
		int i = 0;
		// Each pass walks one chain: j advances while the next certificate signed the current one,
		// and the next chain starts right after.
		while (i < certs.length) {
			int j = i;
			boolean valid = true;
			while (true) {
				// A certificate that is not X.509 ends the current chain.
				if (!(certs[j] instanceof X509Certificate)) {
					break;
				}
				X509Certificate cert = (X509Certificate) certs[j];
				// Validity sticks: once one certificate is outside its dates, nothing above it in
				// that chain counts as trusted.
				valid = valid && isValid(cert);
				boolean trusted = valid && isTrusted(store, cert);
				if (verbose) {
					CpIs.tderror(CpIs.TdTopicComponent, 4, 0, cert.getSubjectX500Principal() + (valid ? " valid" : " not valid") + (trusted ? ", trusted" : ""));
				}
				if (trusted) {
					return true;
				}
				if (j + 1 < certs.length && signedBy(cert, certs[j + 1])) {
					j++;
				} else {
					break;
				}
			}
			i = j + 1;
		}
		CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "No trusted certificate in a chain of " + certs.length);
		return false;
	}

	private static KeyStore loadStore() {
		try (InputStream in = CpVersion.class.getResourceAsStream(STORE)) {
			if (in == null) {
				CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "The trust store is missing");
				return null;
			}
			KeyStore store = KeyStore.getInstance("JKS");
			store.load(in, STORE_PASSWORD);
			return store;
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Can't read the trust store: " + e);
			return null;
		}
	}

	private static boolean isValid(X509Certificate cert) {
		try {
			cert.checkValidity();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean signedBy(X509Certificate cert, Certificate issuer) {
		try {
			if (issuer instanceof X509Certificate
					&& !cert.getIssuerX500Principal().equals(((X509Certificate) issuer).getSubjectX500Principal())) {
				return false;
			}
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isTrusted(KeyStore store, X509Certificate cert) {
		try {
			// The certificate itself in the store, under any alias, trusts it. Otherwise a valid
			// store certificate must have signed it.
			if (store.getCertificateAlias(cert) != null) {
				return true;
			}
			for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				Certificate anchor = store.getCertificate(aliases.nextElement());
				if (anchor instanceof X509Certificate && isValid((X509Certificate) anchor) && signedBy(cert, anchor)) {
					return true;
				}
			}
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Trust store lookup failed: " + e);
		}
		return false;
	}
}
