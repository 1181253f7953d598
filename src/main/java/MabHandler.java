// SKELETON: to be filled (issue 2)
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public abstract class MabHandler extends AbstractHandler {
	protected final String target;

	public MabHandler(String target) { this.target = target; }

	public abstract void mabHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (this.target.equals(target)) {
			mabHandle(target, baseRequest, request, response);
			baseRequest.setHandled(true);
		}
	}

	protected void setResponseHeaders(HttpServletRequest request, HttpServletResponse response) { }
}
