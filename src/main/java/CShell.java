// SKELETON: to be filled (issue 3)
public abstract class CShell implements CShellInt {
	public void finalize() {
	}
}
