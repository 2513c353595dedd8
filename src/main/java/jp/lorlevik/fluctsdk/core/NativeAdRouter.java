/*
 * Runs one native ad from request to rendered view. loadAd checks targeting, context, binder and
 * Play services status, then runs an AdRequestTask on the thread pool. Its RequestCallback stores
 * the response, builds a BaseNativeAdManager through the factory and attaches
 * NativeAdManagerCallback. That callback passes load, error, impression and click events to the
 * app's NativeAdListener, and starts the manager's tracking once the main image has loaded.
 * createView works only after onAdLoaded has stored the content; it inflates the layout, binds
 * text and media, wires click listeners and asks the manager to load images. fillEvent adds shared
 * fields to each log event passed to it and records the event; destroy, and a repeated loadAd,
 * tear down the request and manager.
 */
package jp.lorlevik.fluctsdk.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.lang.ref.WeakReference;
import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.core.NativeAdViewHolder.ImageSlot;
import jp.lorlevik.fluctsdk.adrequest.AdRequestTask;
import jp.lorlevik.fluctsdk.adrequest.NativeAdRequestFactory;
import jp.lorlevik.fluctsdk.logstore.BuilderCallback;
import jp.lorlevik.fluctsdk.logstore.NativeLogEventBuilder;
import jp.lorlevik.fluctsdk.logstore.NativeLogEventBuilder.TrackingEvent;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.SupportedMime;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdRouter implements BuilderCallback  {

    private static final String TAG = "NativeAdRouter";

    /**
     * Held weakly, so the router does not keep the context reachable; loadAd and createView report
     * CONTEXT_UNAVAILABLE once it has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final MediaId mediaId;
    private final LorlevikViewBinder binder;
    private final NativeAdListener listener;
    private final NativeAdRequestFactory requestFactory;
    private final NativeAdManagerFactory managerFactory;
    private final AdEventTracker eventTracker;
    private final LogEventDataProvider dataProvider;
    private final LogEventRecorder eventRecorder;
    private final AdvertisingInfoProvider advertisingIdChecker;
    private final NativeAdViewHolder viewHolder;
    /**
     * One instance serves every load; it reads the router's current manager and adContent fields,
     * so it acts on whichever ad is loaded at the time.
     */
    private final NativeAdManagerCallback callback = new NativeAdManagerCallback();

    /**
     * Set from the request task in both the success and error callbacks; read only when building
     * log events.
     */
    @Nullable
    private AdvertisingInfo advertisingInfo;
    /**
     * Created in RequestCallback.onSuccess; null before a successful response, after destroy, and
     * when the factory returns no manager.
     */
    @Nullable
    private BaseNativeAdManager manager;
    /**
     * The latest request task; cancelled by cancelRequest and dropped by clearState.
     */
    @Nullable
    private AdRequestTask requestTask;
    /**
     * Set only by NativeAdManagerCallback.onAdLoaded; createView refuses to render while it is
     * null.
     */
    @Nullable
    private LorlevikNativeAdContent adContent;
    /**
     * Parsed copy of the last successful response body; source of the no-ad impression URLs, and
     * the fallback for log events when adItem is unset.
     */
    @Nullable
    private AdResponse adResponse;
    /**
     * Taken from the manager after a successful response; fillEvent prefers it over adResponse.
     */
    @Nullable
    private AdItem adItem;
    /**
     * Targeting from the last loadAd that passed every check; added to log events when not null.
     */
    @Nullable
    private LorlevikAdRequestTargeting targeting;

    /**
     * Result of binder validation; loadAd maps each failure to its own message under BAD_REQUEST.
     */
    enum ValidationResult {
        VALID,
        INVALID_TITLE,
        INVALID_MAINMEDIA
    }

    /**
     * Takes every collaborator explicitly; the four-argument constructor supplies default
     * instances.
     */
    public NativeAdRouter(Context context,
                   MediaId mediaId,
                   LorlevikViewBinder lorlevikViewBinder,
                   NativeAdListener listener,
                   NativeAdRequestFactory requestFactory,
                   NativeAdManagerFactory managerFactory,
                   AdEventTracker eventTracker,
                   LogEventDataProvider dataProvider,
                   LogEventRecorder eventRecorder,
                   AdvertisingInfoProvider advertisingIdChecker,
                   NativeAdViewHolder viewHolder) {
        this.contextRef = new WeakReference<>(context);
        this.mediaId = mediaId;
        this.binder = lorlevikViewBinder;
        this.listener = listener;
        this.requestFactory = requestFactory;
        this.managerFactory = managerFactory;
        this.eventTracker = eventTracker;
        this.dataProvider = dataProvider;
        this.eventRecorder = eventRecorder;
        this.advertisingIdChecker = advertisingIdChecker;
        this.viewHolder = viewHolder;
    }

    /**
     * Builds default collaborators. The log recorder gets the application context, while the data
     * provider and manager factory get the context as passed. The view holder is built from the
     * same binder the router validates.
     */
    public NativeAdRouter(Context context,
                          MediaId mediaId,
                          LorlevikViewBinder binder,
                          NativeAdListener listener) {
        this(context,
                mediaId,
                binder,
                listener,
                new NativeAdRequestFactory(),
                new NativeAdManagerFactory(context),
                new AdEventTracker(),
                LogEventDataProvider.getInstance(context),
                LogEventRecorder.getInstance(context.getApplicationContext()),
                new AdvertisingInfoProvider(),
                new NativeAdViewHolder(binder));
    }

    /**
     * Starts an asynchronous load. Failures found before the request are reported synchronously
     * through onFailedToLoad; the request's outcome arrives later through RequestCallback. Checks
     * run in a fixed order: child-directed treatment, context, binder, Play services status.
     */
    public void loadAd(@Nullable LorlevikAdRequestTargeting targeting) {
        // The context is read first but checked only after the child-directed test, so a
        // child-directed request fails with that error even if the context is gone.
        Context context = contextRef.get();
        // Such requests are refused outright: no log event is recorded and no earlier ad is torn
        // down.
        if (targeting != null && ChildDirectedConfigs.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs())) {
            listener.onFailedToLoad(new LorlevikAdError(
                    LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY,
                    ErrorMessage.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY.getMessage()));

            return;
        } else {
            if (context == null) {
                listener.onFailedToLoad(new LorlevikAdError(
                        LorlevikErrorCode.ILLEGAL_STATE,
                        ErrorMessage.CONTEXT_UNAVAILABLE.getMessage()));
                return;
            }
            // Of the early failures, only a binder failure records a log event (FAILED_READY); the
            // others only call the listener.
            ValidationResult validationResult = validateBinder(binder);
            if (validationResult != ValidationResult.VALID) {
                ErrorMessage errorMessage;
                switch (validationResult) {
                    case INVALID_TITLE:
                        errorMessage = ErrorMessage.NATIVE_AD_NOT_SET_TITLE;
                        break;
                    case INVALID_MAINMEDIA:
                        errorMessage = ErrorMessage.NATIVE_AD_NOT_SET_MAINMEDIA;
                        break;
                    // Needed so errorMessage is definitely assigned; not reached with the two
                    // failure values.
                    default:
                        errorMessage = ErrorMessage.INTERNAL_ERROR;
                        break;
                }
                listener.onFailedToLoad(new LorlevikAdError(
                        LorlevikErrorCode.BAD_REQUEST,
                        errorMessage.getMessage()));
                fillEvent(new NativeLogEventBuilder(TrackingEvent.FAILED_READY)
                        .setErrorCode(LorlevikErrorCode.BAD_REQUEST));
                return;
            }

            // Any status other than SUCCESS fails the load and puts the numeric status into the
            // message; Locale.ROOT keeps the digits ASCII whatever the device locale.
            int checkStatus = advertisingIdChecker.checkPlayServices(context);
            if (checkStatus != ConnectionResult.SUCCESS) {
                listener.onFailedToLoad(new LorlevikAdError(
                        LorlevikErrorCode.ADVERTISING_ID_UNAVAILABLE,
                        String.format(Locale.ROOT,
                                ErrorMessage.PLAY_SERVICES_UNAVAILABLE_FORMAT.getMessage(), checkStatus)));
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DeviceInfo.initUserAgentWebView(context);
            }
            // A second load first tears down the earlier ad, or cancels its request while still in
            // flight, so its request and manager are never left running alongside the new one.
            if (manager != null) {
                // Going through destroy also records a DESTROY event and clears adContent, so the
                // previous ad can no longer be rendered by createView.
                destroy();
            } else {
                cancelRequest();
            }
            // Stored before the request is built, so later log events carry the new targeting,
            // including a CRASH event from the catch below.
            this.targeting = targeting;
            try {
                requestTask = requestFactory.createRequest(context, mediaId, binder, this.targeting);
                // The callback is attached before execution, so a result cannot arrive without a
                // handler.
                requestTask.setCallback(new RequestCallback());
                // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
                // queueing on the serial default executor.
                requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                fillEvent(new NativeLogEventBuilder(TrackingEvent.CRASH)
                        .setStackTrace(Log.getStackTraceString(e)));
                LorlevikInternalLog.d(TAG, e.toString());
                throw e;
            }
        }
    }

    /**
     * Returns the first missing required element; the title is checked before main media, so a
     * binder missing both reports INVALID_TITLE.
     */
    private ValidationResult validateBinder(LorlevikViewBinder lorlevikViewBinder) {
        boolean isTitleSet = lorlevikViewBinder.hasElement(LorlevikViewBinder.Element.TITLE);

        if (!isTitleSet) {
            return ValidationResult.INVALID_TITLE;
        }

        boolean isMainMediaSet = lorlevikViewBinder.hasElement(LorlevikViewBinder.Element.MAIN_MEDIA);

        if (!isMainMediaSet) {
            return ValidationResult.INVALID_MAINMEDIA;
        }

        return ValidationResult.VALID;
    }

    /**
     * Records DESTROY even when nothing was loaded; the cancel and release steps check for null
     * themselves, so calling it with no request or manager does nothing further.
     */
    public void destroy() {
        fillEvent(new NativeLogEventBuilder(TrackingEvent.DESTROY));
        cancelRequest();
        destroyManager();
        clearState();
    }

    /**
     * Returns null and reports onFailedToRender when there is no content or manager, or the
     * context is gone. The manager receives the inflated view before any content is bound.
     */
    @Nullable
    public View createView(ViewGroup viewGroup) {
        if (adContent == null || manager == null) {
            listener.onFailedToRender(new LorlevikAdError(
                    LorlevikErrorCode.NOT_READY,
                    ErrorMessage.NOT_READY.getMessage()));
            return null;
        }
        Context context = contextRef.get();
        if (context == null) {
            listener.onFailedToRender(new LorlevikAdError(
                    LorlevikErrorCode.ILLEGAL_STATE,
                    ErrorMessage.CONTEXT_UNAVAILABLE.getMessage()));
            return null;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View adView = viewHolder.inflateView(
                viewGroup, context, adContent.getAdType(), layoutInflater);
        manager.setAdView(adView);
        viewHolder.clearViews();

        viewHolder.bindContent(adContent);
        viewHolder.attachMedia(adContent);
        // The title view is bound without a null check, unlike the optional views below; loadAd
        // refuses any binder without a title element.
        manager.bindClickListener(viewHolder.getTitleView());
        // Icon and AdChoices images are loaded only when both the view and the URL exist;
        // otherwise nothing is loaded for that slot.
        if (viewHolder.getIconView() != null && adContent.getIconURL() != null) {
            manager.loadImage(adContent.getIconURL(), viewHolder.getIconView(), ImageSlot.ICON);
        }
        if (viewHolder.getCtaButton() != null) {
            manager.bindClickListener(viewHolder.getCtaButton());
        }
        if (viewHolder.getProductNameView() != null) {
            manager.bindClickListener(viewHolder.getProductNameView());
        }
        if (viewHolder.getAdchoiceView() != null &&
                adContent.getAdchoiceURL() != null) {
            manager.loadImage(adContent.getAdchoiceURL(), viewHolder.getAdchoiceView(), ImageSlot.ADCHOICE);
        }

        // The main image URL and image view are used only for IMAGE ads.
        if (adContent.getAdType() == LorlevikNativeAdContent.AdType.IMAGE) {
            manager.loadImage(adContent.getMainImageURL(), viewHolder.getImageView(), ImageSlot.MAIN_IMAGE);
        }

        return adView;
    }

    /**
     * cancel(true) allows a running task to be interrupted. The task reference stays set until
     * clearState drops it. loadAd comes here directly only when no manager exists; otherwise
     * destroy covers both.
     */
    private void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /**
     * Releases the manager but keeps the field; clearState nulls it afterwards.
     */
    private void destroyManager() {
        if (manager != null) {
            manager.release();
        }
    }

    /**
     * Leaves adResponse, adItem, advertisingInfo and targeting set, so later log events may
     * still carry the previous ad's data.
     */
    private void clearState() {
        manager = null;
        adContent = null;
        requestTask = null;
    }

    /**
     * Callbacks to the app. onFailedToLoad covers request, response and configuration failures;
     * onFailedToRender covers createView problems and download failures reported by the manager.
     */
    public interface NativeAdListener {
        void onLoaded(LorlevikNativeAdContent adContent);

        void onFailedToLoad(LorlevikAdError error);

        void onFailedToRender(LorlevikAdError error);

        void onClicked();

        void onLoggingImpression();
    }

    /**
     * Passes the manager's events to the app listener, and on failures stops tracking and sends
     * no-ad impressions.
     */
    class NativeAdManagerCallback implements BaseNativeAdManager.NativeAdListener {
        @Override
        public void onAdLoaded(LorlevikNativeAdContent content) {
            // Storing the content here is what lets createView render.
            adContent = content;
            listener.onLoaded(adContent);
        }

        @Override
        public void onAdError(LorlevikAdError error) {
            // An ad error is handled as no fill: the no-ad impression URLs fire and NOFILL is
            // logged before the app is told.
            sendNoAdImpressions();
            listener.onFailedToLoad(error);
        }

        @Override
        public void onAdLoadFailed(LorlevikErrorCode errorCode) {
            // Tracking is stopped before the no-fill handling, and the app gets a render failure
            // carrying the manager's error code with the DOWNLOAD_FAILED message.
            if (manager != null) {
                manager.stopTracking();
            }
            sendNoAdImpressions();
            listener.onFailedToRender(
                    new LorlevikAdError(errorCode, ErrorMessage.DOWNLOAD_FAILED.getMessage())
            );
        }

        @Override
        public void onMainImageLoaded() {
            // Tracking starts only after the main image has loaded; the null check covers a
            // manager already cleared by destroy.
            if (manager != null) {
                manager.startTracking();
            }
        }

        @Override
        public void onAdImpression() {
            listener.onLoggingImpression();
        }

        @Override
        public void onAdClicked() {
            listener.onClicked();
        }
    }

    /**
     * Sends every no-ad impression URL from the last parsed response, then logs NOFILL. Does
     * nothing, not even the log event, when no response has been parsed; an empty URL list still
     * logs NOFILL.
     */
    private void sendNoAdImpressions() {
        if (adResponse == null) {
            return;
        }

        for (String impUrl : adResponse.getNoAdImpressionUrls()) {
            eventTracker.sendTrackingEvent(impUrl);
            LorlevikInternalLog.d(TAG, "send no ad impression. URL is " + impUrl);
        }

        fillEvent(new NativeLogEventBuilder(TrackingEvent.NOFILL)
                .setErrorCode(LorlevikErrorCode.NO_ADS));
    }

    /**
     * Also serves as the BuilderCallback handed to the manager factory. Shared fields are filled
     * in before the event is built and queued on the recorder.
     */
    @Override
    public void fillEvent(NativeLogEventBuilder builder) {
        // The API version, protocols and MIME list are fixed values; advertisingInfo is still null
        // if no request has completed.
        builder.setApiVersion("").setProtocols("7").setMimes(SupportedMime.getDlvParam())
                .setMediaId(mediaId)
                .setDataProvider(dataProvider)
                .setAdInfo(advertisingInfo)
                .setElements(binder);
        // adItem takes precedence over adResponse; after onSuccess both are set, so adItem is
        // used. Before any successful response, neither is added.
        if (adItem != null) {
            builder.setAdItem(adItem);
        } else if (adResponse != null) {
            builder.setAdResponse(adResponse);
        }
        if (targeting != null) {
            builder.setUserTargetingInfo(targeting);
        }
        eventRecorder.addEvent(builder.build());
    }

    /**
     * Handles the request task's outcome. On success it builds the manager and then waits for the
     * manager's own events; on error it maps the exception to an error code and message.
     */
    class RequestCallback implements AdRequestTask.AdRequestCallback {

        @Override
        public void onSuccess(jp.lorlevik.fluctsdk.adrequest.AdResponse response, AdRequestTask.AdvertisingInfoHolder adv) {
            try {
                advertisingInfo = adv.getAdvertisingInfo();
                // A JSONException thrown anywhere in this block is reported to the app as
                // WRONG_CONFIGURATION, with a FAILED_MAKE_AD_CONFIG event.
                adResponse = new AdResponse(response.getBody());
                manager = managerFactory.createManager(
                        response.getBody(), NativeAdRouter.this, dataProvider);
                // A null manager is handled as no fill: the no-ad impressions fire and the app
                // gets NO_ADS.
                if (manager == null) {
                    sendNoAdImpressions();
                    listener.onFailedToLoad(new LorlevikAdError(LorlevikErrorCode.NO_ADS, ErrorMessage.NO_ADS.getMessage()));
                    return;
                }
            } catch (JSONException e) {
                sendNoAdImpressions();
                fillEvent(new NativeLogEventBuilder(TrackingEvent.FAILED_MAKE_AD_CONFIG)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .setStackTrace(Log.getStackTraceString(e)));
                // The app gets only the generic INTERNAL_ERROR message; the stack trace goes to
                // the log event.
                listener.onFailedToLoad(new LorlevikAdError(
                        LorlevikErrorCode.WRONG_CONFIGURATION,
                        ErrorMessage.INTERNAL_ERROR.getMessage()));
                return;
            }
            // The ad item is stored before REQUEST_LORLEVIK is recorded so that the event carries it.
            adItem = manager.getAdItem();
            fillEvent(new NativeLogEventBuilder(TrackingEvent.REQUEST_LORLEVIK));
            // From here, load results arrive through NativeAdManagerCallback; onLoaded is never
            // called from this method.
            manager.setListener(callback);
        }

        @Override
        public void onError(@Nullable jp.lorlevik.fluctsdk.adrequest.AdResponse rawResponse, Exception exception, AdRequestTask.AdvertisingInfoHolder adv) {
            advertisingInfo = adv.getAdvertisingInfo();
            LorlevikErrorCode errorCode = LorlevikErrorMapper.toErrorCode(rawResponse, exception);
            String errorMessage = LorlevikErrorMapper.getErrorMessage(errorCode);

            fillEvent(new NativeLogEventBuilder(TrackingEvent.FAILED_REQUEST)
                    .setErrorCode(errorCode)
                    .setStackTrace(Log.getStackTraceString(exception)));
            // The body's messages field is used only when a response exists and the mapper gave no
            // message. A body of {"messages":"x"} yields "x"; a body that is not JSON or lacks the
            // key yields the INTERNAL_ERROR text. With no response and no mapped message, the
            // listener receives a null message.
            if (rawResponse != null && errorMessage == null) {
                try {
                    JSONObject root = new JSONObject(rawResponse.getBody());
                    errorMessage = root.getString("messages");
                } catch (JSONException e) {
                    errorMessage = ErrorMessage.INTERNAL_ERROR.getMessage();
                }
            }
            listener.onFailedToLoad(new LorlevikAdError(errorCode, errorMessage));
        }
    }
}
