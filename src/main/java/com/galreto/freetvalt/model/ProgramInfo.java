/*
 * Describes one broadcast: its text, artwork and categories, plus a start and end time used to
 * compute how far the programme has run.
 */
package com.galreto.freetvalt.model;

public final class ProgramInfo {
    public final String title;
    public final String subtitle;
    public final String description;
    public final String pictureUrl;
    public final String category;
    public final String subCategory;
    public final long start;
    public final long end;

    public ProgramInfo(String title, String subtitle, String description, String pictureUrl,
                       String category, String subCategory, long start, long end) {
        this.title = title; this.subtitle = subtitle; this.description = description;
        this.pictureUrl = pictureUrl; this.category = category; this.subCategory = subCategory;
        this.start = start; this.end = end;
    }

    /**
     * nowSeconds must use the same unit as start and end. With start 1000, end 1600 and now 1150,
     * elapsed is 150, giving 25; before start the result is 0 and after end it is 100.
     */
    public int progressPercent(long nowSeconds) {
        long duration = end - start;
        // A zero or negative duration returns 0 instead of dividing by zero.
        if (duration <= 0) return 0;
        long elapsed = Math.max(0, Math.min(duration, nowSeconds - start));
        return (int) ((elapsed * 100) / duration);
    }
}
