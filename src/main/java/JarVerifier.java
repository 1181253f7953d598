import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks a downloaded package jar: every entry but the manifest and signature files is signed,
 * unchanged since, and signed by a signer whose certificate chain CertChecker trusts.
 */
public class JarVerifier {

	/** verbose: also trace the signer found for each entry. */
	public static boolean verify(String file, boolean verbose) {
		// true turns verification on: JarFile checks signatures and digests while entries are
		// read.
		try (JarFile jar = new JarFile(file, true)) {
			// One trust result per signer, so a chain shared by many entries is checked once.
			Map<CodeSigner, Boolean> checked = new HashMap<CodeSigner, Boolean>();
			boolean any = false;
			// Signers are known only after an entry has been read to its end. So all entries are
			// read before any is judged.
			for (JarEntry entry : readEntries(jar)) {
				// Directories and signature files carry no signers of their own.
				if (entry.isDirectory() || isSignatureFile(entry.getName())) {
					continue;
				}
				if (!trusted(entry.getCodeSigners(), checked, verbose)) {
					CpIs.tderror(CpIs.TdTopicComponent, 2, 0, file + ": " + entry.getName() + " is not signed by a trusted signer");
					return false;
				}
				any = true;
			}
			// A jar with no signed content fails, whether it is empty or holds only the manifest
			// and signature files.
			if (!any) {
				CpIs.tderror(CpIs.TdTopicComponent, 2, 0, file + " holds nothing signed");
			}
			return any;
		} catch (IOException | SecurityException e) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0, file + ": signature check failed: " + e);
			return false;
		}
	}

	private static boolean trusted(CodeSigner[] signers, Map<CodeSigner, Boolean> checked, boolean verbose) {
		if (signers == null) {
			return false;
		}
		for (CodeSigner signer : signers) {
			Boolean ok = checked.get(signer);
			if (ok == null) {
				List<? extends Certificate> chain = signer.getSignerCertPath().getCertificates();
				ok = CertChecker.check(chain.toArray(new Certificate[chain.size()]), verbose);
				checked.put(signer, ok);
			}
			// One trusted signer is enough, even if the entry's other signers are not trusted.
			if (ok) {
				return true;
			}
		}
		return false;
	}

	/** Every entry, each read to its end so that its digest is checked (a changed entry throws SecurityException). */
	static List<JarEntry> readEntries(JarFile jar) throws IOException {
		List<JarEntry> entries = new ArrayList<JarEntry>();
		byte[] buf = new byte[8192];
		for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
			JarEntry entry = e.nextElement();
			try (InputStream in = jar.getInputStream(entry)) {
				while (in.read(buf) >= 0) {
				}
			}
			entries.add(entry);
		}
		return entries;
	}

	/** The manifest and the signature files: the only entries a signer leaves unsigned. */
	static boolean isSignatureFile(String name) {
		// A fixed locale keeps the upper-casing independent of the default locale.
		String n = name.toUpperCase(Locale.ENGLISH);
		// Index 9 is just past "META-INF/". Files in subfolders of META-INF are ordinary entries
		// that must be signed.
		if (!n.startsWith("META-INF/") || n.indexOf('/', 9) >= 0) {
			return false;
		}
		String base = n.substring(9);
		return base.equals("MANIFEST.MF") || base.startsWith("SIG-") || base.endsWith(".SF")
				|| base.endsWith(".RSA") || base.endsWith(".DSA") || base.endsWith(".EC");
	}
}
