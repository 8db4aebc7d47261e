package com.welvilin.elvis.ringtones;

// SKELETON: issue 4.
public enum PlayerType { STREAM }
