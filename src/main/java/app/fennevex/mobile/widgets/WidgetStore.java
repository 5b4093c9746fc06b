package app.fennevex.mobile.widgets;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class WidgetStore {
  private static final String PREFS = "fennevex_widgets";
  private static final String KEY_SNAPSHOT = "snapshot";

  /** Logcat tag for widget diagnostics, so a failing widget can be filtered out of the noise. */
  static final String TAG = "FennevexWidgets";

  private WidgetStore() {}

  static void save(Context context, JSONObject snapshot) {
    // apply() updates the in-memory copy at once, so the redraw straight after reads what was just written.
    context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_SNAPSHOT, snapshot.toString())
        .apply();
  }

  static JSONObject read(Context context) {
    String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SNAPSHOT, null);
    if (raw == null) return new JSONObject();
    try {
      return new JSONObject(raw);
    } catch (JSONException ignored) {
      // A corrupt snapshot must degrade to an empty widget, never a crash on the home screen.
      return new JSONObject();
    }
  }

  /** The calendar date in the phone's own zone, as the plan written into the snapshot is keyed. */
  static String today() {
    Calendar now = Calendar.getInstance();
    return String.format(
        Locale.ROOT,
        "%04d-%02d-%02d",
        now.get(Calendar.YEAR),
        now.get(Calendar.MONTH) + 1,
        now.get(Calendar.DAY_OF_MONTH));
  }

  /** Just past local midnight, so a stale plan stops showing on the day it was for. */
  static long nextMidnight(long now) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(now);
    cal.add(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 5);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }
}
