/*
 * Serves channel logos as PNG files through content URIs of the form channel/<id>, resolving each
 * id to a logo URL that registerChannels recorded both in memory and in private preferences, so
 * lookups still work once the in-memory map is empty. openFile hands back a cached PNG directly
 * when one exists; otherwise it returns a pipe whose writer downloads the image, falls back to the
 * app icon, centres it on a transparent square, caches the PNG and streams the bytes. Cache files
 * are named by the SHA-256 hex of the source URL, so a changed URL gets a fresh file. Only read
 * mode is supported and insert, delete and update all throw.
 */
package com.galreto.freetvalt.auto;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.galreto.freetvalt.R;
import com.galreto.freetvalt.model.Channel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fournit le logo d'une chaîne à Android Auto.
 * Les images sont mises en cache, réduites dans un carré de 448 pixels puis
 * centrées sur une toile transparente de 512x512 pour ne déformer aucun logo.
 */
public final class AutoArtworkProvider extends ContentProvider {
    /**
     * artworkUri builds URIs under this authority, so they reach this provider only if it is
     * registered under the same string.
     */
    private static final String AUTHORITY_SUFFIX = ".auto.artwork";

    private static final String CHANNEL_PATH = "channel";
    private static final int CANVAS_SIZE = 512;
    /**
     * The logo's longer side becomes 448 pixels on a 512 canvas, leaving at least a 32-pixel
     * transparent margin on every side.
     */
    private static final int CONTENT_SIZE = 448;

    private static final String PREFERENCES = "freetv_alt_artwork_sources";
    /**
     * Channel id to logo URL, filled by registerChannels and read by sourceFor from provider
     * calls; the preferences file named by PREFERENCES holds the same pairs.
     */
    private static final Map<String, String> SOURCES = new ConcurrentHashMap<>();

    /** Enregistre les seules URL de logos autorisées. */
    public static void registerChannels(Context context, List<Channel> channels) {
        // Both the map and the preferences are cleared first, so registration replaces rather than
        // merges and channels missing from the new list stop resolving.
        SOURCES.clear();
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .clear();
        for (Channel channel : channels) {
            // Channels with no id, or whose icon URL fails isAllowedSource, are skipped, so their
            // artwork URI later gets a null type and a FileNotFoundException.
            if (channel.id == null || channel.id.isEmpty() || !isAllowedSource(channel.iconUrl)) {
                continue;
            }
            SOURCES.put(channel.id, channel.iconUrl);
            editor.putString(channel.id, channel.iconUrl);
        }
        // apply writes asynchronously; the in-memory map is already current, and the preferences
        // are read only when the map lacks an id.
        editor.apply();
    }

