/*
 * Stands in for what a gateway's sws.jar / ffsw.jar package runs (swsrun.jar, Main-Class SwsRun): it writes its
 * arguments, one a line, into the file named by the system property swsrun.out, by default
 * <java.io.tmpdir>/swsrun.txt, so a run can see that it ran and with what. Built and signed by the gateway stand-in.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class SwsRun {
	public static void main(String[] args) throws Exception {
		File out = new File(System.getProperty("swsrun.out", new File(System.getProperty("java.io.tmpdir"), "swsrun.txt").getPath()));
		Writer w = new OutputStreamWriter(new FileOutputStream(out), "UTF-8");
		try {
			for (String a : args) {
				w.write(a + "\n");
			}
		} finally {
			w.close();
		}
		System.out.println("swsrun: " + args.length + " argument(s) written to " + out);
	}
}
