package push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.core.NetworkUtils;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayDeque;

/**
 * Hands alias requests to JPush one at a time. Requests stay in {@link #requests} by sequence until
 * PushMessageService removes them on success; RequestCallback.complete() ends the one in flight
 * and sends the next waiting one.
 */
public class PushManager {
    public static int sequence;
    private static PushManager instance;

    /**
     * Keyed by JPush sequence. The in-flight request stays here until removed on success.
     */
    public final SparseArray<AliasRequest> requests = new SparseArray<>();
    // Sequences waiting their turn, oldest first; inFlight is 0 when no request is in flight.
    final ArrayDeque<Integer> waiting = new ArrayDeque<>();
    int inFlight;
    Context context;

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sends at once only when idle; otherwise the sequence waits behind earlier ones. Because
     * inFlight uses 0 for idle, sequences are expected to be non-zero.
     */
    public void handleAction(Context context, int sequence, AliasRequest request) {
        initialize(context);
        requests.put(sequence, request);
        waiting.add(sequence);
        if (inFlight == 0) {
            next();
        }
    }

    /**
     * Maps action codes 1 to 5 to log labels. Any other code gives "unknown".
     */
    public String typeLabel(int action) {
        switch (action) {
            case 1: return "add";
            case 2: return "set";
            case 3: return "delete";
            case 4: return "get";
            case 5: return "check";
            default: return "unknown";
        }
    }

    /**
     * Re-sends the request in 60 s for JPush's retryable codes (6002 timeout, 6014 server busy)
     * while online; the request stays in flight meanwhile. Returns whether a retry was scheduled.
     */
    public boolean retry(int errorCode, final AliasRequest request) {
        // SparseArray.indexOfValue compares by identity, so it needs the same object that was
        // queued. A request already removed gets no retry.
        int index = requests.indexOfValue(request);
        if ((errorCode != 6002 && errorCode != 6014) || index < 0 || !NetworkUtils.isOnline(context)) {
            return false;
        }
        final int retrySequence = requests.keyAt(index);
        // The original sequence is reused so the delayed result maps back to the same entry.
        new Handler(Looper.getMainLooper()).postDelayed(() -> JPushInterface.setAlias(context, retrySequence, request.alias), 60 * 1000);
        return true;
    }

    // Ends the request in flight and sends the next waiting one, if any.
    void next() {
        // Cleared first so that an empty queue leaves the manager idle.
        inFlight = 0;
        while (!waiting.isEmpty()) {
            int next = waiting.poll();
            AliasRequest request = requests.get(next);
            // Sequences whose request was already removed are skipped, not sent.
            if (request != null) {
                inFlight = next;
                JPushInterface.setAlias(context, next, request.alias);
                return;
            }
        }
    }

    /**
     * Queued payload. Only alias is sent to JPush here.
     */
    public static class AliasRequest {
        public int value;
        public String alias;
        public boolean isAliasAction;
    }
}
