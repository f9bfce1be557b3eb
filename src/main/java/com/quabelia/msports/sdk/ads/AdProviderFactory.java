package com.quabelia.msports.sdk.ads;

import com.dorvolin.sdk.core.BootstrapConfig;

/**
 * Supplies providers that AdManager cannot build itself. It is currently used only for UNITY.
 */
public interface AdProviderFactory {
  /**
   * Provide instance of AdProvider for requested type.
   * Provider may return null.
   * @param type supported AD_PROVIDER requested by AdManager
   * @param config provider-specific configuration data
   * @return object supporting AdProvider interface or null
   */
  public AdProvider getAdProvider(AdManager.AD_PROVIDER type, BootstrapConfig.AdConfig.ProviderConfig config,
                               AdManager.AdStateListener stateListener);
}
