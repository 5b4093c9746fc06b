/*
 * Launches MainActivity as the launcher would and checks three things in order. First, the web
 * view loads the local server while the launch cover is shown. Second, the cover survives an early
 * page-load report and is gone once more time has passed. Third, window insets sent to the content
 * view become its padding.
 */
package app.fennevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchLoadsTheServerUnderTheCoverThenRevealsAndPadsForTheBars() {
    MainActivity activity = Host.launch();

    assertEquals("http://localhost:8080", activity.getBridge().getServerUrl());
    assertEquals("http://localhost:8080", Host.loadedUrl(activity));
    assertNotNull(activity.findViewById(R.id.launch_mark));

    // Loaded early: the cover holds until its minimum, then fades out.
    Host.pageLoaded(activity, 500);
    assertNotNull(activity.findViewById(R.id.launch_mark));
    // A second report, with 1,500 ms more on the main looper's clock, passes the cover's minimum.
    // findViewById then answers null, so the cover is removed from the view tree, not merely
    // hidden.
    Host.pageLoaded(activity, 1_500);
    assertNull(activity.findViewById(R.id.launch_mark));

    View content = activity.findViewById(android.R.id.content);
    WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 24))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
        .build();
    // The top padding takes the 48 px system-bar inset.
    ViewCompat.dispatchApplyWindowInsets(content, bars);
    assertEquals(48, content.getPaddingTop());
    // The keyboard, taller than the navigation bar, sets the bottom.
    assertEquals(300, content.getPaddingBottom());
  }
}
