/*
 * Checks that LocalPreviewRepository loads the box's channel playlist into a PreviewIndex. find
 * matches a channel first by number, then by normalized name, and takes the lowest-bitrate flavour
 * listed.
 */
package com.galreto.freetvalt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galreto.freetvalt.TestSupport;
import com.galreto.freetvalt.model.Channel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LocalPreviewRepositoryTest {
    private static final String STREAM = "mafreebox.freebox.fr/fbxtv_pub/stream?namespace=1&service=";

    @Test
    public void playlistIsIndexedByNumberThenNamePreferringLowBitrate() throws Exception {
        TestSupport.apiOutage(false); // returns once the stand-in answers
        CompletableFuture<LocalPreviewRepository.PreviewIndex> loaded = new CompletableFuture<>();
        LocalPreviewRepository repository = new LocalPreviewRepository(null);
        // load answers through a callback, and the future lets the test wait for it.
        repository.load(loaded::complete);
        LocalPreviewRepository.PreviewIndex index = loaded.get(30, TimeUnit.SECONDS);
        // Shut down as soon as the index is in hand.
        repository.shutdown();
        // The stand-in lists TF1 in HD, SD and "bas débit", France 2 in HD and SD, France 3 in HD only.
        assertEquals("http://" + STREAM + "612&flavour=ld", index.find(channel(1, "TF1")));
        // Number 2 matches although the name says TF1, and SD beats HD, so the number is tried
        // before the name.
        assertEquals("http://" + STREAM + "613&flavour=sd", index.find(channel(2, "TF1")));
        // With only HD listed, HD is returned, keeping the scheme the playlist gives.
        assertEquals("rtsp://" + STREAM + "614&flavour=hd", index.find(channel(3, "France 3")));
        // By name, without the quality tag, accents or "+".
        assertEquals("rtsp://" + STREAM + "1401&flavour=hd", index.find(channel(128, "Paris premiere")));
        assertEquals("http://" + STREAM + "615&flavour=sd", index.find(channel(104, "CANAL PLUS")));
        // With neither a number nor a name match, find returns null.
        assertNull(index.find(channel(77, "Inconnue")));
    }

    private static Channel channel(int number, String name) {
        return new Channel("c" + number, number, name, "other", "", "#000000", true, "");
    }
}
