package jp.gartenia.android.ad_blocker;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.gartenia.android.ad_blocker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 260;
  public static final String VERSION_NAME = "3.3.2";
}
