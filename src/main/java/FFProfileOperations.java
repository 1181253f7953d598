/**
 * Creates and deletes the Firefox profiles of FFProfilesPool (their names carry the pool's
 * application-mode prefix and suffix) in the folder GetFFProfilesPath(), whose name ends with
 * "Profiles" and whose parent holds Firefox's profiles.ini. FFProfileOperator implements it.
 */
public interface FFProfileOperations {
	void CreateProfile(String name);
	void DeleteProfile(String name);
	/**
	 * The pool's profile folder; Firefox's profiles.ini is in its parent.
	 */
	String GetFFProfilesPath();
}
