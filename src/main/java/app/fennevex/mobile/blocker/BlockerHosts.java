package app.fennevex.mobile.blocker;

import java.util.Locale;
import java.util.Set;

/** A web host, pulled out of a URL or host string. */
final class BlockerHosts {

    private BlockerHosts() {}

    static String hostOf(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.US);
        if (s.isEmpty() || s.contains(" ")) return null;

        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);

        int end = s.length();
        for (char c : new char[] { '/', '?', '#', ':' }) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        s = s.substring(0, end);

        if (!s.contains(".")) return null;
        // A prefix goes only while a domain of two labels or more remains: "mobile.de" stays whole.
        for (String prefix : new String[] { "www.", "m.", "mobile." }) {
            if (s.startsWith(prefix) && s.indexOf('.', prefix.length()) > 0) s = s.substring(prefix.length());
        }
        return s;
    }

    /** True when {@code host} is a filtered host or one of its subdomains. */
    static boolean matches(String host, Set<String> blocked) {
        for (String item : blocked) {
            // The dot keeps "notyoutube.com" from matching "youtube.com".
            if (host.equals(item) || host.endsWith("." + item)) return true;
        }
        return false;
    }
}
