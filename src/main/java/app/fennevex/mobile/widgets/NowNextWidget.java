package app.fennevex.mobile.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import app.fennevex.mobile.R;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The day widget - what is happening now and what follows, drawn from the stored blocks. It follows
 * the clock, not just the data: with no new sync it still turns over when a block ends.
 */
public class NowNextWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    Widgets.refreshAll(context); // one redraw path, however the update arrived
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    String action = intent == null ? null : intent.getAction();
    if (Widgets.ACTION_TICK.equals(action)
        || Intent.ACTION_TIME_CHANGED.equals(action)
        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      Widgets.refreshAll(context);
    }
  }

  @Override
  public void onDisabled(Context context) {
    Widgets.refreshAll(context); // the alarm is cancelled once no widget needs it
  }

  private static JSONArray blocks(Context context) {
    JSONObject nowNext = WidgetStore.read(context).optJSONObject("nowNext");
    if (nowNext == null) return new JSONArray();
    // A plan stored for another day is not what is happening now - show nothing until a sync lands.
    if (!WidgetStore.today().equals(nowNext.optString("day"))) return new JSONArray();
    JSONArray blocks = nowNext.optJSONArray("blocks");
    return blocks == null ? new JSONArray() : blocks;
  }

  /**
   * The earliest block edge still in the future, so the alarm never sleeps past the moment the Now
   * block should move on.
   */
  static long nextBoundary(Context context, long now) {
    JSONArray blocks = blocks(context);
    long next = Long.MAX_VALUE;
    for (int i = 0; i < blocks.length(); i += 1) {
      JSONObject block = blocks.optJSONObject(i);
      if (block == null) continue;
      long start = block.optLong("start", 0);
      long end = block.optLong("end", 0);
      if (start > now) next = Math.min(next, start);
      if (end > now) next = Math.min(next, end);
    }
    return next;
  }

  static void render(Context context, AppWidgetManager manager, int widgetId, long now) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_now_next);
    views.setOnClickPendingIntent(R.id.widget_root, WidgetLinks.open(context, WidgetLinks.PLAN, "/day"));

    JSONArray blocks = blocks(context);
    JSONObject current = null;
    JSONObject next = null;
    long dayEnds = 0;
    for (int i = 0; i < blocks.length(); i += 1) {
      JSONObject block = blocks.optJSONObject(i);
      if (block == null) continue;
      long start = block.optLong("start", 0);
      long end = block.optLong("end", 0);
      dayEnds = Math.max(dayEnds, end);
      if (current == null && start <= now && now < end) current = block;
      else if (next == null && start > now) next = block;
    }

    if (blocks.length() == 0) {
      views.setViewVisibility(R.id.widget_plan, View.GONE);
      views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
      views.setTextViewText(R.id.widget_empty, context.getString(R.string.widget_no_plan));
      manager.updateAppWidget(widgetId, views);
      return;
    }

    views.setViewVisibility(R.id.widget_plan, View.VISIBLE);
    views.setViewVisibility(R.id.widget_empty, View.GONE);

    if (current != null) {
      views.setTextViewText(R.id.widget_now_title, current.optString("title"));
      views.setTextViewText(R.id.widget_now_time, range(context, current));
      views.setViewVisibility(R.id.widget_now_time, View.VISIBLE);

      // Sleep is never a starting point for focus; a block without a taskId is still focusable.
      boolean sleep = "sleep".equals(current.optString("kind"));
      views.setViewVisibility(R.id.widget_start_focus, sleep ? View.GONE : View.VISIBLE);
      if (!sleep) {
        views.setOnClickPendingIntent(R.id.widget_start_focus,
            WidgetLinks.open(context, WidgetLinks.FOCUS, focusPath(current, now)));
      }
    } else {
      // Nothing is running: the plan has not started yet, or it is all behind the user.
      int line = now >= dayEnds ? R.string.widget_day_done : R.string.widget_nothing_now;
      views.setTextViewText(R.id.widget_now_title, context.getString(line));
      views.setViewVisibility(R.id.widget_now_time, View.GONE);
      views.setViewVisibility(R.id.widget_start_focus, View.GONE);
    }

    if (next != null) {
      views.setViewVisibility(R.id.widget_next_row, View.VISIBLE);
      views.setTextViewText(R.id.widget_next_title, next.optString("title"));
      views.setTextViewText(R.id.widget_next_time, range(context, next));
    } else {
      views.setViewVisibility(R.id.widget_next_row, View.GONE);
    }

    manager.updateAppWidget(widgetId, views);
  }

  private static String range(Context context, JSONObject block) {
    DateFormat fmt = android.text.format.DateFormat.getTimeFormat(context);
    return fmt.format(new Date(block.optLong("start")))
        + " \u2013 "
        + fmt.format(new Date(block.optLong("end")));
  }

  private static String focusPath(JSONObject block, long now) {
    long endsAt = block.optLong("end");
    long minutes = Math.max(5, Math.min(240, (endsAt - now) / 60000));
    Uri.Builder uri = new Uri.Builder()
        .encodedPath("/focus")
        .appendQueryParameter("start", "widget")
        .appendQueryParameter("minutes", String.valueOf(minutes));
    String taskId = block.optString("taskId", "");
    if (!taskId.isEmpty() && !"null".equals(taskId)) uri.appendQueryParameter("task", taskId);
    return uri.build().toString();
  }
}
