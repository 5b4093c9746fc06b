/*
 * Exercises BlockerSites directly. A service built by Robolectric gets one blocked host and a
 * window whose single child shows an address. One accessibility event is fed in, and the activity
 * it started, if any, is read back. The file also checks that the service is declared, and that
 * MainActivity loads /blocked for the first blocked intent but not again while already there.
 */
package app.fennevex.mobile.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.RuntimeEnvironment;

import app.fennevex.mobile.Host;
import app.fennevex.mobile.MainActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BlockerSitesTest {

  /** The service, with youtube.com blocked, shown a window whose address bar reads this. */
  private static Intent show(String address) {
    BlockerSites service = Robolectric.setupService(BlockerSites.class);
    // The host goes through the same preferences the plugin writes, so each show call resets the
    // blocked set to this one host.
    BlockerSites.keep(service, Collections.singleton("youtube.com"));
    AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
    AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
    bar.setText(address);
    // The address sits on a child, not on the root, so a match depends on blockedHost walking the
    // child nodes.
    shadowOf(window).addChild(bar);
    shadowOf(service).setRootInActiveWindow(window);
    // onAccessibilityEvent never reads the event's type, so any event makes the service scan the
    // active window.
    service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
    return shadowOf(service).getNextStartedActivity();
  }

  @Test
  public void aBlockedHostOrItsSubdomainBringsUpTheBlockedScreen() {
    // The reported site is the host read from the address, not the blocked entry it matched. www
    // is dropped, but a subdomain such as music is kept.
    for (String[] seen : new String[][] {
        {"https://www.youtube.com/watch?v=1", "youtube.com"},
        {"music.youtube.com/playlist", "music.youtube.com"}}) {
      Intent started = show(seen[0]);
      assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
      assertTrue(started.getBooleanExtra(MainActivity.EXTRA_BLOCKED, false));
      assertEquals(seen[1], started.getStringExtra(MainActivity.EXTRA_BLOCKED_SITE));
      assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
          | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
    }
  }

  @Test
  public void otherHostsStartNothing() {
    // The blocked name appearing only in the path starts nothing. So does a host that ends with
    // the name but has no dot boundary before it.
    assertNull(show("https://example.org/youtube.com"));
    assertNull(show("notyoutube.com"));
  }

  @Test
  public void theServiceIsDeclared() {
    // The application context is enough here, since reading the declaration needs no running
    // service or activity.
    assertTrue(BlockerAccess.sitesDeclared(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void mainActivityLoadsTheBlockedScreenOnceForTheSite() {
    Intent blocked = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra(MainActivity.EXTRA_BLOCKED, true)
        .putExtra(MainActivity.EXTRA_BLOCKED_SITE, "youtube.com");
    ActivityController<MainActivity> app = Host.start(blocked);
    // The site goes into the query string of /blocked under the server root.
    assertEquals("http://localhost:8080/blocked?site=youtube.com", Host.loadedUrl(app.get()));

    // Already on /blocked: another blocked site loads nothing new.
    app.newIntent(new Intent(blocked).putExtra(MainActivity.EXTRA_BLOCKED_SITE, "reddit.com"));
    assertEquals("http://localhost:8080/blocked?site=youtube.com", Host.loadedUrl(app.get()));
  }
}
