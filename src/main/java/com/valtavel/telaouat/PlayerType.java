package com.valtavel.telaouat;

/**
 * How the player gets a track: STREAM plays it straight from its address.
 */
public enum PlayerType {
    STREAM
}
