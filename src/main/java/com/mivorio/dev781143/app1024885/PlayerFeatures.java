/*
 * Lets callers ask a player whether an Operation, of which SEEK_TO is the only one, applies to its
 * current track.
 */
package com.mivorio.dev781143.app1024885;

/**
 * What a player can do with the track it holds.
 */
public interface PlayerFeatures {
    enum Operation { SEEK_TO }

    boolean supports(Operation operation);
}
