// SKELETON: to be filled (issue 3)
public class CpVersion {
	public void SetFromFile(String path) { }
	public void SetVersionNumber(int version) { }
	public boolean IsGte(CpVersion other) { return false; }
	public int GetVersionNumber() { return 0; }
}
