/*
 * Calls the account service's JSON API over HttpURLConnection to pair the device, list profiles
 * and fetch per-profile rights tokens, then posts DRM licence challenges with those tokens.
 * Pairing runs createPairing, then checkPairing polled until isSuccess, then completePairing;
 * selectProfile and refreshRights later swap only the rights token. Each call that yields a
 * session saves it in CredentialStore, and the licence path re-reads that store on every attempt
 * instead of taking a session argument, so the store is the state shared between the account calls
 * and playback. All requests share open, write, read and errorCode, with one size cap on bodies.
 */
package com.galreto.freetvalt.data;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Free account calls: pairing by code, account profiles, rights tokens and Widevine licences.
 * Every session obtained here is saved in the CredentialStore before it is returned. Calls block,
 * so callers run them off the main thread.
 */
public final class FreeApiClient {
    private static final String USER_API_URL = "https://api.oqee.net/api/v1/user/";
    private static final String PAIRING_PAGE_URL = "https://pairing.oqee.net/";
    private static final String LICENSE_URL =
            "https://license.oqee.net/api/v1/live/license/widevine";
    /** Same tag as OqeeDrmCallback, so one filter shows the whole licence exchange. */
    private static final String DRM_LOG_TAG = "FreeTVAlt.DRM";
    /**
     * Upper bound for any body read by read(): 4 × 1024 × 1024 = 4,194,304 bytes; a larger body
     * fails with an IOException instead of growing the buffer without limit.
     */
    private static final int MAX_RESPONSE_SIZE = 4 * 1024 * 1024;

    private final CredentialStore credentialStore;

    public FreeApiClient(CredentialStore credentialStore) {
        this.credentialStore = credentialStore;
    }

    /** A code to confirm on the pairing page, and the page's address. */
    public static final class PairingInfo {
        public final String code;
        public final String url;

        PairingInfo(String code, String url) {
            this.code = code;
            this.url = url;
        }
    }

    /** State of a pairing code. Once confirmed it carries the one-time grant for the token. */
    public static final class PairingResult {
        /**
         * Empty until the code is confirmed; completePairing sends this value as it is, so call it
         * only once isSuccess is true.
         */
        private final String grant;

        PairingResult(String grant) {
            this.grant = grant;
        }

        public boolean isSuccess() {
            return !grant.isEmpty();
        }
    }

    public PairingInfo createPairing() throws IOException {
        // The "{}" body makes this a POST with a JSON Content-Type; a reply without a code throws
        // IOException through required.
        JSONObject result = call("POST", "pairing", null, "{}");
        // The page address comes from the API when it gives one, often with the code prefilled.
        return new PairingInfo(required(result, "code"),
                result.optString("url", PAIRING_PAGE_URL));
    }

    public PairingResult checkPairing(String code) throws IOException {
        // Uri.encode escapes the code, so characters such as / or spaces cannot change the request
        // path.
        JSONObject result = call("GET", "pairing/" + Uri.encode(code), null, null);
        // A pending code has no grant yet, so isSuccess stays false and the caller polls again.
        return new PairingResult("confirmed".equals(result.optString("state"))
                ? result.optString("grant") : "");
    }

