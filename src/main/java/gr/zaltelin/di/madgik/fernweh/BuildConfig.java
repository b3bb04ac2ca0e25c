package gr.zaltelin.di.madgik.fernweh;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "example.storyapp.museum";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "museum";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.2.3";
}
