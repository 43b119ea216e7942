package com.siemens.cordova.plugin.connectionservicedesigo;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.siemens.desigocc.desigocc;

import org.apache.cordova.Config;
import org.apache.cordova.ExposedJsApi;

/** The web app's side of Cordova's bridge, as cordova.js uses it: gap_init, exec, retrieveJsMessages. */
final class WebApp {

    private final ExposedJsApi bridge;
    private final int secret;
    private int callbacks;

    WebApp(desigocc activity) {
        // The Cordova WebView is the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The gap_init prompt answers with the bridge secret, which every later bridge call must
        // carry.
        webView.getWebChromeClient().onJsPrompt(webView, Config.getStartUrl(), "0", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec: the plugin's answer to this call as the bridge encodes it ("S01 id ...", "F09 id ..."), and what follows. */
    String exec(String service, String action, String args) throws Exception {
        // Ids such as "ConnectionService1" are unique per call, so answers can be told apart.
        String callbackId = service + ++callbacks;
        String messages = bridge.exec(secret, service, action, callbackId, args);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s, until the messages hold this call's id between spaces.
        while ((messages == null || !messages.contains(" " + callbackId + " ")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            messages = bridge.retrieveJsMessages(secret, false);
        }
        if (messages == null) return null;
        // Going back 3 characters from the space before the id takes in the status code. For
        // example, "S01 ConnectionService1 ..." starts at "S01".
        return messages.substring(messages.indexOf(" " + callbackId + " ") - 3);
    }
}
