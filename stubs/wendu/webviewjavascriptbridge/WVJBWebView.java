// Stand-in for wendu.webviewjavascriptbridge.WVJBWebView (the library is not served): a WebView
// with a JavaScript bridge, written for the members PluggableWidgetControl uses.
package wendu.webviewjavascriptbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView whose page and native code call each other's named handlers.
 *
 * <p>Page side: when a page has finished loading, the view injects the object
 * {@code window.WebViewJavascriptBridge} with {@code registerHandler(name, function(data,
 * responseCallback))} and {@code callHandler(name, data[, function(responseData)])}, then runs the
 * functions queued in {@code window.WVJBCallbacks} and fires the document event
 * {@code WebViewJavascriptBridgeReady}. Data crosses the bridge as JSON, so a page that sends a
 * string gets a Java String in the native handler.
 *
 * <p>Native side: {@link #registerHandler} and {@link #callHandler}. Calls made before the page
 * has finished loading wait and are delivered once the bridge is injected. Native handlers and
 * callbacks run on the main thread.
 *
 * <p>The page reaches native code through the JavaScript interface object named
 * {@link #JAVASCRIPT_INTERFACE_NAME} ({@link JavascriptBridge}). Where no JavaScript runs (as under
 * Robolectric), a test plays the page by calling that object, from {@link #getJavascriptBridge()},
 * directly: {@code send("sendResults", "\"result\"", "")}.
 */
public class WVJBWebView extends WebView {
    /** The name of the JavaScript interface object in the page's window. */
    public static final String JAVASCRIPT_INTERFACE_NAME = "WVJBNative";

    private static final String BRIDGE_SCRIPT = "(function() {\n"
            + "  if (window.WebViewJavascriptBridge) { return; }\n"
            + "  var handlers = {};\n"
            + "  var responseCallbacks = {};\n"
            + "  var nextCallbackId = 0;\n"
            + "  function toJson(value) { return JSON.stringify(value === undefined ? null : value); }\n"
            + "  window.WebViewJavascriptBridge = {\n"
            + "    registerHandler: function(name, handler) { handlers[name] = handler; },\n"
            + "    callHandler: function(name, data, responseCallback) {\n"
            + "      if (typeof data === 'function') { responseCallback = data; data = null; }\n"
            + "      var callbackId = '';\n"
            + "      if (responseCallback) {\n"
            + "        callbackId = 'js_cb_' + (++nextCallbackId);\n"
            + "        responseCallbacks[callbackId] = responseCallback;\n"
            + "      }\n"
            + "      " + JAVASCRIPT_INTERFACE_NAME + ".send(name, toJson(data), callbackId);\n"
            + "    },\n"
            + "    _handleMessageFromNative: function(message) {\n"
            + "      var handler = handlers[message.handlerName];\n"
            + "      if (!handler) { return; }\n"
            + "      handler(message.data, function(responseData) {\n"
            + "        if (message.callbackId) {\n"
            + "          " + JAVASCRIPT_INTERFACE_NAME + ".response(message.callbackId, toJson(responseData));\n"
            + "        }\n"
            + "      });\n"
            + "    },\n"
            + "    _handleResponseFromNative: function(callbackId, responseData) {\n"
            + "      var callback = responseCallbacks[callbackId];\n"
            + "      if (!callback) { return; }\n"
            + "      delete responseCallbacks[callbackId];\n"
            + "      callback(responseData);\n"
            + "    }\n"
            + "  };\n"
            + "  var queued = window.WVJBCallbacks || [];\n"
            + "  delete window.WVJBCallbacks;\n"
            + "  for (var i = 0; i < queued.length; i++) { queued[i](window.WebViewJavascriptBridge); }\n"
            + "  document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));\n"
            + "})();";

    /** A native handler that the page calls by name. */
    public interface WVJBHandler {
        void handler(Object data, WVJBResponseCallback callback);
    }

    /** Receives the other side's answer to a call. */
    public interface WVJBResponseCallback {
        void onResult(Object data);
    }

    private final Map<String, WVJBHandler> handlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<>();
    private final List<String> pendingScripts = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final JavascriptBridge javascriptBridge = new JavascriptBridge();
    private boolean bridgeReady;
    private int nextCallbackId;

    public WVJBWebView(Context context) {
        super(context);
        setUpBridge();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpBridge();
    }

    public WVJBWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpBridge();
    }

    private void setUpBridge() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(javascriptBridge, JAVASCRIPT_INTERFACE_NAME);
        // Each page load starts without the bridge; it is injected when the page has finished.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                bridgeReady = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                evaluateJavascript(BRIDGE_SCRIPT, null);
                bridgeReady = true;
                for (String script : pendingScripts) {
                    evaluateJavascript(script, null);
                }
                pendingScripts.clear();
            }
        });
    }

    /** The object the page calls as window.WVJBNative (for tests that play the page). */
    public JavascriptBridge getJavascriptBridge() {
        return javascriptBridge;
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    /** Calls the page's handler; callback, if any, gets the page's answer. */
    public void callHandler(String handlerName, Object data, WVJBResponseCallback callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data == null ? JSONObject.NULL : JSONObject.wrap(data));
            if (callback != null) {
                String callbackId = "native_cb_" + (++nextCallbackId);
                responseCallbacks.put(callbackId, callback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Data cannot be sent to the page: " + data, e);
        }
        runScript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");");
    }

    private void runScript(String script) {
        if (bridgeReady) {
            evaluateJavascript(script, null);
        } else {
            pendingScripts.add(script);
        }
    }

    /** The JSON text of a value, as the page reads it. */
    private static String toJson(Object value) {
        String array = new JSONArray().put(value == null ? JSONObject.NULL : JSONObject.wrap(value)).toString();
        return array.substring(1, array.length() - 1);
    }

    /** The value of JSON text from the page: String, Number, Boolean, JSONObject, JSONArray or null. */
    private static Object fromJson(String json) {
        if (json == null) return null;
        try {
            Object value = new JSONTokener(json).nextValue();
            return value == JSONObject.NULL ? null : value;
        } catch (JSONException e) {
            return json;
        }
    }

    private void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * The page's way in (window.WVJBNative). Its methods may be called on any thread; the native
     * handlers and callbacks run on the main thread.
     */
    public class JavascriptBridge {
        /**
         * Calls the native handler handlerName with data (JSON text). A non-empty callbackId is
         * the page's callback for the handler's answer.
         */
        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            runOnMainThread(() -> {
                WVJBHandler handler = handlers.get(handlerName);
                if (handler == null) return;
                handler.handler(fromJson(data), responseData -> {
                    if (callbackId != null && !callbackId.isEmpty()) {
                        runScript("WebViewJavascriptBridge._handleResponseFromNative("
                                + JSONObject.quote(callbackId) + ", " + toJson(responseData) + ");");
                    }
                });
            });
        }

        /** The page's answer (JSON text) to a native callHandler with a callback. */
        @JavascriptInterface
        public void response(final String callbackId, final String data) {
            runOnMainThread(() -> {
                WVJBResponseCallback callback = responseCallbacks.remove(callbackId);
                if (callback != null) callback.onResult(fromJson(data));
            });
        }
    }
}
