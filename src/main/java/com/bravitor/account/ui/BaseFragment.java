package com.bravitor.account.ui;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.listener.YDAccountCallback;

import java.io.Serializable;

/**
 * Fragments of the login screen. Serializable so that LoginServiceProxy can hand the current
 * fragment to the main handler in a Bundle (in process, never written out).
 */
public class BaseFragment extends Fragment implements Serializable {

    protected transient OnLoginFragmentListener onLoginFragmentListener;
    protected transient YDAccountCallback mYDAccountCallback;
    protected transient Handler mainHandler;

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }
}
