/*
 * Holds an immutable signed-in session: the two tokens, provider and email, the active profile and
 * the list of profiles to choose from. Every string field is made non-null at construction,
 * provider defaults to "free" and the profile list is copied into an unmodifiable list, so toJson
 * and fromJson round-trip without null checks. Changes go through withRightsToken and withProfile,
 * which build new instances instead of mutating this one.
 */
package com.galreto.freetvalt.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Session Free minimale, sans mot de passe. */
public final class AuthSession {
    public final String authToken;
    public final String rightsToken;
    public final String provider;
    public final String email;
    public final String profileId;
    public final String profileName;
    public final List<Profile> profiles;

    public AuthSession(String authToken, String rightsToken, String provider,
                       String email, String profileId, String profileName,
                       List<Profile> profiles) {
        this.authToken = emptyIfNull(authToken);
        this.rightsToken = emptyIfNull(rightsToken);
        // Both null and empty become "free"; any other value is kept as given.
        this.provider = emptyIfNull(provider).isEmpty() ? "free" : provider;
        this.email = emptyIfNull(email);
        this.profileId = emptyIfNull(profileId);
        this.profileName = emptyIfNull(profileName);
        // Copying means later changes to the caller's list do not reach this session; a null list
        // throws NullPointerException here.
        this.profiles = Collections.unmodifiableList(new ArrayList<>(profiles));
    }

    /**
     * Usable only with both tokens and a selected profile id; email, provider and profile name
     * play no part.
     */
    public boolean isUsable() {
        return !authToken.isEmpty() && !rightsToken.isEmpty() && !profileId.isEmpty();
    }

    public AuthSession withRightsToken(String rightsToken) {
        return new AuthSession(authToken, rightsToken, provider, email, profileId,
                profileName, profiles);
    }

    /**
     * Takes the rights token together with the profile and leaves the profile list untouched, so
     * nothing here checks that the profile is one of its entries.
     */
    public AuthSession withProfile(Profile profile, String rightsToken) {
        return new AuthSession(authToken, rightsToken, provider, email, profile.id,
                profile.name, profiles);
    }

    public JSONObject toJson() throws JSONException {
        JSONArray profileItems = new JSONArray();
        for (Profile profile : profiles) {
            profileItems.put(profile.toJson());
        }
        return new JSONObject()
                .put("auth_token", authToken)
                .put("rights_token", rightsToken)
                .put("provider", provider)
                .put("email", email)
                .put("profile_id", profileId)
                .put("profile_name", profileName)
                .put("profiles", profileItems);
    }

    public static AuthSession fromJson(JSONObject json) throws JSONException {
        List<Profile> profiles = new ArrayList<>();
        // A missing or non-array "profiles" value yields an empty list, and entries that are not
        // objects are skipped.
        JSONArray items = json.optJSONArray("profiles");
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item != null) {
                    profiles.add(Profile.fromJson(item));
                }
            }
        }
        // optString returns an empty string for absent keys, which the constructor keeps; a
        // missing provider becomes "free".
        return new AuthSession(
                json.optString("auth_token"),
                json.optString("rights_token"),
                json.optString("provider", "free"),
                json.optString("email"),
                json.optString("profile_id"),
                json.optString("profile_name"),
                profiles);
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * A selectable profile; a null or empty name is replaced by "Profil Free", while the id may
     * stay empty.
     */
    public static final class Profile {
        public final String id;
        public final String name;

        public Profile(String id, String name) {
            this.id = emptyIfNull(id);
            this.name = emptyIfNull(name).isEmpty() ? "Profil Free" : name;
        }

        private JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("name", name);
        }

        private static Profile fromJson(JSONObject json) {
            return new Profile(json.optString("id"), json.optString("name"));
        }
    }
}
