/*
 * Maps app names typed by a user to Android package names by combining three sources: a hint
 * containing a dot is taken as a package id as written, a fixed table covers common apps, and
 * installed launcher labels are matched by full name. resolve builds the table and the label map
 * once per call, then looks up each trimmed, lowercased hint in both. Results form a set, so names
 * that reach the same package collapse, and this app's own package is removed at the end. The
 * launcher query is also exposed on its own.
 */
package app.fennevex.mobile.blocker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Which packages an app name means. */
final class BlockerNames {

    private BlockerNames() {}

    /**
     * Turns app names ("YouTube", "Instagram") into Android package names,
     * through a built-in table and the phone's launcher labels.
     */
    static Set<String> resolve(Context context, List<String> hints) {
        // A fresh mutable set is returned, empty when there are no hints.
        Set<String> out = new HashSet<>();
        if (hints == null || hints.isEmpty()) return out;

        Map<String, List<String>> known = known();
        // Queries the PackageManager and loads every launcher label on each resolve call.
        Map<String, String> launchers = launcherLabels(context);

        for (String hint : hints) {
            if (hint == null) continue;
            String value = hint.trim();
            if (value.isEmpty()) continue;

            // Something that already looks like a package id is one.
            if (value.contains(".")) out.add(value);

            // Example: " YouTube " becomes key "youtube", the table adds
            // com.google.android.youtube, and a launcher labelled "YouTube" adds its own package.
            String key = value.toLowerCase(Locale.US);
            List<String> packages = known.get(key);
            if (packages != null) out.addAll(packages);

            String installed = launchers.get(key);
            // Only a whole-label match counts, so "tube" finds nothing.
            if (installed != null) out.add(installed);
        }
        // Removed even when a hint names it literally.
        out.remove(context.getPackageName());
        return out;
    }

    /** Lowercased launcher labels, mapped to their package names. */
    private static Map<String, String> launcherLabels(Context context) {
        PackageManager pm = context.getPackageManager();
        Map<String, String> out = new HashMap<>();
        for (ResolveInfo info : launchers(context)) {
            if (info.activityInfo == null) continue;
            String packageName = info.activityInfo.packageName;
            if (packageName == null || packageName.isEmpty()) continue;
            CharSequence label = info.loadLabel(pm);
            if (label == null) continue;
            String key = label.toString().trim().toLowerCase(Locale.US);
            // When two launchers share a label, the later one in query order replaces the earlier,
            // so only one package is kept per label.
            if (!key.isEmpty()) out.put(key, packageName);
        }
        return out;
    }

    /** The activities the phone's launcher shows. */
    static List<ResolveInfo> launchers(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps;
        // Android 13 added the ResolveInfoFlags overload; older versions take the int flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            apps = pm.queryIntentActivities(intent,
                    PackageManager.ResolveInfoFlags.of(0));
        } else {
            apps = pm.queryIntentActivities(intent, 0);
        }
        // A null result is turned into an empty list, so callers can iterate without checking.
        return apps == null ? Collections.emptyList() : apps;
    }

    /** Common app names, mapped to their known package names. */
    private static Map<String, List<String>> known() {
        // Keys must be lowercase to match the lowercased hints; "x" and "twitter" share a package,
        // as do "mail" and "gmail".
        Map<String, List<String>> out = new HashMap<>();
        put(out, "youtube", "com.google.android.youtube");
        put(out, "instagram", "com.instagram.android", "com.instagram.lite");
        put(out, "tiktok", "com.zhiliaoapp.musically", "com.ss.android.ugc.trill");
        put(out, "facebook", "com.facebook.katana", "com.facebook.lite");
        put(out, "snapchat", "com.snapchat.android");
        put(out, "x", "com.twitter.android");
        put(out, "twitter", "com.twitter.android");
        put(out, "reddit", "com.reddit.frontpage");
        put(out, "whatsapp", "com.whatsapp", "com.whatsapp.w4b");
        put(out, "netflix", "com.netflix.mediaclient");
        put(out, "linkedin", "com.linkedin.android");
        put(out, "messages", "com.google.android.apps.messaging");
        put(out, "mail", "com.google.android.gm");
        put(out, "gmail", "com.google.android.gm");
        put(out, "news", "com.google.android.apps.magazines");
        return out;
    }

    /**
     * Each key gets its own ArrayList holding the packages in the order given.
     */
    private static void put(Map<String, List<String>> target, String key, String... packages) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, packages);
        target.put(key, list);
    }
}