    /**
     * Exchanges the grant for the account token, then selects the account's first profile.
     */
    public AuthSession completePairing(PairingResult pairing) throws IOException {
        // JSONObject.quote turns the grant into an escaped JSON string literal, so the body stays
        // valid whatever the grant holds; a reply without token stops here before any account
        // call.
        String authToken = required(call("POST", "token", null,
                "{\"grant\":" + JSONObject.quote(pairing.grant) + "}"), "token");
        JSONObject account = call("GET", "account", authToken, null);
        List<AuthSession.Profile> profiles = new ArrayList<>();
        JSONArray items = account.optJSONArray("profiles");
        // A missing profiles array gives an empty list and non-object entries are skipped, so only
        // the emptiness check below decides failure.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                profiles.add(new AuthSession.Profile(item.optString("id"), item.optString("name")));
            }
        }
        if (profiles.isEmpty()) throw new IOException("aucun profil TV sur ce compte");
        // The first listed profile becomes active, and its rights token is fetched now, so the
        // returned session can play without another call.
        AuthSession.Profile first = profiles.get(0);
        AuthSession session = new AuthSession(authToken, rightsToken(authToken, first.id),
                "free", account.optString("email"), first.id, first.name, profiles);
        credentialStore.save(session);
        return session;
    }

    public AuthSession selectProfile(AuthSession session, AuthSession.Profile profile)
            throws IOException {
        // The rights token is fetched before anything is built or saved, so a failed request
        // leaves both the passed session and the stored one unchanged.
        AuthSession updated = session.withProfile(profile,
                rightsToken(session.authToken, profile.id));
        credentialStore.save(updated);
        return updated;
    }

    public AuthSession refreshRights(AuthSession session) throws IOException {
        // Auth token and profile stay as they are; only the rights token is replaced, fetched for
        // the session's current profileId.
        AuthSession updated = session.withRightsToken(
                rightsToken(session.authToken, session.profileId));
        credentialStore.save(updated);
        return updated;
    }

    /**
     * Posts the DRM challenge with the stored session's tokens. A 401 or an expired session gets
     * one rights refresh and one retry, a transient failure one delayed retry.
     */
    public byte[] acquireLicense(byte[] challenge) throws DrmLicenseException {
        AuthSession session = credentialStore.read();
        // Fails fast before the recovery loop starts; postLicense repeats this check on every
        // attempt.
        if (session == null || !session.isUsable()) throw DrmLicenseException.sessionExpired();
        // DrmLicenseRecovery drives the attempts, with postLicense as the request,
        // refreshStoredRights as the auth refresh, Thread::sleep as the retry delay and
        // LICENSE_LOG reporting each step.
        return DrmLicenseRecovery.acquire(() -> postLicense(challenge),
                this::refreshStoredRights, Thread::sleep, LICENSE_LOG);
    }

    private byte[] postLicense(byte[] challenge) throws DrmLicenseException {
        // Read on every attempt, so a retry after a refresh sends the new rights token.
        AuthSession session = credentialStore.read();
        if (session == null || !session.isUsable()) throw DrmLicenseException.sessionExpired();
        HttpURLConnection connection = null;
        try {
            connection = open(LICENSE_URL, "POST", session.authToken);
            // The rights token goes in its own header next to the bearer auth token set by open;
            // both come from the session read just above.
            connection.setRequestProperty("X-Rights-Token", session.rightsToken);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            write(connection, challenge);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // errorCode reads the JSON error body, so the API's code string reaches the
                // DrmLicenseException together with the HTTP status.
                throw DrmLicenseException.fromApi(status, errorCode(connection), null);
            }
            return read(connection.getInputStream());
        } catch (IOException error) {
            // A DrmLicenseException built above comes back unchanged.
            throw DrmLicenseException.fromThrowable(error);
        } finally {
            // The connection is released on success and on every exception, including the one
            // thrown for a non-2xx status.
            if (connection != null) connection.disconnect();
        }
    }

    private void refreshStoredRights() throws DrmLicenseException {
        // Reads the store instead of taking a session, so it refreshes whichever profile is stored
        // at that moment.
        AuthSession session = credentialStore.read();
        if (session == null || !session.isUsable()) throw DrmLicenseException.sessionExpired();
        try {
            refreshRights(session);
        } catch (ApiException error) {
            // ApiException is caught ahead of its superclass IOException, so status and error code
            // survive into the DrmLicenseException; timeouts, invalid JSON and other IO failures
            // take the generic path.
            throw DrmLicenseException.fromApi(error.status, error.code, error);
        } catch (IOException error) {
            throw DrmLicenseException.fromThrowable(error);
        }
    }

    private String rightsToken(String authToken, String profileId) throws IOException {
        // Posts "{}" to profiles/<id>/rights with the account token; the profile id is encoded for
        // the path, and the reply must carry rights_token.
        return required(call("POST", "profiles/" + Uri.encode(profileId) + "/rights",
                authToken, "{}"), "rights_token");
    }

    /** Returns the "result" object of a 2xx answer; anything else is an IOException. */
    private JSONObject call(String method, String path, String authToken, String body)
            throws IOException {
        HttpURLConnection connection = open(USER_API_URL + path, method, authToken);
        try {
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                write(connection, body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Status is checked before the body is read, since getInputStream throws for error
            // statuses; ApiException keeps status and code for refreshStoredRights to pass on.
            if (status < 200 || status >= 300) throw new ApiException(status, errorCode(connection));
            // Only the result member of the reply envelope is returned; a 2xx answer without it is
            // treated as an invalid reply.
            JSONObject result = new JSONObject(new String(read(connection.getInputStream()),
                    StandardCharsets.UTF_8)).optJSONObject("result");
            if (result == null) throw new IOException("réponse Free invalide");
            return result;
        } catch (JSONException error) {
            throw new IOException("réponse Free invalide", error);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String method, String authToken)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 8 s to connect and 12 s for each read; a stalled server ends in a
        // SocketTimeoutException, which callers see as an IOException.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "FreeTVAlt/2.0 AndroidTV");
        // Pairing calls pass null, so they go out without an Authorization header.
        if (authToken != null) connection.setRequestProperty("Authorization", "Bearer " + authToken);
        return connection;
    }

    private static void write(HttpURLConnection connection, byte[] body) throws IOException {
        // No streaming mode: with it, a 401 answer drops its body and with it the error code.
        connection.setDoOutput(true);
        // try-with-resources closes the output stream, which completes the request body before
        // getResponseCode is read.
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body);
        }
    }

    /** The "error.code" of a JSON error body, or "" when there is none. */
    private static String errorCode(HttpURLConnection connection) {
        // getErrorStream is null when the server sent no error body.
        try (InputStream errors = connection.getErrorStream()) {
            if (errors == null) return "";
            JSONObject error = new JSONObject(new String(read(errors), StandardCharsets.UTF_8))
                    .optJSONObject("error");
            return error == null ? "" : error.optString("code");
        } catch (Exception ignored) {
            // Any failure, an unparsable body included, gives "", so a missing code never replaces
            // the status error it belongs to.
            return "";
        }
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Checked before each write: with the 8 KiB buffer, a full chunk arriving at 4,190,000
            // bytes would make 4,198,192, over the cap, so the read fails there.
            if (bytes.size() + count > MAX_RESPONSE_SIZE) throw new IOException("réponse trop volumineuse");
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    private static String required(JSONObject result, String key) throws IOException {
        // optString gives "" for an absent key, so the check rejects absent and empty values
        // alike.
        String value = result.optString(key);
        if (value.isEmpty()) throw new IOException("réponse Free incomplète (" + key + ")");
        return value;
    }

    /** A non-2xx API answer; the message is what AccountActivity shows after its prefix. */
    private static final class ApiException extends IOException {
        final int status;
        final String code;

        ApiException(int status, String code) {
            // Example: status 403 with code "no_rights" gives a message ending "(HTTP 403,
            // no_rights)"; with an empty code only the status is shown.
            super("refus de Free (HTTP " + status + (code.isEmpty() ? "" : ", " + code) + ")");
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Logs every recovery step as key=value pairs, at debug level for progress and warn level for
     * failures, with the attempt number where there is one.
     */
    private static final DrmLicenseRecovery.Observer LICENSE_LOG =
            new DrmLicenseRecovery.Observer() {
                @Override public void onRequestStarted(int attempt) {
                    Log.d(DRM_LOG_TAG, "event=drm_license_request_started attempt=" + attempt);
                }

                @Override public void onRequestSucceeded(int attempt) {
                    Log.d(DRM_LOG_TAG, "event=drm_license_request_succeeded attempt=" + attempt);
                }

                @Override public void onRequestFailed(int attempt, DrmLicenseException error) {
                    Log.w(DRM_LOG_TAG, "event=drm_license_request_failed attempt=" + attempt
                            + " " + error.diagnosticSummary());
                }

                @Override public void onAuthenticationRefreshAttempted() {
                    Log.d(DRM_LOG_TAG, "event=drm_auth_refresh_attempted");
                }

                @Override public void onAuthenticationRefreshFailed(DrmLicenseException error) {
                    Log.w(DRM_LOG_TAG, "event=drm_auth_refresh_failed "
                            + error.diagnosticSummary());
                }

                @Override public void onLicenseRetryAttempted(int nextAttempt, String reason) {
                    Log.d(DRM_LOG_TAG, "event=drm_license_retry attempt=" + nextAttempt
                            + " reason=" + reason);
                }
            };
}
