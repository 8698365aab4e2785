/*
 * The two modes stored by AppModeRepository; any unrecognised stored value reads as NORMAL.
 */
package com.galreto.freetvalt.review;

public enum AppMode {
    NORMAL,
    REVIEW
}
