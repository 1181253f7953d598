/*
 * setUp makes four key pairs with keytool, imports the certificates of three of them into the
 * built trust store, builds signed, unsigned and tampered jars, and serves the temporary folder
 * over HTTPS with the tls key. One test runs each jar through the full DVIComponent download and
 * install path. The other calls JarVerifier, CertChecker and CpIs.verifyPackage directly. tearDown
 * removes the imported certificates again, even when the server was never started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jdk.security.jarsigner.JarSigner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Downloaded packages (DVIComponent over HTTPS, as from a gateway): a jar signed by a signer of the
 * trust store is accepted and its ver.ini read; unsigned, tampered, other-signer or expired-signer jars
 * are refused with the download failure code 704. The test's certificates are imported into the built
 * trust store (target/classes/certs) and removed again.
 */
public class PackageSignatureTest {
	static final char[] PW = "testpass".toCharArray();
	/**
	 * "other" is deliberately left out, so other.jar is signed by a key the trust store does not
	 * know.
	 */
	static final String[] TRUSTED = { "tls", "good", "old" };
	static File dir;
	static KeyStore keys;
	static HttpsServer server;

	/**
	 * Runs the external keytool (it must be on the PATH and exit with 0), then copies the new key
	 * entry into the in-memory keys store under the same alias.
	 */
	static void keytool(String alias, String... more) throws Exception {
		String[] cmd = { "keytool", "-genkeypair", "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA", "-keysize", "2048",
				"-keystore", new File(dir, alias + ".p12").getPath(), "-storetype", "PKCS12", "-storepass", "testpass" };
		// The extra options are appended after the fixed ones.
		String[] all = Arrays.copyOf(cmd, cmd.length + more.length);
		System.arraycopy(more, 0, all, cmd.length, more.length);
		assertEquals(0, new ProcessBuilder(all).inheritIO().start().waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, alias + ".p12"))) {
			ks.load(in, PW);
		}
		keys.setEntry(alias, ks.getEntry(alias, new KeyStore.PasswordProtection(PW)), new KeyStore.PasswordProtection(PW));
	}

	static void editTrustStore(boolean add) throws Exception {
		// The trust store is found as a resource beside CpVersion, that is in the built classes
		// folder.
		File file = new File(CpVersion.class.getResource("certs").toURI());
		KeyStore trust = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(file)) {
			trust.load(in, "Aa123456".toCharArray());
		}
		for (String alias : TRUSTED) {
			// Any entry left by an earlier run is deleted before re-adding, so setUp can run again
			// after an interrupted run.
			trust.deleteEntry("platformtest-" + alias);
			if (add) {
				trust.setCertificateEntry("platformtest-" + alias, keys.getCertificate(alias));
			}
		}
		// Stores the edited store back into the same file.
		try (OutputStream out = new FileOutputStream(file)) {
			trust.store(out, "Aa123456".toCharArray());
		}
	}

	/** The package: ver.ini (Version=5) and a payload; payload given differently makes a tampered copy. */
	static File jar(String name, String payload) throws Exception {
		File f = new File(dir, name);
		// The jar is written without a manifest, so it is unsigned.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			out.putNextEntry(new ZipEntry("ver.ini"));
			out.write("[Version]\nVersion=5\n".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("payload.txt"));
			out.write(payload.getBytes("UTF-8"));
		}
		return f;
	}

	static void sign(String alias, String name) throws Exception {
		KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keys.getEntry(alias, new KeyStore.PasswordProtection(PW));
		// Every signed jar starts from a freshly written plain.jar with payload "data", so good,
		// other and old jars differ only in their signer.
		try (ZipFile in = new ZipFile(jar("plain.jar", "data")); OutputStream out = new FileOutputStream(new File(dir, name))) {
			new JarSigner.Builder(key).build().sign(in, out);
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("java.awt.headless", "true");
		dir = Files.createTempDirectory("pkgsig").toFile();
		keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		// The SAN for localhost lets HTTPS requests to "localhost" pass the host name check
		// against this certificate.
		keytool("tls", "-ext", "SAN=dns:localhost");
		keytool("good");
		keytool("other");
		// Valid from ten days ago for two days, so this certificate expired about eight days ago.
		keytool("old", "-startdate", "-10d", "-validity", "2");
		editTrustStore(true);

		sign("good", "good.jar");
		sign("other", "other.jar");
		sign("old", "old.jar");
		jar("unsigned.jar", "data");
		// good.jar with its payload changed after signing
		try (ZipFile in = new ZipFile(new File(dir, "good.jar")); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "tampered.jar")))) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(entry.getName().equals("payload.txt") ? "evil".getBytes() : in.getInputStream(entry).readAllBytes());
			}
		}

		KeyStore tls = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "tls.p12"))) {
			tls.load(in, PW);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(tls, PW);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// No trust managers are given, so the server asks for no client certificate.
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port; Pkg reads the actual port from getAddress().
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The request path minus its leading slash names a file in the temporary folder.
				byte[] body = Files.readAllBytes(new File(dir, ex.getRequestURI().getPath().substring(1)).toPath());
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		new StandAloneCShell();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// setUp may fail before the server exists; the trust store is still restored.
		if (server != null) {
			server.stop(0);
		}
		editTrustStore(false);
	}

	/** A component downloading one of the jars above from the test's HTTPS server. */
	static class Pkg extends DVIComponent {
		final String name;

		Pkg(String name) {
			// 5 matches the Version=5 written into every jar's ver.ini.
			super(5);
			this.name = name;
		}

		/**
		 * Always true, so every Pkg downloads and installs.
		 */
		protected boolean ShouldDownloadAndInstall() { return true; }
		protected String GetPackageURL() { return "https://localhost:" + server.getAddress().getPort() + "/" + name; }
		protected String GetPackageLocalFilename() { return GetPackagePath() + File.separator + name; }
		protected String GetPackageShortFilename() { return name; }
		protected String GetPackagePath() { return new File(dir, "inst").getPath(); }
		protected String GetPackageExe() { return GetPackageLocalFilename(); }
		/**
		 * Succeeds only if the package file sits at its local path, so a refused download makes
		 * the install fail.
		 */
		protected boolean Install() { return new File(GetPackageLocalFilename()).isFile(); }
		protected boolean Uninstall() { return true; }
	}

	@Test
	public void packageSignedByTrustedSignerIsInstalledOthersRefused() throws Exception {
		// 0 is success; each refused jar must give 704 and leave no file in the install folder.
		assertEquals(0, new Pkg("good.jar").InstallIfNotInstalled());
		for (String name : new String[] { "unsigned.jar", "tampered.jar", "other.jar", "old.jar" }) {
			assertEquals(name, 704, new Pkg(name).InstallIfNotInstalled());
			assertFalse(name, new File(dir, "inst/" + name).exists());
		}
	}

	@Test
	public void signatureRules() throws Exception {
		assertTrue(JarVerifier.verify(new File(dir, "good.jar").getPath(), false));
		assertFalse(JarVerifier.verify(new File(dir, "old.jar").getPath(), true));
		assertFalse(CertChecker.check(keys.getCertificateChain("other"), false));

		String good = new File(dir, "good.jar").getPath();
		File out = new File(dir, "copy.jar");
		// verifyPackage gets the signer's public key as X.509-encoded bytes. With no key or with
		// other's key it refuses and writes no copy; with good's key it accepts and writes the
		// copy.
		assertFalse(CpIs.verifyPackage(good, null, out.getPath()));
		assertFalse(CpIs.verifyPackage(good, new ByteArrayInputStream(keys.getCertificate("other").getPublicKey().getEncoded()), out.getPath()));
		assertFalse(out.exists());
		assertTrue(CpIs.verifyPackage(good, new ByteArrayInputStream(keys.getCertificate("good").getPublicKey().getEncoded()), out.getPath()));
		assertTrue(out.isFile());
	}
}
