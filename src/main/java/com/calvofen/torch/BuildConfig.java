package com.calvofen.torch;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
