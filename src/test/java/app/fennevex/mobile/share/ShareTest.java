/*
 * Tests the share path end to end. ShareReceiverActivity takes a share-sheet, selected-text or
 * shortcut intent and files each item in ShareQueue, copying media into its folder. It then
 * finishes and starts MainActivity with the first item's id and extras. MainActivity turns these
 * into a /share page URL, from its intent or from a handoff left in the queue. The FennevexShare
 * plugin lists and takes queued items over the bridge, and publishes area shortcuts.
 */
package app.fennevex.mobile.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import app.fennevex.mobile.Host;
import app.fennevex.mobile.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The config applies the shortcut shadow below to every test in this class, so publishTargets sees
 * removal behave as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareTest.ShadowDeviceShortcutManager.class)
public class ShareTest {

  /** As a device does, and Robolectric's shadow does not: long-lived shortcuts leave the dynamic list. */
  @Implements(ShortcutManager.class)
  public static class ShadowDeviceShortcutManager extends ShadowShortcutManager {
    @Implementation
    @Override
    protected void removeLongLivedShortcuts(List<String> ids) {
      // Removing the ids from the dynamic list is the device behaviour. Without it, shortcuts for
      // dropped areas would stay listed and the publish test's final check would fail.
      removeDynamicShortcuts(ids);
    }
  }

