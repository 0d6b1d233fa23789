/*
 * Runs the plugin calls listed in the calls system property against a Robolectric activity, then
 * prints each reply and the window's secure flag. Plugins are found by service name in the app's
 * config.xml, made once and reused. State such as FLAG_SECURE therefore carries from one call to
 * the next.
 */
package net.velberio.tua;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Cordova's part for the calls given in -Dcalls: "service action [json args]", separated by ';'.
 * A $ in the arguments stands for the message of the call before.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        Map<String, CordovaPlugin> plugins = new HashMap<>();
        // previous starts empty and holds the message of the last result printed. With 'KeyKeeper
        // encrypt ["x"]; KeyKeeper decrypt [$]', the second call gets the ciphertext.
        String previous = "";
        for (String call : System.getProperty("calls", "").split(";")) {
            // The limit of 3 keeps spaces inside the arguments: 'KeyKeeper encrypt ["a b"]' splits
            // into service, action and '["a b"]'.
            String[] parts = call.trim().split(" ", 3);
            CordovaPlugin plugin = plugins.get(parts[0]);
            // A plugin is created only when the map had none for the service, and is then stored,
            // so each service is initialized once. privateInitialize gets config.xml's preferences
            // and a null webview.
            for (PluginEntry entry : parser.getPluginEntries()) {
                if (plugin == null && entry.service.equals(parts[0])) {
                    plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
                    plugin.privateInitialize(entry.service, cordova, null, parser.getPreferences());
                    plugins.put(entry.service, plugin);
                }
            }
            ResultKeeper callback = new ResultKeeper();
            // quote turns the previous message into a JSON string literal with quotes and escapes,
            // so each $ becomes, for example, "abc". A call with no arguments gets '[]'.
            String rawArgs = parts.length > 2 ? parts[2].replace("$", JSONObject.quote(previous)) : "[]";
            boolean handled = plugin.execute(parts[1], rawArgs, callback);
            System.out.println(parts[0] + "." + parts[1] + " " + rawArgs + " -> handled: " + handled);
            for (PluginResult result : callback.results) {
                previous = result.getStrMessage();
                // getStatus returns an ordinal, and values() maps it back to a name such as OK or
                // ERROR.
                System.out.println("  " + PluginResult.Status.values()[result.getStatus()] + ": " + previous);
            }
            boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
            System.out.println("  window secure: " + secure);
        }
    }
}
