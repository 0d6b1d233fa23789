/*
 * Lets the web layer turn FLAG_SECURE on or off for the host activity's window, and listens for
 * displays being added, removed or changed from plugin start until destruction. initialize must
 * run first: it caches the activity, builds the main-looper handler and registers the display
 * listener that onDestroy later unregisters. execute maps four action strings onto two routines
 * that run on the UI thread, flip the window flag and answer the JavaScript callback. The display
 * callbacks share displayIds and touch it only from UI-thread runnables.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class ScreenCaptureProtection extends CordovaPlugin {

    private ContentObserver observer = null;
    /**
     * Built on the main looper in initialize; DisplayManager delivers the listener's events
     * through it.
     */
    Handler handler;

    //VIRTUAL DISPLAY MITIGATION

    private Activity activity;
    private Context appContext;
    private DisplayManager displayManager;
    /**
     * Ids added by onDisplayAdded and dropped by onDisplayRemoved; only UI-thread runnables touch
     * it, so the plain ArrayList needs no locking.
     */
    private List<Integer> displayIds;
    /**
     * Kept so onDestroy can unregister the same listener instance that initialize registered.
     */
    private DisplayManager.DisplayListener displayListener;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        //MITIGATE VIRTUAL DISPLAY INJECTION START
        activity = cordova.getActivity();
        appContext = activity.getApplicationContext();
        displayIds = new ArrayList<>();
        displayManager = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
        // The callback returns false and handles nothing itself; the handler is here only to
        // choose the main looper for listener delivery, so runOnUiThread in the callbacks runs its
        // runnable at once.
        handler = new Handler(appContext.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
        displayManager.registerDisplayListener(displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Records the id only when DisplayManager can no longer resolve it by the
                        // time this runnable runs, for example a display removed right after being
                        // added.
                        if (displayManager.getDisplay(displayId) == null) {
                            displayIds.add(displayId);
                        }
                        try {
                            Log.d("CaptureProtection", "=> display add event " + displayId);
                        } catch (Exception e) {
                            Log.e("CaptureProtection", "display add event Error with displayId: " + displayId + ", error: " + e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Looking up the position first matters: remove(displayId) with an int
                        // would pick the remove(int index) overload, so id 5 in a two-element list
                        // would throw instead of removing the id.
                        int index = displayIds.indexOf(displayId);
                        if (index > -1) {
                            displayIds.remove(index);
                        }
                        Log.d("CaptureProtection", "=> display remove event " + displayId);
                    }
                });
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Log.d("CaptureProtection", "=> display change event " + displayId);
            }
        }, handler);
        //MITIGATE VIRTUAL DISPLAY INJECTION END
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initialize; without it DisplayManager keeps calling a
        // listener that holds this activity.
        displayManager.unregisterDisplayListener(displayListener);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // Screenshot and recording actions share one routine because FLAG_SECURE covers both.
        if (action.equals("allowScreenshot") || action.equals("allowScreenRecord")) {
            this.allowScreenshot(callbackContext);
            return true;
        }
        if(action.equals("preventScreenshot") || action.equals("preventScreenRecord")) {
            this.preventScreenshot(callbackContext);
            return true;
        }
        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        return false;
    }

    private void preventScreenshot(final CallbackContext callbackContext) {
        // Window flags must change on the UI thread; execute has already returned true, so the
        // JavaScript callback is answered later from here.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    callbackContext.success();
                } catch (Exception ex) {
                    callbackContext.error("preventScreenshot error");
                }
            }
        });
    }

    private void allowScreenshot(final CallbackContext callbackContext) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    callbackContext.success();
                } catch (Exception ex) {
                    callbackContext.error("allowScreenshot error");
                }
            }
        });
    }

}
