package app.fennevex.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.fennevex.mobile.auth.AuthPlugin;
import app.fennevex.mobile.blocker.BlockerPlugin;
import app.fennevex.mobile.share.SharePlugin;
import app.fennevex.mobile.share.ShareQueue;
import app.fennevex.mobile.share.ShareReceiverActivity;
import app.fennevex.mobile.widgets.WidgetsPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  /**
   * Names the intent extra carrying a path inside the app to open, as a widget's button sends
   * it.
   */
  public static final String EXTRA_OPEN_PATH = "app.fennevex.mobile.OPEN_PATH";

  /** Action for opening a path inside the app; it shares its value with the extra's name. */
  public static final String ACTION_OPEN_PATH = EXTRA_OPEN_PATH;

  /**
   * Flag set when the blocker sends the user to the blocked screen; the blocked site rides in
   * {@link #EXTRA_BLOCKED_SITE}.
   */
  public static final String EXTRA_BLOCKED = "app.fennevex.mobile.BLOCKED";

  public static final String EXTRA_BLOCKED_SITE = "app.fennevex.mobile.BLOCKED_SITE";

  /**
   * Set after the blocked screen or a widget's path has been opened, so the next share check
   * does not cover it. That check is skipped and the flag cleared; any later one proceeds.
   */
  private boolean skipShareOnce = false;

  /**
   * A cover over the window hides WebView's creation and first paint, holding one screen from
   * start until the app is revealed.
   */
  private static final long LAUNCH_COVER_MIN_MS = 1_100L;
  private static final long LAUNCH_COVER_SETTLE_MS = 180L;
  private static final long LAUNCH_COVER_MAX_MS = 20_000L;

  private View launchCover;
  private long launchCoverShownAt;
  private WebViewListener launchListener;
  /**
   * A separate Runnable from revealAnyway, though both run revealApp, so cancelling a pending
   * reveal on a new page load leaves the fallback in place. Each is held in a field because
   * removeCallbacks matches by identity, and a fresh method reference would not match.
   */
  private final Runnable revealApp = this::revealApp;
  private final Runnable revealAnyway = this::revealApp;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Installed before super.onCreate(), as the splash screen library requires.
    SplashScreen.installSplashScreen(this);

    // Registered before super.onCreate(), where the bridge is set up, so the web layer can
    // call them.
    registerPlugin(SharePlugin.class);
    registerPlugin(BlockerPlugin.class);
    registerPlugin(WidgetsPlugin.class);
    // Sign-in returns to us through our own scheme.
    registerPlugin(AuthPlugin.class);
    super.onCreate(savedInstanceState);
    protectSystemBars();
    // Only on a fresh start; an activity recreated from saved state shows no cover.
    if (savedInstanceState == null) showLaunchCover();

    // Let media in the web layer play without a user gesture.
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    if (webView != null) webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

    // Open whatever the launching intent asks for.
    openFromIntent(getIntent());
  }

  /**
   * Draws edge to edge under transparent system bars with dark icons, and pads the content clear
   * of the bars, display cutouts and the keyboard.
   */
  private void protectSystemBars() {
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightStatusBars(true);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightNavigationBars(true);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    // These contrast setters exist only from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setStatusBarContrastEnforced(false);
      getWindow().setNavigationBarContrastEnforced(false);
    }

    View root = findViewById(android.R.id.content);
    // Paint under the bars so no gap shows around the padded content.
    root.setBackgroundColor(Color.rgb(248, 249, 246));
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets unionBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
      Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
      view.setPadding(
          unionBars.left,
          unionBars.top,
          unionBars.right,
          Math.max(unionBars.bottom, ime.bottom));
      // Consumed, so views below do not pad for the same insets again.
      return WindowInsetsCompat.CONSUMED;
    });
    // Asks for insets now, so the listener runs without waiting for the next change.
    ViewCompat.requestApplyInsets(root);
  }

  /** Shows the launch cover above the WebView until its first page has loaded. */
  private void showLaunchCover() {
    ViewGroup root = (ViewGroup) getWindow().getDecorView();
    // Inflated against the decor view but attached separately, full size, so it sits above the
    // content.
    launchCover = getLayoutInflater().inflate(R.layout.launch_loading, root, false);
    root.addView(launchCover, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    launchCoverShownAt = SystemClock.uptimeMillis();

    // Start the mark's animation once the view is attached.
    final ImageView mark = launchCover.findViewById(R.id.launch_mark);
    // Posted so the drawable starts once the view is attached.
    mark.post(() -> {
      Drawable drawable = mark.getDrawable();
      if (drawable instanceof Animatable) ((Animatable) drawable).start();
    });

    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    if (webView != null) {
      // Match the WebView's background to the cover, so an early frame is not white.
      webView.setBackgroundColor(Color.rgb(248, 249, 246));
    }

    if (getBridge() != null) {
      launchListener = new WebViewListener() {
        @Override
        public void onPageStarted(WebView webView) {
          // A new page load cancels a pending reveal, so the cover stays until that page finishes.
          if (launchCover != null) launchCover.removeCallbacks(revealApp);
        }

        @Override
        public void onPageLoaded(WebView webView) {
          scheduleReveal();
        }
      };
      // Removed again in revealApp.
      getBridge().addWebViewListener(launchListener);
    }

    // Reveal anyway if no page ever finishes loading.
    launchCover.postDelayed(revealAnyway, LAUNCH_COVER_MAX_MS);
  }

  private void scheduleReveal() {
    if (launchCover == null) return;
    // Keeps the cover up at least LAUNCH_COVER_MIN_MS from when it was shown, and always SETTLE_MS
    // after a load. A load at 400 ms gives 1100 - 400 = 700 ms of delay; one at 1500 ms gives
    // -400, so the delay is 180 ms.
    long remaining = LAUNCH_COVER_MIN_MS
        - (SystemClock.uptimeMillis() - launchCoverShownAt);
    long delay = Math.max(LAUNCH_COVER_SETTLE_MS, remaining);
    launchCover.removeCallbacks(revealApp);
    launchCover.postDelayed(revealApp, delay);
  }

  private void revealApp() {
    // launchCover is nulled before the fade, so a second call from the other runnable, or a later
    // onPageLoaded, returns early here or in scheduleReveal.
    if (launchCover == null) return;
    View cover = launchCover;
    launchCover = null;
    cover.removeCallbacks(revealApp);
    cover.removeCallbacks(revealAnyway);
    if (getBridge() != null && launchListener != null) {
      getBridge().removeWebViewListener(launchListener);
      launchListener = null;
    }
    // Fade the cover out, then remove it.
    cover.animate()
        .alpha(0f)
        .setDuration(280L)
        .withEndAction(() -> {
          // The parent may already be gone; then nothing is removed.
          ViewGroup parent = (ViewGroup) cover.getParent();
          if (parent != null) parent.removeView(cover);
        });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    openFromIntent(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Re-reads the current intent on every start. Each opener removes its extra once it succeeds,
    // so a destination is not reloaded, while a failed one is retried.
    openFromIntent(getIntent());
  }

  // The blocked screen, a widget's path or a pending share: one of these is opened per intent,
  // so they never cross.
  private void openFromIntent(Intent intent) {
    // Sign-in comes back through our own scheme; the auth plugin handles it, so it is not a
    // destination here.
    if (isAuthReturn(intent)) return;

    // Checked before the path extra, so an intent carrying both opens only the blocked screen.
    if (intent != null && intent.getBooleanExtra(EXTRA_BLOCKED, false)) {
      // Once the blocked screen opens, the next share check must not pull it away.
      if (openBlocked(intent)) skipShareOnce = true;
      return;
    }
    if (intent != null && intent.hasExtra(EXTRA_OPEN_PATH)) {
      // A tap's destination stands; the next share check must not cover it.
      if (openPath(intent)) skipShareOnce = true;
      return;
    }
    // Consumes the skip: the next call after a blocked or path open returns without opening a
    // share, then later calls proceed.
    if (skipShareOnce) {
      skipShareOnce = false;
      return;
    }
    openShare(intent);
  }

  /** Is this our own scheme handed back from sign-in? (app.fennevex.mobile://auth) */
  private static boolean isAuthReturn(Intent intent) {
    if (intent == null) return false;
    Uri data = intent.getData();
    if (data == null) return false;
    // Both the scheme and the host must match exactly.
    return AuthPlugin.RETURN_SCHEME.equals(data.getScheme())
        && AuthPlugin.RETURN_HOST.equals(data.getHost());
  }

  /**
   * Loads the blocked screen in the web view, naming the blocked site if one came with the
   * intent.
   */
  private boolean openBlocked(Intent intent) {
    // Falls back to the app URL when the server URL is null or empty.
    String serverUrl = bridge == null ? null : bridge.getServerUrl();
    if (serverUrl == null || serverUrl.isEmpty()) serverUrl = bridge == null ? null : bridge.getAppUrl();
    if (serverUrl == null || serverUrl.isEmpty()) {
      Log.w("FennevexBlocker", "no address to open the blocked screen at");
      return false;
    }

    WebView webView = bridge == null ? null : bridge.getWebView();
    if (webView == null) {
      Log.w("FennevexBlocker", "no web view yet; will try again on start");
      return false;
    }

    String current = webView.getUrl();
    // Already on the blocked screen: both extras are dropped without reloading, and this still
    // counts as opened.
    if (current != null && current.contains("/blocked")) {
      if (intent != null) {
        intent.removeExtra(EXTRA_BLOCKED);
        intent.removeExtra(EXTRA_BLOCKED_SITE);
      }
      return true;
    }

    // encodedPath replaces any path the server URL had.
    Uri.Builder url = Uri.parse(serverUrl).buildUpon()
        .encodedPath("/blocked");
    String site = intent == null ? null : intent.getStringExtra(EXTRA_BLOCKED_SITE);
    if (site != null && !site.isEmpty()) url.appendQueryParameter("site", site);

    // Accept cookies so the page opens signed in.
    String target = url.build().toString();
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(webView, true);
    cookies.flush();

    // Any page still loading is stopped first. While the cover is up, this load's onPageStarted
    // cancels a pending reveal.
    webView.stopLoading();
    webView.loadUrl(target);
    // Only the flag is removed; without it the site extra is never read again.
    if (intent != null) intent.removeExtra(EXTRA_BLOCKED);
    return true;
  }

  /** Loads the path a widget's button named, on the host the app is served from. */
  private boolean openPath(Intent intent) {
    String path = intent.getStringExtra(EXTRA_OPEN_PATH);
    // Only a path on our own host passes here. Anything else is treated as no destination.
    if (path == null || !path.startsWith("/") || path.startsWith("//")
        || path.contains("\\")) {
      // A rejected path loses its extra, so onStart does not retry it. Returning false leaves
      // skipShareOnce as it was.
      intent.removeExtra(EXTRA_OPEN_PATH); return false;
    }

    String serverUrl = bridge == null ? null : bridge.getServerUrl();
    if (serverUrl == null || serverUrl.isEmpty()) serverUrl = bridge == null ? null : bridge.getAppUrl();
    if (serverUrl == null || serverUrl.isEmpty()) {
      Log.w("FennevexWidgets", "no address to open the widget's link at");
      // The extra is kept here and below, so the next onStart tries again.
      return false;
    }

    WebView webView = bridge == null ? null : bridge.getWebView();
    if (webView == null) {
      Log.w("FennevexWidgets", "no web view yet; will try again on start");
      return false;
    }

    Uri current = Uri.parse(serverUrl);
    String target = current.getScheme() + "://" + current.getEncodedAuthority() + path;

    // Accept cookies so the page opens signed in.
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(webView, true);
    cookies.flush();

    webView.stopLoading();
    webView.loadUrl(target);
    intent.removeExtra(EXTRA_OPEN_PATH);
    return true;
  }

  /**
   * Opens the share sheet for a share carried by this intent or, failing that, the one waiting
   * in the share queue. The queue entry is cleared once the sheet is loading.
   */
  private void openShare(Intent intent) {
    String id = null, title = null, text = null, areaId = null;
    int also = 0;
    boolean media = false;
    // A share carried by the intent wins over the queue; its other extras are read only when its
    // id is non-empty.
    if (intent != null) {
      id = intent.getStringExtra(ShareReceiverActivity.EXTRA_SHARE_ID);
      if (id != null && !id.isEmpty()) {
        also = intent.getIntExtra(ShareReceiverActivity.EXTRA_ALSO, 0);
        media = intent.getBooleanExtra(ShareReceiverActivity.EXTRA_MEDIA, false);
        title = intent.getStringExtra(ShareReceiverActivity.EXTRA_TITLE);
        text = intent.getStringExtra(ShareReceiverActivity.EXTRA_TEXT);
        areaId = intent.getStringExtra(ShareReceiverActivity.EXTRA_PREFILL_AREA_ID);
      } else {
        id = null;
      }
    }

    // Nothing arrived by this intent - ask the queue for a share still waiting.
    if (id == null || id.isEmpty()) {
      JSONObject open = ShareQueue.peekOpen(this);
      if (open == null) return;
      id = open.optString("id", null);
      if (id == null || id.isEmpty()) return;
      also = open.optInt("also", 0);
      media = open.optBoolean("media", false);
      title = emptyToNull(open.optString("title", null));
      text = emptyToNull(open.optString("text", null));
      areaId = emptyToNull(open.optString("areaId", null));
    }

    String serverUrl = bridge == null ? null : bridge.getServerUrl();
    if (serverUrl == null || serverUrl.isEmpty()) serverUrl = bridge == null ? null : bridge.getAppUrl();
    if (serverUrl == null || serverUrl.isEmpty()) {
      // Returns before clearOpen, so the queued share waits for a later try.
      Log.w("FennevexShare", "no address to open the sheet at; it stays on the shelf");
      return;
    }

    // The share's fields ride as query parameters on /share.
    Uri.Builder url = Uri.parse(serverUrl).buildUpon()
        .encodedPath("/share")
        .appendQueryParameter("id", id);
    // A count of zero or less is left out of the URL.
    if (also > 0) url.appendQueryParameter("n", String.valueOf(also));
    if (title != null) url.appendQueryParameter("title", title);
    if (text != null) url.appendQueryParameter("text", text);
    if (media) url.appendQueryParameter("media", "1");
    if (areaId != null && !areaId.isEmpty()) url.appendQueryParameter("area", areaId);
    String target = url.build().toString();

    WebView webView = bridge == null ? null : bridge.getWebView();
    if (webView == null) {
      Log.w("FennevexShare", "no web view yet; the share stays on the shelf");
      return;
    }

    // Accept cookies so the sheet opens signed in.
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(webView, true);
    cookies.flush();

    webView.stopLoading();
    webView.loadUrl(target);
    if (intent != null) {
      intent.removeExtra(ShareReceiverActivity.EXTRA_SHARE_ID);
    }
    // Runs after the load has started, even when the share came from the intent rather than the
    // queue.
    ShareQueue.clearOpen(this);
  }

  /**
   * Treats the literal string "null" as absent too, as well as null and "".
   */
  private static String emptyToNull(String value) {
    return (value == null || value.isEmpty() || "null".equals(value)) ? null : value;
  }
}
