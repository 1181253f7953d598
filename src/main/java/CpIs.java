// SKELETON: to be filled (issue 3)
import java.io.InputStream;
import com.sun.jna.Function;

public final class CpIs {
	public static final String TdTopicCShell = "CShell";
	public static final String TdTopicCshellPackage = "CShellPackage";
	public static final String TdTopicComponent = "Component";
	public static final String TdTopicDirector = "Director";
	public static final String TdTopicLauncher = "Launcher";
	public static final String TdTopicGeneral = "General";
	public static final String TdTopicCshellUpdate = "CShellUpdate";

	public static void tderror(String topic, int level, int code, String msg) { }
	public static void setCShell(CShellInt cShell) { }
	public static CShellInt getCShell() { return null; }
	public static String getCodeBase() { return null; }
	public static String getHost() { return null; }
	public static void showError(int code, String msg) { }
	public static void callJSFunction(String name, Object[] args) { }
	public static int CshellCallback(int type, String[] args, int len) { return -1; }
	public static boolean isWindows() { return false; }
	public static boolean isMac() { return false; }
	public static boolean isLinux() { return false; }
	public static boolean isVista() { return false; }
	public static boolean isPanther() { return false; }
	public static boolean IsMSJVM() { return false; }
	public static boolean isJava64Bit() { return false; }
	public static boolean isAdmin() { return false; }
	public static boolean isHasPermissions() { return false; }
	public static boolean KillActiveX() { return false; }
	public static String getRegistryValue(int hive, String key, String name) { return ""; }
	public static String getEnv(String name) { return null; }
	public static String GetTempPath() { return null; }
	public static String getConfPath() { return null; }
	public static boolean IsFileExists(String path) { return false; }
	public static boolean createDir(String path) { return false; }
	public static boolean deleteFile(String path) { return false; }
	public static boolean deleteDir(String path) { return false; }
	public static String getFileMD5(String path, boolean upperCase) { return null; }
	public static String readInputStream(InputStream in) { return null; }
	public static boolean downloadFile(String url, String path, String fileName) { return false; }
	public static boolean ExtractPackageFile(String packageFile, String entryName, String outFile) { return false; }
	public static boolean ExtractAllPackageFiles(String packageFile, String outDir) { return false; }
	public static boolean ExtractPackageFileCab(String cabFile, String entryName, String outDir, String outName) { return false; }
	public static boolean verifyPackage(String signedFile, InputStream publicKey, String outFile) { return false; }
	public static boolean verifyTrust(String file) { return false; }
	public static Object runPrivilegedMethod(Object obj, String name, Object[] args) { return null; }
	public static Object runMethod(Object obj, String name, Object[] args) throws Exception { return null; }
	public static Process RunCommand(String cmd) { return null; }
	public static Process RunCommand(String[] cmd) { return null; }
	public static String[] splitString(String str, String delimiter) { return null; }
	public static Function getDllFunction(String path, String dll, String name) { return null; }
	public static int callDllFunction(Function function, String[] args) { return -1; }
	public static int callDllFunction(String path, String dll, String name, String[] args) { return -1; }
	public static int registerCshellCallback(Function function) { return -1; }
	public static int FreeDll(String dll) { return -1; }
}
