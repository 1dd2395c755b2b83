package com.dalvolin.unchartedoceans;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
