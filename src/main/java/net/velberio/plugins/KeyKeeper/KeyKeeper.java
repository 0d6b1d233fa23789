/*
 * A Cordova plugin that sends the actions encrypt, decrypt and decryptRecovery to an
 * EncryptionProvider and reports the string it returns. The provider is built in initialize from
 * the application context, so execute depends on initialize having run. A null result becomes an
 * error such as 'decrypt failed', and any other string becomes a success.
 */
package net.velberio.plugins.KeyKeeper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class KeyKeeper extends CordovaPlugin {

    private EncryptionProvider provider;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        provider = new EncryptionProvider(cordova.getActivity().getApplicationContext(), cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        String result;
        switch (action) {
            case "encrypt":
                // getString(0) throws JSONException when args is empty, and execute passes it on
                // instead of reporting it through the callback.
                result = provider.encrypt(args.getString(0));
                break;
            case "decrypt":
                result = provider.decrypt(args.getString(0));
                break;
            case "decryptRecovery":
                result = provider.decryptRecovery(args.getString(0));
                break;
            default:
                // Returning false without calling the callback tells Cordova the action is not
                // handled.
                return false;
        }
        if (result == null) {
            callbackContext.error(action + " failed");
        } else {
            callbackContext.success(result);
        }
        return true;
    }
}
