/*
 * Stand-in for the host platform's request context: the current user id comes from the system
 * property kd.currUserId (0 when unset).
 */
package kd.bos.context;

public final class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.getLong("kd.currUserId", 0L);
    }
}
