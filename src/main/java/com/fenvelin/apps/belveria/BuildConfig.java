package com.fenvelin.apps.belveria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.fenvelin.apps.sitytrail.world";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "world";
  public static final int VERSION_CODE = 12160202;
  public static final String VERSION_NAME = "12.16.2.2";
  public static final String DEFAULT_FORCED_SERVER = "";
  public static final String MAIN_SUBSCRIPTIONGROUP_REF = "sitytrail_premium_plus";
  public static final String TRIAL_SUBSCRIPTION_REF = "premium_plus_trial";
  public static final Integer DISPLAY_ADS = 1;
  public static final Integer PUBLISH_GOOGLE = 1;
  public static final String DENOMINATION = "plus";
  public static final String AUTH_ACCOUNT_TYPE = "com.fenvelin.apps.sitytrail.world.sityaccount";
  public static final String SSO_LOGIN_PLATFORM = "google";
}
