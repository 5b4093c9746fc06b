package app.fennevex.mobile.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inbox between the share sheet and the app.
 *
 * A shared thing is written here, to a file in app storage, before the app
 * is opened about it, so it can be read without the web layer running.
 */
public final class ShareQueue {

    static final String TAG = "FennevexShare";

    /** Never hold more than this; the oldest are dropped first. */
    private static final int MAX_RECORDS = 200;

    private static final String FILE = "fennevex-share-queue.json";
    private static final String MEDIA_DIR = "shared";

    private ShareQueue() {}

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE);
    }

    /** The folder copied media lives in, inside the app's private files. */
    static File mediaDir(Context context) {
        File dir = new File(context.getFilesDir(), MEDIA_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "could not make the media folder");
        }
        return dir;
    }

    private static synchronized JSONArray read(Context context) {
        File file = file(context);
        if (!file.exists()) return new JSONArray();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The whole file is read into one array. Any failure, including running out of memory,
            // starts an empty queue.
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            return new JSONArray(new String(data, StandardCharsets.UTF_8));
        } catch (IOException | JSONException | OutOfMemoryError e) {
            // Start from empty rather than failing every future share too.
            Log.e(TAG, "the share queue would not read; starting a fresh one", e);
            // The next add() writes this empty queue over the old file, so the unreadable records
            // are gone for good.
            return new JSONArray();
        }
    }

    private static synchronized void write(Context context, JSONArray queue) {
        File file = file(context);
        File scratch = new File(context.getFilesDir(), FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(scratch)) {
            out.write(queue.toString().getBytes(StandardCharsets.UTF_8));
            // Synced before the rename, so the queue's name never points at data still in flight.
            out.getFD().sync();
        } catch (IOException e) {
            Log.e(TAG, "could not write the share queue", e);
            // After a failed write the old queue file is left as it was.
            return;
        }
        //written to a scratch file first, then renamed over the queue, so a
        //reader sees either the old file or the new one
        if (!scratch.renameTo(file)) {
            Log.e(TAG, "could not put the share queue in place");
        }
    }

    /** Append one shared item. */
    static synchronized boolean add(Context context, JSONObject share) {
        // Every method here locks on the class, so each read-modify-write in add() and take()
        // finishes before another starts, within this process.
        JSONArray queue = read(context);
        queue.put(share);

        //drop the oldest if we are over the cap, losing their media too
        while (queue.length() > MAX_RECORDS) {
            deleteMedia(queue.optJSONObject(0));
            queue.remove(0);
        }

        write(context, queue);
        return true;
    }

    /** Everything currently waiting. */
    static synchronized JSONArray all(Context context) {
        return read(context);
    }

    /** Remove the item with this id. Returns it, or null. */
    static synchronized JSONObject take(Context context, String id) {
        JSONArray queue = read(context);
        // Only the first item with this id is removed, and nothing is written when none matches.
        // 'id' must not be null.
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                queue.remove(i);
                write(context, queue);
                return item;
            }
        }
        return null;
    }

    // ─── Handoff state ────────────────────────────────────────────────────
    //
    // The share the app is being opened for, kept in preferences so the app
    // can ask for it again without relying on the launch Intent.

    private static final String HANDOFF = "fennevex-share-handoff";

    /** Remember the share the app is being opened for, and how many more
     *  came with it. */
    static void rememberOpen(Context context, JSONObject share, int also) {
        if (share == null) return;
        // A share without an id leaves the previous handoff untouched.
        String id = share.optString("id", null);
        if (id == null || id.isEmpty()) return;

        SharedPreferences.Editor editor = context
            .getSharedPreferences(HANDOFF, Context.MODE_PRIVATE)
            .edit();
        editor.putString("id", id);
        editor.putInt("also", also);
        // True only for kind "image".
        editor.putBoolean("media", "image".equals(share.optString("kind")));

        // These three are removed rather than stored when absent or empty.
        putOptional(editor, "title", share);
        putOptional(editor, "text", share);
        putOptional(editor, "areaId", share);

        editor.apply();
    }

    private static void putOptional(SharedPreferences.Editor editor, String key, JSONObject share) {
        if (share.has(key) && !share.isNull(key)) {
            String value = share.optString(key, null);
            if (value != null && !value.isEmpty()) {
                editor.putString(key, value);
                return;
            }
        }
        // Without this, a title from an earlier share would stay attached to this one, because
        // only the keys written here change.
        editor.remove(key);
    }

    /** The share the app was opened for, without removing it. */
    public static JSONObject peekOpen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(HANDOFF, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        // No id means no open share, whatever else is stored.
        if (id == null || id.isEmpty()) return null;
        try {
            JSONObject out = new JSONObject();
            out.put("id", id);
            out.put("also", prefs.getInt("also", 0));
            out.put("media", prefs.getBoolean("media", false));
            // Only keys that rememberOpen stored appear here. Absent ones stay absent rather than
            // null.
            if (prefs.contains("title")) out.put("title", prefs.getString("title", null));
            if (prefs.contains("text")) out.put("text", prefs.getString("text", null));
            if (prefs.contains("areaId")) out.put("areaId", prefs.getString("areaId", null));
            return out;
        } catch (JSONException e) {
            Log.e(TAG, "could not read the share handoff", e);
            return null;
        }
    }

    /** Forget the share the app was opened for. */
    public static void clearOpen(Context context) {
        context.getSharedPreferences(HANDOFF, Context.MODE_PRIVATE)
            .edit().clear().apply();
    }

    /** Remove the copied file behind one item. */
    static void deleteMedia(JSONObject share) {
        if (share == null) return;
        // Text shares have no path and return here.
        String path = share.optString("path", null);
        if (path == null || path.isEmpty()) return;
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "could not delete a copied file");
        }
    }
}
