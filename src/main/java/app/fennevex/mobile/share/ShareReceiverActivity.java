package app.fennevex.mobile.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.fennevex.mobile.MainActivity;
import app.fennevex.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the share sheet calls. It saves what was shared to the queue, opens
 * the app about the first item, and finishes.
 */
public class ShareReceiverActivity extends Activity {

    public static final String EXTRA_TEXT = "app.fennevex.mobile.SHARE_TEXT";
    public static final String EXTRA_TITLE = "app.fennevex.mobile.SHARE_TITLE";
    public static final String EXTRA_SHARE_ID = "app.fennevex.mobile.SHARE_ID";
    public static final String EXTRA_ALSO = "app.fennevex.mobile.SHARE_ALSO";
    public static final String EXTRA_MEDIA = "app.fennevex.mobile.SHARE_MEDIA";

    /** Present when the share came in through a per-Area shortcut, rather
     *  than the plain system one. */
    public static final String EXTRA_PREFILL_AREA_ID = "app.fennevex.mobile.SHARE_AREA_ID";
    public static final String EXTRA_PREFILL_AREA_NAME = "app.fennevex.mobile.SHARE_AREA_NAME";

    /** Most media items saved from one share. */
    private static final int MAX_ITEMS = 20;

    /** Largest single copy we will make. */
    private static final long MAX_MEDIA_BYTES = 20L * 1024 * 1024;

    /**
     * Packages that show up as a referrer but are not the sending app.
     */
    private static final List<String> NOT_AN_APP =
        Arrays.asList(
            "android",
            "com.android.systemui",
            "com.android.intentresolver",
            "com.google.android.apps.nexuslauncher"
        );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read and persist everything before opening anything.
        List<JSONObject> received = new ArrayList<>();
        // If reading throws, 'received' stays empty and the nothing-came toast shows. Items queued
        // before the throw stay in the queue.
        try {
            received = readShare(getIntent());
        } catch (Exception e) {
            Log.e(ShareQueue.TAG, "could not read a share", e);
        }

        if (received.isEmpty()) {
            Toast.makeText(this, R.string.share_nothing_came, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 'received' holds only items already in the queue, in arrival order. The first is the one
        // opened.
        open(received);
        finish();
    }

    /** An intent can carry one item or several. Handle both. */
    private List<JSONObject> readShare(Intent intent) {
        List<JSONObject> out = new ArrayList<>();
        if (intent == null) return out;

        String action = intent.getAction();
        String from = sendingApp(intent);

        //text selected inside an app arrives here, not as a share
        if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
            CharSequence selected = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            add(out, text(null, selected == null ? null : selected.toString(), from));
            return out;
        }

        List<Uri> uris = streams(intent);
        // A share may carry a title and text as well as media.
        String sharedTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

        // Once the intent carries any stream, only media is saved. If every copy fails, the title
        // and text are not saved on their own and nothing is opened.
        if (uris != null && !uris.isEmpty()) {
            int filed = 0; // media-bearing entries successfully queued
            for (Uri uri : uris) {
                // Failed streams do not count toward MAX_ITEMS, so copying carries on past them
                // until 20 are saved.
                if (filed >= MAX_ITEMS) break;
                // Attach title/text only to the first media item so it is not
                // stamped onto every image in a multi-select.
                if (add(out, media(uri,
                    filed == 0 ? sharedTitle : null,
                    filed == 0 ? sharedText : null, from))) filed++;
            }
            return out;
        }

        add(out, text(sharedTitle, sharedText, from));
        return out;
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    private ArrayList<Uri> streams(Intent intent) {
        // API 33 adds the typed getters. Older versions use the untyped, deprecated ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                // A multi-share without a list gives an empty list here but null on older
                // versions. The caller reads both as no media.
                return new ArrayList<>(
                    orEmpty(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)));
            }
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            return one == null ? null : new ArrayList<>(Collections.singletonList(one));
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        return one == null ? null : new ArrayList<>(Collections.singletonList(one));
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Which app is sharing, for the note to credit, or null.
     *
     * Tried in turn: EXTRA_REFERRER_NAME, the Activity referrer, and the
     * browser's application id extra. System surfaces and this app itself
     * are never credited.
     */
    private String sendingApp(Intent intent) {
        String packageName = null;

        // 1. The value the source app filled in.
        String claimed = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        if (claimed != null) {
            // An android-app: URI carries the package as its host. A value with no host falls
            // through to the next source.
            packageName = Uri.parse(claimed).getHost();
        }

        // 2. Android's own referrer for this Activity.
        if (packageName == null) {
            Uri referrer = getReferrer();
            if (referrer != null) packageName = referrer.getHost();
        }

        // 3. The extra some browsers send instead.
        if (packageName == null) {
            packageName = intent.getStringExtra("com.android.browser.application_id");
        }

        if (packageName == null) return null;
        // Checked after all three sources, so an excluded package from an earlier source is not
        // replaced by a later one.
        if (NOT_AN_APP.contains(packageName)) return null;
        if (getPackageName().equals(packageName)) return null;
        return packageName;
    }

    private boolean add(List<JSONObject> out, JSONObject share) {
        if (share == null) return false;
        //written down before anything else happens to it
        if (!ShareQueue.add(this, share)) return false;
        out.add(share);
        return true;
    }

    private JSONObject text(String title, String text, String from) {
        // A title and text that are both null or only whitespace make no share.
        if ((title == null || title.trim().isEmpty())
            && (text == null || text.trim().isEmpty())) {
            return null;
        }

        try {
            // The kind check below is a plain substring test anywhere in the text. A title with no
            // text stays "text".
            JSONObject share = blank(from);
            // Text containing "http" is kept as a link.
            share.put("kind",
                text != null && text.contains("http") ? "link" : "text");
            if (title != null) share.put("title", title);
            if (text != null) share.put("text", text);
            return share;
        } catch (JSONException e) {
            Log.e(ShareQueue.TAG, "could not write down a shared line", e);
            return null;
        }
    }

