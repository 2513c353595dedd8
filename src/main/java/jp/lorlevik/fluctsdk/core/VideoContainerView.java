/*
 * Builds a video player that fills this container and can carry overlays: a play icon at the
 * centre, a pair of sound icons at the video's bottom-right corner, and an end-card image that
 * covers the video's bounds. setResources must run first, because it creates the VideoView, and
 * the add methods read that view's id for their layout rules or call it from their handlers. Of
 * the two sound icons, the off icon starts shown and the on icon starts hidden. Tapping either
 * icon swaps them, sets the VideoView's sound state and reports the new state to the
 * SoundStateListener. Window-visibility and detach events, and each showing of the end card, are
 * passed on to the VideoContainerListener.
 */
package jp.lorlevik.fluctsdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.R;
import jp.lorlevik.fluctsdk.shared.VideoView;

public class VideoContainerView extends RelativeLayout {
    @Nullable
    private VideoContainerListener listener;
    /**
     * Null until setResources runs; play, pause, reset and setEndcardVisibility check for that,
     * and return without doing anything while it is null.
     */
    private VideoView videoView;
    @Nullable
    private ImageView playIconImageView;
    @Nullable
    private ImageView soundOnImageView;
    @Nullable
    private ImageView soundOffImageView;
    @Nullable
    private ImageView endcardImageView;
    @Nullable
    private SoundStateListener soundStateListener;
    /**
     * Kept only so that addVideoView can hand it to the VideoView it creates.
     */
    private VideoView.VideoResources videoResources;

    public VideoContainerView(Context context) {
        super(context);
    }

    /**
     * Both fields are stored before addVideoView reads them. The same listener object is given to
     * the VideoView, so it gets that view's callbacks as well as this container's end-card,
     * visibility and detach events.
     */
    @SuppressLint("ClickableViewAccessibility")
    void setResources(
        VideoView.VideoResources videoResources,
        VideoContainerListener listener) {
        this.videoResources = videoResources;
        this.listener = listener;
        addVideoView();
    }

    private void addVideoView() {
        videoView = new VideoView(getContext());
        videoView.setResource(videoResources);
        videoView.setListener(listener);
        // The icons and the end card align to the video through RelativeLayout rules that use this
        // id, so the id must be set before any of them are added.
        videoView.setId(R.id.video_view);
        final RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The VideoView is added as a child, with its centred full-size params, before init is
        // called on it.
        addView(videoView, layoutParams);
        videoView.init();
    }

    /**
     * Test hooks that set the icons directly, so setSoundControlVisibility can be checked without
     * bitmaps.
     */
    @VisibleForTesting
    void setSoundOffImageView(@Nullable ImageView soundOffImageView) {
        this.soundOffImageView = soundOffImageView;
    }

    @VisibleForTesting
    void setSoundOnImageView(@Nullable ImageView soundOnImageView) {
        this.soundOnImageView = soundOnImageView;
    }

