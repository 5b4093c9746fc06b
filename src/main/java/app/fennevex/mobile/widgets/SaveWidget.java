package app.fennevex.mobile.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import app.fennevex.mobile.R;

/**
 * Capture-only. The widget saves nothing itself; it routes to the two places in the app that can
 * already save.
 */
public class SaveWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) render(context, manager, id);
  }

  static void render(Context context, AppWidgetManager manager, int widgetId) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_save);
    views.setOnClickPendingIntent(
        R.id.widget_speak, WidgetLinks.open(context, WidgetLinks.SPEAK, "/today?open=voice"));
    views.setOnClickPendingIntent(
        R.id.widget_type, WidgetLinks.open(context, WidgetLinks.TYPE, "/today?open=type"));
    manager.updateAppWidget(widgetId, views);
  }
}
