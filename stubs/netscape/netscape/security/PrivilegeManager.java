// SKELETON: to be filled (issue 2)
package netscape.security;

public class PrivilegeManager {
	public static void enablePrivilege(String target) { }
}
