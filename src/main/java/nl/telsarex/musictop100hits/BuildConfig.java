package nl.telsarex.musictop100hits;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
