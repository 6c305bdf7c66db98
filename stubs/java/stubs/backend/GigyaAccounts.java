/*
 * Part of the stand-ins: Gigya's service, which the Gigya SDK stand-in (com.gigya.socialize.android.GSAPI,
 * in the app) and the VADB stand-in both reach, as the real SDK and the site's backend both reach
 * Gigya's servers: the Gigya UID of each session the SDK opened, and the site's user id that the
 * site linked to a Gigya UID. Kept in memory of the one JVM that runs the app and the stand-in server.
 */
package stubs.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GigyaAccounts {

    /** The Gigya UID of each session, by the session's token. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** The site's user id linked to a Gigya UID. */
    private static final Map<String, String> SITE_UIDS = new ConcurrentHashMap<>();

    private GigyaAccounts() {
    }

    /** A login of the SDK: the session is the Gigya UID's; answers the site's user id linked to it, or null. */
    public static String login(String token, String gigyaUid) {
        SESSIONS.put(token, gigyaUid);
        return SITE_UIDS.get(gigyaUid);
    }

    /** The site links its user to a Gigya UID. */
    static void link(String gigyaUid, String siteUid) {
        SITE_UIDS.put(gigyaUid, siteUid);
    }

    /** The site's user id linked to the Gigya UID of a session, or null. */
    static String siteUid(String token) {
        String gigyaUid = token == null ? null : SESSIONS.get(token);
        return gigyaUid == null ? null : SITE_UIDS.get(gigyaUid);
    }
}