    private JSONObject media(Uri uri, String title, String text, String from) {
        if (uri == null) return null;

        String mime = getContentResolver().getType(uri);
        if (mime == null) mime = "application/octet-stream";

        // With no known extension, the file is named by the id alone.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // The same UUID names the file and becomes the share's id, replacing the one blank() made.
        String id = UUID.randomUUID().toString();
        File target = new File(ShareQueue.mediaDir(this),
            id + (extension == null ? "" : "." + extension));

        long bytes = copy(uri, target);
        // An empty stream counts as a failed copy, and its empty file is removed too.
        if (bytes <= 0) {
            if (target.exists() && !target.delete()) Log.w(ShareQueue.TAG, "could not tidy an empty copy away");
            return null;
        }

        try {
            JSONObject share = blank(from);
            share.put("id", id);
            // Every stream is filed as "image", whatever its type. The handoff's media flag is set
            // from this.
            share.put("kind", "image");
            share.put("mime", mime);
            share.put("path", target.getAbsolutePath());
            share.put("bytes", bytes);
            if (title != null) share.put("title", title);
            if (text != null) share.put("text", text);
            return share;
        } catch (JSONException e) {
            Log.e(ShareQueue.TAG, "could not write down a shared picture", e);
            // The copy is removed so no file is left without a queue entry.
            if (!target.delete()) Log.w(ShareQueue.TAG, "and could not tidy the copy away");
            return null;
        }
    }

    /**
     * Copy what the sharing app granted us into our own storage.
     *
     * Returns the number of bytes copied, or -1 on failure or if over the cap.
     */
    private long copy(Uri source, File target) {
        try (InputStream in = getContentResolver().openInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {

            if (in == null) return -1;
            // Reads 64 KiB at a time.
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                // Checked before writing, so at most 20 MiB (20,971,520 bytes) reach the file. One
                // byte more and the copy is dropped.
                if (total > MAX_MEDIA_BYTES) {
                    //over the cap: drop the partial copy
                    out.close();
                    if (!target.delete()) Log.w(ShareQueue.TAG, "could not tidy a large copy away");
                    return -1;
                }
                out.write(buffer, 0, read);
            }
            out.getFD().sync();
            return total;
        } catch (IOException | SecurityException e) {
            //SecurityException as well as IOException: a grant that is no
            //longer valid throws it
            Log.e(ShareQueue.TAG, "could not copy a shared file", e);
            // If opening the source failed, the target was never created.
            if (target.exists() && !target.delete()) {
                Log.w(ShareQueue.TAG, "and could not tidy the part-copy away");
            }
            return -1;
        }
    }

    private JSONObject blank(String from) throws JSONException {
        JSONObject share = new JSONObject();
        share.put("id", UUID.randomUUID().toString());
        // Milliseconds since the epoch.
        share.put("capturedAt", System.currentTimeMillis());
        share.put("kind", "text");
        // A readable name guessed from the sending package.
        if (from != null) share.put("sourceApp", appName(from));

        // A pre-selected Area, when the share arrived through one of the
        // per-Area shortcuts, with its name alongside.
        String areaId = getIntent().getStringExtra(EXTRA_PREFILL_AREA_ID);
        String areaName = getIntent().getStringExtra(EXTRA_PREFILL_AREA_NAME);
        // An empty id means no Area, and a name is only kept alongside an id.
        if (areaId != null && !areaId.isEmpty()) {
            share.put("areaId", areaId);
            if (areaName != null) share.put("areaName", areaName);
        }
        return share;
    }

    /** "com.google.android.apps.docs" reads as cruft; "Docs" does not. */
    private String appName(String packageName) {
        // "com.example.notes" gives "Notes". An empty package name gives null.
        String[] parts = packageName.split("\\.");
        String name = parts.length > 0 ? parts[parts.length - 1] : packageName;
        // A null here leaves sourceApp unset, because put() with a null value removes the key.
        if (name.isEmpty()) return null;
        return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }

    private void open(List<JSONObject> saved) {
        // 'saved' is never empty here, since onCreate returns first when nothing came.
        JSONObject first = saved.get(0);

        //written down before anything tries to deliver it
        ShareQueue.rememberOpen(this, first, saved.size() - 1);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("app.fennevex.mobile.OPEN_SHARE");
        // A running MainActivity is brought forward and, when it is on top, receives this as a new
        // intent instead of a second copy starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra(EXTRA_SHARE_ID, first.optString("id"));
        // The count of items saved besides the first. Three images give 2.
        intent.putExtra(EXTRA_ALSO, saved.size() - 1);
        intent.putExtra(EXTRA_MEDIA, "image".equals(first.optString("kind")));

        String title = first.optString("title", null);
        String content = first.optString("text", null);
        if (title != null) intent.putExtra(EXTRA_TITLE, title);
        if (content != null) intent.putExtra(EXTRA_TEXT, content);

        //carry the pre-selected Area through the launch intent as well
        String areaId = first.optString("areaId", null);
        // Present only when the first share came through an Area shortcut.
        if (areaId != null) intent.putExtra(EXTRA_PREFILL_AREA_ID, areaId);

        try {
            // If opening fails, the handoff and the queue stay in place for the next time the app
            // asks.
            startActivity(intent);
        } catch (Exception e) {
            //the share is already safe in the queue; only opening failed
            Log.e(ShareQueue.TAG, "saved it, but could not open the app", e);
        }
    }
}
