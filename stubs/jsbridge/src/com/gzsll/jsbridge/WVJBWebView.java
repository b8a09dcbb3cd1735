/*
 * Stand-in for com.gzsll.jsbridge.WVJBWebView (the Android WebViewJavascriptBridge library),
 * written for this project because no registry here serves it. Only the members the app calls.
 */
package com.gzsll.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose page can call named Java handlers. The page calls
 * {@code WebViewJavascriptBridge.callHandler(name, data, function(value) {...})}; the handler
 * registered under that name runs on the UI thread with the data, and the value it passes to its
 * callback is handed back to the page's function.
 */
public class WVJBWebView extends WebView {

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    private static final String TAG = "WVJBWebView";
    static final String INTERFACE_NAME = "WVJBInterface";

    static final String BRIDGE_JS = "(function() {"
            + "if (window.WebViewJavascriptBridge) { return; }"
            + "var callbacks = {};"
            + "var uniqueId = 0;"
            + "window.WebViewJavascriptBridge = {"
            + "  callHandler: function(handlerName, data, responseCallback) {"
            + "    if (typeof data === 'function') { responseCallback = data; data = null; }"
            + "    var callbackId = null;"
            + "    if (responseCallback) { callbackId = 'cb_' + (++uniqueId); callbacks[callbackId] = responseCallback; }"
            + "    var json = (data === undefined || data === null) ? null : JSON.stringify(data);"
            + "    " + INTERFACE_NAME + ".callHandler(handlerName, json, callbackId);"
            + "  },"
            + "  _handleResponse: function(callbackId, value) {"
            + "    var cb = callbacks[callbackId];"
            + "    if (cb) { delete callbacks[callbackId]; cb(value); }"
            + "  }"
            + "};"
            + "var pending = window.WVJBCallbacks;"
            + "delete window.WVJBCallbacks;"
            + "if (pending) { for (var i = 0; i < pending.length; i++) { pending[i](window.WebViewJavascriptBridge); } }"
            + "var ev = document.createEvent('Events');"
            + "ev.initEvent('WebViewJavascriptBridgeReady', false, false);"
            + "ev.bridge = window.WebViewJavascriptBridge;"
            + "document.dispatchEvent(ev);"
            + "})();";

    private final Map<String, WVJBHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WVJBWebView(Context context) {
        super(context);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new BridgeInterface(), INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.evaluateJavascript(BRIDGE_JS, null);
            }
        });
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        handlers.put(handlerName, handler);
    }

    private void sendResponse(final String callbackId, Object value) {
        final String script = "WebViewJavascriptBridge._handleResponse("
                + JSONObject.quote(callbackId) + ", " + toJsonValue(value) + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    static String toJsonValue(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof JSONObject || value instanceof JSONArray
                || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return JSONObject.quote(value.toString());
    }

    static Object parseData(String data) {
        if (data == null) {
            return null;
        }
        try {
            JSONTokener tokener = new JSONTokener(data);
            Object value = tokener.nextValue();
            if (tokener.nextClean() != '\0') {
                return data;
            }
            return value == JSONObject.NULL ? null : value;
        } catch (JSONException e) {
            return data;
        }
    }

    /** The object the page reaches as {@code WVJBInterface}. */
    public class BridgeInterface {

        @JavascriptInterface
        public void callHandler(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WVJBHandler handler = handlers.get(handlerName);
                    if (handler == null) {
                        Log.w(TAG, "No handler for " + handlerName);
                        return;
                    }
                    WVJBResponseCallback callback = null;
                    if (callbackId != null) {
                        callback = new WVJBResponseCallback() {
                            @Override
                            public void callback(Object result) {
                                sendResponse(callbackId, result);
                            }
                        };
                    }
                    handler.request(parseData(data), callback);
                }
            });
        }
    }
}
