/*
 * Routes Jetty requests by exact target. handle compares the request's target with the one fixed
 * at construction, calls the subclass's mabHandle only on a match, and then marks the base request
 * handled so that later handlers skip it. setResponseHeaders is a helper for subclasses: it echoes
 * an accepted Origin back for CORS and turns off caching.
 */
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * A handler bound to one path: a request for its target goes to mabHandle and is marked handled,
 * any other request is left to the next handler.
 */
public abstract class MabHandler extends AbstractHandler {
	private final String target;

	public MabHandler(String target) {
		this.target = target;
	}

	public abstract void mabHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException;

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The match is exact and case-sensitive, so a trailing slash or an extra segment makes the
		// request fall through untouched.
		if (!this.target.equals(target)) {
			return;
		}
		mabHandle(target, baseRequest, request, response);
		// This runs only after mabHandle returns normally; if mabHandle throws, the request stays
		// unhandled.
		baseRequest.setHandled(true);
	}

	protected void setResponseHeaders(HttpServletRequest request, HttpServletResponse response) {
		String origin = request.getHeader("Origin");
		// The request's own origin is echoed back, never a wildcard, and only when isTrustedOrigin
		// accepts it; otherwise no allow header is sent.
		if (origin != null && CShellServerUtils.isTrustedOrigin(origin)) {
			response.setHeader("Access-Control-Allow-Origin", origin);
		}
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
	}
}
