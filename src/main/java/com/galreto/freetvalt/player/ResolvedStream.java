/*
 * Immutable result of a StreamResolver: an id, the URL to open, and flags telling the player
 * whether DRM is needed and whether the content is a demonstration.
 */
package com.galreto.freetvalt.player;

public final class ResolvedStream {
    public final String contentId;
    public final String url;
    public final boolean drmProtected;
    public final boolean demonstration;

    public ResolvedStream(String contentId, String url, boolean drmProtected, boolean demonstration) {
        this.contentId = contentId;
        this.url = url;
        this.drmProtected = drmProtected;
        this.demonstration = demonstration;
    }
}
