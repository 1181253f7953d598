/*
 * Tests three rules: CpVersion reading ver.ini files and comparing numbers, LinCSPComponent and
 * IniConfigFileParser requiring both RegisterCbFunc and PackageExe in a package's config, and CpIs
 * extracting packages. Files are written to fresh temporary folders through write and zip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The rules the platform layer's jobs rest on: versions, package config files, package extraction. */
public class PlatformRulesTest {

	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	static CpVersion version(File f) {
		CpVersion v = new CpVersion();
		v.SetFromFile(f.getPath());
		return v;
	}

	@Test
	public void versionReadFromVerIniAndCompared() throws Exception {
		File dir = Files.createTempDirectory("ver").toFile();
		// The key is found with spaces around "=" and after a ";" comment line; b.ini shows the
		// name matched in any case and in any section. A missing key or file gives 0.
		CpVersion v = version(write(new File(dir, "ver.ini"), "; comment\n[Version]\nVersion = 800010000\n"));
		assertEquals(800010000, v.GetVersionNumber());
		assertEquals(7, version(write(new File(dir, "b.ini"), "[Other]\nx=1\n[Pkg]\nVERSION=7\n")).GetVersionNumber());
		assertEquals(0, version(write(new File(dir, "c.ini"), "[Version]\nBuild=3\n")).GetVersionNumber());
		assertEquals(0, version(new File(dir, "missing.ini")).GetVersionNumber());

		CpVersion required = new CpVersion();
		required.SetVersionNumber(800010000);
		// IsGte compares the numbers: 800010000 against 800010000 is true, against 800010001
		// false, and the reverse true.
		assertTrue(v.IsGte(required));
		required.SetVersionNumber(800010001);
		assertFalse(v.IsGte(required));
		assertTrue(required.IsGte(v));
	}

	@Test
	public void packageConfigNeedsFileAndPackageExe() throws Exception {
		// The temp path is set before the component is built, so its package path lies in the
		// fresh folder.
		System.setProperty("cshell.tempPath", Files.createTempDirectory("cfg").toFile().getPath());
		LinCSPComponent pkg = new LinCSPComponent("demo", 3, "https://localhost/x");
		File conf = new File(pkg.GetPackagePath(), "demo.conf");
		// No conf file, or a file without PackageExe, fails; with both keys, RegisterCbFunc is
		// split at its last dot ("a.Demo.Register" gives "a.Demo" and "Register"), and PackageExe
		// is resolved against the package path.
		assertFalse(pkg.initConfig());

		write(conf, "[Package]\nRegisterCbFunc=Demo.Register\n");
		assertFalse(pkg.initConfig());
		assertFalse(new IniConfigFileParser(conf.getPath()).ParseConfigFile());

		write(conf, "[Package]\nRegisterCbFunc=a.Demo.Register\nPackageExe=demo.jar\n");
		assertTrue(pkg.initConfig());
		assertEquals("a.Demo", pkg.m_PackageClassName);
		assertEquals("Register", pkg.m_RegisterCbFunc);
		assertEquals(new File(pkg.GetPackagePath(), "demo.jar").getPath(), pkg.GetPackageExe());
		IniConfigFileParser win = new IniConfigFileParser(conf.getPath());
		assertTrue(win.ParseConfigFile());
		assertEquals("demo.jar", win.GetPackageExe());
	}

	/**
	 * Each entry holds its own name as content, so an extracted file shows which entry it came
	 * from.
	 */
	static File zip(File f, String... names) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes("UTF-8"));
			}
		}
		return f;
	}

	@Test
	public void extractionSkipsMetaInfAndRefusesEntriesOutsideTheFolder() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile();
		File out = new File(dir, "out");
		// META-INF entries are not extracted, while sub/x.txt is written with its folder.
		assertTrue(CpIs.ExtractAllPackageFiles(zip(new File(dir, "a.jar"), "META-INF/MANIFEST.MF", "sub/x.txt").getPath(), out.getPath()));
		assertEquals("sub/x.txt", new String(Files.readAllBytes(new File(out, "sub/x.txt").toPath()), "UTF-8"));
		assertFalse(new File(out, "META-INF").exists());

		// "../evil.txt" would resolve outside the target folder: extraction fails and nothing is
		// written beside it.
		assertFalse(CpIs.ExtractAllPackageFiles(zip(new File(dir, "b.jar"), "../evil.txt").getPath(), out.getPath()));
		assertFalse(new File(dir, "evil.txt").exists());
		// Asking for an entry the jar lacks (ver.ini) fails.
		assertFalse(CpIs.ExtractPackageFile(new File(dir, "a.jar").getPath(), "ver.ini", new File(dir, "v").getPath()));
	}
}
