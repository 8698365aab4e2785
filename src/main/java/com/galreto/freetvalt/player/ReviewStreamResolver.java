/*
 * Ignores the requested channel id and serves the next sample video from the demo pool, marked
 * unprotected and as a demonstration, so every channel plays sample content.
 */
package com.galreto.freetvalt.player;

import com.galreto.freetvalt.review.DemoVideoPool;

public final class ReviewStreamResolver implements StreamResolver {
    private final DemoVideoPool demoVideoPool;

    public ReviewStreamResolver(DemoVideoPool demoVideoPool) {
        this.demoVideoPool = demoVideoPool;
    }

    @Override
    public ResolvedStream resolve(String channelId) {
        DemoVideoPool.DemoVideo video = demoVideoPool.next();
        return new ResolvedStream(video.contentId, video.url, false, true);
    }
}
