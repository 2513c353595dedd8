package jp.lorlevik.fluctsdk.shared.fragment;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A platform or an androidx fragment behind one type; two wrappers are equal when they wrap the
 * same fragment.
 */
public abstract class FragmentWrapper<T> {
    @NonNull
    public final T fragment;

    FragmentWrapper(@NonNull T fragment) {
        this.fragment = fragment;
    }

    @NonNull
    public static FragmentWrapper<android.app.Fragment> from(@NonNull android.app.Fragment fragment) {
        // One anonymous subclass for each fragment kind, so getView calls the getView of the right
        // class.
        return new FragmentWrapper<android.app.Fragment>(fragment) {
            @Nullable
            @Override
            public View getView() {
                return this.fragment.getView();
            }
        };
    }

    @NonNull
    public static FragmentWrapper<androidx.fragment.app.Fragment> from(@NonNull androidx.fragment.app.Fragment fragment) {
        return new FragmentWrapper<androidx.fragment.app.Fragment>(fragment) {
            @Nullable
            @Override
            public View getView() {
                return this.fragment.getView();
            }
        };
    }

    /**
     * The fragment's view; null once it is destroyed.
     */
    @Nullable
    public abstract View getView();

    @Override
    public boolean equals(Object o) {
        // Equality rests on the wrapped fragment's equals, so two wrappers made separately for one
        // fragment are equal.
        return o instanceof FragmentWrapper && fragment.equals(((FragmentWrapper<?>) o).fragment);
    }

    @Override
    public int hashCode() {
        // Matches equals, so wrappers can serve as keys in hash sets and maps.
        return fragment.hashCode();
    }
}
