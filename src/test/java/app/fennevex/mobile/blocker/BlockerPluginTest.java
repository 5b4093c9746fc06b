/*
 * Drives the FennevexBlocker plugin through the same JavaScript bridge the web app uses, by way of
 * Host.call. Each method's answer is checked against state seeded in Robolectric's shadows: app
 * ops, overlay and notification settings, installed launcher apps with icons, and the shared
 * preferences the sites service reads. The bridge answers with a JSON object holding success, data
 * and error. Tests read data for results, and success or error.message for rejections.
 */
package app.fennevex.mobile.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;

import app.fennevex.mobile.Host;
import app.fennevex.mobile.MainActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BlockerPluginTest {

  private static JSONObject call(MainActivity activity, String method, String options) throws Exception {
    return Host.call(activity, "FennevexBlocker", method, options);
  }

  /**
   * Collecting into a set makes the checks ignore the order and any repeats in the plugin's
   * arrays.
   */
  private static Set<String> strings(JSONArray array) {
    Set<String> out = new HashSet<>();
    for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
    return out;
  }

  /** An installed app with a launcher activity under this label, and a plain icon. */
  private static void install(Context context, String packageName, String label) {
    // Launcher queries answer with this ResolveInfo, so a name can be matched against the label.
    // The solid colour drawable gives icon encoding something to draw.
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    info.activityInfo.name = packageName + ".Main";
    info.nonLocalizedLabel = label;
    shadowOf(context.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.RED));
  }

  @Test
  public void channelsExistOnceTheAppHasStarted() {
    // Capacitor calls the plugin's load() when it registers the plugin during launch. load()
    // creates the channels, so they exist without calling any plugin method.
    MainActivity activity = Host.launch();
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    assertEquals("Check-ins", manager.getNotificationChannel("checkins").getName().toString());
    assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("focus").getImportance());
  }

  @Test
  public void accessAnswersEachGrant() throws Exception {
    // This seeds one granted access and two refused ones; the rest keep Robolectric's defaults.
    // Under those defaults only sitesBuilt also reads true, since the service is declared.
    MainActivity activity = Host.launch();
    shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    ShadowSettings.setCanDrawOverlays(false);
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);

    JSONObject data = call(activity, "access", "{}").getJSONObject("data");
    assertTrue(data.getBoolean("usage"));
    assertFalse(data.getBoolean("overApps"));
    assertFalse(data.getBoolean("notifications"));
    assertFalse(data.getBoolean("sites"));
    assertTrue(data.getBoolean("sitesBuilt"));
    assertFalse(data.getBoolean("microphone"));
    assertFalse(data.getBoolean("camera"));
  }

  @Test
  public void openAccessStartsTheSettingsScreenAndRejectsAnUnknownOne() throws Exception {
    MainActivity activity = Host.launch();
    // Each accepted value is paired with the settings action its screen should start. The loop
    // checks success and pops each started intent in turn.
    String[][] screens = {
      {"usage", Settings.ACTION_USAGE_ACCESS_SETTINGS},
      {"overApps", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
      {"notifications", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
      {"sites", Settings.ACTION_ACCESSIBILITY_SETTINGS},
      {"app", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
    };
    for (String[] screen : screens) {
      assertTrue(call(activity, "openAccess", "{\"which\":\"" + screen[0] + "\"}").getBoolean("success"));
      assertEquals(screen[1], shadowOf(activity).getNextStartedActivity().getAction());
    }

    // An unknown value is rejected with a message that names it, and no activity is started.
    JSONObject unknown = call(activity, "openAccess", "{\"which\":\"radio\"}");
    assertFalse(unknown.getBoolean("success"));
    assertTrue(unknown.getJSONObject("error").getString("message").contains("radio"));
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void resolveAppsTakesTableNamesLabelsAndPackagesButNeverThisApp() throws Exception {
    MainActivity activity = Host.launch();
    install(activity, "org.example.calm", "Calmly");

    // The names cover a table name, a label matched despite spaces and case, a package that is not
    // installed, the app's own package, and a spaced variant. The uninstalled package still passes
    // through, and the app's own package is left out.
    JSONObject data = call(activity, "resolveApps",
        "{\"names\":[\"YouTube\",\" calmly \",\"org.example.reader\",\"app.fennevex.mobile\",\"You Tube\"]}")
        .getJSONObject("data");
    assertEquals(new HashSet<>(Arrays.asList("com.google.android.youtube", "org.example.calm",
        "org.example.reader")), strings(data.getJSONArray("packages")));
  }

  @Test
  public void iconsAreDataUrlsOfInstalledPackagesOnly() throws Exception {
    MainActivity activity = Host.launch();
    install(activity, "org.example.calm", "Calmly");

    // Only the installed package gets an icon; org.example.gone is absent from the map, not mapped
    // to an empty value.
    JSONObject icons = call(activity, "icons", "{\"packages\":[\"org.example.calm\",\"org.example.gone\"]}")
        .getJSONObject("data").getJSONObject("icons");
    assertEquals(1, icons.length());
    String url = icons.getString("org.example.calm");
    assertTrue(url.startsWith("data:image/png;base64,"));
    // A PNG file starts with one non-ASCII byte followed by the letters PNG, so bytes 1 to 3
    // confirm the encoding.
    byte[] png = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
    assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
  }

  @Test
  public void setSitesKeepsTheHostsForTheServiceAndDropsJunk() throws Exception {
    MainActivity activity = Host.launch();

    // Scheme, path, port, a leading www or m, and letter case are dropped from each site, and
    // mobile.de keeps both its parts. Text with spaces, bare localhost and the empty string give
    // no host at all.
    JSONObject data = call(activity, "setSites",
        "{\"sites\":[\"https://www.YouTube.com/watch?v=1\",\"m.reddit.com:443/r\",\"mobile.de\",\"not a site\",\"localhost\",\"\"]}")
        .getJSONObject("data");
    Set<String> hosts = new HashSet<>(Arrays.asList("youtube.com", "reddit.com", "mobile.de"));
    assertEquals(hosts, strings(data.getJSONArray("sites")));
    // The reply and the stored preference set must hold the same hosts, because the accessibility
    // service reads the stored one.
    assertEquals(hosts, BlockerSites.blocked(activity));
  }
}
