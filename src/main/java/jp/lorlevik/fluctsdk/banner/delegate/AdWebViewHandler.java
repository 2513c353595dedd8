/*
 * Shows one ad unit in a WebView inside a caller's FrameLayout and bridges it to native code.
 * start fills an HTML template with request parameters, group, unit, width and an MRAID script,
 * loads it, adds the WebView at index 0 and starts viewability tracking. The page talks back by
 * navigating to URLs that the WebViewClient intercepts and handleUrl routes: lorlevik URLs report
 * load success or failure, mraid URLs carry ad commands, and others go to callback.onUrl. Replies
 * are JavaScript sent through evaluateJs. A layout listener compares the container's children with
 * the state on every layout, and a mismatch or a script load error ends in destroy.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import android.net.Uri;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewFeature;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.banner.LorlevikAdSize;
import jp.lorlevik.fluctsdk.banner.mraid.CommandType;
import jp.lorlevik.fluctsdk.banner.mraid.MraidCommand;
import jp.lorlevik.fluctsdk.banner.mraid.MraidScriptBuilder;
import jp.lorlevik.fluctsdk.banner.viewability.ViewSize;
import jp.lorlevik.fluctsdk.banner.viewability.ViewabilityTracker;

/**
 * Loads an ad into a {@link WebView} inside the given container and bridges its MRAID events.
 */
public class AdWebViewHandler {

    private static final String LOG_TAG = "LorlevikAdWebViewHandler";

    /**
     * These are the schemes handleUrl routes on; the first is compared case-sensitively and the
     * second ignoring case.
     */
    private static final String SCHEME_LORLEVIK = "lorlevik";
    private static final String SCHEME_MRAID = "mraid";

    /**
     * buildHtml fills each ${NAME} placeholder. The unit id appears three times: in the div class,
     * and as both key and selector of the display call. The external script tag points at the same
     * address as SCRIPT_URL, so its load failures are the ones the error handlers act on.
     */
    private static final String HTML_TEMPLATE =
"<!DOCTYPE html>"
+ "<html>"
+ "<head>"
+ "  <meta name=\"viewport\" content=\"width=${LORLEVIK_WIDTH}, initial-scale=1.0, user-scalable=no\"/>"
+ "</head>"
+ "<body style=\"padding: 0; margin: 0; overflow: hidden;\">"
+ "  <div class=\"lorlevik-unit-${LORLEVIK_UNIT}\" style=\"overflow: hidden;\"></div>"
+ "  <script type=\"text/javascript\">"
+ "    window.lorlevikSdkEnv = {'isDebug': ${LORLEVIK_SDK_ISDEBUG}};"
+ "  </script>"
+ "  <script type=\"text/javascript\">"
+ "${MRAID_JS_CODE}"
+ "  </script>"
+ "  <script type=\"text/javascript\" src=\"https://ads.example/p.js\"></script>"
+ "  <script type=\"text/javascript\">"
+ "    lorlevikAdScript.cmd.push(function (cmd) {"
+ "      cmd.lorlevikSDK.enableHandlers();"
+ "      cmd.setConfig({dlvParams: ${LORLEVIK_DLV_PARAMS}});"
+ "      cmd.loadByGroupAndDisplay("
+ "        \"${LORLEVIK_GROUP}\","
+ "        {${LORLEVIK_UNIT}: \".lorlevik-unit-${LORLEVIK_UNIT}\"}"
+ "      );"
+ "    });"
+ "  </script>"
+ "</body>"
+ "</html>";

    @NonNull
    private final FrameLayout container;
    @NonNull
    private final String unitId;
    @NonNull
    private final String groupId;
    @NonNull
    private final LorlevikAdSize adSize;

