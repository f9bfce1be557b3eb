/*
 * Hosts one offer inside an activity in a WebView: it builds the view layers, configures the
 * WebView and its clients, posts the player request and turns page, JavaScript and timeout events
 * into finishing the activity with a result code. setupWebView must run after the base setup. It
 * requests the orientation, calls createViewHierarchy, wires the clients and JavaScript listener,
 * then either restores from the saved bundle or loads the default player. payoutComplete,
 * offerClosed, networkErrorDialog and the saved URLs are shared by the callbacks and decide what
 * each event does. The initiation timeout runs through offerViewerHandler, which calls back into
 * onHandleMessageTimeOut.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draratix.android.sdk.ApiHelper;
import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.api.data.UiComponents;
import com.draratix.android.sdk.api.data.WebTrafficObject;
import com.draratix.android.sdk.graphics.DraraTixWebViewWithClosableNavBar;
import com.draratix.android.sdk.utility.DetachableClickListener;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixProperties;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.OfferJSInterface;
import com.draratix.android.sdk.utility.SizeConstraint;
import com.draratix.android.sdk.utility.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base controller with common WebView logic for an offer.
 */
public abstract class DraraTixBaseWebViewController extends DraraTixBaseViewController implements OfferViewerHandler.OfferViewerHandlerListener {
    /**
     * Supplies the timeout, orientation and initial close-button setting, the id, transaction id
     * and reward token posted to the player, and the type checked on back press.
     */
    protected final Offer offer;

    protected final ApiHelper apiHelper;

    /**
     * Chooses result code 1 over 2 in finishWithResult, is written to and read from the saved
     * bundle, and makes onPageFinished cancel the timeout.
     */
    protected boolean payoutComplete;

    protected boolean showCloseButton;

    /**
     * Set by CLOSE_PRESSED and by the quit dialog; a boomerang that is already queued returns
     * early when this is true.
     */
    protected boolean offerClosed;

    DraraTixWebView webView;
    protected RelativeLayout loadingLayout;
    RelativeLayout webContainer;
    /**
     * Restored from the bundle; when payout is complete it decides whether that URL or the player
     * with its parameters is loaded.
     */
    protected String recoveryUrl;
    /**
     * Becomes true once a boomerang parses and its offer is handed on.
     */
    protected boolean webTrafficViewed;
    /**
     * When true, a back press finishes the activity, the same as a completed payout.
     */
    protected boolean finished;
    protected AlertDialog quitDialog;

    DraraTixWebChromeClient chromeClient;

    ProgressBar progressBar;

    /**
     * Non-null once the error dialog has been shown; nothing in this class sets it back to null.
     * From then on, onPageFinished leaves the loading layout and page listener alone and
     * onPageStarted starts no timeout.
     */
    AlertDialog networkErrorDialog;

    protected final OfferJSInterface offerJsInterface;
    protected final OfferViewerHandler offerViewerHandler;

    /**
     * Null on a fresh launch, which posts the default player; non-null selects the restore path in
     * setupWebView.
     */
    protected Bundle savedState;

    /**
     * Taken from the boomerang's completion URL and saved, so a restore after payout can load it
     * when there is no recovery URL.
     */
    String thankYouUrl;

    WebViewEventListener webTrafficListener;

    PageEventListener pageListener;

    ImageView backgroundImage;

    protected boolean pageLoading;

    /**
     * Milliseconds passed to startTimeout on each page start.
     */
    protected final int initiationTimeout;

    /**
     * Invisible black layer created in createViewHierarchy and handed to the chrome client.
     */
    private RelativeLayout overlayLayout;

    DraraTixBaseWebViewController(Activity activity, Bundle savedState, Offer offer, DraraTixBaseViewController.ViewControllerListener listener, ApiHelper apiHelper, DraraTixWebView webView, OfferViewerHandler offerViewerHandler, OfferJSInterface offerJsInterface) {
        super(activity, listener);

        // The offer gives seconds, so a value of 30 becomes 30000 ms.
        this.initiationTimeout = offer.getOfferInitiationTimeout() * 1000;
        this.offerViewerHandler = offerViewerHandler;
        this.showCloseButton = offer.isShowCloseButton();
        this.offer = offer;
        this.apiHelper = apiHelper;
        this.webView = webView;
        this.offerJsInterface = offerJsInterface;
        this.savedState = savedState;
    }

