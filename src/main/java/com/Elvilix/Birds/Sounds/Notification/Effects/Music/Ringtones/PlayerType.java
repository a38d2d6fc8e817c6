/*
 * Kinds of player; STREAM is the only constant declared.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

public enum PlayerType {
    STREAM
}