    /**
     * Passed to loadDataWithBaseURL so the inline page runs with this origin.
     */
    @VisibleForTesting
    static final String BASE_URL = "https://ads.example";
    @VisibleForTesting
    static final String SCRIPT_URL = BASE_URL + "/p.js";
    /**
     * Failing URLs are matched against this set by exact string equality. Only matches lead to
     * handleError; failures of any other URL are just logged.
     */
    @VisibleForTesting
    static final Set<String> LOADED_SCRIPT_URLS = new HashSet<>();
    static {
        LOADED_SCRIPT_URLS.add(SCRIPT_URL);
    }

    /**
     * Moves to STARTED in start and to DESTROYED in destroy. checkViewTree reads it to decide how
     * many children the container must hold.
     */
    @VisibleForTesting
    enum State {
        INITIALIZED,
        STARTED,
        DESTROYED,
    }

    /**
     * On a load or script error, onError is called before onDestroy, because handleError reports
     * first and then destroys.
     */
    interface Callback {
        void onReady();
        void onUrl(@NonNull Uri uri);
        void playVideo(@NonNull String url);
        void onError(@NonNull LorlevikErrorCode errorCode);
        void onDestroy();
    }

    /**
     * Used only for the MRAID open command; a null result drops the command with a warning.
     */
    interface UrlResolver {
        Uri resolve(String url);
    }

