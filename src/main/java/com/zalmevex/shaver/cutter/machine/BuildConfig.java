package com.zalmevex.shaver.cutter.machine;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
