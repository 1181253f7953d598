/*
 * Decides whether to keep the local version by asking each rule in order, and the first COMPLIANT
 * or NOT_COMPLIANT answer settles the result.
 */
package update;

import java.util.ArrayList;
import java.util.List;

public class VersionCompliance {
    private final long localVersion;
    private final long remoteVersion;
    private final List<Rule> complianceRules;
    
    public VersionCompliance(long localVersion, long remoteVersion, List<Rule> complianceRules) {
        this.localVersion = localVersion;
        this.remoteVersion = remoteVersion;
        
        // A null rule list becomes empty, so stayWithLocalVersion then returns true.
        if (complianceRules == null){
            complianceRules = new ArrayList<>(0);
        }
        this.complianceRules = complianceRules;
    }
    
    public boolean stayWithLocalVersion(){
        for (Rule rule : complianceRules) {
            // any other result defers to the next rule
            switch (rule.checkCompliance(localVersion, remoteVersion)){
                case COMPLIANT:
                    return true;
                case NOT_COMPLIANT:
                    return false;
            }
        }

        // Reached when no rule gave a definite answer, including with no rules.
        return true;
    }
}
