package com.belvetra.musicayletras.baruwe;

/**
 * How tracks are played: streamed from their source.
 */
enum PlayerMode {
    STREAM
}