    public static Uri artworkUri(Context context, String channelId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(CHANNEL_PATH)
                .appendPath(channelId)
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // No table is exposed; artwork is reached only through openFile.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // A type is reported only for URIs that resolve to an allowed source, the same ones
        // openFile accepts.
        return sourceFor(uri) == null ? null : "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Lecture seule");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Lecture seule");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Lecture seule");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than plain "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Lecture seule");
        }
        String source = sourceFor(uri);
        if (source == null) {
            throw new FileNotFoundException("Logo inconnu");
        }

        // A non-empty cached PNG is opened directly; a zero-length file counts as absent.
        // cacheFile throws when no context is attached.
        File cache = cacheFile(source);
        if (cache.isFile() && cache.length() > 0L) {
            return ParcelFileDescriptor.open(cache, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        // Otherwise openPipeHelper runs writeArtworkToPipe on a background thread with the source
        // URL as its argument, so the caller gets the read end at once and the download does not
        // block this call.
        return openPipeHelper(uri, "image/png", null, source, this::writeArtworkToPipe);
    }

    /**
     * Runs on the pipe writer thread; the cache is checked again because another request may have
     * filled it since openFile looked.
     */
    private void writeArtworkToPipe(ParcelFileDescriptor output, Uri uri, String mimeType,
                                    Bundle opts, String source) {
        try (OutputStream stream = new ParcelFileDescriptor.AutoCloseOutputStream(output)) {
            File cache = cacheFile(source);
            if (cache.isFile() && cache.length() > 0L) {
                try (InputStream input = new FileInputStream(cache)) {
                    copy(input, stream);
                }
                return;
            }

            // A failed download, a status outside 2xx or undecodable data all give null here, and
            // the app icon is used instead; that icon is then cached under this URL's name like a
            // real logo.
            Bitmap original = download(source);
            if (original == null) {
                Context context = getContext();
                if (context != null) {
                    original = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
                }
            }
            // If even the icon cannot be decoded, nothing is written and closing the stream gives
            // the reader an empty file.
            if (original == null) {
                return;
            }

            Bitmap canvas = squareWithoutDistortion(original);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG keeps the transparent margins that squareWithoutDistortion leaves around the
            // logo.
            canvas.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            byte[] payload = bytes.toByteArray();
            // The cache is written before the stream, so an error while writing to the reader
            // still leaves the cache filled for the next request.
            writeCache(cache, payload);
            stream.write(payload);
            // On an IOException above, these recycle calls are skipped and the bitmaps are left to
            // the garbage collector.
            canvas.recycle();
            original.recycle();
        } catch (IOException e) {
            // Erreur d'écriture ignorée ; le flux est simplement fermé.
        }
    }

    /**
     * Accepts only paths of exactly two segments, "channel" followed by an id; anything else
     * resolves to null.
     */
    private String sourceFor(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !CHANNEL_PATH.equals(segments.get(0))) {
            return null;
        }
        String channelId = segments.get(1);
        String source = SOURCES.get(channelId);
        // Falls back to preferences when the map has no entry, for example after a process restart
        // before registerChannels runs again.
        if (source == null && getContext() != null) {
            source = getContext()
                    .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(channelId, null);
        }
        // The URL is checked again here, so a stored value that fails the rule is not served.
        return isAllowedSource(source) ? source : null;
    }

    /**
     * Allows only https URLs whose lower-cased host is the listed domain itself or ends with a dot
     * followed by it; for a domain d, sub.d passes but xd fails because of that leading dot.
     */
    private static boolean isAllowedSource(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            URL parsed = new URL(url);
            String host = parsed.getHost().toLowerCase(Locale.ROOT);
            return "https".equals(parsed.getProtocol())
                    && (host.equals("oqee.net") || host.endsWith(".oqee.net"));
        } catch (Exception e) {
            return false;
        }
    }

    private Bitmap download(String source) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx reply falls outside 200 to 299 and gives null;
            // the image must come straight from the URL that was checked.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "FreeTVAlt/2.0 AndroidAuto");
            // Any status outside 200 to 299 means no bitmap; decodeStream itself returns null for
            // data it cannot decode.
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                return null;
            }
            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            // Timeouts (6 s to connect, 8 s to read) and every other failure collapse to null,
            // which the caller turns into the icon fallback.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Scales by the smaller of the two ratios so the whole image fits in 448x448, then centres it;
     * a 1000x500 logo gives scale min(0.448, 0.896) = 0.448 and is drawn 448x224 at left 32, top
     * 144.
     */
    private Bitmap squareWithoutDistortion(Bitmap source) {
        Bitmap canvas = Bitmap.createBitmap(CANVAS_SIZE, CANVAS_SIZE,
                Bitmap.Config.ARGB_8888);
        // Math.max(1, ...) keeps a zero width or height from dividing by zero.
        float scale = Math.min(
                CONTENT_SIZE / (float) Math.max(1, source.getWidth()),
                CONTENT_SIZE / (float) Math.max(1, source.getHeight()));
        float width = source.getWidth() * scale;
        float height = source.getHeight() * scale;
        float left = (CANVAS_SIZE - width) / 2f;
        float top = (CANVAS_SIZE - height) / 2f;
        // Bitmap filtering and anti-aliasing smooth the resampling, which can shrink a large logo
        // or enlarge a small one up to 448 pixels.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        new Canvas(canvas).drawBitmap(source, null,
                new RectF(left, top, left + width, top + height), paint);
        return canvas;
    }

    /**
     * Throws FileNotFoundException when no context is attached; openFile passes it to the caller,
     * while writeArtworkToPipe catches it as an IOException.
     */
    private File cacheFile(String source) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("Contexte indisponible");
        }
        File directory = new File(context.getCacheDir(), "auto-artwork");
        // The name comes from a hash of the URL, so each distinct URL has its own entry and no URL
        // characters reach the file system.
        return new File(directory, digest(source) + ".png");
    }

    /**
     * Caching is best effort: a directory that cannot be created, a failed write or a failed
     * rename leaves no cache file and throws nothing.
     */
    private void writeCache(File cache, byte[] payload) {
        File directory = cache.getParentFile();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return;
        }
        // Written under a name of this thread's own, then renamed, so no request reads a file that
        // is still being written, and a failed write leaves no cache file.
        File partial = new File(directory, cache.getName() + "." + Thread.currentThread().getId());
        try (FileOutputStream output = new FileOutputStream(partial)) {
            output.write(payload);
        } catch (IOException ignored) {
            // Le logo reste servi pour cette requête ; seul le cache est omis.
            partial.delete();
            return;
        }
        // If the rename fails the partial file is removed; the caller still sends the payload to
        // the reader.
        if (!partial.renameTo(cache)) partial.delete();
    }

    /**
     * Hex-encodes the 32-byte SHA-256 of the UTF-8 URL into 64 characters; %02x on a byte always
     * yields two digits, negative bytes included.
     */
    private String digest(String source) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte value : hash) {
                result.append(String.format(Locale.ROOT, "%02x", value));
            }
            return result.toString();
        } catch (Exception e) {
            // If SHA-256 is unavailable, the name falls back to the string's hashCode in hex, a
            // much shorter key.
            return Integer.toHexString(source.hashCode());
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1; neither stream is closed here, since the
     * callers' try blocks do that.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
    }
}
