package com.jalvebex.paiku;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
