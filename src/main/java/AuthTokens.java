import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import util.EvictingQueue;

/**
 * Tracks received authorization tokens; when a new session starts, older tokens move to a bounded
 * list of auto-reply tokens.
 */
public class AuthTokens {
    
    private final static String CLASS_NAME = AuthTokens.class.getName();
    private final static Logger LOG = Logger.getLogger(CLASS_NAME);
    
    private Map<String, Boolean> tokensMap;
    private String sessionId;
    private boolean isLegacySession;
    
    /**
     * Holds only the 10 most recent displaced tokens.
     */
    private final EvictingQueue <String> autoReplyTokens = new EvictingQueue<>(10); // last received authz tokens, limited size
    public AuthTokens(TunnelChecker tunnelChecker) {
        tokensMap = new HashMap<>();
        sessionId = null;
        isLegacySession = true; // when none yet discovered, assume legacy (token without session id)
    }

    public void addToken(String tokenUUID) {
        addToken(tokenUUID, null, true);
    }

    /**
     * A token already known is ignored, so its primary flag and the session id stay unchanged.
     */
    public synchronized void addToken(String tokenUUID, String sessionId, boolean forcePrimary) {
        if (hasToken(tokenUUID)) {
            return;
        }
        
        /* compute primary / secondary token status
         * a token is primary if it has no session id or its session id differs from the last known one
         * if session id is not provided, then assume legacy
         */
        
        boolean idNotDefined = sessionId == null || sessionId.isEmpty();
        LOG.config(idNotDefined ?
                    String.format("Session id for token %s is not defined", tokenUUID) :
                    String.format("Got %s session id for token %s", sessionId, tokenUUID));
        
        // Reflects only the token received last.
        isLegacySession = idNotDefined;
        
        // A token is primary when it has no session id or its session id differs from the last
        // stored one.
        boolean isPrimary =  idNotDefined || ! sessionId.equals(this.sessionId);
        
        LOG.config(String.format("token with id %s is %s", tokenUUID, isPrimary ? "Primary" : "Secondary"));
        
        if (isPrimary) {
            // add all stored tokens as autoreply tokens
            LOG.config("cleaning token storage");
            // Earlier tokens become auto-reply tokens before the map is cleared, so they can still
            // be recognised.
            for (String token : tokensMap.keySet()) {
                autoReplyTokens.add(token);
            }
            //keep only last received token
            tokensMap.clear();
            this.sessionId = null;
        }
        tokensMap.put(tokenUUID, isPrimary);
        this.sessionId = sessionId; // store last known session id

        
    }

    public boolean hasToken(String tokenUUID) {
        return tokensMap.containsKey(tokenUUID);
    }
    
    public boolean isAutoReplyToken(String tokenUUID) {
        return autoReplyTokens.contains(tokenUUID);
    }
    
    public boolean isPrimary(String tokenUUID) {
        // Unknown tokens count as secondary rather than causing a null unboxing.
        return tokensMap.containsKey(tokenUUID) && tokensMap.get(tokenUUID);
    }
    
    /**
     * After this, the next token that carries a session id is always primary, because the stored
     * session id is null.
     */
    public synchronized void reset() {
        sessionId = null;
        // keep the stored tokens, but mark all of them as secondary
        
        for (String token : tokensMap.keySet()) {
            tokensMap.put(token, false);
        }
    }
    
    public boolean isLegacySession() {
        return isLegacySession;
    }
}
