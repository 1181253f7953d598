// SKELETON: to be filled (issue 7)
public interface FFProfileOperations {
	void CreateProfile(String name);
	void DeleteProfile(String name);
	String GetFFProfilesPath();
}
