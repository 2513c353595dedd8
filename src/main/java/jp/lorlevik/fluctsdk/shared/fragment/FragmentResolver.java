package jp.lorlevik.fluctsdk.shared.fragment;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.ViewUtils;

/**
 * Finds the innermost fragment, androidx or platform, whose view holds a given view.
 */
public class FragmentResolver {
    @NonNull
    private final View view;

    public FragmentResolver(@NonNull View view) {
        this.view = view;
    }

    @Nullable
    public FragmentWrapper<?> findFragment() {
        // When the view has no Activity, both lists stay empty and null is returned.
        Activity activity = ViewUtils.getActivity(view);
        List<FragmentWrapper<?>> fragments = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            addSupport(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), fragments);
        }
        // android.app.FragmentManager.getFragments() exists only from API 26, so platform
        // fragments are not searched below it.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addPlatform(activity.getFragmentManager().getFragments(), fragments);
        }
        // The first of the view's ancestors that is a fragment's view belongs to the innermost one.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            for (FragmentWrapper<?> fragment : fragments) {
                // Views are compared by identity. A fragment without a view gives null, which
                // never matches.
                if (fragment.getView() == v) {
                    return fragment;
                }
            }
        }
        return null;
    }

    private static void addSupport(List<androidx.fragment.app.Fragment> fragments, List<FragmentWrapper<?>> out) {
        for (androidx.fragment.app.Fragment fragment : fragments) {
            out.add(FragmentWrapper.from(fragment));
            // Depth first, so nested child fragments are searched too. The list order does not
            // decide the match; the ancestor order does.
            addSupport(fragment.getChildFragmentManager().getFragments(), out);
        }
    }

    private static void addPlatform(List<android.app.Fragment> fragments, List<FragmentWrapper<?>> out) {
        for (android.app.Fragment fragment : fragments) {
            out.add(FragmentWrapper.from(fragment));
            addPlatform(fragment.getChildFragmentManager().getFragments(), out);
        }
    }
}
