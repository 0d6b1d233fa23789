/*
 * HelpersTest shows that a listener is also called when it registers after the context is set.
 */
package o;

import android.content.Context;

/**
 * Told by ContextHolder when its context is set.
 */
public interface ContextListener {
    void onContextReady(Context context);
}
