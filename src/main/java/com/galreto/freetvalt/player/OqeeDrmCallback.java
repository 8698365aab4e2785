/*
 * Supplies Widevine keys to a Media3 DRM session by passing each key request's payload to the
 * app's API client instead of posting it to a URL. Provisioning is handed unchanged to a stock
 * HTTP callback with its own timeouts and user agent. Each key request reports to the listener
 * when it starts and then on success or failure. Failures are rewrapped in the exception type
 * Media3 expects, so the player surfaces them as DRM errors.
 */
package com.galreto.freetvalt.player;

import android.net.Uri;
import android.util.Log;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import com.galreto.freetvalt.data.DrmLicenseException;
import com.galreto.freetvalt.data.FreeApiClient;

import java.util.Collections;
import java.util.UUID;

public final class OqeeDrmCallback implements MediaDrmCallback {
    private static final String DRM_LOG_TAG = "FreeTVAlt.DRM";

    private final FreeApiClient apiClient;
    private final Listener listener;
    /**
     * Handles provisioning only; key requests never go through it.
     */
    private final HttpMediaDrmCallback provisioningDelegate;

    public OqeeDrmCallback(FreeApiClient apiClient, Listener listener) {
        this.apiClient = apiClient;
        this.listener = listener;
        // The delegate only serves provisioning requests, so its license URL stays empty.
        provisioningDelegate = new HttpMediaDrmCallback("", false,
            new DefaultHttpDataSource.Factory()
                .setUserAgent("FreeTVAlt/2.0 Android")
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(20000));
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
        throws MediaDrmCallbackException {
        // Provisioning goes to the URL carried in the request itself, which is why the delegate
        // needs no license URL.
        return provisioningDelegate.executeProvisionRequest(uuid, request);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        Log.d(DRM_LOG_TAG, "event=drm_media3_callback_started");
        // Fires before the network call, so a listener sees a start for every attempt, including
        // ones that go on to fail.
        listener.onLicenseRequestStarted();
        try {
            // Returns the raw license bytes from the API client; only DrmLicenseException is
            // turned into a failed callback, and any other exception passes through without one.
            byte[] response = apiClient.acquireLicense(request.getData());
            // Reports the license size in bytes, for example 1024 for a 1 KiB response.
            listener.onLicenseRequestSucceeded(response.length);
            Log.d(DRM_LOG_TAG, "event=drm_media3_callback_succeeded");
            return response;
        } catch (DrmLicenseException error) {
            // diagnosticSummary is appended to the log line so the failure cause is visible in
            // logcat.
            Log.w(DRM_LOG_TAG, "event=drm_media3_callback_failed " + error.diagnosticSummary());
            listener.onLicenseRequestFailed(error);
            // This DataSpec only describes the failed request for the exception; nothing is
            // actually sent to this URI.
            DataSpec dataSpec = new DataSpec.Builder()
                .setUri("https://license.oqee.net/api/v1/live/license/widevine")
                .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                .build();
            // Empty response headers and zero bytes loaded, with the original DrmLicenseException
            // kept as the cause so it can be read from the player error.
            throw new MediaDrmCallbackException(dataSpec,
                Uri.parse("https://license.oqee.net/api/v1/live/license/widevine"),
                Collections.emptyMap(), 0L, error);
        }
    }

    /**
     * Receives license request progress; all three methods run on the thread that calls
     * executeKeyRequest.
     */
    public interface Listener {
        void onLicenseRequestStarted();
        void onLicenseRequestSucceeded(int responseBytes);
        void onLicenseRequestFailed(Throwable error);
    }
}