    /**
     * Every JavaScript alert, confirm, prompt and before-unload dialog is confirmed at once
     * through confirmDialog. Its true return tells the WebView that no dialog needs to be shown.
     */
    @NonNull
    private final WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            logConsoleMessage(consoleMessage);
            // Returning false leaves the WebView's own console handling in place after the message
            // is logged.
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
            JsPromptResult result) {
            return confirmDialog(result);
        }
    };

    @NonNull
    private final Callback callback;

    /**
     * Serialised with toString into the page's dlvParams config, and read field by field for the
     * MRAID env script.
     */
    @NonNull
    private final BidRequestParams dlvParams;

    @NonNull
    private final AdLogger logger;

    @NonNull
    private final UrlResolver urlResolver;

    @NonNull
    @VisibleForTesting
    final MraidScriptBuilder scriptBuilder;

    @NonNull
    @VisibleForTesting
    State state = State.INITIALIZED;

    /**
     * Registered in the constructor and removed only in destroy, so the view tree check runs on
     * every global layout, even before start.
     */
    @NonNull
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
        new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onViewTreeLayout();
            }
        };

    @NonNull
    private final WebView webView;

    @NonNull
    private final FrameLayout.LayoutParams layoutParams;

    @NonNull
    private final MraidScriptLoader mraidLoader;

    @NonNull
    private final WebViewClient webViewClient;

    @NonNull
    private final ViewabilityTracker viewabilityTracker;

    /**
     * Set when the page adds a viewable or exposure listener, and cleared on each ready
     * notification. notifyViewability sends the matching script only while its flag is set.
     */
    @VisibleForTesting
    boolean viewableListened = false;

    @VisibleForTesting
    boolean exposureListened = false;

    /**
     * Ad size converted to pixels. The width also becomes the page's viewport width and, together
     * with the height, the WebView's layout size.
     */
    private final int width;
    private final int height;

    /**
     * Default wiring: a real size converter, Uri.parse for URLs, and null for the rest, so the
     * full constructor builds its own WebView, tracker and script loader.
     */
    public AdWebViewHandler(@NonNull FrameLayout container, @NonNull BidRequestParams dlvParams,
        @NonNull String groupId, @NonNull String unitId, @NonNull LorlevikAdSize adSize,
        @NonNull Callback callback, @NonNull AdLogger logger) {
        this(container, dlvParams, groupId, unitId, adSize, callback, logger,
            new AdSizeConverter(container.getContext()), new UrlResolver() {
                @Override
                public Uri resolve(String url) {
                    return Uri.parse(url);
                }
            }, null, null, null);
    }

    /**
     * Nulls for the last three parameters select defaults. Order matters here: the WebView client
     * must exist before the factory that receives it, and the default tracker needs the WebView,
     * so it is made last.
     */
    @VisibleForTesting
    AdWebViewHandler(@NonNull FrameLayout container, @NonNull BidRequestParams dlvParams,
        @NonNull String groupId, @NonNull String unitId, @NonNull LorlevikAdSize adSize,
        @NonNull Callback callback, @NonNull AdLogger logger,
        @NonNull AdSizeConverter adSizeConverter, @NonNull UrlResolver urlResolver,
        @Nullable WebViewFactory webViewFactory, @Nullable ViewabilityTracker viewabilityTracker,
        @Nullable MraidScriptLoader mraidLoader) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.adSize = adSize;

        this.container = container;
        this.scriptBuilder = new MraidScriptBuilder(adSizeConverter);
        this.callback = callback;
        this.dlvParams = dlvParams;

        this.logger = logger;
        this.urlResolver = urlResolver;
        webViewClient = createWebViewClient();

        // add OnGlobalLayoutListener to ViewTree
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        logger.info(LOG_TAG, "Start illegal webview changes watching...");

        if (webViewFactory == null) {
            webViewFactory = new WebViewFactory(container.getContext(), chromeClient, webViewClient, logger);
        }
        if (mraidLoader == null) {
            mraidLoader = new MraidScriptLoader(container.getContext());
        }
        this.mraidLoader = mraidLoader;

        // create WebView
        width = adSizeConverter.getWidthPx(adSize);
        height = adSizeConverter.getHeightPx(adSize);
        layoutParams = AdViewDelegate.createLayoutParams(width, height);
        webView = webViewFactory.createWebView();

        if (viewabilityTracker == null) {
            viewabilityTracker = new ViewabilityTracker(webView);
        }
        this.viewabilityTracker = viewabilityTracker;

        // Tracker updates reach the page only through notifyViewability.
        this.viewabilityTracker.setListener(viewabilityListener);
    }

    @NonNull
    private final ViewabilityTracker.ViewabilityListener viewabilityListener =
        new ViewabilityTracker.ViewabilityListener() {
            @Override
            public void onViewabilityChanged(float ratio, boolean isInBackground, boolean isShown, boolean isDetached) {
                notifyViewability(ratio, isInBackground, isShown, isDetached);
            }
        };

    /**
     * Network-level failures become LOAD_FAILED. Any code not listed, including the -1 used when
     * the real code is unavailable, becomes UNKNOWN.
     */
    @VisibleForTesting
    static LorlevikErrorCode mapWebViewError(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                // Through
            case WebViewClient.ERROR_CONNECT:
                // Through
            case WebViewClient.ERROR_IO:
                // Through
            case WebViewClient.ERROR_HOST_LOOKUP:
                return LorlevikErrorCode.LOAD_FAILED;
            case WebViewClient.ERROR_TIMEOUT:
                return LorlevikErrorCode.CONNECTION_TIMEOUT;
            case WebViewClient.ERROR_BAD_URL:
                return LorlevikErrorCode.BAD_REQUEST;
            default:
                return LorlevikErrorCode.UNKNOWN;
        }
    }

    /**
     * Maps HTTP status codes to {@link LorlevikErrorCode}.
     *
     * @param statusCode HTTPの状態コード。
     * @return LorlevikErrorCode. 400未満の場合は null。
     */
    @VisibleForTesting
    @Nullable
    static LorlevikErrorCode mapHttpStatus(int statusCode) {
        // Example: 302 gives null and is ignored by callers, 400 gives BAD_REQUEST, and 404 or 503
        // give SERVER_ERROR.
        if (statusCode < 400) {
            return null;
        }

        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return LorlevikErrorCode.BAD_REQUEST;
            default:
                return LorlevikErrorCode.SERVER_ERROR;
        }
    }

    /**
     * KitKat and later evaluate the script directly, while older releases run it by loading a
     * javascript: URL. No result value is read back in either case.
     */
    private void evaluateJs(@NonNull String js) {
        logger.debug(LOG_TAG, String.format(Locale.ROOT, "JS: `%s`", js));
        if (supportsEvaluateJavascript()) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    /**
     * Reports before tearing down. Because destroy ends with callback.onDestroy, the callback sees
     * onError and then onDestroy.
     */
    private void handleError(@NonNull LorlevikErrorCode errorCode) {
        callback.onError(errorCode);
        destroy();
    }

    /**
     * The addEventListener call is acknowledged before its type is checked, so the page gets a
     * completion even for an unsupported type. Viewable and exposure listeners set their flag and
     * reset the tracker. READY answers with the ready script and leaves the flags and the tracker
     * untouched.
     */
    private void handleListenerEvent(@NonNull MraidCommand.ListenerCommand command) {
        final MraidCommand.ListenerCommand.EventType listenerType = command.getEventType();
        final String listenerMessage = scriptBuilder.nativeCallCompleteScript(CommandType.ADD_EVENT_LISTENER.value);
        evaluateJs(listenerMessage);
        if (listenerType == null) {
            logger.warn(LOG_TAG, "Unsupported event listener type detected.");
            return;
        }
        switch (listenerType) {
            case EXPOSURE_CHANGE:
                exposureListened = true;
                break;
            case VIEWABLE_CHANGE:
                viewableListened = true;
                break;
            case READY:
                evaluateJs(scriptBuilder.readyScript());
                return;
            default:
                return;
        }
        viewabilityTracker.reset();
    }

    /**
     * A missing or unresolvable URL is dropped and no completion script is sent. A resolved URL
     * goes back through handleUrl, so an ordinary link reaches callback.onUrl, while lorlevik or
     * mraid URLs are routed again before OPEN is acknowledged.
     */
    private void handleOpenUrl(@NonNull MraidCommand.OpenCommand command) {
        final String url = command.getUrl();
        final Uri resolved = url != null ? urlResolver.resolve(url) : null;
        if (resolved == null) {
            logger.warn(LOG_TAG, "Invalid URL detected.");
            return;
        }
        handleUrl(resolved);
        evaluateJs(scriptBuilder.nativeCallCompleteScript(CommandType.OPEN.value));
    }

    /**
     * Without a URL nothing is played and no completion is sent. Otherwise the callback receives
     * the URL first and the PLAY_VIDEO completion follows.
     */
    private void handleVideo(@NonNull MraidCommand.PlayVideoCommand command) {
        final String url = command.getUrl();
        if (url == null) {
            logger.warn(LOG_TAG, "Invalid video url detected.");
            return;
        }
        callback.playVideo(url);
        evaluateJs(scriptBuilder.nativeCallCompleteScript(CommandType.PLAY_VIDEO.value));
    }

    /**
     * Below Android N the androidx compat client is used. Both variants route failures to
     * onTransmissionError or onHttpError and hand navigations to handleUrl, returning true so the
     * WebView does not load those URLs itself.
     */
    private WebViewClient createWebViewClient() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new WebViewClientCompat() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    onTransmissionError(failingUrl, errorCode);
                }

                @RequiresApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(@NonNull WebView view,
                    @NonNull WebResourceRequest request,
                    @NonNull WebResourceErrorCompat error) {
                    super.onReceivedError(view, request, error);
                    // If the error-code feature is unsupported the code stays null, which
                    // onTransmissionError turns into -1 and so into UNKNOWN.
                    final Integer errorCode = WebViewFeature.isFeatureSupported(WebViewFeature
                        .WEB_RESOURCE_ERROR_GET_CODE) ? error.getErrorCode() : null;
                    onTransmissionError(request.getUrl().toString(), errorCode);
                }

                @RequiresApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedHttpError(@NonNull WebView view,
                    @NonNull WebResourceRequest request,
                    @NonNull WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    onHttpError(request.getUrl().toString(), errorResponse.getStatusCode());
                }

                @Override
                public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        throw new IllegalStateException("Anomaly pattern detected!");
                    } else {
                        handleUrl(request.getUrl());
                        return true;
                    }
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    handleUrl(Uri.parse(url));
                    return true;
                }
            };
        } else {
            return new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                    onTransmissionError(failingUrl, errorCode);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                    // The same null fallback as in the compat client applies when the error-code
                    // feature is missing.
                    final Integer errorCode = WebViewFeature.isFeatureSupported(WebViewFeature
                        .WEB_RESOURCE_ERROR_GET_CODE) ? error.getErrorCode() : null;
                    onTransmissionError(request.getUrl().toString(), errorCode);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                    onHttpError(request.getUrl().toString(), errorResponse.getStatusCode());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    handleUrl(request.getUrl());
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    handleUrl(Uri.parse(url));
                    return true;
                }
            };
        }
    }

    /**
     * The URL host is looked up as a ResultStatus, and a host with no match is only logged.
     * Success pushes the initial MRAID state; failure tears the ad down.
     */
    private void handleInternalUrl(@NonNull Uri uri) {
        final ResultStatus status = ResultStatus.fromValue(uri.getHost());
        if (status == null) {
            logger.warn(LOG_TAG, "Unsupported internal event detected.");
            return;
        }
        switch (status) {
            case SUCCEEDED:
                notifyReady();
                break;
            case FAILED:
                handleFailedUrl(uri);
                break;
        }
    }

    /**
     * When the URI does not parse to a known command, a warning is logged and the host alone is
     * acknowledged so the page still gets a completion. Parsed commands are dispatched by their
     * subclass, and a subclass other than the three handled here throws.
     */
    private void handleAdUrl(@NonNull Uri uri) {
        final MraidCommand command = MraidCommand.fromUri(uri);
        if (command == null) {
            logger.warn(LOG_TAG, "Unsupported ad event detected.");
            if (uri.getHost() != null) {
                // ファイルに記述されていないeventMessageに関しては文字列からそのまま生成
                evaluateJs(scriptBuilder.nativeCallCompleteScript(uri.getHost()));
            }
            return;
        }

        if (command instanceof MraidCommand.OpenCommand) {
            handleOpenUrl((MraidCommand.OpenCommand) command);
        } else if (command instanceof MraidCommand.PlayVideoCommand) {
            handleVideo((MraidCommand.PlayVideoCommand) command);
        } else if (command instanceof MraidCommand.ListenerCommand) {
            handleListenerEvent((MraidCommand.ListenerCommand) command);
        } else {
            throw new IllegalArgumentException("Anomaly pattern detected!");
        }
    }

    /**
     * The code query parameter is mapped to an AdErrorType and then to a LorlevikErrorCode, after
     * which handleError reports it and destroys the ad.
     */
    private void handleFailedUrl(@NonNull Uri uri) {
        final String errorCodeString = uri.getQueryParameter("code");
        final AdErrorType errorType = AdErrorType.fromValue(errorCodeString);
        final LorlevikErrorCode errorCode = AdErrorType.toLorlevikErrorCode(errorType);
        handleError(errorCode);
    }

    private void resetFlags() {
        exposureListened = false;
        viewableListened = false;
    }

    /**
     * Sends the initial MRAID properties in a fixed order: sizes first, then the default state and
     * the environment, then the screen size when the tracker knows it. onReady is called only
     * after all of these are queued.
     */
    private void notifyReady() {
        // LorlevikAdSizeのviewはnullでないことを担保
        if (adSize.widthInDp == null || adSize.heightInDp == null) {
            throw new IllegalArgumentException("Anomaly pattern detected!");
        }
        // init state for every reload
        resetFlags();
        // May be null, in which case the page receives no screen size script.
        final ViewSize screenSize = viewabilityTracker.getScreenSize();
        // The current position, max size and default position all take the ad slot size in dp.
        evaluateJs(scriptBuilder.currentPositionScript(adSize.widthInDp, adSize.heightInDp));
        evaluateJs(scriptBuilder.maxSizeScript(adSize.widthInDp, adSize.heightInDp));
        evaluateJs(scriptBuilder.defaultPositionScript(adSize.widthInDp, adSize.heightInDp));
        evaluateJs(scriptBuilder.stateScript("default"));
        evaluateJs(scriptBuilder.envScript(dlvParams.sdkVersion, dlvParams.bundle, dlvParams.ifa, dlvParams.limitAdTracking,
            false));
        if (screenSize != null) {
            evaluateJs(scriptBuilder.screenSizeScript(screenSize));
        }
        callback.onReady();
    }

    private boolean supportsEvaluateJavascript() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The container must be empty when this is called, because checkViewTree runs while the state
     * is still INITIALIZED and otherwise destroys and throws. The state becomes STARTED before
     * addView, so the layout that follows sees exactly one child and passes.
     */
    public void start() {
        checkViewTree();
        state = State.STARTED;

        final String mraidScript = mraidLoader.loadDefaultMraidScript();
        final String html = buildHtml(dlvParams, groupId, unitId, width, mraidScript, logger);
        webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
        container.addView(webView, 0, layoutParams);

        viewabilityTracker.startTracking();
    }

    /**
     * String.replace swaps every literal occurrence of each placeholder. The MRAID script goes in
     * last, so any placeholder-like text inside it stays as written. With a width of 320 px the
     * viewport reads width=320, and isDebugMode decides the isDebug value written into
     * window.lorlevikSdkEnv.
     */
    static String buildHtml(@NonNull BidRequestParams dlvParams, @NonNull String group, @NonNull String unit,
        int width, @NonNull String mraidScript, @NonNull AdLogger logger) {
        final String dlvParamsStr = dlvParams.toString();
        logger.debug(LOG_TAG, String.format(Locale.ROOT, "DlvParams: `%s`", dlvParamsStr));

        return HTML_TEMPLATE
            .replace("${LORLEVIK_DLV_PARAMS}", dlvParamsStr)
            .replace("${LORLEVIK_GROUP}", group)
            .replace("${LORLEVIK_UNIT}", unit)
            .replace("${LORLEVIK_WIDTH}", String.valueOf(width))
            .replace("${LORLEVIK_SDK_ISDEBUG}", DebugFlags.isDebugMode() ? "true" : "false")
            .replace("${MRAID_JS_CODE}", mraidScript);
    }

    /**
     * Entry point for every intercepted navigation, and for URLs resolved from open commands.
     */
    @VisibleForTesting
    void handleUrl(@NonNull Uri uri) {
        logger.debug(LOG_TAG, String.format(Locale.ROOT, "onUrlCalled: %s", uri.toString()));
        final String scheme = uri.getScheme();
        if (SCHEME_LORLEVIK.equals(scheme)) {
            handleInternalUrl(uri);
        } else if (SCHEME_MRAID.equalsIgnoreCase(scheme)) {
            handleAdUrl(uri);
        } else {
            callback.onUrl(uri);
        }
    }

    // collect webView console log
    @VisibleForTesting
    void logConsoleMessage(@Nullable ConsoleMessage consoleMessage) {
        // Each message is logged at the level mapped from its console level; fromMessageLevel
        // throws for any level it does not cover.
        if (consoleMessage == null) return;
        final AdLogger.LogLevel level =
                AdLogger.LogLevel.fromMessageLevel(consoleMessage.messageLevel());
        logger.log(level, LOG_TAG, String.format(Locale.ROOT, "WebView: %s",
                consoleMessage.message()));
    }

    // for WebViewClient.onReceivedHttpError(),
    // only cares about the error occurred during script load
    @VisibleForTesting
    void onHttpError(@NonNull String url, int statusCode) {
        // For a listed script, statuses below 400 map to null and are ignored, and any other
        // status ends in handleError. HTTP errors from any other URL are only logged.
        if (LOADED_SCRIPT_URLS.contains(url)) {
            final LorlevikErrorCode errorCode = mapHttpStatus(statusCode);
            if (errorCode != null) {
                handleError(errorCode);
            }
        } else {
            logger.warn(LOG_TAG, String.format(Locale.ROOT,
                "Http error detected from %s. StatusCode: %d", url, statusCode));
        }
    }

    // for WebViewClient.onReceivedError(),
    // only cares about the error occurred during script load
    @VisibleForTesting
    void onTransmissionError(@NonNull String url, @Nullable Integer errorCode) {
        if (LOADED_SCRIPT_URLS.contains(url)) {
            // A null code is passed on as -1, which maps to UNKNOWN.
            handleError(mapWebViewError(errorCode != null ? errorCode : -1));
        } else {
            logger.warn(LOG_TAG, String.format(Locale.ROOT,
                "Transmission error detected from %s. WebViewClientErrorCode: %d", url, errorCode));
        }
    }

    @VisibleForTesting
    void notifyViewability(final float visibleRatio, final boolean isInBackground,
        final boolean isShown, final boolean isDetached) {
        // Viewable is sent when visibleRatio is 50% or more,
        // isInBackground is false, isShown is true and isDetached is false.
        final boolean isViewable;
        // Example: ratio 0.734 with the view shown, in the foreground and attached gives viewable
        // true and exposure round(73.4) = 73, while ratio 0.4 gives false and 40. If any of the
        // three state flags fails, the results are false and 0 whatever the ratio.
        final boolean visible = !isInBackground && isShown && !isDetached;
        isViewable = visible && 0.5f <= visibleRatio;

        if (viewableListened) {
            logger.debug(LOG_TAG, String.format(Locale.ROOT, "isViewable: %b", isViewable));
            evaluateJs(scriptBuilder.viewableScript(isViewable));
        } else {
            logger.info(LOG_TAG, "isViewable has not listened yet.");
        }

        if (exposureListened) {
            // Viewability is a value ranged in 0-100.
            // This value represents the percentage of viewable area.
            final int viewability = visible
                ? Math.min(Math.round(Math.max(visibleRatio * 100f, 0f)), 100)
                : 0;
            logger.debug(LOG_TAG, String.format(Locale.ROOT, "viewability: %d", viewability));
            evaluateJs(scriptBuilder.exposureScript(viewability));
        } else {
            logger.info(LOG_TAG, "viewability has not listened yet.");
        }
    }

    @VisibleForTesting
    boolean confirmDialog(JsResult result) {
        logger.warn(LOG_TAG, "Dialog prevented and confirmed.");
        // Confirming lets the page's script continue as if the dialog had been accepted.
        result.confirm();
        return true;
    }

    public void destroy() {
        // Later calls return at once. This matters because handleError and checkViewTree can both
        // reach here, and onDestroy must fire only once.
        if (state == State.DESTROYED) {
            return;
        }
        state = State.DESTROYED;

        viewabilityTracker.stopTracking();

        // The WebView is removed only if it is still a child, since start may never have added it.
        if (container.indexOfChild(webView) >= 0) {
            container.removeView(webView);
        }
        // Before KitKat the WebView is blanked instead of destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.destroy();
        } else {
            webView.loadUrl("about:blank");
        }

        // remove OnGlobalLayoutListener from ViewTree
        container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        logger.info(LOG_TAG, "Stop illegal webview changes watching.");

        callback.onDestroy();
    }

    @VisibleForTesting
    void checkViewTree() {
        // INITIALIZED and DESTROYED require an empty container, while STARTED requires exactly one
        // child, the WebView at index 0. On a mismatch the ad is destroyed first and the exception
        // is thrown afterwards. The caller may be start or the layout pass.
        boolean isValid = false;

        switch (state) {
            case INITIALIZED:
            case DESTROYED:
                isValid = container.getChildCount() == 0
                    && container.indexOfChild(webView) == -1;
                break;
            case STARTED:
                isValid = container.getChildCount() == 1
                    && container.indexOfChild(webView) == 0;
                break;
            default:
                throw new IllegalStateException("Anomaly state detected!");
        }

        if (!isValid) {
            destroy();
            throw new IllegalStateException("ViewTree has modified from outside.");
        }
    }

    @VisibleForTesting
    void onViewTreeLayout() {
        // Runs from the global layout listener, so an outside change to the container's children
        // surfaces as an exception during layout.
        checkViewTree();
    }
}
