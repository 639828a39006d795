package com.md.fashion.battle.catwalk.queen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.md.fashion.battle.catwalk.queen";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.2";
  public static final int VERSION_CODE = 29;
}
