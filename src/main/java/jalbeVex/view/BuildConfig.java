package jalbeVex.view;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
