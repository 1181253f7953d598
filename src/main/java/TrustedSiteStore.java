import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The gateways the user trusts (host -> "true"), kept in trusted_sites.properties under the conf
 * path. Public, as the shell calls both through CpIs.runPrivilegedMethod.
 */
public class TrustedSiteStore {
	public static final String FILE_NAME = "trusted_sites.properties";

	private static File file() {
		return new File(CpIs.getConfPath(), FILE_NAME);
	}

	/** The saved sites; empty when there is no file or it can't be read. */
	public Properties loadSavedSites() {
		Properties sites = new Properties();
		File f = file();
		// A missing file is no error: no site is trusted yet.
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				sites.load(in);
			} catch (Exception e) {
				// What was loaded before the failure is kept, so the result may be partial.
				CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "Can't read " + f + ": " + e);
			}
		}
		return sites;
	}

	public Boolean storeSavedSites(Properties sites) {
		File f = file();
		// The conf folder may not exist yet on the first save.
		CpIs.createDir(f.getParent());
		try (OutputStream out = new FileOutputStream(f)) {
			// Rewrites the whole file; a site not in sites is dropped from it.
			sites.store(out, "Trusted gateways");
			return Boolean.TRUE;
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "Can't write " + f + ": " + e);
			return Boolean.FALSE;
		}
	}
}
