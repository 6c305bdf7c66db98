/*
 * Part of the stand-in backends (see StandInServer): the user accounts that the OAuth and VADB
 * stand-ins share, loaded from backend/accounts.json and extended by registrations. Each account
 * keeps its profile, garage and per-vehicle state in memory.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {

    static final int MAX_FAILED_SIGN_INS = 5;

    static final class Account {
        final String uid;
        String email;
        String password;
        boolean locked;
        int failedSignIns;
        /** userProfile as the VADB answers it (uid, eMail, firstName, ...). */
        final JsonObject profile;
        /** The garage: VADBVehicle objects. */
        final JsonArray vehicles;
        /** Per-account state of the other VADB services, by name (service history, mileage, dealer). */
        final Map<String, JsonElement> state = new ConcurrentHashMap<>();

        Account(String uid, String email, String password, JsonObject profile, JsonArray vehicles) {
            this.uid = uid;
            this.email = email;
            this.password = password;
            this.profile = profile;
            this.vehicles = vehicles;
        }
    }

    private static final Map<String, Account> byEmail = new ConcurrentHashMap<>();
    private static final Map<String, Account> byUid = new ConcurrentHashMap<>();

    static {
        for (JsonElement e : Http.data("accounts.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            JsonObject profile = o.getAsJsonObject("userProfile");
            Account a = add(profile.get("uid").getAsString(), profile.get("eMail").getAsString(),
                    o.get("password").getAsString(), profile,
                    o.has("vehicles") ? o.getAsJsonArray("vehicles") : new JsonArray());
            a.locked = o.has("locked") && o.get("locked").getAsBoolean();
        }
    }

    private Accounts() {
    }

    static synchronized Account add(String uid, String email, String password, JsonObject profile, JsonArray vehicles) {
        Account a = new Account(uid, email, password, profile, vehicles);
        byEmail.put(key(email), a);
        byUid.put(uid, a);
        return a;
    }

    static Account byEmail(String email) {
        return email == null ? null : byEmail.get(key(email));
    }

    static Account byUid(String uid) {
        return uid == null ? null : byUid.get(uid);
    }

    /** By uid or e-mail, whichever the caller sent. */
    static Account find(String idOrEmail) {
        Account a = byUid(idOrEmail);
        return a != null ? a : byEmail(idOrEmail);
    }

    static synchronized void changeEmail(Account a, String email) {
        byEmail.remove(key(a.email));
        a.email = email;
        byEmail.put(key(email), a);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
