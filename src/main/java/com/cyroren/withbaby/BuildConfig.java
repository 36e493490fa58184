package com.cyroren.withbaby;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
