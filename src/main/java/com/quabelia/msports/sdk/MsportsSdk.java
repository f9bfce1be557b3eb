/*
 * Connects a host game Activity to an overlay UI that runs in a bound OverlayService and is shown
 * through OverlayActivity, using one replaceable singleton. init records the game identity,
 * registers lifecycle callbacks, creates a main-looper Handler and starts a BootstrapConfig fetch.
 * When the config arrives, the advertisement id is fetched, then the service is bound and the ad
 * manager is set up. Static entry points such as show, gameStart, postScore, showMenu and tracking
 * post Handler messages that act only once the service is bound, and UI commands reach
 * OverlayActivity as intents mirrored into a static ActionEvent queue. onDestroy tears the
 * instance down and installs a fresh, uninitialized one.
 */
package com.quabelia.msports.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;

import com.dorvolin.sdk.core.BootstrapConfig;
import com.dorvolin.sdk.core.CoreUtils;
import com.dorvolin.sdk.core.EventTracker;
import com.dorvolin.sdk.core.ReflectionUtils;
import com.dorvolin.sdk.core.UserProfile;
import com.quabelia.msports.sdk.ads.AdManager;
import com.quabelia.msports.sdk.ads.AdProviderFactory;
import com.quabelia.msports.sdk.externallogin.ExternalLoginError;
import com.quabelia.msports.sdk.externallogin.ExternalLoginManager;
import com.quabelia.msports.sdk.externallogin.ExternalLoginResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class MsportsSdk implements WebviewHolder.OverlayListener, EventTracker {
    private static final String TAG = "MsportsSdk";

    /**
     * Each constant holds a bootstrap URL prefix that ends in a game_id query parameter.
     * initInstance appends the game UUID to build the config URL, and getAvailabilityUrl appends
     * the UUID plus an extra flag. The constant also selects the login ids and whether
     * patchHomeUrl overrides the home page.
     */
    public enum Environment {
        PRODUCTION("https://sdk.production.example/sdk/uibootstrap/android?game_id="),
        SANDBOX("https://sdk.sandbox.example/sdk/uibootstrap/android?game_id="),
        STAGE("https://sdk.stage.example/sdk/uibootstrap/android?game_id="),
        STAGE_HND1("https://sdk.stage-ap.example/sdk/uibootstrap/android?game_id="),
        DEV01("https://sdk.dev01.example/sdk/uibootstrap/android?game_id="),
        DEV01_BOM1("https://sdk.dev01b.example/sdk/uibootstrap/android?game_id="),
        DEV_M("http://sdk.dev-m.example/sdk/uibootstrap/android?game_id="),
        DEV_B("http://sdk.dev-b.example/sdk/uibootstrap/android?game_id="),
        DEV_T("http://sdk.dev-t.example/sdk/uibootstrap/android?game_id="),
        DEV_R("http://sdk.dev-r.example/sdk/uibootstrap/android?game_id="),
        DEV_STAS("http://sdk.dev-s.example/sdk/uibootstrap/android?game_id=");

        /**
         * Package-visible so that initInstance and getAvailabilityUrl can read it directly and
         * concatenate the game id onto it.
         */
        String url;

        Environment(String url) {
            this.url = url;
        }
    }

    /**
     * Maps an integer code chosen by the game to Android Gravity bits. startService substitutes
     * the code into the home URL template, and getIconLocation hands the gravity to package code.
     */
    public enum IconLocation {
        TOP(1, Gravity.TOP),
        TOP_RIGHT(2, Gravity.TOP | Gravity.RIGHT),
        RIGHT(3, Gravity.RIGHT),
        BOTTOM_RIGHT(4, Gravity.BOTTOM | Gravity.RIGHT),
        BOTTOM(5, Gravity.BOTTOM),
        BOTTOM_LEFT(6, Gravity.BOTTOM | Gravity.LEFT),
        LEFT(7, Gravity.LEFT),
        TOP_LEFT(8, Gravity.TOP | Gravity.LEFT),
        /**
         * DEFAULT has code 0 and gravity 0, which is Gravity.NO_GRAVITY. fromCode also returns it
         * for any unknown code.
         */
        DEFAULT(0, 0);

        private final int code;
        public final int gravity;

        IconLocation(int code, int gravity) {
            this.code = code;
            this.gravity = gravity;
        }

        /**
         * Linear scan over all constants. For example, fromCode(4) returns BOTTOM_RIGHT with
         * gravity BOTTOM|RIGHT, while fromCode(9) or fromCode(-1) finds no match and returns
         * DEFAULT.
         */
        static public IconLocation fromCode(int code) {
            for (IconLocation it : IconLocation.values()) {
                if (it.code == code) {
                    return it;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Message codes for mHandler, dispatched by the switch in createHandler. While the service is
     * unbound, only WHAT_SHOW and WHAT_ON_DESTROY are rescheduled; every other code is dropped.
     */
    static private final int WHAT_POST_SCORE = 1;
    static private final int WHAT_GAME_START = 2;
    static private final int WHAT_ON_DESTROY = 3;
    static private final int WHAT_SHOW_MENU = 4;
    static private final int WHAT_SHOW = 5;
    static private final int WHAT_TRACK = 6;
    static private final int WHAT_TRACK_MANY = 7;
    static private final int WHAT_FILE_CHOOSER = 8;

    /**
     * requestPermissions checks these in array order. The static initializer below joins them into
     * PERMISSIONS_CSV, which depends on this array being declared before that block.
     */
    static private final String[] PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };
    static private String PERMISSIONS_CSV = null;

    public interface MsportSdkListener {
        /**
         * This method notifies listener about successful SDK initialization.
         * After that, it is possible to show SDK, if needed.
         */
        void onSdkReady();

        /**
         * This method is called when the overlay is shown over the game.
         * Implementation of this method should stop the game and do whatever is needed to be done
         * to stop/pause the game, as when MsportsSdk.show() is called.
         */
        void onOverlayShown();

        /**
         * This method is called when the overlay is hidden and the user returns back to the gameplay.
         * Implementation of this method should start/resume the game and do whatever is needed to
         * be done to start/resume the game, as when MsportsSdk.gameStart() is called.
         */
        void onOverlayHidden();

        /**
         * This method is called whenever user pressed "Play" button to start the game.
         * Implementation of this method should start/resume the game and do whatever is needed to
         * be done to start/resume the game, as when MsportsSdk.gameStart() is called.
         */
        void onPlayButtonPressed();

        /**
         * This method is called whenever game score information required to be determined.
         * MsportsSdk needs this information to upload game result to the server.
         */
        void onScoreRequested();

        /**
         * This method is called whenever game is requested to execute on the fly pvp game.
         * @param tournamentAndMatchId contains competition id and optional match id
         */
        void onStartPvpMatch(String tournamentAndMatchId);

        /**
         * This method is called to provide information about the user, who is currently using the app.
         * @param userProfile profile of the current user
         */
        void onUserProfile(UserProfile userProfile);

        /**
         * This method is called on internal error inside MsportsSdk
         */
        void onError(String reasonDescription);
    }

    /**
     * One UI command with its optional extras (extras may be null). sendIntent appends one to the
     * shared queue before starting each intent. toString returns the enum constant name, such as
     * ACTION_HOME, not the intent action string "home".
     */
    static class ActionEvent {
        public Action action;
        public Map<String, String> extras;

        public ActionEvent(Action action, Map<String, String> extras) {
            this.action = action;
            this.extras = extras;
        }

        @Override
        public String toString() {
            return action.name();
        }
    }

    /**
     * Keys used both as Intent extra names and as keys in ActionEvent extras maps, so
     * OverlayActivity can find a value under the same key either way.
     */
    public static String EXTRAS_GAME_ID = "game_id";
    public static String EXTRAS_SCORE = "score";
    public static String EXTRAS_HOME_URL = "home_url";
    public static String EXTRAS_AD_TYPE = "ad_type";
    public static String EXTRAS_PERMISSIONS = "permissions";
    public static String EXTRAS_PERMISSION_REASON = "permissions_reason";

    static {
        // Appends a comma after every entry except the last: with the two permissions above, the
        // result has exactly one comma between them. An empty array would give an empty string.
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String permission : PERMISSIONS) {
            sb.append(permission);
            if (i++ < PERMISSIONS.length - 1) {
                sb.append(",");
            }
        }
        PERMISSIONS_CSV = sb.toString();
    }

    /**
     * The private name field holds the string that sendIntent puts on the Intent as its action.
     * The enum's own name(), such as ACTION_FB_LOGIN, is used only for logging and toString.
     */
    enum Action {
        ACTION_HOME("home"),
        ACTION_SHOW_SPLASH("show_splash"),
        ACTION_DISMISS_SPLASH("dismiss_splash"),
        ACTION_SPLASH_TIMEOUT("splash_timeout"),
        ACTION_AD_COMPLETED("ad_completed"),
        ACTION_SHOW_AD("show_ad"),
        ACTION_SHOW("set_visible"),
        ACTION_SHOW_MENU("show_menu"),
        ACTION_FINISH("finish"),
        ACTION_CANCEL_AD("cancel_ad"),
        ACTION_PERMISSIONS("request_permission"),
        ACTION_FILE_CHOOSER("file_chooser"),
        ACTION_FB_LOGIN("fb_login"),
        ACTION_GOOGLE_LOGIN("google_login");

        private final String name;

        private Action(String action) {
            name = action;
        };
    }

    /**
     * Created eagerly and replaced by onDestroy, so code must call getInstance() each time rather
     * than keep a reference. deinit and onError capture it on purpose, to detect a replacement.
     */
    private static MsportsSdk instance = new MsportsSdk();

    /**
     * Set once by show() and never cleared on this instance, so a second show() is ignored until
     * onDestroy installs a fresh instance.
     */
    private boolean mIsShown = false;
    private MsportSdkListener mGameListener;
    private UUID mGameId;
    private Activity mParent;
    /**
     * Set in onServiceConnected. It is dereferenced only after checking mServiceBound, or inside
     * handleMessage once the bound check has passed.
     */
    private OverlayService mService;
    /**
     * True from onServiceConnected until onServiceDisconnected. It gates handler dispatch, ad and
     * login callbacks, and the lifecycle forwarding.
     */
    private boolean mServiceBound = false;
    /**
     * Holds the result of bindService. onDestroy unbinds only when it is true, whether or not the
     * connection ever completed.
     */
    private boolean mServiceBindRequested = false;
    /**
     * Set on service disconnect or in onDestroy. Once true, the handler stops rescheduling
     * WHAT_SHOW and WHAT_ON_DESTROY and drops them instead.
     */
    private boolean mServiceDisconnected = false;
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;
    /**
     * Null until initInstance runs; the static methods treat null as "not initialized" and return
     * early.
     */
    private Handler mHandler;
    // Static, so that an event queued just before onDestroy() replaces the instance (ACTION_FINISH)
    // still reaches OverlayActivity.
    private static List<ActionEvent> mActionQueue = new ArrayList<ActionEvent>();
    private String mScreenshotFilePath = null;
    private IconLocation mIconLocation = IconLocation.DEFAULT;
    private UserProfile mUserProfile;
    /**
     * Starts empty and is filled by the advertisement id callback before the service is bound, so
     * the service-side code sees the real value.
     */
    private String mAdvertisementId = "";
    private String mSecret;
    /**
     * Created in initInstance; every config getter below dereferences it, so those getters need
     * init to have run on this instance.
     */
    private BootstrapConfig mConfig;
    private Environment mEnvironment;

    /**
     * Private, so instances come only from the static field initializer and from onDestroy.
     */
    private MsportsSdk(){};

    static MsportsSdk getInstance() {
        return instance;
    }

    /**
     * Maps the boolean to SANDBOX when true and PRODUCTION when false.
     */
    static public boolean isAvailable(UUID gameId, Context context, boolean sandboxEnvironment) {
        return isAvailable(gameId, context, sandboxEnvironment ? Environment.SANDBOX : Environment.PRODUCTION);
    }

    /**
     * Static and independent of init: it builds the availability URL and lets BootstrapConfig
     * answer.
     */
    static public boolean isAvailable(UUID gameId, Context context, Environment environment) {
        return BootstrapConfig.isAvailable(context, getAvailabilityUrl(gameId, environment));
    }

    /**
     * Uses the PRODUCTION environment.
     */
    static public void init(UUID gameId, String secret, Activity parent, MsportSdkListener gameListener, AdProviderFactory adProviderFactory) {
        init(gameId, secret, parent, Environment.PRODUCTION, gameListener, adProviderFactory);
    }

    static public void init(UUID gameId, String secret, Activity parent, boolean sandboxEnvironment, MsportSdkListener gameListener, AdProviderFactory adProviderFactory) {
        init(gameId, secret, parent, sandboxEnvironment ? Environment.SANDBOX : Environment.PRODUCTION, gameListener, adProviderFactory);
    }

    /**
     * mGameId serves as the initialized marker. A repeat call only replaces the parent activity,
     * so a different gameId, secret, environment, listener or ad factory passed the second time is
     * ignored. After deinit, the fresh instance has a null mGameId, so init runs in full again.
     */
    static public void init(UUID gameId, String secret, Activity parent, Environment env, MsportSdkListener gameListener, AdProviderFactory adProviderFactory) {
        CoreUtils.logDebug(TAG, "init");
        if (getInstance().mGameId != null) {
            Log.w(TAG, "double init call detected - updating mParent activity only");
            setCurrentActivity(parent);
        } else {
            getInstance().initInstance(gameId, secret, parent, env, gameListener, adProviderFactory);
        }
    }

    /**
     * Performs no initialization check. The new activity becomes the target of sendIntent, the one
     * the lifecycle callbacks compare against, and the one whose Application onDestroy unregisters
     * from.
     */
    static public void setCurrentActivity(Activity activity) {
        getInstance().mParent = activity;
    }

    /**
     * Splash first, then home: the splash runnable is posted before WHAT_SHOW on the same
     * main-looper handler, so it runs first. The runnable is needed because sendIntent must run on
     * the UI thread, while show() may be called from elsewhere. If the service is not yet bound,
     * WHAT_SHOW is retried every 300 ms.
     */
    static void show() {
        CoreUtils.logDebug(TAG, "show");

        if (getInstance().mHandler == null) {
            Log.e(TAG, "SDK is not initialized");
            return;
        }

        if (getInstance().mIsShown) {
            CoreUtils.logDebug(TAG, "show() was already called, ignoring");
            return;
        }

        getInstance().mIsShown = true;
        getInstance().mHandler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().sendIntent(Action.ACTION_SHOW_SPLASH, null);
            }
        });
        getInstance().sendMessage(WHAT_SHOW, null);
    }

    static void loginWithFacebook() {
        CoreUtils.logDebug(TAG, "loginWithFacebook");
        // Calls sendIntent directly, so on API 23 and later this must be invoked on the main
        // thread, or sendIntent throws.
        getInstance().sendIntent(Action.ACTION_FB_LOGIN, null);
    }

    static void loginWithGoogle() {
        CoreUtils.logDebug(TAG, "loginWithGoogle");
        getInstance().sendIntent(Action.ACTION_GOOGLE_LOGIN, null);
    }

    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        CoreUtils.logDebug(TAG, "onActivityResult: " + requestCode + " -> " + resultCode + " -> " + data);
        // The host activity has to forward its own onActivityResult here so that the external
        // login flows can complete.
        ExternalLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    static void gameStart() {
        CoreUtils.logDebug(TAG, "gameStart");
        // request permission again if checks before were completed with error
        requestPermissions();
        // requestPermissions reads mParent on API 23 and later, so gameStart needs init to have
        // set the parent activity first. WHAT_GAME_START is dropped, not retried, if the service
        // is not bound yet.
        getInstance().sendMessage(WHAT_GAME_START, null);
    }

    static void postScore(double score) {
        CoreUtils.logDebug(TAG, "postScore");
        // request permission again if checks before were completed with error
        requestPermissions();
        // The score is boxed into msg.obj and cast back to Double in handleMessage. Like
        // gameStart, it is dropped while the service is unbound.
        getInstance().sendMessage(WHAT_POST_SCORE, new Double(score));
    }

    static void deinit() {
        CoreUtils.logDebug(TAG, "deinit");
        if (getInstance().mHandler == null) {
            Log.e(TAG, "SDK is not initialized");
            return;
        }
        // Only this instance is shut down; after an earlier shutdown the fresh instance is left.
        final MsportsSdk sdk = getInstance();
        getInstance().mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sdk == getInstance()) {
                    sdk.onDestroy();
                }
            }
        });
    }

    /**
     * Unknown codes become DEFAULT. The code reaches the home URL only if this is called before
     * startService reads it after the config arrives, while getIconLocation reads the gravity at
     * each call.
     */
    static void setIconLocation(int locationCode) {
        CoreUtils.logDebug(TAG, "setIconLocation: " + locationCode);
        getInstance().mIconLocation = IconLocation.fromCode(locationCode);
    }

    static void setScreenshotFilePath(String screenshotFile) {
        CoreUtils.logDebug(TAG, "setScreenshotFilePath: " + screenshotFile);
        // Stored as given, with null allowed, and exposed through getScreenshotPath.
        getInstance().mScreenshotFilePath = screenshotFile;
    }

    public static void runOnUIThread(Runnable runnable) {
        // Before init the runnable is discarded after logging; it is never queued for later.
        if (getInstance().mHandler == null) {
            Log.e(TAG, "SDK is not initialized");
            return;
        }

        getInstance().mHandler.post(runnable);
    }

    /**
     * A denied entry is only logged; gameStart and postScore ask again. The remaining results are
     * not checked.
     */
    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        CoreUtils.logDebug(TAG, "MsportsSDK.onRequestPermissionsResult");
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                CoreUtils.logWarn(TAG, "Required permission is not granted: " + permissions[i] + " -> " + grantResults[i]);
                return;
            }
        }
    }

    /**
     * Does nothing below API 23. It stops at the first missing permission, yet the intent always
     * carries the full comma-separated list plus a localized reason string. The extras map is
     * built on the calling thread and handed to the UI-thread runnable.
     */
    public static void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CoreUtils.logDebug(TAG, "requestPermissions: " + PERMISSIONS_CSV);
            for (String permission : PERMISSIONS) {
                if (getInstance().mParent.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    CoreUtils.logDebug(TAG, "requestPermissions - permission not granted, requesting: " + permission);
                    final Map<String, String> extras = new HashMap<String, String>();
                    extras.put(EXTRAS_PERMISSIONS, PERMISSIONS_CSV);
                    extras.put(EXTRAS_PERMISSION_REASON, getInstance().getParent().getApplicationContext().getResources().getString(R.string.permission_reason));
                    // gameStart and postScore may come from the game's thread; the intent is sent
                    // from the UI thread.
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getInstance().sendIntent(Action.ACTION_PERMISSIONS, extras);
                        }
                    });
                    return;
                }
            }
        }
    }

    public static void onSplashTimeout() {
        CoreUtils.logDebug(TAG, "onSplashTimeout");
        // Calls sendIntent directly, so it must run on the main thread on API 23 and later.
        getInstance().sendIntent(Action.ACTION_SPLASH_TIMEOUT, null);
    }

    /**
     * fatal is only logged; every call ends in a full teardown. The listener is read before
     * onDestroy because onDestroy installs a fresh instance that has no listener. ACTION_FINISH is
     * queued here and again inside onDestroy, so two finish events reach OverlayActivity.
     */
    static void onError(final String message, boolean fatal) {
        CoreUtils.logDebug(TAG, "onError: fatal=" + fatal + " message=" + message);
        if (getInstance().mHandler == null) {
            Log.e(TAG, "SDK is not initialized");
            return;
        }

        final MsportsSdk sdk = getInstance();
        getInstance().mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A deinit that ran first has already shut this instance down.
                if (sdk != getInstance()) {
                    return;
                }
                getInstance().sendIntent(Action.ACTION_FINISH, null);
                MsportSdkListener gameListener = MsportsSdk.getInstance().mGameListener;
                MsportsSdk.getInstance().onDestroy();
                if (gameListener != null)
                    gameListener.onError(message);
            }
        });
    }

    static void showMenu() {
        CoreUtils.logDebug(TAG, "showMenu: " + getInstance().mServiceBound);
        // Not rescheduled: if the service is not bound yet, the menu request is logged and
        // dropped.
        getInstance().sendMessage(WHAT_SHOW_MENU, null);
    }

    void showFileChooser(WebviewHolder.FileChooserState fileChooserState) {
        // The state is stored on this instance, while the message goes through getInstance(). A
        // null state clears the stored one without sending anything, and a non-null state leads to
        // ACTION_FILE_CHOOSER once the handler runs with the service bound.
        this.fileChooserState = fileChooserState;
        if (fileChooserState != null) {
            getInstance().sendMessage(WHAT_FILE_CHOOSER, null);
        }
    }

    private WebviewHolder.FileChooserState fileChooserState;

    WebviewHolder.FileChooserState getFileChooserState() {
        return fileChooserState;
    }

    // Event tracking
    void trackerTrackEventWithProp(String eventName) {
        // Tracks the event with an empty property name and value.
        trackerTrackEventWithProp(eventName, "", "" );
    }

    /**
     * Packs the three strings into an array for WHAT_TRACK; handleMessage unpacks them by index
     * and forwards them to the webview holder, dropping them if unbound.
     */
    @Override
    public void trackerTrackEventWithProp(String eventName, String propName, String propValue) {
        getInstance().sendMessage(WHAT_TRACK, new String[] {eventName, propName, propValue});
    }

    void trackerTrackEventWithProps(String eventName, Pair<String, String> ... props) {
        // A later pair with the same key overwrites an earlier one; for example, two pairs keyed
        // "AdType" keep only the second value.
        Map<String, String> propsMap = new HashMap<>();
        for (Pair<String, String> pair : props) {
            propsMap.put(pair.first, pair.second );
        }
        trackerTrackEventWithProps(eventName, propsMap);
    }

    void trackerTrackEventWithProps(String eventName, String propName1, String propValue1, String propName2, String propValue2) {
        // If propName1 equals propName2, only propValue2 survives in the map.
        Map<String, String> propsMap = new HashMap<>();
        propsMap.put(propName1, propValue1);
        propsMap.put(propName2, propValue2);
        trackerTrackEventWithProps(eventName, propsMap);
    }

    void trackerTrackEventWithProps(String eventName, Map<String, String> props) {
        // The name and map travel as an Object[] in msg.obj, and WHAT_TRACK_MANY casts them back
        // in the same order.
        getInstance().sendMessage(WHAT_TRACK_MANY, new Object[] { eventName, props } );
    }

    // MsportsSdk package interface
    String getAdvertisementId() {
        return mAdvertisementId;
    }

    String getScreenshotPath() {
        return mScreenshotFilePath;
    }

    List<ActionEvent> getActionQueue() {
        // Returns the static list itself, shared by every instance and kept across onDestroy, so
        // changes by callers affect the queue seen by sendIntent.
        return mActionQueue;
    }

    UUID getGameId() {
        return mGameId;
    }

    Activity getParent() {
        return mParent;
    }

    UserProfile getUserProfile() {
        return mUserProfile;
    }

    int getIconLocation() {
        // Returns Gravity bits for the current location, and 0 for DEFAULT.
        return mIconLocation != null ? mIconLocation.gravity : IconLocation.DEFAULT.gravity;
    }

    WebviewHolder getWebviewHolder() {
        // Null until the service connects and again after it disconnects.
        return mServiceBound ? mService.getWebviewHolder() : null;
    }

    String getStringConfigParam(String key, String defaultValue) {
        return mConfig.getString(key, defaultValue);
    }

    int getIntConfigParam(String key, int defaultValue) {
        return getIntConfigParam(key, defaultValue, false);
    }

    long getLongConfigParam(String key, long defaultValue) {
        return getLongConfigParam(key, defaultValue, false);
    }

    long getLongConfigParam(String key, long defaultValue, boolean allowCached) {
        // With allowCached, a config that is not ready yet answers from its cache; without it, the
        // live getter is used regardless of readiness. getIntConfigParam below follows the same
        // rule.
        return allowCached ?
                mConfig.isReady() ? mConfig.getLong(key, defaultValue) : mConfig.getCachedLong(key, defaultValue) :
                mConfig.getLong(key, defaultValue);
    }

    int getIntConfigParam(String key, int defaultValue, boolean allowCached) {
        return allowCached ?
                mConfig.isReady() ? mConfig.getInt(key, defaultValue) : mConfig.getCachedInt(key, defaultValue) :
                mConfig.getInt(key, defaultValue);
    }

    String getSecret() {
        return mSecret;
    }

    Map<String, String> getDefaultTrackingProps() {
        // Build fields are read reflectively, with an empty string as the fallback. A missing game
        // id or parent is reported as "no-game-id" or "no-parent", but mEnvironment.name() needs
        // init to have set the environment.
        HashMap<String, String> props = new HashMap<>();
        props.put("Platform", "android");
        props.put("NativeSdkVersion", "3.0.0");
        props.put("OS_Version", ReflectionUtils.getStaticFieldAsString("android.os.Build$VERSION", "BASE_OS", ""));
        props.put("Device_Type", ReflectionUtils.getStaticFieldAsString("android.os.Build", "MANUFACTURER", ""));
        props.put("Device_Name", ReflectionUtils.getStaticFieldAsString("android.os.Build", "MODEL", ""));
        props.put("OS_ApiLevel", ReflectionUtils.getStaticFieldAsString("android.os.Build$VERSION", "SDK_INT", ""));
        props.put("GameId", getGameId()!= null ? getGameId().toString() : "no-game-id");
        props.put("DeviceId", getParent()!= null ? CoreUtils.getTrackingId(getParent().getApplicationContext()) : "no-parent");
        props.put("Environment", mEnvironment.name());
        props.put("AdvertisementId", MsportsSdk.getInstance().getAdvertisementId());
        return props;
    }


    // private methods

    private static String getAvailabilityUrl(UUID gameId, Environment environment) {
        // The prefix already ends in "game_id=", so the UUID fills that parameter and the
        // availability flag is added as a second parameter.
        return environment.url + gameId.toString() + "&check_availability=1";
    }

    /**
     * Order matters: the fields and the handler exist before the config fetch starts, so the
     * config callback can use them. Binding the service and setting up ads wait for the config and
     * the advertisement id, while external login is set up right away.
     */
    private void initInstance(UUID gameId, String secret, Activity parent, Environment env, MsportSdkListener gameListener, AdProviderFactory adProviderFactory) {
        CoreUtils.logDebug(TAG, "initInstance");
        mGameId = gameId;
        mParent = parent;
        mEnvironment = env;
        mGameListener = gameListener;
        mSecret = secret;

        // Register activity lifecycle callbacks
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the current parent activity's resume and pause events reach the service,
                // and only while it is bound; events from other activities are ignored.
                if (activity == mParent && mServiceBound) {
                    mService.onParentActivityResumed();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == mParent && mServiceBound) {
                    mService.onParentActivityPaused();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
        // onDestroy unregisters through mParent.getApplication(), which is the same Application
        // object even if setCurrentActivity has since replaced the parent.
        mParent.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);

        // Create "Handler"
        // It allows to transit messages to the "Main Thread", where UI parts are running
        // It is important to create instance from here, executing code from "Main Thread"
        createHandler();

        // Initialize "BootstrapConfig"
        // It is used to provide configuration parameters, which configure SDK behavior
        // Once config received from the remote server, startService() is executed
        final Environment environment = env;
        final Context applicationContext = parent.getApplicationContext();
        // The config URL is the environment prefix plus the game UUID, without the availability
        // flag that isAvailable adds.
        mConfig = new BootstrapConfig(parent.getApplicationContext(), env.url + mGameId, new BootstrapConfig.UpdateListener() {
            @Override
            public void onConfigAvailable() {
                CoreUtils.logDebug(TAG, "onConfigAvailable");
                // Patch home URL for debug environments
                patchHomeUrl(environment);
                // The service is bound only inside this callback, so mAdvertisementId is already
                // set when the service starts.
                SdkUtils.getAdvertisementId(parent.getApplicationContext(), "", new SdkUtils.ResultCallback<String>() {
                    @Override
                    public void onResult(String advId) {
                        mAdvertisementId = advId;
                        startService(adProviderFactory, applicationContext);
                    }
                });
            }
        });

        // Runs immediately, not after the config, using the Facebook and Google ids chosen by
        // environment.
        initExternalLoginManager();
    }

    /**
     * Only STAGE_HND1 and DEV01_BOM1 override HOME_URL in the received config JSON, setting it to
     * a fixed proxy page followed by the game UUID; every other environment keeps the server's
     * value. A JSONException is rethrown as an unchecked RuntimeException.
     */
    private void patchHomeUrl(Environment env) {
        String patchedHomeUrl = null;
        switch (env) {
            case STAGE_HND1:
                patchedHomeUrl = "https://sdk.stage-ap.example/native-sdk-proxy.html?platform=android&icon-loc=1&debug=1&game-id=";
                break;
            case DEV01_BOM1:
                patchedHomeUrl = "https://sdk.dev01b.example/native-sdk-proxy.html?platform=android&icon-loc=1&debug=1&game-id=";
                break;
            default:
                break;
        }

        if (patchedHomeUrl != null) {
            try {
                mConfig.getConfig().put(BootstrapConfig.HOME_URL, patchedHomeUrl + mGameId);
            } catch (JSONException e) {
                throw new RuntimeException("Failed to hack config");
            }
        }
    }

    private String getFacebookAppId() {
        return getFacebookAppId(mEnvironment);
    }

    /**
     * STAGE and STAGE_HND1 share one id, DEV01 and DEV01_BOM1 share another, and PRODUCTION has
     * its own. SANDBOX and all DEV_* environments fall through to the default value.
     */
    private static String getFacebookAppId(Environment env) {
        String result = "FACEBOOK_APP_ID_DEFAULT";
        switch (env) {
            case STAGE_HND1:
            case STAGE:
                result = "FACEBOOK_APP_ID_STAGE";
                break;
            case DEV01_BOM1:
            case DEV01:
                result = "FACEBOOK_APP_ID_DEV";
                break;
            case PRODUCTION:
                result = "FACEBOOK_APP_ID_PRODUCTION";
                break;
        }
        return result;
    }

    private String getGoogleClientId() {
        return getGoogleClientId(mEnvironment);
    }

    /**
     * Uses the same environment grouping as getFacebookAppId, with SANDBOX and DEV_* again falling
     * back to the default.
     */
    private static String getGoogleClientId(Environment env) {
        String result = "GOOGLE_CLIENT_ID_DEFAULT";
        switch (env) {
            case STAGE_HND1:
            case STAGE:
                result = "GOOGLE_CLIENT_ID_STAGE";
                break;
            case DEV01_BOM1:
            case DEV01:
                result = "GOOGLE_CLIENT_ID_DEV";
                break;
            case PRODUCTION:
                result = "GOOGLE_CLIENT_ID_PRODUCTION";
                break;
        }
        return result;
    }

    /**
     * Replaces ICON_LOCATION in the home URL template with the numeric code; for example,
     * BOTTOM_RIGHT yields "4". A missing template gives a null extra. The ad manager is
     * initialized right after the bind request, before the connection completes, which is why its
     * callbacks check mServiceBound.
     */
    private void startService(AdProviderFactory adProviderFactory, Context context) {
        final Intent intent = new Intent(getInstance().getParent().getApplicationContext(), OverlayService.class);
        String homeUrlTemplate = mConfig.getString(BootstrapConfig.HOME_URL, null);
        String homeUrl = homeUrlTemplate !=null ? homeUrlTemplate.replace("ICON_LOCATION", Integer.toString(mIconLocation.code)) : null;
        intent.putExtra(EXTRAS_HOME_URL, homeUrl);
        mServiceBindRequested = getInstance().getParent().getApplicationContext().bindService(intent, getInstance().mConnection, Context.BIND_AUTO_CREATE);
        initAdManager(adProviderFactory);
    }

    /**
     * On connect, it records the service and marks it bound, then creates the webview eagerly with
     * the application context. On disconnect, it clears the flag and sets mServiceDisconnected so
     * that handler retries stop.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CoreUtils.logDebug(TAG, "onServiceConnected: " + className);
            OverlayService.LocalBinder binder = (OverlayService.LocalBinder) service;
            mService = binder.getService();
            mServiceBound = true;
            mService.getWebviewHolder().getWebView(getInstance().getParent().getApplicationContext());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            CoreUtils.logDebug(TAG, "onServiceDisconnected: " + componentName);
            mServiceBound = false;
            mServiceDisconnected = true;
        }
    };

    private void createHandler() {
        // Runs on the main looper. Messages that arrive before binding are retried after 300 ms
        // only for show and destroy, and only while the service has not disconnected; all others
        // are lost. For example, a show() issued about one second before binding is retried
        // roughly three times.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!mServiceBound) {
                    if (!mServiceDisconnected && (msg.what == WHAT_SHOW || msg.what == WHAT_ON_DESTROY)) {
                        Log.e(TAG, "Received message while service is not bound yet - rescheduling: " + msg.what);
                        // obtainMessage(msg.what) carries no obj, which works only because
                        // WHAT_SHOW and WHAT_ON_DESTROY never use one.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(msg.what), 300);
                    } else {
                        Log.e(TAG, "Received message while service is not bound yet (ignoring): " + msg.what);
                    }
                    return;
                }
                switch (msg.what) {
                    case WHAT_SHOW:
                        mService.loadHome();
                        // The home page is loaded in the service before OverlayActivity is told to
                        // show it with the game id extra.
                        sendIntent(Action.ACTION_HOME, EXTRAS_GAME_ID, mGameId.toString());
                        break;
                    case WHAT_GAME_START:
                        mService.gameStart();
                        break;
                    case WHAT_ON_DESTROY:
                        onDestroy();
                        break;
                    case WHAT_SHOW_MENU:
                        getInstance().sendIntent(Action.ACTION_SHOW_MENU, null);
                        break;
                    case WHAT_POST_SCORE:
                        Double score = (Double) msg.obj;
                        mService.postScore(score);
                        break;
                    case WHAT_TRACK:
                        String[] trackMessage = ((String[]) msg.obj);
                        mService.getWebviewHolder().trackerTrackEventWithProp(trackMessage[0], trackMessage[1], trackMessage[2]);
                        break;
                    case WHAT_TRACK_MANY:
                        Object[] objects = ((Object[]) msg.obj);
                        mService.getWebviewHolder().trackerTrackEventWithProps((String) objects[0], (Map<String, String>) objects[1]);
                        break;
                    case WHAT_FILE_CHOOSER:
                        sendIntent(Action.ACTION_FILE_CHOOSER, null);
                        break;
                    default:
                        Log.e(TAG, "ERROR: unknown message: " + msg.what);
                }
            }
        };
    }

    private void initAdManager(AdProviderFactory adProviderFactory) {
        // mUserProfile is usually still null here; onUserProfile pushes the profile into AdManager
        // later. Most callbacks become tracking messages, which the handler drops while the
        // service is unbound.
        AdManager.init(adProviderFactory, mConfig.getAdConfig(), getInstance().getParent(), mUserProfile, new AdManager.AdStateListener() {
            @Override
            public void onAdCompleted(String providerName, String adType) {
                trackerTrackEventWithProps("AdCompleted", "AdProvider", providerName, "AdType", adType);
                // Goes through sendIntent, so this callback must arrive on the main thread on API
                // 23 and later.
                sendIntent(Action.ACTION_AD_COMPLETED, null);
                if (mServiceBound) {
                    mService.onAdCompleted();
                }
            }

            @Override
            public void onAdUnavailable(String providerName, String adType, String errorMessage) {
                // Unlike the other callbacks, this one tracks the event only when the service is
                // bound, because it must also notify the service.
                if (mServiceBound) {
                    trackerTrackEventWithProps("AdUnavailable", new Pair<>("AdProvider", providerName), new Pair<>("AdType", adType), new Pair<String, String>("Reason", errorMessage));
                    mService.onAdUnavailable();
                }
            }

            @Override
            public void onAdDisplayed(String providerName, String adType) {
                trackerTrackEventWithProps("AdDisplayed", "AdProvider", providerName, "AdType", adType);
            }

            @Override
            public void onAdClicked(String providerName, String adType) {
                trackerTrackEventWithProps("AdClicked", "AdProvider", providerName, "AdType", adType);
            }

            @Override
            public void onAdEvent(String providerName, String adType, String eventName) {
                trackerTrackEventWithProps(eventName, "AdProvider", providerName, "AdType", adType);
            }

            @Override
            public void onAdEvent(String providerName, String adType, String eventName, String params) {
                trackerTrackEventWithProps(eventName, new Pair<>("AdType", adType), new Pair<>("AdProvider", providerName), new Pair<>("Param", params));
            }
        }, OverlayActivity.class.getName());
    }

    private void initExternalLoginManager() {
        // Login outcomes go to the service only while it is bound; otherwise they are logged and
        // dropped. A retry request goes through loginWithGoogle, which needs the main thread.
        ExternalLoginManager.init(getParent().getApplicationContext(), getFacebookAppId(), getGoogleClientId(), new ExternalLoginEventsHandler() {
            @Override
            public void onSuccess(ExternalLoginResult loginResult) {
                if (mServiceBound) {
                    mService.onExternalLoginSuccess(loginResult);
                } else {
                    CoreUtils.logDebug(TAG, "Failed to call onExternalLoginSuccess as service is not bound");
                }
            }

            @Override
            public void onError(ExternalLoginError loginError) {
                if (mServiceBound) {
                    mService.onExternalLoginError(loginError);
                } else {
                    CoreUtils.logDebug(TAG, "Failed to call onExternalLoginError as service is not bound");
                }
            }

            @Override
            public void retryLoginWithGoogle() {
                CoreUtils.logDebug(TAG, "Google login re-try is requested");
                loginWithGoogle();
            }
        });
    }

    /**
     * Order matters: ACTION_FINISH is sent while mParent is still set, and the binding is released
     * before the singleton is replaced. Setting mServiceDisconnected stops this instance's handler
     * from rescheduling pending show or destroy messages.
     */
    private void onDestroy() {
        CoreUtils.logDebug(TAG, "onDestroy()");
        mConfig.destroy();
        mParent.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        getInstance().sendIntent(Action.ACTION_FINISH, null);
        // The binding is released also before it connected and after the service disconnected.
        if (mServiceBindRequested) {
            mParent.getApplicationContext().unbindService(getInstance().mConnection);
            mConnection = null;
        }
        mServiceDisconnected = true;
        // The fresh instance has a null handler, game id and parent, so static calls log "not
        // initialized" until init runs again; only the static action queue survives.
        instance = new MsportsSdk();
    }

    // Messaging section

    private void sendMessage(int what, Object obj) {
        // Messages sent before init are discarded after logging.
        if (mHandler == null) {
            Log.e(TAG, "SDK is not initialized");
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    private void sendIntent(Action action, String key, String value) {
        // Wraps the single key and value in an immutable one-entry map.
        sendIntent(action, Collections.singletonMap(key, value));
    }

    /**
     * The thread check runs only on API 23 and later, because Looper.isCurrentThread needs that
     * level. The event is queued before the intent starts, so OverlayActivity can find it on
     * delivery. SINGLE_TOP with CLEAR_TOP makes an existing OverlayActivity receive the intent
     * through onNewIntent and clears anything above it. Before init, nothing is queued or sent.
     */
    private void sendIntent(Action action, Map<String, String> extras) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("sendIntent() must be called from UI thread: " + action);
        }
        if (mParent == null) {
            Log.e(TAG, "SDK is not initialized");
            return;
        }

        CoreUtils.logDebug(MsportsSdk.TAG, "Adding action event to queue: " + action.name());
        mActionQueue.add(new ActionEvent(action, extras));
        final Intent intent = new Intent(mParent.getApplicationContext(), OverlayActivity.class);
        intent.setAction(action.name);
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mParent.startActivityForResult(intent, 0);
    }

    // WebviewHolder.OverlayListener interface

    @Override
    public void onSdkReady() {
        // Forwards plain readiness to the game. onSdkUIReady forwards the same listener call, so
        // the game may receive onSdkReady twice.
        CoreUtils.logDebug(MsportsSdk.TAG, "onSdkReady");
        if (mGameListener != null) {
            mGameListener.onSdkReady();
        }
    }

    @Override
    public void onSdkUIReady() {
        // Beyond notifying the game, it dismisses the splash and triggers the permission check,
        // which needs the parent activity.
        CoreUtils.logDebug(MsportsSdk.TAG, "onSdkUIReady");
        if (mGameListener != null) {
            mGameListener.onSdkReady();
        }
        sendIntent(Action.ACTION_DISMISS_SPLASH, null);
        requestPermissions();
    }

    @Override
    public void onSdkShown() {
        // The game is told to pause before OverlayActivity is asked to become visible.
        CoreUtils.logDebug(MsportsSdk.TAG, "onSdkShown");
        if (mGameListener != null) {
            mGameListener.onOverlayShown();
        }
        getInstance().sendIntent(Action.ACTION_SHOW, null);
    }

    @Override
    public void onSdkHidden() {
        // Finishes OverlayActivity without tearing down the SDK; this instance, its handler and
        // its binding stay in place for a later show.
        CoreUtils.logDebug(MsportsSdk.TAG, "onSdkHidden");
        if (mGameListener != null) {
            mGameListener.onOverlayHidden();
        }
        getInstance().sendIntent(Action.ACTION_FINISH, null);
    }

    @Override
    public void onSdkLoadFailed(final String url, final String description) {
        CoreUtils.logDebug(MsportsSdk.TAG, "onSdkLoadFailed");
        onError("Failed to load SDK URL: " + url + " because of " + description, true);
    }

    @Override
    public void onSdkShowAd(WebviewHolder.AD_TYPE adType) {
        // The ad type travels as the string from the enum's type field under EXTRAS_AD_TYPE.
        CoreUtils.logDebug(MsportsSdk.TAG, "onSdkShowAd");
        getInstance().sendIntent(Action.ACTION_SHOW_AD, Collections.singletonMap(EXTRAS_AD_TYPE, adType.type));
    }

    @Override
    public void onSdkCancelAd() {
        CoreUtils.logDebug(MsportsSdk.TAG, "onSdkCancelAd");
        getInstance().sendIntent(Action.ACTION_CANCEL_AD, null);
    }

    @Override
    public void onSdkPlay() {
        CoreUtils.logDebug(MsportsSdk.TAG, "onSdkPlay");
        if (mGameListener != null) {
            mGameListener.onPlayButtonPressed();
        }
    }

    @Override
    public void onSdkPostScore() {
        CoreUtils.logDebug(MsportsSdk.TAG, "onSdkPostScore");
        if (mGameListener != null) {
            mGameListener.onScoreRequested();
        }
    }

    @Override
    public void onUserProfile(UserProfile userProfile) {
        // The profile is kept for a later initAdManager and also pushed to AdManager if it already
        // exists, so both orders of profile arrival and ad setup end with AdManager holding it.
        CoreUtils.logDebug(MsportsSdk.TAG, "onUserProfile");
        this.mUserProfile = userProfile;
        if (AdManager.getInstance() != null) {
            AdManager.getInstance().setUserProfile(userProfile);
        }
        if (mGameListener != null) {
            mGameListener.onUserProfile(userProfile);
        }
    }

    @Override
    public void onStartPvpMatch(String tournamentAndMatchId) {
        // Passes the identifier through unchanged; the game parses the competition id and optional
        // match id itself.
        CoreUtils.logDebug(MsportsSdk.TAG, "onStartPvpMatch");
        if (mGameListener != null) {
            mGameListener.onStartPvpMatch(tournamentAndMatchId);
        }
    }
}
