package app.fennevex.mobile.share;

import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's side of the share handoff.
 */
@CapacitorPlugin(name = "FennevexShare")
public class SharePlugin extends Plugin {

    /**
     * Hand back everything waiting — metadata only, no bytes.
     */
    @PluginMethod
    public void pending(PluginCall call) {
        // Entries that are not objects are skipped. 'path' is stripped, so file locations never
        // reach the JavaScript side.
        JSONArray all = ShareQueue.all(getContext());
        JSArray shares = new JSArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject share = all.optJSONObject(i);
            if (share != null) shares.put(without(share, "path"));
        }
        JSObject out = new JSObject();
        out.put("shares", shares);
        call.resolve(out);
    }

    /** Remove a saved share, returning its bytes if it has a copied file.
     *  A second call for the same id answers a null share. */
    @PluginMethod
    public void take(PluginCall call) {
        String id = call.getString("id");
        JSObject out = new JSObject();
        // A missing id answers the same null share as an unknown one.
        if (id == null) {
            out.put("share", null);
            call.resolve(out);
            return;
        }

        JSONObject taken = ShareQueue.take(getContext(), id);
        if (taken == null) {
            out.put("share", null);
            call.resolve(out);
            return;
        }

        JSObject share = without(taken, "path");
        // The bytes are read before the file is deleted below, because the other order would
        // always answer without data. If the read fails, the share still comes back without
        // 'data', and its file is deleted anyway.
        String data = bytes(taken.optString("path", null));
        if (data != null) share.put("data", data);

        // The metadata is no longer needed, and neither is the file.
        ShareQueue.deleteMedia(taken);

        out.put("share", share);
        call.resolve(out);
    }

    /**
     * Publish the JavaScript side's ranked list of areas to the share sheet.
     * Answers how many were published.
     */
    @PluginMethod
    public void publishTargets(PluginCall call) {
        // A missing list, or one that fails to parse, publishes nothing, and that removes every
        // Area shortcut.
        JSArray raw = call.getArray("areas");
        List<JSObject> areas = new ArrayList<>();
        if (raw != null) {
            try {
                // Items that are not objects are dropped.
                for (Object item : raw.toList()) {
                    if (item instanceof JSONObject) {
                        areas.add(JSObject.fromJSONObject((JSONObject) item));
                    }
                }
            } catch (JSONException e) {
                Log.w(ShareQueue.TAG, "could not read the list of areas", e);
            }
        }
        int published = AreaTargets.publish(getContext(), areas);
        JSObject out = new JSObject();
        out.put("published", published);
        call.resolve(out);
    }

    /**
     * Copies the top-level keys, leaving out 'drop'.
     */
    private JSObject without(JSONObject object, String drop) {
        JSObject out = new JSObject();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals(drop)) continue;
            out.put(key, object.opt(key));
        }
        return out;
    }

    /**
     * A copied file as base64, or null if there is none or it cannot be read.
     */
    private String bytes(String path) {
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        if (!file.exists()) return null;

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Base64 grows the size by a third. A 20,971,520-byte file becomes a
            // 27,962,028-character string. NO_WRAP keeps it on one line.
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (IOException | OutOfMemoryError e) {
            Log.e(ShareQueue.TAG, "could not read a copied file", e);
            return null;
        }
    }
}
