package com.ralrebex.sipua.assist;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
