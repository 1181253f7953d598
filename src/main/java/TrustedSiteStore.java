// SKELETON: to be filled (issue 3)
import java.util.Properties;

public class TrustedSiteStore {
	public Properties loadSavedSites() { return new Properties(); }
	public Boolean storeSavedSites(Properties sites) { return Boolean.FALSE; }
}
