/*
 * Immutable value for one category: an id, a display name and an ordering key.
 */
package com.galreto.freetvalt.model;

public final class Category {
    public final String id;
    public final String name;
    /**
     * Sort key: lower values come first in the category lists.
     */
    public final int order;

    public Category(String id, String name, int order) {
        this.id = id;
        this.name = name;
        this.order = order;
    }
}
