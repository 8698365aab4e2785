/*
 * Picks sample videos at random from a fixed list of four and avoids returning the same video
 * twice in a row. The last pick is remembered statically, under a lock on the list, so repeat
 * avoidance spans every pool instance and thread.
 */
package com.galreto.freetvalt.review;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class DemoVideoPool {
    private static final List<DemoVideo> VIDEOS = Arrays.asList(
        new DemoVideo("big-buck-bunny", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4"),
        new DemoVideo("elephants-dream", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ElephantsDream.mp4"),
        new DemoVideo("sintel", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/Sintel.mp4"),
        new DemoVideo("tears-of-steel", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/TearsOfSteel.mp4"));

    /**
     * Shared by all instances and only read or written inside the VIDEOS lock.
     */
    private static String previousContentId = "";

    private final Random random;

    public DemoVideoPool() {
        this(new Random());
    }

    /**
     * Accepts a Random so a seeded one can make the sequence of picks repeatable.
     */
    DemoVideoPool(Random random) {
        this.random = random;
    }

    public DemoVideo next() {
        synchronized (VIDEOS) {
            int index = random.nextInt(VIDEOS.size());
            // A redraw happens only when the first pick repeats the previous video, and only if
            // there is more than one video to choose from.
            if (VIDEOS.size() > 1 && VIDEOS.get(index).contentId.equals(previousContentId)) {
                // Shifts by 1 to size-1 places, so the result is any other index with equal
                // chance. With 4 videos and the previous pick at index 2, the offset r is 0..2,
                // giving (2+1+r)%4 = 3, 0 or 1, never 2.
                index = (index + 1 + random.nextInt(VIDEOS.size() - 1)) % VIDEOS.size();
            }
            DemoVideo video = VIDEOS.get(index);
            previousContentId = video.contentId;
            return video;
        }
    }

    public static final class DemoVideo {
        public final String contentId;
        public final String url;

        DemoVideo(String contentId, String url) {
            this.contentId = contentId;
            this.url = url;
        }
    }
}
