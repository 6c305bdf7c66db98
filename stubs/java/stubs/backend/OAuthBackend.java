/*
 * Stand-in for the FCA OAuth host (backend B, 127.0.0.12), which can't be reached here:
 * password sign-in against the accounts the stand-in holds (shipped or registered), refresh and
 * revoke; tokens go to the store that the VADB stand-in reads.
 */
package stubs.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

final class OAuthBackend implements HttpHandler {

    /** The exact body the client maps to "bad credentials" (code 13). */
    static final String BAD_PASSWORD =
            "{\"error_description\":\"System error: fail to process username & password combination.\",\"error\":\"invalid_grant\"}";
    /** The account_locked resource text, which the client looks for inside the body (code 15). */
    static final String LOCKED_TEXT = "account is locked";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String last = Http.lastSegment(ex);
        Map<String, String> p = Http.params(ex);
        if (last.equals("revoke")) {
            boolean revoked = Http.Tokens.revoke(p.get("token"));
            Http.json(ex, revoked ? 200 : 400, revoked ? "{}" : "{\"error\":\"invalid_token\"}");
            return;
        }
        if (!last.equals("token")) {
            Http.notFound(ex);
            return;
        }
        token(ex, p);
    }

    /** grant_type=password (username/password) or refresh_token; shared with the VADB host. */
    static void token(HttpExchange ex, Map<String, String> p) throws IOException {
        String grant = p.getOrDefault("grant_type", "password");
        Http.Token t;
        if (grant.equals("refresh_token")) {
            t = Http.Tokens.refresh(p.get("refresh_token"));
            if (t == null) {
                Http.json(ex, 400, "{\"error_description\":\"unknown refresh token\",\"error\":\"invalid_grant\"}");
                return;
            }
        } else {
            Accounts.Account a = Accounts.byEmail(p.get("username"));
            if (a == null || a.password == null || !a.password.equals(p.get("password"))) {
                if (a != null && !a.locked && ++a.failedSignIns >= Accounts.MAX_FAILED_SIGN_INS) {
                    a.locked = true;
                }
                Http.json(ex, 400, a != null && a.locked ? lockedBody() : BAD_PASSWORD);
                return;
            }
            if (a.locked) {
                Http.json(ex, 400, lockedBody());
                return;
            }
            a.failedSignIns = 0;
            t = Http.Tokens.issue(a.email);
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", t.access);
        o.addProperty("refresh_token", t.refresh);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", t.expiresIn);
        o.addProperty("scope", p.getOrDefault("scope", "/vadb-rest"));
        Http.json(ex, 200, o);
    }

    private static String lockedBody() {
        return "{\"error_description\":\"" + LOCKED_TEXT + "\",\"error\":\"invalid_grant\"}";
    }
}
