/*
 * CallbackContext sends success and error through sendPluginResult, so overriding it catches every
 * reply in results.
 */
package net.velberio.tua;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/** The host's part of a call: keeps each result that the plugin sends back. */
public class ResultKeeper extends CallbackContext {

    public final List<PluginResult> results = new ArrayList<>();

    public ResultKeeper() {
        // The null webview is never reached, because sendPluginResult is overridden.
        super("callback", null);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        results.add(pluginResult);
    }
}