    @Override
    void setupWebView() {
        super.setupWebView();

        Utils.assertRunningOnMainThread();

        // Only "portrait" and "landscape" change the requested orientation; null or any other
        // value leaves it as it is.
        final String allowedOrientation = offer.getAllowedOrientation();
        if (allowedOrientation != null) {
            switch (allowedOrientation) {
                case "portrait":
                    viewControllerListener.onSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "landscape":
                    viewControllerListener.onSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                default:
                    break;
            }
        }

        // Must come before the chrome client is built, because that client takes overlayLayout and
        // webContainer and the loading-screen code below uses backgroundImage; all of them are
        // null until this call.
        createViewHierarchy();

        Utils.assertRunningOnMainThread();
        // Pages reach offerJsInterface under this name. The settings below turn on JavaScript and
        // DOM storage, fit wide pages to the screen width, allow pinch zoom without on-screen
        // controls, let scripts open windows and let media play without a gesture.
        webView.addJavascriptInterface(offerJsInterface, "AndroidOfferViewerJavascriptInterface");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Mixed content mode can only be set on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // The chrome client gets the value webTrafficListener has at this moment, so a listener
        // assigned after setupWebView is never passed to it.
        chromeClient = new DraraTixWebChromeClient(overlayLayout, webContainer, createWebChromeClientVideoLoadingLayout(),
                offerViewerHandler, webTrafficListener, this);

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            public final void onPageFinished(WebView view, String url) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("setupWebView - onPageFinished for url - " + url);
                // Cleared here and set in onPageStarted, so it is true only while a page is
                // loading.
                pageLoading = false;

                if (payoutComplete) {
                    offerViewerHandler.cancelTimeout();
                }

                // The error dialog blanks the page, and that blank page also finishes loading;
                // this guard keeps it from hiding the loading layout or reaching the page
                // listener.
                if (networkErrorDialog == null) {
                    if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
                        loadingLayout.setVisibility(View.GONE);
                    }

                    if (pageListener != null) {
                        pageListener.handleOnPageFinished(url);
                    }
                }

            }

            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageLoading = true;
                // Each page start restarts the initiation timeout unless the offer skips the
                // proscenium or the network error dialog's blank page is loading. The timeout is
                // cancelled on payout, load errors or a thrown boomerang; otherwise
                // onHandleMessageTimeOut fires.
                if (!offer.isSkipProscenium() && networkErrorDialog == null) {
                    offerViewerHandler.startTimeout(initiationTimeout);
                }

                if (pageListener != null) {
                    pageListener.onPageStarted(url);
                }
            }

            public final void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
                // Cancels the timeout first, so a timeout cannot show a second error dialog on top
                // of this one.
                super.onReceivedError(view, errorCode, description, failingUrl);

                Utils.assertRunningOnMainThread();
                offerViewerHandler.cancelTimeout();

                DraraTixLog.d("onReceivedError called with description - " + description + " for url - " + failingUrl);

                showNetworkErrorDialog(activity);
            }

            public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // If handler is null do nothing.
                if (handler != null) {
                    handler.cancel();
                }

                Utils.assertRunningOnMainThread();
                offerViewerHandler.cancelTimeout();

                // If error is null, do not log the error message.
                if (error != null) {
                    DraraTixLog.d("onReceivedSslError called with error - " + error.toString());
                }

                showNetworkErrorDialog(activity);
            }
        });

        Utils.assertRunningOnMainThread();
        // JavaScript callbacks map the page's navigation, feature and boomerang events onto
        // controller state.
        offerJsInterface.setOnJSEventListener(new OnJSEventListener() {
            @Override
            public void onNavigationJSEvent(final JSEventFunctionType jsEventFunctionType) {
                Utils.assertRunningOnMainThread();

                switch (jsEventFunctionType) {
                    // CLOSE_PRESSED also sets offerClosed so a queued boomerang is ignored; both
                    // cases finish with code 1 or 2 according to payoutComplete.
                    case CLOSE_PRESSED:
                        offerClosed = true;
                        Utils.assertRunningOnMainThread();
                        finishWithResult();
                        break;
                    case CLOSE_NO_REWARD:
                        Utils.assertRunningOnMainThread();
                        finishWithResult();
                        break;
                }
            }

            @Override
            public void onFeatureSetupJSEvent(FeatureSet featureSet) {
                Utils.assertRunningOnMainThread();
                // The page can change close-button visibility at any time, and onBackPressed reads
                // showCloseButton to decide whether the quit dialog may appear.
                showCloseButton = featureSet.isShowClose();
                if (viewControllerListener != null) {
                    viewControllerListener.updateCloseVisibility(showCloseButton);
                }
            }

            @Override
            public void onThrowBoomerangJSEvent(final String boomerang) {
                // The work is posted to the main looper, so the WebView, toast and finish calls
                // run on the main thread whatever thread delivers the event.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DraraTixLog.d("throwBoomerang");
                        offerViewerHandler.cancelTimeout();
                        // The timeout is cancelled even when the boomerang is dropped here because
                        // the view is gone or the offer was closed.
                        if (webView == null || offerClosed) {
                            return;
                        }

                        // Gson returns null for empty input; that, text that is not JSON and a
                        // viewing id that is not a number lead to the error path below.
                        WebTrafficObject offer;
                        // Stays 0 if parsing fails, but that case takes the error path and the
                        // value is not used.
                        int viewingId = 0;
                        try {
                            offer = new Gson().fromJson(boomerang, WebTrafficObject.class);
                            if (offer != null) {
                                viewingId = Integer.parseInt(offer.getViewingId());
                            }
                        } catch (JsonSyntaxException | NumberFormatException e) {
                            offer = null;
                        }

                        if (offer == null) {
                            Toast.makeText(activity, "Error with displaying offer.", Toast.LENGTH_LONG).show();
                            DraraTixLog.e("Error with displaying offer.");
                            // Reports an internal error with code 4, then finishes with code 1 or
                            // 2 according to payoutComplete.
                            apiHelper.sendClientError(DraraTixErrorType.HYPRErrorTypeSDKInternalError, "Error with displaying offer because WebTrafficObject is null.", 4);
                            finishWithResult();
                        } else {
                            // Only the web traffic subclass can fire the viewing duration; any
                            // other subclass just logs an error and goes on.
                            if (DraraTixBaseWebViewController.this instanceof DraraTixWebTrafficViewController) {
                                //Call to fire viewing duration
                                DraraTixWebTrafficViewController.fireViewingDuration(offer.getToken(), viewingId);
                            } else {
                                DraraTixLog.e("Expected 'this' to be a DraraTixWebTrafficViewController. Could not fire viewing duration.");
                            }

                            webTrafficViewed = true;
                            // The main view is blanked and the parsed offer goes to
                            // webTrafficListener; the completion URL is kept for a later restore.
                            webView.loadUrl("about:blank");
                            if (webTrafficListener != null) {
                                webTrafficListener.loadWebTrafficOffer(offer);
                            }

                            thankYouUrl = offer.getCompletionUrl();
                        }
                    }
                });
            }
        });
        // A weak reference, so the handler does not keep this controller alive after the activity
        // is gone.
        offerViewerHandler.listenerReference = new WeakReference<>(this);
        // Restore path: the three values written by onSaveInstanceState are read back under the
        // same keys.
        if (savedState != null) {
            payoutComplete = savedState.getBoolean("payout_complete");
            recoveryUrl = savedState.getString("recovery_url");
            thankYouUrl = savedState.getString("thank_you_url");

            if (payoutComplete) {
                // With payout complete but no helper instance, the activity finishes with code 1
                // and nothing is loaded.
                if (DraraTixHelper.getInstance() == null) {
                    finishWithResult();
                    return;
                }

                // With no recovery URL the thank-you page is loaded; if that is also null an error
                // with code 4 is reported and the code falls through to finish.
                if (recoveryUrl == null) {
                    if (thankYouUrl != null) {
                        DraraTixLog.d("loading thank you url");
                        webView.loadUrl(thankYouUrl);
                        return;
                    } else {
                        apiHelper.sendClientError(DraraTixErrorType.HYPRErrorTypeSDKInternalError, "thank you url cannot be null, when payout is complete.", 4);
                    }
                } else {
                    // A recovery URL containing "?" is loaded as it is. Otherwise it is split on
                    // "&" and the first segment dropped; for example "a&b=1&c=2" gives [b=1, c=2],
                    // and the player is posted to ".../player?b=1&c=2".
                    if (recoveryUrl.contains("?")) {
                        DraraTixLog.d("loading recovery url");
                        webView.loadUrl(recoveryUrl);
                        return;
                    } else {
                        List<String> listOfEvents = new ArrayList<>(Arrays.asList(recoveryUrl.split("&")));
                        listOfEvents.remove(0); // removes the leading segment
                        loadPlayerUrl(listOfEvents);
                        return;
                    }
                }
            }

            // Reached when payout is not complete, or when payout is complete but both URLs were
            // null, so a restore never reloads an unpaid offer.
            finishWithResult();
        } else {
            Utils.assertRunningOnMainThread();
            // Fresh launch: the loading screen comes from the cached offers response, if there is
            // one.
            OffersAvailableResponse cachedOffers = DependencyHolder.getInstance().offerCache.getCurrentOffers();

            if (cachedOffers != null && cachedOffers.hasLoadingScreen()) {
                UiComponents.WebLoadingScreen loadingScreen = cachedOffers.getWebLoadingScreen();

                // Fetches an image sized for the display width; on success the bitmap replaces the
                // image view's content over its background.
                DraraTixViewUtilities.fetchAppropriateImageForSize(
                        loadingScreen.getWebLoadingScreenImage(),
                        SizeConstraint.forWidth((DraraTixViewUtilities.displayWidth(activity))),
                        new DraraTixImageDownloader.DraraTixImageDownloaderListener() {
                            @Override
                            public void onDownloadSucceeded(Bitmap bitmap) {
                                Utils.assertRunningOnMainThread();
                                backgroundImage.setImageBitmap(bitmap);
                            }
                        });

                if (loadingScreen.getWebLoadingBackgroundColorString() != null) {
                    // The colour string is read at full opacity (alpha 1).
                    backgroundImage.setBackgroundColor(DraraTixViewUtilities.getColor(1.f, loadingScreen.getWebLoadingBackgroundColorString()));
                }
            } else {
                // With no loading screen only the white layout and its spinner remain visible.
                backgroundImage.setVisibility(View.GONE);
            }
            // Posts the player with no query parameters; onPageStarted then starts the initiation
            // timeout.
            loadDefaultPlayer();
        }
    }

    /**
     * Shows a network error dialog that finishes the activity when dismissed.
     */
    protected final void showNetworkErrorDialog(Activity activity) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("Show network error dialog.");
        // The blank load is asynchronous, so its page callbacks arrive after networkErrorDialog is
        // assigned below and start no new timeout.
        webView.loadUrl("about:blank");

        String networkError = Utils.getActivityNetworkErrorMsg(activity);

        final DialogInterface.OnClickListener listen = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishWithResult();
            }
        });

        // The dialog cannot be cancelled or dismissed by touch, so Ok is the only way out and it
        // always finishes the activity.
        networkErrorDialog = new AlertDialog.Builder(activity)
                .setMessage(networkError)
                .setNegativeButton("Ok", listen)
                .setCancelable(false)
                .create();

        // clearOnDetach is bound to the dialog only after show.
        networkErrorDialog.setCanceledOnTouchOutside(false);
        networkErrorDialog.show();
        ((DetachableClickListener) listen).clearOnDetach(networkErrorDialog);
    }

    @Override
    final void onSaveInstanceState(Bundle savedInstanceState) {
        // Uses the same keys that setupWebView reads when savedState is non-null.
        savedInstanceState.putBoolean("payout_complete", payoutComplete);
        savedInstanceState.putString("recovery_url", recoveryUrl);
        savedInstanceState.putString("thank_you_url", thankYouUrl);
    }

    /**
     * Builds the black layout with a centered spinner that the chrome client shows while a video loads.
     */
    private RelativeLayout createWebChromeClientVideoLoadingLayout() {
        Utils.assertRunningOnMainThread();
        RelativeLayout videoLoadingLayout = new RelativeLayout(activity);
        videoLoadingLayout.setBackgroundColor(Color.BLACK);
        ProgressBar videoProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLoadingLayout.addView(videoProgressBar, params);
        return videoLoadingLayout;
    }

    @Override
    public void addNewClosableWebView() {
        // The existing view is removed with false, so the player is not told that navigation
        // closed before the new view replaces it.
        if (closableWebView != null) {
            // Close the existing closable web view.
            removeNewClosableWebViewAndResumeOffer(false);
        }

        closableWebView = new DraraTixWebViewWithClosableNavBar(activity, this);

        // The id 456 is different from the ids 450 to 455 used in createViewHierarchy.
        closableWebView.setId(456);
        Utils.assertRunningOnMainThread();
        webContainer.addView(closableWebView, layoutParams);
    }

    @Override
    void onResume() {
        super.onResume();

        // Null checks keep these lifecycle calls harmless when no WebView is set.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    void onDestroy() {
    }

    @Override
    final void hideCustomView() {
        // chromeClient is null until setupWebView runs, so the call is skipped before that.
        if (chromeClient != null) {
            chromeClient.onHideCustomView();
        }
    }

    /**
     * Child order sets the stacking inside contentLayout: the web container is at the bottom, the
     * white loading layout covers it, and the invisible overlay is on top. The loading layout is
     * hidden by onPageFinished or the timeout.
     */
    void createViewHierarchy() {
        Utils.assertRunningOnMainThread();
        webContainer = new RelativeLayout(activity);
        webContainer.setId(455);
        webContainer.setBackgroundColor(Color.BLACK);
        Utils.assertRunningOnMainThread();
        contentLayout.addView(webContainer, layoutParams);

        webView.setId(450);
        Utils.assertRunningOnMainThread();
        webContainer.addView(webView, layoutParams);

        loadingLayout = new RelativeLayout(activity);
        loadingLayout.setId(451);
        loadingLayout.setBackgroundColor(Color.WHITE);
        Utils.assertRunningOnMainThread();
        contentLayout.addView(loadingLayout, layoutParams);

        backgroundImage = new ImageView(activity);
        backgroundImage.setId(452);
        backgroundImage.setContentDescription(null);
        Utils.assertRunningOnMainThread();
        loadingLayout.addView(backgroundImage, layoutParams);

        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A large indeterminate spinner centred on the loading layout.
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        progressBar.setId(453);
        progressBar.setIndeterminate(true);
        loadingLayout.addView(progressBar, progressBarParams);

        overlayLayout = new RelativeLayout(activity);
        overlayLayout.setId(454);
        // Starts invisible; it is black and sits above everything else in contentLayout.
        overlayLayout.setVisibility(View.INVISIBLE);
        overlayLayout.setBackgroundColor(Color.BLACK);
        Utils.assertRunningOnMainThread();
        contentLayout.addView(overlayLayout, layoutParams);
    }

    /**
     * Loads the player for the offer without extra query parameters.
     */
    protected void loadDefaultPlayer() {
        loadPlayerUrl(null);
    }

    /**
     * POSTs a body built from the offer id, transaction id and reward token to the base URL plus
     * "embedded_offers/player". A null list adds no query; an empty list still adds a bare "?".
     */
    private void loadPlayerUrl(List<String> urlParams) {
        String data = apiHelper.getPlayerRequestBodyString(offer.getId(), offer.getTransactionId(), offer.getRewardToken());
        String urlString  = DraraTixProperties.getBaseUrl() + "embedded_offers/player";

        if (urlParams != null) {
            urlString += "?" + TextUtils.join("&", urlParams);
        }

        Utils.assertRunningOnMainThread();
        webView.postUrl(urlString, data.getBytes());
    }

    /**
     * Finish the activity and send the appropriate result and type of payout.
     */
    protected void finishWithResult() {
        // Code 1 means payout complete and 2 means it is not; either way the launching intent is
        // returned with the result.
        Utils.assertRunningOnMainThread();
        if (payoutComplete) {
            activity.setResult(1, activity.getIntent());
        } else {
            activity.setResult(2, activity.getIntent());
        }
        activity.finish();
    }

    /**
     * Shows an Dialog box warning the user that the requested reward will not be received.
     */
    protected void showQuitDialog() {
        Utils.assertRunningOnMainThread();
        // Quit blanks the page, marks the offer closed and finishes with code 2 unless payout has
        // completed meanwhile; Cancel has no listener and only dismisses.
        final DialogInterface.OnClickListener listener = (DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                webView.loadUrl("about:blank");
                offerClosed = true;
                finishWithResult();
            }
        }));

        quitDialog = new AlertDialog.Builder(activity)
                .setMessage("Your reward has not been delivered yet!\nAre you sure you want to exit?")
                .setNegativeButton("Quit", listener)
                .setPositiveButton("Cancel", null)
                .setCancelable(true)
                .create();

        // Unlike the network error dialog, this one can be dismissed by back or by touching
        // outside.
        quitDialog.setCanceledOnTouchOutside(true);
        quitDialog.show();
        ((DetachableClickListener) listener).clearOnDetach(quitDialog);
    }

    @Override
    void onBackPressed() {
        // The order matters: the chrome client goes first, then a visible closable view pops its
        // back stack, then a paid or finished offer exits, then history navigation (not for
        // "web_traffic" offers), then the quit dialog.
        if (chromeClient.onHandleBackPressed()) {
            // If web chrome client is able to handle the back press return.
            return;
        }

        if (closableWebView != null && closableWebView.getVisibility() == View.VISIBLE) {
            closableWebView.popWebViewFromBackStack(this);
        } else if (payoutComplete || finished) {
            finishWithResult();
        } else if (webView.canGoBack() && !offer.getType().equals("web_traffic")) {
            webView.goBack();
        } else if (showCloseButton) {
            // With the close button allowed, repeated back presses toggle the quit dialog; without
            // it the press is only logged.
            if (quitDialog != null && quitDialog.isShowing()) {
                quitDialog.dismiss();
            } else {
                showQuitDialog();
            }
        } else {
            DraraTixLog.d("This offer is non-closable.");
        }
    }

    @Override
    public void onHandleMessageTimeOut() {
        // Reports the missing pageReady with code 3, removes the loading layout so the error
        // dialog is not hidden behind it, then blanks the page through showNetworkErrorDialog.
        apiHelper.sendClientError(DraraTixErrorType.HYPRErrorTypeUnspecified, "Page load timeout. pageReady was not called.", 3);
        loadingLayout.setVisibility(View.GONE);
        showNetworkErrorDialog(activity);
    }

    @Override
    public void removeNewClosableWebViewAndResumeOffer(boolean shouldResumeOffer) {
        // Hides and detaches the closable view and clears the field, so addNewClosableWebView and
        // onBackPressed see that none is open.
        closableWebView.setVisibility(View.GONE);
        webContainer.removeView(closableWebView);
        closableWebView = null;

        if (shouldResumeOffer) {
            Utils.assertRunningOnMainThread();
            // Tells the player's VASTPlayer object that the navigation it asked for has closed, so
            // the offer can continue.
            webView.loadUrl("javascript: VASTPlayer.requestedNavigationDidClose()");
        }
    }

    /**
     * Given to the chrome client at setup; loadWebTrafficOffer receives each boomerang that
     * parses.
     */
    interface WebViewEventListener {
        void handleOnProgressChanged(WebView view, int newProgress);

        void loadWebTrafficOffer(WebTrafficObject offer);
    }

    /**
     * Told about every page start, but about a page finish only while no network error dialog
     * exists.
     */
    interface PageEventListener {
        void onPageStarted(String url);

        void handleOnPageFinished(String url);
    }
}
