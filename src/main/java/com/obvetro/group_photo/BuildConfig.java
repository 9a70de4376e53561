package com.obvetro.group_photo;

/** What the Android build generates for this app: the channel this build is made for. */
public final class BuildConfig {
  public static final String CHANNEL = "official";
}
