package com.tt.android.dm.view;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvilia.android.dm.browser";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dmbrowser_google_10";
  public static final int VERSION_CODE = 461;
  public static final String VERSION_NAME = "4.61.42011";
}
