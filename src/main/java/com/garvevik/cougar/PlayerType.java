package com.garvevik.cougar;

/**
 * How the player gets its media; STREAM is the default.
 */
public enum PlayerType {
    STREAM
}
