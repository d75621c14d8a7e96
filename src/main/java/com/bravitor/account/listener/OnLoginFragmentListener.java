package com.bravitor.account.listener;

import android.support.v4.app.Fragment;

/**
 * The login activity as seen by its fragments.
 */
public interface OnLoginFragmentListener {

	void startFragment(Fragment newFragment);

	/**
	 * Leaves the current fragment, or the whole login window when isAllExit.
	 */
	void exit(boolean isAllExit);

}
