/*
 * Groups a loaded catalog's channels, its categories and a source label; the lists are stored
 * exactly as passed in.
 */
package com.galreto.freetvalt.model;

import java.util.List;

public final class Catalog {
    public final List<Channel> channels;
    public final List<Category> categories;
    public final String source;

    public Catalog(List<Channel> channels, List<Category> categories, String source) {
        this.channels = channels;
        this.categories = categories;
        this.source = source;
    }
}
