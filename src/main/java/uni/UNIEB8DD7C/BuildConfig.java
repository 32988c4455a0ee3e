package uni.UNIEB8DD7C;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIEB8DD7C";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "3.8.7";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "45423844443743";
}
