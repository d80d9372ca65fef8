package com.fendario.android.apps.cityguide.tokyo;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
