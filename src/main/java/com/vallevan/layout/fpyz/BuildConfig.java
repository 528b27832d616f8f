package com.vallevan.layout.fpyz;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
