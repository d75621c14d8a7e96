/*
 * Shows the yd_moregame layout as a fragment with no controls wired. Unlike the other login
 * fragments, it does not require a listener in onCreate.
 */
package com.bravitor.account.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.util.ResUtils;

public class MoregameFragment extends BaseFragment {

    /**
     * Puts the orientation into the arguments under "orientation".
     */
    public static MoregameFragment newInstance(int orientation) {
        MoregameFragment fragment = new MoregameFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResUtils.getLayout("yd_moregame"), container, false);
    }

    /**
     * Stores the listener on the fragment.
     */
    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }
}
