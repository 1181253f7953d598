/*
 * Serves a bundled HTML page, but only to requests that CShellServerUtils verifies as coming from
 * the local host. Other requests get 403 with no body.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class VerifierHandler extends MabHandler{
	public VerifierHandler(String target) {
		super(target);
	}
	
	@Override
	public void mabHandle(String path, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		System.out.println("VerifierHandler - connection received");
		if (!CShellServerUtils.localHostVerified(baseRequest)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		} else {
			Scanner s = null;
			try{
			    // The "\\A" delimiter makes next() return the whole stream as one token; a missing
			    // resource makes the Scanner constructor throw, leaving s null.
			    s = new java.util.Scanner(VerifierHandler.class.getResourceAsStream("SNX-html-files/https/verifyHttp.html")).useDelimiter("\\A");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty resource, or one that failed to load, still yields a 200 response with an
			// empty body.
			String responseData = s != null && s.hasNext() ? s.next() : "";
			if (s != null) {
				s.close();
			}
	
			System.out.println("HTML Loaded" + response);
			
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentLength(responseData.length());
			PrintWriter writer = response.getWriter();
			writer.write(responseData);
			writer.close();
		}
	}
}
