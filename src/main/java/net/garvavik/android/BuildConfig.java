package net.garvavik.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.garvavik.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eldenping";
  public static final int VERSION_CODE = 22039;
  public static final String VERSION_NAME = "2.5.4";

  public static final String WORD_A = "Elden";
  public static final String WORD_B = "Ping";
  public static final String UPDATE_CHANNEL = "garvavik";
}
