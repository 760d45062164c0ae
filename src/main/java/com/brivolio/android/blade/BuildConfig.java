package com.brivolio.android.blade;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
