package net.sourceforge.telvono.u1m;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
