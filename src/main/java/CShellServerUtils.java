/*
 * Opens HTTPS connections to a gateway and, when the certificate chain fails to validate, captures
 * the peer's leaf certificate through a hostname verifier so the user can approve it. Approvals
 * are remembered per host for later connections in this process. readWebpageOverSSL and
 * downloadFile both go through getSSLConnection, which rebuilds the shared static SSLContext and
 * socket factory on every call, so the static fields only hold the state of the most recent
 * attempt. The class also holds request helpers for the local web server: loopback checks, origin
 * trust, setting the shell's code and document base from request headers, and the allowed command
 * lists.
 */
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

import netscape.security.PrivilegeManager;

import org.eclipse.jetty.server.Request;

@SuppressWarnings("ALL")
public class CShellServerUtils {
    /**
     * DER encoding of the certificate most recently let through by createConnectionAnyways, set
     * just before that method's verifier captures it.
     */
    private static byte[] approvedCertEncoded;
    /**
     * Leaf certificate of the last peer seen by either capturing verifier; getSSLConnection resets
     * it to null before each attempt, so a value left over from an earlier host is not used to
     * build a GatewayCertData.
     */
    private static Certificate gwCertificate;
    private static SSLSocketFactory sslSocketFactory;
    private static SSLContext sc;
    /**
     * Host and certificate pairs already let through in this process, matched with
     * GatewayCertData.equals, so the same certificate on another host is a separate entry; entries
     * are only ever added.
     */
    private static List<GatewayCertData> approvedGwCertificates = new ArrayList<GatewayCertData>();
    /**
     * Records the leaf certificate, then defers to the connection's previous verifier stored by
     * checkAndVerify; if the session has no verified peer, the capture is skipped but the
     * delegated check still runs.
     */
    private static HostnameVerifier myVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession sslSession) {
            try {
                gwCertificate = sslSession.getPeerCertificates()[0];
            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            }
            return defaultVerifier.verify(hostname, sslSession);
        }
    };
    /**
     * Records the leaf certificate and then refuses every host, so connect always throws after the
     * handshake; the catch in getSSLConnection relies on this to read gwCertificate.
     */
    private static HostnameVerifier neverVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession sslSession) {
            try {
                gwCertificate = sslSession.getPeerCertificates()[0];
            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            }
            return false;
        }
    };
    /**
     * Written by checkAndVerify and neverVerify from the connection's own verifier; myVerifier
     * reads it, so checkAndVerify must run before the handshake.
     */
    private static HostnameVerifier defaultVerifier;

    /**
     * Builds the parameter types from the runtime classes of args, so a method declaring an
     * interface, supertype or primitive parameter is not found and getMethod throws
     * NoSuchMethodException. A null args array looks up a no-argument method. How the call runs
     * depends on the java.vendor property.
     */
    public static Object runPrivilegedMethodUnsafely(final Object obj, final String methodName, final Object[] args) throws Exception {

        Class[] classes = null;

        if (args != null) {
            classes = new Class[args.length];

            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    // As a result, a null argument only matches a String parameter in that
                    // position.
                    classes[i] = String.class; //if null specified we treat it as string
                } else {
                    classes[i] = args[i].getClass();
                }
            }
        }

        final Method m = obj.getClass().getMethod(methodName, classes);

        // ---- Netscape has its own security manager

        if (System.getProperty("java.vendor", "").startsWith("Netscape")) {
            // These privileges are requested from that JVM's PrivilegeManager before the
            // reflective call, and exceptions from invoke reach the caller.
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            PrivilegeManager.enablePrivilege("UniversalExecAccess");
            PrivilegeManager.enablePrivilege("UniversalConnect");

            return m.invoke(obj, args);
        } else if (System.getProperty("java.vendor", "").startsWith("Microsoft")) {
            // No privilege request is made here, and exceptions from invoke propagate to the
            // caller.
            return m.invoke(obj, args);
        } else
        {
            // Any exception from invoke is printed and swallowed inside the privileged block, so
            // the caller gets null both for a void method and for a failed call.
            return AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Object  retVal  = null;

                    try {

                        retVal = m.invoke(obj, args);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return retVal;
                }
            });
        }
    }

    /**
     * Reads the whole response into memory in 8192-byte chunks. It decodes the bytes using the
     * Content-Encoding header value as the charset name, or UTF-8 when that header is absent.
     */
    public static String readWebpageOverSSL(String urlValue) throws Exception {
        URL url = new URL(urlValue);
        URLConnection connection = getSSLConnection(url);
        InputStream is = connection.getInputStream();

        String encoding = connection.getContentEncoding();
        encoding = encoding == null ? "UTF-8" : encoding;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len = 0;

        while ((len = is.read(buf)) != -1) {
            baos.write(buf, 0, len);
        }
        String body = new String(baos.toByteArray(), encoding);

        ((HttpsURLConnection) connection).disconnect();

        return body;
    }

    /**
     * Returns a connected HTTPS connection, trying in order: normal validation against the key
     * store; then, on handshake failure, a capture-only attempt followed by the approved list or a
     * user prompt; and on any other failure, a proxy-login retry or the same certificate handling.
     */
    private static URLConnection getSSLConnection(URL url) throws Exception {
        URLConnection connection;
        KeyStore ks;
        // On Windows the trust anchors come from the system root store, which needs no stream or
        // password; elsewhere a JKS bundled as a resource beside CpVersion is loaded.
        if (CpIs.isWindows()) {
            ks = KeyStore.getInstance("Windows-ROOT");
            ks.load(null, null);
        } else {
            ks = KeyStore.getInstance("JKS");
            ks.load(CpVersion.class.getResourceAsStream("certs"), "Aa123456".toCharArray());
        }

        // initialize the key manager factory
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The one store serves as both key material and trust anchors, so both factories are
        // initialised from ks.
        kmf.init(ks, "Aa123456".toCharArray());

        // initialize the trust manager factory
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        sc = SSLContext.getInstance("TLSv1.2");


        // retrieve the trust managers from the trust manager factory
        TrustManager[] trustManagers = tmf.getTrustManagers();
        sc.init(kmf.getKeyManagers(), trustManagers, new java.security.SecureRandom());

        sslSocketFactory = sc.getSocketFactory();

        // the peer's certificate is taken only from this connection's own handshake
        gwCertificate = null;
        connection = url.openConnection();

        HttpsURLConnection  c           = (HttpsURLConnection)connection;

        c.setSSLSocketFactory(sslSocketFactory);

        try {
            // checkAndVerify stores the connection's current verifier and returns myVerifier; a
            // chain that fails validation surfaces here as SSLHandshakeException from connect.
            c.setHostnameVerifier(checkAndVerify(c.getHostnameVerifier()));
            connection.connect();
        } catch (SSLHandshakeException e) {
            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
            };
            // Reinitialising the shared context with a trust manager that accepts any chain lets
            // the handshake finish so the peer certificate can be read.
            sc.init(kmf.getKeyManagers(), trustAllCerts, new java.security.SecureRandom());

            sslSocketFactory = sc.getSocketFactory();
            connection = url.openConnection();
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            httpsConnection.setSSLSocketFactory(sslSocketFactory);

            try {
                // neverVerifier captures the certificate and then fails verification, so connect
                // is expected to throw into the catch below.
                httpsConnection.setHostnameVerifier(neverVerify(httpsConnection.getHostnameVerifier()));
                connection.connect();
            } catch (Exception certError) {
                // No captured certificate means the failure came before the peer was known, so it
                // is rethrown unchanged.
                if (gwCertificate == null) {
                    throw certError;
                }
                GatewayCertData gcd = new GatewayCertData(url.getHost(), gwCertificate.getEncoded());
                // A host and certificate pair approved earlier reconnects without asking;
                // otherwise the user decides, and a refusal ends in CertificateException thrown to
                // the caller.
                if (approvedGwCertificates.contains(gcd)) {
                    connection = createConnectionAnyways(url);
                } else {
                    connection = promptUserForCertError(url);
                }
            }
        } catch (Exception generalError) {
            // Reached when setHostnameVerifier or connect throws anything other than
            // SSLHandshakeException; exceptions thrown inside the handshake branch above are not
            // caught here.
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, String.format("Communication error. %s", generalError.getMessage()));

            generalError.printStackTrace();
            // A message containing 407 (HTTP proxy authentication required) opens the login
            // dialog, installs the credentials as the process-wide default Authenticator and
            // retries the whole method; without credentials it falls through to the certificate
            // check.
            if (generalError.getMessage().contains("407")) {
                String proxyAddress = getProxyAddress(url);
                final ProxyLoginDialog form = new ProxyLoginDialog(proxyAddress);
                form.showForm();

                if (form.hasCredentials()) {
                    Authenticator.setDefault(new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(form.getLogin(), form.getPassword().toCharArray());
                        }
                    });
                    return getSSLConnection(url);
                }
            }
            // With a captured certificate, the same approved-list or prompt path as the handshake
            // branch is taken.
            if (gwCertificate == null) {
                throw generalError;
            }
            GatewayCertData gcd = new GatewayCertData(url.getHost(), gwCertificate.getEncoded());
            if (approvedGwCertificates.contains(gcd)) {
                connection = createConnectionAnyways(url);
            } else {
                connection = promptUserForCertError(url);
            }
        }

        return connection;
    }

    /**
     * Returns the address of the first proxy the default selector offers that has one, as its
     * toString form, or an empty string for a direct-only list or when selection fails.
     */
    private static String getProxyAddress(URL url) {
        String proxyAddress = "";

        try {
            List<java.net.Proxy> proxyList = ProxySelector.getDefault().select(url.toURI());
            for (java.net.Proxy proxy : proxyList) {
                if (proxy.address() != null) {
                    proxyAddress = proxy.address().toString();
                    break;
                }
            }
        }
        catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Failed to get proxy server address. " + e.getMessage());
        }

        return proxyAddress;
    }

    /**
     * Relies on gwCertificate from the failed attempt; on approval it connects and records the
     * pair, on refusal it informs the user and throws.
     */
    private static URLConnection promptUserForCertError(URL url) throws CertificateException, IOException, NoSuchAlgorithmException, KeyManagementException {
        if (userApproveCertError(gwCertificate, url)) {
            return createConnectionAnyways(url);
        } else {
            JOptionPane.showMessageDialog(new Frame(),
                    "You chose not to trust the server certificate. Some functionality might be affected.");
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "User hasn't approved the untrusted certificate");
            throw new CertificateException("User hasn't approved the untrusted certificate.");
        }
    }

    /**
     * Records host and certificate as approved, then connects with a context that accepts any
     * chain, paired with a verifier that passes only when the peer's leaf certificate matches the
     * approved one byte for byte. The bytes are held in a final local, so a later call that
     * replaces approvedCertEncoded does not change what this connection compares against.
     */
    private static URLConnection createConnectionAnyways(URL url) throws CertificateEncodingException, NoSuchAlgorithmException, KeyManagementException, IOException {

        URLConnection connection;
        approvedCertEncoded = gwCertificate.getEncoded();
        approvedGwCertificates.add(new GatewayCertData(url.getHost(), approvedCertEncoded));
        sc = SSLContext.getInstance("TLSv1.2");
        sc.init(null, new TrustManager[]{new TrustAllX509TrustManager()}, new SecureRandom());
        final byte[] approvedEncoded = approvedCertEncoded;

        sslSocketFactory = sc.getSocketFactory();
        connection = url.openConnection();
        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
        httpsConnection.setSSLSocketFactory(sslSocketFactory);
        httpsConnection.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession sslSession) {
                try {
                    // Any exception, including a peer that was not verified, counts as a mismatch.
                    return Arrays.equals(sslSession.getPeerCertificates()[0].getEncoded(), approvedEncoded);
                } catch (Exception e) {
                    return false;
                }
            }
        });
        try {
            httpsConnection.connect();
        } catch (Exception e2) {
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Server is not trusted");
            throw e2;
        }
        return httpsConnection;

    }

    /**
     * Shows the warning for this host and certificate over a temporary owner frame made visible
     * and always on top. It hides that frame once the dialog's setVisible returns, then reports
     * whether the user chose to continue.
     */
    private static boolean userApproveCertError(Certificate cert, URL url) {
        Frame         owner = new Frame();
        CertificateWarningDialog wd = new CertificateWarningDialog(owner, url.getHost(), cert);
        wd.getOwner().setVisible(true);
        wd.getOwner().setAlwaysOnTop(true);
        wd.setVisible(true);
        wd.getOwner().setVisible(false);
        return wd.doContinueAnyway();
    }

  /**
   * Keeps the connection's prior verifier in the shared field for myVerifier to delegate to.
   */
  private static HostnameVerifier checkAndVerify(HostnameVerifier defaultVerifier) {
        CShellServerUtils.defaultVerifier = defaultVerifier;
        return myVerifier;
    }

    /**
     * Same storing as checkAndVerify, but neverVerifier never consults the stored verifier.
     */
    private static HostnameVerifier neverVerify(HostnameVerifier defaultVerifier) {
        CShellServerUtils.defaultVerifier = defaultVerifier;
        return neverVerifier;
    }

    /**
     * Accepts every client and server chain and advertises no issuers; createConnectionAnyways
     * pairs it with a verifier that compares the exact certificate bytes.
     */
    public static class TrustAllX509TrustManager implements X509TrustManager {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
            // no checking, always trust
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
            // no checking, always trust        
        }
    }

    /**
     * Downloads through getSSLConnection into path/fileName, creating the directory first. It
     * returns true only after the whole body is written and flushed. Any failure, including a
     * refused certificate, is logged and yields false, and a partly written file stays on disk.
     */
    public static boolean downloadFile(String url, String path, String fileName) {
        boolean  ret = false;
        BufferedInputStream  bufUrlFile   = null;
        BufferedOutputStream bufLocalFile = null;
        int                  i;

        try {
            CpIs.tderror(CpIs.TdTopicGeneral, 5, 0, "Downloading file " + fileName + " from " + url + " to path " + path);

            CpIs.createDir(path);

            URLConnection connection = getSSLConnection(new URL(url));

            InputStream      inStream  = connection.getInputStream();
            bufUrlFile   = new BufferedInputStream(inStream);

            FileOutputStream localFile = new FileOutputStream(path + File.separator + fileName);
            bufLocalFile = new BufferedOutputStream(localFile);

            // Copies one byte at a time; the buffered streams keep this from costing a system call
            // per byte.
            while ((i = bufUrlFile.read()) != -1) {
                bufLocalFile.write(i);
            }

            bufLocalFile.flush();

            ret = true;
        }
        catch (FileNotFoundException fnfe) {
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "URL " + url + " not found - cannot download");
            fnfe.printStackTrace();
        }
        catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Error has occured during d/l of the package.");
            e.printStackTrace();
        }
        finally {
            // Runs whether or not the copy succeeded, and errors while closing leave ret
            // unchanged.
            try {
                if (bufUrlFile != null) {
                    bufUrlFile.close();
                }
                if (bufLocalFile != null) {
                    bufLocalFile.close();
                }
            }
            catch (Exception e) {}
        }

        return ret;
    }



    /**
     * True only when the remote address string equals the IPv4 loopback or the full, uncompressed
     * IPv6 loopback.
     */
    public static boolean localHostVerified(Request request) {
        return "127.0.0.1".equals(request.getRemoteAddr()) || "0:0:0:0:0:0:0:1".equals(request.getRemoteAddr());
    }

    /** The origin's host is the gateway the shell was started from, or one the user saved as trusted. */
    public static boolean isTrustedOrigin(String origin) {
        // Host comparison ignores case, the saved-site entry must be exactly the string true, and
        // a malformed origin is never trusted.
        try {
            String host = new URL(origin).getHost();
            URL documentBase = CpIs.getCShell().getDocumentBase();
            return (documentBase != null && host.equalsIgnoreCase(documentBase.getHost()))
                    || "true".equals(new TrustedSiteStore().loadSavedSites().getProperty(host));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public static void setCShellBaseFromHeaders(Request request, StandAloneCShell standAloneCShell, StandAloneCShell.ConnectionMode connectionMode) throws MalformedURLException {
        String origin = request.getHeader("Origin");
        if (origin == null) {
            String referer = request.getHeader("Referer");
            if (referer != null) {
                URL refererUrl = new URL(referer);
                origin = refererUrl.getProtocol() + "://" + refererUrl.getHost();
            }
        }
        boolean documentAndCodeBaseNotSet = standAloneCShell.getDocumentBase() == null || standAloneCShell.getCodeBase() == null;
        boolean hostNameNotSetOrDiffers = standAloneCShell.host_name == null || (origin != null && !origin.contains(standAloneCShell.host_name));
        if (documentAndCodeBaseNotSet || hostNameNotSetOrDiffers) {
            // With neither header present nothing changes, even when the bases are still unset.
            if (origin != null) {
                standAloneCShell.setCodeBase(origin, connectionMode);
                standAloneCShell.setDocumentBase(origin, connectionMode);
                // Resetting host_name from the new document base means later requests from the
                // same origin leave the bases alone.
                standAloneCShell.host_name = standAloneCShell.getDocumentBase().getHost();
            }
        }
    }

    /**
     * The get, unified, Launch, IsApp and verify alternatives accept any suffix; the other names
     * must match exactly, since matches() covers the whole string.
     */
    private static Pattern ALLOWED_SECONDARY_CMD_PATTERN = Pattern.compile("^get.*|^Disconnect|^unified.*|^Launch.*|^IsApp.*|^stop|^Uninitialize|^verify.*|^finalize|^destroy");

    /**
     * True when cmd fails the pattern; matching is case-sensitive, so getX passes while GetX is
     * skipped.
     */
    public static boolean  isSkippedForSecondary(String cmd) {
        return !ALLOWED_SECONDARY_CMD_PATTERN.matcher(cmd).matches();
    }

    /**
     * A new list is built on each call, so a caller's changes never affect other callers.
     */
    public static ArrayList<String> getMethodsWhitelist() {
        ArrayList<String> methodsWhitelist = new ArrayList<String>();
        methodsWhitelist.add("ConnectProxy");
        methodsWhitelist.add("CreatePackage");
        methodsWhitelist.add("CreatePackageURL");
        methodsWhitelist.add("destroy");
        methodsWhitelist.add("Disconnect");
        methodsWhitelist.add("finalize");
        methodsWhitelist.add("get_clientDirector");
        methodsWhitelist.add("get_finished");
        methodsWhitelist.add("get_frame_color");
        methodsWhitelist.add("get_is_admin");
        methodsWhitelist.add("get_is_automatic_proxy_replacement");
        methodsWhitelist.add("get_is_connected");
        methodsWhitelist.add("get_is_has_permissions");
        methodsWhitelist.add("get_is_protected_mode");
        methodsWhitelist.add("get_is_sws_context");
        methodsWhitelist.add("get_office_mode_ip");
        methodsWhitelist.add("get_selected_client");
        methodsWhitelist.add("get_server_cn");
        methodsWhitelist.add("get_server_fingerprint");
        methodsWhitelist.add("get_snxam_version_to_install");
        methodsWhitelist.add("get_snxnm_version_to_install");
        methodsWhitelist.add("get_support_secure_args");
        methodsWhitelist.add("get_uninstall_on_disconnect");
        methodsWhitelist.add("get_upgrade_type");
        methodsWhitelist.add("get_used_client");
        methodsWhitelist.add("getJSResults");
        methodsWhitelist.add("Initialize");
        methodsWhitelist.add("InitializeCShell");
        methodsWhitelist.add("initiate_applications_db");
        methodsWhitelist.add("InstallSNXNM");
        methodsWhitelist.add("IsAppAvailable");
        methodsWhitelist.add("LaunchApp");
        methodsWhitelist.add("LaunchURL");
        methodsWhitelist.add("put_all_properties");
        methodsWhitelist.add("put_frame_color");
        methodsWhitelist.add("put_host_name");
        methodsWhitelist.add("put_is_automatic_proxy_replacement");
        methodsWhitelist.add("put_is_sws_context");
        methodsWhitelist.add("put_password");
        methodsWhitelist.add("put_port");
        methodsWhitelist.add("put_proxy_password");
        methodsWhitelist.add("put_proxy_user_name");
        methodsWhitelist.add("put_selected_client");
        methodsWhitelist.add("put_server_cn");
        methodsWhitelist.add("put_server_fingerprint");
        methodsWhitelist.add("put_snx_version_to_install");
        methodsWhitelist.add("put_snxac_version_to_install");
        methodsWhitelist.add("put_sws_version_to_install");
        methodsWhitelist.add("put_uninstall_on_disconnect");
        methodsWhitelist.add("put_upgrade_type");
        methodsWhitelist.add("put_user_name");
        methodsWhitelist.add("put_window_title");
        methodsWhitelist.add("RunPackageAction");
        methodsWhitelist.add("set_office_mode_ip");
        methodsWhitelist.add("set_uninstall_on_disconnect");
        methodsWhitelist.add("set_used_client");
        methodsWhitelist.add("start");
        methodsWhitelist.add("stop");
        methodsWhitelist.add("unifiedGetter");
        methodsWhitelist.add("unifiedSetter");
        methodsWhitelist.add("Uninitialize");
        methodsWhitelist.add("UnloadPackage");
        methodsWhitelist.add("update_cookie");
        methodsWhitelist.add("verifyGW");
        methodsWhitelist.add("verifyURL");
        methodsWhitelist.add("LaunchRdp");
        methodsWhitelist.add("checkUpdate");
        methodsWhitelist.add("makeUpdate");

        return methodsWhitelist;
    }

    /**
     * Lookup key for approvedGwCertificates: equal when the host strings are equal and the encoded
     * bytes match element by element. hashCode agrees with that, so contains finds an earlier pair
     * even though the byte arrays are distinct objects.
     */
    public static class GatewayCertData {
        private final String   host;
        private final byte[]   certBytes;

        public GatewayCertData(String host, byte[] certBytes) {
            this.host = host;
            // The array is stored as given, so a caller changing it afterwards changes this key's
            // equality.
            this.certBytes = certBytes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GatewayCertData that = (GatewayCertData) o;
            return Objects.equals(host, that.host) &&
                    Arrays.equals(certBytes, that.certBytes);
        }

        @Override
        public int hashCode() {

            int result = Objects.hash(host);
            result = 31 * result + Arrays.hashCode(certBytes);
            return result;
        }
    }
}
