package jp.lorlevik.fluctsdk.shared.fragment;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

/**
 * A platform Activity or an androidx FragmentActivity behind one type, each with its own fragment
 * manager: a fragment is attached over the whole content of the Activity, and found again by tag.
 */
public abstract class ActivityWrapper {
    /**
     * Never null: from() takes a non-null Activity, and each subclass passes it on unchanged.
     */
    @NonNull
    public final Activity activity;

    ActivityWrapper(@NonNull Activity activity) {
        this.activity = activity;
    }

    @NonNull
    public static ActivityWrapper from(@NonNull Activity activity) {
        // A FragmentActivity is also an Activity, so it is tested first; only it gets the androidx
        // fragment manager.
        if (activity instanceof FragmentActivity) {
            return new Fragment((FragmentActivity) activity);
        }
        return new Platform(activity);
    }

    public abstract void attachFragment(@NonNull FragmentWrapper<?> fragment, @NonNull String tag);

    /**
     * Does nothing when no fragment has the tag.
     */
    public abstract void removeFragment(@NonNull String tag);

    /**
     * Whether the Activity is paused, as its lifecycle tells; null when it has none to ask.
     */
    @Nullable
    public abstract Boolean isPausedByLifecycle();

    public static class Platform extends ActivityWrapper {
        Platform(@NonNull Activity activity) {
            super(activity);
        }

        @Override
        public void attachFragment(@NonNull FragmentWrapper<?> fragment, @NonNull String tag) {
            // The wrapper must hold an android.app.Fragment here, or the cast throws
            // ClassCastException. commitAllowingStateLoss does not throw after the state is saved,
            // but the change may then be lost when the Activity is restored.
            activity.getFragmentManager().beginTransaction()
                    .add(android.R.id.content, (android.app.Fragment) fragment.fragment, tag)
                    .commitAllowingStateLoss();
        }

        @Override
        public void removeFragment(@NonNull String tag) {
            android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }

        @Nullable
        @Override
        public Boolean isPausedByLifecycle() {
            // A platform Activity has no Lifecycle to ask, so callers must handle null and not
            // read it as false.
            return null;
        }
    }

    public static class Fragment extends ActivityWrapper {
        @NonNull
        private final FragmentActivity fragmentActivity;

        Fragment(@NonNull FragmentActivity activity) {
            super(activity);
            this.fragmentActivity = activity;
        }

        @Override
        public void attachFragment(@NonNull FragmentWrapper<?> fragment, @NonNull String tag) {
            // The wrapper must hold an androidx Fragment here, or the cast throws
            // ClassCastException.
            fragmentActivity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, (androidx.fragment.app.Fragment) fragment.fragment, tag)
                    .commitAllowingStateLoss();
        }

        @Override
        public void removeFragment(@NonNull String tag) {
            androidx.fragment.app.Fragment fragment = fragmentActivity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                fragmentActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }

        @NonNull
        @Override
        public Boolean isPausedByLifecycle() {
            // Any state below RESUMED counts as paused: STARTED, CREATED and DESTROYED all give
            // true.
            return !fragmentActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        }
    }
}
