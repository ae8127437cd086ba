package com.mivorio.dev546104.app985278;

/** How the pages play their tracks; STREAM is every page's default. */
public enum PlayerType {
    STREAM
}
