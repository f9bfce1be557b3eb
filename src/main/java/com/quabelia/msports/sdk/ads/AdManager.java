/*
 * Builds a set of ad providers from the bootstrap ad config and keeps them in one static instance,
 * which init replaces on each call and getInstance returns (null before any init). Each supported
 * SDK is initialized directly, UNITY comes from an optional factory, and entries that fail are
 * logged and dropped. The general displayAd tries providers in ascending order groups, with a
 * weighted random pick inside each group, and shows the first one that has an ad; if none has one,
 * it retries through a Handler every 500 ms. The provider and type last shown are kept so that
 * cancelAd and onAdDisplayFailed can act on them.
 */
package com.quabelia.msports.sdk.ads;

import android.app.Activity;
import android.os.Handler;

import com.dorvolin.sdk.core.BootstrapConfig;
import com.dorvolin.sdk.core.CoreUtils;
import com.dorvolin.sdk.core.UserProfile;
import com.quabelia.msports.sdk.ads.adcolony.AdcolonySdkManager;
import com.quabelia.msports.sdk.ads.applovin.ApplovinSdkManager;
import com.quabelia.msports.sdk.ads.charboost.ChartboostSdkManager;
import com.quabelia.msports.sdk.ads.draratix.DraratixSdkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class AdManager {
  private static final int DISPLAY_ATTEMPT_DELAY_MS = 500;
  private static final int MAX_DISPLAY_ATTEMPTS = 3;
  private static final String TAG = "AdManager";
  /**
   * Null until init runs; every later init replaces it without cancelling anything on the old
   * instance.
   */
  private static AdManager mInstance = null;

  private final AdStateListener mListener;
  private final AdProviderIterator mProviderIterator;

  /**
   * Holds only providers whose setup succeeded; it is an empty set when the config has no entries.
   */
  private Set<AdProviderHolder> mProviders;

  /**
   * Set only after a provider's displayAd returns true, and cleared by cancelAd and
   * onAdDisplayFailed, so it names the ad currently on screen, if any.
   */
  private AdProvider mCurrentProvider = null;
  private AdManager.AD_TYPE mCurrentAdType = null;

  /**
   * The no-argument Handler binds to the Looper of the constructing thread, so init has to run on
   * a thread that has one, normally the main thread; retries then run there too.
   */
  private final Handler mHandler = new Handler();
  // The pending retry of the last displayAd pass that found no ad, if any.
  private Runnable mDisplayRetry = null;

  /**
   * Supplies the value r for the weighted pick; DefaultRandomizer returns java.util.Random floats
   * in [0, 1).
   */
  public interface Randomizer {
    public float nextFloat();
  }

  public enum AD_PROVIDER {
    APPLOVIN, CHARTBOOST, ADCOLONY, DRARATIX, UNITY, UNKNOWN;

    /**
     * Matches names ignoring case, so "applovin" gives APPLOVIN. Any other string, null included,
     * gives UNKNOWN, and createProviders later drops UNKNOWN because its switch has no case for
     * it.
     */
    public static AD_PROVIDER safeValueOf(String value) {
      for (AD_PROVIDER ad : AD_PROVIDER.values()) {
        if (ad.name().equalsIgnoreCase(value)) {
          return ad;
        }
      }
      return UNKNOWN;
    }
  }

  /**
   * Enumeration of possible ad types
   */
  public enum AD_TYPE {
    INTERSTITIAL, REWARD, NATIVE
  }

  /**
   * Interface for an object interested in observing AdProviders' state changes
   */
  public interface AdStateListener {
    void onAdEvent(String provider, String adtype, String event);
    void onAdEvent(String provider, String adtype, String event, String placement);
    void onAdCompleted(String provider, String adtype);
    void onAdClicked(String provider, String adtype);
    void onAdDisplayed(String provider, String adtype);
    void onAdUnavailable(String provider, String adtype, String reason);
  }

  private AdManager(AdProviderFactory factory, BootstrapConfig.AdConfig adConfig,
                    Activity activity, AdStateListener stateListener, String hostActivityClassName) {
    if (adConfig == null || adConfig.getProviderEntries() == null || adConfig.getProviderEntries().isEmpty()) {
      CoreUtils.logWarn(TAG, "Ad config is empty");
      mProviders = Collections.emptySet();
    } else {
      Set<BootstrapConfig.AdConfig.ProviderEntry> entries = adConfig.getProviderEntries();
      CoreUtils.logWarn(TAG, "Using bootstrap ad config with entries: " + entries.size());
      mProviders = createProviders(factory, entries, adConfig.getProviderConfigs(), activity,
              stateListener, hostActivityClassName);
    }
    mListener = stateListener;
    // The iterator groups mProviders once, here, and displayAd only resets it. Providers are
    // therefore fixed for the life of this instance.
    mProviderIterator = new AdProviderIterator(mProviders, new DefaultRandomizer());
    CoreUtils.logDebug(TAG, "Ad providers: " + mProviders.size());
  }

  public static void init(
      AdProviderFactory factory, BootstrapConfig.AdConfig adConfig, Activity activity,
      UserProfile userProfile, AdStateListener stateListener, String hostActivityClassName) {
    // The providers are created inside the constructor, so the profile below reaches every
    // provider that was just set up.
    mInstance = new AdManager(factory, adConfig, activity, stateListener, hostActivityClassName);
    if (userProfile != null) {
      mInstance.setUserProfile(userProfile);
    }
  }

  public static AdManager getInstance() {
    return mInstance;
  }

  public void displayAd(final AD_TYPE type, final Activity activity) {
    displayAd(type, activity, MAX_DISPLAY_ATTEMPTS);
  }

  /**
   * Any ad shown earlier is cancelled first. The iterator is then reset, so each pass walks all
   * groups again from the lowest order, and the first provider whose displayAd returns true
   * becomes current. The dead-activity check is repeated on each retry, because the activity can
   * finish during the delay.
   */
  private void displayAd(final AD_TYPE type, final Activity activity,
                         final int attemptsRemaining) {
    CoreUtils.logDebug("AdManager", "displayAd: " + type + " " + attemptsRemaining);
    if (activity.isFinishing() || activity.isDestroyed()) {
      mListener.onAdUnavailable("AdManager", type.name(), "parent activity is dead");
      return;
    }
    cancelAd();
    mProviderIterator.reset();
    while(mProviderIterator.hasNext()) {
      AdProviderHolder p = mProviderIterator.next();
      // This log line calls isAdAvailable too, so each provider is asked twice per pass.
      CoreUtils.logDebug(TAG, "displayAd: " + p.entry.provider + " -> " + p.provider.isAdAvailable(type, activity));
      if (p.provider.isAdAvailable(type, activity)) {
        boolean res = p.provider.displayAd(type, activity);
        if (res) {
          // A retry still pending from an earlier call would cancel this ad.
          mHandler.removeCallbacks(mDisplayRetry);
          mCurrentProvider = p.provider;
          mCurrentAdType = type;
          return;
        }
      }
    }
    // With MAX_DISPLAY_ATTEMPTS 3, passes run with 3, 2, 1 and 0 remaining. That is four passes
    // over about 1.5 seconds before onAdUnavailable is reported.
    if (attemptsRemaining > 0) {
      CoreUtils.logDebug(TAG, "No ads - scheduling next attempt: " + attemptsRemaining);
      // Each retry overwrites mDisplayRetry, so removeCallbacks can only reach the most recently
      // posted retry.
      mDisplayRetry = new Runnable() {
        @Override
        public void run() {
          displayAd(type, activity, attemptsRemaining - 1);
        }
      };
      mHandler.postDelayed(mDisplayRetry, DISPLAY_ATTEMPT_DELAY_MS);
      return;
    }
    mListener.onAdUnavailable("AdManager", type.name(), "none of ad providers has ads");
  }

  /**
   * Safe to call when nothing is shown. The provider's cancelAd is only called when a provider is
   * current.
   */
  public void cancelAd() {
    if (mCurrentProvider != null) {
      mCurrentProvider.cancelAd(mCurrentAdType);
    }
    mCurrentProvider = null;
    mCurrentAdType = null;
  }

  /**
   * The failure goes to the listener with the current provider's name, or "AdManager" and an empty
   * type when none is set. The state is cleared without calling the provider's cancelAd.
   */
  public void onAdDisplayFailed(String msg) {
    CoreUtils.logWarn(TAG, "onAdDisplayFailed: " + msg);
    mListener.onAdUnavailable((mCurrentProvider != null) ? mCurrentProvider.getName() : "AdManager",
            (mCurrentAdType != null) ? mCurrentAdType.name() : "", msg);
    mCurrentProvider = null;
    mCurrentAdType = null;
  }

  /**
   * Tells ad providers to update user profile.
   * @param userProfile containing full set of user details.
   */
  public void setUserProfile(UserProfile userProfile) {
    CoreUtils.logDebug(TAG, "setUserProfile: " + userProfile);
    for (AdProviderHolder p : mProviders) {
      p.provider.setUserProfile(userProfile);
    }
  }

  /**
   * An entry is skipped when it has no config, has a negative order or a non-positive weight, or
   * its SDK setup returns false or throws. Throwables are caught so that one failing SDK cannot
   * stop the others. AdProviderHolder does not override equals, so each accepted entry adds its
   * own holder, even when two entries name the same provider.
   */
  private Set<AdProviderHolder> createProviders(
          AdProviderFactory factory,
          Set<BootstrapConfig.AdConfig.ProviderEntry> entries,
          Map<String, BootstrapConfig.AdConfig.ProviderConfig> providerConfigs, Activity activity,
          AdStateListener listener, String hostActivityClassName) {
    Set<AdProviderHolder> result = new HashSet<>();
    for (BootstrapConfig.AdConfig.ProviderEntry entry : entries) {
      AD_PROVIDER ad = AD_PROVIDER.safeValueOf(entry.provider);
      // The lookup uses the enum's upper-case name, so config map keys must be spelled "APPLOVIN"
      // and so on, while the entry's provider string may use any case.
      BootstrapConfig.AdConfig.ProviderConfig config = providerConfigs.get(ad.name());
      CoreUtils.logDebug(TAG, "[ " + ad + " ] -> [ " + config + " ]");
      if (config == null) {
        CoreUtils.logWarn(TAG, "Missing provider config: " + ad);
        continue;
      }
      // The weight must be positive, so that each provider has a share of the weighted pick.
      if (entry.order < 0 || entry.weight <= 0) {
        CoreUtils.logWarn(TAG, "Ignoring ad provider with negative order or non-positive weight: " + entry);
        continue;
      }
      // This writes into the shared config object before the SDK receives it.
      config.hostActivity = hostActivityClassName;
      boolean rc = false;
      switch(ad) {
        case APPLOVIN:
          try {
            // Only Applovin is given the application context and an extra false argument; the
            // other SDKs get the activity itself.
            rc = ApplovinSdkManager.init(config, activity.getApplicationContext(), listener, false);
          } catch (Throwable t) {
            CoreUtils.logWarn(TAG, "ApplovinSdkManager.init() failed: " + t.getMessage());
          }
          if (rc) {
            result.add(new AdProviderHolder(entry, ApplovinSdkManager.getInstance()));
          }
          break;
        case CHARTBOOST:
          try {
            rc = ChartboostSdkManager.init(config, activity, listener);
          } catch (Throwable t) {
            CoreUtils.logWarn(TAG, "ChartboostSdkManager.init() failed: " + t.getMessage());
          }
          if (rc) {
            result.add(new AdProviderHolder(entry, ChartboostSdkManager.getInstance()));
          }
          break;
        case ADCOLONY:
          try {
            rc = AdcolonySdkManager.init(config, activity, listener);
          } catch (Throwable t) {
            CoreUtils.logWarn(TAG, "AdcolonySdkManager.init() failed: " + t.getMessage());
          }
          if (rc) {
            result.add(new AdProviderHolder(entry, AdcolonySdkManager.getInstance()));
          }
          break;
        case DRARATIX:
          try {
            rc = DraratixSdkManager.init(config, activity, listener);
          } catch (Throwable t) {
            CoreUtils.logWarn(TAG, "DraratixSdkManager.init() failed: " + t.getMessage());
          }
          if (rc) {
            result.add(new AdProviderHolder(entry, DraratixSdkManager.getInstance()));
          }
          break;
        case UNITY:
          try {
            // UNITY depends wholly on the factory. With no factory, or a factory that returns
            // null, the entry is dropped.
            if (factory != null) {
              AdProvider p = factory.getAdProvider(AD_PROVIDER.UNITY, config, listener);
              if (p != null) {
                result.add(new AdProviderHolder(entry, p));
              }
            } else {
              CoreUtils.logDebug(TAG, "AdProviderFactory is not available for UNITY ads provider");
            }
          } catch (Throwable t) {
            CoreUtils.logWarn(TAG, "AdProviderFactory returned error for AD_PROVIDER.UNITY: " + t.getMessage());
          }
          break;
      }
    }
    return result;
  }

  static class DefaultRandomizer implements Randomizer {
    private final Random mRand = new Random();

    public DefaultRandomizer() {
    }

    @Override
    public float nextFloat() {
      return mRand.nextFloat();
    }
  }

  /**
   * Pairs the entry's order and weight, used for selection, with the provider that shows the ads.
   */
  static class AdProviderHolder {
    public BootstrapConfig.AdConfig.ProviderEntry entry;
    public AdProvider provider;

    AdProviderHolder(BootstrapConfig.AdConfig.ProviderEntry entry, AdProvider prov) {
      this.entry = entry;
      provider = prov;
    }
  }

  /**
   * Walks order groups from the smallest order to the largest. Each group is drained by weighted
   * random picks before the next group starts, and each provider is returned at most once per
   * pass.
   */
  static class AdProviderIterator implements Iterator<AdProviderHolder> {
    static class AdProviderByOrderIterator implements Iterator<AdProviderHolder> {
      /**
       * Takes a copy, so removing picked providers never changes the group set held in
       * mProvidersByOrder.
       */
      private final Set<AdProviderHolder> mAvailable = new HashSet<>();
      /**
       * Sum of the weights still unpicked; it shrinks as each pick removes its weight.
       */
      private int mTotalWeight = 0;
      private final Randomizer mRand;

      AdProviderByOrderIterator(Set<AdProviderHolder> providers, Randomizer rand) {
        mRand = rand;
        mAvailable.addAll(providers);
        for (AdProviderHolder p : mAvailable) {
          mTotalWeight += p.entry.weight;
        }
      }

      @Override
      public boolean hasNext() {
        return !mAvailable.isEmpty();
      }

      @Override
      public AdProviderHolder next() {
        // Returns null when empty instead of throwing NoSuchElementException.
        if (mAvailable.isEmpty()) {
          return null;
        }
        float r = mRand.nextFloat();
        float cur = 0;
        for (AdProviderHolder p : mAvailable) {
          // Running total of the weights, compared with r's share of the remaining weight, e.g.
          // weights 1 and 3 give bounds 1 then 4 against r * 4, so r = 0.6 picks the second. The
          // last bound is the whole weight, which r * mTotalWeight never exceeds.
          cur = cur + p.entry.weight;
          CoreUtils.logDebug(TAG, "[" + p.entry.provider + " " + p.entry.order + " " + p.entry.weight
                  + "] -> [" + cur + " " + r * mTotalWeight + "]");
          if (cur >= r * mTotalWeight) {
            // Removing during the for-each is safe only because the method returns at once;
            // continuing the loop would throw ConcurrentModificationException.
            mAvailable.remove(p);
            mTotalWeight -= p.entry.weight;
            return p;
          }
        }
        // Not reached, since the last bound always holds.
        return null; // this should never happen
      }
    }

    private final Map<Integer, Set<AdProviderHolder>> mProvidersByOrder = new HashMap<>();
    /**
     * Sorted ascending, so a smaller order is always tried before a larger one; providers that
     * share an order compete by weight.
     */
    private final List<Integer> mOrders = new ArrayList<>();
    private final Randomizer mRandomizer;

    private final Set<AdProviderHolder> mAllProviders;
    private Iterator<Integer> mOrderIterator;
    private AdProviderByOrderIterator mCurrentProviderIterator;

    AdProviderIterator(Set<AdProviderHolder> providers, Randomizer randomizer) {
      mRandomizer = randomizer;
      mAllProviders = providers;
      for (AdProviderHolder p : providers) {
        Set<AdProviderHolder> sub = mProvidersByOrder.get(p.entry.order);
        if (sub == null) {
          sub = new HashSet<>();
          mProvidersByOrder.put(p.entry.order, sub);
        }
        CoreUtils.logDebug(TAG, p.entry.order + " -> [" + p.entry.provider + " " + p.entry.weight + "]");
        sub.add(p);
      }
      // Each key has at least one provider, so no group built from these keys is empty.
      mOrders.addAll(mProvidersByOrder.keySet());
      Collections.sort(mOrders);
      reset();
    }

    /**
     * Scans all providers, not one group. If two entries share a name, the HashSet's iteration
     * order decides which one is returned.
     */
    public AdProviderHolder getProvider(AD_PROVIDER type) {
      for (AdProviderHolder provider : mAllProviders) {
        // Ignores case, as safeValueOf does when the providers are made.
        if (type.name().equalsIgnoreCase(provider.entry.provider)) {
          return provider;
        }
      }
      return null;
    }

    @Override
    public boolean hasNext() {
      // With no providers, reset leaves the current iterator null and the order iterator empty, so
      // this returns false and next is never reached with a null group.
      return (mCurrentProviderIterator != null && mCurrentProviderIterator.hasNext()) || mOrderIterator.hasNext();
    }

    @Override
    public AdProviderHolder next() {
      // Moves on to the next order group only when the current one is exhausted, and returns null
      // once all groups are used.
      while(!mCurrentProviderIterator.hasNext()) {
        if (!mOrderIterator.hasNext()) {
          return null;
        } else {
          mCurrentProviderIterator = new AdProviderByOrderIterator(
                  mProvidersByOrder.get(mOrderIterator.next()), mRandomizer);
        }
      }
      return mCurrentProviderIterator.next();
    }

    /**
     * Starts the first group with fresh weights and state on every pass, so providers picked in an
     * earlier pass can be picked again.
     */
    public void reset() {
      mOrderIterator = mOrders.iterator();
      mCurrentProviderIterator = (mOrderIterator.hasNext()) ? new AdProviderByOrderIterator(
              mProvidersByOrder.get(mOrderIterator.next()), mRandomizer) : null;
    }
  }

  /**
   * Receives progress text and final failures from the targeted displayAd, in place of
   * AdStateListener.
   */
  public interface AdStatusListener {
    void onStatus(String statusText);
    void onFailed(String errorText);
  }

  public void displayAd(final AD_PROVIDER target,
                        final AdManager.AD_TYPE type, final Activity activity,
                        final AdStatusListener listener) {
    displayAd(target, type, activity, MAX_DISPLAY_ATTEMPTS, listener);
  }

  /**
   * Unlike the general displayAd, it neither cancels the current ad nor stores its retry in
   * mDisplayRetry. The provider is found by name through getProvider, whatever its order or
   * weight.
   */
  private void displayAd(final AD_PROVIDER target,
                        final AdManager.AD_TYPE type, final Activity activity,
                        final int attemptsRemaining, final AdStatusListener listener) {
    CoreUtils.logDebug(TAG, "displayAd: " + type + " " + attemptsRemaining);
    if (activity.isFinishing() || activity.isDestroyed()) {
      listener.onFailed("AdManager: parent activity is dead");
      return;
    }
    AdProviderHolder provider = mProviderIterator.getProvider(target);
    if (provider == null) {
      listener.onFailed("Provider is not configured");
    } else if (!provider.provider.isAdAvailable(type, activity)) {
      // On the first miss, for example, the message reads "Retrying 3 out of 3", and the count
      // falls with each retry.
      listener.onStatus(provider.provider.getName() +
              " no ad available. Retrying " + attemptsRemaining + " out of " + MAX_DISPLAY_ATTEMPTS);
      if (attemptsRemaining > 0) {
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            displayAd(target, type, activity, attemptsRemaining - 1, listener);
          }
        }, DISPLAY_ATTEMPT_DELAY_MS);
      } else {
        // Reached after the pass with 0 attempts remaining, which is the fourth check.
        listener.onFailed(provider.provider.getName() + " doesn't have ad. Giving up :(");
      }
    } else {
      listener.onStatus(provider.provider.getName() + " is requested to display ad");
      if (!provider.provider.displayAd(type, activity)) {
        listener.onFailed("Provider failed to display ad");
      } else {
        // As in the general displayAd, a pending retry of that one would cancel this ad.
        mHandler.removeCallbacks(mDisplayRetry);
        mCurrentProvider = provider.provider;
        mCurrentAdType = type;
      }
    }
  }
}
