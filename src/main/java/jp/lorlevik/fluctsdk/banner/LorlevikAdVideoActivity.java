/*
 * onCreate puts a black root view on screen and parses the VAST text passed in the intent. A
 * successful parse with a media file adds a VideoView that streams that file's URI and starts it.
 * From then on the VideoView's callbacks drive the activity: they send impression, progress and
 * error trackers through one AdEventTracker and finish the activity when the video ends or fails.
 * A parse that yields no media file, and a failure to get ready, both take the same path as a
 * failed parse.
 */
package jp.lorlevik.fluctsdk.banner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import jp.lorlevik.fluctsdk.shared.VideoView;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.VastParser;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

/**
 * Plays the video of a banner ad's VAST document full screen (MRAID playVideo), sends its VAST
 * trackers, and closes when the video ends or cannot play.
 */
public class LorlevikAdVideoActivity extends Activity implements VastParser.Listener, VideoView.Listener {
    /**
     * Intent extra key under which newIntent stores the VAST text and onCreate reads it back.
     */
    private static final String EXTRA_CONTENT = "jp.lorlevik.fluctsdk.banner.VAST_CONTENT";

    private FrameLayout root;
    /**
     * Stays null until a parse succeeds with a media file, so the lifecycle methods check it
     * first.
     */
    @Nullable
    private VideoView videoView;
    /**
     * Set before any VideoView exists, so the tracking callbacks can read it.
     */
    private VastAd vastAd;
    private final AdEventTracker tracker = new AdEventTracker();

    /**
     * NEW_TASK, as the banner's context may be no activity.
     */
    @NonNull
    public static Intent newIntent(@NonNull Context context, @NonNull String vastContent) {
        Intent intent = new Intent(context, LorlevikAdVideoActivity.class);
        intent.putExtra(EXTRA_CONTENT, vastContent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        VastParser parser = new VastParser();
        parser.setListener(this);
        // The parser reports back through vastParserParsedSuccessfully or vastParserFailedToParse.
        parser.parseVast(getIntent().getStringExtra(EXTRA_CONTENT));
    }

    @Override
    public void vastParserParsedSuccessfully(VastAd vastAd) {
        this.vastAd = vastAd;
        VastMediaFile mediaFile = vastAd.getMediaFile();
        // With no playable file, the ad's error trackers receive the media file display error and
        // the activity closes.
        if (mediaFile == null) {
            vastParserFailedToParse(vastAd, new ErrorContainer(ErrorContainer.Code.VAST_ERROR_MEDIA_FILE_DISPLAY, "No media file"));
            return;
        }
        videoView = new VideoView(this);
        videoView.setResource(new VideoView.VideoResources(vastAd, mediaFile.uri, mediaFile));
        videoView.setListener(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setSoundState(VideoView.SoundState.ON_FULL);
        videoView.init();
        videoView.play();
    }

    @Override
    public void vastParserFailedToParse(@Nullable VastAd vastAd, ErrorContainer errorContainer) {
        // Error trackers are sent only when there is a parsed ad; in either case the activity
        // finishes.
        if (vastAd != null) tracker.sendVastEvents(vastAd.errors, errorContainer);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) videoView.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) videoView.pause();
    }

    @Override
    protected void onDestroy() {
        // The player is released before the activity's own teardown.
        if (videoView != null) videoView.releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public void videoViewEnded() {
        // Finishing here closes the activity as soon as the video ends, with no close button.
        finish();
    }

    @Override
    public void videoViewErrorOccurred(@NonNull ErrorContainer errorContainer, @NonNull List<String> fallbackUrls) {
        // The VideoView supplies the error URLs to call.
        tracker.sendVastEvents(fallbackUrls, errorContainer);
        finish();
    }

    @Override
    public void videoViewFailedReady(Exception cause) {
        // Reuses the parse failure path, so the ad's error trackers receive the exception text and
        // the activity closes.
        vastParserFailedToParse(vastAd, new ErrorContainer(ErrorContainer.Code.VAST_ERROR_MEDIA_FILE_DISPLAY, cause.toString()));
    }

    @Override
    public void onVideoViewDestroyed(int currentTime) {
        // A new surface starts a new player, which goes on from here.
        if (videoView != null) videoView.setCurrentTime(currentTime);
    }

    @Override
    public void videoViewBecameReady(int duration) {
    }

    @Override
    public void videoViewStarted() {
        // The impression, creativeView and start trackers all go out when playback starts.
        tracker.sendVastEvents(vastAd.impressions, null);
        tracker.sendVastEvents(vastAd.getVideoTrackingEventUris("creativeView"), null);
        tracker.sendVastEvents(vastAd.getVideoTrackingEventUris("start"), null);
    }

    @Override
    public void videoViewReachedFirstQuartile() {
        tracker.sendVastEvents(vastAd.getVideoTrackingEventUris("firstQuartile"), null);
    }

    @Override
    public void videoViewReachedMidpoint() {
        tracker.sendVastEvents(vastAd.getVideoTrackingEventUris("midpoint"), null);
    }

    @Override
    public void videoViewReachedThirdQuartile() {
        tracker.sendVastEvents(vastAd.getVideoTrackingEventUris("thirdQuartile"), null);
    }

    @Override
    public void videoViewReachedComplete() {
        tracker.sendVastEvents(vastAd.getVideoTrackingEventUris("complete"), null);
    }

    @Override
    public void videoViewReachedProgressOffset(List<String> urls) {
        tracker.sendVastEvents(urls, null);
    }

    @Override
    public void videoViewBecameSkippable() {
    }

    @Override
    public void videoViewUpdatedCurrentTime(int milliSeconds) {
    }
}
