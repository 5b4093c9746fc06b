package app.fennevex.mobile.auth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Sends the provider sign-in to a real browser tab.
 *
 * When the WebView is about to follow the provider's /authorize URL, we stop
 * it and open that URL in a Custom Tab instead, falling back to any browser.
 */
@CapacitorPlugin(name = "FennevexAuth")
public class AuthPlugin extends Plugin {

    // The deep link the sign-in returns through.
    public static final String RETURN_SCHEME = "app.fennevex.mobile";
    public static final String RETURN_HOST = "auth";

    private static final String TAG = "FennevexAuth";

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // Only the start of a sign-in is taken out of the WebView; everything
        // else loads as usual.
        if (!isProviderAuthorize(url)) return null;
        open(url);
        return true;
    }

    static boolean isProviderAuthorize(Uri url) {
        if (url == null) return false;
        String path = url.getPath();
        // Matches the path anywhere, on any host. The host and query string are not looked at.
        return path != null && path.contains("/auth/v1/authorize");
    }

    private void open(Uri url) {
        if (openCustomTab(url)) return;
        // No Custom Tab: fall back to whatever handles a plain VIEW intent.
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no browser for the provider URL");
        }
    }

    private boolean openCustomTab(Uri url) {
        // Ask for a Custom Tab provider explicitly rather than taking whatever
        // answers a VIEW intent.
        String provider = CustomTabsClient.getPackageName(getContext(), null, false);
        if (provider == null) return false;

        CustomTabColorSchemeParams scheme = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(Color.rgb(248, 249, 246))
                .setNavigationBarColor(Color.rgb(248, 249, 246))
                .build();

        CustomTabsIntent tab = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setDefaultColorSchemeParams(scheme)
                .build();
        // Pins the intent to the package found above, so the URL opens in that Custom Tabs browser
        // rather than a chooser.
        tab.intent.setPackage(provider);

        try {
            // Without an Activity the tab cannot be launched. Returning false sends open() to the
            // plain VIEW fallback.
            if (getActivity() == null) return false;
            tab.launchUrl(getActivity(), url);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Custom Tab package present but would not launch");
            return false;
        }
    }
}
