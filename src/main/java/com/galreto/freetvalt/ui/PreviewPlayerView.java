/*
 * Shows a channel poster and, on request, a muted live preview drawn into a TextureView layered
 * above it. show and stop bump a generation counter and release any player. play records the URL
 * and prepares at once if the surface exists; otherwise onSurfaceTextureAvailable prepares it
 * later. The prepared and error callbacks compare their player and generation with the current
 * ones, so superseded requests are dropped. The video stays transparent until playback starts,
 * leaving the poster visible on every failure path.
 */
package com.galreto.freetvalt.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreto.freetvalt.R;
import com.galreto.freetvalt.data.ImageLoader;
import com.galreto.freetvalt.model.Channel;

public final class PreviewPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private final ImageLoader imageLoader;
    private final ImageView poster;
    private final TextureView video;
    private final TextView status;
    /**
     * At most one player is held here; releasePlayer clears it before each new one is created.
     */
    private MediaPlayer player;
    /**
     * URL still waiting for a surface or for a restart after the surface is recreated; cleared by
     * show and stop.
     */
    private String pendingUrl;
    /**
     * Incremented by show and stop, never by play; prepare captures it so late callbacks from an
     * earlier channel can be recognised.
     */
    private int generation;

    public PreviewPlayerView(Context context, ImageLoader imageLoader) {
        super(context);
        this.imageLoader = imageLoader;
        setBackgroundResource(R.drawable.preview_background);
        setClipToOutline(true);
        setPadding(dp(3), dp(3), dp(3), dp(3));

        poster = new ImageView(context);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(poster, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        video = new TextureView(context);
        video.setSurfaceTextureListener(this);
        // Hidden by alpha; only a prepared, current player raises it to 1, and show, stop and
        // error paths set it back to 0.
        video.setAlpha(0f);
        addView(video, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        status = new TextView(context);
        status.setText("APERÇU IMAGE");
        status.setTextSize(11);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(Color.argb(190, 5, 10, 18));
        status.setPadding(dp(10), 0, dp(10), 0);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(28),
            Gravity.BOTTOM | Gravity.START);
        statusParams.leftMargin = dp(8);
        statusParams.bottomMargin = dp(8);
        addView(status, statusParams);
    }

    public void show(Channel channel) {
        // Bumping the generation first makes any in-flight prepare for the previous channel
        // release itself when it completes.
        generation++;
        pendingUrl = null;
        releasePlayer();
        video.setAlpha(0f);
        poster.setVisibility(View.VISIBLE);
        // With no program the URL is "", and both "" and null fall back to the channel icon.
        String pictureUrl = channel.program == null ? "" : channel.program.pictureUrl;
        imageLoader.load(poster, pictureUrl == null || pictureUrl.isEmpty() ? channel.iconUrl : pictureUrl);
        // Only sets the label from whether a preview URL exists; playback still needs a separate
        // call to play.
        status.setText(channel.previewUrl == null ? "APERÇU IMAGE" : "APERÇU DISPONIBLE");
    }

    public void play(String previewUrl) {
        // A null or empty URL is ignored and leaves any earlier pendingUrl in place.
        if (previewUrl == null || previewUrl.isEmpty()) return;
        pendingUrl = previewUrl;
        // Uses the generation from the last show or stop. If the surface is not ready yet,
        // onSurfaceTextureAvailable starts the same request later.
        if (video.isAvailable()) prepare(previewUrl, generation);
    }

    public void stop() {
        generation++;
        pendingUrl = null;
        releasePlayer();
        video.setAlpha(0f);
        poster.setVisibility(View.VISIBLE);
    }

    private void prepare(String url, int requestedGeneration) {
        // Releases any earlier player first, so two previews never decode at once.
        releasePlayer();
        status.setText("CHARGEMENT APERÇU…");
        player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Muted from the start, and muted again on prepare, because the preview always plays
            // without sound.
            player.setVolume(0f, 0f);
            Surface surface = new Surface(video.getSurfaceTexture());
            player.setSurface(surface);
            surface.release();
            player.setDataSource(url);
            player.setOnPreparedListener(prepared -> {
                // Drop players that belong to an older request.
                if (requestedGeneration != generation || prepared != player) {
                    prepared.release();
                    return;
                }
                prepared.setVolume(0f, 0f);
                video.setAlpha(1f);
                poster.setVisibility(View.INVISIBLE);
                status.setText("APERÇU EN DIRECT  •  SANS SON");
                // Playback starts only here. Until then the poster stays visible and the status
                // reads as loading.
                prepared.start();
            });
            player.setOnErrorListener((failed, what, extra) -> {
                // Errors from a player that has already been replaced are ignored; returning true
                // marks every error handled, so MediaPlayer does not go on to call a completion
                // listener.
                if (failed == player) {
                    releasePlayer();
                    video.setAlpha(0f);
                    poster.setVisibility(View.VISIBLE);
                    status.setText("APERÇU IMAGE");
                }
                return true;
            });
            player.prepareAsync();
        } catch (Exception ignored) {
            releasePlayer();
            status.setText("APERÇU IMAGE");
        }
    }

    private void releasePlayer() {
        // Clears the field before releasing, so callbacks that compare against player no longer
        // match the old instance.
        MediaPlayer current = player;
        player = null;
        if (current == null) return;
        // reset can throw in some player states, so it is guarded and release still runs
        // afterwards.
        try { current.reset(); } catch (RuntimeException ignored) {}
        current.release();
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Restarts a preview that was requested before the surface existed, or after it was
        // destroyed and recreated.
        if (pendingUrl != null) prepare(pendingUrl, generation);
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
    /**
     * Stops the player that draws into the surface before it goes away; returning true lets the
     * TextureView release the SurfaceTexture itself. pendingUrl is kept so a new surface restarts
     * the preview.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { releasePlayer(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    /**
     * Rounds to the nearest pixel: at density 1.5, dp(3) gives Math.round(4.5) = 5.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
