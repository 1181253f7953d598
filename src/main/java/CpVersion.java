import java.util.Iterator;
import java.util.Map;

/**
 * A package or client version: the number under the key "Version" (any section, any case) of a
 * ver.ini file, e.g. "[Version]" / "Version=800010000". A missing file, key or number gives 0.
 * This class is also the anchor of the trust store resource "certs" (see CertChecker).
 */
public class CpVersion {
	private int version = 0;

	public void SetFromFile(String path) {
		// Reset first, so a failed read, a missing key or a bad number leaves 0, not the number of
		// an earlier file.
		version = 0;
		JavaIniConfigFileParser ini = new JavaIniConfigFileParser(path);
		if (!ini.ParseIniFile(path)) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Can't read version file " + path);
			return;
		}
		// The key may sit in any section. The first one found ends the search, even when its
		// number is bad.
		for (Object section : ini.m_sections.values()) {
			for (Iterator it = ((Map) section).entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				if ("Version".equalsIgnoreCase((String) entry.getKey())) {
					try {
						version = Integer.parseInt(((String) entry.getValue()).trim());
					} catch (NumberFormatException e) {
						CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Bad version '" + entry.getValue() + "' in " + path);
					}
					// A bad number was logged and version stays 0.
					return;
				}
			}
		}
		CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "No Version key in " + path);
	}

	public void SetVersionNumber(int version) {
		this.version = version;
	}

	/** This version is greater than or equal to the other. */
	public boolean IsGte(CpVersion other) {
		return version >= other.version;
	}

	public int GetVersionNumber() {
		return version;
	}
}
