package com.torlevik.terrariums.platform;

/**
 * Which way a message travels.
 */
public enum NetworkDirection {
    /**
     * Receivers drop any message whose declared direction does not match the side it arrived on.
     */
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
