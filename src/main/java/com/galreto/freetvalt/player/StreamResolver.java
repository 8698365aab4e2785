/*
 * Turns an id into a ResolvedStream the player can open.
 */
package com.galreto.freetvalt.player;

public interface StreamResolver {
    ResolvedStream resolve(String contentId);
}
