/*
 * Answers requests verified as coming from the local host with a JSON object holding the id passed
 * to the constructor and the local CShell version; other hosts get 403 Forbidden.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.json.JSONObject;

public class IdHandler extends MabHandler {

    private static final String CLASS_NAME = IdHandler.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    private final String id;
    /**
     * Read once when the handler is built, so a version installed later is not reported until a
     * new handler is made.
     */
    private final long version;

    public IdHandler(String target, String id) {
        super(target);
        this.id = id;
        this.version = UpdateCShellComponent.getLocalVersion();
    }

    @Override
    public void mabHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        
        if (!CShellServerUtils.localHostVerified(baseRequest)) {
            LOG.log(Level.WARNING, "The host \"{0}\" was not verified.", request.getRemoteAddr());
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("version", version);

        String responseJson = json.toString();
        
        // Headers from MabHandler are applied before the status and the body are written.
        setResponseHeaders(request, response);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentLength(responseJson.length());
        response.setContentType("application/json");
        
        PrintWriter writer = response.getWriter();
        writer.write(responseJson);
        writer.close();
    }
    
}
