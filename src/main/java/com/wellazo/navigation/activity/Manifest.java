package com.wellazo.navigation.activity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.wellazo.navigation.activity.permission.JPUSH_MESSAGE";
  }
}
