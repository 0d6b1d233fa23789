/*
 * Each callback gets the animated view, so one listener can serve several views.
 */
package o;

import android.view.View;

/**
 * Told when a view's animation starts, ends or is cancelled.
 */
public interface ViewAnimatorListener {
    void onAnimationStart(View view);

    void onAnimationEnd(View view);

    void onAnimationCancel(View view);
}
