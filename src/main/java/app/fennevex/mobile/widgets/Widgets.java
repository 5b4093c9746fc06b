package app.fennevex.mobile.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Redraws every Fennevex widget from the persisted snapshot.
 */
public final class Widgets {
  static final String ACTION_TICK = "app.fennevex.mobile.widgets.TICK";

  private Widgets() {}

  public static void refreshAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] dayIds = ids(context, manager, NowNextWidget.class);
    int[] tasksIds = ids(context, manager, TopThreeWidget.class);
    int[] saveIds = ids(context, manager, SaveWidget.class);
    long now = System.currentTimeMillis();
    for (int id : dayIds) NowNextWidget.render(context, manager, id, now);
    for (int id : tasksIds) TopThreeWidget.render(context, manager, id);
    for (int id : saveIds) SaveWidget.render(context, manager, id);
    schedule(context, dayIds.length + tasksIds.length > 0, now);
  }

  private static int[] ids(Context context, AppWidgetManager manager, Class<?> provider) {
    int[] found = manager.getAppWidgetIds(new ComponentName(context, provider));
    return found == null ? new int[0] : found;
  }

  /** Re-arm the next redraw - the nearest future block edge or the following midnight. */
  private static void schedule(Context context, boolean anyWidget, long now) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarms == null) return;
    PendingIntent tick = PendingIntent.getBroadcast(
        context, 0, new Intent(context, NowNextWidget.class).setAction(ACTION_TICK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    if (!anyWidget) {
      alarms.cancel(tick);
      return;
    }

    long wake = Math.min(
        NowNextWidget.nextBoundary(context, now),
        WidgetStore.nextMidnight(now));
    // At least a minute out, so the redraw cannot spin.
    wake = Math.max(wake, now + 60_000);
    try {
      alarms.set(AlarmManager.RTC, wake, tick);
    } catch (RuntimeException error) {
      // A failed schedule must not crash the widget; it is only logged.
      Log.w(WidgetStore.TAG, "could not schedule the next redraw", error);
    }
  }
}
