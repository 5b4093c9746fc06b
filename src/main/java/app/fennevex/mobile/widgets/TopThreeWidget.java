/*
 * Draws up to three titled items from the "top3" part of the stored snapshot into fixed text
 * slots, with an empty-state line when none fit. Updates and disabling both go through
 * Widgets.refreshAll, which calls render for each placed widget, and render reads the store
 * itself, so new items appear only after a snapshot is saved.
 */
package app.fennevex.mobile.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.fennevex.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chosen three for today. Nothing starts a focus session from here; a tap only opens the Today
 * screen.
 */
public class TopThreeWidget extends AppWidgetProvider {

  /** Fixed slots rather than a list view. */
  private static final int[] ROWS = {R.id.widget_top_1, R.id.widget_top_2, R.id.widget_top_3};

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    Widgets.refreshAll(context);
  }

  @Override
  public void onDisabled(Context context) {
    // With this widget gone, refreshAll cancels the shared tick alarm if no day or top-three
    // widget remains.
    Widgets.refreshAll(context);
  }

  static void render(Context context, AppWidgetManager manager, int widgetId) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_top_three);
    views.setOnClickPendingIntent(
        R.id.widget_root, WidgetLinks.open(context, WidgetLinks.TASKS, "/today"));

    JSONObject top3 = WidgetStore.read(context).optJSONObject("top3");
    JSONArray items = top3 == null ? null : top3.optJSONArray("items");
    // A choice that was made yesterday is not today's three.
    boolean today = top3 != null && WidgetStore.today().equals(top3.optString("day"));

    int shown = 0;
    if (today && items != null) {
      // Blank or non-object items are skipped without using a slot, so items "A", "", "B", "C",
      // "D" fill rows 1 A, 2 B, 3 C.
      for (int i = 0; i < items.length() && shown < ROWS.length; i += 1) {
        JSONObject item = items.optJSONObject(i);
        String title = item == null ? "" : item.optString("title", "").trim();
        if (title.isEmpty()) continue;
        views.setTextViewText(ROWS[shown], (shown + 1) + "  " + title);
        views.setViewVisibility(ROWS[shown], View.VISIBLE);
        shown += 1;
      }
    }
    // Hides every slot this pass did not fill; with one title shown, rows two and three are
    // hidden.
    for (int i = shown; i < ROWS.length; i += 1) views.setViewVisibility(ROWS[i], View.GONE);

    if (shown == 0) {
      // A today choice with no usable titles reads as nothing due, while a missing or stale choice
      // asks the user to open the app.
      int line = today ? R.string.widget_nothing_due : R.string.widget_open_for_today;
      views.setTextViewText(R.id.widget_empty, context.getString(line));
      views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
    } else {
      views.setViewVisibility(R.id.widget_empty, View.GONE);
    }

    manager.updateAppWidget(widgetId, views);
  }
}
