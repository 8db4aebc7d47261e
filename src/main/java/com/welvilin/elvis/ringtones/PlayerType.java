/*
 * The one player type, STREAM, also the stored preference's default.
 */
package com.welvilin.elvis.ringtones;

public enum PlayerType { STREAM }
