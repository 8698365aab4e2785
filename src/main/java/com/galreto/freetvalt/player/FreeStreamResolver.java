/*
 * Builds a live DASH manifest URL for the given content id on a fixed playlist host and returns it
 * as DRM-protected, non-demonstration content with a "live-" prefixed id.
 */
package com.galreto.freetvalt.player;

public final class FreeStreamResolver implements StreamResolver {

    @Override
    public ResolvedStream resolve(String contentId) {
        String url = "https://api-proxad.oqee.net/playlist/v1/live/" + contentId + "/1/live.mpd";
        return new ResolvedStream("live-" + contentId, url, true, false);
    }
}
