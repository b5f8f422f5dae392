// Stand-in for the host platform's request context: the current user, language, client and trace id.
// The host sets the current context with set().
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static volatile RequestContext current;

    private final long userId;
    private final String lang;
    private final String client;
    private final String loginIP;
    private final String traceId = UUID.randomUUID().toString();

    public RequestContext(long userId, String lang, String client, String loginIP) {
        this.userId = userId;
        this.lang = lang;
        this.client = client;
        this.loginIP = loginIP;
    }

    /** The current context, or null before the host set one. */
    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getLang() {
        return lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getTraceId() {
        return traceId;
    }
}
