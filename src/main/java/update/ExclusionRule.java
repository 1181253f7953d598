// SKELETON: to be filled (issue 9)
package update;

public class ExclusionRule implements Rule {
	public Result checkCompliance(long localVersion, long remoteVersion) { return Result.UNDEFINED; }
}
