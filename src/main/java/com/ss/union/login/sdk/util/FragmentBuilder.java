/*
 * Builds a fragment by reflection. of() picks the class, put() adds string arguments to one
 * Bundle, and build() creates the class through its no-argument constructor and attaches that
 * Bundle.
 */
package com.ss.union.login.sdk.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A new fragment of the class, with the arguments put.
 */
public class FragmentBuilder {
    private final Class<? extends Fragment> fragmentClass;
    private final Bundle arguments = new Bundle();

    private FragmentBuilder(Class<? extends Fragment> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public static FragmentBuilder of(Class<? extends Fragment> fragmentClass) {
        return new FragmentBuilder(fragmentClass);
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public FragmentBuilder put(String key, String value) {
        arguments.putString(key, value);
        return this;
    }

    public Fragment build() {
        try {
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(arguments);
            return fragment;
        } catch (ReflectiveOperationException e) {
            // A class that is abstract or lacks an accessible no-argument constructor fails here
            // as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
