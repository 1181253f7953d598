/*
 * Returns, to local-host requests only, an HTML page describing the CShell version, the Java
 * runtime, CPU architecture, byte order and operating system. The page is built on the first
 * request and cached in a field for later ones. On Windows with an os.version starting with "10",
 * the OS name and version come from the registry rather than from system properties.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class InfoHandler extends MabHandler {

    private static final String CLASS_NAME = "InfoHandler";
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	/**
	 * Registry key holding the Windows product name, display version, release id and build number.
	 */
	private static final String regVersion = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
    

    /**
     * Cached page; null until the first verified request builds it.
     */
    private String html;

    public InfoHandler(String target) {
        super(target);
    }
    
    @Override
    public void mabHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (!CShellServerUtils.localHostVerified(baseRequest)) {
            LOG.log(Level.WARNING, "The host \"{0}\" was not verified.", request.getRemoteAddr());
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if (html == null) {
            String os_ver = System.getProperty("os.version");
            String os_name = System.getProperty("os.name");
            
            // Any Windows os.version beginning with "10" takes this path, replacing the generic
            // property values with registry data.
            if(os_name.toLowerCase().startsWith("windows") && os_ver.startsWith("10")) {
				// 2 selects HKEY_LOCAL_MACHINE
				os_name = CpIs.getRegistryValue(2, regVersion, "ProductName");
				String DisplayVersion = CpIs.getRegistryValue(2, regVersion, "DisplayVersion");
				// Falls back to ReleaseId when DisplayVersion is empty; for example,
				// DisplayVersion "22H2" with CurrentBuild "19045" gives "22H2 (OS Build 19045)".
				if(DisplayVersion.isEmpty())
					DisplayVersion = CpIs.getRegistryValue(2, regVersion, "ReleaseId");
				os_ver = String.format("%s (OS Build %s)", DisplayVersion, 
						CpIs.getRegistryValue(2, regVersion, "CurrentBuild"));
            }
            
            // Nine values fill the template in order: CShell version, four Java properties,
            // architecture, byte order, OS name and OS version. The %d placeholder requires
            // getLocalVersion to return an integer type.
            html = String.format("<html><body>" +
                    "<style>td {padding: 0.5em 1em 0.5em 2em}" + 
                            "div {padding-left: 2em}</style>" +
                    "<table>" + 
                    "<tr><td>CShell version:</td><td>%d</td></tr>" +
                    "<tr><td>Java:" +
                    "<div>Vendor</div>" + 
                    "<div>Version</div>" + 
                    "<div>VM</div>" +
                    "<div>Data model</div></td><td>" + 
                    "<br>%s<br>%s<br>%s<br>%s</td></tr>" +
                    "<td>CPU architecture<br>Byte order</td><td>%s<br>%s</td></tr>" +
                    "<tr><td>Operating System:" +
                    "<div>Name</div>" + 
                    "<div>Version</div></td><td>" +
                    "<br>%s<br>%s</td></tr>" + 
                    "</table>" + 
                    "</body></html>", 
                UpdateCShellComponent.getLocalVersion(), 
                System.getProperty("java.vendor"), 
                System.getProperty("java.version"), 
                System.getProperty("java.vm.name"), 
                System.getProperty("sun.arch.data.model"), 
                System.getProperty("os.arch"),
                ByteOrder.nativeOrder().toString(),
                os_name, os_ver);
        }
        
        setResponseHeaders(request, response);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentLength(html.length());
        response.setContentType("text/html");
        
        PrintWriter writer = response.getWriter();
        writer.write(html);
        writer.close();
    }
}
