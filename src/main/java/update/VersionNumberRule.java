package update;

/**
 * Compares the version numbers: only a newer remote version replaces the shell, so an equal or older
 * one (a downgrade) keeps it.
 */
public class VersionNumberRule implements Rule {
    public Result checkCompliance(long localVersion, long remoteVersion) {
        // Never UNDEFINED, so it decides whatever reaches it.
        return remoteVersion > localVersion ? Result.NOT_COMPLIANT : Result.COMPLIANT;
    }
}
