/*
 * Keeps at most one AuthSession as a JSON string under a single key in app-private
 * SharedPreferences, so the signed-in state survives restarts; read, save and clear all work on
 * that one key, and save overwrites rather than merges.
 */
package com.galreto.freetvalt.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the one signed-in session, as AuthSession JSON, in the app's private preferences.
 */
public final class CredentialStore {
    private static final String PREFERENCES = "freetv_alt_credentials";
    private static final String SESSION_KEY = "session";

    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        // The application context is taken so the store never keeps the Activity or Service that
        // built it; every instance built on the same app sees the same preferences file.
        this.preferences = context.getApplicationContext()
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing is stored or the stored value does not parse.
     */
    public AuthSession read() {
        String stored = preferences.getString(SESSION_KEY, null);
        if (stored == null) return null;
        try {
            return AuthSession.fromJson(new JSONObject(stored));
        } catch (JSONException e) {
            // A corrupt value reads exactly like a missing one, and the unparsable string stays
            // stored until the next save or clear replaces or removes it.
            return null;
        }
    }

    /**
     * Replaces any stored session. Writes use commit so they are on disk before the call returns.
     */
    public void save(AuthSession session) {
        String json;
        try {
            json = session.toJson().toString();
        } catch (JSONException e) {
            // toJson only puts strings and arrays, so this does not happen in practice.
            throw new IllegalStateException(e);
        }
        preferences.edit().putString(SESSION_KEY, json).commit();
    }

    public void clear() {
        preferences.edit().remove(SESSION_KEY).commit();
    }
}