  /**
   * This Robolectric application's content resolver and storage are what the receiver and the
   * queue use.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** The share sheet hands this to ShareReceiverActivity; answers what it started. */
  private static Intent receive(Intent share) {
    // create() alone is enough: the receiver does its work and finishes there, which isFinishing
    // confirms before the started intent is read.
    ShareReceiverActivity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, share).create().get();
    assertTrue(receiver.isFinishing());
    return shadowOf(receiver).getNextStartedActivity();
  }

  private Intent text(String subject, String text) {
    // The referrer's package ends in notes, and the filed item is expected to name its source app
    // Notes.
    return new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
        .putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://com.example.notes");
  }

  /** Four images from a gallery through an Area's shortcut: one over the cap, one empty. */
  private Intent images() {
    // The second item is 20 MiB plus one byte and the third is empty. Both are expected to be
    // skipped, leaving copies of five and three bytes.
    byte[][] contents = {{1, 2, 3, 4, 5}, new byte[20 * 1024 * 1024 + 1], {}, {9, 8, 7}};
    ArrayList<Uri> streams = new ArrayList<>();
    for (int i = 0; i < contents.length; i++) {
      Uri uri = Uri.parse("content://org.example.gallery/photo/" + i);
      // Each URI gets its own stream, so the receiver reads bytes through the content resolver as
      // it would from a gallery.
      shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(contents[i]));
      streams.add(uri);
    }
    return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
        .putExtra(Intent.EXTRA_SUBJECT, "Trip").putExtra(Intent.EXTRA_TEXT, "The coast")
        .putExtra(ShareReceiverActivity.EXTRA_PREFILL_AREA_ID, "a1")
        .putExtra(ShareReceiverActivity.EXTRA_PREFILL_AREA_NAME, "Home");
  }

  @Test
  public void textAndLinksAreFiledAndOpenTheApp() throws Exception {
    // Only the first receive's intent is kept. The second share, whose text holds a URL, is
    // expected to be filed as a link.
    Intent opened = receive(text("Groceries", "Oat milk"));
    receive(text(null, "see https://example.org/a"));

    JSONArray queue = ShareQueue.all(app);
    JSONObject first = queue.getJSONObject(0);
    assertEquals("text", first.getString("kind"));
    assertEquals("Groceries", first.getString("title"));
    assertEquals("Oat milk", first.getString("text"));
    assertEquals("Notes", first.getString("sourceApp"));
    assertEquals("link", queue.getJSONObject(1).getString("kind"));

    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    // The started intent points at the first filed item: its id, an also count of 0, no media
    // flag, and its text.
    assertEquals(first.getString("id"), opened.getStringExtra(ShareReceiverActivity.EXTRA_SHARE_ID));
    assertEquals(0, opened.getIntExtra(ShareReceiverActivity.EXTRA_ALSO, -1));
    assertFalse(opened.getBooleanExtra(ShareReceiverActivity.EXTRA_MEDIA, true));
    assertEquals("Oat milk", opened.getStringExtra(ShareReceiverActivity.EXTRA_TEXT));
  }

  @Test
  public void imagesAreCopiedUnderTheCapWithTheTextOnTheFirstOnly() throws Exception {
    Intent opened = receive(images());

    JSONArray queue = ShareQueue.all(app);
    // Two of the four images survive, so the queue has two entries and EXTRA_ALSO counts the one
    // item beyond EXTRA_SHARE_ID's.
    assertEquals(2, queue.length());
    JSONObject first = queue.getJSONObject(0);
    JSONObject second = queue.getJSONObject(1);
    assertEquals("image", first.getString("kind"));
    assertEquals(5, first.getLong("bytes"));
    assertEquals("Trip", first.getString("title"));
    assertEquals("The coast", first.getString("text"));
    assertEquals("a1", first.getString("areaId"));
    assertEquals(3, second.getLong("bytes"));
    // Subject and text land on the first image only; the second carries just its bytes.
    assertFalse(second.has("title") || second.has("text"));
    // Only the two good copies are left in the media folder.
    assertEquals(2, ShareQueue.mediaDir(app).list().length);

    assertEquals(1, opened.getIntExtra(ShareReceiverActivity.EXTRA_ALSO, -1));
    assertTrue(opened.getBooleanExtra(ShareReceiverActivity.EXTRA_MEDIA, false));
    assertEquals("a1", opened.getStringExtra(ShareReceiverActivity.EXTRA_PREFILL_AREA_ID));
  }

  @Test
  public void selectedTextIsFiledAndAnEmptyShareFilesNothing() throws Exception {
    // ACTION_PROCESS_TEXT carries its text in EXTRA_PROCESS_TEXT rather than EXTRA_TEXT, yet it is
    // still filed as a text item.
    receive(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        .putExtra(Intent.EXTRA_PROCESS_TEXT, "a chosen line"));
    JSONObject filed = ShareQueue.all(app).getJSONObject(0);
    assertEquals("text", filed.getString("kind"));
    assertEquals("a chosen line", filed.getString("text"));

    // A send with no extras starts nothing and adds no entry, and the user is told so by a toast.
    assertNull(receive(new Intent(Intent.ACTION_SEND).setType("text/plain")));
    assertEquals(1, ShareQueue.all(app).length());
    assertEquals("Nothing came through to save.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void mainActivityOpensTheSheetFromTheIntent() throws Exception {
    Intent opened = receive(images());
    String id = ShareQueue.all(app).getJSONObject(0).getString("id");

    // Launched with the receiver's intent, MainActivity builds the sheet URL from its extras. n
    // matches the one extra image, media is 1, and area is the prefilled area id.
    Uri sheet = Uri.parse(Host.loadedUrl(Host.launch(opened)));
    assertEquals("/share", sheet.getPath());
    assertEquals(id, sheet.getQueryParameter("id"));
    assertEquals("1", sheet.getQueryParameter("n"));
    assertEquals("Trip", sheet.getQueryParameter("title"));
    assertEquals("The coast", sheet.getQueryParameter("text"));
    assertEquals("1", sheet.getQueryParameter("media"));
    assertEquals("a1", sheet.getQueryParameter("area"));
    // peekOpen then answers null, because opening the sheet uses up the pending handoff.
    assertNull(ShareQueue.peekOpen(app));
  }

  @Test
  public void mainActivityOpenedLaterTakesTheShareFromTheHandoff() throws Exception {
    receive(text("Groceries", "Oat milk"));
    String id = ShareQueue.all(app).getJSONObject(0).getString("id");

    // A plain launcher start with no share extras still lands on /share, from the handoff the
    // receiver left. A single text share adds no n or media parameter.
    Uri sheet = Uri.parse(Host.loadedUrl(Host.launch()));
    assertEquals("http://localhost:8080/share", sheet.buildUpon().clearQuery().toString());
    assertEquals(id, sheet.getQueryParameter("id"));
    assertEquals("Groceries", sheet.getQueryParameter("title"));
    assertNull(sheet.getQueryParameter("n"));
    assertNull(sheet.getQueryParameter("media"));
    assertNull(ShareQueue.peekOpen(app));
  }

  @Test
  public void theWebAppListsAndTakesSharesWithTheirBytes() throws Exception {
    receive(images());
    MainActivity activity = Host.launch();
    JSONObject first = ShareQueue.all(app).getJSONObject(0);
    String id = first.getString("id");

    // pending lists both queued items, oldest first, with no path field.
    JSONArray pending = Host.call(activity, "FennevexShare", "pending", "{}")
        .getJSONObject("data").getJSONArray("shares");
    assertEquals(2, pending.length());
    assertEquals(id, pending.getJSONObject(0).getString("id"));
    assertFalse(pending.getJSONObject(0).has("path"));

    // take answers one item with its contents inline as data, deletes its copied file and drops it
    // from the queue. A second take of the same id answers null.
    JSONObject share = Host.call(activity, "FennevexShare", "take", "{\"id\":\"" + id + "\"}")
        .getJSONObject("data").getJSONObject("share");
    assertEquals("AQIDBAU=", share.getString("data"));
    assertFalse(share.has("path"));
    assertFalse(new File(first.getString("path")).exists());
    assertEquals(1, ShareQueue.all(app).length());

    assertTrue(Host.call(activity, "FennevexShare", "take", "{\"id\":\"" + id + "\"}")
        .getJSONObject("data").isNull("share"));
  }

  @Test
  public void publishTargetsPublishesFourNamedAreasAndRemovesStaleOnesOnly() throws Exception {
    MainActivity activity = Host.launch();
    // The compose shortcut, pushed directly, must survive. The area old, published first, must be
    // removed by the next publish.
    ShortcutManagerCompat.pushDynamicShortcut(app, new ShortcutInfoCompat.Builder(app, "compose")
        .setShortLabel("Compose").setIntent(new Intent(Intent.ACTION_VIEW)).build());
    Host.call(activity, "FennevexShare", "publishTargets", "{\"areas\":[{\"id\":\"old\",\"name\":\"Old\"}]}");

    // Of seven areas, a2 has an empty name and one has no id, so both are skipped. a1, a3, a4 and
    // a5 fill the four published slots, and a6 is left out.
    JSONObject data = Host.call(activity, "FennevexShare", "publishTargets",
        "{\"areas\":[{\"id\":\"a1\",\"name\":\"Home\"},{\"id\":\"a2\",\"name\":\"\"},"
            + "{\"id\":\"a3\",\"name\":\"Work\"},{\"name\":\"No id\"},{\"id\":\"a4\",\"name\":\"Health\"},"
            + "{\"id\":\"a5\",\"name\":\"Money\"},{\"id\":\"a6\",\"name\":\"Trips\"}]}")
        .getJSONObject("data");
    assertEquals(4, data.getInt("published"));

    String[] ranked = new String[4];
    List<String> ids = new ArrayList<>();
    for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(app)) {
      ids.add(shortcut.getId());
      // Filling the array by rank checks that the shortcuts' order follows the areas' input order.
      if (shortcut.getId().startsWith("area_")) ranked[shortcut.getRank()] = shortcut.getId();
    }
    assertEquals(Arrays.asList("area_a1", "area_a3", "area_a4", "area_a5"), Arrays.asList(ranked));
    // The id set shows area_old removed and compose kept.
    assertEquals(new HashSet<>(Arrays.asList("compose", "area_a1", "area_a3", "area_a4", "area_a5")),
        new HashSet<>(ids));
  }
}
