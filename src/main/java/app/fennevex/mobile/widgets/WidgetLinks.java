package app.fennevex.mobile.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.fennevex.mobile.MainActivity;

/** Open intents for the widgets, kept on one shape so every surface routes the same way. */
final class WidgetLinks {
  static final int PLAN = 1;
  static final int FOCUS = 2;
  static final int TASKS = 3;
  static final int SPEAK = 4;
  static final int TYPE = 5;

  private WidgetLinks() {}

  static PendingIntent open(Context context, int requestCode, String path) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction(MainActivity.ACTION_OPEN_PATH);
    // A widget must land on a live app, bringing an existing one to the front rather than stacking another.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.putExtra(MainActivity.EXTRA_OPEN_PATH, path);

    // Every widget shares one Activity, so the request code is what keeps a tap from delivering another
    // widget's path.
    return PendingIntent.getActivity(
        context,
        requestCode,
        intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
