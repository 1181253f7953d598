/**
 * PROXY_CREDS_REQ (8742), client to shell: the proxy named in the login wants credentials.
 * Its body is laid out as DISCONNECTED's (err int, message string). The shell answers with a
 * ProxyCredsRepPipeMessage.
 */
public class ProxyCredsReqPipeMessage extends DisconnectedPipeMessage {
	ProxyCredsReqPipeMessage() {
		// Only the type is set here; reading and writing the body are inherited unchanged.
		messageType = PROXY_CREDS_REQ;
	}
}
