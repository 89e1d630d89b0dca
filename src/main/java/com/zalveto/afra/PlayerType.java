/*
 * Two plain constants with no fields or behaviour.
 */
package com.zalveto.afra;

/**
 * How a remote track is played: streamed from its address, or from the download cache.
 */
enum PlayerType {
    STREAM,
    CACHE
}
