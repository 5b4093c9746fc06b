package app.fennevex.mobile.blocker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/** PNG icons for apps, as data URLs the WebView can draw. */
final class BlockerIcons {

    private BlockerIcons() {}

    /** Icon for one package, or null when there is none worth drawing. */
    static String dataUrl(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return null;
        Bitmap bitmap = null;
        try {
            PackageManager pm = context.getPackageManager();
            Drawable icon = pm.getApplicationIcon(packageName);
            if (icon == null) return null;

            int size = Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            // Uses the larger intrinsic side, capped at MAX_PX: 192 gives 96 and 48 gives 48.
            // Drawables without a size report -1 and get 96.
            int px = size > 0 ? Math.min(size, MAX_PX) : MAX_PX;
            bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds are square, so a non-square icon is stretched to fit.
            icon.setBounds(0, 0, px, px);
            icon.draw(canvas);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null;
            return "data:image/png;base64,"
                    + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception | OutOfMemoryError e) {
            // A missing or undrawable icon is logged and skipped.
            Log.w("FennevexBlocker", "no icon for " + packageName, e);
            return null;
        } finally {
            // Runs on every path. On success the PNG bytes have already been copied out by then.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /** Upper bound on icons returned in one call. */
    static final int MAX_PER_CALL = 24;

    private static final int MAX_PX = 96;
}
