/*
 * Keeps the current Context and hands it to registered listeners: a listener added while a context
 * is set hears at once, each update reaches every listener, and clearing notifies none.
 */
package o;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextHolder {
    private volatile Context context;
    private final Set<ContextListener> receivers = new CopyOnWriteArraySet<>();

    public Context getContext() {
        return this.context;
    }

    /** Adds a listener; if a context is already set, the listener is notified right away. */
    public void register(ContextListener listener) {
        this.receivers.add(listener);
        // Read the volatile field once so the null check and the notification use the same value.
        Context context = this.context;
        if (context != null) {
            listener.onContextReady(context);
        }
    }

    public void unregister(ContextListener listener) {
        this.receivers.remove(listener);
    }

    public void updateContext(Context context) {
        this.context = context;
        for (ContextListener listener : this.receivers) {
            listener.onContextReady(context);
        }
    }

    public void clearContext() {
        this.context = null;
    }
}
