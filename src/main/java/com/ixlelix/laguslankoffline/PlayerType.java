package com.ixlelix.laguslankoffline;

/**
 * How the player gets its tracks.
 */
enum PlayerType {
    STREAM
}
