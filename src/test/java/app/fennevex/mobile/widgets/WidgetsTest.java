/*
 * Robolectric tests for the home-screen widgets. Each test places a widget through the shadow
 * widget manager, then calls the draw helper, which stores a JSON snapshot in WidgetStore and
 * redraws every widget. It then reads the placed widget's view to check its texts, its visibility
 * and what its taps open in MainActivity. Times are built from now, which the setup fixes after
 * moving the default zone to local midday. Scheduled redraws are read back from the shadow alarm
 * manager.
 */
package app.fennevex.mobile.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.fennevex.mobile.Host;
import app.fennevex.mobile.MainActivity;
import app.fennevex.mobile.R;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

  private static final long MINUTE = 60_000L;

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
  /**
   * Redraw alarms set by Widgets are read back through this shadow.
   */
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  /**
   * Set in the setup after the zone change; every block time in the tests is an offset from it.
   */
  private long now;

  /** The phone's zone is put at midday, so no block below crosses midnight. */
  @Before
  public void midday() {
    // The zone offset is chosen so that local time lands on noon. For example, at 20:00 UTC the
    // offset is 12 - 20 = -8, formatted as GMT-08:00; at 03:00 UTC it is GMT+09:00.
    int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
    now = System.currentTimeMillis();
  }

  /**
   * The taskId is "t-" plus the title, which the start-focus link later carries as its task
   * parameter, as in t-Write.
   */
  private static JSONObject block(String title, long start, long end, String kind) throws Exception {
    return new JSONObject().put("title", title).put("start", start).put("end", end)
        .put("kind", kind).put("taskId", "t-" + title);
  }

  private static JSONObject plan(String day, JSONObject... blocks) throws Exception {
    return new JSONObject().put("day", day).put("blocks", new JSONArray(blocks));
  }

  private static JSONObject top3(String day, String... titles) throws Exception {
    JSONArray items = new JSONArray();
    for (String title : titles) items.put(new JSONObject().put("title", title));
    return new JSONObject().put("day", day).put("items", items);
  }

  /** Stores a snapshot and redraws, as a sync does; answers the placed widget's view. */
  private View draw(int widget, String key, JSONObject value) throws Exception {
    // The snapshot holds only the given key, so each call stands for one sync of one widget's
    // data.
    WidgetStore.save(app, new JSONObject().put(key, value));
    Widgets.refreshAll(app);
    return home.getViewFor(widget);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /**
   * Returns View.VISIBLE or View.GONE, the two values the tests compare against.
   */
  private static int shown(View view, int id) {
    return view.findViewById(id).getVisibility();
  }

  /** What a tap on this view of a widget opens in the app. */
  private String tap(View view, int id) {
    // Clicking runs the widget's pending intent, so the started activity shows where the tap
    // leads; the returned extra is null when no path was passed.
    view.findViewById(id).performClick();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    return opened.getStringExtra(MainActivity.EXTRA_OPEN_PATH);
  }

  @Test
  public void syncFromTheWebAppStoresTheSnapshotAndRedraws() throws Exception {
    MainActivity activity = Host.launch();
    int widget = home.createWidget(TopThreeWidget.class, R.layout.widget_top_three);

    // The sync goes through the web bridge as the page would send it, and updatedAt 5 is a marker
    // that must come back from the store.
    JSONObject answer = Host.call(activity, "FennevexWidgets", "sync",
        "{\"top3\":" + top3(WidgetStore.today(), "Write", "Call") + ",\"updatedAt\":5}");
    assertTrue(answer.getBoolean("success"));
    assertEquals(5, WidgetStore.read(app).getLong("updatedAt"));
    // The placed widget is read straight from the widget manager, without draw, to show that the
    // sync itself triggered the redraw.
    assertEquals("1  Write", text(home.getViewFor(widget), R.id.widget_top_1));
  }

  @Test
  public void nowNextShowsTheRunningBlockAndTheNextWithStartFocus() throws Exception {
    int widget = home.createWidget(NowNextWidget.class, R.layout.widget_now_next);
    // About fifty and a half minutes remain of Write, and the focus link asks for 50.
    long end = now + 50 * MINUTE + 30_000;
    View view = draw(widget, "nowNext", plan(WidgetStore.today(),
        block("Write", now - 30 * MINUTE, end, "work"),
        block("Lunch", now + 60 * MINUTE, now + 90 * MINUTE, "meal")));

    assertEquals("Write", text(view, R.id.widget_now_title));
    assertEquals("Lunch", text(view, R.id.widget_next_title));
    assertEquals(View.VISIBLE, shown(view, R.id.widget_next_row));
    assertEquals("/focus?start=widget&minutes=50&task=t-Write", tap(view, R.id.widget_start_focus));
    // Tapping anywhere else on the widget opens the day view.
    assertEquals("/day", tap(view, R.id.widget_root));
    // The redraw is due when Write ends.
    assertEquals(end, alarms.peekNextScheduledAlarm().triggerAtTime);

    // Focus lasts 5 to 240 minutes.
    view = draw(widget, "nowNext", plan(WidgetStore.today(), block("Tidy", now - MINUTE, now + 2 * MINUTE, "work")));
    // Tidy has about two minutes left, which is raised to the 5-minute floor.
    assertEquals("/focus?start=widget&minutes=5&task=t-Tidy", tap(view, R.id.widget_start_focus));
    view = draw(widget, "nowNext", plan(WidgetStore.today(), block("Build", now - MINUTE, now + 600 * MINUTE, "work")));
    // Build's 600 remaining minutes are capped at 240.
    assertEquals("/focus?start=widget&minutes=240&task=t-Build", tap(view, R.id.widget_start_focus));
    // Build is the only block, so there is no next row to show.
    assertEquals(View.GONE, shown(view, R.id.widget_next_row));
  }

  @Test
  public void nowNextWithoutARunningBlock() throws Exception {
    int widget = home.createWidget(NowNextWidget.class, R.layout.widget_now_next);
    String today = WidgetStore.today();

    // A sleep block is shown as running, but it offers no focus button.
    View view = draw(widget, "nowNext", plan(today, block("Sleep", now - MINUTE, now + 60 * MINUTE, "sleep")));
    assertEquals("Sleep", text(view, R.id.widget_now_title));
    assertEquals(View.GONE, shown(view, R.id.widget_start_focus));

    // The only block starts ten seconds after now, so nothing is running yet.
    view = draw(widget, "nowNext", plan(today, block("Walk", now + 10_000, now + 30 * MINUTE, "move")));
    assertEquals(app.getString(R.string.widget_nothing_now), text(view, R.id.widget_now_title));
    assertEquals(View.GONE, shown(view, R.id.widget_start_focus));
    // Walk starts in ten seconds; the redraw still waits a minute.
    long tick = alarms.peekNextScheduledAlarm().triggerAtTime;
    // The lower bound uses the setup time and the upper bound uses the time of the check, because
    // the alarm was set somewhere between the two.
    assertTrue(tick >= now + MINUTE && tick <= System.currentTimeMillis() + MINUTE);

    view = draw(widget, "nowNext", plan(today, block("Read", now - 60 * MINUTE, now - MINUTE, "work")));
    // Once every block has ended, the widget reports that the day is done.
    assertEquals(app.getString(R.string.widget_day_done), text(view, R.id.widget_now_title));

    // A plan dated for another day is treated as no plan: the plan area is hidden and the empty
    // text is shown.
    view = draw(widget, "nowNext", plan("2020-01-01", block("Read", now - MINUTE, now + MINUTE, "work")));
    assertEquals(View.GONE, shown(view, R.id.widget_plan));
    assertEquals(app.getString(R.string.widget_no_plan), text(view, R.id.widget_empty));
  }

  @Test
  public void theAlarmIsCancelledOnceNoWidgetIsLeft() throws Exception {
    int widget = home.createWidget(NowNextWidget.class, R.layout.widget_now_next);
    draw(widget, "nowNext", plan(WidgetStore.today(), block("Write", now, now + 30 * MINUTE, "work")));
    // A single redraw alarm is pending after one draw.
    assertEquals(1, alarms.getScheduledAlarms().size());

    // The home screen takes the last widget away, then tells the provider.
    ((Map<?, ?>) ReflectionHelpers.getField(home, "widgetInfos")).clear();
    // Called once the widget map is empty, onDisabled must remove the pending redraw.
    new NowNextWidget().onDisabled(app);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void topThreeShowsTodaysTitlesInOrder() throws Exception {
    int widget = home.createWidget(TopThreeWidget.class, R.layout.widget_top_three);
    String today = WidgetStore.today();

    // The blank title is skipped, so Call takes the second place, and Plan, the fifth title, falls
    // past the three rows.
    View view = draw(widget, "top3", top3(today, "Write", " ", "Call", "Pay", "Plan"));
    assertEquals("1  Write", text(view, R.id.widget_top_1));
    assertEquals("2  Call", text(view, R.id.widget_top_2));
    assertEquals("3  Pay", text(view, R.id.widget_top_3));
    assertEquals(View.GONE, shown(view, R.id.widget_empty));
    assertEquals("/today", tap(view, R.id.widget_root));

    view = draw(widget, "top3", top3(today, "Write"));
    // With one title, the unused rows are hidden.
    assertEquals(View.GONE, shown(view, R.id.widget_top_2));

    view = draw(widget, "top3", top3("2020-01-01", "Write"));
    assertEquals(View.GONE, shown(view, R.id.widget_top_1));
    // Stale titles from an earlier day are hidden, and the widget asks the user to open the app
    // for today.
    assertEquals(app.getString(R.string.widget_open_for_today), text(view, R.id.widget_empty));

    view = draw(widget, "top3", top3(today));
    // Today's list is empty, so the widget says nothing is due.
    assertEquals(app.getString(R.string.widget_nothing_due), text(view, R.id.widget_empty));
  }

  @Test
  public void saveOpensSpeakAndTypeInTheApp() throws Exception {
    // The save widget needs no snapshot, so its view is read as soon as it is placed.
    View view = home.getViewFor(home.createWidget(SaveWidget.class, R.layout.widget_save));
    assertEquals("/today?open=type", tap(view, R.id.widget_type));
    view.findViewById(R.id.widget_speak).performClick();
    Intent speak = shadowOf(app).getNextStartedActivity();

    // Launching the speak intent shows the path reaching the web view, joined onto the app's host.
    assertEquals("http://localhost:8080/today?open=voice", Host.loadedUrl(Host.launch(speak)));
  }

  @Test
  public void aPathOffTheAppsHostIsDropped() throws Exception {
    // Neither the path starting with two slashes nor the one without a leading slash is passed on.
    for (String path : new String[] {"//evil.example/x", "today"}) {
      Intent tap = shadowOf(WidgetLinks.open(app, WidgetLinks.PLAN, path)).getSavedIntent();
      MainActivity activity = Host.launch(tap);
      // The activity loads only the app's base address, and the path extra is dropped.
      assertEquals("http://localhost:8080", Host.loadedUrl(activity));
      assertEquals(null, activity.getIntent().getStringExtra(MainActivity.EXTRA_OPEN_PATH));
    }
  }
}
