/*
 * Fetches remote images for ImageViews with one worker thread, an LRU bitmap cache measured in
 * bytes, and a weak map from each view to the URL it last asked for. load answers from the cache
 * at once on the main thread, otherwise queues a download; both the queued task and the final
 * main-thread post check that the view still wants the same URL, so a recycled view never shows an
 * older picture. shutdown stops the worker and drops pending posts together.
 */
package com.galreto.freetvalt.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images into ImageViews. Downloads run on a background thread and bitmaps are set
 * on the main thread. Decoded images stay in a small memory cache keyed by URL.
 */
public final class ImageLoader {
    /**
     * 16 × 1024 × 1024 bytes; since sizeOf counts getByteCount, a 400×225 ARGB_8888 bitmap takes
     * 400 × 225 × 4 = 360,000 bytes, so about 46 of that size fit before the least recently used
     * one is evicted.
     */
    private static final int CACHE_BYTES = 16 * 1024 * 1024;

    /**
     * One thread, so downloads run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
        @Override protected int sizeOf(String url, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    /**
     * The latest URL asked for each view, "" for none. Keys are weak, so views that are gone drop
     * out. Written on the main thread, read on the loader thread too.
     */
    private final Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<>());

    public ImageLoader(Context ignored) {}

    /**
     * Call on the main thread. Views are reloaded as focus moves, so an image is set only if the
     * view's latest request is still this URL. A null or empty URL, a failed download or an
     * undecodable body sets nothing.
     */
    public void load(ImageView view, String url) {
        String requested = url == null ? "" : url;
        // A view that went through the loader before loses its old image, so it never shows the
        // previous URL's picture. A placeholder set by the caller stays until an image arrives.
        boolean reused = requests.put(view, requested) != null;
        // An empty URL skips the cache lookup and falls through to clearing the view and
        // returning.
        Bitmap cached = requested.isEmpty() ? null : cache.get(requested);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (reused) view.setImageDrawable(null);
        if (requested.isEmpty()) return;
        executor.execute(() -> {
            // Skips the download when the view has moved on to another URL while this waited.
            if (!requested.equals(requests.get(view))) return;
            // Checked again on the worker: an earlier queued task may already have cached this URL
            // for another view, which saves a second download.
            Bitmap bitmap = cache.get(requested);
            if (bitmap == null) {
                // Any network or decode failure leaves the view as it is, and nothing is retried.
                try { bitmap = download(requested); }
                catch (Exception e) { return; }
                // A null bitmap is never cached, so a later load of the same URL downloads it
                // again.
                if (bitmap == null) return;
                cache.put(requested, bitmap);
            }
            Bitmap result = bitmap;
            mainHandler.post(() -> {
                // Checked once more on the main thread, since the view may have been given another
                // URL while the download ran.
                if (requested.equals(requests.get(view))) view.setImageBitmap(result);
            });
        });
    }

    /**
     * Interrupts a running download and drops images not yet set. Later load calls are rejected by
     * the executor.
     */
    public void shutdown() {
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    private static Bitmap download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("User-Agent", "FreeTVAlt/2.0 AndroidTV");
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream stream = connection.getInputStream()) {
                // Null when the body is not an image BitmapFactory can decode.
                return BitmapFactory.decodeStream(stream);
            }
        } finally {
            // The connection is released on success and failure alike.
            connection.disconnect();
        }
    }
}
