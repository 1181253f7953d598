/*
 * Stands in for the scanner package a gateway serves (ics4LINUX.jar -> ics.jar): its register method keeps the
 * component it is given, and its ics_start_scan action scans the files of a folder and reports through the
 * component's MainCallBack(int, String[]) (type 1 progress, type 2 results). It needs nothing from the shell:
 * the component is reached by reflection. Built and signed by the gateway stand-in at its start.
 */
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

public class IcsPackage {
	private static Object component;

	public static int RegisterCshellCallback(Object cshellComponent) {
		component = cshellComponent;
		return 0;
	}

	/**
	 * args[0]: the folder to scan (its files, not its sub-folders). Progress is reported as {done, total} after
	 * each file; the results as {folder's absolute path, file count, total bytes, file names sorted and joined
	 * by ","}. Returns 0, or -1 when there is no folder or no registered component.
	 */
	public static int ics_start_scan(String[] args) {
		if (component == null || args == null || args.length == 0 || args[0] == null) {
			return -1;
		}
		File folder = new File(args[0]);
		File[] entries = folder.listFiles();
		if (entries == null) {
			return -1;
		}
		Arrays.sort(entries);
		int total = entries.length;
		int files = 0;
		long bytes = 0;
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < total; i++) {
			File f = entries[i];
			if (f.isFile()) {
				files++;
				bytes += f.length();
				names.append(names.length() == 0 ? "" : ",").append(f.getName());
			}
			callBack(1, new String[] { String.valueOf(i + 1), String.valueOf(total) });
		}
		callBack(2, new String[] { folder.getAbsolutePath(), String.valueOf(files), String.valueOf(bytes), names.toString() });
		return 0;
	}

	private static int callBack(int type, String[] values) {
		try {
			Method m = component.getClass().getMethod("MainCallBack", int.class, String[].class);
			Object ret = m.invoke(component, Integer.valueOf(type), values);
			return ret instanceof Integer ? ((Integer) ret).intValue() : -1;
		} catch (Exception e) {
			System.err.println("IcsPackage: callback failed: " + e);
			return -1;
		}
	}
}
