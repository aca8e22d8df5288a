/*
 * Single-value enum naming how a track is played; STREAM is its only kind.
 */
package com.mivorio.dev798759.app1041014;

/**
 * How the player plays a track; this app streams.
 */
public enum PlayerType {
    STREAM
}
