/*
 * Gathers the special accesses a blocker relies on (usage stats, drawing over other apps,
 * notifications, an accessibility service, microphone and camera), each with a check and a way to
 * reach the settings screen that grants it. Every check reads system state on each call and caches
 * nothing, so a check made after the user returns from Settings sees the new value. Every open
 * method starts a Settings activity with FLAG_ACTIVITY_NEW_TASK, so it can be called with a
 * non-Activity context. The file also creates the notification channels.
 */
package app.fennevex.mobile.blocker;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.fennevex.mobile.R;

/** Checks for each special access the blocker needs, and the settings screens that grant them. */
final class BlockerAccess {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private BlockerAccess() {}

    /**
     * Package-visible channel id, unlike the focus channel's id, which appears only as a literal
     * in ensureChannels.
     */
    static final String CHECKINS_CHANNEL = "checkins";

    static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return false;
        // From Android Q the unsafe variant replaces the deprecated checkOpNoThrow; neither
        // throws, and both return a mode.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName())
                : appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as no
        // access.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    static void openUsageAccess(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Starting an activity from a non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static boolean canShowOverApps(Context context) {
        return Settings.canDrawOverlays(context);
    }

    static void openOverApps(Context context) {
        // The package URI opens this app's own overlay toggle instead of the full list of apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
            Intent manager = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            manager.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(manager);
        }
    }

    static boolean notificationsOn(Context context) {
        // Reflects the app-wide notification switch, not whether a single channel has been turned
        // off.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static void openNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // Without this extra, Settings has no way to tell which app's notification page to show.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Creates the check-in and focus notification channels. */
    static void ensureChannels(Context context) {
        // Notification channels exist only from Android O; on earlier versions there is nothing to
        // create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel checkins = new NotificationChannel(CHECKINS_CHANNEL,
                context.getString(R.string.checkins_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        checkins.setDescription(context.getString(R.string.checkins_channel_desc));
        checkins.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        checkins.setShowBadge(true);
        // Creating a channel whose id already exists adds no duplicate and updates only its name
        // and description, so repeated calls are harmless.
        manager.createNotificationChannel(checkins);

        // Low importance posts without sound, and the badge is off, unlike check-ins.
        NotificationChannel focus = new NotificationChannel("focus",
                context.getString(R.string.focus_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        focus.setDescription(context.getString(R.string.focus_channel_desc));
        focus.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        focus.setShowBadge(false);
        manager.createNotificationChannel(focus);
    }

    /**
     * The service is named by string, not class literal, so nothing here needs that class to
     * exist; sitesDeclared checks the manifest for it.
     */
    private static final String SITES_CLASS = "app.fennevex.mobile.blocker.BlockerSites";

    /** Whether our accessibility service is switched on in system settings. */
    static boolean sitesServiceOn(Context context) {
        if (!sitesDeclared(context)) return false;

        // The setting is a colon-separated list of flattened component names, such as
        // "com.a/.S:app.fennevex.mobile/app.fennevex.mobile.blocker.BlockerSites".
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null || enabled.isEmpty()) return false;

        ComponentName ours = new ComponentName(context.getPackageName(), SITES_CLASS);
        TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(':');
        split.setString(enabled);
        while (split.hasNext()) {
            // unflattenFromString expands the short ".Cls" form against the package, so either
            // form compares equal to ours; a malformed entry gives null, which never equals.
            if (ours.equals(ComponentName.unflattenFromString(split.next()))) return true;
        }
        return false;
    }

    /** Whether the accessibility service is part of this build at all. */
    static boolean sitesDeclared(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName ours = new ComponentName(context.getPackageName(), SITES_CLASS);
            // Throws NameNotFoundException when the manifest declares no such service, which is
            // how an absent service is detected.
            pm.getServiceInfo(ours, 0);
            return true;
        } catch (PackageManager.NameNotFoundException notBuilt) {
            return false;
        }
    }

    /** Opens Accessibility settings, where a service has to be switched on by hand. */
    static void openAccessibility(Context context) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Whether the microphone permission is granted. */
    static boolean microphoneOn(Context context) {
        // Only reads the runtime grant; nothing here asks the user for it.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Same question for the camera. */
    static boolean cameraOn(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens this app's screen in Settings, where permissions can be changed by hand. */
    static void openAppDetails(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
