package update;

/**
 * Versions excluded from self-update, listed in the setting cshell.update.excludedVersions (numbers,
 * comma separated; none by default): a gateway offering an excluded version is not followed, the shell
 * keeps its own. Otherwise the next rule decides.
 */
public class ExclusionRule implements Rule {
    public static final String SETTING = "cshell.update.excludedVersions";

    public Result checkCompliance(long localVersion, long remoteVersion) {
        // The empty default gives one empty item, which fails to parse and excludes nothing.
        for (String item : System.getProperty(SETTING, "").split(",")) {
            try {
                if (Long.parseLong(item.trim()) == remoteVersion) {
                    // An excluded remote version ends the decision: the shell keeps its own.
                    return Result.COMPLIANT;
                }
            } catch (NumberFormatException e) {
                // empty or not a number: no exclusion
            }
        }
        return Result.UNDEFINED;
    }
}
