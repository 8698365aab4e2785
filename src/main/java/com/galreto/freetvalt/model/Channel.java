/*
 * Holds one channel's identity and display data. Constructor fields are final, while the flags,
 * external ids, previewUrl and current programme are public mutable fields assigned after
 * construction.
 */
package com.galreto.freetvalt.model;

public final class Channel {
    public final String id;
    public final int number;
    public final String name;
    public final String categoryId;
    public final String iconUrl;
    public final String color;
    public final boolean freeAccess;
    public final String dashStreamId;
    public boolean startOverAllowed;
    public boolean fromCanalPlus;
    public String freeboxId = "";
    public String canalPlusId = "";

    public String previewUrl;
    public ProgramInfo program;

    public Channel(String id, int number, String name, String categoryId, String iconUrl, String color,
                   boolean freeAccess, String dashStreamId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.categoryId = categoryId;
        this.iconUrl = iconUrl;
        this.color = color;
        this.freeAccess = freeAccess;
        // A null stream id becomes "", so readers can test for emptiness without a null check.
        this.dashStreamId = dashStreamId != null ? dashStreamId : "";
    }
}
