/**
 * The in-browser flavour of the shell. Nothing creates it here: it is named only to tell the
 * flavours apart (instanceof) and as the anchor of the package-signing key resource "pub", which is
 * not shipped (so CpIs.verifyPackage fails and packages are checked by JarVerifier).
 */
public abstract class CShell implements CShellInt {
	/**
	 * Empty: the abstract shell holds nothing of its own to release.
	 */
	public void finalize() {
	}
}
