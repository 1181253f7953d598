package update;

/**
 * One rule of the self-update decision: given the running shell's version and the gateway's, it says
 * whether the shell keeps its version, must be replaced, or leaves the decision to the next rule
 * (see VersionCompliance).
 */
public interface Rule {
    enum Result {
        /** the local version is kept */
        COMPLIANT,
        /** the local version must be replaced by the remote one */
        NOT_COMPLIANT,
        /** this rule does not decide: the next rule is asked */
        UNDEFINED
    }

    /**
     * UNDEFINED passes to the next rule; COMPLIANT or NOT_COMPLIANT decides.
     */
    Result checkCompliance(long localVersion, long remoteVersion);
}
