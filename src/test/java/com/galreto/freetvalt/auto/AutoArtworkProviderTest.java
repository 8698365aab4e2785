/*
 * Registers two channels with AutoArtworkProvider, then reads their artwork through a
 * ContentResolver. The channel whose logo URL uses https must come back as a 512×512 PNG, while an
 * unregistered id and a channel whose logo URL uses plain http must both fail with
 * FileNotFoundException. The provider is installed under its authority before any URI is resolved,
 * and the PNG is collected by polling the descriptor until its end chunk has arrived.
 */
package com.galreto.freetvalt.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.galreto.freetvalt.TestSupport;
import com.galreto.freetvalt.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutoArtworkProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void servesARegisteredLogoAsA512PngAndRefusesOthers() throws Exception {
        // Routes resolver calls for this authority to the provider; it must be the authority that
        // artworkUri builds into its URIs.
        Robolectric.setupContentProvider(AutoArtworkProvider.class, "com.galreto.freetvalt.auto.artwork");
        AutoArtworkProvider.registerChannels(app, Arrays.asList(
                channel("201", "https://img.oqee.net/channels/201/logo_dark_240.png"),
                channel("202", "http://img.oqee.net/channels/202/logo_dark_240.png")));
        ContentResolver resolver = app.getContentResolver();

        byte[] png;
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(artwork("201"), "r")) {
            png = readPng(file);
        }
        Bitmap logo = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The size is checked on the decoded bitmap, so the provider must deliver 512 px whatever
        // the size of the source logo.
        assertEquals(512, logo.getWidth());
        assertEquals(512, logo.getHeight());

        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(artwork("999")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(artwork("202")));
    }

    private Uri artwork(String channelId) {
        return AutoArtworkProvider.artworkUri(app, channelId);
    }

    /** Robolectric's pipe is a plain file whose reads never block: read on until the PNG's IEND chunk. */
    private static byte[] readPng(ParcelFileDescriptor file) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file.getFileDescriptor());
        // waitUntil idles the main looper between reads so the provider's writing can progress;
        // each pass appends whatever bytes have arrived.
        TestSupport.waitUntil(() -> {
            try {
                png.write(in.readAllBytes());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // The size check ensures enough bytes are present before the suffix test; ISO-8859-1
            // maps each byte to one char, so the end chunk can be matched as text.
            return png.size() > 12 && png.toString(StandardCharsets.ISO_8859_1).endsWith("IEND\u00aeB`\u0082");
        });
        return png.toByteArray();
    }

    private static Channel channel(String id, String iconUrl) {
        // Only the id and icon URL vary; the other fields are the same for both channels.
        return new Channel(id, 1, "Chaîne " + id, "generalist", iconUrl, "#000000", true, "dash-" + id);
    }
}
