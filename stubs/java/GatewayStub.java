/*
 * Stands in for the gateway: the remote access server whose portal page drives the shell and from which the shell
 * reads over HTTPS (its mobile portal name, token checks, its own version and update installer, the client, SWS
 * and scanner packages). A real gateway can't be had here; this one serves the same paths on 127.0.0.1 with a
 * certificate for localhost, checks tokens against the ones it was given, and builds and signs the packages it
 * serves from the sources kept in stubs/ (stubs/packages, stubs/gateway).
 *
 * At its start it makes, once (under target/gateway/keys, reused afterwards), with keytool: a TLS key/certificate
 * for CN=localhost (SAN dns:localhost, ip:127.0.0.1) and a package signer key; it imports both certificates into
 * the shell's built trust store target/classes/certs (and target/cshell.jar when it exists), and builds the
 * packages into target/gateway.
 *
 * Settings (system properties) of main: gateway.port (8443), gateway.portal (/sslvpn), gateway.tokens (comma
 * separated), gateway.cshellVersion (1); and, read at any start: gateway.packageVersion (the Version of every
 * package's ver.ini, 1), gateway.baseDir (the project folder, found from this class's location by default).
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jdk.security.jarsigner.JarSigner;

public class GatewayStub {
	/** Password of the stand-in's own key stores (tls.p12, signer.p12). */
	public static final String KEY_PASSWORD = "gatewaystub";
	/** The shell's trust store password. */
	public static final String TRUST_PASSWORD = "Aa123456";
	public static final String TLS_ALIAS = "gatewaystub-tls";
	public static final String SIGNER_ALIAS = "gatewaystub-signer";

	/** Files served under <portal>/SNX/CSHELL/, <portal>/SNX/INSTALL/ and <portal>/ICS/components/. */
	static final String[] CSHELL_FILES = { "SNXNM4LINUX.jar", "SNXAM4LINUX.jar", "sws.jar", "ffsw.jar" };
	static final String[] INSTALL_FILES = { "cshell_install.sh" };
	static final String[] ICS_FILES = { "components.xml", "ics4LINUX.jar" };

	private final HttpsServer server;
	private final ExecutorService pool;
	private final String portal;
	private final Set<String> tokens;
	private volatile long cshellVersion = 1;
	private volatile boolean verbose;

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("gateway.port", 8443).intValue();
		String portal = System.getProperty("gateway.portal", "/sslvpn");
		List<String> tokens = new ArrayList<String>();
		for (String t : System.getProperty("gateway.tokens", "").split(",")) {
			if (t.trim().length() > 0) {
				tokens.add(t.trim());
			}
		}
		final GatewayStub gw = start(port, portal, tokens.toArray(new String[0]));
		gw.setCshellVersion(Long.getLong("gateway.cshellVersion", 1L).longValue());
		gw.verbose = true;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				gw.stop();
			}
		});
		System.out.println("Gateway stand-in listening on " + gw.origin() + ", portal " + gw.portal + "/, "
				+ tokens.size() + " token(s)" + (tokens.isEmpty() ? " (every token check answers false)" : "")
				+ ", files from " + workDir());
		System.out.println("Its certificates are in the shell's trust store " + new File(baseDir(), "target/classes/certs"));
		Object forever = new Object();
		synchronized (forever) {
			forever.wait();
		}
	}

	/** Prepares keys, trust store and packages (see the header), then serves HTTPS on 127.0.0.1:port (0: any free port). */
	public static GatewayStub start(int port, String portal, String... tokens) throws Exception {
		prepare();
		return new GatewayStub(port, portal, tokens);
	}

	private GatewayStub(int port, String portal, String[] tokens) throws Exception {
		String p = portal == null ? "" : portal.trim();
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		this.portal = p.length() == 0 || p.startsWith("/") ? p : "/" + p;
		this.tokens = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(tokens == null ? new String[0] : tokens)));

		KeyStore ks = loadStore(new File(keysDir(), "tls.p12"), "PKCS12", KEY_PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "gateway-stub");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(pool);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} finally {
					ex.close();
				}
			}
		});
		server.start();
	}

	public void setCshellVersion(long version) {
		cshellVersion = version;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String origin() {
		return "https://localhost:" + port();
	}

	/** The portal as announced by MobileHello ("/sslvpn"). */
	public String portal() {
		return portal.length() == 0 ? "/" : portal;
	}

	/** The project folder (holding stubs/ and target/). */
	public static File baseDir() {
		String dir = System.getProperty("gateway.baseDir");
		if (dir != null) {
			return new File(dir).getAbsoluteFile();
		}
		try {
			// <base>/target/test-classes
			File classes = new File(GatewayStub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File base = classes.getParentFile().getParentFile();
			if (new File(base, "stubs/packages").isDirectory()) {
				return base;
			}
		} catch (Exception e) {
			// fall back to the working folder
		}
		return new File(System.getProperty("user.dir")).getAbsoluteFile();
	}

	/** The folder with the built and served files (target/gateway). */
	public static File workDir() {
		return new File(baseDir(), "target/gateway");
	}

	static File keysDir() {
		return new File(workDir(), "keys");
	}

	// ---- serving

	private void serve(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		URI uri = ex.getRequestURI();
		// (a request path starting with "//" is refused by the JDK server itself with 400, before this)
		String path = (uri.getRawPath() == null ? "/" : uri.getRawPath()).replaceAll("/{2,}", "/");
		int status;
		if (!"GET".equals(method) && !"HEAD".equals(method)) {
			status = send(ex, 405, "text/plain", "method not allowed\n".getBytes("UTF-8"));
		} else if ("/_cpmobile/MobileHello".equals(path)) {
			status = send(ex, 200, "application/json", new JSONObject().put("mobilePortal", portal()).toString().getBytes("UTF-8"));
		} else if (path.startsWith(portal + "/")) {
			status = servePortal(ex, path.substring(portal.length()), uri.getRawQuery());
		} else {
			status = notFound(ex);
		}
		if (verbose) {
			System.out.println(method + " " + uri + " -> " + status);
		}
	}

	private int servePortal(HttpExchange ex, String rest, String query) throws IOException {
		if ("/SNX/CSHELL/CShellToken".equals(rest)) {
			Map<String, String> q = parseQuery(query);
			JSONObject reply = new JSONObject();
			if (!"check".equals(q.get("mode"))) {
				reply.put("success", false).put("errorMessage", "unknown mode");
			} else {
				String token = q.get("token");
				reply.put("success", true).put("retVal", token != null && tokens.contains(token));
			}
			return send(ex, 200, "application/json", reply.toString().getBytes("UTF-8"));
		}
		if ("/SNX/CSHELL/cshell_ver.txt".equals(rest)) {
			return send(ex, 200, "text/plain", (cshellVersion + "\n").getBytes("UTF-8"));
		}
		String name = served(rest, "/SNX/CSHELL/", CSHELL_FILES);
		if (name == null) {
			name = served(rest, "/SNX/INSTALL/", INSTALL_FILES);
		}
		if (name == null) {
			name = served(rest, "/ICS/components/", ICS_FILES);
		}
		File f = name == null ? null : new File(workDir(), name);
		if (f == null || !f.isFile()) {
			return notFound(ex);
		}
		String type = name.endsWith(".jar") ? "application/java-archive" : name.endsWith(".xml") ? "text/xml" : "application/x-sh";
		return send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private static String served(String rest, String folder, String[] names) {
		for (String n : names) {
			if (rest.equals(folder + n)) {
				return n;
			}
		}
		return null;
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return q;
	}

	private static int notFound(HttpExchange ex) throws IOException {
		return send(ex, 404, "text/plain", "not found\n".getBytes("UTF-8"));
	}

	private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.flush();
		}
		return status;
	}

	// ---- preparation: keys, trust store, packages

	static synchronized void prepare() throws Exception {
		File work = workDir();
		if (!work.isDirectory() && !work.mkdirs()) {
			throw new IOException("cannot create " + work);
		}
		makeKeys();
		trustCertificates();
		buildPackages();
	}

	private static void makeKeys() throws Exception {
		File keys = keysDir();
		keys.mkdirs();
		makeKey(new File(keys, "tls.p12"), TLS_ALIAS, "CN=localhost, OU=Gateway stand-in", "san=dns:localhost,ip:127.0.0.1",
				new File(keys, "tls.cer"));
		makeKey(new File(keys, "signer.p12"), SIGNER_ALIAS, "CN=Gateway stand-in package signer", null, new File(keys, "signer.cer"));
	}

	private static void makeKey(File store, String alias, String dname, String ext, File cer) throws Exception {
		if (!store.isFile()) {
			List<String> cmd = new ArrayList<String>(Arrays.asList(tool("keytool"), "-genkeypair", "-alias", alias, "-keyalg", "RSA",
					"-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "3650", "-dname", dname, "-keystore",
					store.getPath(), "-storetype", "PKCS12", "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD));
			if (ext != null) {
				cmd.add("-ext");
				cmd.add(ext);
			}
			run(cmd);
			cer.delete();
		}
		if (!cer.isFile()) {
			run(Arrays.asList(tool("keytool"), "-exportcert", "-rfc", "-alias", alias, "-file", cer.getPath(), "-keystore",
					store.getPath(), "-storetype", "PKCS12", "-storepass", KEY_PASSWORD));
		}
	}

	/** Imports the TLS and signer certificates into target/classes/certs (idempotent) and into target/cshell.jar. */
	private static void trustCertificates() throws Exception {
		File base = baseDir();
		File trust = new File(base, "target/classes/certs");
		trust.getParentFile().mkdirs();
		importCert(trust, TLS_ALIAS, new File(keysDir(), "tls.cer"));
		importCert(trust, SIGNER_ALIAS, new File(keysDir(), "signer.cer"));
		File shellJar = new File(base, "target/cshell.jar");
		if (shellJar.isFile()) {
			byte[] inJar = null;
			JarFile jf = new JarFile(shellJar);
			try {
				JarEntry e = jf.getJarEntry("certs");
				if (e != null) {
					inJar = readAll(jf.getInputStream(e));
				}
			} finally {
				jf.close();
			}
			if (!Arrays.equals(inJar, Files.readAllBytes(trust.toPath()))) {
				run(Arrays.asList(tool("jar"), "uf", shellJar.getPath(), "-C", trust.getParent(), "certs"));
			}
		}
	}

	private static void importCert(File trust, String alias, File cer) throws Exception {
		Certificate cert;
		InputStream in = new FileInputStream(cer);
		try {
			cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
		if (trust.isFile()) {
			KeyStore ks = loadStore(trust, "JKS", TRUST_PASSWORD);
			if (cert.equals(ks.getCertificate(alias))) {
				return;
			}
			if (ks.containsAlias(alias)) {
				run(Arrays.asList(tool("keytool"), "-delete", "-alias", alias, "-keystore", trust.getPath(), "-storetype", "JKS",
						"-storepass", TRUST_PASSWORD));
			}
		}
		run(Arrays.asList(tool("keytool"), "-importcert", "-noprompt", "-alias", alias, "-file", cer.getPath(), "-keystore",
				trust.getPath(), "-storetype", "JKS", "-storepass", TRUST_PASSWORD));
	}

	private static void buildPackages() throws Exception {
		File base = baseDir();
		File src = new File(base, "stubs");
		File work = workDir();
		long version = Long.getLong("gateway.packageVersion", 1L).longValue();
		KeyStore ks = loadStore(new File(keysDir(), "signer.p12"), "PKCS12", KEY_PASSWORD);
		PrivateKey key = (PrivateKey) ks.getKey(SIGNER_ALIAS, KEY_PASSWORD.toCharArray());
		JarSigner signer = new JarSigner.Builder(key, CertificateFactory.getInstance("X.509").generateCertPath(
				Arrays.asList(ks.getCertificateChain(SIGNER_ALIAS)))).signerName("SIGNER").digestAlgorithm("SHA-256")
				.signatureAlgorithm("SHA256withRSA").build();
		File build = new File(work, "build");
		build.mkdirs();
		byte[] verIni = ("[Version]\nVersion=" + version + "\n").getBytes("UTF-8");

		// the scanner package: ics4LINUX.jar = ver.ini + ics.conf + ics.jar (IcsPackage)
		File icsClasses = compile(new File(src, "packages/ics/IcsPackage.java"), new File(build, "ics-classes"));
		byte[] icsJar = sign(signer, jar(null, "IcsPackage.class", read(new File(icsClasses, "IcsPackage.class"))), build);
		put(work, "ics4LINUX.jar", sign(signer, jar(null, "ver.ini", verIni, "ics.conf", read(new File(src, "packages/ics/ics.conf")),
				"ics.jar", icsJar), build));

		// sws.jar / ffsw.jar = ver.ini + swsrun.jar (Main-Class SwsRun)
		File swsClasses = compile(new File(src, "packages/sws/SwsRun.java"), new File(build, "sws-classes"));
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "SwsRun");
		byte[] swsRun = sign(signer, jar(mf, "SwsRun.class", read(new File(swsClasses, "SwsRun.class"))), build);
		put(work, "sws.jar", sign(signer, jar(null, "ver.ini", verIni, "swsrun.jar", swsRun), build));
		put(work, "ffsw.jar", sign(signer, jar(null, "ver.ini", verIni, "swsrun.jar", swsRun), build));

		// client packages: ver.ini + the client program's stand-in
		put(work, "SNXNM4LINUX.jar", sign(signer, jar(null, "ver.ini", verIni, "snx", read(new File(src, "packages/snx/snx"))), build));
		put(work, "SNXAM4LINUX.jar", sign(signer, jar(null, "ver.ini", verIni, "snxam", read(new File(src, "packages/snx/snxam"))), build));

		put(work, "components.xml", read(new File(src, "gateway/components.xml")));
		put(work, "cshell_install.sh", read(new File(src, "gateway/cshell_install.sh")));
		new File(work, "cshell_install.sh").setExecutable(true);
	}

	private static File compile(File source, File out) throws IOException {
		out.mkdirs();
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac == null) {
			throw new IOException("no Java compiler (a JDK is needed)");
		}
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		if (javac.run(null, err, err, "--release", "8", "-nowarn", "-d", out.getPath(), source.getPath()) != 0) {
			throw new IOException("cannot compile " + source + ":\n" + err.toString("UTF-8"));
		}
		return out;
	}

	/** A jar of name/bytes pairs, with the manifest given (or a plain one), its entries stored. */
	static byte[] jar(Manifest mf, Object... entries) throws IOException {
		if (mf == null) {
			mf = new Manifest();
		}
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Created-By", "gateway stand-in");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream out = new JarOutputStream(bytes, mf);
		for (int i = 0; i + 1 < entries.length; i += 2) {
			// stored, not deflated: a changed byte of a package then fails its signature digest, not the inflater
			byte[] data = (byte[]) entries[i + 1];
			JarEntry e = new JarEntry((String) entries[i]);
			CRC32 crc = new CRC32();
			crc.update(data);
			e.setMethod(ZipEntry.STORED);
			e.setSize(data.length);
			e.setCompressedSize(data.length);
			e.setCrc(crc.getValue());
			out.putNextEntry(e);
			out.write(data);
			out.closeEntry();
		}
		out.close();
		return bytes.toByteArray();
	}

	private static byte[] sign(JarSigner signer, byte[] jar, File build) throws IOException {
		File unsigned = new File(build, "unsigned.jar");
		Files.write(unsigned.toPath(), jar);
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		ZipFile zip = new ZipFile(unsigned);
		try {
			signer.sign(zip, signed);
		} finally {
			zip.close();
		}
		unsigned.delete();
		return signed.toByteArray();
	}

	/** Writes through a temporary file and a rename, so a file being served is never half written. */
	private static void put(File dir, String name, byte[] data) throws IOException {
		File tmp = new File(dir, name + ".tmp");
		Files.write(tmp.toPath(), data);
		Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static KeyStore loadStore(File f, String type, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(f);
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	private static String tool(String name) {
		File f = new File(System.getProperty("java.home"), "bin/" + name);
		return f.canExecute() ? f.getPath() : name;
	}

	private static void run(List<String> cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		byte[] out = readAll(p.getInputStream());
		if (p.waitFor() != 0) {
			throw new IOException(cmd.get(0) + " " + cmd.get(1) + " failed: " + new String(out, "UTF-8"));
		}
	}

	private static byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
