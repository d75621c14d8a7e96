package com.bravitor.account.listener;

/**
 * Implemented by the game: the player chose to switch account.
 */
public interface YDAccountSwitchCallback {

	void onSwitchAccount();

}
