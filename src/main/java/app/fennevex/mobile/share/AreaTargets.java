package app.fennevex.mobile.share;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.fennevex.mobile.R;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Puts Areas into the share sheet as long-lived dynamic shortcuts, each one
 * opening the share receiver with that Area pre-selected.
 */
final class AreaTargets {

    /** The most shortcuts published at once. */
    private static final int MAX_TARGETS = 4;

    /** This app's own shortcut category. */
    private static final String CATEGORY = "app.fennevex.mobile.category.AREA_SHARE";

    /** Marks the shortcuts owned here, so stale ones can be found and
     *  removed on the next publish. */
    private static final String ID_PREFIX = "area_";

    private AreaTargets() {}

    /**
     * Publish 'areas' in the order given. Earlier targets that are no longer
     * in the list are removed. Answers how many were published.
     */
    static int publish(Context context, List<JSObject> areas) {
        // Any failure answers 0, even when some shortcuts were already pushed, and the stale sweep
        // below is then skipped.
        try {
            List<String> kept = new ArrayList<>();
            int published = 0;

            for (JSObject area : areas) {
                // Only entries that make a shortcut count here. Six entries with two nameless ones
                // still fill all four slots.
                if (published >= MAX_TARGETS) break;
                String id = area.getString("id");
                String name = area.getString("name");
                // A skipped entry takes no slot and no rank, so ranks stay 0 to 3 with no gaps.
                if (id == null || id.isEmpty() || name == null || name.isEmpty()) continue;

                String shortcutId = ID_PREFIX + id;
                kept.add(shortcutId);

                Intent intent = new Intent(context, ShareReceiverActivity.class)
                    .setAction(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(ShareReceiverActivity.EXTRA_PREFILL_AREA_ID, id)
                    .putExtra(ShareReceiverActivity.EXTRA_PREFILL_AREA_NAME, name);

                ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, shortcutId)
                    .setShortLabel(name)
                    .setLongLabel(name)
                    .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                    .setCategories(new HashSet<String>(Collections.singletonList(CATEGORY)))
                    .setIntent(intent)
                    .setLongLived(true)
                    // Rank follows the list order.
                    .setRank(published)
                    .build();

                // A repeated id replaces the same shortcut but still uses up a slot.
                ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);
                published++;
            }

            // Take back the ones that are no longer targets.
            List<String> stale = new ArrayList<>();
            // An empty list keeps nothing, so every shortcut carrying the prefix is removed.
            Set<String> wanted = new HashSet<>(kept);
            for (ShortcutInfoCompat existing : ShortcutManagerCompat.getDynamicShortcuts(context)) {
                String existingId = existing.getId();
                // Only ids with the prefix are touched. The app's other dynamic shortcuts are left
                // alone.
                if (existingId.startsWith(ID_PREFIX) && !wanted.contains(existingId)) {
                    stale.add(existingId);
                }
            }
            if (!stale.isEmpty()) {
                // Long-lived removal, so these leave the cached share targets too, not only the
                // dynamic list.
                ShortcutManagerCompat.removeLongLivedShortcuts(context, stale);
            }

            return published;
        } catch (Exception e) {
            // Failing to publish is logged, never passed on to the caller.
            Log.w(ShareQueue.TAG, "could not publish the area rows", e);
            return 0;
        }
    }
}
