package app.galratec;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String PANEL_URL = "${panel.url}";
    public static final int VERSION_CODE = 1210;
    public static final String VERSION_NAME = "0.12.10";
    public static final String APPLICATION_ID = "app.galratec";
    public static final String BUILD_TYPE = "release";
}
