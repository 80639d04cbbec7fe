package co.ke.anewronics.remittancecollector;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "co.ke.anewronics.remittancecollector";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "4.10";
    public static final int VERSION_CODE = 29;
}
