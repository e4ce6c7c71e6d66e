package com.selrerex.speakercleaner;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
