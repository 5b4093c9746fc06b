package app.fennevex.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, run by README's start command (not one of the tests):
 * MainActivity as the launcher starts it, its first page reported loaded, the cover's time passed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() {
    MainActivity activity = Host.launch();
    Host.pageLoaded(activity, 1_500);
    System.out.println("loaded: " + Host.loadedUrl(activity));
    System.out.println("launch cover gone: " + (activity.findViewById(R.id.launch_mark) == null));
  }
}
