/*
 * Runs named commands on a StandAloneCShell for requests to a local HTTP endpoint and answers in
 * JSON. mabHandle first rejects requests that fail the local-host check. It then builds a
 * key/value map with parseHttpQuery and has validateExchange classify the exchange as OK,
 * AUTO_REPLY or NOT_AUTHORIZED. Headers are set before dispatch. OK exchanges go to
 * proceedHandleRequest, which turns var1, var2, ... into arguments and invokes the command through
 * CShellServerUtils, while auto-reply exchanges get fixed answers. Validation and execution share
 * the static StandAloneCShell.authTokens store and tunnelChecker: validation adds tokens, and
 * execution marks activity around each tokened command.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.json.JSONException;
import org.json.JSONObject;

public class CShellHTTPHandler extends MabHandler {

	private static final String CLASS_NAME = CShellHTTPHandler.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * The shell that validated commands are invoked on; it also verifies gateways and supplies
	 * document bases during start validation.
	 */
	private final StandAloneCShell standAloneCShell;

	public CShellHTTPHandler(String target, StandAloneCShell cShell) {
		super(target);
		standAloneCShell = cShell;
	}

	/**
	 * Outcome of validateExchange that picks the branch in mabHandle: full command execution,
	 * fixed replies, or a 403.
	 */
	private enum ValidationResult { NOT_AUTHORIZED, AUTO_REPLY, OK }

	@Override
	public void mabHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {

		LOG.entering(CLASS_NAME, "mabHandle", target);
		LOG.log(Level.FINE, "Connection received");

		// The locality check runs before any parsing, so a request that fails it gets only a 403
		// status with no headers and no body.
		if (!CShellServerUtils.localHostVerified(baseRequest)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			LOG.exiting(CLASS_NAME, "mabHandle");
			return;
		}

		// Parsing URL and request's parameters
		HashMap<String, String> queryStrings = parseHttpQuery(baseRequest);
		// For a start command this call can have side effects: it may ask the gateway to check the
		// token, store the token, and set the component name and shell base.
		ValidationResult validationResult = validateExchange(baseRequest, queryStrings);

		// Setting response headers, once a start has had its gateway trusted
		setResponseHeaders(baseRequest, response);

		// NOT_AUTHORIZED falls to the default branch, which leaves a 403 with no body.
		switch (validationResult) {
			case OK:
				proceedHandleRequest(queryStrings, response);
				break;
			case AUTO_REPLY:
				writeAutoReply(queryStrings, response);
				break;
			default:
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}


		LOG.exiting(CLASS_NAME, "mabHandle");
	}

	private void proceedHandleRequest(HashMap<String, String> queryStrings, HttpServletResponse response) throws IOException {
		// If we get to this point it means this exchange is valid
		
		String authToken = queryStrings.get("authToken");
		// An absent or empty authToken means no activity bracketing, and the secondary-token check
		// below is skipped for the request.
		boolean authTokenRequest = authToken != null && !authToken.isEmpty();
		// The finally block pairs releaseActivity with the addActivity above, so the count is
		// released even on early returns or when the command throws.
		try {
			// denotes current activity started, so we will stop counting ConnectionTimeout
			if (authTokenRequest) StandAloneCShell.tunnelChecker.addActivity();
			
			// Printing parsed parameters
			StringBuilder builder = new StringBuilder().append("Parameters received:");
			// Every parameter, values included, goes into the FINE log.
			for (Map.Entry<String, String> entry : queryStrings.entrySet()) {
				builder.append("\n").append(entry.getKey()).append(" = ").append(entry.getValue());
			}
			LOG.log(Level.FINE, builder.toString());
			

			// check there is a method name
			if (!queryStrings.containsKey("cmd")) {
				// The error is reported inside the JSON body with HTTP status 200, not through the
				// status code.
				generateJsonResponse(false, "No command to run", null, response);
				return;
			}
			
			// get the method name
			String methodName = queryStrings.get("cmd");
			// Names starting with "unified" are kept out of the INFO log; every other command name
			// is logged.
			if (!methodName.startsWith("unified"))
				LOG.log(Level.INFO, "Method name: " + methodName);

			// remove the cmd from the attribute list
			queryStrings.remove("cmd");

			// parse the request parameters to arguments
			ArrayList<String> params = parseRequestParams(queryStrings);
			
			// skip some CMDs in the case of secondary authToken
			boolean primaryAuthToken = StandAloneCShell.authTokens.isPrimary(authToken);
			// A stored but non-primary token makes commands listed by isSkippedForSecondary report
			// success with retVal 0 without running them.
			if (authTokenRequest && !primaryAuthToken && CShellServerUtils.isSkippedForSecondary(methodName)){
				LOG.config("Skipping following cmd for secondary connect " + methodName);
				generateJsonResponse(true, null, 0, response);
				return;
			}
			
			// a start cmd with the primary auth token always gets "true" as its only parameter
			if (authTokenRequest && primaryAuthToken && "start".equals(methodName)){
				// The caller's var parameters are discarded, so a start with the primary token
				// always runs as start("true").
				params = new ArrayList<String>();
				params.add("true");
			}

			
			Object returnValue = null;
			// any method with unified* prefix is automatically allowed to be
			// run with reflection AND any additional method must be registered
			// in the StandAloneCShell methods whitelist
			if (methodName.toLowerCase(Locale.ENGLISH).contains("unified")) {
				// This matches "unified" anywhere in the name in any case, wider than the prefix
				// check used for logging. The whole params array is wrapped as one argument, so
				// var1=a, var2=b reaches the method as a single array {"a","b"}.
				returnValue = CShellServerUtils.runPrivilegedMethodUnsafely(standAloneCShell, methodName, new Object[] { params.toArray() });
			} else if (StandAloneCShell.getMethodsWhitelist().contains(methodName)) {
				// Whitelisted names get the params spread as separate arguments, so var1=x, var2=y
				// calls the method with ("x", "y").
				returnValue = CShellServerUtils.runPrivilegedMethodUnsafely(standAloneCShell, methodName, params.toArray());
			} else {
				// This message becomes errorMessage in the JSON reply through the catch below.
				throw new Exception("Method not permitted for execution");
			}
			
			Map<Object, Object> data = null;
			// When LaunchURL returns OPEN_URL_IN_PAGE, the reply is rewritten to retVal 1 plus a
			// data object holding the command name and the URL taken from var1.
			if (returnValue != null && returnValue.equals(ApplicationLauncher.OPEN_URL_IN_PAGE) && "LaunchURL".equals(methodName)) {
				returnValue = 1;
				data = new HashMap<Object, Object>(2);
				data.put("cmd", methodName);
				data.put("url", params.get(0));
			}
			
			generateJsonResponse(true, null, returnValue, response, data);
		
		} catch (Exception e) {
			// Any failure, including one from the reflective call, yields status 200, success
			// false and the exception message, which may be null.
			generateJsonResponse(false, e.getMessage(), null, response);
		} finally {
			// denotes current activity stopped, so we will start counting ConnectionTimeout
			if (authTokenRequest) StandAloneCShell.tunnelChecker.releaseActivity();
		}
	}

	/**
	 * Writes a fixed reply to the few commands allowed with an auto reply token.
	 * @param queryStrings
	 * @param response 
	 */
	private void writeAutoReply(HashMap<String, String> queryStrings, HttpServletResponse response) {
		LOG.config("Writing auto reply message");
		try {
			String methodName = queryStrings.get("cmd");
			LOG.config(String.format("Auto reply cmd is '%s'", methodName));
			// is_connected answers 0 and finished answers 1, so an auto-reply caller always sees a
			// not-connected, finished state; Uninitialize reports 1.
			if ("is_connected".equals(methodName)) {
				generateJsonResponse(true, null, 0, response);
			} else if ("finished".equals(methodName)) {
				generateJsonResponse(true, null, 1, response);
			} else if ("unifiedGetter".equals(methodName)) {
				// response for unifiedGetter('is_connected','finished') 
				HashMap<String, Object> returnValue = new HashMap<String, Object>(2);
				returnValue.put("is_connected", 0);
				returnValue.put("finished", 1);
				// Both values are returned as one JSON object whatever vars the request names.
				generateJsonResponse(true, null, new JSONObject(returnValue), response);
			} else if ("Uninitialize".equals(methodName)) {
				generateJsonResponse(true, null, 1, response);
			} else {
				LOG.config("Unauthorized command for auto reply message");
				// Any other command gets a 403 with no body.
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Error occurred during the handle of auto reply message", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
	}

	/**
	 * Lowercases the value with the default locale before comparing, so expected must already be
	 * lowercase; a null value returns false. For example, authType "0" matches "0" and authType
	 * "1" does not.
	 */
	private static boolean safeEquals(String value, String expected) {
		if (value == null) return false;
		return value.toLowerCase().equals(expected);
	} 
	
	/**
	 * Only a start command, matched case-sensitively, is checked against the Origin gateway. Other
	 * commands pass if their token is already stored, or if authType is 0 and the command is
	 * whitelisted, or, failing both, if the token is an auto-reply token. The order matters: a
	 * stored token wins before authType is looked at, and AUTO_REPLY is reached only when authType
	 * is not "0".
	 */
	private ValidationResult validateExchange(Request request, HashMap<String, String> queryStrings) throws IOException {
		LOG.entering(CLASS_NAME, "validateExchange");
		ValidationResult validationRes = ValidationResult.NOT_AUTHORIZED;
		if (queryStrings.containsKey("cmd") && queryStrings.get("cmd").equals("start")) {
			// exchange includes start cmd, it is validated against the gateway in the Origin header
			String gwHost = request.getHeader("Origin");
			if (gwHost != null) {
				StandAloneCShell.ConnectionMode connectionMode;
				try {
					// A missing mode throws NullPointerException and an unknown one throws
					// IllegalArgumentException; both fall back to MAB.
					connectionMode = StandAloneCShell.ConnectionMode.valueOf(queryStrings.get("mode").toUpperCase());
				} catch (Throwable e) {
					connectionMode = StandAloneCShell.ConnectionMode.MAB;
				}
				
				// An unverified Origin gateway leaves the result NOT_AUTHORIZED.
				if (standAloneCShell.verifyGW(gwHost)) {
	
					// getting the documentBase based on Origin header
					URL requestedDocumentBase = standAloneCShell.getDocumentBase(gwHost, connectionMode);
					
					// auth token only verification
					boolean requestHasAuthToken = queryStrings.get("authToken") != null;
					String authToken = queryStrings.get("authToken");
					// The non-authorized whitelist always accepts start, so a start with authType
					// 0 from a verified gateway is accepted without any token.
					boolean validatedNonAuthorized = safeEquals(queryStrings.get("authType"), "0") && inWhitelistForNonAuthorized(queryStrings);
					// The gateway is contacted only when authType is "1" and a token is present.
					// On success the token is stored, so later non-start commands pass the
					// hasToken branch.
					boolean validatedAuthorized = safeEquals(queryStrings.get("authType"), "1") && requestHasAuthToken && validateAuthToken(requestedDocumentBase,
							authToken, queryStrings.get("sessionID"));
					
					// accept a whitelisted non authorized call or a validated primary auth token
					if (validatedNonAuthorized || validatedAuthorized && StandAloneCShell.authTokens.isPrimary(authToken)) {
						// Because && binds tighter than ||, a validated token must also be
						// primary. A secondary token validated above stays stored, but this start
						// is rejected.
						validationRes = ValidationResult.OK; //this exchange is valid and we can proceed with it
						// Component name and shell base are reset only for tokenless or
						// primary-token starts; an authType 0 start carrying a non-primary token
						// is accepted without resetting them.
						if (!requestHasAuthToken || StandAloneCShell.authTokens.isPrimary(authToken)) {
							UpdateCShellComponent.setComponentName(connectionMode);
							CShellServerUtils.setCShellBaseFromHeaders(request, standAloneCShell, connectionMode);
						}
					}
				}
			}
		} else	if (StandAloneCShell.authTokens.hasToken(queryStrings.get("authToken"))) {
			// Any stored token, primary or secondary, accepts any command here; secondary
			// restrictions are applied later in proceedHandleRequest.
			validationRes = ValidationResult.OK; //this exchange is valid and we can proceed with it
		} else if (safeEquals(queryStrings.get("authType"), "0")) {
			if (inWhitelistForNonAuthorized(queryStrings)) {
				validationRes = ValidationResult.OK;
			}
		} else if (StandAloneCShell.authTokens.isAutoReplyToken(queryStrings.get("authToken"))) {
			validationRes = ValidationResult.AUTO_REPLY;
		}

		LOG.entering(CLASS_NAME, "validateExchange", validationRes);
		return validationRes;
	}

	/**
	 * Overload that checks against the shell's default document base with no session ID.
	 */
	private boolean validateAuthToken(String authToken) {
		return validateAuthToken(standAloneCShell.getDocumentBase(), authToken, null);
	}
	
	/**
	 * Asks documentBase + "/SNX/CSHELL/CShellToken?mode=check&token=..." over SSL and accepts only
	 * if both success and retVal are JSON booleans equal to true. A null token is sent as the text
	 * "null" through String.valueOf.
	 */
	private boolean validateAuthToken(URL documentBase, String authToken, String cvpndIdSession) {
		LOG.entering(CLASS_NAME, "validateAuthToken");
		boolean isValid = false;
		try {
			// issuing a verification request of the auth token
			String body = CShellServerUtils.readWebpageOverSSL(documentBase + "/SNX/CSHELL/CShellToken?mode=check&token="
					+ URLEncoder.encode(String.valueOf(authToken), "UTF-8"));
			// A body that is not JSON throws, is caught below, and leaves the result false.
			JSONObject serverResponse = new JSONObject(body);
			if (serverResponse.has("success") &&
					Boolean.class.isInstance(serverResponse.get("success")) &&
					serverResponse.getBoolean("success")) {
				if (serverResponse.has("retVal") &&
						Boolean.class.isInstance(serverResponse.get("retVal")) &&
						serverResponse.getBoolean("retVal")) {

					// The token is stored with the session ID, and the third argument is true
					// exactly when tunnelChecker reports no active tunnel.
					StandAloneCShell.authTokens.addToken(authToken, cvpndIdSession, !StandAloneCShell.tunnelChecker.hasActiveTunnel());

					isValid = true; // valid auth token. 
				}
			} else if (serverResponse.has("errorMessage")){
				// A failed check with an errorMessage is only logged; the result stays false.
				LOG.log(Level.WARNING, serverResponse.get("errorMessage").toString());
			}

		} catch (Exception e) {
			// Network and parse failures are logged and treated as an invalid token; they never
			// propagate to the caller.
			LOG.log(Level.SEVERE, "Failed to validate Auth Token", e);
		}

		LOG.exiting(CLASS_NAME, "validateAuthToken", isValid);
		return isValid;
	}

	/**
	 * cmd whitelist for non authorized exchanges (when we haven't auth token) 
	 * @param queryStrings 
	 * @return true if the cmd, together with its parameters, is in the whitelist of cmds allowed without an auth token 
	 */
	private boolean inWhitelistForNonAuthorized(HashMap<String, String> queryStrings) {
		LOG.entering(CLASS_NAME, "inWhitelistForNonAuthorized", queryStrings);
		boolean isInWhiteList = false;
		// start and get_is_has_permissions are matched after lowercasing, the rest with
		// equalsIgnoreCase. By operator precedence, only get_is_has_permissions depends on
		// CpIs.isMac().
		if (safeEquals(queryStrings.get("cmd"), "start") || 
				safeEquals(queryStrings.get("cmd"), "get_is_has_permissions") && CpIs.isMac()) {
			// for start, or get_is_has_permissions on MAC
			isInWhiteList = true;
		} else if ("checkUpdate".equalsIgnoreCase(queryStrings.get("cmd")) ||
				"makeUpdate".equalsIgnoreCase(queryStrings.get("cmd"))) {
			// for update commands
			isInWhiteList = true;
		} else if ("initializecshell".equalsIgnoreCase(queryStrings.get("cmd")) && "false".equalsIgnoreCase(queryStrings.get("var1"))) {
			// for keep the capability to disconnect
			isInWhiteList = true;
		} else if ("createpackageurl".equalsIgnoreCase(queryStrings.get("cmd")) && "ics".equalsIgnoreCase(queryStrings.get("var1"))) {
			// ics tunnel
			isInWhiteList = true;
		} else if ("runpackageaction".equalsIgnoreCase(queryStrings.get("cmd")) && "ics".equalsIgnoreCase(queryStrings.get("var1")) &&
					"ics_start_scan".equalsIgnoreCase(queryStrings.get("var2"))) {
			// ics scan
			isInWhiteList = true;
		} else if ("getjsresults".equalsIgnoreCase(queryStrings.get("cmd")) &&
				("ics_progress_callback".equalsIgnoreCase(queryStrings.get("var1")) ||
						"ics_send_scan_results".equalsIgnoreCase(queryStrings.get("var1")))) {
			// ics get scan results
			isInWhiteList = true;
		}

		LOG.entering(CLASS_NAME, "inWhitelistForNonAuthorized", isInWhiteList);
		return isInWhiteList;
	}


	/**
	 * Builds {retVal, success, errorMessage, data}; retVal is added only when successful. An
	 * unsupported return type, such as a Long, flips success to false with an error message and no
	 * retVal.
	 */
	private String getJsonResponse(boolean successful, String errorMessage, Object returnValue, @SuppressWarnings("rawtypes") Map data) {
		JSONObject jsonResponse = new JSONObject();

		if (successful) {
			// Return value
			if (returnValue == null) {
				jsonResponse.put("retVal", JSONObject.NULL);
			} else if (Integer.class.isInstance(returnValue)) {
				jsonResponse.put("retVal", ((Integer) returnValue).intValue());
			} else if (Boolean.class.isInstance(returnValue)) {
				jsonResponse.put("retVal", ((Boolean) returnValue).booleanValue());
			} else if (String.class.isInstance(returnValue)) {
				jsonResponse.put("retVal", (String) returnValue);
			} else if (returnValue instanceof Object[]) {
				jsonResponse.put("retVal", (Object[]) returnValue);
			} else if (returnValue instanceof JSONObject) {
				jsonResponse.put("retVal", (JSONObject) returnValue);
			} else {
				successful = false;
				errorMessage = "Return value type is not valid";
			}
		}

		// Status
		jsonResponse.put("success", successful);

		// Error message
		if (errorMessage == null) {
			jsonResponse.put("errorMessage", JSONObject.NULL);
		} else {
			jsonResponse.put("errorMessage", errorMessage);
		}

		// data
		if (data != null) {
			jsonResponse.put("data", data);
		}

		return jsonResponse.toString();
	}

	/**
	 * Same as the five-argument form with no data object.
	 */
	private void generateJsonResponse(boolean successful, String errorMessage, Object returnValue, HttpServletResponse response) throws IOException {
		generateJsonResponse(successful, errorMessage, returnValue, response, null);		
	}
	
	private void generateJsonResponse(boolean successful, String errorMessage, Object returnValue, HttpServletResponse response, @SuppressWarnings("rawtypes") Map data) throws IOException {

		LOG.entering(CLASS_NAME, "generateJsonResponse", new Object[] { successful, errorMessage, "\nReturn value:", returnValue, "\nThe server response:\n", response });
		String responseData = getJsonResponse(successful, errorMessage, returnValue, data);

		try {
			// set response headers
			response.setStatus(HttpServletResponse.SC_OK);

			// Both this length and the write below use getBytes() with the platform charset, so
			// the declared length matches the bytes actually sent.
			response.setContentLength(responseData.getBytes().length);
			response.setContentType("application/json");
			
		} catch (JSONException jsonException) {

			LOG.log(Level.SEVERE, "Error creating JSON response", jsonException);
			jsonException.printStackTrace();
			responseData = "500 Internal Server Error";

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentLength(responseData.length());
		}

		// Writing to the body
		OutputStream os = response.getOutputStream();
		os.write(responseData.getBytes());
		// Closing the stream commits the response, so nothing more can be written or set after
		// this method returns.
		os.close();
		LOG.exiting(CLASS_NAME, "generateJsonResponse");
	}

	private ArrayList<String> parseRequestParams(HashMap<String, String> queryStrings) {
		LOG.entering(CLASS_NAME, "parseRequestParams", queryStrings);
		// parse the request parameters to arguments
		ArrayList<String> params = new ArrayList<String>();
		// Collects var1, var2, ... in order and stops at the first missing number, so var1 and
		// var3 yield only [var1]. A key sent without a value adds null, and the size bound caps
		// the loop.
		for (int i = 0, paramsSerialNum = 1; i < queryStrings.size() && queryStrings.containsKey("var" + paramsSerialNum); i++, paramsSerialNum++) {
			params.add(queryStrings.get("var" + paramsSerialNum));
		}
		LOG.exiting(CLASS_NAME, "parseRequestParams", params);
		return params;
	}

	/**
	 * Origin is echoed only when trusted. No-cache headers and a one-year (31536000 seconds)
	 * Strict-Transport-Security header are always set.
	 */
	private void setResponseHeaders(Request request, HttpServletResponse response) {
		String origin = request.getHeader("Origin");
		if (origin != null && CShellServerUtils.isTrustedOrigin(origin)) {
			response.setHeader("Access-Control-Allow-Origin", origin);
		}

		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
		response.setHeader("Connection", "Keep-Alive"); // In order to support Keep-Alive
		
		response.setHeader("Strict-Transport-Security", "max-age=31536000");
	}

	/**
	 * Parses the query component of URL into Map object.
	 * @param request
	 * @return a Map object which contains parameter names as keys and respectively parameter values as values.
	 * @throws IOException 
	 */
	public static HashMap<String, String> parseHttpQuery(Request request) throws IOException {
		
		LOG.entering(CLASS_NAME, "parseHttpQuery", request);
		HashMap<String, String> queryStrings = new HashMap<String, String>();
		String query = null;
		
			// POST takes only the first line of the body as the query; methods other than GET and
			// POST leave query null and return an empty map.
			if ("post".equalsIgnoreCase(request.getMethod())) {
		    	InputStreamReader isr =  new InputStreamReader(request.getInputStream(), "utf-8");
		    	BufferedReader br = new BufferedReader(isr);
		    	query = br.readLine();
		    	
			} else if ("get".equalsIgnoreCase(request.getMethod())) {
				query = request.getQueryString();
			}
		
		if (query != null) {
			String[] splitQuery = query.split("&");
			for (String queryString : splitQuery) {
				// Pairs beginning with "=" are skipped. An empty segment, as in "a&&b", passes and
				// becomes key "" with a null value.
				if ((queryString != null) && (queryString.split("=").length >= 1) && (!queryString.startsWith("="))) {
					try {
						String key = URLDecoder.decode(queryString.split("=")[0], "UTF-8");
						/*
						 * if is true then we got a key without a value which means as null
						 */
						String value;
						// Both "a" and "a=" split to one element because split drops trailing
						// empty strings, so both give a null value.
						if (queryString.split("=").length == 1) {
							value = null;
						} else {
							// Only the text between the first and second "=" is kept, so "a=b=c"
							// gives value "b"; URLDecoder also turns "+" into a space.
							value = URLDecoder.decode(queryString.split("=")[1], "UTF-8");
						}
						// A repeated key keeps its last value.
						queryStrings.put(key, value);
					} catch (UnsupportedEncodingException e) {
						LOG.log(Level.WARNING, String.format("Failed to decode '%s' value", queryString), e);
						// ignore this parameter
					}
				}
			}
		}
		LOG.exiting(CLASS_NAME, "parseHttpQuery", queryStrings);
		return queryStrings;
	}
	
}
