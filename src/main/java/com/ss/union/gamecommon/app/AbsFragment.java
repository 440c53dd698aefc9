/*
 * Base fragment giving the SDK's screens lifecycle checks, and a back hook that defaults to not
 * consuming the press.
 */
package com.ss.union.gamecommon.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the SDK's fragments.
 */
public abstract class AbsFragment extends Fragment {

    /**
     * The hosting activity, or null once detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * True while the fragment is attached and its view exists.
     */
    public boolean isViewValid() {
        // Stricter than isActive: it also needs the fragment's view, so it is false before
        // onCreateView and after the view is destroyed.
        return isAdded() && !isDetached() && getView() != null;
    }

    /**
     * True while the fragment is attached and not being removed.
     */
    public boolean isActive() {
        return isAdded() && !isRemoving();
    }

    /**
     * False means the press was not consumed; subclasses override it to keep it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
