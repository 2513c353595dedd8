/*
 * Creates the player whenever its view is made and forwards resume, pause and view destruction to
 * it, so playback follows the fragment's lifecycle.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * The fullscreen video player (see FullscreenVideoPlayer) as a platform Fragment, for a platform
 * Activity.
 */
public class FullscreenVideoFragment extends Fragment {
    private FullscreenVideoPlayer player;

    @NonNull
    public static FullscreenVideoFragment newInstance(@NonNull String groupId, @NonNull String unitId) {
        FullscreenVideoFragment fragment = new FullscreenVideoFragment();
        // The ids go into the arguments, which the platform keeps when it recreates the fragment,
        // so a recreated fragment finds the same unit's ad.
        fragment.setArguments(FullscreenVideoPlayer.arguments(groupId, unitId));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        player = new FullscreenVideoPlayer(getActivity(), getArguments());
        return player.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        player.resume();
    }

    @Override
    public void onPause() {
        // The player is paused before super.onPause and released when the view is destroyed, so
        // each new view gets a new player.
        player.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        player.release();
        super.onDestroyView();
    }
}
