package com.quabelia.msports.sdk.ads;

import android.app.Activity;

import com.dorvolin.sdk.core.UserProfile;

/**
 * A single ad network as driven by AdManager.
 */
public interface AdProvider {
  /**
   * @return name of the provider.
   */
  public String getName();

  public void setUserProfile(UserProfile userProfile);

  /**
   * Checks if this provider can show an ad of the given type.
   * @param type desired ad type
   * @param activity current visible activity where ad is supposed to be displayed on
   * @return true if this provider supports the ad type and there is something to show
   */
  public boolean isAdAvailable(AdManager.AD_TYPE type, Activity activity);

  /**
   * Do its best to display an ad.
   * @param type desired ad type
   * @param activity current visible activity where ad is supposed to be displayed on
   * @return true if ad was displayed, false otherwise
   */
  public boolean displayAd(AdManager.AD_TYPE type, Activity activity);

  /**
   * @param type ad type
   * Cancel ad display
   * AdManager will forget which provider's displaying ad after calling this method.
   */
  public void cancelAd(final AdManager.AD_TYPE type);
}
