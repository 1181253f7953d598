/*
 * Stand-in for the class of the same name in the old Netscape browser's Java VM, which no package registry serves.
 * The shell calls it only when it runs on a VM whose vendor is Netscape (CShellServerUtils.runPrivilegedMethodUnsafely),
 * so on any VM of today it is never called; here it only traces the privilege asked for and grants nothing.
 */
package netscape.security;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PrivilegeManager {
	private static final Logger LOG = Logger.getLogger(PrivilegeManager.class.getName());

	/**
	 * Never throws, unlike Netscape's when refused.
	 */
	public static void enablePrivilege(String target) {
		LOG.log(Level.FINE, "enablePrivilege({0}): nothing to enable outside the Netscape VM", target);
	}
}
