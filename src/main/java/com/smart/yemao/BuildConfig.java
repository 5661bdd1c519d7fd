package com.smart.yemao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
