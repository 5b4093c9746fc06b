package app.fennevex.mobile.blocker;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.fennevex.mobile.MainActivity;

import java.util.Collections;
import java.util.Set;

/**
 * Watches the address a browser shows and, on a blocked site, brings up the app's blocked screen.
 */
public class BlockerSites extends AccessibilityService {

    private static final String PREFS = "fennevex_blocker";
    private static final String KEY_SITES = "sites";

    /** Keeps the blocked hosts, as BlockerPlugin.setSites hands them over. */
    static void keep(Context context, Set<String> hosts) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(KEY_SITES, hosts)
                .apply();
    }

    static Set<String> blocked(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY_SITES, Collections.emptySet());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Set<String> blocked = blocked(this);
        if (blocked.isEmpty()) return;
        String host = blockedHost(getRootInActiveWindow(), blocked);
        if (host == null) return;

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_BLOCKED, true);
        intent.putExtra(MainActivity.EXTRA_BLOCKED_SITE, host);
        // As a widget's tap does: bring the running app forward rather than stack another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /** The first blocked host that a node's text shows, such as the browser's address bar. */
    private static String blockedHost(AccessibilityNodeInfo node, Set<String> blocked) {
        if (node == null) return null;
        CharSequence text = node.getText();
        String host = text == null ? null : BlockerHosts.hostOf(text.toString());
        if (host != null && BlockerHosts.matches(host, blocked)) return host;
        for (int i = 0; i < node.getChildCount(); i++) {
            String found = blockedHost(node.getChild(i), blocked);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public void onInterrupt() {
        // Nothing is in progress to stop.
    }
}
