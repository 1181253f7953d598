/*
 * Serves the bundled chkp.png resource as image/png to requests verified as coming from the local
 * host, and answers 403 to any other. The image is streamed from the class path to the response in
 * 1 KB chunks, with both streams closed by try-with-resources.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class ImageHandler extends MabHandler {

    private static final String CLASS_NAME = ImageHandler.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);
    
    /**
     * Static, so every instance shares the shell passed to the most recent constructor call.
     */
    static StandAloneCShell cShell;

    public ImageHandler(String target, StandAloneCShell cShell) {
        super(target);
        ImageHandler.cShell = cShell;
    }

    @Override
    public void mabHandle(String path, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (!CShellServerUtils.localHostVerified(baseRequest)) {   
            LOG.log(Level.WARNING, "The host \"{0}\" was not verified.", request.getRemoteAddr());
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        
        setResponseHeaders(request, response);
              
        try (InputStream in = ImageHandler.class.getResourceAsStream("chkp.png"); OutputStream os = response.getOutputStream()) {
            
            response.setStatus(HttpServletResponse.SC_OK);
            // The length is taken from available(), the number of bytes the resource stream
            // reports as readable without blocking.
            response.setContentLength(in.available());
            response.setContentType("image/png");

            byte[] buffer = new byte[1024];
            int len;
            // Copies until read returns -1 at end of stream; each write sends only the len bytes
            // just read.
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } 
    }
    
}
