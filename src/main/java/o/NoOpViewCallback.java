/*
 * Implements ViewAnimatorListener with start, end and cancel handlers that all do nothing.
 */
package o;

import android.view.View;

public class NoOpViewCallback implements ViewAnimatorListener {
  @Override
  public void onAnimationStart(View view) {
  }

  @Override
  public void onAnimationEnd(View view) {
  }

  @Override
  public void onAnimationCancel(View view) {
  }

}