    /**
     * Starts hidden while the off icon starts shown, so once both are added exactly one of the
     * pair is visible. Both icons use the same corner params, so they occupy the same square and
     * only their visibility tells them apart.
     */
    @SuppressLint("ClickableViewAccessibility")
    void addSoundOnIcon(Bitmap soundOnBitmap) {
        soundOnImageView = new ImageView(getContext());
        soundOnImageView.setVisibility(View.INVISIBLE);
        soundOnImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        soundOnImageView.setImageBitmap(soundOnBitmap);
        int padding = getSoundIconPaddingPx();
        soundOnImageView.setPadding(padding, padding, padding, padding);
        soundOnImageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Icons, playback and the listener change only on ACTION_UP, so one tap reports one
                // change and a cancelled gesture changes nothing.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The icons are swapped first, then playback is set to OFF, and then the
                    // listener is told; the listener is optional.
                    setSoundControlVisibility(SoundControlState.OFF);
                    videoView.setSoundState(VideoView.SoundState.OFF);
                    if (null != soundStateListener) {
                        soundStateListener.onSoundStateChanged(SoundControlState.OFF);
                    }
                }
                // Returning true consumes every event, ACTION_DOWN included, which the view needs
                // in order to receive the ACTION_UP of the same gesture.
                return true;
            }
        });
        soundOnImageView.setLayoutParams(createIconLayoutParams());
        addView(soundOnImageView);
    }

    @SuppressLint("ClickableViewAccessibility")
    void addSoundOffIcon(Bitmap soundOffBitmap) {
        soundOffImageView = new ImageView(getContext());
        soundOffImageView.setVisibility(View.VISIBLE);
        soundOffImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        soundOffImageView.setImageBitmap(soundOffBitmap);
        int padding = getSoundIconPaddingPx();
        soundOffImageView.setPadding(padding, padding, padding, padding);
        soundOffImageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Mirrors the sound-on handler: everything changes only on ACTION_UP.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setSoundControlVisibility(SoundControlState.ON);
                    // Turning sound on always sets the video's state to ON_FULL, and reports ON to
                    // the listener.
                    videoView.setSoundState(VideoView.SoundState.ON_FULL);
                    if (null != soundStateListener) {
                        soundStateListener.onSoundStateChanged(SoundControlState.ON);
                    }
                }
                return true;
            }
        });
        soundOffImageView.setLayoutParams(createIconLayoutParams());
        addView(soundOffImageView);
    }

    /**
     * 12dp converted to pixels with the display density; for example, 24px at density 2.0. The
     * float result is truncated by the cast.
     */
    private int getSoundIconPaddingPx() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            12, getResources().getDisplayMetrics());
    }

    /**
     * A 50dp square (150px at density 3.0) whose bottom and right edges line up with the video's,
     * so the icon sits inside its corner. The 12dp padding shrinks the bitmap within that square.
     */
    private LayoutParams createIconLayoutParams() {
        final int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            50, getResources().getDisplayMetrics());
        final RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(iconSize, iconSize);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, videoView.getId());
        return layoutParams;
    }

    /**
     * 42dp square, centred in this container rather than aligned to the video. Unlike the sound
     * icons, it reacts through a click listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    void addPlayIcon(Bitmap playIconBitmap) {
        playIconImageView = new ImageView(getContext());
        playIconImageView.setVisibility(View.VISIBLE);
        playIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        playIconImageView.setImageBitmap(playIconBitmap);
        playIconImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.play();
                // Hiding the end card also makes the video visible again, so playback restarts in
                // view, and the icon then hides itself.
                setEndcardVisibility(INVISIBLE);
                playIconImageView.setVisibility(View.INVISIBLE);
            }
        });
        final int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            42, getResources().getDisplayMetrics());
        final RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(iconSize, iconSize);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        playIconImageView.setLayoutParams(layoutParams);
        addView(playIconImageView);
    }

    /**
     * Does nothing if addPlayIcon has never run.
     */
    void setPlayIconVisibility(int visibility) {
        if (null != playIconImageView) {
            playIconImageView.setVisibility(visibility);
        }
    }

    @Nullable
    ImageView getPlayIconImageView() {
        return playIconImageView;
    }


    /**
     * Changes nothing unless both icons exist. ON shows the on icon and hides the off icon; OFF
     * does the reverse.
     */
    void setSoundControlVisibility(SoundControlState state) {
        if (soundOffImageView == null || null == soundOnImageView) {
            return;
        }

        soundOffImageView.setVisibility(state
            == SoundControlState.ON ? INVISIBLE : VISIBLE);
        soundOnImageView.setVisibility(state
            == SoundControlState.ON ? VISIBLE : INVISIBLE);
    }

    /**
     * Requires addSoundOnIcon, or the test setter, to have run first; this setter and the next one
     * don't check for null.
     */
    void setSoundOnIconVisibility(int visibility) {
        soundOnImageView.setVisibility(visibility);
    }

    void setSoundOffIconVisibility(int visibility) {
        soundOffImageView.setVisibility(visibility);
    }

    /**
     * A null bitmap adds nothing, and hasEndcard stays false. The four ALIGN rules bound the image
     * to the video's rectangle. Children added later draw on top, so icons added before this call
     * end up beneath the end card.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void addEndcardImage(@Nullable Bitmap endCardImage) {
        if (endCardImage == null) {
            return;
        }

        final RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, videoView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, videoView.getId());

        endcardImageView = new ImageView(getContext());
        endcardImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        endcardImageView.setAdjustViewBounds(true);
        endcardImageView.setImageBitmap(endCardImage);
        addView(endcardImageView, layoutParams);
        endcardImageView.setVisibility(INVISIBLE);
    }

    public void play() {
        if (videoView != null) {
            videoView.play();
        }
    }

    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    public void reset() {
        if (videoView != null) {
            videoView.resetPosition();
        }
    }

    public boolean hasEndcard() {
        return endcardImageView != null;
    }

    public boolean getEndcardVisible() {
        return (endcardImageView != null && endcardImageView.getVisibility() == VISIBLE);
    }

    /**
     * VISIBLE hides the video, shows the end card and calls onEndcardShown each time, even when
     * the card is already showing. Any other value, GONE included, shows the video and sets the
     * card to INVISIBLE. Without a video view or an end card, nothing happens.
     */
    public void setEndcardVisibility(int visibility) {
        if (videoView != null && endcardImageView != null) {
            if (visibility == VISIBLE) {
                videoView.setVisibility(INVISIBLE);
                endcardImageView.setVisibility(VISIBLE);
                if (null != listener) {
                    listener.onEndcardShown();
                }
            } else {
                videoView.setVisibility(VISIBLE);
                endcardImageView.setVisibility(INVISIBLE);
            }
        }
    }

    void setSoundStateChangeListener(@Nullable SoundStateListener soundStateListener) {
        this.soundStateListener = soundStateListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null) {
            listener.onViewDetached();
        }
    }

    /**
     * The listener is told before the superclass handles the change.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (listener != null) {
            listener.onWindowVisibilityChanged(visibility);
        }
        super.onWindowVisibilityChanged(visibility);
    }

    public VideoView getVideoView() {
        return videoView;
    }

    @Nullable
    public ImageView getEndcardImageView() {
        return endcardImageView;
    }

    enum SoundControlState {
        ON,
        OFF
    }

    interface SoundStateListener {
        void onSoundStateChanged(SoundControlState state);
    }

    /**
     * Extends VideoView.Listener, so the one object passed to setResources serves both the
     * VideoView and this container.
     */
    public interface VideoContainerListener extends VideoView.Listener {
        void onEndcardShown();

        void onWindowVisibilityChanged(int visibility);

        void onViewDetached();
    }
}
