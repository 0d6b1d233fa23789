/*
 * Robolectric tests of the ScreenCaptureProtection plugin on a real activity window. The first
 * test drives the four prevent and allow actions through execute and reads FLAG_SECURE after each
 * one. The second adds a display and looks for the plugin's log line. initialize runs before each
 * test so that the plugin gets a CordovaInterface wrapping the activity.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import net.velberio.tua.ResultKeeper;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureProtectionTest {

    private AppCompatActivity activity;
    private ScreenCaptureProtection plugin;

    @Before
    public void initialize() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        plugin = new ScreenCaptureProtection();
        // A null webview is enough for the actions these tests call.
        plugin.initialize(new CordovaInterfaceImpl(activity), null);
    }

    private boolean secure() {
        // FLAG_SECURE is a single bit, so the mask ignores every other flag on the window.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void preventAndAllowSetAndClearFlagSecure() throws Exception {
        ResultKeeper callback = new ResultKeeper();
        // This execute overload parses '[]' into an empty JSONArray before the action is
        // dispatched.
        assertTrue(plugin.execute("preventScreenshot", "[]", callback));
        assertTrue(secure());
        // allowScreenRecord clears the flag that preventScreenshot set, so both kinds of capture
        // hang on one flag here.
        assertTrue(plugin.execute("allowScreenRecord", "[]", callback));
        assertFalse(secure());
        assertTrue(plugin.execute("preventScreenRecord", "[]", callback));
        assertTrue(secure());
        assertTrue(plugin.execute("allowScreenshot", "[]", callback));
        assertFalse(secure());
        // Each handled action sends one result, so four calls give four. Index 3 is the reply to
        // allowScreenshot.
        assertEquals(4, callback.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), callback.results.get(3).getStatus());

        // An unknown action returns false and sends nothing, so the count stays at 4.
        assertFalse(plugin.execute("unknown", "[]", callback));
        assertEquals(4, callback.results.size());
    }

    @Test
    public void logsADisplayThatIsAdded() {
        int displayId = ShadowDisplayManager.addDisplay("w100dp-h200dp");
        // The display event is delivered on the main looper, which must be drained before the log
        // is read.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("CaptureProtection").stream()
                .anyMatch(log -> log.msg.equals("=> display add event " + displayId)));
    }
}
