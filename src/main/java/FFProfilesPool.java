/*
 * Keeps a pool of Firefox profiles named SNXAppMode_<milliseconds>_CPProfile, created and deleted
 * through an FFProfileOperations object. The constructor picks up existing profile directories
 * that lack a parent.lock, then creates new ones until at least one is free. acquireProfile hands
 * out the first free name and moves it to the taken list, refilling the pool when it is empty.
 * removeAllProfiles deletes every pooled and taken profile and strips their lines from
 * profiles.ini. Paths are built with backslash separators.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class FFProfilesPool {
	final String FF_SNXAM_PROFILE_PREFIX = "SNXAppMode_";
	final String FF_SNXAM_PROFILE_SUFFIX = "_CPProfile";

	final int MIN_POOL_SIZE = 1;
	/**
	 * Number of profiles created at once when acquireProfile finds the free list empty.
	 */
	final int SECOND_ALLOC_SIZE = 3;

	private FFProfileOperations FFoperator;

	/**
	 * Free profile names, handed out from the front.
	 */
	private LinkedList SNXAMProfiles = new LinkedList();

	/**
	 * Names already handed out; kept so that removeAllProfiles can delete them too.
	 */
	private LinkedList SNXAMTakenProfiles = new LinkedList();

	FFProfilesPool(FFProfileOperations _FFoperator) {
		FFoperator = _FFoperator;
		LoadExistsProfiles();

		if (SNXAMProfiles.size() < MIN_POOL_SIZE) {
			CreatePool(MIN_POOL_SIZE - SNXAMProfiles.size());
		}
	}

	private void CreatePool(int nofProfilesToAdd) {
		if (nofProfilesToAdd <= 0)
			return;

		for (int i = 0; i < nofProfilesToAdd; i++) {
			// Offsets of 0, 100, 200 ms keep names made in the same loop distinct even when the
			// clock has not moved.
			CreateNewProfile(i * 100);
		}
	}

	private void CreateNewProfile(int offsetMillis) {
		String newProfileName = String.valueOf(new Date().getTime() + offsetMillis);

		newProfileName = FF_SNXAM_PROFILE_PREFIX + newProfileName
				+ FF_SNXAM_PROFILE_SUFFIX;

		FFoperator.CreateProfile(newProfileName);
		final String _newProfileName = newProfileName;

		// Verify that the new profile directory was created
		File FFProfileDir = new File(FFoperator.GetFFProfilesPath());
		// The profile is pooled only if a directory whose name ends with the new name now exists,
		// since CreateProfile's outcome is not otherwise checked.
		File[] FFSNXAMDirs = FFProfileDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(_newProfileName);
			}
		});
		if (FFSNXAMDirs != null && FFSNXAMDirs.length > 0) {
			SNXAMProfiles.addLast(newProfileName);
		} else {
			System.out.println("Failed to create profile " + newProfileName
					+ " in " + FFProfileDir);
		}
	}

	public String acquireProfile() {
		// When the pool is empty, it tries once to add SECOND_ALLOC_SIZE profiles and returns null
		// if none could be created.
		if (SNXAMProfiles.size() <= 0) {
			System.out
					.println("acquireProfile:  " + SNXAMProfiles.size() + " <=0");
			CreatePool(SECOND_ALLOC_SIZE);
			if (SNXAMProfiles.size() <= 0) {
				System.out
						.println("acquireProfile:  failed to recreate profiles pool");
				return null;
			}
		}
		String FirstProfile = (String) SNXAMProfiles.getFirst();
		SNXAMProfiles.removeFirst();
		SNXAMTakenProfiles.addFirst(FirstProfile);
		return FirstProfile;
	}

	public void removeAllProfiles() {

		for (Iterator<String> i = SNXAMProfiles.iterator(); i.hasNext();) {
			String p = i.next();
			FFoperator.DeleteProfile(p);
			i.remove();
		}

		for (Iterator i = SNXAMTakenProfiles.iterator(); i.hasNext();) {
			String p = (String) i.next();
			FFoperator.DeleteProfile(p);
			i.remove();
		}

		String FFPath = FFoperator.GetFFProfilesPath().substring(0,
				FFoperator.GetFFProfilesPath().length() - 8); // cut "Profiles"
																// from the end
		// copy profiles.ini without the lines ending with the profile suffix
		try (BufferedReader in = new BufferedReader(new FileReader(FFPath
					+ "\\profiles.ini"));
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
					FFPath + "\\profiles_tmp.ini")))) {
			for (String line = in.readLine(); line != null; line = in
					.readLine()) {
				if (line.endsWith(FF_SNXAM_PROFILE_SUFFIX) == false)
					out.println(line);
			}
		} catch (Exception e) {
			System.out
					.println("removeAllProfiles: failed to write profiles_tmp.ini: "
							+ e.getMessage());
			// a partial copy must not replace profiles.ini
			new File(FFPath + "\\profiles_tmp.ini").delete();
		}

		// Copies the filtered file back over profiles.ini. The reader is opened first, so if the
		// temp file was deleted after a failed copy, the exception occurs before the writer
		// truncates profiles.ini.
		try (BufferedReader in = new BufferedReader(new FileReader(FFPath
					+ "\\profiles_tmp.ini"));
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
					FFPath + "\\profiles.ini")))) {
			for (String line = in.readLine(); line != null; line = in
					.readLine()) {
				out.println(line);
			}
		} catch (Exception e) {
			System.out
					.println("removeAllProfiles: failed to write the new profiles.ini: "
							+ e.getMessage());
		}

		try {
			File profiles_tmp = new File(FFPath + "\\profiles_tmp.ini");
			profiles_tmp.delete();
		} catch (Exception e) {
			System.out
					.println("removeAllProfiles: failed to delete profiles_tmp.ini: "
							+ e.getMessage());
		}
		// Also deletes elf.txt from the profiles directory.
		File exclude_list_file = new File(FFoperator.GetFFProfilesPath()
				+ "\\elf.txt");
		exclude_list_file.delete();
	}

	/**
	 * Adds to the front of the free list each profile directory ending in the suffix, skipping
	 * those that contain a parent.lock file.
	 */
	private void LoadExistsProfiles() {

		// Collect the profile directories ending with the profile suffix
		File FFProfileDir = new File(FFoperator.GetFFProfilesPath());
		File[] FFSNXAMDirs = FFProfileDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(FF_SNXAM_PROFILE_SUFFIX);
			}
		});

		for (int i = 0; FFSNXAMDirs != null && i < FFSNXAMDirs.length; i++) {
			File profileLockFile = new File(FFoperator.GetFFProfilesPath()
					+ "\\" + FFSNXAMDirs[i].getName() + "\\parent.lock");
			if (!profileLockFile.exists()) { // not locked profile
				String pn = FFSNXAMDirs[i].getName();
				// Drops everything before the prefix, so a directory named
				// "abc.SNXAppMode_123_CPProfile" yields "SNXAppMode_123_CPProfile".
				String SNXAMpn = pn
						.substring(pn.indexOf(FF_SNXAM_PROFILE_PREFIX));

				SNXAMProfiles.addFirst(SNXAMpn);
			}
		}
	}
}
