package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The fullscreen video player (see FullscreenVideoPlayer) as an androidx Fragment, for a
 * FragmentActivity.
 */
public class FullscreenVideoSupportFragment extends Fragment {
    private FullscreenVideoPlayer player;

    @NonNull
    public static FullscreenVideoSupportFragment newInstance(@NonNull String groupId, @NonNull String unitId) {
        FullscreenVideoSupportFragment fragment = new FullscreenVideoSupportFragment();
        fragment.setArguments(FullscreenVideoPlayer.arguments(groupId, unitId));
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        player = new FullscreenVideoPlayer(requireActivity(), requireArguments());
        return player.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        player.resume();
    }

    @Override
    public void onPause() {
        player.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        player.release();
        super.onDestroyView();
    }
}
