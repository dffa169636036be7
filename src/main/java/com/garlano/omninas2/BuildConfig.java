package com.garlano.omninas2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
