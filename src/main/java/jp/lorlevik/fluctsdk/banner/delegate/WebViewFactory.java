/*
 * Builds a new WebView set up for ad content on each createWebView call, wiring in the chrome and
 * page clients given at construction. JavaScript and DOM storage are on; local file and content
 * access, scrolling and zoom are off. Remote debugging depends on the debuggable flag and the API
 * level. The logger only records which debugging branch was taken.
 */
package jp.lorlevik.fluctsdk.banner.delegate;

import android.content.Context;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

class WebViewFactory {

    private static final String TAG = "WebViewFactory";

    private final boolean debuggable;
    private final Context context;
    private final WebChromeClient chromeClient;
    private final WebViewClient webViewClient;
    private final AdLogger logger;

    public WebViewFactory(@NonNull Context context, @NonNull WebChromeClient chromeClient, @NonNull WebViewClient webViewClient, @NonNull AdLogger logger) {
        // debuggable defaults to DebugFlags.isDebugMode().
        this(context, chromeClient, webViewClient, DebugFlags.isDebugMode(), logger);
    }

    public WebViewFactory(@NonNull Context context, @NonNull WebChromeClient chromeClient, @NonNull WebViewClient webViewClient, boolean debuggable, @NonNull AdLogger logger) {
        this.context = context;
        this.chromeClient = chromeClient;
        this.webViewClient = webViewClient;
        this.debuggable = debuggable;
        this.logger = logger;
    }

    @NonNull
    WebView createWebView() {
        final WebView webView = new WebView(context);
        final WebSettings webSettings = webView.getSettings();

        webSettings.setPluginState(WebSettings.PluginState.ON);
        // セキュリティ的な観点から、ローカルファイルへの読み込みはできないようにしておく
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webView.setWebChromeClient(chromeClient);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);

        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setScrollContainer(false);

        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Lets media start without a user tap, on API 17 and later only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Transparent, so the host layout shows through any area the ad does not paint.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(webViewClient);

        // An input method service gets its own "databases_ims" directory; other contexts set a
        // path, "databases", only below KitKat.
        if (context instanceof InputMethodService) {
            webSettings.setDatabasePath(context.getDir("databases_ims", Context.MODE_PRIVATE).getAbsolutePath());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setDatabasePath(context.getDir("databases", Context.MODE_PRIVATE).getAbsolutePath());
        }

        // API レベルと リリース ビルドかどうかで分岐
        if (debuggable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWebContentsDebuggingEnabled is static and applies to every WebView in the
            // process; the else branch only logs and does not turn it off.
            WebView.setWebContentsDebuggingEnabled(true);
            logger.debug(TAG, "WebContentsDebugging is enabled.");
        } else {
            logger.debug(TAG, "WebContentsDebugging is disabled.");
        }

        return webView;
    }
}
