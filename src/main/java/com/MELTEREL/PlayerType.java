package com.MELTEREL;

/**
 * How tracks are played; PLAYER_TYPE 0 in the service intents.
 */
public enum PlayerType {
    /**
     * Ordinal 0 is what PLAYER_TYPE 0 means; reordering the constants changes it.
     */
    STREAM
}
