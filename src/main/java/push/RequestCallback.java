package push;

/**
 * Signals that the alias request in flight has ended, so PushManager can send the next queued
 * one. Calling it with nothing in flight does nothing.
 */
public class RequestCallback {
    /**
     * Each call ends whichever request is in flight, so call it once per JPush result.
     */
    public static void complete() {
        PushManager.getInstance().next();
    }
}
