// SKELETON: to be filled (issue 9)
package update;

public interface Rule {
	enum Result { COMPLIANT, NOT_COMPLIANT, UNDEFINED }

	Result checkCompliance(long localVersion, long remoteVersion);
}
