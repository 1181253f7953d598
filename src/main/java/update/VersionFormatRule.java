package update;

/**
 * A version that could not be read is 0 (UpdateCShellComponent reads both versions that way): with
 * either version unreadable there is nothing to compare, so the shell never replaces itself.
 */
public class VersionFormatRule implements Rule {
    public Result checkCompliance(long localVersion, long remoteVersion) {
        // Negative values count as unreadable too.
        if (localVersion <= 0 || remoteVersion <= 0) {
            return Result.COMPLIANT;
        }
        return Result.UNDEFINED;
    }
}
