package com.welbenex.indianweddinggirlmakeupanddressup;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
