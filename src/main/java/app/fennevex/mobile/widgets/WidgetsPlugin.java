/*
 * Takes the web layer's sync call, keeps only the nowNext, top3 and updatedAt fields, stores them
 * and redraws all widgets before resolving.
 */
package app.fennevex.mobile.widgets;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Stores the snapshot sent from the web surface and redraws the widgets. */
@CapacitorPlugin(name = "FennevexWidgets")
public class WidgetsPlugin extends Plugin {

  @PluginMethod
  public void sync(PluginCall call) {
    JSObject snapshot = new JSObject();
    snapshot.put("nowNext", call.getData().opt("nowNext"));
    snapshot.put("top3", call.getData().opt("top3"));
    snapshot.put("updatedAt", call.getData().optLong("updatedAt", System.currentTimeMillis()));

    // Saved first, because refreshAll reads the snapshot back from the store.
    WidgetStore.save(getContext(), snapshot);
    Widgets.refreshAll(getContext());
    call.resolve();
  }
}
