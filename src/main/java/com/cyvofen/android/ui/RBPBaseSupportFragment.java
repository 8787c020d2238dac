/*
 * Gives fragments typed access to their host activity, the application's store manager and the
 * host's exception handling. Exceptions are passed to the host activity, and are dropped while the
 * fragment has no activity.
 */
package com.cyvofen.android.ui;

import android.support.v4.app.Fragment;

import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

/**
 * Base for fragments hosted by an RBPBaseSupportActivity.
 */
public class RBPBaseSupportFragment extends Fragment {

    public RBPBaseSupportActivity getBaseSupportActivity() {
        // The cast throws ClassCastException when the fragment sits in an activity of another
        // type.
        return (RBPBaseSupportActivity) getActivity();
    }

    public RBSStoreManager getStoreManager() {
        return RBPApplication.getInstance().getStoreManager();
    }

    public void handleException(Exception ex, boolean alwaysRequireAuthentication) {
        if (getBaseSupportActivity() != null) {
            getBaseSupportActivity().handleException(ex, alwaysRequireAuthentication);
        }
    }
}
