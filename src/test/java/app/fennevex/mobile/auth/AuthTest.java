/*
 * Checks how the bridge's web view client treats sign-in. An authorize URL is refused in the web
 * view and opened as an external VIEW intent instead. It opens as a Custom Tab when an installed
 * browser offers that service, and as a plain view otherwise. Other pages stay in the web view. It
 * also checks that the app's own scheme resolves to MainActivity, and that only the auth host on
 * that scheme stops the open-path extra from being loaded.
 */
package app.fennevex.mobile.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import app.fennevex.mobile.Host;
import app.fennevex.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

  /**
   * This is the sign-in start the tests navigate to; signIn expects it back unchanged as the
   * opened intent's data.
   */
  private static final String AUTHORIZE = "https://id.example.org/auth/v1/authorize?provider=google";

  /** The app with a browser installed; one that offers Custom Tabs has their service too. */
  private static MainActivity withBrowser(boolean customTabs) {
    MainActivity activity = Host.launch();
    ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
    IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
    view.addCategory(Intent.CATEGORY_DEFAULT);
    view.addCategory(Intent.CATEGORY_BROWSABLE);
    view.addDataScheme("http");
    view.addDataScheme("https");
    // The browser needs both an activity and a VIEW filter for http and https, with DEFAULT and
    // BROWSABLE, so that queries for a web link find it.
    packages.addActivityIfNotPresent(browser);
    packages.addIntentFilterForActivity(browser, view);
    // Custom Tabs support is found by querying services for this action, so registering the
    // service is what separates the two browser cases.
    if (customTabs) {
      ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
      packages.addServiceIfNotPresent(tabs);
      packages.addIntentFilterForService(tabs,
          new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }
    return activity;
  }

  /** The web view is about to follow a link: the bridge's client decides. */
  private static boolean navigate(MainActivity activity, String url) {
    // Following WebViewClient's contract, true means the client kept the URL out of the web view
    // and handled it itself.
    return activity.getBridge().getWebViewClient()
        .shouldOverrideUrlLoading(activity.getBridge().getWebView(), url);
  }

  /** The sign-in's start is taken out of the web view; answers what it opened instead. */
  private static Intent signIn(MainActivity activity) {
    assertTrue(navigate(activity, AUTHORIZE));
    // getNextStartedActivity removes the intent it returns, so each started activity is seen once,
    // and null means nothing was started.
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(AUTHORIZE, opened.getDataString());
    return opened;
  }

  @Test
  public void signInLeavesTheWebViewForACustomTab() {
    MainActivity activity = withBrowser(true);
    Intent tab = signIn(activity);
    // The tab intent is pinned to the browser's package and carries a session extra, while the web
    // view itself stays on the server root.
    assertEquals("org.example.browser", tab.getPackage());
    assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    assertEquals("http://localhost:8080", Host.loadedUrl(activity));
  }

  @Test
  public void withAPlainBrowserSignInOpensAsAView() {
    assertFalse(signIn(withBrowser(false)).hasExtra(CustomTabsIntent.EXTRA_SESSION));
  }

  @Test
  public void otherPagesLoadInTheWebView() {
    MainActivity activity = withBrowser(true);
    // False lets the web view load the page itself, and nothing is started outside the app.
    assertFalse(navigate(activity, "http://localhost:8080/today"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void theReturnLinkReachesTheAppAndOpensNothingThere() {
    MainActivity activity = Host.launch();
    // The return link must resolve to MainActivity. Launched with it, MainActivity ignores the
    // open-path extra and stays on the server root.
    Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("app.fennevex.mobile://auth?code=abc"))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    assertEquals(MainActivity.class.getName(),
        activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);

    back.putExtra(MainActivity.EXTRA_OPEN_PATH, "/today");
    assertEquals("http://localhost:8080", Host.loadedUrl(Host.launch(back)));
    // Another host on the same scheme is no return: the path opens as usual.
    Intent other = new Intent(back).setData(Uri.parse("app.fennevex.mobile://share?code=abc"));
    // With the share host in place of auth, the same extra loads /today under the server.
    assertEquals("http://localhost:8080/today", Host.loadedUrl(Host.launch(other)));
  }
}
