package com.teltarix.vkm;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
