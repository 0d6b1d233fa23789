/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which Cordova's CordovaInterface.getActivity()
 * returns. The served appcompat cannot start without its resources compiled by Android's Gradle
 * plugin, so here it is a plain Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike appcompat's, which has getSupportActionBar.
 */
public class AppCompatActivity extends Activity {
}
