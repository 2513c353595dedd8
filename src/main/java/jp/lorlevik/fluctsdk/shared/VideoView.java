package jp.lorlevik.fluctsdk.shared;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.models.VastHasOffsetTracking;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;
import jp.lorlevik.fluctsdk.vast.parse.Linear;

/**
 * Plays a VAST ad's downloaded video file with a MediaPlayer on this view's surface, and reports
 * readiness, the playback milestones of the VAST linear (start, quartiles, progress offsets, skip
 * offset, complete) and errors to its listener, on the main thread. Call setResource and
 * setListener, then init; the player prepares at once and draws once the surface exists. When the
 * surface goes (the view leaves the window) the player is released and onVideoViewDestroyed
 * reports the position; a new surface prepares a new player that starts from setCurrentTime's
 * position.
 */
public class VideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public enum SoundState {
        OFF,
        ON_FULL,
        // Lowered while another app holds transient audio focus.
        ON_DUCK
    }

    public static class VideoResources {
        final VastAd vastAd;
        final String localVideoPath;
        final VastMediaFile mediaFile;

        public VideoResources(VastAd vastAd, String localVideoPath, VastMediaFile mediaFile) {
            this.vastAd = vastAd;
            this.localVideoPath = localVideoPath;
            this.mediaFile = mediaFile;
        }
    }

    public interface Listener {
        void videoViewBecameReady(int duration);

        void videoViewStarted();

        void videoViewReachedFirstQuartile();

        void videoViewReachedMidpoint();

        void videoViewReachedThirdQuartile();

        void videoViewReachedComplete();

        void videoViewReachedProgressOffset(List<String> urls);

        void videoViewBecameSkippable();

        void videoViewUpdatedCurrentTime(int milliSeconds);

        void videoViewEnded();

        void videoViewErrorOccurred(@NonNull ErrorContainer errorContainer, @NonNull List<String> fallbackUrls);

        void videoViewFailedReady(Exception cause);

        void onVideoViewDestroyed(int currentTime);
    }

    private static final int PROGRESS_INTERVAL_MS = 100;
    private static final float DUCK_VOLUME = 0.2f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoResources resources;
    private Listener listener;
    @Nullable
    private MediaPlayer mediaPlayer;
    @Nullable
    private Surface surface;
    private boolean prepared;
    private boolean playRequested;
    private SoundState soundState = SoundState.OFF;
    private int currentTime;
    private int duration;
    private int videoWidth;
    private int videoHeight;

    // Milestones of the current run through the video, cleared by resetPosition.
    private boolean started;
    private int quartilesReached;
    private boolean skippableReported;
    private final List<VastHasOffsetTracking> pendingProgress = new ArrayList<>();

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return;
            }
            currentTime = mediaPlayer.getCurrentPosition();
            listener.videoViewUpdatedCurrentTime(currentTime);
            reportMilestones(currentTime);
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public VideoView(Context context) {
        super(context);
    }

    public void setResource(VideoResources resources) {
        this.resources = resources;
        resetMilestones();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void init() {
        setSurfaceTextureListener(this);
        if (isAvailable()) {
            surface = new Surface(getSurfaceTexture());
        }
        preparePlayer();
    }

    private void preparePlayer() {
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                duration = mp.getDuration();
                if (currentTime > 0) {
                    mp.seekTo(currentTime);
                }
                listener.videoViewBecameReady(duration);
                if (playRequested) {
                    play();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressTick);
                playRequested = false;
                currentTime = duration;
                // Milestones the last tick did not reach are reported before complete.
                reportMilestones(duration);
                listener.videoViewReachedComplete();
                listener.videoViewEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                releaseMediaPlayer();
                listener.videoViewErrorOccurred(
                        new ErrorContainer(ErrorContainer.Code.VAST_ERROR_MEDIA_FILE_DISPLAY,
                                "MediaPlayer error " + what + ", " + extra),
                        resources.vastAd.errors);
                return true;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }
        });
        applySoundState();
        if (surface != null) {
            player.setSurface(surface);
        }
        try {
            player.setDataSource(resources.localVideoPath);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releaseMediaPlayer();
            listener.videoViewFailedReady(e);
        }
    }

    /**
     * Starts or resumes playback; before the player is ready, playback starts when it is.
     */
    public void play() {
        playRequested = true;
        if (!prepared) {
            return;
        }
        mediaPlayer.start();
        if (!started) {
            started = true;
            listener.videoViewStarted();
        }
        handler.removeCallbacks(progressTick);
        handler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
    }

    public void pause() {
        playRequested = false;
        handler.removeCallbacks(progressTick);
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentTime = mediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Back to the start; the milestones of the video are reported again on the next run.
     */
    public void resetPosition() {
        currentTime = 0;
        resetMilestones();
        if (prepared) {
            mediaPlayer.seekTo(0);
        }
    }

    public void setSoundState(SoundState soundState) {
        this.soundState = soundState;
        applySoundState();
    }

    private void applySoundState() {
        if (mediaPlayer == null) {
            return;
        }
        float volume = soundState == SoundState.OFF ? 0f : soundState == SoundState.ON_DUCK ? DUCK_VOLUME : 1f;
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Shows the frame at the stored position again, e.g. after the screen was off.
     */
    public void seekToCurrentTime() {
        if (prepared) {
            mediaPlayer.seekTo(currentTime);
        }
    }

    /**
     * The position (ms) a newly prepared player starts from.
     */
    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public void releaseMediaPlayer() {
        handler.removeCallbacks(progressTick);
        prepared = false;
        playRequested = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void resetMilestones() {
        started = false;
        quartilesReached = 0;
        skippableReported = false;
        pendingProgress.clear();
        Linear linear = resources.vastAd.creative.linear;
        List<VastHasOffsetTracking> progress = linear.offsetTrackingEvents.get("progress");
        if (progress != null) {
            pendingProgress.addAll(progress);
        }
    }

    private void reportMilestones(int position) {
        while (quartilesReached < 3 && position >= (long) duration * (quartilesReached + 1) / 4) {
            quartilesReached++;
            if (quartilesReached == 1) {
                listener.videoViewReachedFirstQuartile();
            } else if (quartilesReached == 2) {
                listener.videoViewReachedMidpoint();
            } else {
                listener.videoViewReachedThirdQuartile();
            }
        }
        List<String> urls = new ArrayList<>();
        for (Iterator<VastHasOffsetTracking> it = pendingProgress.iterator(); it.hasNext(); ) {
            VastHasOffsetTracking tracking = it.next();
            if (position >= tracking.offsetMillis) {
                urls.add(tracking.url);
                it.remove();
            }
        }
        if (!urls.isEmpty()) {
            listener.videoViewReachedProgressOffset(urls);
        }
        Linear linear = resources.vastAd.creative.linear;
        if (!skippableReported && linear.skippable && position >= linear.skipOffsetMillis) {
            skippableReported = true;
            listener.videoViewBecameSkippable();
        }
    }

    /**
     * Keeps the video's aspect ratio inside the space given, as the platform's VideoView does.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        } else {
            preparePlayer();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        if (prepared && mediaPlayer.isPlaying()) {
            currentTime = mediaPlayer.getCurrentPosition();
        }
        releaseMediaPlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        listener.onVideoViewDestroyed(currentTime);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
    }
}
