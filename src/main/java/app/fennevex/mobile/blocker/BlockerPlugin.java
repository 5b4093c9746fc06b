package app.fennevex.mobile.blocker;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The blocker's side of the bridge. Each method hands on to the helper that does the work.
 */
@CapacitorPlugin(name = "FennevexBlocker")
public class BlockerPlugin extends Plugin {

    private static final String TAG = "FennevexBlocker";

    @Override
    public void load() {
        BlockerAccess.ensureChannels(getContext());
    }

    /** Which of the blocker's special accesses are granted. */
    @PluginMethod
    public void access(PluginCall call) {
        Context context = getContext();
        JSObject out = new JSObject();
        out.put("usage", BlockerAccess.hasUsageAccess(context));
        out.put("overApps", BlockerAccess.canShowOverApps(context));
        out.put("notifications", BlockerAccess.notificationsOn(context));
        out.put("sites", BlockerAccess.sitesServiceOn(context));
        out.put("sitesBuilt", BlockerAccess.sitesDeclared(context));
        out.put("microphone", BlockerAccess.microphoneOn(context));
        out.put("camera", BlockerAccess.cameraOn(context));
        call.resolve(out);
    }

    /** Opens the settings screen that grants one access. */
    @PluginMethod
    public void openAccess(PluginCall call) {
        String which = call.getString("which");
        Context context = getContext();
        if ("usage".equals(which)) {
            BlockerAccess.openUsageAccess(context);
        } else if ("overApps".equals(which)) {
            BlockerAccess.openOverApps(context);
        } else if ("notifications".equals(which)) {
            BlockerAccess.openNotificationSettings(context);
        } else if ("sites".equals(which)) {
            BlockerAccess.openAccessibility(context);
        } else if ("app".equals(which)) {
            BlockerAccess.openAppDetails(context);
        } else {
            Log.w(TAG, "no settings screen for " + which);
            call.reject("no settings screen for access: " + which);
            return;
        }
        call.resolve();
    }

    /** The packages that the given app names mean. */
    @PluginMethod
    public void resolveApps(PluginCall call) {
        JSObject out = new JSObject();
        out.put("packages", new JSArray(BlockerNames.resolve(getContext(), strings(call, "names"))));
        call.resolve(out);
    }

    /** Icons as data URLs, keyed by package; a package with no icon is left out. */
    @PluginMethod
    public void icons(PluginCall call) {
        List<String> packages = strings(call, "packages");
        JSObject icons = new JSObject();
        for (int i = 0; i < packages.size() && i < BlockerIcons.MAX_PER_CALL; i++) {
            String icon = BlockerIcons.dataUrl(getContext(), packages.get(i));
            if (icon != null) icons.put(packages.get(i), icon);
        }
        JSObject out = new JSObject();
        out.put("icons", icons);
        call.resolve(out);
    }

    /** Keeps the hosts of the given sites for the accessibility service, and answers them. */
    @PluginMethod
    public void setSites(PluginCall call) {
        Set<String> hosts = new LinkedHashSet<>();
        for (String site : strings(call, "sites")) {
            String host = BlockerHosts.hostOf(site);
            if (host != null) hosts.add(host);
        }
        BlockerSites.keep(getContext(), hosts);
        JSObject out = new JSObject();
        out.put("sites", new JSArray(hosts));
        call.resolve(out);
    }

    /** The strings of an array option; a missing option gives none. */
    private static List<String> strings(PluginCall call, String key) {
        List<String> out = new ArrayList<>();
        JSArray raw = call.getArray(key);
        if (raw == null) return out;
        for (int i = 0; i < raw.length(); i++) {
            String value = raw.optString(i, null);
            if (value != null) out.add(value);
        }
        return out;
    }
}
