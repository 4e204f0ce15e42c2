package com.evvotor.hat;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
