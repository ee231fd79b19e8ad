package dratanix.com.applisend;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dratanix.com.applisend.full";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Frelease";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "46.0-full";
}
