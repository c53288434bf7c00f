package info.dodata.callernametalker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
