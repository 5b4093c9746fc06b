package app.fennevex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that a device gives and Robolectric lacks: an installed WebView package, and a
 * ServiceWorkerController (there is no WebView provider here), and a web view's progress; they are
 * applied in robolectric.properties. Also starts MainActivity as the
 * launcher does and calls plugins as the web app's JavaScript does.
 */
public final class Host {

  private Host() {}

  /** Stands in for the device's ServiceWorkerController; it keeps nothing. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** A device's WebView reports its progress; this one has finished whatever it loaded. */
  @Implements(WebView.class)
  public static class ShadowLoadedWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() {
      return 100;
    }
  }

  /** MainActivity created, started and resumed from this intent, with a WebView installed. */
  public static ActivityController<MainActivity> start(Intent intent) {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  public static MainActivity launch(Intent intent) {
    return start(intent).get();
  }

  public static MainActivity launch() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** Reports the web view's page as loaded to the bridge, then lets the given time pass. */
  public static void pageLoaded(MainActivity activity, long millis) {
    WebView webView = activity.getBridge().getWebView();
    activity.getBridge().getWebViewClient().onPageFinished(webView, webView.getUrl());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  public static String loadedUrl(MainActivity activity) {
    return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
  }

  /** Calls a plugin method the way the web app does, and answers what the bridge sent back. */
  public static JSONObject call(MainActivity activity, String plugin, String method, String options)
      throws Exception {
    WebView webView = activity.getBridge().getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
    shadowOf(plugins.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }
}
