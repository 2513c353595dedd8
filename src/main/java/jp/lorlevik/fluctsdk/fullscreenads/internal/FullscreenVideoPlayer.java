/*
 * Reads the group id and unit id from the fragment's arguments and takes that unit's ad from the
 * store. It then builds a black root holding a full-size VideoView of the downloaded file and a
 * hidden close button. The hosting fragment drives the player through resume, pause and release
 * from its own lifecycle. Taps and VideoView callbacks go out two ways: tracking URLs through one
 * AdEventTracker, and events through a bus publisher that looks up the unit's subscriber at each
 * event. The ended flag, set on end or failure, stops resume from replaying the video and goes
 * together with showing the close button.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import java.util.List;

import jp.lorlevik.fluctsdk.shared.VideoView;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

/**
 * The fullscreen video player of the fragments FullscreenVideoFragment (platform) and
 * FullscreenVideoSupportFragment (androidx): it plays the unit's loaded ad (from the store
 * FullscreenVideoAdStore) over the whole Activity with sound, sends the VAST trackers, and posts
 * opened, started, clicked, should-reward, closed and failed-to-play on the bus
 * FullscreenVideoEventBus. The close button shows once the video has ended or failed; a tap on the
 * video opens its click-through.
 */
final class FullscreenVideoPlayer implements VideoView.Listener {
    /**
     * Bundle keys shared by arguments and by the constructor, which reads the ids back under them.
     */
    static final String ARG_GROUP_ID = "groupId";
    static final String ARG_UNIT_ID = "unitId";

    @NonNull
    private final Activity activity;
    @NonNull
    private final FullscreenVideoEventBus.Subscriber events;
    @NonNull
    private final VastAd vastAd;
    @NonNull
    private final VideoView videoView;
    @NonNull
    private final View closeButton;
    @NonNull
    final View view;
    private final AdEventTracker tracker = new AdEventTracker();
    /**
     * True once the video has ended or failed; it is never reset.
     */
    private boolean ended;

    static Bundle arguments(String groupId, String unitId) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_GROUP_ID, groupId);
        arguments.putString(ARG_UNIT_ID, unitId);
        return arguments;
    }

    FullscreenVideoPlayer(@NonNull final Activity activity, @NonNull Bundle arguments) {
        String groupId = arguments.getString(ARG_GROUP_ID);
        String unitId = arguments.getString(ARG_UNIT_ID);
        // The unit's ad must be in the store before the player is made, because its fields are
        // read straight away.
        FullscreenVideoAdStore.Ad ad = FullscreenVideoAdStore.getInstance().get(groupId, unitId);
        this.activity = activity;
        // The publisher is bound to the unit, not to a subscriber, so whichever subscriber
        // registered for the unit last hears each event.
        this.events = FullscreenVideoEventBus.getInstance().publisher(groupId, unitId);
        this.vastAd = ad.vastAd;

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        // Touches stay in the player, away from the Activity's views beneath it.
        root.setClickable(true);
        videoView = new VideoView(activity);
        videoView.setResource(new VideoView.VideoResources(ad.vastAd, ad.videoPath, ad.mediaFile));
        videoView.setListener(this);
        videoView.setSoundState(VideoView.SoundState.ON_FULL);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVideoClicked();
            }
        });
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackgroundColor(Color.TRANSPARENT);
        // Stays hidden until the video ends or fails, so this button offers no way out during
        // playback.
        close.setVisibility(View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player only posts the event; closing the Activity is left to the subscriber,
                // which is handed the Activity.
                events.onClosed(activity);
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        closeButton = close;
        view = root;

        // Posted before init, so opened reaches the subscriber before any callback the VideoView
        // makes from init onward.
        events.onOpened();
        videoView.init();
    }

    void resume() {
        // After the video ends or fails, a resume leaves it stopped instead of replaying it.
        if (!ended) {
            videoView.play();
        }
    }

    void pause() {
        videoView.pause();
    }

    void release() {
        videoView.releaseMediaPlayer();
    }

    private void onVideoClicked() {
        // The click trackers and the clicked event go out even when there is no click-through to
        // open.
        send(vastAd.getVideoClickTrackings());
        events.onClicked();
        String clickThrough = vastAd.getVideoClickThroughUri();
        if (clickThrough != null) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough)));
            } catch (ActivityNotFoundException ignored) {
                // No app on the device opens the link.
            }
        }
    }

    private void send(List<String> urls) {
        tracker.sendVastEvents(urls, null);
    }

    private void fail(ErrorContainer error, List<String> errorUrls) {
        // Marked as ended first, so a later resume does not retry the video.
        ended = true;
        tracker.sendVastEvents(errorUrls, error);
        // Subscribers receive only the error's message text.
        events.onFailedToPlay(error.message);
        closeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void videoViewBecameReady(int duration) {
    }

    @Override
    public void videoViewStarted() {
        // The impression, creativeView and start trackers all go out when playback starts,
        // together with the started event.
        send(vastAd.impressions);
        send(vastAd.getVideoTrackingEventUris("creativeView"));
        send(vastAd.getVideoTrackingEventUris("start"));
        events.onStarted();
    }

    @Override
    public void videoViewReachedFirstQuartile() {
        send(vastAd.getVideoTrackingEventUris("firstQuartile"));
    }

    @Override
    public void videoViewReachedMidpoint() {
        send(vastAd.getVideoTrackingEventUris("midpoint"));
    }

    @Override
    public void videoViewReachedThirdQuartile() {
        send(vastAd.getVideoTrackingEventUris("thirdQuartile"));
    }

    @Override
    public void videoViewReachedComplete() {
        send(vastAd.getVideoTrackingEventUris("complete"));
        // In this player, reaching complete is the only point that posts should-reward.
        events.onShouldReward();
    }

    @Override
    public void videoViewReachedProgressOffset(List<String> urls) {
        send(urls);
    }

    /**
     * A rewarded video is watched to its end: it offers no skip.
     */
    @Override
    public void videoViewBecameSkippable() {
    }

    @Override
    public void videoViewUpdatedCurrentTime(int milliSeconds) {
    }

    @Override
    public void videoViewEnded() {
        ended = true;
        closeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void videoViewErrorOccurred(@NonNull ErrorContainer errorContainer, @NonNull List<String> fallbackUrls) {
        fail(errorContainer, fallbackUrls);
    }

    @Override
    public void videoViewFailedReady(Exception cause) {
        // This path brings no fallback URLs, so the ad's own error trackers receive the exception
        // text.
        fail(new ErrorContainer(ErrorContainer.Code.VAST_ERROR_MEDIA_FILE_DISPLAY, cause.toString()), vastAd.errors);
    }

    /**
     * A new surface (the view back in its window) plays on from here.
     */
    @Override
    public void onVideoViewDestroyed(int currentTime) {
        videoView.setCurrentTime(currentTime);
    }
}
